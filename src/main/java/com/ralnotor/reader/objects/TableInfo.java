package com.ralnotor.reader.objects;

import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

public class TableInfo {
	private static TableInfo tableInfo;
	public final int CRT_TABLE_COMPARE_ALL = 1;
	
	public static TableInfo getTableInfo() {
		if (tableInfo==null) {
			tableInfo = new TableInfo();
		}
		return tableInfo;
	}
	
	// if this node is a part of CRT table
	public boolean isCRTTable(CGDB db, int index) {
		CGCursor c = new CGCursor(db, index);

		// need to find table first to check if this row/column is part of it
		while (c.goUp("hierarchy item"));
		c.goUp("table");
		// Only a "table type" value of exactly "tight crt" counts; a missing type child means
		// false.
		if (c.goToFirstChild("table type")) {
			if (c.getVertex().toString().equals("tight crt")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True for a hierarchy item with no hierarchy item child, or whose first such child has none
	 * of its own. Any other vertex type gives false.
	 */
	public boolean isLastNodeInCRTTable(CGDB db, int index){
		CGCursor c = new CGCursor(db, index);
		CGVertex v = c.getVertex();
		boolean lastNode=false;
		if(v.getVertexType().equals("hierarchy item")){
		if(c.goToFirstChild("hierarchy item")){
		if(!c.goToFirstChild("hierarchy item")){
			lastNode=true;
		}
			}
			else{
			lastNode=true;
			}
		}
	
		return lastNode;
	}
	
}

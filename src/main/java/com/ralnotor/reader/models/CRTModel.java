/*
 * Builds a two-dimensional comparison table from the "hierarchy item" tree under a parent vertex
 * and renders it as HTML. The constructor records the enclosing table's name and calls
 * fillTable2D. That method fills the horizontal titles and the body cells from the first top-level
 * branch and the vertical titles from the next branch. Titles sit in flat lists, grouped;
 * groupOffset and groupSize map a group vertex id to where its run starts and how long it is, and
 * colours alternate per group. toHTML then shows either every title or one group and lays out the
 * rows and columns.
 */
package com.ralnotor.reader.models;

import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.Hashtable;
import java.util.Vector;

public class CRTModel {
	private static final int VERTICAL = 0;
	private static final int HORIZONTAL = 1;
	private final CGDB database;
	/**
	 * vectorBody[x] holds the field vertices for horizontal title x, and index y into it matches
	 * vertical title y, as toHTML reads cells.
	 */
	private Vector<CGVertex>[] vectorBody;
	private final Vector<CGVertex> vectorTitleH;
	private final Vector<String> colorTitleH;
	private final Vector<CGVertex> vectorTitleV;
	private final Vector<String> colorTitleV;
	private final String tableName;
	private final int parentID;
	private final String color1 = "#40A0FF";
	private final String color2 = "#FFB050";
	/**
	 * Both keyed by group vertex id and shared by horizontal and vertical groups, so toHTML looks
	 * a group up without knowing its axis.
	 */
	private final Hashtable<Integer, Integer> groupSize;
	private final Hashtable<Integer, Integer> groupOffset;
	private String color;
	/**
	 * Set to 3 when titles are grouped two levels down; otherwise left at 0 and a single flat
	 * group is read.
	 */
	private int deep;
	
	public CRTModel(CGDB database, CGVertex parentVertex){
		this.database = database;
		parentID = parentVertex.id;
		vectorTitleH = new Vector<CGVertex>();
		colorTitleH = new Vector<String>();
		vectorTitleV = new Vector<CGVertex>();
		colorTitleV = new Vector<String>();
		
		CGCursor cursor = new CGCursor(database,parentID);
		cursor.goUp("table");
		
		parentVertex = cursor.getVertex();
		tableName = parentVertex.toString();
		
		groupSize = new Hashtable<Integer, Integer>();
		groupOffset = new Hashtable<Integer, Integer>();
		fillTable2D();
	}
	
	/**
	 * Unboxes the stored size, so an id that is not a group throws NullPointerException.
	 */
	private int getGroupSize(int key){
		return groupSize.get(key);
	}
	
 	private void fillTable2D(){
		CGCursor cursor = new CGCursor(database, parentID);
		cursor.goToFirstChild("hierarchy item");
		
		// A leading "compare all" item is skipped, so the next branch supplies the horizontal
		// titles and body.
		if(cursor.getVertex().toString().equalsIgnoreCase("compare all")){
			cursor.goNext("hierarchy item");
		}
		cursor.goToFirstChild("hierarchy item");
		if(cursor.goToFirstChild("hierarchy item"))
			deep = 3;
		
		// Two switches from null give color2 and then color1, so the first horizontal group is
		// coloured color1.
		changeColor();
		changeColor();
		fillVectorTitleH(cursor);
		// One body row per horizontal title; fillVectorBody throws ArrayIndexOutOfBoundsException
		// if it meets more items with fields than this.
		vectorBody = new Vector[vectorTitleH.size()];
		while(cursor.goUp("hierarchy item"));
		cursor.goToFirstChild("hierarchy item");
		fillVectorBody(cursor);
		while(cursor.goUp("hierarchy item"));
		cursor.goNext("hierarchy item");
		changeColor();
		fillVectorTitleV(cursor);
	}
	
	private void fillVectorTitleH(CGCursor cursor){
		// Each sibling group's children are appended as one contiguous run, with the run's start
		// and length recorded under the group id, and the colour switches after each group.
		// Example: groups of 2 and 3 titles get offsets 0 and 2 with sizes 2 and 3.
		if(deep == 3){//grouped horizontal titles
			cursor.goUp("hierarchy item");
			Vector<CGVertex> vector;
			int size;
			do{
				vector = new Vector<CGVertex>();
			
				cursor.getVertices(vector,"hierarchy item");
				size = vector.size();
				groupSize.put(cursor.getVertex().id, size);
				groupOffset.put(cursor.getVertex().id, vectorTitleH.size());
				for(int i = 0; i < size; i++){
					vectorTitleH.addElement(vector.elementAt(i));
					colorTitleH.addElement(color);
				}

				changeColor();
			}while(cursor.goNext());
			cursor.goToFirstChild("hierarchy item");
		} else {
			Vector<CGVertex> vector = new Vector<CGVertex>();
			cursor.goUp("hierarchy item");
			cursor.getVertices(vector,"hierarchy item");
			int size = vector.size();
			groupOffset.put(cursor.getVertex().id, vectorTitleH.size());
			groupSize.put(cursor.getVertex().id, size);
			for(int i = 0; i < size; i++){
				vectorTitleH.addElement(vector.elementAt(i));
				colorTitleH.addElement(color);
			}
			cursor.goToFirstChild("hierarchy item");
		}
	}
	
	private void fillVectorTitleV(CGCursor cursor){
		do{			
			// Recurses down until an item has no hierarchy child; the cursor then moves to that
			// item's parent, and all of the parent's hierarchy children are appended as one group
			// keyed by the parent id.
			if(cursor.goToFirstChild("hierarchy item")){
				fillVectorTitleV(cursor);
				cursor.goUp();
			}else{
				cursor.goUp();
				Vector<CGVertex> vector = new Vector<CGVertex>();
				cursor.getVertices(vector,"hierarchy item");
				int size = vector.size();
				groupOffset.put(cursor.getVertex().id, vectorTitleV.size());
				groupSize.put(cursor.getVertex().id, size);
				for(int i = 0; i < size; i++){
					vectorTitleV.addElement(vector.elementAt(i));
					colorTitleV.addElement(color);
				}
				changeColor();
			}
		}while(cursor.goNext("hierarchy item"));
	}
	
	/**
	 * x starts at -1 and is pre-incremented, so the n-th item with a "field" child fills row n-1;
	 * items without fields get no row, and later rows move up.
	 */
	private void fillVectorBody(CGCursor cursor){
		int x = -1;
		do{
			cursor.goToFirstChild("hierarchy item");
			do{
				if(cursor.goToFirstChild("field") == true){
					vectorBody[++x] = new Vector<CGVertex>();
					cursor.goUp();
					cursor.getVertices(vectorBody[x],"field");			
						
				}
			}while(cursor.goNext("hierarchy item"));
			cursor.goUp();
		}while(cursor.goNext("hierarchy item"));
	}
	
	/**
	 * Compares references, which is enough because color only ever holds null, color1 or color2.
	 */
	private void changeColor(){
		if(color == null || color == color1)color = color2;
		else color = color1;
	}
	
	private String getTitleH(int index){
		return vectorTitleH.elementAt(index).toString();
	}
	private String getTitleV(int index){
		return vectorTitleV.elementAt(index).toString();
	}
	
	public int getParentId(){
		return parentID;
	}

	public int getTitleHSize(){return vectorTitleH.size();}
	
	public int getTitleVSize(){return vectorTitleV.size();}
	
	/**
	 * Returns "" when row x has fewer than y + 1 cells or the cell's text is null.
	 */
	private String getElementBody(int x, int y){
		String r = "";
		if(vectorBody[x].size() <= y)
			return "";
		r = vectorBody[x].elementAt(y).toString();
		if(r == null)
			r = "";
		return r;
	}
	
	private String getColorH(int index){
		return colorTitleH.elementAt(index);
	}
	private String getColorV(int index){
		return colorTitleV.elementAt(index);
	}
	
	public String getTableName(){
		return tableName;
	}
	
	/**
	 * type comes from the topmost hierarchy ancestor's successors_left: 1 puts horizontal titles
	 * in columns and 0 puts vertical titles there. The parent, the table vertex or a "compare all"
	 * item shows every title; any other id_ must be a group id and shows only that group's run
	 * from its groupOffset. Example: a vertical group at offset 2 with size 3 yields columns for
	 * vertical titles 2 to 4 and one row per horizontal title. A type other than 0 or 1 leaves
	 * both counts at 0, giving only an empty header row.
	 */
	public String toHTML(int id_){
		String retVal = "<html><body>";
		int i,j;
		CGCursor cursor = new CGCursor(database, id_);
		while(cursor.goUp("hierarchy item"));
		CGVertex vertex = cursor.getVertex();
		int type = vertex.successors_left;
		
		if(id_ == parentID)type = 1;
		
		boolean compareAll = false;
		CGCursor cursor_ = new CGCursor(database, id_);
		if(cursor_.getVertex().toString().equalsIgnoreCase("compare all") || cursor_.getVertex().getVertexType().equalsIgnoreCase("table") || id_ == parentID)
			compareAll = true;
		
		if(compareAll)
			type = VERTICAL;
		
		// A group's titles and cells start at its offset in the flat title lists.
		int ver = 0, horizon = 0, offset = 0;
		boolean flag;
		if (type == HORIZONTAL) {
			if (!compareAll) {
				horizon = getGroupSize(id_);
				offset = groupOffset.get(id_);
			} else {
				horizon = getTitleHSize();
			}
			ver = getTitleVSize();
		} else if (type == VERTICAL) {
			ver = getTitleHSize();
			if (!compareAll) {
				horizon = getGroupSize(id_);
				offset = groupOffset.get(id_);
			} else {
				horizon = getTitleVSize();
			}
		}
		
		retVal += "<table border=\"1\"><tr><td></td>";
		// When flag is true, vertical titles run across the top and horizontal titles down the
		// side, and a cell is body[row][column]; otherwise it is body[column][row].
		flag = type != HORIZONTAL;
		for(i = offset; i < offset + horizon; i++){
			if(flag){
				retVal += "<td bgcolor=\"" + getColorV(i) + "\">";
				retVal += getTitleV(i);
				
			}else{
				retVal += "<td bgcolor=\"" + getColorH(i) + "\">";
				retVal += getTitleH(i);
			}				
			retVal += "</td>";
		}
		retVal += "</tr>";
		// An exception while building rows is logged, and the table is closed after whatever was
		// appended so far.
		try{
			RALNOTORLogger.i("CRT iteration", "ySize=" + ver + "\t" + horizon  + "\t" + flag);
			RALNOTORLogger.i("CRT iteration", colorTitleH.size()+ "\t" + colorTitleV.size());
			for( i = 0; i < ver; i++){
				retVal += "<tr>";
				if(flag){
					retVal += "<td bgcolor=\"" + getColorH(i) + "\">";
					retVal += getTitleH(i);
				}else{
					retVal += "<td bgcolor=\"" + getColorV(i) + "\">";
					retVal += getTitleV(i);
				}
				retVal += "</td>";
				for( j = offset; j < offset + horizon; j++){
					int k,z;
					if(flag){
						k = i;
						z = j;
					}else{
						k = j;
						z = i;
					}
					retVal += "<td>" + getElementBody(k,z) + "</td>";	
				}
				retVal += "</tr>";
			}
		} catch (Exception e) {
			RALNOTORLogger.e("CRT", e.toString(), e);
		}
		retVal += "</table></body></html>";
		return retVal;
	}

}

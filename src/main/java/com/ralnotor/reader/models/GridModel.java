/*
 * Renders a grid vertex of the database as a standalone HTML page containing a styled table.
 * getAsHTML reads the column count and row count from the vertex's children and writes a header
 * row from its "column name" children. It then writes one row per "row" child, filled from that
 * row's "field" children and padded to the column count. The stylesheet is built on first use and
 * cached in css.
 */
package com.ralnotor.reader.models;

import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

public class GridModel {

    private final CGDB database;
    private String css;

    public GridModel(CGDB db) {
        super();
        this.database = db;
    }

    public String getAsHTML(int n) {
        int columnCount = getColumnCount(n);
        int rowCount = getRowCount(n);
        StringBuilder sb = new StringBuilder("<html><head>" + getCSS() +"</head><body>");
        sb.append("<table colspan='4' class='sofT' cellspacing='0'>");

        CGCursor cursor = new CGCursor(database, n);
        // process table, columns.
        String field;
        // Header cells advance with an untyped goNext, so the columnCount siblings starting at the
        // first column name become headers whatever their type.
        cursor.goToFirstChild("column name");
        sb.append("<tr>");

        int i;

        for(i = 0; i < columnCount; i++){
        	sb.append("<td class='header'>");
            field = cursor.getVertex().toString();
            if (field != null)
                sb.append(field);
            sb.append("</td>");
            
            cursor.goNext();
        }

        // A fresh cursor restarts from the grid vertex for the body rows.
        cursor = new CGCursor(database,n);
        cursor.goToFirstChild("row");
        sb.append("</tr>");

        for(i = 0; i < rowCount; i++){
        	sb.append("<tr>");
        	int j = 0; 
        	// A row with no field children gets columnCount empty cells.
        	if(cursor.goToFirstChild("field")){
        		for(; j < columnCount; j++){
        			sb.append("<td class='cell'>");
            		field = cursor.getVertex().toString();
            		if(field != null)
            			sb.append(field);
            		sb.append("</td>");
            		// When the fields run out, j is moved past the cell just written before
            		// breaking. For example, with 4 columns and 2 fields, j ends at 2 and the
            		// padding loop adds 2 empty cells. Fields beyond columnCount are ignored.
            		if(!cursor.goNext("field")){
            			j++;
            			break;
            		}
            	}
        		// Returns from the field level to the row, so the goNext below moves on to the
        		// next row.
        		cursor.goUp();
            }
        	
        	for(; j < columnCount; j++){//pad the row with empty cells up to the column count
        		sb.append("<td></td>");
        	}
        	cursor.goNext();
        	sb.append("</tr>");
        }

        sb.append("</table></body></html>");

        return sb.toString();
    }

    private int getColumnCount(int n){
    	CGCursor cursor = new CGCursor(database, n);
        cursor.goToFirstChild("column count");
        // The column count is the integer value of the "column count" child.
        return cursor.getVertex().value;
    }

    private int getRowCount(int n){
        CGCursor cursor = new CGCursor(database, n);
        cursor.goToFirstChild("row");
        // Rows are counted as the first row plus the siblings that follow it.
        return cursor.getVertex().successors_left+1;
    }
    
    

    private String getCSS() {
        
        // The stylesheet is built once per model and reused. The stylesheet reference from
        // HTMLMediator is appended after the inline style.
        if (css == null) {
            css = "<style type=\"text/css\">" +
                    "td.header{ " +
                    "border-bottom: 1px solid #000000;" +
                    "background-color: #BEC8D1;" +
                    "border-right: 1px solid #000000;" +
                    "text-align: left;" +
                    "text-indent: 5px;" +
                    "font-family: Verdana;" +
                    "font-weight: bold;" +
                    "font-size: 11px;" +
                    "color: #404040; }" +
                    "td.cell{ " +
                    "text-align: center;" +
                    "font-family: Verdana;" +
                    "font-weight: normal;" +
                    "font-size: 11px;" +
                    "color: #404040;" +
                    "width: 580px;" +
                    "background-color: #fafafa;" +
                    "border-bottom: 1px solid #000000;" +
                    "border-right: 1px solid #000000;}" +
                    "table.sofT{ " +
                    "text-align: center;" +
                    "font-family: Verdana;" +
                    "font-weight: normal;" +
                    "font-size: 11px;" +
                    "color: #404040;" +
                    "width: 580px;" +
                    "background-color: #fafafa;" +
                    "border-left: 1px solid #000000;" +
                    "border-top: 1px solid #000000;}" +
                    "</style>"
                    + HTMLMediator.getCSSPath();

        }

        return css;
    }
}

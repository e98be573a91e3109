/*
 * Builds a breadcrumb trail for one database node and serves it to a list as bold, centred
 * TextViews. setParameters walks from the node up through its ancestors to the root vertex (id 0).
 * It records each ancestor both as a ListItem and as a Spanned label, in two parallel vectors,
 * then reverses both so the root-most entry comes first. getView and getElementAt read those
 * vectors by the same position, so they return nothing useful until setParameters has filled them.
 */
package com.ralnotor.reader.models;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.reader.objects.ListItem;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

import java.util.Collections;
import java.util.Vector;

/**
 *
 * MVC Model
 *
 */
public class ContextBarModel extends BaseAdapter {

    /**
     * Ancestors as list items. Index i here matches index i in spanneds, so both are always added,
     * removed and reversed together.
     */
    private final Vector<ListItem> idList;
    private final CGDB database;
    private final Vector<Spanned> spanneds;
    private final int textColor;
    /**
     * Label used when a vertex has no text.
     */
    private final Spanned empty = Html.fromHtml("");

    public ContextBarModel(CGDB db) {
        this.database = db;
        this.idList = new Vector<ListItem>();
        this.spanneds = new Vector<Spanned>();
        // The colour is read from the configuration once, at construction.
        this.textColor = Config.getColor("content", "breadcrumb_trail.text_color");
    }

    public void setParameters(int n) {
        initModel(n);
    }

    /**
     * Initializes  the model
     * @param n id of a node
     */
    private void initModel(int n) {

        // An out-of-range id leaves the previous trail untouched, because the lists are only
        // cleared below.
        if (n < 0 || n >= database.getVertexCount())
            return;

        CGCursor cursor = new CGCursor(database, n);
        idList.clear();
        spanneds.clear();

        // Checks the enclosing table's hint children. A hint reading "no path" returns after the
        // clears, so the trail is left empty.
        cursor.goUp("table");

        if(cursor.goToFirstChild("hint")){
        	do{
        		if(cursor.getVertex().toString().equals("no path")){
        			return;
        		}
        	}
        	while(cursor.goNext("hint"));
        }

        CGCursor folderCursor = new CGCursor(database, n);
        // A field vertex skips one extra level, so its immediate parent never appears in the
        // trail. The starting node itself is never recorded either.
        if(folderCursor.getVertex().getVertexType().equals("field")){
        	folderCursor.goUp();
        }

        // Each pass moves one level up and records that ancestor, and the loop only ends at the
        // root. For example, a node under B, under A, under the root records B then A, and the
        // reversal yields A, B.
        do {
        	folderCursor.goUp();

        	// The root vertex itself is never added to the trail.
        	if (folderCursor.getVertex().id == 0) {
                if (idList.size() > 0){
                        folderCursor = new CGCursor(database, idList.lastElement().getId());

                        // The last element is the ancestor just below the root.
                        if(folderCursor.getVertex().getVertexType().equals("table")){

                            // the topmost table is dropped from the trail for these table types
                            if (folderCursor.goToFirstChild("table type")) {
                            	String tableType = folderCursor.getVertex().toString();
                            	Vector<String> types = new Vector<String>(); 
                            	types.add("questionnaire");
                            	types.add("calculators");
                            	types.add("figure");
                            	types.add("extended calculators");
                            	if(types.contains(tableType)){
                            		int index = idList.size()-1;
                            		idList.removeElementAt(index);
                            		spanneds.removeElementAt(index);
                            	}
                            }

                        }
                    
                    // The lists were filled from the node upward, so reversing them puts the
                    // root-most ancestor first for display.
                    Collections.reverse(idList);
                    Collections.reverse(spanneds);
                }

                return;
            }

            String markup = folderCursor.getVertex().toString();
            if (markup != null) {
                // Wraps sub/sup contents in small so they render smaller, and removes whole anchor
                // elements, link text included, before parsing the HTML.
                markup = (markup.replaceAll("<(sub|SUB|sup|SUP)>(.+?)</(sub|SUB|sup|SUP)>", "<$1><small>$2</small></$3>")).replaceAll("<(a|A).*?</(a|A)>","");
                Spanned real = Html.fromHtml(markup);
                spanneds.addElement(real);
            } else {
                spanneds.addElement(empty);
            }
            ListItem li = new ListItem(folderCursor.getVertex());
            idList.addElement(li);

        } while (true);
    }

    public ListItem getElementAt(int n) {
        // An index past the end yields null, and a negative index yields the first entry.
        return (n >= idList.size())?null:(n < 0)?idList.get(0):idList.get(n);
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        return idList.size();
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position) {
        // Always null, so callers read entries through getElementAt instead.
        return null;
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    /**
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
       
    	TextView view = null;
    	
		// Styling is applied only to newly created views, since recycled views already carry it.
		if (convertView == null) {
			view = new TextView(Manager.getInstance().getContext());
			view.setPadding(3, 3, 3, 3);
			view.setGravity(Gravity.CENTER_HORIZONTAL);
		    view.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		    view.setTextColor(textColor);
		} else {
			view = (TextView) convertView;
		}
        
        // Each row spans the full width of the view manager's view.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(Manager.getInstance().getViewManager().getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        
        // This guard keeps an out-of-range position from throwing; a recycled view then keeps its
        // earlier text.
        if (position < spanneds.size())
            view.setText(spanneds.get(position));
        
        return view;
    }
}

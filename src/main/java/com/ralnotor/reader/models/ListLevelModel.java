package com.ralnotor.reader.models;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.reader.objects.ListItem;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

/**
 * A model class for the windows using vertical list. It populates the list.
 * 
 */
public class ListLevelModel extends BaseAdapter {

	/**
	 * The database.
	 */
	private final CGDB database;
	
	/**
	 * The id of vertex which has to give children in the list.
	 */
	private int id;
	
	/**
	 * the id of first vertex of the list. (children of parent vertex).
	 */
	private int firstChildId;
	
	/**
	 * The count of  vertices in list. 
	 */
	private int countVertex;

	/**
	 * The type of children vertex.
	 */
	private String vertexType;
	

	
	
	
	/**
	 * Instantiates a new model.
	 * 
	 * @param base the database
	 */
	public ListLevelModel(CGDB base) {
		database = base;
	}

	/**
	 * Return the element of the list located at specified position.
	 * @param position the position of the elements.
	 * @return the list item. 
	 */
	public ListItem getElementAt(int position) {
		CGCursor tmp = new  CGCursor( database, firstChildId);
		tmp.goForward(position);
		// A zero value at this position means the real item sits under the entry's first "sorted"
		// child.
		if(tmp.getVertex().value == 0)
			tmp.goToFirstChild("sorted");		
		CGCursor cursor = new  CGCursor( database, tmp.getVertex().value);
		String str;
		// A reference vertex is followed one more hop so the list shows the referenced vertex's
		// text.
		if(cursor.getVertex().getValueType().equals("reference"))
		{
			CGCursor ref_cursor = new  CGCursor( database, cursor.getVertex().value);
			str = ref_cursor.getVertex().toString();
		}
		else
			str = cursor.getVertex().toString();
		ListItem l = new ListItem(tmp.getVertex());
		l.setText(str);
		return l;
	}

	/**
	 * Gets the count of vertices in the list.
	 * 
	 * @return the element count in the list
	 */
	@Override
	public int getCount() {
		CGCursor tmp = new CGCursor(database, id);
		countVertex = 0;
		if(tmp.goToFirstChild(vertexType))
			countVertex = tmp.getSiblingsLeft()+ 1;
		return countVertex;
	}
	

	/**
	 * Sets the parameters of the model.
	 * 
	 * @param id the identifier of the parent vertex.
	 * @param vertexType the type of children vertices to be displayed (can be null)
	 */
	public void setParameters(int id, String vertexType) {
		this.id = id;
		CGCursor tmp = new CGCursor(database, id);
		if(vertexType == null)
		{
			this.vertexType = "hierarchy item";
		}
		else
			this.vertexType = vertexType;
		// This passes the raw argument, which may be null, while this.vertexType holds the
		// "hierarchy item" default; both must resolve to the same first child.
		tmp.goToFirstChild(vertexType);
		CGVertex v = tmp.getVertex();
		firstChildId = v.id;

	}

	@Override
	public Object getItem(int position) {
		return null;
	}


	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v;
		if (convertView == null)
		{
			v = new TextView(Manager.getInstance().getContext());
			v.setPadding(9, 9, 9, 9);
		}
		else
			v = (TextView)convertView;
		int width = Manager.getInstance().getScreenWidth();
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width, AbsListView.LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(lp);
		String name = getElementAt(position).toString().trim();
		v.setText(Html.fromHtml(name));
		return v;
	}
	
	
	public ListItem getItemWithId(int id)
	{
		ListItem elementAt;
		for(int i = 0; i < countVertex; i++)
		{
			elementAt = getElementAt(i);
			if(elementAt.getId() == id)
				return elementAt;
		}
		return null;
	}
	
	
	/**
	 * searches the first matching prefix in list.
	 * @param str the part of the string.
	 * @return the position of the first element that matches, -1 if nothing found.
	 */
	public int search(String str)
	{
		int ret;
    	if(str.length() == 0)
    		ret = 0;
    	else
    	{
    		str = str.toLowerCase();
	    	ret = searchString(str);
	    	if(ret >= 0)
	    		if(getElementAt(ret).toString().toLowerCase().startsWith(str))
	    			ret = findClosest(ret, str);
	    	if(ret < 0) 
	    		ret = -1;
    	}
    	return ret;
	}

	private int findClosest(int ret, String str) {
		int i;
		// Moves forward past items that still compare below str and stops one before the first
		// item that does not.
		for(i = ret + 1; i < countVertex && getElementAt(i).toString().toLowerCase().compareTo(str) < 0; i++)
		{
			
		}
		i--; 
		return i;
	}
	
	private int compare(String key, int i)
	{
		// Markup tags are stripped and the element cut to the key's length, so this is a prefix
		// comparison ignoring case.
		String _elem = getElementAt(i).toString().replaceAll("<.+?>", "");
		int subIndex = key.length();
		if(_elem.length() > subIndex)
			_elem = _elem.substring(0, subIndex);
		return _elem.compareToIgnoreCase(key);
	}
	
	private int searchString(String key)
	{
		 int lo = 0;
		 int hi = countVertex - 1;
		 while (lo < hi) {
		        int mid = lo + (hi - lo >> 1);
		        int c = compare(key, mid);
		        // A negative result moves lo upward, so this search expects the list ordered so
		        // that later items compare lower than earlier ones.
		        if (c < 0) {
		            lo = mid + 1;
		        } else if (c > 0) {
		                hi = mid - 1;
             	} else {
                	// On a match hi is kept at mid, so the loop narrows toward one matching
                	// position.
                	hi = mid;
            	}
        }
		 // hi is -1 only when countVertex is 0 or the range emptied below the first index.
		 if(hi == -1)
			 return -1;
		 String s = getElementAt(hi).toString().toLowerCase().replaceAll("<.+?>", "");
      	 if(!s.startsWith(key))
           {
            	// retry with the last letter replaced by the preceding one
            	if(key.length() != 0 && key.charAt(key.length() -1) > 'a' && key.charAt(key.length() -1) <= 'z')
            	{
            		// Example: key "abd" finds no prefix match, so "abc" is tried; this repeats
            		// while the last letter is above 'a', so each level shortens nothing and the
            		// recursion depth is at most 25.
            		s = key.substring(0, key.length() - 1) + (char)(key.charAt(key.length() -1) - 1);
            		hi = searchString(s);
            		return hi;
            	}
               	return -1;
           }
        
 		return hi;
	}
}

/*
 * Wraps a graph vertex as a list entry, keeping its id, its unique id and, for string-typed
 * vertices, its text. Two entries are equal when their ids match, whatever their text or unique
 * id.
 */
package com.ralnotor.reader.objects;

import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

public class ListItem
{
	private final int id;
	private String stringValue;
	private final int uid;
	
	public ListItem(CGVertex v) {
		this.id = v.id;
		if (v.getValueType().equals("string"))
			this.stringValue = v.toString();
		this.uid = v.unique_id;
	}
	
	public ListItem(int id,int uid, String value) {
		this.id = id;
		this.uid = uid;
		this.stringValue = value;
	}
	
	public String toString()
    {
		// Falls back to the unique id when there is no text, e.g. uid 42 with no text shows "42".
		return stringValue == null ? Integer.toString(uid) : stringValue;
    }

	public void setText(String text) {
		stringValue = text;
	}
	
	public boolean equals(Object o) {
		if (super.equals(o)) {
			return true;
		}
		if (o instanceof ListItem) {
			ListItem li = (ListItem) o;
			if (li.id==this.id)
				return true;
		}
		return false;
	}
	
	public int getId()
	{
		return id;
	}

}

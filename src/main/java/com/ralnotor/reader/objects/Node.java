/*
 * Holds a tree node built from a graph vertex: its id, its parent id and a display title in which
 * sub and sup tags get a small tag wrapped inside. The empty flag, which starts true and is
 * changed through setEmpty, gates the child count, which stays zero while the flag is true.
 */
package com.ralnotor.reader.objects;

import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.Vector;

public class Node 
{
	private boolean empty					=	true;
	private final int id;
	private final int parentID;
	private String _title;
	private Vector<Node> _children;
	
	public Node(CGVertex v)
	{
		this.id = v.id;
		this.parentID = v.parent_id;
		setTitle(v.toString());
	}
	
	public String toString()
    {
		return _title;
    }
	
	public String getTitle()
    {
    	return _title;
    }
    public void setTitle(String _title)
    {
		if (_title==null) {
			this._title = "";
			RALNOTORLogger.d("NODE", "Node with id="+id+" has empty title");
		} else {
			// The lazy match wraps only the inner text, e.g. "x<sup>2</sup>" becomes
			// "x<sup><small>2</small></sup>"; the opening and closing tag names are each kept as
			// written.
			this._title = _title.toString().replaceAll("<(sub|SUB|sup|SUP)>(.+?)</(sub|SUB|sup|SUP)>", "<$1><small>$2</small></$3>");
		}
    }
    
    public int getNumberOfChilds()
    {
    	// Once the node is non-empty, the vector is created on first call, so the count comes from
    	// that vector's size.
    	if(empty)
    		return 0;
    	
    	if(_children==null)
    		_children	=	new Vector<Node>();
    		
    	return _children.size();
    }

	public boolean isEmpty() 
	{
		return empty;
	}

	public void setEmpty(boolean empty) 
	{
		this.empty = empty;
	}

	public boolean equals(Object obj) 
	{
		return super.equals(obj);
	}
	
	public int getId()
	{
		return id;
	}
	public int getParentId() {
		return parentID;
	}
}

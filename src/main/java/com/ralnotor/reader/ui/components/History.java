/*
 * Records navigation as a list of jump links, a parallel list of display names and a cursor ptr at
 * the current entry, and serves the names as rows for a history list view. jumped appends a link
 * after cutting off any entries beyond the cursor, unless Manager has jumping disabled or the link
 * equals the current one. back and moveToIndex move the cursor and return the link there. ptr is
 * -1 while the history is empty, and vHistory and vNames must stay the same length because getView
 * reads names by row position.
 */
package com.ralnotor.reader.ui.components;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.reader.objects.JumpLink;

import java.util.Vector;

public class History extends BaseAdapter  {
	private static History instance = null;

	private int ptr;
	private final Vector<JumpLink> vHistory;
	private final Vector<String> vNames;
	
	public History() {
		this.ptr = -1;
		vHistory = new Vector<JumpLink>();
		vNames = new Vector<String>();
	}

	public JumpLink back() {
		return back(true);
	}

	private JumpLink back(boolean jump) {
		JumpLink ret = null;

		if (jump) {
			// canBack needs ptr above 0, so back never moves before the first entry; from ptr 1 it
			// returns entry 0.
			if (!canBack()) return null;
		}

		ptr--;
		ret = vHistory.elementAt(ptr);

		return ret;
	}

	public boolean canBack() {
		return (ptr > 0)?true:false;
	}

	public void clear() {
		this.vHistory.removeAllElements();
		this.vNames.removeAllElements();
		this.ptr = -1;
	}

	/**
	 * A null link records nothing, and a null name is stored as an empty string.
	 */
	public void jumped(JumpLink link, String name) {
		if (!Manager.getInstance().isJumpEnabled()) return;

		JumpLink jl = null;

		if (name==null)
			name = "";

		if (link!=null) {
			// check last item
			if (ptr>=0) {
				jl = vHistory.elementAt(ptr);
				if (jl != null) {
					if (link.equals(jl))
						return;
				}
			}

			// Jumping after going back drops the forward entries: with 5 entries and ptr 2,
			// entries 4 and 3 are removed, and the new link becomes entry 3.
			while (vHistory.size() > ptr + 1) {
				vHistory.removeElementAt(vHistory.size() - 1);
				vNames.removeElementAt(vNames.size() - 1);
			}

			vHistory.addElement(link);
			vNames.addElement(name);
			ptr++;
		}
	}
	
	public void jumped(JumpLink link, String name, boolean notPushPop) {
		if (!Manager.getInstance().isJumpEnabled()) return;

		JumpLink jl = null;

		if (name==null)
			name = "";

		if (link!=null) {
			// check last item
			if (ptr>=0) {
				jl = vHistory.elementAt(ptr);
				if (jl != null) {
					if (link.equals(jl))
						return;
				}
			}

			while (vHistory.size() > ptr + 1) {
				vHistory.removeElementAt(vHistory.size() - 1);
				vNames.removeElementAt(vNames.size() - 1);
			}

			// With notPushPop set, the cut above has left the current entry last, so it is
			// replaced in place and ptr stays put; on an empty history the link is added while ptr
			// stays -1.
			if(!notPushPop){
			vHistory.addElement(link);
			vNames.addElement(name);
			ptr++;
			}
			else{
				if(!vHistory.isEmpty()){
					vHistory.removeElementAt(vHistory.size() - 1);
				}
				vHistory.addElement(link);
				if(!vNames.isEmpty()){
					vNames.removeElementAt(vNames.size() - 1);
				}
				vNames.addElement(name);
			}
			
		}
	}

	public static History getInstance() {
		if (instance == null) {
			instance = new History();
		}

		return instance;
	}

	public String toString() {
		return "\t" + vHistory;
	}

	public JumpLink peekCurrent() {
		return (ptr>=0 && ptr < vHistory.size() && !vHistory.isEmpty())?
				vHistory.elementAt(ptr):null;
	}

	public int getSize() {
		return vHistory.size();
	}
	
	/**
	 * ptr is set before elementAt runs, so an index outside 0..size-1 throws after the cursor has
	 * already moved.
	 */
	public JumpLink moveToIndex(int i) {
		ptr = i;
		return vHistory.elementAt(i);
	}
	
	public JumpLink getLastNonExternalJump() {
		JumpLink jl;
		// Walks back from the current entry and returns the nearest link whose id is not 0, or
		// null if there is none.
		for(int i=ptr;i>=0;i--) {
			jl = vHistory.elementAt(i);
			if (jl.getId()!=0 ){
				return jl;
			}
		}
		return null;
	}
	
	public int getPositionInHistory() {
		return ptr;
	}
	
	//HISTORY BROWSING CODE
	@Override
	public int getCount() {
		return vHistory.size();
	}

	@Override
	public Object getItem(int position) {
		 return(null);
	}

	@Override
	public long getItemId(int position) {
		return((long)position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    TextView label;

	    if (convertView==null) {
	      label=new TextView(Manager.getInstance().getContext());
	      label.setBackgroundColor(0x10FFFFFF);
	      label.setPadding(9, 9, 9, 9);

	      //if the parent list has a width set as its tag,
	      //rows get the same width
	      Object tag = parent.getTag();
	      if (tag != null) {
	    	// The parent's tag must be a Long width; a tag of any other type throws
	    	// ClassCastException here.
	    	int historyViewWidth = ((Long)tag).intValue();
	    	AbsListView.LayoutParams lp = new AbsListView.LayoutParams(historyViewWidth, AbsListView.LayoutParams.WRAP_CONTENT);
	    	label.setLayoutParams(lp);
	      }
	    } else {
	    	label=(TextView)convertView;
	    }

	    // Names are rendered as HTML, so markup in them such as sub or small tags is formatted
	    // rather than shown as text.
	    label.setText(Html.fromHtml(vNames.elementAt(position).toString().trim()));

	    return(label);
	  }

	public void modifyLastLink(JumpLink storageLink) {
		if(storageLink != null){
			if (ptr >= 0) {
				// Replaces the link at the cursor but keeps its name; nothing changes for a null
				// link or an empty history.
				vHistory.setElementAt(storageLink,ptr);
			}
		}
	}
}

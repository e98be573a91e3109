package com.ralnotor.reader.models;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.reader.objects.ListItem;
import com.ralnotor.reader.ui.components.Manager;

import java.util.Vector;

/**
 * model pre list MIS rozhrania
 */
public class VectorListModel extends BaseAdapter {

	/**
	 * data modelu
	 */
	private Vector<ListItem> data = null;
	
	/**
	 * vrati pocet itemov v modeli
	 */
	public int getCount() {
		// A list with no data set reports zero items. The other methods assume setParameters has
		// been called with non-null data.
		return (data==null) ? 0 : data.size();
	}
	
	/**
	 * vrati item modelu
	 */
	public ListItem getElementAt(int aPosition) {
		return data.elementAt(aPosition);
	}
	
	/**
	 * nastavi data pre tento model
	 * @param aList
	 */
	public void setParameters(Vector<ListItem> aList) {
		data = aList;
	}
	
	/**
	 * vrati object modelu
	 */
	public Object getItem(int position) {
		// getItem always returns null. Use getElementAt to read items.
		return null;
	}

	/**
	 * vrati id itemu modelu
	 */
	public long getItemId(int position) {
		// Ids are positions, so they are not stable when the list changes.
		return position;
	}
		
	/**
	 * vrati komponentu zobrazujucu item modelu
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		TextView aComponent;

		if (convertView == null) {
			aComponent = new TextView(Manager.getInstance().getContext());
			aComponent.setPadding(9, 9, 9, 9);
		} else aComponent = (TextView) convertView;

		int width = Manager.getInstance().getScreenWidth();		
		
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width, AbsListView.LayoutParams.WRAP_CONTENT);	
		
		aComponent.setLayoutParams(layoutParams);
		
		String text = data.get(position).toString();
		
		aComponent.setText(text);
		
		return aComponent;
	}
}

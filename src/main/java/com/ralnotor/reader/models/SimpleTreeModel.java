package com.ralnotor.reader.models;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.reader.R;
import com.ralnotor.reader.objects.Node;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.TypeFaceHelper;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

import java.util.ArrayList;

/**
 * model pre hierarchiu MIS rozhrania
 */
public class SimpleTreeModel extends BaseAdapter {

	/**
	 * datovy lin na databazu, kde su dedene data
	 */
	private final CGDB database;
	/**
	 * zoznam itemov zobrazenych v hierarchiiu
	 */
	private final ArrayList<Node> items;
	
	/**
	 * vytvori novu instanciu modelu
	 * @param aDatabase databaza
	 * @param analInd datovy hlavny index
	 */
	public SimpleTreeModel(CGDB aDatabase, int analInd) {
		database = aDatabase;
		
		items = new ArrayList<Node>();
		
		fillList(analInd);
	}
	
	/**
	 * naplni zoznam itemov pomocou datoveho hlavneho indexu
	 * @param analInd datovy hlavny index
	 */
	private void fillList(int analInd) {
		
		CGCursor cursor = new CGCursor(database, analInd);
		
		// Lists only the direct "hierarchy item" children. A child's own children only set its
		// empty flag.
		if(cursor.goToFirstChild("hierarchy item")) {
			
			do {
				Node node = new Node(cursor.getVertex());
				
				items.add(node);
				
				if(cursor.goToFirstChild("hierarchy item")) {
					node.setEmpty(false); cursor.goUp();
				} else node.setEmpty(true);
			} while (cursor.goNext("hierarchy item"));
		}
	}
	
	/**
	 * vrati pocet itemov v modeli
	 */
	public int getCount() {
		return items.size();
	}

	/**
	 * vrati item modelu
	 */
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * vrati id itemu modelu
	 */
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	/**
	 * vrati komponentu zobrazujucu item modelu
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		TextView aComponent;

		// Styling and typeface are set only on new views. Recycled views keep theirs, and only the
		// width, drawable and text are reset below.
		if (convertView == null) {
			aComponent = new TextView(Manager.getInstance().getContext());
			aComponent.setPadding(9, 9, 9, 7);
			aComponent.setLineSpacing(2, 1);
			
			Typeface tf = TypeFaceHelper.getTypeFace();
			if (tf != null)
				aComponent.setTypeface(tf);
		} else aComponent = (TextView) convertView;

		int width = Manager.getInstance().getScreenWidth();		
		
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width, AbsListView.LayoutParams.WRAP_CONTENT);	
		
		aComponent.setLayoutParams(layoutParams);
		
		Node data = items.get(position);
		
		// Items with children get a right arrow. The drawables must be cleared on recycled views,
		// or a stale arrow stays.
		if(data.isEmpty()) aComponent.setCompoundDrawables(null, null, null, null);
		else {
			Drawable dr = Manager.getInstance().getContext().getResources().getDrawable(R.drawable.right);
			aComponent.setCompoundDrawablesWithIntrinsicBounds( null, null, dr, null);
		}
		
		String text = data.getTitle();
		
		if(text==null) text = "";
		
		// Titles are treated as HTML markup, and a null title shows as empty text.
		aComponent.setText(Html.fromHtml(text));

		return aComponent;
	}
}

/*
 * Shows dual-list tables from the CGDB graph: a search bar, a generic/trade toggle bar and a list
 * whose selected entry's linked content is loaded into the same view. lowLevelJump accepts links
 * to dual list vertices, and init(link) finds the enclosing table, caches its two lists, picks one
 * from the link parameter and loads the first entry. Typing searches the selected list, clicking a
 * row loads its content, and the toggle buttons jump again to the same vertex with the other
 * list's id. The views and the per-table cache live until contextReset.
 */
package com.ralnotor.reader.mediators;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import com.ralnotor.reader.models.IndexSearchResultModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.objects.ListItem;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.utils.omnitures.ReaderEnvironment;
import com.ralnotor.reader.views.AbbreviationsView;
import com.ralnotor.reader.views.GenericAndTradeBar;
import com.ralnotor.reader.views.SearchBarView;

import java.util.Hashtable;

public class GenericAndTradeMediator extends Mediator implements AdapterView.OnItemClickListener, TextWatcher, View.OnClickListener {

	/**
	 * Per-table cache of the table's two list vertices (the first list child is generic, the next
	 * one trade), their search models and their button labels.
	 */
	private class GATInfo {
		IndexSearchResultModel genericName;
		IndexSearchResultModel tradeName;
		int genericId;
		int tradeId;
		public String genericLabel;
		public String tradeLabel;
	};

	private final Manager manager;
	private final CGDB database;
	/**
	 * Row whose content was last loaded; -1 means none, so a click on any row loads.
	 */
	private int idLastSelectIndex;
	/**
	 * Vertex id of the current jump; onClick jumps to it again.
	 */
	private int id;
	private Hashtable<Integer, GATInfo> model;
	private IndexSearchResultModel selectedIndexModel;

	private AbbreviationsView abbreviationsView;
	private ViewPosition abbreviationViewPosition;
	private SearchBarView searchBar;
	private ViewPosition searchBarPosition;
	private GenericAndTradeBar genericAndTradeBar;
	private ViewPosition genericAndTradePosition;

	public GenericAndTradeMediator(Manager mngr, CGDB db) {
		this.manager = mngr;
		this.database = db;
		model = new Hashtable<Integer, GATInfo>();
	}

	@Override
	public void init() {
		this.idLastSelectIndex = -1;
		this.id = 0;
		this.selectedIndexModel = null;
		contextReset();
	}

	@Override
	public boolean lowLevelJump(JumpLink link, JumpState jumpState) {

		boolean valid = checkLink(link);

		if (valid) {
			jumpState.handled = true;

			String title = init(link);
			manager.setView(getSearchBarPosition());
			manager.setView(getAbbreviationViewPosition());
			manager.setView(getGenericAndTradePosition());
			manager.setHistoryName(title);
			ReaderEnvironment.updateVertexParams(link.getId());
			AnalyticsQueue.put("dual_list.view", createParamMap(id));
		}

		return valid;
	}

	/**
	 * Walks from the link vertex up to its table, whose label becomes the history title, and fills
	 * the cache for that table on its first visit.
	 */
	private String init(JumpLink link) {
		int id = link.getId();
		CGCursor cursor = new CGCursor(database, id);
		cursor.goUp("table");
		String title = cursor.getVertex().toString();
		int tableId = cursor.getVertex().id;
		GATInfo info = model.get(tableId);

		if (info == null) {
			info = new GATInfo();

			cursor.goToFirstChild("list");
			info.genericId = cursor.getVertex().id;
			info.genericName = new IndexSearchResultModel(database, cursor.getVertex().id, "item");
			info.genericLabel = cursor.getVertex().toString();

			cursor.goNext("list");
			info.tradeId = cursor.getVertex().id;
			info.tradeName = new IndexSearchResultModel(database, cursor.getVertex().id, "item");
			info.tradeLabel = cursor.getVertex().toString();

			model.put(tableId, info);
		}
		getGenericAndTradeBar().setButtonLabels(info.genericLabel, info.tradeLabel);

		getGenericAndTradeBar().setButtonLabels(info.genericLabel, info.tradeLabel);
		// The first integer parameter chooses the list: a value equal to the trade list id shows
		// trade names, and anything else, including no parameter (0), shows generic names.
		int linkId = 0;
		if (link.hasParameters()) {
			linkId = link.getIntegerAt(0);
		}
		if (linkId == info.tradeId) {
			selectedIndexModel = info.tradeName;
		} else {
			selectedIndexModel = info.genericName;
		}

		getGenericAndTradeBar().setLinks(info.genericId, info.tradeId);
		// The adapter swap is posted to the list's message queue rather than done here.
		getAbbreviationsView().list.post(new Runnable() {
			@Override
			public void run() {
				getAbbreviationsView().setListAdapter(selectedIndexModel);
				getAbbreviationsView().list.layoutChildren();
			}
		});

		// Loads the first entry's content directly, then clears the marker so a later tap on row 0
		// loads again.
		onItemClick(null, null, 0, 0);
		idLastSelectIndex = -1;
		this.id = id;
		return title;
	}

	/**
	 * Accepts ids from 1 to the vertex count whose table type is dual list.
	 */
	private boolean checkLink(JumpLink link) {
		int id = link.getId();
		boolean valid = id > 0 && id <= database.getVertexCount();
		valid = valid && link.getTableType().equals("dual list");

		return valid;
	}

	@Override
	public void postLowLevelJump() {
	}

	@Override
	public void contextReset() {
		// The cache is rebuilt too, so table info is read again from the database after a reset.
		model = new Hashtable<Integer, GenericAndTradeMediator.GATInfo>();
		abbreviationViewPosition = null;
		abbreviationsView = null;
		searchBarPosition = null;
		searchBar = null;
		genericAndTradePosition = null;
		genericAndTradeBar = null;
	}

	private AbbreviationsView getAbbreviationsView() {
		if (abbreviationsView == null) {
			abbreviationsView = new AbbreviationsView(manager.getContext());
			abbreviationsView.setOnItemClickListener(this);
		}
		return abbreviationsView;
	}

	private SearchBarView getSearchBar() {
		if (searchBar == null) {
			searchBar = new SearchBarView(manager.getContext(), this);
		}
		return searchBar;
	}

	private ViewPosition getSearchBarPosition() {
		if (searchBarPosition == null) {
			searchBarPosition = new ViewPosition(getSearchBar(), ViewPosition.TOP, 1);
		}
		return searchBarPosition;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// search returns the matching row or a negative value; on a match the selection is posted
		// to the list and the row's content is loaded at once.
		int id = selectedIndexModel.search(s.toString());
		if (id >= 0) {
			getAbbreviationsView().list.post(new Runnable() {
				@Override
				public void run() {
					getAbbreviationsView().list.setSelection(id);
					getAbbreviationsView().list.layoutChildren();
				}
			});

			onItemClick(null, null, id, 0);
		}
	}

	private ViewPosition getAbbreviationViewPosition() {
		if (abbreviationViewPosition == null) {
			abbreviationViewPosition = new ViewPosition(getAbbreviationsView(), ViewPosition.EXPAND);
		}
		return abbreviationViewPosition;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		// Skips negative positions and the row already shown; the row's item vertex has a first
		// link child whose value is the id of the vertex whose text is loaded.
		if (position >= 0 && position != idLastSelectIndex) {
			idLastSelectIndex = position;
			ListItem li = selectedIndexModel.getElementAt(position);
			CGCursor cursor = new CGCursor(database, li.getId());
			cursor.goToFirstChild("link");
			CGCursor target = new CGCursor(database, cursor.getVertex().value);

			getAbbreviationsView().loadData(target.getVertex().toString());
		}
	}

	private GenericAndTradeBar getGenericAndTradeBar() {
		if (genericAndTradeBar == null) {
			genericAndTradeBar = new GenericAndTradeBar(manager.getContext(), this);
		}
		return genericAndTradeBar;
	}

	private ViewPosition getGenericAndTradePosition() {
		if (genericAndTradePosition == null) {
			genericAndTradePosition = new ViewPosition(getGenericAndTradeBar(), ViewPosition.TOP);
		}
		return genericAndTradePosition;
	}

	/**
	 * Builds a link to the current vertex carrying the tapped button's Integer tag, so the jump
	 * comes back through init, where the tag chooses the list.
	 */
	@Override
	public void onClick(View v) {
		JumpLink link = new JumpLink(database, id);
		Integer tag = (Integer) v.getTag();
		link.append(tag);
		manager.jump(link, false);
	}

}

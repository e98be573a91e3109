/*
 * Shows hierarchy vertices of the CGDB graph as a scrolling list. On a jump, checkLink decides
 * from the table's type and view-mode children whether the target is shown as a tree. If so,
 * lowLevelJump sets the title, picks or builds the SimpleTreeModel cached for that vertex, places
 * the list and logs the view. postLowLevelJump then restores the row carried in the link's first
 * integer parameter, and scrolling or tapping writes the first visible row back into the current
 * history link, so returning reopens at the same place.
 */
package com.ralnotor.reader.mediators;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnotor.reader.models.SimpleTreeModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.objects.Node;
import com.ralnotor.reader.objects.TableInfo;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.utils.omnitures.ReaderEnvironment;

import java.util.Hashtable;

public class TreeMediator extends Mediator implements AdapterView.OnItemClickListener{

	private final Manager manager;
	private final CGDB database;
	private ListView tree;
	/**
	 * Row to restore after the jump, read from link parameter 0; 0 means no restore.
	 */
	private int scroll;
	private String title;
	private SimpleTreeModel simpleTreeModel;
	/**
	 * Models cached by vertex id so revisiting a hierarchy reuses its model; replaced by
	 * contextReset.
	 */
	private Hashtable<Integer, SimpleTreeModel> treeModels;
	
	public TreeMediator(Manager mngr, CGDB db){
		manager = mngr;
		database = db;
		treeModels = new Hashtable<Integer, SimpleTreeModel>();
	}
	@Override
	public void init() {
		contextReset();		
	}

	@Override
	public boolean lowLevelJump(JumpLink link, JumpState jumpState){
		int id = link.getId();
		if(checkLink(link)){
			scroll = getScroll(link);
			// Flags the jump as handled by this mediator before the view is built.
			jumpState.handled = true;
			setTitle(id);
			generateModel(id);
			manager.setView(getTreePosition());
			manager.setHistoryName(getTitle());
			ReaderEnvironment.updateVertexParams(id);
			AnalyticsQueue.put("hierarchy.view", createParamMap(id));
			return true;
		}
		return false;
	}
	
	@Override
	public void postLowLevelJump(){
		// Row 0 is already the top, so no selection is needed.
		if(scroll > 0){
			getTree().setSelection(scroll);
		}
	}
	
	@Override
	public void contextReset(){
		treeModels = new Hashtable<Integer, SimpleTreeModel>();
		simpleTreeModel = null;
		tree = null;
	}
	
	private String getTitle(){
		return title;
	}
	
	private void setTitle(int id){
		CGCursor cursor = new CGCursor(database, id);
		title = cursor.getVertex().toString();
	}
	
	// decides whether the vertex is shown as a tree by this mediator
	private boolean checkLink(JumpLink link){
		int id = link.getId();
		if(id > 0 && id <= database.getVertexCount()){
			// A link whose first parameter is "node" skips every table check and is accepted by
			// the final return.
			if(link.getStringAt(0) == null || !link.getStringAt(0).equals("node")){
				String tableType = "";
				CGCursor cursor = new CGCursor(database, id);
				cursor.goUp("table");
				if(cursor.goToFirstChild("table type")){
					tableType = cursor.getVertex().toString();
				}
				// CRT tables are shown as trees at every node except their last one, which is
				// rejected.
				if(TableInfo.getTableInfo().isCRTTable(database, id)){
					if (TableInfo.getTableInfo().isLastNodeInCRTTable(database, id))
						return false;
					else
						setTitle(id);
					return true;
				}
				// Type and view mode are now read from the target vertex's own children, whereas
				// tableType came from its table. The three hierarchy types qualify unless the
				// vertex's view mode is "html list" or "index".
				CGCursor curs = new CGCursor(database, id);
				if(curs.goToFirstChild("table type")){
					if(tableType.equals("linked tight hierarchy") || tableType.equals("loose hierarchy") || tableType.equals("configurable loose hierarchy")){
						curs = new CGCursor(database, id);
						if(curs.goToFirstChild("view mode")){
							String viewMode = curs.getVertex().toString(); 
							if(viewMode.equals("html list") || viewMode.equals("index")){
								return false;
							}
						}
						return true;
					}
					// A configurable tight hierarchy is accepted only when, after going back up,
					// no view mode child is found.
					if(curs.getVertex().toString().equals("configurable tight hierarchy")){
						curs.goUp();
						if(!curs.goToFirstChild("view mode")){
							return true;
						}
					}
				} else {
					// Without a type child, only a hierarchy item with no view mode and no field
					// child, outside index tables, is accepted.
					if(!curs.goToFirstChild("view mode")){
						if(curs.getVertex().getVertexType().equals("hierarchy item")){
							if(tableType.equals("index")){
								return false;
							}
							if(curs.goToFirstChild("field")){
								return false;
							}
							return true;
						}
					} else {
						return false;
					}
				}
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	
	private void generateModel(int id){
		CGCursor cursor = new CGCursor(database, id);
		CGVertex vertex = cursor.getVertex();
		// Reuses the cached model for this vertex, so expansion state built in it is kept between
		// visits.
		if(treeModels.get(vertex.id) == null){
			simpleTreeModel = new SimpleTreeModel(database, vertex.id);
			treeModels.put(vertex.id, simpleTreeModel);
		} else {
			simpleTreeModel = treeModels.get(vertex.id);
		}
		getTree().setAdapter(simpleTreeModel);
	}
	
	private ListView getTree(){
		if(this.tree == null){
			this.tree = new ListView(manager.getContext());
			this.tree.setOnItemClickListener(this);
			// Each scroll state change saves the position, so the history link always carries the
			// latest row.
			this.tree.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					saveScrollInHistory();
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
		}
		return this.tree;
	}
	
	private ViewPosition getTreePosition(){
		// Builds a new position on each call, though the list view inside is shared.
		return new ViewPosition(this.getTree(), ViewPosition.EXPAND);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		// Every branch jumps to the node's own vertex, except an empty node with a link child,
		// which follows that link.
		Node currentNode = (Node)simpleTreeModel.getItem(position);
		saveScrollInHistory();
		if(currentNode.isEmpty()){
			CGCursor cursor = new CGCursor(database, currentNode.getId());
			if(cursor.goToFirstChild("link")){
				manager.jump(cursor.getVertex().getLink());
			} else if(cursor.goToFirstChild("field")){
				cursor.goUp("hierarchy item");
				manager.jump(new JumpLink(database, currentNode.getId()));
			} else {
				manager.jump(new JumpLink(database, currentNode.getId()));
			}
		} else {
			manager.jump(new JumpLink(database, currentNode.getId()));			
		}
	}
	
	// stores the first visible row as the first parameter of the current history link
	private void saveScrollInHistory(){
		// Does nothing when history is empty. Otherwise it replaces the current entry through
		// jumped(..., true), writing into parameter 0 or appending one. A link with parameters is
		// copied whole; a first parameter that is not a row, such as "node", is kept.
		JumpLink link = History.getInstance().peekCurrent();
		if(link != null){
			// tree is set here, since both callers are listeners attached to the list.
			int pos = tree.getFirstVisiblePosition();
			JumpLink currentLink = new JumpLink(database, History.getInstance().peekCurrent().getId());
			if(link.hasParameters()){
				currentLink = new JumpLink(database, link.getSerialized());
				if(currentLink.getIntegerAt(0) != null)
					currentLink.setIntegerAt(0, pos);
			} else {
				currentLink.append(pos);
			}
			History.getInstance().jumped(currentLink, title, true);
		}
	}
	
	private int getScroll(JumpLink link){
		// Example: a link whose first parameter is the integer 12 reopens with row 12 selected;
		// without parameters the list starts at the top.
		if(link.hasParameters() && link.getIntegerAt(0) != null){
			return link.getIntegerAt(0).intValue();
		} else {
			return 0;
		}
	}
	
}

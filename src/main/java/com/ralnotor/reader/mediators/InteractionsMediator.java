/*
 * Lets the reader build a list of drugs and then jump to a page showing the interactions between
 * them. lowLevelJump accepts either the interactions link or an interactions-table vertex with no
 * 'table' ancestor, and points the drug catalogue model at the matching vertex. It then lays out
 * the selected-drug list and the bottom bar, and can fill the list from the link's id vector. Taps
 * go through onClick and onItemClick: a row picked in the drugs dialog is added, a row tapped in
 * the main list is removed, and View Interactions jumps with the ids. The id vector and the row
 * vector change together; when nothing is chosen they hold one instruction row and id 0, and
 * showInstruction drives which buttons are enabled.
 */
package com.ralnotor.reader.mediators;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnotor.reader.models.ListLevelModel;
import com.ralnotor.reader.models.VectorListModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.objects.ListItem;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.utils.omnitures.ReaderEnvironment;
import com.ralnotor.reader.views.InteractionsBarView;
import com.ralnotor.reader.views.InteractionsDrugsView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class InteractionsMediator extends Mediator implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

	public static final String INTERACTIONS        = "interactions";
	/**
	 * Text of the single row shown while no drug is chosen.
	 */
	private static final String INSTRUCTION        = "\u25a0 Tap on the 'Add' button to search for a drug and add it to the list.\n"+
	                                                 "\u25a0 Tap on a drug to remove it from the list.\n"+
	                                                 "\u25a0 Tap on the 'View Interactions' button to view all interactions between the drugs in the list.";
	private final CGDB database;
	private final Manager manager;
	private ListView                          selElemList;
	private ViewPosition                      positionSelElemList;
	private VectorListModel                   selElemModel;
	private InteractionsBarView               bottomBar;
	private ViewPosition                      positionBottomBar;
	private Dialog                            drugsDialog;
	private InteractionsDrugsView             drugView;
	private ListLevelModel                    drugsModel;
	/**
	 * Ids of the chosen drugs, sorted after every change so onItemClick can use
	 * Collections.binarySearch; holds just 0 while the instruction row is shown.
	 */
	private Vector<Integer>                   selected;
	/**
	 * Rows handed to the selected-list model; after taps in the dialog they keep tap order, not id
	 * order.
	 */
	private Vector<ListItem>                  selectedElements;
	/**
	 * True while the list shows only the instruction row; enableButtons then disables Clear All
	 * and View Interactions, and the first drug added clears that row.
	 */
	private boolean                           showInstruction = true;
	/**
	 * Must hold entries for "interactions" and "interactions_html", since both are unboxed or used
	 * as link ids.
	 */
	private final Hashtable<String, Integer>  linksMap;
	
	public InteractionsMediator(Manager manager, CGDB data_base, Hashtable<String, Integer> links){
		this.manager = manager;
		this.database = data_base;
		this.linksMap = links;
		// init runs last because setInstructionItem needs the model and the vectors it creates.
		init();
	}

	
	/**
	 * Recreates both vectors before setInstructionItem, which clears and fills selected. Any open
	 * drugs dialog is dismissed before its reference is dropped, so it is not left on screen.
	 */
	@Override
	public void init() {
		selected = new Vector();
		selectedElements = new Vector();
		if(drugsDialog!=null){
			drugsDialog.dismiss();
		}
		drugView   = null;
		drugsDialog = null;
		drugsModel = null;
		setInstructionItem();
	}
	
	/**
	 * Built lazily against the database; init and contextReset null it, so the next checkLink
	 * builds a fresh one.
	 */
	private ListLevelModel getDrugsModel() {
		if (drugsModel==null)
			drugsModel = new ListLevelModel(database);
		return drugsModel;
	}
	
	private VectorListModel getSelectedElemModel(){
		if (selElemModel==null)
			selElemModel = new VectorListModel();
		return selElemModel;
	}
	

	/**
	 * Returns false for links checkLink rejects. On acceptance the views are placed first, the
	 * list is then seeded from any link parameters, and enableButtons runs last so the buttons
	 * match the resulting list.
	 */
	@Override
	public boolean lowLevelJump(JumpLink link, JumpState state) {
		boolean handled = true;
		if(checkLink(link)){
			RALNOTORLogger.e("IM", "Entering "+drugsModel);
			manager.setView(getSelElemListPosition());
			manager.setView(getBottomBarPosition());
			if(link.getParamCount()>0){
				setSelected(link);
			}
			enableButtons();
			manager.setHistoryName("Interactions");
			state.handled = true;
			//log
			ReaderEnvironment.updateVertexParams(link.getId());
			AnalyticsQueue.put("interactions.view", null);
		}else{
			handled = false;
		}
		return handled;
	}
	
	/**
	 * The first branch matches the id registered as "interactions" and uses the INTERACTIONS
	 * bookmark. The second matches a vertex of table type interactions that has no 'table'
	 * ancestor, and uses the cursor's vertex. The drugs model is reconfigured here, before the
	 * jump is known to succeed.
	 */
	private boolean checkLink(JumpLink link) {
		boolean goodLink = false;
		if(link.getId()==linksMap.get(INTERACTIONS).intValue()){
			goodLink = true;
			getDrugsModel().setParameters(database.getBookmark("INTERACTIONS"), "sorted");
		}else if(link.getTableType().equals(INTERACTIONS)){
			CGCursor c = new CGCursor(database, link.getId());
			if (c.goUp("table")){
				goodLink = false;
			}else{
				goodLink = true;
				getDrugsModel().setParameters(c.getVertex().id, "sorted");
			}
		}
		return goodLink;
	}

	
	/**
	 * Drops every view, position and model so each is rebuilt on next use; init then restores the
	 * instruction row.
	 */
	@Override
	public void contextReset() {
		selElemList           = null;
		positionSelElemList   = null;
		selElemModel          = null; 
		bottomBar             = null;
		positionBottomBar     = null;
		drugView              = null;
		drugsModel            = null;
		init();
	}
	
	/**
	 * A null link or a first parameter that is not a list of ids resets the list to the
	 * instruction row. The ids are copied and sorted before the rows are built, so rows come out
	 * in id order; an empty vector also falls back to the instruction row.
	 */
	private void setSelected(JumpLink link) {
		if(link!=null 
				&& link.getIntVectorAt(0)!=null){
			if(link.getIntVectorAt(0)!=null){
				Vector<Integer> v = link.getIntVectorAt(0);
				selectedElements = new Vector(v.size());
				selected.clear();
				selected.addAll(v);
				Collections.sort(selected);
				int si = selected.size();
				for(int i=0;i<si;i++){
					ListItem item = new ListItem(new CGVertex(database, selected.elementAt(i)));
					selectedElements.addElement(item);
				}
				if(si==0)
					setInstructionItem();
				else{
					showInstruction=false;
					getSelectedElemModel().setParameters(selectedElements);
					getSelectedElemModel().notifyDataSetInvalidated();
				}
			}
		}else{
			setInstructionItem();
		}
	}
	
	/**
	 * Keeps selected parallel to the rows: one instruction row matched by a single 0 id.
	 */
	private void setInstructionItem() {
		selectedElements = new Vector();
		selected.clear();
		ListItem item = new ListItem(0, 0, INSTRUCTION);
		selectedElements.addElement(item);
		selected.addElement(0);
		showInstruction=true;
		getSelectedElemModel().setParameters(selectedElements);
		getSelectedElemModel().notifyDataSetInvalidated();
	}

	/**
	 * Each view is matched against the lazily built buttons by identity; enableButtons runs after
	 * every branch.
	 */
	@Override
	public void onClick(View v) {
		if(v==getBottomBar().getAddButton()){
			getDrugsDialog().show();
		}else if(v==getBottomBar().getInteractionButton()){
			// Builds an analytics label such as "A vs. B vs. C" from the catalogue names of the
			// ids, in ascending id order.
			StringBuilder sb = new StringBuilder();
			for(int i:selected){
				if(sb.length()>0){
					sb.append(" vs. ");
				}
				sb.append(getDrugsModel().getItemWithId(i).toString());
			}
			HashMap<String, String> metrics = new HashMap<String, String>();
			metrics.put("interaction_drug_list", sb.toString());
			AnalyticsQueue.put("interactions.find_interactions", metrics);
			// The ids are copied into a new vector, so later edits to selected do not change the
			// link.
			Vector drugIds = new Vector();
			drugIds.addAll(selected);
			JumpLink link = new JumpLink(database);
			link.setId(linksMap.get("interactions_html"));
			link.append(drugIds);
			link.setLinkURL("reader://"+"interactions_html");
			manager.jump(link);
		}else if(v==getBottomBar().getClearAllButton()){
			AnalyticsQueue.put("interactions.clear", null);
			// A null link sends setSelected straight to the instruction row.
			setSelected(null);
		}else if(v==getDrugsView().getButton()){
			getDrugsDialog().dismiss();
		}
		enableButtons();
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows from the dialog list add a drug; rows from the main list remove one.
		if(parent==getDrugsView().getListView()){
			ListItem item = getDrugsModel().getElementAt(position);
			int index = item.getId();
			HashMap<String, String> metrics = new HashMap<String, String>();
			metrics.put("interaction_drug", item.toString());
			AnalyticsQueue.put("interactions.add_drug", metrics);
			// The analytics event is already queued; a drug that is already chosen just closes the
			// dialog.
			if(Collections.binarySearch(selected, index)>=0){
				getDrugsDialog().dismiss();
				return;
			}
			// The first real drug replaces the instruction row and its 0 id.
			if(showInstruction){
				selectedElements.clear();
				selected.clear();
				showInstruction = false;
			}
			selectedElements.addElement(item);
			selected.addElement(index);
			// Only the ids are re-sorted; rows stay in tap order. For example, adding 30 then 10
			// gives selected [10, 30], with the row for 30 first.
			Collections.sort(selected);
			getSelectedElemModel().setParameters(selectedElements);
			// Clears the search text so the dialog opens blank next time.
			getDrugsView().getEditText().setText("");
			getSelectedElemModel().notifyDataSetInvalidated();
			getDrugsDialog().dismiss();
		}else if(parent==getSelElemList()){
			ListItem item = getSelectedElemModel().getElementAt(position);
			int index = item.getId();
			if(Collections.binarySearch(selected, index)<0)
				return;
			selectedElements.removeElement(item);
			// index is boxed to Integer, so this removes the matching id value, not the element at
			// that position.
			selected.removeElement(index);
			Collections.sort(selected);
			// Removing the last drug brings back the instruction row.
			if(selectedElements.size()==0 && selected.size()==0)
				setInstructionItem();
			else{
				getSelectedElemModel().setParameters(selectedElements);
				getSelectedElemModel().notifyDataSetInvalidated();
			}
		}
		enableButtons();		
	}
		
	private ViewPosition getSelElemListPosition() {
		if(positionSelElemList==null){
			positionSelElemList = new ViewPosition(getSelElemList(), ViewPosition.EXPAND);
		}
		return positionSelElemList;
	}
	
	
	/**
	 * Bound to the selected-elements model, with this mediator handling row taps.
	 */
	private ListView getSelElemList() {
		if(selElemList==null){
			selElemList = new ListView(manager.getContext());
			selElemList.setAdapter(getSelectedElemModel());
			selElemList.setOnItemClickListener(this);
			selElemList.setFocusableInTouchMode(true);
		}
		return selElemList;
	}
	
	
	private ViewPosition getBottomBarPosition() {
		if(positionBottomBar==null){
			positionBottomBar = new ViewPosition(getBottomBar(), ViewPosition.BOTTOM, 2);
		}
		return positionBottomBar;
	}

	private InteractionsBarView getBottomBar(){
		if(bottomBar==null){
			bottomBar = new InteractionsBarView(manager.getContext(), this);
		}
		return bottomBar;
	}
	
	/**
	 * Created once, around the drugs view, and closed by a touch outside it; init dismisses it and
	 * drops it.
	 */
	private Dialog getDrugsDialog() {
		if(drugsDialog==null){
			drugsDialog = new Dialog(manager.getContext());
			drugsDialog.setCanceledOnTouchOutside(true);
			drugsDialog.setContentView(getDrugsView());
			drugsDialog.setTitle("Drug(s) Interactions");
		}
		return drugsDialog;
	}
	
	private InteractionsDrugsView getDrugsView() {
		if(drugView==null){
			drugView = new InteractionsDrugsView(manager, this, this, this, getDrugsModel());
		}
		return drugView;
	}
	
	
	@Override
	public void afterTextChanged(Editable s) {}


	@Override
	public void beforeTextChanged(CharSequence s, int start,
			int count, int after) {}


	/**
	 * Each edit to the search text asks the catalogue for a position. A non-negative result
	 * scrolls the dialog list to it; a negative one leaves the list as it is.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		int index = getDrugsModel().search(s.toString());
		if(index>=0){
			getDrugsModel().notifyDataSetInvalidated();
			getDrugsView().getListView().setSelection(index);
		}
	}
	
	
	/**
	 * Only Clear All and View Interactions follow showInstruction; the Add button is never changed
	 * here.
	 */
	private void enableButtons(){
		if(!showInstruction){
			getBottomBar().getClearAllButton().setEnabled(true);
			getBottomBar().getInteractionButton().setEnabled(true);
		}else{
			getBottomBar().getClearAllButton().setEnabled(false);
			getBottomBar().getInteractionButton().setEnabled(false);
		}
	}
	
	
}

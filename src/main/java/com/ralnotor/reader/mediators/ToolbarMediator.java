/*
 * Drives the two bars shown above content: a top bar with the current table's title and a
 * footnotes button, and a context bar with bookmark and jump-to buttons plus a breadcrumb list fed
 * by ContextBarModel. The manager calls lowLevelJump to decide which bars to place, then
 * postLowLevelJump to set titles and record the jump in History. Views, positions, the footnote
 * dialog and the jump-to popup are built lazily by their getters and dropped by contextReset. Taps
 * first collapse an open jump-to popup, and work that must wait for that collapse is parked in
 * nextAction or runBreadCrumbTrailAnim and run from onAnimationEnd.
 */
package com.ralnotor.reader.mediators;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.ralnotor.reader.listeners.EndBreadCrumbTrailListener;
import com.ralnotor.reader.models.ContextBarModel;
import com.ralnotor.reader.models.HtmlJumpToModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.objects.ListItem;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.views.ContextBar;
import com.ralnotor.reader.views.ContextBarView;
import com.ralnotor.reader.views.Dialog;
import com.ralnotor.reader.views.JumpToView;
import com.ralnotor.reader.views.TopBarView;
import com.ralnotor.reader.views.RALNOTORWebView;

import java.util.HashMap;
import java.util.Hashtable;

public class ToolbarMediator extends Mediator implements AdapterView.OnItemClickListener, View.OnClickListener, EndBreadCrumbTrailListener, Animation.AnimationListener{

	public static final String HISTORY = "history";

	private final Manager manager;
	private final CGDB database;
	/**
	 * Must hold "bookmarks" and "push" entries, since comparing an int id with the looked-up
	 * Integer unboxes it.
	 */
	private final Hashtable<String, Integer> linksMap;
	private ContextBarView contextBarView;
	private TopBarView topBarView;
	private ViewPosition contextBarPosition;
	private ViewPosition topBarPosition;
	private ContextBarModel model;
	private HtmlJumpToModel jumpToModel;
	/**
	 * Recomputed on each jump that is not skipped; onClick ignores every tap while it is false.
	 */
	private boolean displayContextBar;
	private JumpLink currentLink;
	private JumpToView jumpToView;
	private Dialog dialog;
	private ScrollView scrollView;
	private WebView webView;
	/**
	 * Cached footnote HTML for the current table, kept across jumps while footnoteId stays the
	 * same; footnoteId is -1 when the table has no footnotes vertex.
	 */
	private String footnotes;
	private int footnoteId;
	private String label;
	/**
	 * Action requested while the popup was collapsing; onAnimationEnd runs it once and clears it.
	 */
	private NextAction nextAction;
	private boolean runBreadCrumbTrailAnim = false;

	public ToolbarMediator(Manager manager, CGDB database, Hashtable<String, Integer> linksMap){
		super();
		this.manager = manager;
		this.database = database;
		this.model = new ContextBarModel(this.database);
		this.jumpToModel = new HtmlJumpToModel();
		this.linksMap = linksMap;
	}

	@Override
	public void init(){
		contextReset();
	}

	@Override
	public boolean lowLevelJump(JumpLink link, JumpState state){
		currentLink = link;
		model.notifyDataSetInvalidated();
		manager.hidePopup();
		if(!checkLink(link)){
			return false;
		} else if(!skipTop(link)){
			manager.setView(this.getTopPosition());
			displayContextBar = shouldDisplayContextBar(link);
			if(displayContextBar){
				// Points the breadcrumb model at the target vertex and invalidates it again so the
				// list redraws for this link.
				model.setParameters(link.getId());
				model.notifyDataSetInvalidated();
				manager.setView(this.getContextBarPosition());
			}
		}
		return true;
	}
	
	@Override
	public void postLowLevelJump(){
		this.getContextBarView().setTitle(manager.getHistoryName());
		String name = manager.getHistoryName();
		JumpLink storage = manager.getLinkFromStorage();
		if(storage != null && !storage.isNoSave()){
			History.getInstance().jumped(storage, name);
		}
		// For an in-range vertex the top title is the enclosing table's text, or "Figures" for
		// figure links. Example: a link to a row inside a table shows that table's name, while id
		// 0 falls back to the history name.
		if(currentLink.getId() > 0 && currentLink.getId() < database.getVertexCount()){
			label = name;
			this.getContextBarView().setLabel(label);
			CGCursor cursor = new CGCursor(this.database, currentLink.getId());
			cursor.goUp("table");
			String tableName = cursor.getVertex().toString();
			if(currentLink.getTableType().equals("figure")){
				tableName = "Figures";
			}
			this.getTopBarView().setTitle(clearHrefs(tableName));
		} else {
			this.getTopBarView().setTitle(clearHrefs(manager.getHistoryName()));
		}
	}
	
	private String clearHrefs(String value){
		// Removes each anchor element together with its text, matching lazily: "x<a
		// href=1>y</a>z<a>w</a>" becomes "xz" rather than losing z. Since "." skips line breaks,
		// an anchor spanning lines is left.
		return value.replaceAll("<(a|A).*?</(a|A)>", "");
	}
	
	@Override
	public void contextReset(){
		topBarPosition = null;
		topBarView = null;
		contextBarPosition = null;
		contextBarView = null;
		model = new ContextBarModel(database);
		jumpToModel = new HtmlJumpToModel();
		footnoteId = -1;
		currentLink = null;
		displayContextBar = false;
		jumpToView = null;
		webView = null;
		dialog = null;
		scrollView = null;
	}

	/**
	 * Hides the bar for id 0 or ids past the vertex count, for index and html links, and for
	 * interactions or hierarchy links that target a table vertex. When shown, it sets button
	 * states as a side effect: bookmark only for a vertex with positive unique_id, jump-to only
	 * when the page has more than one HTML anchor, and the breadcrumb trail starts collapsed.
	 */
	private boolean shouldDisplayContextBar(final JumpLink link){
		boolean displayContextBar = true;
		if(link.getTableType().equals("interactions") && new CGVertex(database, link.getId()).getVertexType().equals("table")){
			return false;
		}
		int id = link.getId();
		String tableType = link.getTableType();
		boolean isHierarchy = tableType.contains("hierarchy");
		CGCursor curr = new CGCursor(database, id);
		if(id == 0 || id >= database.getVertexCount() || tableType.equals("index") || tableType.equals("html") || (isHierarchy && curr.getVertex().getVertexType().equals("table"))){
			displayContextBar = false;
		}
		if(displayContextBar){
			if(id > 0 && id < database.getVertexCount()) {
				getContextBarView().setBookmarkButtonEnabled(curr.getVertex().unique_id > 0);
			} else {
				getContextBarView().setBookmarkButtonEnabled(false);
			}
			if(manager.getHtmlAnchors() != null) {
				getContextBarView().setJumpToButtonEnabled(manager.getHtmlAnchors().size() > 1);
			} else {
				getContextBarView().setJumpToButtonEnabled(false);
			}
			getContextBarView().setExpandBreadCrumpTrail(false);
		}
		return displayContextBar;
	}

	/**
	 * Besides rejecting the bookmark-add link, finds the footnotes child of the target's table,
	 * keeps its vertex id and enables the footnotes button only when one was found.
	 */
	private boolean checkLink(JumpLink link){
		int id = link.getId();
		if(id == linksMap.get("bookmarks")){
			String param = link.getStringAt(0);
			if(param != null){
				if(param.equals("add")){
					return false;
				}
			}
		}
		// Compared below so the cached HTML survives jumps between pages of a table sharing the
		// same footnotes vertex.
		int previousFootnoteId = footnoteId;
		footnoteId = -1;
		if(id > 0 && id < database.getVertexCount()){
			CGCursor curr = new CGCursor(this.database, id);
			curr.goUp("table");
			if(curr.goToFirstChild("footnotes")){
				footnoteId = curr.getVertex().id;
				if(previousFootnoteId != footnoteId){
					footnotes = null;
				}
			}
		}
		this.getTopBarView().setFootnotesButtonEnabled(footnoteId > 0);
		return true;
	}
	
	private boolean skipTop(JumpLink link){
		return link.getId() == linksMap.get("push");
	}
	
	/**
	 * Cached so the manager receives the same position object on every jump.
	 */
	private ViewPosition getTopPosition(){
		if(this.topBarPosition == null){
			this.topBarPosition = new ViewPosition(this.getTopBarView(), ViewPosition.TOP_NO_TRANSITION);
		}
		return this.topBarPosition;
	}

	private TopBarView getTopBarView(){
		if(this.topBarView == null){
			this.topBarView = new TopBarView(manager.getContext());
			this.topBarView.setFootnotesButtonListener(new View.OnClickListener(){

				@Override
				public void onClick(View v){
					// Opens the dialog only when no popup was open; with the jump-to popup open
					// this tap just collapses it.
					if(collapseJumpToView()){
						makeFootnotes();
						getDialog().show();
					}
				}
			});
			
			this.topBarView.setOnClickListener(this);
		}
		return this.topBarView;
	}
	
	private ViewPosition getContextBarPosition(){
		if(this.contextBarPosition == null){
			this.contextBarPosition = new ViewPosition(this.getContextBarView(), ViewPosition.TOP);
		}
		return this.contextBarPosition;
	}

	private ContextBarView getContextBarView(){
		if(this.contextBarView == null){
			final ToolbarMediator mediator = this;
			this.contextBarView = new ContextBarView(manager.getContext());
			this.contextBarView.setParameters(model, this, this);
			ContextBar contextBar = this.contextBarView.getBar();
			contextBar.setOnClickListener(this);
			this.contextBarView.getBar().getTitleView().setOnClickListener(this);
			this.contextBarView.setBookmarkButtonListener(new View.OnClickListener(){

				@Override
				public void onClick(View v){
					// Ignored while the bar, the screen or the popup is animating, so a second tap
					// cannot start a jump mid-transition.
					if(contextBarView.isAnimate() || Manager.getInstance().getViewManager().getControlledScreen().getAnimationStatus() || ToolbarMediator.this.getJumpToView().isAnimating()){
						return;
					}
					if(manager.isPopup()){
						// the bookmark screen opens once the jump-to popup has collapsed
						nextAction = NextAction.SHOW_ADD_BOOKMARK;
						collapseJumpToView();
					} else {
						// An expanded trail is handed to the bar's animation with this listener
						// and the action; a collapsed one runs the action at once.
						if(contextBarView.isExpand()){
							contextBarView.animate(mediator, NextAction.SHOW_ADD_BOOKMARK);
						} else {
							onEndBreadCrumbTrailListener(NextAction.SHOW_ADD_BOOKMARK);
						}
					}
				}
			});
			this.contextBarView.setJumpToButtonListener(new View.OnClickListener(){

				@Override
				public void onClick(View v){
					if(contextBarView.isAnimate() || Manager.getInstance().getViewManager().getControlledScreen().getAnimationStatus()){
						return;
					}
					// Works as a toggle: with the popup open or still animating, the tap only
					// collapses it.
					if(manager.isPopup() || ToolbarMediator.this.getJumpToView().isAnimating()){
						collapseJumpToView();
					} else {
						if(collapseJumpToView()){
							if(contextBarView.isExpand()){
								contextBarView.animate(mediator, NextAction.SHOW_JUMPTO_VIEW);
							} else {
								onEndBreadCrumbTrailListener(NextAction.SHOW_JUMPTO_VIEW);
							}
						}
					}
				}
			});
		}
		return this.contextBarView;
	}

	private boolean collapseJumpToView(){
		return collapseJumpToView(true);
	}

	/**
	 * Returns true only when no popup is open and none is animating, meaning the caller may go on.
	 * With a popup open it starts a 200 ms vertical shrink with this class as listener, hides the
	 * popup and returns false, so follow-up work must wait for onAnimationEnd.
	 */
	private synchronized boolean collapseJumpToView(boolean saveStats){
		boolean result = false;
		if(!ToolbarMediator.this.getJumpToView().isAnimating()){
			if(manager.isPopup()){
				final ScaleAnimation animation = new ScaleAnimation(1F, 1F, 1F, 0F);
				animation.setDuration(200);
				animation.setAnimationListener(this);
				ToolbarMediator.this.getJumpToView().startAnimation(animation);
				manager.hidePopup();
				if(saveStats){
					// Callers pass false when the collapse follows choosing an anchor, so only
					// user-driven collapses are logged.
					HashMap<String, String> params = createParamMap();
					params.put("label", label);
					AnalyticsQueue.put("context_bar.collapse_jump_to", params);
				}
			} else {
				result = true;
			}
		}
		return result;
	}
	
	private JumpToView getJumpToView(){
		if(this.jumpToView == null){
			this.jumpToView = new JumpToView(Manager.getInstance().getContext());
			this.jumpToView.getWebView().setWebViewClient(new WebViewClient(){
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					boolean result = false;
					// Anchor links in the jump-to list carry this prefix; the rest is the anchor
					// name passed to the current HTML view.
					if(url.startsWith("id://reader.example/")){
						url = url.substring("id://reader.example/".length());
					}
					// Any exception leaves result false, so the WebView loads the URL itself.
					try{
						if(!ToolbarMediator.this.getJumpToView().isAnimating()){
							manager.scrollCurrentHtmlViewToAnchor(url);
						}
						collapseJumpToView(false);
						result = true;
					}catch (Exception e){
					}
					return result;
				}
			});
		}
		return this.jumpToView;
	}
	
	private WebView getFootnoteView(){
		if(this.webView == null){
			Context c = Manager.getInstance().getContext();
			this.webView = new RALNOTORWebView(c){

				@Override
				protected void onSizeChanged(int w, int h, int ow, int oh){
					super.onSizeChanged(w, h, ow, oh);
					if(scrollView != null){
						scrollView.requestLayout();
					}
				}
			};
			this.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return this.webView;
	}
	
	/**
	 * getFootnoteView is called before this.webView is read, so the field is set when the HTML
	 * controller is attached.
	 */
	private Dialog getDialog(){
		if(this.dialog == null){
			this.dialog = new Dialog(Manager.getInstance().getContext());
			this.dialog.setCanceledOnTouchOutside(true);
			this.dialog.setTitle("Footnotes");
			this.scrollView = new ScrollView(Manager.getInstance().getContext());
			this.scrollView.addView(this.getFootnoteView());
			this.dialog.setContentView(scrollView);
			HTMLMediator.HTMLController controller = new HTMLMediator.HTMLController();
			controller.setDialog(dialog);
			this.webView.setWebViewClient(controller);
		}
		return this.dialog;
	}
	
	/**
	 * Rebuilds only when the cache is null, appending each footnote's text and a break: footnotes
	 * A and B give "A<br>B<br>". Without a footnotes child nothing is loaded and the cache stays
	 * null.
	 */
	private void makeFootnotes(){
		if(footnotes == null){
			CGCursor cursor = new CGCursor(database, footnoteId);
			cursor.goUp("table");
			if(cursor.goToFirstChild("footnotes")){
				StringBuffer sb = new StringBuffer();
				if(cursor.goToFirstChild("footnote")){
					do{
						sb.append(cursor.getVertex().toString());
						sb.append("<br>");
					}while(cursor.goNext("footnote"));
				}
				footnotes = sb.toString();
				this.getFootnoteView().loadDataWithBaseURL("", footnotes, "text/html", "UTF-8", null);
			}
		}
	}

	@Override
	public synchronized void onItemClick(AdapterView<?> parent, View view, int position, long id){
		ListItem item = model.getElementAt(position);
		if(item != null){
			manager.jump(new JumpLink(database, item.getId()));
		}
	}

	@Override
	public synchronized void onClick(View v){
		if(!displayContextBar || Manager.getInstance().getViewManager().getControlledScreen().getAnimationStatus()){
			return;
		}
		if(v == ToolbarMediator.this.getContextBarView().getBar() || v == ToolbarMediator.this.getContextBarView().getBar().getTitleView() || v == ToolbarMediator.this.getTopBarView()){
			if(collapseJumpToView()){
				if(!ToolbarMediator.this.getContextBarView().isAnimate()){
					// With no breadcrumb rows the bar is only expanded; with rows the trail itself
					// is animated.
					if(model == null || (model != null && model.getCount() < 1)){
						getContextBarView().expandContextBar();
					} else {
						if(manager.isPopup()){
							if(collapseJumpToView()){
								runBreadCrumbTrailAnim = true;
							}
						} else {
							getContextBarView().animateSelf();
						}
					}
				}
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation){
	}

	@Override
	public void onAnimationStart(Animation animation){
	}

	@Override
	public synchronized void onAnimationEnd(Animation animation){
		if(runBreadCrumbTrailAnim){
			runBreadCrumbTrailAnim = false;
			this.getContextBarView().animateSelf();
		}
		if(nextAction != null){
			onEndBreadCrumbTrailListener(nextAction);
			nextAction = null;
		}
	}

	@Override
	public synchronized void onEndBreadCrumbTrailListener(NextAction flag){
		if(flag == NextAction.SHOW_ADD_BOOKMARK){
			JumpLink link = HTMLMediator.HTMLController.getLink("reader://bookmarks/add");
			manager.jump(link);
		} else if(flag == NextAction.SHOW_JUMPTO_VIEW){
			HashMap<String, String> params = createParamMap();
			params.put("label", label);
			AnalyticsQueue.put("context_bar.expand_jump_to", params);
			jumpToModel.clearHTML();
			ToolbarMediator.this.getJumpToView().setLabel(label);
			ToolbarMediator.this.getJumpToView().setParameters(jumpToModel);
			final ScaleAnimation animation = new ScaleAnimation(1F, 1F, 0F, 1F);
			animation.setDuration(200);
			ToolbarMediator.this.getJumpToView().startAnimation(animation);
			manager.showPopup(getJumpToView());
		}
	}
	
}

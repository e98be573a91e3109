package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnotor.reader.listeners.EndBreadCrumbTrailListener;
import com.ralnotor.reader.models.ContextBarModel;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;

import java.util.HashMap;

/**
 * Container of a ListView (the breadcrumb trail) and a ContextBar.
 *  It is responsible for animating the expansion and collapse of the ListView.
 */
public class ContextBarView extends ViewGroup implements Animation.AnimationListener{

	/**
	 * Duration in milliseconds shared by every expand, collapse and fade animation in this view.
	 */
	public final static int ANIMATION_DURATION=200;
	private ContextBar contextBar;
	private ListView list;
	private String label;
	private boolean expandStatus1=false;
	private boolean expandStatus2=false;
	private boolean collapseStatus1=false;
	private boolean collapseStatus2=false;
	private boolean isAnimate=false;
	private boolean expandList=false;
	private EndBreadCrumbTrailListener endCollapseListener;
	private TranslateAnimation expandAnim1;
	private TranslateAnimation expandAnim2;
	private TranslateAnimation expandAnim3;

	private TranslateAnimation collapseAnim1;
	private TranslateAnimation collapseAnim2;
	private TranslateAnimation collapseAnim3;

	private EndBreadCrumbTrailListener.NextAction actionAfterCollapse;
	/**
	 * The list is added before the bar, so the bar is drawn on top of the list wherever they
	 * overlap.
	 */
	public ContextBarView(Context context){
		super(context);
		addView(getListView());
		addView(getBar());

	}

	/**
     * Returns the ContextBar
     * @return ContextBar object.
     */
	public ContextBar getBar(){
		if(contextBar==null){
			contextBar=new ContextBar(Manager.getInstance().getContext());
		}
		return contextBar;
	}
	/**
     * Returns the ListView of the breadcrumb trail, which shows the order
     * in which the topics have been traversed. 
     * @return ListView object.
     */
	public ListView getListView(){
		// Created once and reused, so the adapter and click listener set later stay attached
		// across layouts.
		if(list==null){
			list=new ListView(Manager.getInstance().getContext());
			list.setFocusableInTouchMode(true);
			int opaqueBackgroundColor=0;
			try{
				// The configured value is read as "#" followed by hex digits. Adding Color.BLACK
				// forces full alpha: "#336699" becomes 0xff336699. Any failure leaves the colour
				// at 0, which is fully transparent.
				String s=Config.getString("content","breadcrumb_trail.background_color");
				
			 opaqueBackgroundColor=Color.BLACK+Integer.parseInt(s.substring(1,s.length()),16);
			}catch(Exception ex){
			}
			list.setBackgroundColor(opaqueBackgroundColor);
			// A zero cache colour hint stops the list from drawing its scroll cache with a solid
			// colour over this background.
			list.setCacheColorHint(0);
			
		}
		return list;
	}
	
	private int getListHeight(){
		return getListView().getMeasuredHeight();
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The list may be as tall as its content allows, but never more than the screen height.
        int height=MeasureSpec.makeMeasureSpec(Manager.getInstance().getScreenHeight(), MeasureSpec.AT_MOST);
        getListView().measure(widthMeasureSpec, height);
        getBar().measure(widthMeasureSpec, heightMeasureSpec);
        height=0;
        // The list height counts only when the trail is expanded and no animation is running.
        // Otherwise this view is only as tall as the bar.
        if(!isAnimate&&expandList){
        	height = getListHeight();
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getBar().getMeasuredHeight()+height);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int left=0, top=0, right=0, bottom=0;
        int listHeight=0;
        right=left+width;
		// A collapsed or animating list is laid out one full width to the right, off screen,
		// instead of being removed.
		if(!isAnimate&&expandList){
        listHeight=getListHeight();
        bottom=top+listHeight;
        height=height-listHeight;
		getListView().layout(left, top, right, bottom);
		}else{
			getListView().layout(left+width, top, left+width+width, top+height);
		}
        int barHeight=getBar().getMeasuredHeight();
        // The bar is centred vertically in the space left below the list.
        top=listHeight+((height-barHeight)>>1);
        bottom=top+barHeight;
        getBar().layout(left, top, right, bottom);
    }   

    /**
     * Makes Jump button visible or invisible.
     * @param active whether the button should be enabled or disabled.
     */
    public void setJumpToButtonEnabled(boolean active){
    	getBar().getJumpToButton().setVisibility((active)? View.VISIBLE: View.INVISIBLE);
    }
    
    /**
     * Makes Bookmark button visible or invisible.
     * @param active whether the button should be enabled or disabled.
     */
    public void setBookmarkButtonEnabled(boolean active){
    	getBar().getBookmarkButton().setVisibility((active)? View.VISIBLE: View.INVISIBLE);
    }

    /**
     * Sets bookmark button's event listener.
     * @param listener listener that is registered for Bookmark button.
     */
    public void setBookmarkButtonListener(OnClickListener listener){
    	getBar().getBookmarkButton().setOnClickListener(listener);
    }

    /**
     * Sets Jump button's event listener.
     * @param listener listener that is registered for Jump button.
     */
    public void setJumpToButtonListener(OnClickListener listener){
    	getBar().getJumpToButton().setOnClickListener(listener);
    }

    /**
     * Sets label for the title of contextBar. 
     * @param s New label for the title.
     */
    public void setTitle(String s){
    	getBar().setTitle(s);
    }

    /**
     * Returns a flag which is true, if animation is in progress; otherwise it is false.
     * @return true iff animation is running.
     */
    public synchronized boolean isAnimate(){
    	return isAnimate;
    }

    /**
     * Expands or collapses the breadcrumb trail without a listener.
     */
    public synchronized void animateSelf(){
    	animate(null, EndBreadCrumbTrailListener.NextAction.DO_NOTHING);
    }
    
    /**
     * Does animation only if breadcrumb trail is not being animated. 
     * @param end Its method onEndBreadCrumbTrailListener is called when collapsing
     * the contextBar has finished.
     * @param action specifies the action that should be taken after terminating the animation.
     * It is only considered when the breadcrumb trail is being collapsed. 
     */
    public synchronized void animate(EndBreadCrumbTrailListener end,EndBreadCrumbTrailListener.NextAction action){
	    // Both values are stored even when an animation is already running and nothing new starts.
	    endCollapseListener=end;
	    actionAfterCollapse=action;
	    // One translate animation per direction for this view, the expand view and the top view.
		int height=getListHeight();
		expandAnim1= new TranslateAnimation(0, 0, 0, height);
		expandAnim1.setDuration(ANIMATION_DURATION);
		expandAnim1.setAnimationListener(this);

		expandAnim2= new TranslateAnimation(0, 0, 0, height);
		expandAnim2.setDuration(ANIMATION_DURATION);
		expandAnim2.setAnimationListener(this);

		expandAnim3= new TranslateAnimation(0, 0, 0, height);
		expandAnim3.setDuration(ANIMATION_DURATION);
		expandAnim3.setAnimationListener(this);

		collapseAnim1= new TranslateAnimation(0, 0, 0, -height);
		collapseAnim1.setDuration(ANIMATION_DURATION);
		collapseAnim1.setAnimationListener(this);

		collapseAnim2= new TranslateAnimation(0, 0, 0, -height);
		collapseAnim2.setDuration(ANIMATION_DURATION);
		collapseAnim2.setAnimationListener(this);

		collapseAnim3= new TranslateAnimation(0, 0, 0, -height);
		collapseAnim3.setDuration(ANIMATION_DURATION);
		collapseAnim3.setAnimationListener(this);
		// Nothing starts while another animation runs. A second call during an animation is
		// ignored apart from the stored listener and action.
		if(!isAnimate&&!expandList){
			Manager.getInstance().enableJump(false);
			isAnimate=true;
			expandStatus1=false;
			expandStatus2=false;
			// The end listener is cleared on expand, so it is called only after a collapse.
			endCollapseListener=null;
			actionAfterCollapse=action;
			startAnimation(expandAnim1);
			Manager.getInstance().getViewManager().startAnimationExpandView(expandAnim2);
			// The top view is animated separately only when it is not this view; otherwise this
			// view would get two animations.
			if(Manager.getInstance().getViewManager().getTopView()!=this)
				Manager.getInstance().getViewManager().startAnimationTopView(expandAnim3);
  
			HashMap<String,String> extra = new HashMap<String, String>();
			extra.put("label",label);
			AnalyticsQueue.put("context_bar.expand_breadcrumb_trail",extra);
		}else if(!isAnimate&&expandList){
			Manager.getInstance().enableJump(false);
			isAnimate=true;
			collapseStatus1=false;
			collapseStatus2=false;
			actionAfterCollapse=action;
			AnimationSet set = new AnimationSet(true);
			// The list shrinks vertically to nothing about its bottom edge (pivot y = height)
			// while fading out.
			Animation a= new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, 0.0f, height);
			set.addAnimation(a);
			a = new AlphaAnimation(1.0f, 0f);
			set.addAnimation(a);
			set.setDuration(ANIMATION_DURATION);
			getListView().startAnimation(set);

			startAnimation(collapseAnim1);
			Manager.getInstance().getViewManager().startAnimationExpandView(collapseAnim2);
			if(Manager.getInstance().getViewManager().getTopView()!=this)
				Manager.getInstance().getViewManager().startAnimationTopView(collapseAnim3);
			HashMap<String,String> extra = new HashMap<String, String>();
			extra.put("label",label);
			AnalyticsQueue.put("context_bar.collapse_breadcrumb_trail",extra);
		}
	}
    /**
     * This method will be called after finishing each animation 
     */
	public synchronized void onAnimationEnd(Animation animation) {
		// This 1 ms zero-offset animation replaces the finished translate. It keeps the view from
		// snapping back to its old position for a frame before relayout moves it.
		TranslateAnimation antiFlicker=new TranslateAnimation(0, 0, 0, 0);
		antiFlicker.setDuration(1);
		// Only the animations on this view and on the expand view count toward completion. The top
		// view's animation just gets its anti-flicker replacement.
		if(animation==expandAnim1){
			expandStatus1=true;
			startAnimation(antiFlicker);
			// Once this view has slid down, the list fades in over the same duration.
			AnimationSet set = new AnimationSet(true);
			Animation a;
			a = new AlphaAnimation(0.0f, 1.0f);
			set.addAnimation(a);
			set.setDuration(ANIMATION_DURATION);
			getListView().startAnimation(set);
		}else if(animation==expandAnim2){
			Manager.getInstance().getViewManager().startAnimationExpandView(antiFlicker);
			expandStatus2=true;
		}else if(animation==collapseAnim1){
			collapseStatus1=true;
			startAnimation(antiFlicker);
		}else if(animation==collapseAnim2){
			collapseStatus2=true;
			Manager.getInstance().getViewManager().startAnimationExpandView(antiFlicker);
		}else if(animation==expandAnim3||animation==collapseAnim3){
			Manager.getInstance().getViewManager().startAnimationTopView(antiFlicker);
		}
		// The expand is complete only when both this view and the expand view have finished, in
		// either order.
		if(expandStatus1&&expandStatus2){
			expandStatus1=false;
			expandStatus2=false;
			expandList=true;
			isAnimate=false;
			Manager.getInstance().enableJump(true);
			// When the trail is expanded, the title may wrap onto several lines. When collapsed,
			// it is one line with an ellipsis.
			getBar().getTitleView().setSingleLine(false);
			getBar().getTitleView().setEllipsize(null);
			Manager.getInstance().getViewManager().getControlledScreen().setEnableTransition(false);
			Manager.getInstance().getViewManager().layoutViews();
		}else if(collapseStatus1&&collapseStatus2){
			collapseStatus1=false;
			collapseStatus2=false;
			expandList=false;
			isAnimate=false;
			Manager.getInstance().enableJump(true);

			getBar().getTitleView().setSingleLine(true);
			getBar().getTitleView().setEllipsize(TextUtils.TruncateAt.END);
			Manager.getInstance().getViewManager().getControlledScreen().setEnableTransition(false);
			Manager.getInstance().getViewManager().layoutViews();
			// The listener receives the action given to the call that started the collapse.
			if(endCollapseListener!=null){
				endCollapseListener.onEndBreadCrumbTrailListener(actionAfterCollapse);
			}
		}
		
	}
	
	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Sets up list of clickable breadcrumb objects from which user can select.
	 * @param breads Provides a list of breadcrumb objects.
	 * @param l Its method onItemClick is called if user selects one breadcrumb.
	 * @param endCollapseListener Its method onEndBreadCrumbTrailListener is called
	 * when collapsing has finished.
	 */
	public void setParameters(ContextBarModel breads, AdapterView.OnItemClickListener l, EndBreadCrumbTrailListener endCollapseListener) {
		// This replaces any listener passed earlier to animate.
		this.endCollapseListener=endCollapseListener;
		getListView().setAdapter(breads);
		getListView().setOnItemClickListener(l);
	}

	/**
	 * Expands or collapses contextBar.
	 */
	public void expandContextBar() {
		// Toggles the trail at once with no animation, then relays out all managed views.
		setExpandBreadCrumpTrail(!expandList);
		Manager.getInstance().getViewManager().getControlledScreen().setEnableTransition(false);
		Manager.getInstance().getViewManager().layoutViews();

	}

	/**
	 * Sets flag specifying whether contextBar is expanded or collapsed. It effects on label of contextBar (i.e. its layout).
	 * @param b if true contextBar will be expanded; otherwise collapsed.
	 */
	public void setExpandBreadCrumpTrail(boolean b) {
		expandList=b;
		if(expandList){
			getBar().getTitleView().setSingleLine(false);
			getBar().getTitleView().setEllipsize(null);
		}else{
			getBar().getTitleView().setSingleLine(true);
			getBar().getTitleView().setEllipsize(TextUtils.TruncateAt.END);
		}
		
		requestLayout();
	}
	
	/**
	 * Checks whether contextBar is expanded or collapsed.
	 * @return true iff contextBar is expanded; otherwise false.
	 */
	public boolean isExpand() {
		return expandList;
	}

	/**
	 * Sets label text which is reported with analytics events.
	 * @param label the label reported with analytics events.
	 */
	public void setLabel(String label) {
		this.label = label;
	}
}

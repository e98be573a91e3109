package com.ralnotor.reader.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;

import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.models.HtmlJumpToModel;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Base64;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;

import java.util.HashMap;

/**
 * The JumpTo View container, showing the jump-to headings in a WebView.
 */
public class JumpToView extends ViewGroup {
	
	private WebView webView;
	private String label;
	
	//construct the JumpToView
	public JumpToView(Context context) {
		super(context); 
		addView(getWebView());
		double opacity = Config.getDouble("content","jumpto.background_opacity");
		// The configured opacity (0 to 1) becomes the alpha byte over white. For example, 0.5
		// gives 127<<24 + 0xffffff = 0x7fffffff.
		int color = ((int)(255*opacity)<<24) + 0xffffff;
		setBackgroundColor(color); 
	}

	public boolean isAnimating(){
		Animation a = getAnimation();
		// No animation, or an animation that has ended, counts as not animating.
		return (a == null || a.hasEnded() == true) ? false : true;
	}

	/**
	 * Sets jumpToView's label, which will be sent to analytics when user
	 * does something within it (e.g. navigating a link).
	 * @param label jumpToView's label.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Gets the WebView which is used to display the jump-to HTML.
	 * @return The WebView.
	 */
	public WebView getWebView(){
		if(webView == null){
			Context context = Manager.getInstance().getContext();
			webView = new RALNOTORWebView(context);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			// Page scripts can call stats.save with a Base64 string. It is decoded and queued as
			// an analytics event along with the current label.
			webView.addJavascriptInterface(new Object() {
	            public void save(String subheadingDecorated) {
	            	HashMap<String,String> extra = new HashMap<String,String>();
	    			extra.put("label", label);
	    			extra.put("jump_to_heading", Base64.decodeString(subheadingDecorated));
	    			AnalyticsQueue.put("context_bar.jump_to_heading",extra);
	            }
	        }, "stats");
					
		}
		return webView;
	}

	/**
	 * Sets the parameters for JumpToView, specifically, the 
	 * HtmlJumpToModel whose HTML is loaded into the WebView.
	 * @param model the HtmlJumpToModel.
	 */
	public void setParameters(HtmlJumpToModel model){
		// The web view must already exist, which the constructor ensures. The CSS path is inserted
		// into the head before the model's HTML.
		webView.loadDataWithBaseURL("", "<html><head>"+HTMLMediator.getCSSPath()+"</head>" + model.getHTML()+"</html>", "text/html", "UTF-8", "");
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The requested measure specs are ignored. The size is always the view manager's width by
		// the expand view's height.
		int w = Manager.getInstance().getViewManager().getWidth();
		int h = Manager.getInstance().getViewManager().getExpandViewHeight();
		
		LayoutParams params = new LayoutParams(w, h); 
		webView.setLayoutParams(params);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = Manager.getInstance().getViewManager().getWidth();
		int h = Manager.getInstance().getViewManager().getExpandViewHeight();
		int left = 0, top = 0, right = 0, bottom = 0;
		left = 0;
		top =0;
		right = w;
		bottom =h;

		webView.layout(left, top, right, bottom);
	}
}

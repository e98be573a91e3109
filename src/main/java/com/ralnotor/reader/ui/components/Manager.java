/*
 * Lazily created singleton that routes navigation: jump hands a link to every subscribed Mediator,
 * has the ViewManager back up, lay out and animate the views, and records the link for storage or
 * rolls the views back on failure. It also tracks the screen and button sizes for
 * SizeChangeListeners, passes popup, modal and special-view calls on to the ViewManager, and holds
 * scratch state such as the history name, the storage object and the HTML anchors. setContext must
 * run before any view or jump call, because it creates the ViewManager. close drops all state,
 * including the singleton itself, so the next getInstance builds a fresh Manager.
 */
package com.ralnotor.reader.ui.components;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.listeners.SizeChangeListener;
import com.ralnotor.reader.models.AnchorTableModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.util.ArrayList;
import java.util.Vector;

public class Manager {

	private static Manager _manager;
	private Vector<Mediator> _mediators;
	private ViewManager _viewManager = null;
	/**
	 * Set by every jump that gets past the enabled and animation checks, or by setLastJump; reJump
	 * replays it.
	 */
	private JumpLink lastJump;
	private Object _storage;
	/**
	 * Holds the link of the last handled jump that was allowed to be saved, or null otherwise.
	 */
	private JumpLink storageLink;
	private Vector<AnchorTableModel.Anchor> htmlAnchors;
	private Reader context;
	private int screenWidth;
	private int screenHeight;
	private int buttonSize;
	/**
	 * Also read by History.jumped, so disabling jumps stops both navigation and history recording.
	 */
	private boolean enableJump;
	
	/**
	 * Clears the old view manager's screen before replacing it, then calls contextReset on each
	 * mediator so that all of them see the new context.
	 */
	public void setContext(Reader ctx) {
		context = ctx;
		if (_viewManager!=null) {
			_viewManager.getControlledScreen().clear(null);
		}
		_viewManager = new ViewManager(context);
		int size = _mediators.size();
		for(int i=0;i<size;i++) {
			Mediator med  =_mediators.elementAt(i);
			med.contextReset();
		}
	}
	
	public Reader getContext() {
		return context;
	}

	public Context getApplicationContext() {
		return context.getApplicationContext();
	}
	
	private ArrayList<SizeChangeListener> sizeListeners;
	
	/**
	 * Synchronized so that concurrent first calls cannot create two managers.
	 */
	public static synchronized Manager getInstance() {
		if (_manager == null) 
			_manager = new Manager();
		
		return _manager;
	}

	private Manager() {
		lastJump = null;
		_mediators = new Vector<Mediator>();
		sizeListeners = new ArrayList<SizeChangeListener>(); 
		enableJump = true;
	}

	public void subscribeMediator(Mediator med) {
		_mediators.addElement(med);
	}

	public void setView(ViewPosition viewPos) {
		_viewManager.setView(viewPos);
	}

	public void setModal(View modalView){
		_viewManager.setModal(modalView);
	}
	
	private String _historyName;
	
	public void setHistoryName(String historyName) {
		_historyName = historyName; 
	}
	
	public String getHistoryName() {
		return _historyName;
	}

	public void setStorage(Object storage) {
		_storage = storage;
	}
	
	public Object getStorage() {
		return _storage;
	}

	/**
	 * Both replays pass saveHistory true; the second runs only when the last jump differs from the
	 * current history entry, so the screen ends on the last jump.
	 */
	public void reJump(boolean disabledAnimation) {
		JumpLink currentLink = History.getInstance().peekCurrent();
		JumpLink last = lastJump;
		
		if (currentLink!=null) {
			jump(currentLink, true, true, !disabledAnimation);
			if (last!=null && !currentLink.equals(last)) {
				jump(last, true, true, !disabledAnimation);
			}
		}
	}
	
	public void setLastJump(JumpLink link) {
		lastJump = link;
	}

	public void jump(JumpLink link, boolean saveHistory) {
		jump(link, saveHistory,true);
	}
	/**
	 * These shorter overloads fill in the defaults: hide the keyboard and animate.
	 */
	private synchronized void jump(JumpLink link,  boolean saveHistory, boolean hideKeyboard) {
		jump(link, saveHistory, hideKeyboard,true);
	}
	public void jump(JumpLink link, boolean saveHistory, boolean hideKeyboard, boolean useAnimation) {
		synchronized (this) {
			RALNOTORLogger.d("MNGR","JUMP: "+enableJump);
			if (enableJump) {
				// Don't jump while an animation is in progress
				if (_viewManager.getControlledScreen().getAnimationStatus()) {
					return;
				}

				// Recorded before the outcome is known, so a failed or exclusive jump still
				// becomes lastJump.
				lastJump = link;
				if (hideKeyboard) {
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_viewManager.getControlledScreen().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				boolean backuped;
				synchronized (this) {
					//1. make backups for all views
					backuped = _viewManager.backupViews();
					//2. start jump to all mediators informing about new jump
					JumpState jumpState = new JumpState();
					Vector<Mediator> jumpedMediators = new Vector<Mediator>();
        
					// With a null link the views are backed up, but no mediator, storage, rollback
					// or modal step runs.
					if (link != null) {
						link.dump();
						synchronized(_mediators) {
							int iNum = _mediators.size();
							// Mediators are asked in reverse subscription order; the first that
							// sets jumpState.exclusive stops the loop and clears the special
							// views, and a mediator that throws is logged and skipped.
							for (int i=iNum-1;i>-1;--i) {
								Mediator _mediator;
								try {
									_mediator = _mediators.elementAt(i);
									boolean jumpResult = _mediator.lowLevelJump(link, jumpState);
									if (jumpState.exclusive) {
										_viewManager.clearSpecials();
										break;
									}
									if (jumpResult)
										jumpedMediators.addElement(_mediator);
								} catch (Throwable e) {
									RALNOTORLogger.e("JUMP", "ERROR", e);
									e.printStackTrace();
								}
							}                
						}
        
						// backup successfully completed
						// if rollback needed will be done by _viewManager
						_viewManager.unsecureBackupList();
     
						//4. if jump was succesful inform about it listeners and if not rollback.
						if (!jumpState.exclusive && jumpState.handled) {
							//INIT ANIMATIONS
							if (useAnimation)
								_viewManager.enableTransitionOnce();

							//ANIMATE
							_viewManager.layoutViews();
        
							//SAVE LINK IN STORAGE
							if (saveHistory && !link.isNoSave()) {
								// storageLink keeps the link only when saving was requested and
								// the link is not marked no-save; otherwise it is cleared.
								saveLink(link);
							} else {
								saveLink(null);
							}
        
							//5. jump to all components was sucessful... call postLowLevelJump to bring result of that action to listener.
							for (int i=jumpedMediators.size()-1;i>-1;--i) {
								// Only mediators whose lowLevelJump returned true get
								// postLowLevelJump, in the same reverse order.
								Mediator _mediator;
								try {
									_mediator = jumpedMediators.elementAt(i);
									_mediator.postLowLevelJump();
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}
        
						} else { //rollback changes
							// If no backup was made, only the backup list is secured; otherwise
							// the views are restored from the backup.
							if (!backuped) {
								_viewManager.secureBackupList();
							} else {
								_viewManager.rollbackBackupViews();
							}
							// An exclusive jump skips the error toast and the fallback; an
							// unhandled jump shows the toast and then redirects.
							if (!jumpState.exclusive) {
								Toast.makeText(
									context,
									Config.getString(Defines.LANG, "error.content"),
									Toast.LENGTH_LONG
								).show();
								final JumpLink defaultLink = Config.getDefaultLink();

								// The fallback is posted to the context handler, so it runs after
								// this call returns; it is skipped when the failed link already
								// has the default id, so a failing default link does not redirect
								// to itself.
								if (link.getId() != defaultLink.getId())
									context.handler.post(new Runnable() {
										@Override
										public void run() {
	        	            				Manager.getInstance().jump(defaultLink);
										}
									});
							}
						}
     
						//6. show modal views
						_viewManager.showModals();
					}
				}
			}
		}
	}
	
	private void saveLink(JumpLink link) {
		storageLink = link;
	}
	
	public JumpLink getLinkFromStorage() {
		return storageLink;
	}
	
	public void jump(JumpLink link) {
		jump(link, true);
	}
	
	public ViewManager getViewManager(){
		return _viewManager ;
	}
	
	public void setSpecial(ViewPosition position){
		_viewManager.setSpecial(position);
	}
	
	public void setView(View view, int sideOfScreen){
		setView(view, sideOfScreen, 0);
	}
	
	public void setView(View view, int sideOfScreen, int order){
		setView(new ViewPosition(view, sideOfScreen, order));
	}
	
	public void enableAnimFromLeftOnce() {
		_viewManager.enableAnimFromLeftOnce();
	}
	
	/**
	 * The size is stored before the listeners are notified, so getScreenWidth and getScreenHeight
	 * return the new values inside a callback.
	 */
	public void sizeChanged(int w, int h){
		int size=sizeListeners.size();
		screenWidth=w;
		screenHeight=h;
		for(int i=0;i<size;i++){
			sizeListeners.get(i).sizeChanged(w, h);
		}
	
	}
	
	public int getScreenWidth(){
		return screenWidth;
	}

	
	public int getScreenHeight(){
		return screenHeight;
	}
	
	public void setButtonSize(int w){
		// Listeners hear only real changes, but buttonSize is updated after them, so
		// getButtonWidth still returns the old width inside buttonSizeChanged.
		if(w != buttonSize){
			int size=sizeListeners.size();
			for(int i=0;i<size;i++){
				sizeListeners.get(i).buttonSizeChanged(w);
			}
		}
		buttonSize=w;
	}
	
	public int getButtonWidth(){
		return buttonSize;
	}
	
	public void addSizeChangeListener(SizeChangeListener listener)
	{
		sizeListeners.add(listener);
	}
	
	public void removeSizeChangeListener(SizeChangeListener listener)
	{
		sizeListeners.remove(listener);
	}

	/**
	 * Calls init on each mediator in subscription order while holding the mediator list's lock,
	 * then resets the context.
	 */
	public void reset() {
		synchronized (_mediators){
			Mediator _mediator;
			int num = _mediators.size();
        
			for (int i=0;i<num;i++) {
				_mediator = _mediators.elementAt(i);
				_mediator.init();
			}
		}
		
		// inform about a total reset
		context.reset();
	}

	public Vector<Mediator> getMediators() {
		return _mediators;
	}

	public void enableJump(boolean ej) {
		enableJump = ej;
	}
	
	public boolean isJumpEnabled() {
		return enableJump;
	}

	public void showPopup(View view) {
		_viewManager.showPopup(view);
	}
	
	public void hidePopup() {
		_viewManager.hidePopup();
	}
	
	public boolean isPopup() {
		return _viewManager.isPopup();
	}

	public void scrollCurrentHtmlViewToAnchor(String anchor) {
		getViewManager().scrollCurrentHtmlViewToAnchor(anchor);
	}

	public void setHtmlAnchors(Vector<AnchorTableModel.Anchor> anchors) {
		htmlAnchors = anchors;
	}

	public Vector<AnchorTableModel.Anchor> getHtmlAnchors() {
		return htmlAnchors;
	}

	/**
	 * After this, any call on this instance that uses the view manager, the mediators or the size
	 * listeners throws NullPointerException; getInstance returns a new Manager.
	 */
	public void close() {
		htmlAnchors = null;
		_viewManager = null;
		_mediators = null;
		_manager = null;
		_historyName = null;
		_storage = null;
		storageLink = null;
		sizeListeners = null;
	}
}

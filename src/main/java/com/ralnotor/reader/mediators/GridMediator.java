/*
 * Shows a database vertex as an HTML table inside a web view that is created lazily. lowLevelJump
 * first runs checkLink. It then gets the table HTML from getHTML, loads it into the view, hands
 * the view's position to the manager and sets the history title from the vertex text. The
 * generated HTML is cached per vertex id behind weak references. Cache entries are regenerated
 * through GridModel once the garbage collector clears them. init and contextReset drop the view
 * and position so the next jump builds them again.
 */
package com.ralnotor.reader.mediators;

import android.webkit.WebView;

import com.ralnotor.reader.models.GridModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.views.RALNOTORWebView;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class GridMediator extends Mediator{

  private final Manager manager;
  
  private final CGDB database;
  
  /**
   * Cache of generated table HTML by vertex id.
   */
  private Hashtable<Integer, WeakReference<String>> tables;
  
  private GridModel gridModel;
  
  private WebView webView;

  /**
   * Built once over getWebView and reused until contextReset clears it.
   */
  private ViewPosition position;
  
  /**
   * Creates new class.
   * 
   * @param mngr - manager currently used.
   * @param db - pointer to database of contents.
   */
  public GridMediator(Manager mngr, CGDB db) {
    manager = mngr;
    database = db;
    tables = new Hashtable<Integer, WeakReference<String>>();
  }

  @Override
  public void init() {
    // Replaces the cache with an empty table, so every jump after init regenerates its HTML.
    tables = new Hashtable<Integer, WeakReference<String>>();
    contextReset();
  }

  @Override
  public void postLowLevelJump() {

  }

  @Override
  public boolean lowLevelJump(final JumpLink link, final JumpState jumpState) {
    int id = link.getId();
    if (!checkLink(link)) {
      return false;
    }

    // Set only after checkLink succeeds, so rejected links leave jumpState untouched.
    jumpState.handled = true;
    
    // Clear previously used view.
    getWebView().clearView();
    
    // Set new location into the view.
    String html = getHTML(id);
    getWebView().loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    manager.setView(getViewPosition());
    
    // Set title of window.
    CGCursor c = new CGCursor(database, id);
    manager.setHistoryName(c.getVertex().toString());
    return true;
  }

  @Override
  public void contextReset() {
    position = null;
    webView = null;
  }
  
  /**
   * Rejects ids outside 1 to vertexCount-1: with 500 vertices, ids 0 and 500 fail and 499 passes.
   * It also rejects links whose first string parameter is "node". A link is accepted only when the
   * vertex's first "table type" child has the text "table".
   */
  private boolean checkLink(JumpLink link) {
    int id = link.getId();
    if (id <= 0 || id >= database.getVertexCount() ||
        (link.hasParameters() && (link.getStringAt(0) != null) && 
            link.getStringAt(0).equals("node"))) {
      return false;
    }
    
    CGCursor c = new CGCursor(database, id);
    if (c.goToFirstChild("table type")) {
      if (c.getVertex().toString().equals("table")) {
        return true;
      }
    }
    
    return false;
  }
  
  private ViewPosition getViewPosition() {
    if (position == null) {
      position = new ViewPosition(getWebView(), ViewPosition.EXPAND);
    }
    return position;
  }
  
  /**
   * The HTMLMediator.HTMLController client turns link clicks inside the table into Manager jumps.
   */
  private WebView getWebView() {
    if (webView == null) {
      webView = new RALNOTORWebView(manager.getContext());
      webView.setWebViewClient(new HTMLMediator.HTMLController());
    }
    return webView;
  }
  
  /**
   * A missing entry and a reference the collector has cleared both lead to regenerating the HTML
   * and storing a fresh weak reference. A live reference returns the same string without calling
   * GridModel.
   */
  private String getHTML(int id) {
    if (gridModel == null) {
      gridModel = new GridModel(database);
    }

    String content;
    
    // Reuse cached HTML if it is still reachable, otherwise regenerate it.
    WeakReference<String> weakContent = tables.get(id);
    if (weakContent == null) {
      content = gridModel.getAsHTML(id);
      weakContent = new WeakReference<String>(content);
      tables.put(id, weakContent);
    }
    else {
      content = weakContent.get();
      // The cached string was reclaimed because only the weak reference held it.
      if (content == null) {
        content = gridModel.getAsHTML(id);
        weakContent = new WeakReference<String>(content);
        tables.put(id, weakContent);
      }
    }
    
    return content;
  }
  
}

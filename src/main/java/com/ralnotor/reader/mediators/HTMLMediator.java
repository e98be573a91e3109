package com.ralnotor.reader.mediators;

import android.app.Dialog;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.cds.IOUtil;
import com.ralnotor.reader.models.AnchorTableModel;
import com.ralnotor.reader.objects.HTMLItem;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.Base64;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.TypeFaceHelper;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.utils.omnitures.ReaderEnvironment;
import com.ralnotor.reader.views.RALNOTORWebView;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This mediator is responsible of displaying HTML inside the Reader.
 * It also reacts on <link cgdb://>, <link reader://> and http-links.
 */
public class HTMLMediator extends Mediator {
  
  private final Manager manager;
  
  private final CGDB database;
  
  public static final String INTERNAL_URL = "internal_url";
  
  private final Hashtable<String, Integer> linksMap;
    
  private static String cssLink = null;
  
  private String historyName;
  
  /**
   * web view which displays used HTML content 
   */
  private WebView html;
  
  /**
   * id of used HTML content
   */
  private int lastId = 0;
  
  /**
   * true if nothing should be combined into html data to display 
   */
  private boolean skipCombo = false;
  
  /**
   * hierarchy type passed to the anchor model
   */
  private int hierarchyType;
  
  /**
   * vertical scroll position to restore after loading of HTML
   */
  private int scroll;
  
  /**
   * this model is responsible for getting HTML anchors
   */
  private AnchorTableModel anchorTable;
  
  /**
   * anchor that should be scrolled to the screen after loading of HTML
   */
  private String lastAnchor;
  
  /**
   * temporary contains html data which should be displayed.
   */
  private String data = null;
  
  public HTMLMediator(Manager mngr, CGDB db, Hashtable<String, Integer> linksMap) {
    manager = mngr;
    database = db;
    this.linksMap = linksMap;
  }
  
  @Override
  public void init() {
    cssLink = null;
    lastId = 0;
    skipCombo = false;
    html = null;
    contextReset();
  }

  @Override
  public boolean lowLevelJump(final JumpLink link, final JumpState jumpState) {
    // Scroll of currently displayed html should be saved in history.
    saveScrollInHistory();

    int id = link.getId();
    // checkLink changes skipCombo even when it fails, so the old value is kept for a rejected
    // link.
    boolean oldSkipCombo = skipCombo;
    if (!checkLink(link)) {
      skipCombo = oldSkipCombo;
      manager.setHtmlAnchors(null);
      return false;
    }
    
    jumpState.handled = true;
    
    // Clear previously used view.
    getHTML().scrollTo(1, 1);
    getHTML().clearView();
    
    updatePinchZoom(id);
    createHTML(id);
    getHTML().loadDataWithBaseURL("", data, "text/html", "UTF-8", Integer.toString(id));
    
    // Set coordinates of the scroll into the view.
    lastAnchor = null;
    // A first string parameter is an anchor; getScroll reads a first integer parameter the same
    // way.
    if (link.hasParameters()) {
      lastAnchor = link.getStringAt(0);
    }
    
    scroll = getScroll(link);
    manager.setView(getHTMLPos());
    
    // Set title of window.
    CGCursor c = new CGCursor(database, id);
    // Fields take their title from the parent vertex.
    if (c.getVertex().getVertexType().equals("field")) {
      c.goUp();
    }
    historyName = c.getVertex().toString();
    manager.setHistoryName(historyName);
    lastId = id;
    ReaderEnvironment.updateVertexParams(id, true);
    AnalyticsQueue.put(
        link.getTableType().contains("hierarchy") ? "hierarchy.view" : "html_page.view",
        createParamMap(id));
    return true;
  }

  private void updatePinchZoom(int id) {
    CGCursor cursor = new CGCursor(database, id);
    cursor.goUp("table");
    boolean enabled = false;
    if (cursor.goToFirstChild("hint")) {
      do {
        String value = cursor.getVertex().toString();
        if (value.equals("pinch zoom")) {
          enabled = true;
          break;
        }
      }
      while (cursor.goNext("hint"));
    }
    getHTML().getSettings().setBuiltInZoomControls(enabled);
  }
  
  @Override
  public void contextReset() {
    html = null;
  }
  
  /**
   * Tests certain link for difectness.
   * @param link object holding information about the link
   * @return true if link is valid and data for it can be retrieved.
   */
  private boolean checkLink(JumpLink link) {
    int id = link.getId();
    if (id <= 0 || id >= database.getVertexCount() || 
        (link.getStringAt(0) != null && link.getStringAt(0).equals("node"))) {
      return false;
    }
    // Default is plain HTML; only the field branch below switches to combined anchored output.
    skipCombo = true;
    
    CGCursor c = new CGCursor(database, id);
    String tableType = link.getTableType();
    // Interaction, questionnaire and calculator tables belong to other mediators, so they are
    // refused before any field check.
    if (isTarasconHtml(id, tableType)
        || tableType.equals("questionnaire") || tableType.equals("calculators")) {
      return false;
    }
    else if (!c.getVertex().getVertexType().equals("calculator") && c.goToFirstChild("field")) {
      if (link.getTableType() != null) {
        if (link.getTableType().equals("extended html")) {
          skipCombo = false;
          hierarchyType = 1;
          return true;
        }
        else if (link.getTableType().equals("loose hierarchy")) {
          skipCombo = false;
          hierarchyType = 2;
          return true;
        }
        else if (link.getTableType().equals("configurable loose hierarchy")) {
          skipCombo = false;
          hierarchyType = 2;
          return true;
        }
      }
      // Any other table type that has fields uses hierarchy type 3.
      hierarchyType = 3;
      skipCombo = false;
      return true;
    }
    else if (c.goToFirstChild("table type") && c.getVertex().toString().equals("html")) {
      return true;
    }
    else {
      // An "html" vertex is accepted when its parent's table type is "html".
      CGCursor cursor = new CGCursor(database, id);
      if (cursor.getVertex().getVertexType().equals("html")) {
        cursor.goUp();
        if (cursor.goToFirstChild("table type") && cursor.getVertex().toString().equals("html")) {
          return true;
        }
      }
      cursor = new CGCursor(database, id);
      if (cursor.getVertex().getVertexType().equals("hierarchy item")
          && link.getTableType().equals("index")) {
        return true;
      }
      if (cursor.goToFirstChild("view mode") && cursor.getVertex().toString().equals("html list")) {
        if (link.getTableType().equals("configurable loose hierarchy")
            || link.getTableType().equals("configurable tight hierarchy")) {
          return true;
        }
        // Restores the cursor after the view-mode probe; the method still returns false.
        cursor.goUp();
      }
    }
    return false;
  }
  
  /**
   * Says weather passed link should be handled as Taraskon html
   */
  private boolean isTarasconHtml(int id, String tableType) {
    if (tableType.equals("interactions")) {
      return true;
    }
    
    int interactionsId = -1;
    if (database.containsBookmark("INTERACTIONS")) {
      interactionsId = database.getBookmark("INTERACTIONS");
    }
    if (tableType.equals("tarascon hierarchy")) {
      return true;
    }
    else if (id == interactionsId) {
      return true;
    }
    else if (interactionsId > 0 && id < database.getVertexCount()) {
      CGCursor cursor = new CGCursor(database, id);
      cursor.goUp("table");
      if (cursor.getVertex().id == interactionsId) { 
        return true;
      }
    }
    else if (linksMap.containsKey("interactions_html") && 
        id == linksMap.get("interactions_html").intValue()) {
      return true;
    }
    return false;
  }
  
  
  /**
   * This procedure creates HTML string which has to be loaded into viewer
   *
   * @param id valid ID of a vertex representing HTML
   */
  private void createHTML(int id) {
    manager.setHtmlAnchors(null);
    
    String html = null;
    if (!skipCombo) {
      AnchorTableModel anchor = getAnchor(id);
      // The anchor model may switch the page to plain output, after which the raw html vertex or
      // HTMLItem is used.
      skipCombo = anchor.isSkipCombo();
      // Loose hierarchies (type 2) keep the anchored HTML even when skipping the combo.
      if (!skipCombo || hierarchyType == 2) {
        html = anchor.getAnchoredHTML();
      }
    }
    CGCursor c = new CGCursor(database, id);
    int uid = c.getVertex().unique_id;
    // uid belongs to the target vertex and tableUid to its enclosing table; both become element
    // ids in the wrapper.
    c.goUp("table");
    int tableUid = c.getVertex().unique_id;
    if (skipCombo) {
      if (c.goToFirstChild("table type") && c.getVertex().toString().equals("html")) {
        // The html content sits just before the "table type" vertex among the table's children.
        c.goPrev("html");
        html = c.getVertex().toString();
      }
      if (html == null) {
        HTMLItem htmlItem = new HTMLItem(database,id);
        html = htmlItem.getHTML();
      }
    }
    
    if (html == null) {
      html = "";
    }
    // Point numeric image sources to the content provider and expand self-closing anchors.
    html = html.replaceAll("[sS][rR][cC]=.(\\d+).", 
        "src='content://" + Reader.PACKAGE_NAME + "/$1'");
    // Self-closing anchors such as <a name='x'/> become <A name='x'></A>, because the web view
    // does not close them itself.
    html = html.replaceAll("<[aA]([^>]+?)/>", "<A$1></A>");
    // Pages outside any table (tableUid 0) get no wrapping divs.
    if (tableUid > 0) {
      html = "<div id='table_" + tableUid + "'>" + 
          "<div id=\"content\">" + 
          "<div id='_" + uid + "'>" + html + "</div></div></div>";
    }
    data = "<html><head>" + getCSSPath() + "</head><body>" + html + "</body></html>";
  }
  
  /**
   * Returns the anchor for specified ID.
   */
  private AnchorTableModel getAnchor(int id) {
    if (anchorTable == null) {
      anchorTable = new AnchorTableModel();
    }
    anchorTable.setParameters(id, hierarchyType);
    Manager.getInstance().setHtmlAnchors(anchorTable.getAnchors());
    return anchorTable;
  }
  
  /**
   * Returns lazily created web view holding HTML content.
   */
  private WebView getHTML() {
    if (html == null) {
      html = new RALNOTORWebView(manager.getContext());
      html.setWebChromeClient(new WebChromeClient() {
        @Override
        public void onProgressChanged(final WebView view, int progress) {
          super.onProgressChanged(view, progress);
  
          // && binds before ||, so an anchor triggers this at every progress step, while a scroll
          // only triggers at 100. The 50 ms delay lets layout finish before scrolling.
          if (progress == 100 && scroll > 0 || lastAnchor != null) {
            html.postDelayed(new Runnable() {
              
              @Override
              public void run() {
                // A saved scroll takes precedence over the anchor.
                if (scroll > 0) {
                  html.scrollTo(0, scroll);
                }
                else {
                  html.loadUrl("javascript:window.location.hash="
                      + toJsStringLiteral(String.valueOf(lastAnchor)));
                }
              }
              
            }, 50);
          }
        }
      });
    }
    return html;
  }
  
  /**
   * Returns the given text as a quoted JavaScript string literal.
   */
  private static String toJsStringLiteral(String value) {
    StringBuilder sb = new StringBuilder("'");
    for (char ch : value.toCharArray()) {
      if ((ch < 128 && Character.isLetterOrDigit(ch)) || ch == '_' || ch == '-') {
        sb.append(ch);
      }
      else {
        sb.append(String.format(Locale.US, "\\u%04x", (int) ch));
      }
    }
    return sb.append("'").toString();
  }
  
  /**
   * Creates position of the view where current HTML is displayed.
   */
  private ViewPosition getHTMLPos() {
    return new ViewPosition(getHTML(), ViewPosition.EXPAND);
  }
  
  /**
   * Stores scroll position (if possible) inside history.
   */
  private void saveScrollInHistory() {
    // Store scroll in case if user then comes back. 
    // History object gets current link, so we get this information from 
    // there. 
    JumpLink currentLink = History.getInstance().peekCurrent();
    // Saves only when the current history entry is the page shown here; otherwise lastId is reset
    // and nothing is stored.
    if (currentLink == null || lastId <= 0 || lastId != currentLink.getId()) {
      lastId = 0;
      return ;
    }

    JumpLink link = new JumpLink(database, lastId);
    // The scroll is appended as the link's first parameter, which getScroll later reads back.
    link.append(getHTML().getScrollY());
    History.getInstance().modifyLastLink(link);
  }
  
  private static int getScroll(JumpLink link) {
    link.dump();
    if (link.hasParameters() && (link.getIntegerAt(0) != null)) {
      return link.getIntegerAt(0);
    }
    return 0;
  }
  
  /**
   * Creates element specifition for CSS styles and returns it.
   * 
   * @return HTML code for loading CSS.
   */
  public static String getCSSPath() {
    if (cssLink == null) {
      String css = "<style type='text/css'>@font-face {" +
          "   font-family: 'ralnotor';   " +
          "\nsrc: url('file://" + TypeFaceHelper.getFontPath() + "');}\n</style>";
      // In debug mode the configured stylesheet replaces both the update CSS and the bundled CSS.
      if (Config.isDebugEnabled()) {
        cssLink = css + "<link rel='stylesheet' href='" + 
            Config.getString("reader", "debug.css_url") +"' />";
        return cssLink;
      }
      
      StringBuilder stringB = new StringBuilder();
      String updateDirPath = IOUtil.getDirPath("update/");
      File dir = new File(updateDirPath);
      if (dir.exists()) {
        File[] cssFiles = dir.listFiles(new FilenameFilter() {
          
          @Override
          public boolean accept(File dir, String filename) {
            return filename.toLowerCase().endsWith(".css");
          }
          
        });
        if (cssFiles != null) {
          for (File f : cssFiles) {
            stringB.append("<link rel='stylesheet' href='file:///" + f.getAbsolutePath()
                + "?" + (new Random()).nextLong() + "' />");
          }
        }
      }
      // There is no CSS files, use the default one.
      if (stringB.length() == 0) {
        cssLink = css + "<link rel='stylesheet'" +
        " href='file:///android_asset/style.css'/>";
      }
      else {
        cssLink = css + stringB.toString();
      }
    }
    return cssLink;
  }
  
  /**
   * This is a controller for HTML scripts and links.
   */
  public static class HTMLController extends WebViewClient {
    
    /**
     * Dialog which contains current WebView; it is dismissed when a link is followed.
     */
    private Dialog toDismiss;
    
    private final static Pattern cgdbPattern = 
      Pattern.compile("cgdb://(uid)?(bookmark)?(id)?/(.+?)(#(.*))?");
    
    private final static Pattern readerPattern = Pattern.compile("reader://(.+?)(/(.*))?");
    
    /**
     * Sets the dialog which will be dismissed when a link is followed.
     */
    public final void setDialog(Dialog dlg) {
      toDismiss = dlg;
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
      // Strip the id link prefix.
      if (urlString.startsWith("id://reader.example/")) {
        urlString = urlString.substring("id://reader.example/".length());
      }
      
      String url = URLDecoder.decode(urlString);
      // Links are ignored while the page (progress stored in the tag) is still loading.
      Object progress = view.getTag(); 
      // The tag holds the load progress; while it is below 100, a link returns false and the web
      // view loads the URL itself.
      if (progress != null && progress instanceof Integer && (Integer) progress < 100) {
        return false;
      }
      
      JumpLink link = null;
      try {
        if (toDismiss != null) {
          // Close dialog.
          toDismiss.dismiss();
        }
        
        // Link kinds are tried in this order: http(s), cgdb, reader, plain numeric id, and finally
        // a Base64 serialized link.
        link = new JumpLink(CGDB.getInstance());
        
        // checking that we are dealing with http
        if (checkHTTPProtocol(link, url) || checkCGDBProtocol(link, url) ||
            checkReaderProtocol(link, url)) {
          link.setLinkURL(urlString);
          Manager.getInstance().jump(link);
          return true;
        }
        
        // Plain id with an optional anchor.
        Pattern pattern = Pattern.compile("(\\d+)#?(.+)?");
        Matcher match = pattern.matcher(url);
        if (match.matches()) {
          link.setId(Integer.parseInt(match.group(1)));
          String parameter = match.group(2);
          if (parameter != null) {
            link.append(parameter);
          }
        } else {
          // In case link has complex parameters, it is sent in encoded form,
          // so need to decode it.
          link.setSerialized(Base64.decode(urlString));
        }
        
        link.setLinkURL(urlString);
        
        // initiate jump
        Manager.getInstance().jump(link);
        return true;
      } catch (Exception e) {
        // Fall through.
      }
  
      return false;
    }
  
    /**
     * Tests weather it is cgdb:// link and handles the link.
     * @param destination destination where information used to handle the link
     * has to be stored
     * @param urlString URL which should be handled
     * @return true if urlString has the cgdb:// protocol
     */
    private static boolean checkCGDBProtocol(JumpLink destination, String urlString) {
      Matcher match = cgdbPattern.matcher(urlString);
      if (!match.matches()) {
        return false;
      }

      if (match.group(1) != null) {
        try {
          int uid = Integer.parseInt(match.group(4));
          destination.setId(CGDB.getInstance().convertUidToId(uid));
        }
        catch (Exception e) {
          destination.setId(-1);
        }
      }
      else if (match.group(2) != null) {
        destination.setId(CGDB.getInstance().getBookmark(
            match.group(4)));
      }
      else if (match.group(3) != null) {
        int id = Integer.parseInt(match.group(4));
        // Only the id form carries a "#anchor", and it is appended as a parameter.
        destination.setId(id);
        String anchor = match.group(6);
        if (anchor != null) {
          destination.append(anchor);
        }
      }
      else {
        destination.setId(-1);
      }
      
      return true;
    }
    
    /**
     * Handling reader:// protocol.
     * @param destination destination where information used to handle the link
     * has to be stored
     * @param urlString URL which should be used
     * @return true if urlString has the reader:// protocol
     */
    private static boolean checkReaderProtocol(JumpLink destination, String urlString) {
      Matcher match = readerPattern.matcher(urlString);
      if (!match.matches()) {
        return false;
      }

      if (match.group(1) != null) {
        try {
          destination.setId(Manager.getInstance().getContext().getLinksMap().
              get(match.group(1)));
          String anchor = match.group(3);
          if (anchor != null) {
            String[] args = anchor.split("/");
            for (String arg : args) {
              destination.append(arg);
            }
          }
        }
        catch (Exception e) {
          destination.setId(-1);
        }
      }
      else {
        destination.setId(-1);
      }
      
      return true;
    }
    
    /**
     * Tests weather it is real http:// link.
     * @param destination destination where information used to handle the link
     * has to be stored
     * @param urlString URL which should be handled
     * @return true if urlString has the http:// or https:// protocol
     */
    private static boolean checkHTTPProtocol(JumpLink destination, String urlString) {
      if (urlString.matches("https?://.+")) {
        // Web links all go to the id mapped to INTERNAL_URL, with the URL itself as the parameter.
        destination.setId(Manager.getInstance().getContext().getLinksMap().get(INTERNAL_URL));
        destination.append(urlString);
        return true;
      }
      return false;
    }
    
    /**
     * Returns valid instance of JumpLink if string is a sutable url or null
     * @param url url needed to get valid JumpLink
     * @return valid instance of JumpLink or null
     */
    public static JumpLink getLink(String url) {
      JumpLink link = new JumpLink(CGDB.getInstance());
      
      if (!checkHTTPProtocol(link, url) && !checkCGDBProtocol(link, url) && 
          !checkReaderProtocol(link, url)) {
        return null;
      }
      link.setLinkURL(url);
      return link;
    }
  }
}

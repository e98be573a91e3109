package com.ralnotor.reader.mediators;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnotor.reader.models.InteractionsHtmlModel;
import com.ralnotor.reader.models.InteractionsInfoModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.Base64;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.views.RALNOTORWebView;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This mediator take care about interaction results. It handle both interactions
 * info pages and Interactions HTML search results.
 */

public class InteractionsHtmlMediator extends Mediator {

   /**
    * Key in linksMap for the vertex of the multi-drug search results page.
    */
   public static final String INTERACTIONS_HTML = "interactions_html";
   
   /** Holds current drug in Interactions HTML search results.
     * Primary drug is the first drug we are showing interaction for. **/
   private int drug;

   /** Mediator manager **/
   private final Manager manager;
   
   /** CGDB database **/
   private final CGDB database;
   
   /** Web view to view HTML/Description **/
   private WebView view = null;
   
   /** Position of web view in the manager **/
   private ViewPosition position = null;

   /** Symbol table link map **/
   private final Hashtable<String, Integer> linksMap;

   /** HTML model **/
   private InteractionsHtmlModel model;
   
   /**
    * Model for one interaction info page, created lazily like model.
    */
   private InteractionsInfoModel infoModel;

   /** Vector of drugs **/
   private final Vector<Integer> drugs;

   public InteractionsHtmlMediator(
         Manager manager,
         CGDB data_base,
         Hashtable<String, Integer> links) {
      this.manager = manager;
      this.database = data_base;
      this.linksMap = links;
      this.drugs = new Vector<Integer>();
   }
   
   /**
    * Initialize Interaction HTML mediator.
    */
   public void init() {
      this.drugs.clear();
      this.model = null;
      this.infoModel = null;
   }
   
   /**
    * Jump in Html Mediator.
    * lnk - Jump Link to jump.
    */
   public boolean lowLevelJump( JumpLink lnk, JumpState state ) {
      int where = lnk.getId();
      String title = "Interaction Search Result";

      // True for vertices inside the INTERACTIONS table but not the table vertex itself.
      boolean inx_info = checkLink( where );
      boolean ret = false;

      // if this is interactions_html or interaction info page
      if( lnk.getId() == this.linksMap.get( INTERACTIONS_HTML ) || 
          ( inx_info && lnk.getId() != this.linksMap.get("interactions") ) ) {
  
         String body;
         if( lnk.getId() == this.linksMap.get( INTERACTIONS_HTML ) ) {
            // The drug list is replaced on every results jump, never merged.
            drugs.clear();
            
            // the drugs are normally stored in the int vector parameter of the link
            Vector<Integer> data = lnk.getIntVectorAt( 0 );
            // With no vector and no integer at parameter 0 the list stays empty and drug keeps its
            // previous value.
            if( data == null ) {
               // otherwise a single drug may be stored as an integer parameter
               data = new Vector<Integer>();
               if( lnk.getIntegerAt(0) != null ) {
                  data.addElement( lnk.getIntegerAt(0) );
               }
            }

            drugs.addAll( data );
            
            if( drugs.size() > 0 )
               drug = drugs.elementAt( 0 );
            
            getModel().setParameters( drugs );
            body = getModel().getHTML();
            
            // change history name
            manager.setHistoryName( title );
         } else {
            int infoClass;
            title = getInfoTitle( where );
            // A title parameter of the form "name|n" sets both the shown title and the info class;
            // "A vs. B|3" gives title "A vs. B" and class 3. A part after '|' that is not a number
            // makes parseInt throw.
            if( lnk.getParamCount() > 0 && lnk.getStringAt( 0 ) != null && lnk.getStringAt(0).length() > 0 ) {
               title = lnk.getStringAt( 0 );
               int index = title.indexOf('|');
               if (index >= 0) {
                String cls = title.substring(index+1,title.length());
                infoClass = Integer.parseInt(cls);

                title = title.substring(0,index);             

                getInfoModel().setClass( infoClass );
               }
            }

            // The info model reads the page from the INTERACTIONS table at the given vertex.
            getInfoModel().setParameters( database.getBookmark( "INTERACTIONS" ), where );
            body = getInfoModel().getHTML();
            
            // change history name
            manager.setHistoryName( title );
         }

         String html 
            = "<html><head>" + HTMLMediator.getCSSPath() + "</head>" 
               + "<body><div id='table_0'><div id='_0'><div id='content'>" 
               + body 
               + "</div></div></div></body></html>";
         
         // Clearing before loading keeps the old page from showing while the new one renders; the
         // scroll then goes back to the top.
         getWebView().clearView();
         getWebView().loadDataWithBaseURL("","" + html,"text/html","UTF-8","");
         getWebView().scrollTo(0,0);
             
         // register view to be in the manager
         manager.setView( getPosition() );
         
         // jump was handled
         state.handled = true;
         
         ret = true;
      }
      
      return ret;
   }
   
   /**
    * Reset context.
    */
   public void contextReset() {
      this.view = null;
      this.position = null;
   }
   
   /**
    * Checks if vertex belongs to the interactions table.
    * 
    * @param id Id of vertex to check.
    * 
    * @return True is everything is OK.
    */
   private boolean checkLink( int id ) {
      boolean ret = false;
      
      // obtain id of interactions table
      int interactionsId = database.getBookmark( "INTERACTIONS" );

      // The table vertex itself is not an info page.
      if ( id == interactionsId ) {
         ret = false;
      } else if ( id < database.getVertexCount() ) {
         CGCursor cr = new CGCursor( database, id );
         // Finds the nearest "table" ancestor; the vertex counts only when that ancestor is the
         // INTERACTIONS table.
         cr.goUp( "table" );
         if ( cr.getVertex().id == interactionsId ) {
            ret = true;
         }
      }
      return ret;
   }
   
   /**
    * Lazy initialize HTML model and return it.
    * 
    * @return HTML model.
    */
   private InteractionsHtmlModel getModel() {
      if( this.model == null )
         this.model = new InteractionsHtmlModel( database );

      return this.model;
   }
   
   private InteractionsInfoModel getInfoModel() {
      if (this.infoModel == null)
         this.infoModel = new InteractionsInfoModel( database );

      return this.infoModel;
   }
   
   /**
    * Generates interaction page header (two drugs).
    */
   private String getInfoTitle( int id ) {
      // The first two "drug" children hold vertex ids in their value. The current primary drug is
      // listed first; with no drug child the title is " vs. ".
      CGCursor cr = new CGCursor( database, id );
      String drug1 = "";
      String drug2 = "";
      if ( cr.goToFirstChild( "drug" ) ) {
         CGCursor drug1Cur = new CGCursor( database, cr.getVertex().value );
         cr.goNext( "drug" );
         CGCursor drug2Cur = new CGCursor( database, cr.getVertex().value );

         if( drug1Cur.getVertex().id == this.drug ) {
            drug1 = drug1Cur.getVertex().toString();
            drug2 = drug2Cur.getVertex().toString();
         } else {
            drug2 = drug1Cur.getVertex().toString();
            drug1 = drug2Cur.getVertex().toString();
         }
      }
      return drug1 + " vs. " + drug2;
   }
   
   /**
    * Obtain web view in using to display html page.
    * 
    * @return Web view which display html response.
    */
   private WebView getWebView() {
      if( this.view == null ) {
         view = new RALNOTORWebView( this.manager.getContext() );
         view.requestFocusFromTouch();
         view.setScrollContainer( true );
         view.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
         view.setFocusableInTouchMode( true );
         
         view.setWebViewClient( new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading( WebView viewLocal, String url ) {
               // delete beginning
               if( url.startsWith( "id://reader.example/" ) )
                  url = url.substring( "id://reader.example/".length() );
               
               boolean retValue = false;
               try {
                  JumpLink link = new JumpLink( database );
                  
                  // check if this new link format
                  // new format: JumpLink text representation
                  // old format: base 64
                  int index1 = url.indexOf( '#' );
                  int index2 = url.indexOf( '|' );
                  
                  // new format
                  if( index1 > 0 && index2 > index1 ) {
                     link.setId( Integer.parseInt( 
                           (String)url.subSequence( 0, index1 ) ) );
                     link.append( url.substring( index1 + 1, url.length() ) );
                  } else {
                     if( url.matches("\\d+") ) {
                        link.setId( Integer.parseInt( url ) );
                     } else {
                        // decode to convert base 64 to UTF-8
                        link.setSerialized( 
                              Base64.decode( url ) );
                     }
                  }
                  
                  // push link
                  Manager.getInstance().jump( link );
                  
                  // Returning true keeps the WebView from loading the URL itself. Any parse
                  // failure returns false and lets the WebView handle the URL.
                  retValue = true;
               } catch( Exception e ) {
               }
               
                     
               return retValue;
            }
         } );
      }
      
      return view;
   }
   
   /**
    * Obtain a position with a single view in it.
    * 
    * @return Position with web view in it.
    */
   private ViewPosition getPosition() {
      if( position == null ) {
         position = new ViewPosition( getWebView(), ViewPosition.EXPAND );
      }
      
      return position;
   }
}

package com.ralnotor.reader.mediators;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.reader.models.IndexSearchResultModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.objects.ListItem;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.utils.omnitures.ReaderEnvironment;
import com.ralnotor.reader.views.SearchBarView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * This mediator manages Index View, which consists of edit text with 1 line
 * and list view.
 *
 */
public class IndexMediator
      extends Mediator
      implements 
        TextWatcher,
        AdapterView.OnItemClickListener,
        View.OnClickListener {
   
   /** Manager to use **/
   private final Manager manager;
   
   /** Database to use **/
   private final CGDB database;
   
   /** List of models for each used index table **/
   private Hashtable<Integer, WeakReference<IndexSearchResultModel> > models;
   
   /** Model we use for currently displayed index view **/
   private IndexSearchResultModel resultModel;
   
   /** List view for this index **/
   private ListView list;
   
   /** Search bar **/
   private SearchBarView searchBar;
   
   /** Whether we display full index or indexed list **/
   private boolean hasSearchField;
   
   /** Id of current vertex **/
   private int id;
   
   /** Whether link modification is blocked **/
   private boolean blockLinkModify = false;

   /** Whether the delayed search text jump is blocked **/
   private boolean blockTextJump = false;

   /** List of named vertices **/
   private Hashtable<String, Integer> linksMap;
   
   /** Scrolling position of index list view **/
   private int scroll;

   /** Name of vertex we use in history API **/
   private String historyName;
   
   /** Id of last entered search keyword **/
   private int lastKW;

   /** Token of the latest scheduled search jump **/
   private long timeToken;

   /**
    * Performs mediator initialization.
    * 
    * @param mngr Manager instance.
    * @param db CGDB model instance.
    * @param linksMap link map.
    */
   public IndexMediator(
         Manager mngr,
         CGDB db,
         Hashtable<String, Integer> linksMap) {
      this.manager = mngr;
      this.database = db;
      this.models = new Hashtable<Integer, WeakReference<IndexSearchResultModel> >();
      this.linksMap = linksMap;
   }
   
   @Override
   public void init() {
      id = 0;
      this.historyName = null;
      contextReset();
   }

   @Override
   public boolean lowLevelJump(
         JumpLink lnk,
         JumpState state ) {     
      boolean ret = false;
      
      // Any jump cancels a delayed search jump still pending from typing.
      timeToken = 0;
      
      // obtain id of vertex we need to display
      int id = lnk.getId();
      
      // if this index is allowed to be shown
      if( checkLink( lnk ) ) {
         // Switching to a different index forgets the last keyword, so the delayed search jump may
         // fire again for the same result position in the new index.
         if( this.id != id )
            lastKW = -1;
         
         // jump was handled
         state.handled = true;

         // block link modify
         this.blockLinkModify = true;
         
         // add list view to the manager
         manager.setView( getCenterList( id ) );
         
         // prepare search bar if needed
         if( hasSearchField ) {
            // Only indexes with view mode "index" get a search bar; "list" mode clears
            // hasSearchField in checkLink.
            manager.setView( new ViewPosition( getSearchBar( manager ), ViewPosition.TOP, 4 ) );
            
            // Parameter 3 is false on links built by the delayed search jump, so the jump does not
            // overwrite the text the user is still typing. A missing value counts as allowed.
            Boolean allowTextUpdate = lnk.getBooleanAt(3);
            if (allowTextUpdate == null || allowTextUpdate) {
               // temporarily disable text jump
               blockTextJump = true;
               
               // read the search field text (it may be empty)
               String searchString = lnk.getStringAt(2);
               // Parameter 2 carries the query as "search=<text>"; for "search=ab" the model
               // searches "ab" and the cursor goes after its 2 characters.
               if (searchString != null && searchString.startsWith("search=")) {
                  searchString = searchString.substring("search=".length());
                  int index = resultModel.search(searchString);
                  resultModel.setHighlightedIndex(index);
                  list.setSelection(index);
                  
                  getSearchBar( manager ).getEditText().setText(searchString);
                  getSearchBar( manager ).getEditText().setSelection(searchString.length());
               } else {
                  getSearchBar( manager ).getEditText().setText("");
               }
            }
            
            // Cleared even when the text update was skipped, so later typing can schedule delayed
            // jumps again.
            blockTextJump = false;
         }
         
         // Parameter 1 holds the first visible row saved by savePositionInHistory; it is applied
         // in postLowLevelJump once the list is in place.
         scroll = getScroll( lnk );
         this.historyName = new CGCursor( database, id ).getVertex().toString();
         
         this.manager.setHistoryName( this.historyName );
         
         // update analytics data
         ReaderEnvironment.updateVertexParams(id);

         // notify the analytics module
         AnalyticsQueue.put( "index.view", createParamMap(id) );
         
         this.blockLinkModify = false;
         
         // Updated only after the views are set, because getList compares the old id to decide
         // whether to swap the adapter.
         this.id = id;
         
         // everything is done ok
         ret = true;
      }
      
      return ret;
   }
   
   @Override
   public void postLowLevelJump() {
      // A zero scroll leaves the selection set from the search string untouched.
      if( scroll > 0 )
         list.setSelection( scroll );
   }
   
   @Override
   public void contextReset() {
      // Views and models belong to the old context, so all of them are dropped and rebuilt lazily
      // on the next jump.
      this.models = new Hashtable<Integer, WeakReference<IndexSearchResultModel> >();
      this.list = null;
      this.resultModel = null;
      this.searchBar = null;
      this.timeToken = 0;
   }
   
   /**
    * Checks if link is appropriate.
    * 
    * @param lnk Link to check.
    * 
    * @return True is everything is OK.
    */
   private boolean checkLink( JumpLink lnk ) {
      boolean ret = false;
      
      // obtain id of vertex we need to display
      int id = lnk.getId();
      // Vertex ids are valid from 1 to the vertex count inclusive; 0 and negatives are rejected.
      if( id > 0 && id <= database.getVertexCount() ) {
         this.hasSearchField = true;
         
         // check that it is allowed to be show
         if( !lnk.hasParameters() || lnk.getStringAt( 0 ) == null ||
             !lnk.getStringAt( 0 ).equals( "node" ) ) { 
            // go to vertex
            CGCursor cr = new CGCursor( database, id );
            
            // check if this is usual index
            // check vertex and all of it chidren
            // for having list view mode
            if( cr.goToFirstChild( "view mode" ) ) {
               String name = cr.getVertex().toString();
               if( name.equals( "list" ) ) {
                  this.hasSearchField = false;
                  ret = true;
               } else if( name.equals( "index" ) ) {
                  ret = true;
               }
            }
            
            // Without a "view mode" child of "list" or "index", the vertex is checked for the
            // "table type" layout.
            if( !ret ) {
               // try to detect old-school indexes
               cr = new CGCursor( database, id );
               if( cr.goToFirstChild( "table type" ) ) {
                  String type = cr.getVertex().toString();

                  // if this looks like configurable index
                  if( type.equals( "configurable tight hierarchy" ) ||
                      type.equals( "configurable loose hierarchy" ) ) {
                     // go to view mode
                     cr.goUp();
                     // goUp returns from the "table type" child to the table so its "view mode"
                     // sibling can be read.
                     if( cr.goToFirstChild( "view mode" ) ) {
                        String name = cr.getVertex().toString();
                        if( name.equals( "list" ) ) {
                           this.hasSearchField = false;
                           ret = true;
                        } else if( name.equals( "index" ) ) {
                           ret = true;
                        }
                     }
                  }
                  
                  // this looks like normal index with fields
                  if( type.equals( "index with fields" ) ) {
                     ret = true;
                  } else if( type.equals( "index" ) ) {
                     ret = true;
                  }
               } else {
                  // Only reached when there is no "table type" child, and the cursor is still on
                  // the vertex itself, so this rechecks its "view mode".
                  ret = checkViewMode( cr );
               }
            }
         }
      }
      
      return ret;
   }
   
   /*
    * Checks if index/table has view mode set to index
    * 
    * @param cr Cursor to start from
    * 
    * @return True if view mode is set to "index"
    */
   private boolean checkViewMode (CGCursor cr) {
      return (cr.goToFirstChild( "view mode" ) && cr.getVertex().toString().equals("index")); 
   }
   
   /**
    * Obtain list view in the center of the manager.
    * 
    * @param id Id of index.
    * 
    * @return View position.
    */
   private ViewPosition getCenterList( int id ) {
      return new ViewPosition( getList( id ),
                               ViewPosition.EXPAND );
   }
   
   /**
    * Obtain list view with data appropriate for specified id.
    * 
    * @param id Id of index.
    * 
    * @return List view.
    */
   private ListView getList( int id ) {
      if( list == null ) {
         list = new ListView( manager.getContext() );
         list.setAdapter( getResultModel( id ) );
         list.setOnItemClickListener( this );
         list.setFocusableInTouchMode( true );
         list.setOnScrollListener( new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged (AbsListView view, 
                  int scrollState) {
               savePositionInHistory();
            }
            
            @Override
            public void onScroll(AbsListView view,
                  int firstVisibleItem,
                  int visibleItemCount,
                  int totalItemCount) {
            }
         });
      } else {
         // A reused list keeps its adapter unless the index changed; the same id reuses the
         // current model.
         if( this.id != id )
            list.setAdapter( getResultModel( id ) );
      }
      return list;
   }
   
   /**
    * Obtain result model which contains all elements which will be put
    * in list.
    * 
    * @param id Id of index.
    * 
    * @return Model which supplies all elements in the list.
    */
   private IndexSearchResultModel getResultModel( int id ) {
      // we keep all top levels of indexed in cache
      WeakReference<IndexSearchResultModel> rm = models.get( id );
      
      // Models are held weakly, so a cached entry may have been collected; then a new model is
      // built and cached.
      resultModel = null;
      if( rm != null )
         resultModel = rm.get();
      
      if( rm == null || resultModel == null ) {
         resultModel = new IndexSearchResultModel( database );
         resultModel.setParameters( id );

         rm = new WeakReference<IndexSearchResultModel>( resultModel );
         models.put( id, rm );
      }
      
      return resultModel;
   }
   
   /**
    * Obtain bar with editing line for user to write search query.
    * 
    * @param manager Instance of manager.
    * 
    * @return Search bar.
    */
   private SearchBarView getSearchBar( Manager manager ) {
      if( searchBar == null ) {
         searchBar = 
            new SearchBarView( manager.getContext(), this, this );
         
         searchBar.getEditText().setImeOptions( EditorInfo.IME_ACTION_GO );
         searchBar.getEditText().setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
               if( actionId == EditorInfo.IME_ACTION_GO ) {
                  // Enter jumps to the best match, or to the first visible row when nothing
                  // matches.
                  int id = resultModel.search( v.getText().toString() );
                  if( id < 0 )
                     id = list.getFirstVisiblePosition();
                  onItemClick( null, null, id, 0 );
               }
               
               // let the editor continue default handling
               return false;
            }
         } );
      }
      return searchBar;
   }

   //----------------------------------------------------------------------
   // Implementation of TextWatcher
   //----------------------------------------------------------------------
   @Override
   public void afterTextChanged(Editable s) {
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
      // jump to search result
      int index = resultModel.search( s.toString() );
      // When nothing matches, history, highlight and selection are left as they were.
      if( index >= 0 ) {
         // we need to modify history
         JumpLink lnknew = new JumpLink( database );
         lnknew.setId( this.id );
         
         int id = resultModel.getElementAt( index ).getId();
         lnknew.append( id );
         lnknew.append( index );
         lnknew.append("search=" + s.toString());
         
         // Jumps set blockLinkModify so restoring the text does not replace the history entry
         // being shown.
         if( !blockLinkModify )
            History.getInstance().modifyLastLink( lnknew );
         
         // highlight term
         if( s.length() == 0 )
            resultModel.setHighlightedIndex( -1 );
         else
            resultModel.setHighlightedIndex( index );
         
         resultModel.notifyDataSetInvalidated();
         list.setSelection( index );
         
         // schedule a delayed jump to the index search page if ads are enabled
         if (!blockTextJump && AdsMediator.isEnabled()) {
            // The delayed link copies lnknew's parameters, targets the "index_search" vertex and
            // appends false so that jump does not rewrite the search text.
            final JumpLink lnkdelayed = new JumpLink( database, lnknew.getSerialized() );
            lnkdelayed.setId(linksMap.get("index_search"));
            lnkdelayed.append(false);

            History.getInstance().modifyLastLink( lnknew );
            
            // Every keystroke takes a new token; an earlier runnable sees a newer timeToken and
            // does nothing, so only the last keystroke within 500 ms jumps. A jump or a context
            // reset in between clears the token, so none jumps then.
            final long token = System.currentTimeMillis();
            timeToken = token;

            manager.getContext().handler.postDelayed(new Runnable() {
               private long localToken = token; 

               @Override
               public void run() {
                  // Skips the jump when the match position equals the last one jumped to.
                  if (index != lastKW && localToken == timeToken) {
                     lastKW = index;
                     manager.jump(lnkdelayed, false, false, false);
                  }
               }
            }
            , 500);
         }
      }
   }
   
   //----------------------------------------------------------------------
   // Implementation of OnItemClickListener
   //----------------------------------------------------------------------
   @Override
   public void onItemClick(
         AdapterView<?> l,
         View v,
         int position,
         long id ) {
      makeJump( position );
   }
   
   //----------------------------------------------------------------------
   // Implementation of OnClickListener
   //----------------------------------------------------------------------
   @Override
   public void onClick( View v ) {
      // A negative index means no term is highlighted, so the click is ignored.
      int index = resultModel.getHighlightedIndex();
      if( index >= 0 )
         makeJump( index );
   }

   private void makeJump(int position) {
      ListItem item = resultModel.getElementAt(position);
      
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("index_item", item.toString());
      AnalyticsQueue.put("index.select_item", params);
      
      CGCursor cr = new CGCursor(database, item.getId());
      // An item with a "link" child jumps to that link's target; otherwise it jumps to the item
      // vertex.
      if (cr.goToFirstChild("link")) {
         JumpLink jmp = cr.getVertex().getLink();
         manager.jump(jmp);
      } else {
         manager.jump(new JumpLink(database, item.getId()));
      }
   }
   
   /**
    * Save currently viewed element in the list to history.
    * 
    * @return If successful, returns new link to add to the history,
    *         null otherwise.
    */
   private JumpLink savePositionInHistory() {
      JumpLink lnknew = null;
      
      // historyName is set only after a successful jump, so scroll events before that do not touch
      // history.
      if( database != null && list != null && historyName != null ) {
         lnknew = new JumpLink( database, id );
         
         // get position of first visible item
         int n = list.getFirstVisiblePosition();
         
         // get text of this item
         ListItem item = resultModel.getElementAt( n );
         lnknew.append( item.getId() );
         lnknew.append( n );
         // Saved as "search=<text>" so lowLevelJump can restore the query from parameter 2.
         lnknew.append("search=" + getSearchBar( manager ).getEditText().getText().toString());
         
         History.getInstance().modifyLastLink( lnknew );
      }

      return lnknew;
   }
   
   /**
    * Obtain scroll position encoded into supplied jump link.
    * 
    * @param lnk Jump link.
    * 
    * @return Scroll position or 0 if none is present.
    */
   private int getScroll( JumpLink lnk ) {     
      int scroll = 0;
      // Parameter 1 may be absent or not an integer; both give 0, which postLowLevelJump treats as
      // no scroll.
      if( lnk.hasParameters() &&
          lnk.getIntegerAt( 1 ) != null )
         scroll = lnk.getIntegerAt( 1 );
      
      return scroll;
   }
}

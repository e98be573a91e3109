/*
 * Opens the definitions list for a jump link and shows the entry's text beside a search bar.
 * lowLevelJump first calls checkLink, which accepts only "definitions" links with an id between 1
 * and the vertex count, and sets searchMode from the link's "hint" children. It then calls fill,
 * which builds the list model with that mode, and pushes the search bar and the expanded list as
 * views. List clicks and text typed in the search bar both end in onItemClick, which loads the
 * chosen entry's "field" child into the view. contextReset drops the cached views and model, so
 * the next jump builds them again.
 */
package com.ralnotor.reader.mediators;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import com.ralnotor.reader.models.IndexSearchResultModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.objects.ListItem;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.utils.omnitures.ReaderEnvironment;
import com.ralnotor.reader.views.AbbreviationsView;
import com.ralnotor.reader.views.SearchBarView;

/**
 * Abbreviations Mediator handles "definitions" jump links.
 */
public class AbbreviationsMediator extends Mediator
    implements TextWatcher, AdapterView.OnItemClickListener {
  private final Manager manager;
  private final CGDB database;
  /**
   * List position whose text is shown now, used to skip reloading the same entry; -1 forces the
   * next click to load.
   */
  private int idLastSelectIndex;

  private ViewPosition abbreviationViewPosition;
  private AbbreviationsView abbreviationsView;
  private IndexSearchResultModel indexSearchResultModel;
  private SearchBarView searchBar;
  /**
   * Set by checkLink and read by fill, so checkLink must run first.
   */
  private int searchMode;


  public AbbreviationsMediator(Manager mngr, CGDB db) {
    this.manager = mngr;
    this.database = db;
  }

  public void init() {
    idLastSelectIndex = 0;
    searchMode = 0;
    
    contextReset();
  }

  /**
   * Jumps the view to the correct location.
   *
   * @param link Describes the jump.
   * @param jumpState Keeps state about the jump.
   * @return True if this Mediator handled the jump, false to allow other
   *     Mediators to try to handle it.
   */
  public boolean lowLevelJump(JumpLink link, JumpState jumpState) {
    if (checkLink(link)) {
      // Handle the link locally
      int id = link.getId();
      // Marks the jump handled before the views are built.
      jumpState.handled = true;

      fill(id);

      // Create abbreviations view position and push to stack
      manager.setView(new ViewPosition(
          getSearchBar(manager), ViewPosition.TOP, 1));
      manager.setView(getAbbreviationViewPosition());

      // Setting -1 here makes the onItemClick(…, 0, …) call below pass its position !=
      // idLastSelectIndex test, so the first entry always loads on a new jump.
      idLastSelectIndex = -1;
      CGCursor abbreviation = new CGCursor(database, id);
      // A "field" vertex has its parent taken for the history title, so the title names the entry
      // and not its text.
      if (abbreviation.getVertex().getVertexType().equals("field")) {
        abbreviation.goUp();
      }
      manager.setHistoryName(abbreviation.getVertex().toString());
      onItemClick(null, null, 0, -1);
      return true;
    }
    return false;
  }

  private boolean checkLink(JumpLink link) {
    int id = link.getId();
    if (id <= 0 || id > database.getVertexCount()) {
      return false;
    }

    if (link.getTableType().equals("definitions")) {
      CGCursor tmpCursor = new CGCursor(database, id);
      searchMode = IndexSearchResultModel.LINEAR_SEARCH;

      // Linear search is the default; one "hint" child whose text is "binary search" switches the
      // mode, and the loop stops at the first match.
      if (tmpCursor.goToFirstChild("hint")) {
        do {
          if (tmpCursor.getVertex().toString()
              .equals("binary search")) {
            searchMode = IndexSearchResultModel.BINARY_SEARCH;
            break;
          }
        } while (tmpCursor.goNext("hint")); 
      }

      /*
       * update ReaderEnvironment with the new last jump link vertex info
       */
      ReaderEnvironment.updateVertexParams(link.getId());

      /*
       * analytics queue call for the view state 
       */
      AnalyticsQueue.put("definitions.view", createParamMap(id));
    } else {
      return false;
    }
    return true;
  }

  public void contextReset() {
    abbreviationViewPosition = null;
    abbreviationsView = null;
    indexSearchResultModel = null;
    searchBar = null;
  }

  private void fill(int id) {
    // The model is built only once per context; later jumps reuse it until contextReset clears it.
    if (indexSearchResultModel == null) {
      indexSearchResultModel = new IndexSearchResultModel(
          database, id, "hierarchy item");
      getAbbreviationsView().setListAdapter(indexSearchResultModel);
      indexSearchResultModel.setSearchMode(searchMode);
    }
  }

  private AbbreviationsView getAbbreviationsView() {
    if (abbreviationsView == null) {
      abbreviationsView = new AbbreviationsView(manager.getContext());
      abbreviationsView.setOnItemClickListener(this);
    }
    return abbreviationsView;
  }

  private SearchBarView getSearchBar(Manager manager) {
    if (searchBar == null) {
      searchBar = new SearchBarView(manager.getContext(), this);
    }
    return searchBar;
  }

  public void afterTextChanged(Editable s) {
    // Do nothing
  }

  public void beforeTextChanged(CharSequence s, int start, int count,
      int after) {
    // Do nothing
  }

  private ViewPosition getAbbreviationViewPosition() {
    if (abbreviationViewPosition == null) {
      abbreviationViewPosition = new ViewPosition(
          getAbbreviationsView(), ViewPosition.EXPAND);
    }
    return abbreviationViewPosition;
  }

  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    if (position >= 0 && position != idLastSelectIndex) {
      idLastSelectIndex = position;
      ListItem li = indexSearchResultModel.getElementAt(position);
      CGCursor abbreviation = new CGCursor(database, li.getId());
      // The entry's shown text is its first "field" child.
      abbreviation.goToFirstChild("field");
      String value = abbreviation.getVertex().toString(); 

      // Fill the DefinitionsView with data
      getAbbreviationsView().loadData(value);
    }
  }

  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Search the list for an entry matching s
    final int id = indexSearchResultModel.search(s.toString());
    // A negative result means no match: the list neither scrolls nor changes selection.
    if (id >= 0) {
      // Scroll the list to the correct index
      getAbbreviationsView().list.post(new Runnable() {
        public void run() {
          getAbbreviationsView().list.setSelection(id);
          getAbbreviationsView().list.layoutChildren();
        }
      });

      // Show the correct index
      onItemClick(null, null, id, 0);
    }

    // Set the highlight so the user sees what they searched for
    if (s.length() == 0) {
      // An empty query clears the highlight; otherwise the match index is highlighted, or the
      // negative no-match value is passed on.
      indexSearchResultModel.setHighlightedIndex(-1);
    } else {
      indexSearchResultModel.setHighlightedIndex(id);
    }
  }

}

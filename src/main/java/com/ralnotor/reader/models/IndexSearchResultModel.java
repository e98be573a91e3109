/*
 * Serves the children of one type under a database vertex as a lazily loaded list, and finds the
 * first child whose text starts with a typed prefix. initModel sizes two parallel caches, id_list
 * and spanneds, from the child count. getElementAt reads a child from the database only on first
 * request and fills both caches at once, which getView and the searches rely on. Search is binary
 * by default, which assumes the children are sorted by text, or linear when LINEAR_SEARCH is set.
 */
package com.ralnotor.reader.models;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.reader.objects.ListItem;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.TypeFaceHelper;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

public class IndexSearchResultModel extends BaseAdapter {

    private final CGDB database;
    private ListItem[] id_list;
    private Spanned[] spanneds;
    private int SIZE_DB;
    private int idIndex;
    private final String vertexType;
    /**
     * -1 means no row is highlighted.
     */
    private int highlightIndex = -1;
    private final Spanned empty = Html.fromHtml("");
    public final static int LINEAR_SEARCH = 1;
    public final static int BINARY_SEARCH = 2;
    private int searchMode = BINARY_SEARCH;//1=linear, 2=binary

    /**
     * This constructor does not size the caches, so setParameters must be called before any item
     * is accessed.
     */
    public IndexSearchResultModel(CGDB db) {
        this.database = db;
        this.vertexType = "hierarchy item";
        highlightIndex = -1;
    }

    public IndexSearchResultModel(CGDB db, int id, String vertexType) {
        super();
        this.database = db;
        this.vertexType = vertexType;
        this.initModel(id);
    }

    public void setParameters(int n) {
        initModel(n);
    }

    private void initModel(int n) {
        this.idIndex = n;
        CGCursor cursor = new CGCursor(database, n);
        cursor.goToFirstChild(vertexType);
        // The child count is the first child plus the siblings after it.
        SIZE_DB = cursor.getVertex().successors_left + 1;
        id_list = new ListItem[SIZE_DB];
        spanneds = new Spanned[SIZE_DB];
    }

    /**
     * Read data 
     * @param index element index
     * @return the list item at the given index
     */
    private ListItem readElementAt(int index) {
        // Each read starts from the first child and steps forward index times, so cost grows with
        // the index; getElementAt caches the results.
        CGCursor cursor = new CGCursor(database, idIndex);
        cursor.goToFirstChild(vertexType);
        cursor.goForward(index);
        return new ListItem(cursor.getVertex());
    }

    public int getSize() {
        return SIZE_DB;
    }

    public ListItem getElementAt(int n) {
        if (n < 0) {
            // A negative index returns the cached first item, which is null until position 0 has
            // been loaded.
            return id_list[0];
        }

        if (id_list[n] == null) {
           
            ListItem listItem = readElementAt(n);
            if (listItem.toString() != null) {
                String markup = listItem.toString();
                // Shrinks sub/sup content with small, as the breadcrumb labels do, but keeps
                // links.
                markup = markup.replaceAll("<(sub|SUB|sup|SUP)>(.+?)</(sub|SUB|sup|SUP)>", "<$1><small>$2</small></$3>");
                Spanned real = Html.fromHtml(markup);

                spanneds[n] = real;
            } else {
                spanneds[n] = empty;
            }
            id_list[n] = listItem;
        }
        return id_list[n];
    }

    /**
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
        return getSize();
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position) {
        return null;
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * @see android.widget.Adapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {

    	TextView view = null;
    	
		if (convertView == null) {
			view = new TextView(Manager.getInstance().getContext());
			view.setPadding(9, 9, 9, 7);
			view.setLineSpacing(2.0f, 1.0f);
		    Typeface tf = TypeFaceHelper.getTypeFace();
			if (tf != null) {
				view.setTypeface(tf);
			}
		} else {
			view = (TextView) convertView;
		}
        
        int width = Manager.getInstance().getScreenWidth();
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
     
        // Loading the item fills spanneds[position] as a side effect.
        if (spanneds[position] == null) {
            // loading the element fills the spanned cache
            getElementAt(position).toString().trim();
        }
        view.setText(spanneds[position]);
        if (position == highlightIndex) {
            // The highlighted row gets a translucent grey background. Other rows are reset to
            // transparent because views are recycled.
            view.setBackgroundColor(0xa0999999);
        } else {
            view.setBackgroundColor(0);
        }
        return view;
    }

    public void setSearchMode(int searchMode) {
        this.searchMode = searchMode;
    }

    public void setHighlightedIndex(int n) {
        this.highlightIndex = n;
    }

    public int getHighlightedIndex() {
        return this.highlightIndex;
    }

    /**
     * Search the supplied string
     * @param pattern the string for which to search the items
     * @return index of the first item matching the pattern
     */
    public int search(String pattern) {

        int index;

        // An empty pattern selects the first item.
        if (pattern.length() == 0) {
            return 0;
        } else {
            index = -1;
        }

        if (searchMode == BINARY_SEARCH) {
            pattern = pattern.toLowerCase();
            index = searchString(pattern);
            // The binary result is refined only when its text, with tags included, starts with the
            // lowercased pattern.
            if ((index >= 0) && getElementAt(index).toString().toLowerCase().startsWith(pattern)) {
                index = findClosest(index, pattern);
            }
        } else {
            if (searchMode == LINEAR_SEARCH) {
                index = linearSearch(pattern.toLowerCase());
            }
        }
        // Any negative result is reported as -1.
        if (index < 0) {
            index = -1;
        }

        return index;
    }

    /**
     * Perform a linear search of a pattern in the result model
     * @param pattern the string to search for
     * @return index of the first item matching the pattern
     */
    private int linearSearch(String pattern) {
        int i;
        String data;

        for (i = 0; i < SIZE_DB; i++) {
            data = getElementAt(i).toString();
            data = data.toLowerCase();
            // Tags are stripped after lowercasing, so only visible text is matched.
            data = data.replaceAll("<.+?>", "");
            if (data.startsWith(pattern)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Steps forward past items whose text sorts before the pattern and returns the last one
     * stepped over, or index itself when the next item already sorts at or after the pattern. For
     * example, with pattern "ab", item 3 "abc" and item 4 "abd", the loop stops at 4 and returns
     * 3.
     */
    private int findClosest(int index, String pattern) {
        for (index = index + 1; index < SIZE_DB;) {
            String data = getElementAt(index).toString();
            data = data.toLowerCase();
            if (data.compareTo(pattern) < 0) {
                index++;
            } else {
                break;
            }
        }
        return index - 1;
    }

    private int compare(String pattern, int index) {
        String _elem = getElementAt(index).toString();
        _elem = _elem.replaceAll("<.+?>", "");
        // Only the first pattern-length characters of the tag-stripped text are compared, so every
        // item that starts with the pattern compares equal.
        int subIndex = pattern.length();
        if (_elem.length() > subIndex) {
            _elem = _elem.substring(0, subIndex);
        }
        return _elem.compareToIgnoreCase(pattern);
    }

    /**
     * Perform a binary search of a pattern in the result model
     * @param pattern the string to search for
     * @return index of the first item matching the pattern
     */
    private int searchString(String pattern) {
        int l = 0;
        int r = SIZE_DB - 1;
        int m;
        int status;

        // On equality r stays at m, which pulls the range toward the leftmost matching item. A
        // greater item moves r below m, and r can reach -1.
        while (l < r) {
            m = l + (((r - l) >> 1));
            status = compare(pattern, m);
            if (status < 0) {
                l = m + 1;
            } else if (status > 0) {
                r = m - 1;
            } else {
                r = m;
            }
        }

        // An r of -1 means every item tested compared greater, and that result is kept.
        if (r == -1) {
            r = -1;
        } else {
            // The loop can end without testing r, so the candidate is checked here.
            String data = getElementAt(r).toString();
            data = data.toLowerCase();
            data = data.replaceAll("<.+?>", "");
            if (!data.startsWith(pattern)) {
                if (pattern.length() != 0) {
                    char sign = pattern.charAt(pattern.length() - 1);

                    // If the last letter is 'a' or lies outside a–z, there is no earlier letter to
                    // try and the search fails. Otherwise a miss on "ac", for example, retries
                    // with "ab". Each retry lowers the letter, so the recursion stops at 'a' at
                    // the latest.
                    if (sign <= 'a' || sign > 'z') {
                        r = -1;
                    } else {// step the last letter back by one and search again
                        String newPattern = pattern.substring(0, pattern.length() - 1);
                        sign--;
                        newPattern += sign;
                        r = searchString(newPattern);
                    }
                } else {
                    r = -1;
                }
            }
        }

        return r;
    }//EOF searchString()
}//EOF IndexSearchResultModel

/*
 * Splits its area into a list on the top half and a web view on the bottom half, sized from a Long
 * tag that callers set. The other methods pass adapter, click and selection calls on to the list
 * and wrap text in an HTML page for the web view.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AbbreviationsView extends ViewGroup {
    public final ListViewS list;
    private final WebView webView;

    public AbbreviationsView(Context context) {
        super(context);

        list = new ListViewS(context);
        webView = new RALNOTORWebView(context);

        addView(list);
        addView(webView);

    }

    public void setListAdapter(ListAdapter adapter) {
        list.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }

    public void setSelection(int position) {
        list.setSelection(position);
    }

    public void loadData(String data) {
        if (data == null)
            data = "";

        // A null body yields an empty page rather than the text "null".
        data = "<html><body>" + data + "</body></html>";

        webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The tag packs the height in the upper 32 bits and the width in the lower 32, so (800L <<
        // 32) | 480 gives height 800 and width 480.
        Long coords = (Long) getTag();

        if (coords != null) {
            int height = (int) (coords >> 32);
            int width = coords.intValue();

            setMeasuredDimension(width, height);
        } else {
            // Without a tag, the sizes the parent offers are taken whole.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Long coords = (Long) getTag();

        if (coords != null) {
            int height = (int) (coords >> 32);
            int width = coords.intValue();

            // With height 800 the list gets rows 0 to 400 and the web view 400 to 800; without a
            // tag the children are not positioned.
            list.layout(0, 0, width, height >> 1);
            webView.layout(0, height >> 1, width, height);
        }
    }

    public static final class ListViewS extends ListView {
        private ListViewS(Context context) {
            super(context);
        }

        /**
         * Widens layoutChildren from protected to public so code outside ListView can force the
         * rows to be laid out again.
         */
        @Override
        public void layoutChildren() {
            super.layoutChildren();
        }
    }
}

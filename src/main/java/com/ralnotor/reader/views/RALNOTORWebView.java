package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.utils.RALNOTORLogger;

/**
 * Main WebView component for HTML content that has access to the reader's files
 * by custom url scheme "id:"
 */
public class RALNOTORWebView extends WebView {

    /**
     * Used when a caller passes no base URL, so relative links resolve through the reader's "id:"
     * scheme.
     */
    public static final String ID_BASE_URL = "id://reader.example/"; //$NON-NLS-1$

    public RALNOTORWebView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        requestFocusFromTouch();
        setScrollContainer(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setFocusableInTouchMode(true);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        setWebViewClient(new HTMLMediator.HTMLController());
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        String replaced = replace(data);

        RALNOTORLogger.d("WV", replaced);

        // An empty or null base URL is replaced with ID_BASE_URL.
        super.loadDataWithBaseURL(TextUtils.isEmpty(baseUrl) ? ID_BASE_URL : baseUrl, replaced, mimeType, encoding,
                historyUrl);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Calls with y == 0 are ignored, so this override never scrolls back to the top or moves
        // only sideways.
        if (y != 0) {
            super.scrollTo(x, y);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        invalidate();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Replaces special characters with images or with spans using the custom font
     */
    private String replace(String string) {
        String imgReplaced;
        // On Android 2.1 symbol characters are replaced with image resources
        // found in the android_asset directory
        string = string.replace('\u2012', '-');
        string = string.replaceAll("&#8480;", "<sup><small>SM</small></sup>");
        // Release 2.1 gets image files for the symbols. Every other release wraps them in a span
        // using the ralnotor font.
        if (Build.VERSION.RELEASE.startsWith("2.1")) {
            imgReplaced = string.replaceAll("\u210F", "<img src='file:///android_asset/planck.png'>");
            imgReplaced = imgReplaced.replaceAll("\u211E", "<img src='file:///android_asset/rx.png'>");
            // Handle various code points for same thing
            imgReplaced = imgReplaced.replaceAll("\u00AF", "<img src='file:///android_asset/macron.png'>");
            imgReplaced = imgReplaced.replaceAll("\u02C9", "<img src='file:///android_asset/macron.png'>");
            imgReplaced = imgReplaced.replaceAll("\u0304", "<img src='file:///android_asset/macron.png'>");
            imgReplaced = imgReplaced.replaceAll("\u0305", "<img src='file:///android_asset/macron.png'>");
            imgReplaced = imgReplaced.replaceAll("\u2125", "<img src='file:///android_asset/ounce.png'>");

            return imgReplaced;
        } else {
            // Covers the same symbols as the 2.1 branch. $1 keeps the matched character inside the
            // span.
            String pattern = "([\u210F\u211E\u00AF\u2125\u02C9\u0304\u0305])";
            return string.replaceAll(pattern,
                    "<span style='font-family: ralnotor'>$1</span>");
        }
    }

}

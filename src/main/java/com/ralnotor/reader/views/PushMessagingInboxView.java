package com.ralnotor.reader.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralnotor.reader.R;
import com.ralnotor.reader.messaging.PushMessageConnection;
import com.ralnotor.reader.messaging.PushMessagingInboxModel;
import com.ralnotor.reader.messaging.PushMessagingSQLiteHelper;
import com.ralnotor.reader.messaging.PushPreferencesActivity;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;

/**
 * Holds the views of the push-message inbox screen: the top bar, the button bar, the web view
 * showing the model's HTML and the updating bar. The mediator places each of them on the screen;
 * this view itself is not shown. It follows the downloads and the data changes of the messages.
 */
public class PushMessagingInboxView extends LinearLayout implements
        PushMessageConnection.PushMessageConnectionListener, PushMessagingSQLiteHelper.DataChangeListener {

    private final PushMessagingTopBar topBar;
    private final LinearLayout buttons;
    private final WebView webView;
    private final PushMessagingUpdatingBar updatingBar;
    /**
     * Must be set through setListModel before setMode, refreshHtml or a download or data-change
     * callback runs, because they all use it without a null check.
     */
    private PushMessagingInboxModel model;
    /**
     * Vertical scroll to restore once the next page has loaded, or null.
     */
    private Integer scroll;

    /**
     * @param listener gets the clicks of the buttons: tag 0 down, 1 up, 2 mark all read
     */
    public PushMessagingInboxView(Context context, View.OnClickListener listener) {
        super(context);

        topBar = new PushMessagingTopBar(context, listener);

        buttons = new LinearLayout(context);
        buttons.setId(R.id.buttons);
        buttons.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        buttons.setBackgroundColor(Config.getColor("content", "nav_bar.background_color")); //$NON-NLS-1$
        ImageButton checkAll = new ImageButton(context);
        checkAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.check_all));
        checkAll.setTag(2);
        checkAll.setContentDescription("Mark all read"); //$NON-NLS-1$
        checkAll.setOnClickListener(listener);
        buttons.addView(checkAll);

        webView = new RALNOTORWebView(context);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Only a fully loaded page is scrolled. The field is cleared first so later
                // progress events do not scroll again. A zero or negative value never scrolls and
                // stays set.
                if (progress == 100 && scroll != null && scroll > 0) {
                    // Copied into a local because the field is cleared before the Runnable runs.
                    final int y = scroll;
                    scroll = null;
                    // Delayed so the page is laid out before it scrolls.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.scrollTo(0, y);
                        }
                    }, 50);
                }
            }
        });

        updatingBar = new PushMessagingUpdatingBar(context);

        // From here on both singletons call back into this view.
        PushMessageConnection.getInstance().setPushMessageConnectionListener(this);
        PushMessagingSQLiteHelper.getInstance().setDataChangeListener(this);
    }

    public void setListModel(PushMessagingInboxModel model) {
        this.model = model;
    }

    /**
     * Opens the push preferences unless they are open already.
     *
     * @param alreadyShown true if the preferences were shown before (the button reads "update")
     * @param updated true if the categories have changed since
     */
    public void showSubsciptionDialog(boolean alreadyShown, boolean updated) {
        if (PushPreferencesActivity.isShowing()) {
            return;
        }
        // The cast needs the context to be an Activity, or it throws ClassCastException. The
        // result comes back under the request code PRESENTATION_END.
        Intent intent = new Intent(getContext(), PushPreferencesActivity.class);
        intent.putExtra(PushPreferencesActivity.UID_FOR_SHOWED, alreadyShown);
        intent.putExtra(PushPreferencesActivity.UID_FOR_UPDATED, updated);
        ((Activity) getContext()).startActivityForResult(intent, PushPreferencesActivity.PRESENTATION_END);
    }

    public View getButtons() {
        return buttons;
    }

    public WebView getWebView() {
        return webView;
    }

    public View getUpdatingBar() {
        return updatingBar;
    }

    public PushMessagingTopBar getTopBar() {
        return topBar;
    }

    public void setScroll(Integer scroll) {
        this.scroll = scroll;
    }

    /**
     * Switches the model to a list mode (PushMessagingInboxModel.VIEW_MODE_*) and shows it.
     */
    public void setMode(int mode) {
        model.setViewMode(mode);
        refreshHtml();
    }

    /**
     * Shows the model's list.
     */
    public void refreshHtml() {
        // The HTML is loaded as data with an empty base URL and UTF-8 encoding.
        webView.loadDataWithBaseURL("", model.getHtml(), "text/html", "UTF-8", null); //$NON-NLS-1$
    }

    /**
     * Shows the model's selected message, which marks it read.
     */
    public void refreshItemHtml() {
        webView.loadDataWithBaseURL("", model.getMessageHtml(), "text/html", "UTF-8", null); //$NON-NLS-1$
    }

    @Override
    public void downloadStarted() {
        updatingBar.downloadStarted();
    }

    @Override
    public void downloadFinished(final int addedMessages, final boolean calledOnOrderClicked) {
        updatingBar.downloadFinished();
        // Posted to the context's handler, so the model and the web view change on that handler's
        // thread and not on the caller's.
        Manager.getInstance().getContext().handler.post(new Runnable() {
            @Override
            public void run() {
                // In the list modes the list is rebuilt for the new messages. In message mode the
                // shown message is only replaced in the fetched-on-order case, and a count of
                // Integer.MAX_VALUE does not count as added.
                if (model.getViewMode() != PushMessagingInboxModel.VIEW_MODE_MESSAGE) {
                    model.refresh();
                    refreshHtml();
                } else if (calledOnOrderClicked && addedMessages > 0 && addedMessages != Integer.MAX_VALUE) {
                    // The open message was missing and has just been fetched: show it.
                    model.refresh();
                    refreshItemHtml();
                    // Refreshing can change the neighbours of the shown message, so up and down
                    // are worked out again.
                    topBar.setDownEnabled(model.isDownEnabled());
                    topBar.setUpEnabled(model.isUpEnabled());
                }
            }
        });
    }

    @Override
    public void dataChanged() {
        // Called inside the helper's database calls, so the lists are rebuilt afterwards. A shown
        // message keeps its list, which up and down page through.
        Manager.getInstance().getContext().handler.post(new Runnable() {
            @Override
            public void run() {
                if (model.getViewMode() != PushMessagingInboxModel.VIEW_MODE_MESSAGE) {
                    model.refresh();
                    refreshHtml();
                }
            }
        });
    }
}

/*
 * Shows the push-message inbox, a single message or a message category when a jump link's id
 * matches the "push" entry of the links map. lowLevelJump starts the message download on its first
 * call when enabled, then checkLink reads the link's parameters into the view and model. After
 * that, lowLevelJump either opens a dialog ("mark" or "settings") or lays out the top bar,
 * buttons, web view and updating bar through the Manager. The view and model are built lazily and
 * shared by every handler; contextReset drops only the view.
 */
package com.ralnotor.reader.mediators;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.listeners.SizeChangeListener;
import com.ralnotor.reader.messaging.PushMessageConnection;
import com.ralnotor.reader.messaging.PushMessagingInboxModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.ui.components.views.registration.RegistrationView;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.views.AlertFactory;
import com.ralnotor.reader.views.PushMessagingInboxView;
import com.ralnotor.reader.views.PushMessagingTopBar;

import java.util.HashMap;
import java.util.Hashtable;

public class PushMessagingMediator extends Mediator implements SizeChangeListener, View.OnClickListener, DialogInterface.OnDismissListener, RegistrationView.RegistrationListener {
  
  private final Manager manager;
  /**
   * Set from the links map; if the map has no "push" entry, unboxing the null throws
   * NullPointerException in the constructor.
   */
  private final int pushMessagingId;
  /**
   * Read once at construction, so later config changes do not affect whether the download is
   * started.
   */
  private final boolean enabled;
  public static final String PUSH_MESSAGING = "push";
  public static final String PUSH_PARAM_INBOX = "inbox";
  public static final String PUSH_PARAM_CATEGORY = "category";
  public static final String PUSH_PARAM_MESSAGE = "messages";
  private static final String PUSH_PARAM_MARK_ALL = "mark";
  private static final String PUSH_PARAM_SETTINGS = "settings";
  public static final String PUSH_PARAM_EXCLUSIVE = "exclusive";
  
  private PushMessagingInboxView pushMessagingInboxView;
  
  private PushMessagingInboxModel model;
  
  /**
   * Stays true until the first jump with downloads enabled, so startDownload runs at most once per
   * instance.
   */
  private boolean firstJump = true;

  public PushMessagingMediator(Manager manager, Hashtable<String, Integer> linksMap) {
    super();
    this.manager = manager;
    manager.addSizeChangeListener(this);
    pushMessagingId = linksMap.get(PUSH_MESSAGING);
    enabled = isEnabled();
  }
  
  public static boolean isEnabled() {
    return Config.getBoolean("reader", "push_messaging.enabled");
  }
  
  @Override
  public boolean lowLevelJump(JumpLink link, JumpState state) {
    // Runs before checkLink, so the download starts on the first jump this mediator sees, even one
    // meant for another link.
    if (enabled && firstJump) {
      firstJump = false;
      PushMessageConnection.getInstance().startDownload();
    }
    // checkLink has side effects: it sets the scroll and mode and can append "inbox", all before
    // the registration check below.
    if (!checkLink(link)) {
      return false;
    }
    // The jump is not handled; onRegistrationSuccessful later posts a fresh jump to the inbox.
    if (RegistrationView.isRegistrationRequired()) {
      manager.getContext().optionalRegistration(this, this, false);
      state.exclusive = true;
      return false;
    }
    // checkLink has already appended "inbox" to a link with no parameters.
    String param = link.getStringAt(0);
    if (param.equals(PUSH_PARAM_MARK_ALL)) {
      state.exclusive = true;
      checkAll();
      return true;
    }
    if (param.equals(PUSH_PARAM_SETTINGS)) {
      state.exclusive = true;
      getView().showSubsciptionDialog(true, false);
      return true;
    }
    state.handled = true;
    // Mode 1 is the single-message view and 0 is any list view.
    getTopBar().setViewMode(param.equals(PUSH_PARAM_MESSAGE) ? 1 : 0);
    manager.setView(getTopBar(), ViewPosition.TOP, 0);
    // The message view has no button row and keeps the history name that checkLink set to the
    // message title.
    if (!param.equals(PUSH_PARAM_MESSAGE)) {
      manager.setView(getView().getButtons(), ViewPosition.TOP, 1);
      manager.setHistoryName(Config.getString(Defines.LANG, "label.inbox"));
    }
    manager.setView(getView().getWebView(), ViewPosition.EXPAND);
    manager.setView(getView().getUpdatingBar(), ViewPosition.BOTTOM);
    
    //Exclusive case:
    if (param.equals(PUSH_PARAM_CATEGORY)) {
      // For example, parameters ["category", id, "exclusive"] mark the link as not saved and
      // record it in History under "PushMessages".
      String exclusive = link.getStringAt(2);
      if (exclusive != null && exclusive.equals(PUSH_PARAM_EXCLUSIVE)) {
        link.setNoSave();
        History.getInstance().jumped(link, "PushMessages", true);
      }
    }
    return true;
  }
  
  /**
   * Returns false only for a foreign id; any matching link returns true once its parameters have
   * been applied.
   */
  private boolean checkLink(JumpLink link) {
    if (link.getId() != pushMessagingId) {
      return false;
    }
    int paramCount = link.getParamCount();
    // The last parameter is read as the scroll offset.
    Integer scroll = link.getIntegerAt(paramCount - 1);
    getView().setScroll(scroll);
    String param = link.getStringAt(0);
    // A link without parameters is taken as the inbox link, here and in lowLevelJump.
    if (paramCount == 0) {
      param = PUSH_PARAM_INBOX;
      link.append(param);
    }
    if (param.equals(PUSH_PARAM_INBOX)) {
      String type = link.getStringAt(1);
      // Parameters ["inbox", "category"] give the by-category list, and any other second parameter
      // gives the full list.
      getView().setMode(type != null && type.equals(PUSH_PARAM_CATEGORY) ? PushMessagingInboxModel.VIEW_MODE_BY_CATEGORY : PushMessagingInboxModel.VIEW_MODE_ALL);
      getTopBar().setTitle(Config.getString(Defines.LANG, "label.inbox"));
    }
    if (param.equals(PUSH_PARAM_MESSAGE)) {
      getModel().setViewMode(PushMessagingInboxModel.VIEW_MODE_MESSAGE);
      getTopBar().setTitle("");
      // The second parameter selects the message; the title the model returns is used for
      // analytics and as the history name.
      String title = getModel().setParameters(link.getStringAt(1));
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("message_title", title);
      AnalyticsQueue.put("message_inbox.view_message", params);
      manager.setHistoryName(title);
      getView().refreshItemHtml();
      refreshUpDownButtons();
    } else if (param.equals(PUSH_PARAM_CATEGORY)) {
      String id = link.getStringAt(1);
      // The category id is the second parameter and supplies both the title and the model's
      // filter.
      getTopBar().setTitle(getModel().getCategoryName(id));
      getModel().setCategory(id);
      getView().refreshHtml();
    }
    return true;
  }
  
  /**
   * Uses the model field directly, which works because both callers have already gone through
   * getModel().
   */
  private void refreshUpDownButtons() {
    getTopBar().setDownEnabled(model.isDownEnabled());
    getTopBar().setUpEnabled(model.isUpEnabled());
  }

  @Override
  public void init() {}

  @Override
  public void contextReset() {
    // The model is kept, so the next getView() builds a new view bound to the same model and its
    // state.
    pushMessagingInboxView = null;
  }

  private PushMessagingInboxView getView() {
    if (pushMessagingInboxView == null) {
      pushMessagingInboxView = new PushMessagingInboxView(manager.getContext(), this);
      pushMessagingInboxView.setListModel(getModel());
    }
    return pushMessagingInboxView;
  }
  
  @Override
  public void buttonSizeChanged(int newWidth) {}

  @Override
  public void sizeChanged(int newWidth, int newHeight) {
    getView().requestLayout();
  }
  
  public PushMessagingInboxModel getModel() {
    if (model == null) {
      model = new PushMessagingInboxModel();
    }
    return model;
  }
  
  public PushMessagingTopBar getTopBar() {
    return getView().getTopBar();
  }
  
  @Override
  public void onClick(View v) {
    // Buttons carry Integer tags: 0 moves down, 1 moves up and 2 asks to mark all messages as
    // read.
    int tag = (Integer) v.getTag();
    switch (tag) {
      case 0:
        if (getModel().down()) {
          refreshUpDownButtons();
          getView().refreshItemHtml();
        }
        break;
      case 1:
        if (getModel().up()) {
          refreshUpDownButtons();
          getView().refreshItemHtml();
        }
        break;
      case 2:
        checkAll();
    }
  }
  
  /**
   * Builds the dialog on the context from Manager.getInstance(), not on the manager field. "Yes"
   * marks everything read and redraws the list. "No" and a cancel by back or touch-outside both
   * log the same cancel event.
   */
  private void checkAll() {
    AlertDialog.Builder builder = AlertFactory.getFactory(Manager.getInstance().getContext());
    builder.setMessage(Config.getString(Defines.LANG, "text.confirm_mark_all_read"))
        .setCancelable(true)
        .setPositiveButton(Config.getString(Defines.LANG, "label.yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              AnalyticsQueue.put("message_inbox.confirm_mark_all_read", null);
              getModel().checkAll();
              getView().refreshHtml();
            }
        })
        .setNegativeButton(Config.getString(Defines.LANG, "label.no"), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            AnalyticsQueue.put("message_inbox.cancel_mark_all_read", null);
          }
        });
    
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        AnalyticsQueue.put("message_inbox.cancel_mark_all_read", null);
      }
    });
    
    AlertDialog alert = builder.create();
    alert.show();
    // The prompt event is logged after show(), so it follows the dialog's display.
    AnalyticsQueue.put("message_inbox.prompt_mark_all_read", null);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {}

  @Override
  public void onRegistrationSuccessful() {
    // The jump is posted to the context's handler, so it runs later on that handler's thread.
    manager.getContext().handler.post(new Runnable() {
      public void run() {
        JumpLink link = new JumpLink(CGDB.getInstance(), pushMessagingId);
        link.append(PUSH_PARAM_INBOX);
        manager.jump(link);
      }
    });
  }

  @Override
  public void onRegistrationFailed() {}

}

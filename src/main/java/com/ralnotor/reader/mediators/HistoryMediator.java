/*
 * Shows the navigation history as a list in a dialog when a jump targets the id mapped to
 * "history" in linksMap. The dialog and its list are built lazily, and the list uses the History
 * singleton as its adapter. Tapping a row moves History to that index, jumps to the returned link
 * and closes the dialog. Every dismissal clears the manager's last jump. contextReset drops the
 * dialog and list so they are rebuilt with the next context.
 */
package com.ralnotor.reader.mediators;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.views.Dialog;

import java.util.Hashtable;

/**
 * This mediator represents used history.
 */
public class HistoryMediator extends Mediator implements AdapterView.OnItemClickListener {
  
  private final Manager manager;
  
  private final Hashtable<String, Integer> linksMap;
  
  /**
   * Dialog with list view inside.
   */
  private Dialog dialog;
  
  /**
   * List view showing history.
   */
  private ListView historyList;

  public HistoryMediator(Manager manager, Hashtable<String, Integer> linksMap) {
    this.manager = manager;
    this.linksMap = linksMap;
  }

  @Override
  public void init() {
    contextReset();
  }

  @Override
  public boolean lowLevelJump(JumpLink link, final JumpState jumpState) {
    // Requires linksMap to hold a "history" entry.
    if (link.getId() != linksMap.get("history").intValue()) {
      return false;
    }

    getDialog().show();
    jumpState.exclusive = true;
    // Refreshes the adapter so entries added since the dialog was last shown appear in the list.
    History.getInstance().notifyDataSetChanged();
    AnalyticsQueue.put("history.view", null);
    return true;
  }
  
  /**
   * Returns lazy-loaded instance of dialog with list and history list.
   * @return object with dialog
   */
  private Dialog getDialog() {
    if (dialog == null) {
      dialog = new Dialog(manager.getContext()) {
        @Override
        public void dismiss() {
          super.dismiss();
          // Runs on each dismissal, whether caused by an outside touch, a back press or
          // onItemClick.
          manager.setLastJump(null);
        }
      };
      dialog.setCanceledOnTouchOutside(true);
      dialog.setContentView(getHistoryList());
      dialog.setTitle("History");
    }
    return dialog;
  }
  
  /**
   * Returns lazy-loaded instance listview showing history.
   */
  private ListView getHistoryList() {
    if (historyList == null) {
      historyList = new ListView(manager.getContext());
      historyList.setBackgroundColor(Color.WHITE);
      historyList.setAdapter(History.getInstance());
      historyList.setOnItemClickListener(this);
      historyList.setPadding(10, 10, 10, 10);
    }
    return historyList;
  }
  
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
    // moveToIndex repositions History before the jump, and the dialog is closed only after the
    // jump is issued.
    manager.jump(History.getInstance().moveToIndex(pos), false);
    getDialog().dismiss();
  }

  @Override
  public void contextReset() {
    dialog = null;
    historyList = null;
  }

}

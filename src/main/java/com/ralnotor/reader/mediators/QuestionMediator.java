/*
 * Resolves questionnaire links to a root vertex and a question index, asks QuestionnaireModel for
 * the page and loads it into the web view; a link with a parameter is instead shown as a report.
 * Taps inside the page go back through shouldOverrideUrlLoading. A numeric target jumps to that
 * vertex, and anything else is handed to the model as an answer. The web view and its ViewPosition
 * are tied to the context and cleared by contextReset, while the model lives as long as the
 * mediator.
 */
package com.ralnotor.reader.mediators;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.models.QuestionnaireModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.utils.omnitures.ReaderEnvironment;
import com.ralnotor.reader.views.AlertFactory;
import com.ralnotor.reader.views.RALNOTORWebView;

import java.util.HashMap;

/**
 * Shows questionnaires and reports in one web view. The questionnaireId field holds the root
 * vertex id used by reset().
 */
public class QuestionMediator extends Mediator {
  
  private final Manager manager;
  private final CGDB database;
  private ViewPosition questionPos;
  private QuestionnaireModel questionnaireModel;
  private WebView webView;
  private int questionnaireId;

  public QuestionMediator(Manager manager, CGDB database) {
    this.manager = manager;
    this.database = database;
  }

  @Override
  public void init() {
    // Only clears the context-bound views; they are rebuilt on first use.
    contextReset();
  }
  
  @Override
  public boolean lowLevelJump(JumpLink link, JumpState jumpState) {
    if (!checkLink(link)) {
      return false;
    }
    int id = link.getId();
    jumpState.handled = true;
    if (link.getParamCount() == 0) {
      // The loop repeats goUp until it returns false, leaving the cursor on the last vertex it can
      // reach that way.
      CGCursor cursor = new CGCursor(database, id);
      while (cursor.goUp("table"));
      manager.setHistoryName(cursor.getVertex().toString());
      this.questionnaireId = cursor.getVertex().id;
      int questionID = -1;
      // Example: root 100, first "question" child 101, link id 103 gives questionID 103 - 101 = 2.
      if (this.questionnaireId != id) {
        cursor.goToFirstChild("question");
        questionID = id - cursor.getVertex().id;
      } else {
        // A link to the root passes -1. A positive result redirects through a posted jump and
        // returns false, although handled is already set.
        final int question = getQuestionnaireModel().getActualQuestionID(this.questionnaireId, questionID);
        if (question > 0) {
          jumpState.exclusive = true;
          manager.getContext().handler.post(new Runnable() {
            @Override
            public void run() {
              manager.jump(new JumpLink(database, question));
            }
          });
          return false;
        }
      }
      getQuestionnaireModel().setParameters(this.questionnaireId, questionID);
      getWebView().clearView();
      getWebView().loadDataWithBaseURL("", getQuestionnaireModel().getHTML(), "text/html", "UTF-8", "");
    } else {
      // The report HTML is the CSS path string followed by the link's first parameter.
      String html = HTMLMediator.getCSSPath() + link.getStringAt(0);
      getWebView().clearView();
      getWebView().loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
      manager.setHistoryName("Report");
    }
    getWebView().scrollTo(0, 0);
    AnalyticsQueue.put("questionnaire.view", createParamMap(id));
    manager.setView(getQuestionViewPos());
    return true;
  }
  
  @Override
  public void contextReset() {
    questionPos = null;
    webView = null;
  }
  
  private boolean checkLink(JumpLink link) {
    int id = link.getId();
    // Accepts ids from 1 to the vertex count, and only in the "questionnaire" table.
    return id > 0 && id <= database.getVertexCount() && link.getTableType().equals("questionnaire");
  }
  
  private ViewPosition getQuestionViewPos() {
    if (questionPos == null) {
      questionPos = new ViewPosition(getWebView(), ViewPosition.EXPAND);
    }
    return questionPos;
  }
  
  private WebView getWebView() {
    if (webView == null) {
      webView = new RALNOTORWebView(manager.getContext());
      WebSettings settings = webView.getSettings();
      // JavaScript is on and this mediator is exposed to page scripts under the name
      // "questionnaires".
      settings.setJavaScriptEnabled(true);
      webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
      webView.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          // Returning true means the web view never loads a URL itself. After the id prefix is
          // stripped, an all-digit rest such as "42" jumps to vertex 42. Any other URL goes to
          // nextQuestion, and the page is reloaded when that returns false.
          String prefix = "id://reader.example/";
          if (url.startsWith(prefix)) {
            url = url.substring(prefix.length());
          }
          if (url.matches("\\d+")) {
            int id = Integer.parseInt(url);
            JumpLink link = new JumpLink(database, id);
            manager.jump(link);
          } else if (!getQuestionnaireModel().nextQuestion(url)) {
            // The field is set, because getQuestionnaireModel() ran in the condition.
            webView.loadDataWithBaseURL("", questionnaireModel.getHTML(), "text/html", "UTF-8", "");
          }
          return true;
        }
      });
      webView.addJavascriptInterface(this, "questionnaires");
    }
    return webView;
  }
  
  private QuestionnaireModel getQuestionnaireModel() {
    if (questionnaireModel == null) {
      questionnaireModel = new QuestionnaireModel(manager, database);
    }
    return questionnaireModel;
  }
  
  @Override
  protected HashMap<String, String> createParamMap(int id) {
    HashMap<String, String> params = createParamMap();
    CGDB database = CGDB.getInstance();
    // Uses a single goUp("table"), unlike lowLevelJump's loop, and the shared CGDB instance rather
    // than the database field.
    CGCursor cursor = new CGCursor(database, id);
    cursor.goUp("table");
    ReaderEnvironment.updateVertexParams(cursor.getVertex().id);
    params.put("label", cursor.getVertex().toString());
    return params;
  }
  
  /**
   * Resets the questionnaire last opened by a parameterless jump; questionnaireId is 0 before any
   * such jump. The dialog is built inside a posted Runnable, so callers need not be on the
   * handler's thread.
   */
  public void reset() {
    manager.getContext().handler.post(new Runnable() {
      @Override
      public void run() {
        AlertDialog dialog = AlertFactory.getFactory(manager.getContext()).create();
        dialog.setMessage(Config.getString(Defines.LANG, "text.questionnaire_reset_confirm"));
        dialog.setButton(Config.getString(Defines.LANG, "label.reset"), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            getQuestionnaireModel().reset();
            AnalyticsQueue.put("questionnaire.reset", createParamMap(questionnaireId));
            manager.jump(new JumpLink(database, questionnaireId));
          }
        });
        // A null listener means "cancel" only closes the dialog.
        dialog.setButton2(Config.getString(Defines.LANG, "label.cancel"), (DialogInterface.OnClickListener) null);
        dialog.show();
      }
    });
  }
  
}

/*
 * Shows the account screen: the user's email, subscription start and expiry, the last update time
 * and buttons to check for updates or log out. lowLevelJump takes only the link whose id is stored
 * under "account" in linksMap. If registration is still needed it opens the registration dialog
 * and lets the jump pass; otherwise it fills the lazily built view in refreshView and shows it
 * inside a scroll view. The dialog's dismissal refreshes the view, and a successful registration
 * jumps to the account link again. The static helpers read and clear the stored registration data
 * that drives the subscription fields.
 */
package com.ralnotor.reader.mediators;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.R;
import com.ralnotor.reader.cds.CDS;
import com.ralnotor.reader.listeners.SizeChangeListener;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.ui.components.views.registration.RegistrationInfo;
import com.ralnotor.reader.ui.components.views.registration.RegistrationView;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.utils.omnitures.ReaderEnvironment;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;
import com.ralnotor.reader.views.AlertFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountMediator extends Mediator implements SizeChangeListener,
	 DialogInterface.OnDismissListener, RegistrationView.RegistrationListener {
  public static final String ACCOUNT_BOOKMARK_NAME = "account";
  private final Manager manager;
  /**
   * Maps bookmark names to link ids; only the "account" entry is read here.
   */
  private final Hashtable<String, Integer> linksMap;
  
  private View accountView;
  private ScrollView scrollView;
  
  /**
   * Registers for size changes so sizeChanged can re-layout the view once it exists.
   */
  public AccountMediator(Manager manager, Hashtable<String, Integer> linksMap) {
	this.manager = manager;
	manager.addSizeChangeListener(this);
	this.linksMap = linksMap;
  }

  public void init() {
  }
  
  /**
   * The implementing class should clear saved context and effectively start 
   * from nothing.
   */
  public void contextReset() {
	accountView = null;
	scrollView = null;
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
	if (link.getId() == linksMap.get(ACCOUNT_BOOKMARK_NAME)) {
		AnalyticsQueue.put("my_account.view", null);
		// This mediator acts as both the dismiss and the registration listener. Setting exclusive
		// and returning false leaves the jump unhandled while the dialog is open.
		if (RegistrationView.isRegistrationRequired()) {
		  manager.getContext().optionalRegistration(this, this, false);
		  AnalyticsQueue.put("my_account.login", null);
		  jumpState.exclusive = true;
		  return false;
		}
		// The link is handled locally
		jumpState.handled = true;
		// refreshView must run before setView so the labels and visibility match the stored login
		// state when the view appears.
		refreshView();
		manager.setView(getScrollView(), ViewPosition.EXPAND);
		//"My Account" as jmp history title
		manager.setHistoryName(Config.getString(Defines.LANG, "label.my_account"));
		return true;
	}
	return false;
  }
  
  private View getAccountView() {
    if (accountView == null) {
      accountView = manager.getContext().getLayoutInflater()
          .inflate(R.layout.account, null);

      Button checkForUpdatesButton = (Button) accountView.findViewById(R.id.check_for_updates);
      checkForUpdatesButton.setOnClickListener(new Button.OnClickListener() {
        public void onClick(View view) {
          // The button does nothing while an update is already running, so repeated taps cannot
          // start a second check.
          if (!CDS.getInstance().isUpdating()) {
            JumpLink link = HTMLMediator.HTMLController.getLink("reader://check_for_updates");
            AnalyticsQueue.put("my_account.check_for_updates", null);
            Manager.getInstance().jump(link, false);
          }
        }
      });

      Button logoutButton = (Button) accountView.findViewById(R.id.logout);
      logoutButton.setOnClickListener(new Button.OnClickListener() {
        public void onClick(View v) {
          AlertDialog.Builder factory = AlertFactory.getFactory(Manager.getInstance().getContext());
          AlertDialog alert = factory.create();

          alert.setMessage(Config.getString(Defines.LANG, "text.logout_confirm"));
          alert.setButton(
              Config.getString(Defines.LANG, "label.yes"), 
		          new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			          logout();
			        }
			      });
          // A null Message means the "no" button just dismisses the dialog.
          alert.setButton2(
              Config.getString(Defines.LANG, "label.no"), (Message) null);

          // The dialog is not shown while Config reports an error.
          if (!Config.isError()) {
            alert.show();
          }
        }
      });
    }
    return accountView;
  }
  
  private void logout() {
	/*
	 * analytics queue call for the logout view state
	 */
	AnalyticsQueue.put("my_account.logout", null);
	// Stored credentials are cleared before user attributes are refreshed and before the jump, so
	// both see the logged-out state.
	clearRegistrationData();
	
	ReaderEnvironment.updateUserAttributes();
	
    Manager.getInstance()
        .jump(Config.getDefaultLink());
    // The subscription id is read after clearing and registration(), so it records the value
    // stored after logout.
    Manager.getInstance().getContext().registration();
    /*
     * Update user environment variable subscription id after logout
     */
    ReaderEnvironment.variables.put("subscription_id", 
    		RegistrationDBHelper.getSubscriptionId());
  }
  
  private ScrollView getScrollView() {
	if (scrollView == null) {
	  scrollView = new ScrollView(manager.getContext());
	  // The account view is added to the scroll view only once; later calls return the same
	  // wrapper.
	  scrollView.addView(getAccountView());
	}
	return scrollView;
  }
  
  private void refreshView() {
	getAccountView();
	// A "Paid Subscription" reader type counts as logged in even when Config.isLogin() is false.
	boolean isLogin = Config.getString("reader", "type").equals("Paid Subscription");
	if (Config.isLogin() || isLogin) {
	  // Show email
	  RegistrationInfo info = new RegistrationInfo();
	  info.load();
	  // The email, title and logout rows are shown only when a stored email exists; any other case
	  // hides all three.
	  if (info.email != null) {
		((TextView) accountView.findViewById(R.id.account_email_label)).setText(
	        Html.fromHtml(Config.getString(Defines.LANG, "label.email_address")));
		((TextView) accountView.findViewById(R.id.my_account)).setText(
		    Html.fromHtml(Config.getString(Defines.LANG, "label.my_account")));
		((TextView) accountView.findViewById(R.id.logout)).setText(
		    Html.fromHtml(Config.getString(Defines.LANG, "label.logout")));
		((TextView) accountView.findViewById(R.id.account_email)).setText(info.email);
		accountView.findViewById(R.id.email_field).setVisibility(View.VISIBLE);
		accountView.findViewById(R.id.my_account).setVisibility(View.VISIBLE);
		accountView.findViewById(R.id.logout).setVisibility(View.VISIBLE);
	  } else {
		  accountView.findViewById(R.id.email_field).setVisibility(View.GONE);
		  accountView.findViewById(R.id.my_account).setVisibility(View.GONE);
		  accountView.findViewById(R.id.logout).setVisibility(View.GONE);
	  }
	} else {
	  accountView.findViewById(R.id.email_field).setVisibility(View.GONE);
	  accountView.findViewById(R.id.my_account).setVisibility(View.GONE);
	  accountView.findViewById(R.id.logout).setVisibility(View.GONE);
	}
	// The subscription rows need a paid reader type and registration JSON that parses; otherwise
	// they are hidden.
	if (isLogin) {
	  JSONObject json = getRegistrationInfo();
	  if (json != null) {
		Date start = getStartDate(json);
		Date expire = getEndDate(json, start);
		
		((TextView) accountView.findViewById(R.id.subscription)).setText(
	        Html.fromHtml(Config.getString(Defines.LANG, "label.subscription")));
		
		((TextView) accountView.findViewById(R.id.started_label)).setText(
	        Html.fromHtml(Config.getString(Defines.LANG, "label.started")));
		// A missing start date leaves the start text as it was; expiry is null whenever start is
		// null.
		if (start != null) {
		  ((TextView) accountView.findViewById(R.id.started)).setText(getDate(start, false));
		}
		
		((TextView) accountView.findViewById(R.id.expires_label)).setText(
	        Html.fromHtml(Config.getString(Defines.LANG, "label.expires")));
		if (expire != null) {
		  ((TextView) accountView.findViewById(R.id.expires)).setText(getDate(expire, true));
		}
		accountView.findViewById(R.id.subscription_field).setVisibility(View.VISIBLE);
		accountView.findViewById(R.id.subscription).setVisibility(View.VISIBLE);
	  } else {
		  accountView.findViewById(R.id.subscription_field).setVisibility(View.GONE);
		  accountView.findViewById(R.id.subscription).setVisibility(View.GONE);
	  }
	} else {
	  accountView.findViewById(R.id.subscription_field).setVisibility(View.GONE);
	  accountView.findViewById(R.id.subscription).setVisibility(View.GONE);
	}

    TextView textView = (TextView) accountView.findViewById(R.id.last_update_label);
    textView.setText(Html.fromHtml(Config.getString(Defines.LANG, "label.last_update")));

    textView = (TextView) accountView.findViewById(R.id.updates);
    textView.setText(Html.fromHtml(Config.getString(Defines.LANG, "label.updates")));

    textView = (TextView) accountView.findViewById(R.id.last_update);
    textView.setText(getLastUpdateDate());
    
    Button button = (Button) accountView.findViewById(R.id.check_for_updates);
    button.setText(Html.fromHtml(Config.getString(Defines.LANG, "label.check_for_updates")));
  }
  
  /**
   * Received on the size change callback.
   *
   * @param buttonHeight New value in pixels.
   */
  public void buttonSizeChanged(int buttonHeight) {
	//Do nothing
  }

  /**
   * Received on the size change callback.
   *
   * @param width New value in pixels.
   * @param height New value in pixels.
   */
  public void sizeChanged(int width, int height) {
	if (accountView != null) {
	  // Waits 50 ms before asking for layout, so the view is measured after the size change;
	  // nothing happens before the view is first built.
	  getAccountView().postDelayed(new Runnable() {
		public void run() {
		  getAccountView().requestLayout();
		}
	  }, 50);
	}
  }

  /**
   * Returns null when nothing is stored or the stored text is not valid JSON.
   */
  public static JSONObject getRegistrationInfo() {
	String json = RegistrationDBHelper.getRegistrationInfo();
	if (json != null)
	{
	  try {
		return new JSONObject(json);
	  } catch (JSONException e){}
	}
	return null;
  }
  
  /**
   * Clears the saved RegistrationInfo fields and deletes every row of USER_REGISTRATION_DATA.
   */
  public static void clearRegistrationData() {
	RegistrationInfo regInfo = new RegistrationInfo();
	regInfo.clear();
	regInfo.save();
	RegistrationDBHelper.execSQL("DELETE FROM USER_REGISTRATION_DATA");
  }

  /**
   * Reads response.start_date as three digit groups joined by hyphens, year, month and day;
   * matches() needs the whole string to fit. The month is lowered by one because GregorianCalendar
   * months start at 0, so a month group of 3 becomes 2. Missing keys or a non-matching string give
   * null.
   */
  private static Date getStartDate(JSONObject info) {
	try {
	  String date = info.getJSONObject("response").getString("start_date");
	  Pattern pattern = Pattern.compile("(\\d+)-(\\d+)-(\\d+)");
	  if (date != null) {
		Matcher m = pattern.matcher(date);
		if (m.matches()) {
		  int year = Integer.parseInt(m.group(1)); 
		  int month = Integer.parseInt(m.group(2)) - 1; 
		  int day = Integer.parseInt(m.group(3)); 
		  GregorianCalendar c = new GregorianCalendar(year, month, day);
		  return c.getTime();
		}
	  }
	} catch (JSONException e) {
	  e.printStackTrace();
	}
	return null;
  }
  
  /**
   * Adds num_days whole days to the start time; for 30 days that is 30 × 86,400,000 =
   * 2,592,000,000 ms. msInDay is a long, so the product is computed in long. A null start or a
   * missing num_days gives null.
   */
  private static Date getEndDate(JSONObject info, Date startDate) {
    Date result = null;
    if (startDate == null) {
      return result;
    }
	try {
	  int numDays = info.getJSONObject("response").getInt("num_days");
	  final long msInDay = 1000 * 60 * 60 * 24;
	  long time = numDays * msInDay;
	  result = new Date(startDate.getTime() + time);
	} catch (JSONException e) {}
    return result;
  }
  
  private String getLastUpdateDate() {
    Context context = Manager.getInstance().getApplicationContext();
    SharedPreferences last_update_status = context.getSharedPreferences(
        "last_update_status",
        Context.MODE_PRIVATE);
    // A stored value of 0, which is also the default when the key is absent, means no update has
    // been recorded, so null is returned.
    long timestamp = last_update_status.getLong("date", 0);
    if (timestamp == 0) {
      return null;
    }
    
    Locale loc = Locale.getDefault();
    SimpleDateFormat dateFormat = new SimpleDateFormat("H:mm:ss MMMM d, yyyy", loc);
    Date date = new Date(timestamp);
    return dateFormat.format(date);
  }
  
  /**
   * Returns "" for null. With testExpiration set, a date before now gives the localized expired
   * label instead of a date.
   */
  private String getDate(Date date, boolean testExpiration) {
    if (date == null) {
      return "";
    }
	if (testExpiration && date.before(new Date())) {
	  return Config.getString(Defines.LANG, "label.expired");
	}
	Locale loc = Locale.getDefault();
	SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy", loc);
	return dateFormat.format(date);
  }

  /**
   * Refreshes the view when a dialog is dismissed.
   */
  public void onDismiss(DialogInterface dialog) {
    // Called when the registration dialog closes, so the screen shows whatever login state it
    // left.
    refreshView();
  }


  /**
   * Implements {@link RegistrationListener}.
   * Optional registration completed successfully.
   */
  public void onRegistrationSuccessful() {
  // Jump to the Account page after successful registration. 
    manager.getContext().handler.post(new Runnable() {
        public void run() {
          manager.jump(new JumpLink(CGDB.getInstance(),
              linksMap.get(ACCOUNT_BOOKMARK_NAME)));
        }
      });
  }

  /**
   * Implements {@link RegistrationListener}.
   * Optional registration failed.
   */
  public void onRegistrationFailed() {
  }
}

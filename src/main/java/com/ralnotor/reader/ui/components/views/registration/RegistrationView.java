/*
 * Hosts the registration and login flow inside one non-cancelable dialog, swapping its content
 * between lazily built choose, login, register, retry and no-subscription views by number through
 * setView. The first view comes from Config and the saved RegistrationInfo, and a failed status is
 * reset when it is read. A second small dialog shows errors; both its cancel and its dismiss reach
 * onDismiss, which either closes the whole flow or clears currentView. While shown, the object
 * listens to Manager size changes and redraws the dialog; popScreen and quietDismiss stop that
 * listening. Static helpers decide from Config and AccountMediator whether registration is
 * required.
 */
package com.ralnotor.reader.ui.components.views.registration;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnotor.reader.R;
import com.ralnotor.reader.listeners.SizeChangeListener;
import com.ralnotor.reader.mediators.AccountMediator;
import com.ralnotor.reader.messaging.PushMessageConnection;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;

import java.util.concurrent.Semaphore;

public class RegistrationView implements SizeChangeListener, DialogInterface.OnDismissListener
{
	private static final int VIEW_CHOOSE = 1;
	static final int VIEW_LOGIN = 2;
	static final int VIEW_REGISTER = 3;
	public static final int VIEW_LOGIN_RETRY = 4;
	static final int VIEW_REGISTER_RETRY = 5;
	static final int VIEW_NO_SUBSCRIPTION = 6;
	/**
	 * Process-wide flag shared by every instance, read and written only through the static
	 * accessors below.
	 */
	private static boolean registrationError;

	static final boolean VALIDATION_VALID = true;
	static final boolean VALIDATION_INVALID = false;
	
	private boolean visible;
	/**
	 * Holds the value passed to the last popScreen call, exposed through isValidationInfo.
	 */
	private boolean validationInfo;
	/**
	 * -1 means no content has been chosen yet; setView skips any number equal to this one, so
	 * resetting it to -1 forces the next setView to rebuild.
	 */
	private int currentView = -1;
	/**
	 * One-shot flag: the next onDismiss reports failure to the registration listener and then
	 * clears it.
	 */
	private boolean notifyErrorListener;
	
	private final RegistrationInfo regInfo;
	private final Semaphore sync;
	private final Context mContext;
	private final Dialog dialog;
	
	private RegistrationListener registrationListener;
	
	private View selectedView;
	private ChooseView chooseView;
	private LoginView loginView;
	private RegisterView registerView;
	
	private LoginRetryView loginRetryView;
	private NoSubscriptionView noSubscriptionView;
	private RegistrationRetryView registerRetryView;
	private RegistrationInformationDialog regInformation;
	
	
	
	public static interface RegistrationListener
	{
		public void onRegistrationSuccessful();
		public void onRegistrationFailed();
	}
	/**
	 * Small error popup with a text field and an OK button; cancelling forwards to the outer
	 * onDismiss, and getRegInformation also attaches the outer class as its dismiss listener.
	 */
	protected class RegistrationInformationDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {
		private final Button okButton;
		private TextView textField;
		/**
		 * Set by callers so that when this popup goes away the outer onDismiss closes the whole
		 * registration dialog.
		 */
		private boolean error;

		public RegistrationInformationDialog()
		{
			super(mContext);
			okButton=new Button(mContext);
			okButton.setText("OK");
			okButton.setOnClickListener(this);
			LinearLayout topLayout = new LinearLayout(mContext);
			topLayout.setOrientation(LinearLayout.VERTICAL);
			topLayout.addView(getRichTextField());
			topLayout.addView(okButton);
			setTitle("Error");
			topLayout.setPadding(10, 10, 10, 10);
			setContentView(topLayout);
			this.setOnCancelListener(this);
		}

		
		@Override
		public void show()
		{
			super.show();
		}
		
		public void setError(boolean error){
			this.error = error;
		}
		
		public boolean isError(){
			return this.error;
		}
		
		@Override
		public void onClick(View v) {
			if(isError()){
				this.dismiss();
			}else{
				this.dismiss();
			}
		}
		
		// Returns the dialog's text field, creating it on first use.
		private TextView getRichTextField(){
			if(textField == null){
				textField = new TextView(mContext);
				textField.setTextColor(Color.WHITE);
			}
			return textField;
		}
		
		
		public void setText(String text){
			getRichTextField().setText(text);
		}


		@Override
		public void onCancel(DialogInterface dialog) {
			RegistrationView.this.onDismiss(dialog);
		}		
	}
	
	public RegistrationView(Context context, DialogInterface.OnDismissListener listener)
	{
		mContext = context;
		sync = new Semaphore(1);
		dialog = new Dialog(context, R.style.ResizableDialog)
		{
			@Override
			public void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
			}
		};
		// With both disabled, neither the back key nor an outside touch closes the flow; within
		// this class it closes through popScreen, quietDismiss or pause.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		// Removes the platform title view when the dialog has one, so no title row is shown above
		// the content.
		View titleView = dialog.findViewById(android.R.id.title);
        if(titleView != null) {
            ViewGroup parent = (ViewGroup) titleView.getParent();
            parent.removeView(titleView);
        }
		if(listener != null)
			dialog.setOnDismissListener(listener);
		// regInfo must exist before setView runs, because the login and register views are built
		// with it.
		regInfo = new RegistrationInfo();
		setView(getStartingView());
	}
	
	public void addInfo()
	{
		getChooseView().addInfo();
	}
	
	// Checks if given dialog is the registration dialog or not
	public boolean isRegisterDialog(DialogInterface dialog)
	{
		if(RegistrationView.this.dialog == dialog)
			return true;
		else
			return false;	
	}
	
	// Decides which registration view should be displayed first in the
	// registration dialog
	private int getStartingView()
	{
		int retval;
		// When Config disables registration the flow opens on the login view, and regInfo is not
		// loaded.
		if(Config.isRegistration())
		{
			regInfo.load();
			// A failed registration reopens the register view; the status is reset to NONE and
			// saved first, so a later call falls through to VIEW_CHOOSE.
			if(regInfo.status == RegistrationInfo.STATUS_REGISTRATION_FAILED)
			{
					// finish registration
					regInfo.status = RegistrationInfo.STATUS_NONE;
					regInfo.save();
					retval = VIEW_REGISTER;
			}
			else if(regInfo.status == RegistrationInfo.STATUS_LOGIN_FAILED)
			{
					regInfo.status = RegistrationInfo.STATUS_NONE;
					regInfo.save();
					retval = VIEW_LOGIN;
			}
			else
				retval = VIEW_CHOOSE;
		}
		else
			retval = VIEW_LOGIN;
		return retval;
	}
	
	void popScreen(boolean dialogInfo)
	{
		try
		{
			// Blocks until the single permit is free, then hands it straight back; an interrupt
			// skips the wait and the dismissal still goes ahead.
			sync.acquire();
			sync.release();
		}
		catch(InterruptedException e)
		{
		}
		validationInfo = dialogInfo;
		visible = false;
		Manager.getInstance().removeSizeChangeListener(this);
		dialog.dismiss();
	}
	
	public void show(RegistrationListener listener)
	{
		// Does nothing once Config has raised its error alert, so the flow does not open on top of
		// it.
		if(!Config.isError())
		{
			Manager.getInstance().addSizeChangeListener(this);
			registrationListener = listener;
			visible = true;
			dialog.show();
		}
	}
	
	public void show()
	{
		show(null);
	}
	
	// Dismisses the dialog quietly. Returns the current view, or -1 if the
	// dialog was not visible.
	public int quietDismiss()
	{
		if(visible)
		{
			// Clearing the dismiss listener keeps the listener given to the constructor from
			// firing; nothing here attaches it again.
			dialog.setOnDismissListener(null);
			Manager.getInstance().removeSizeChangeListener(this);
			dialog.dismiss();
			visible = false;
			pause();
			// Callers can pass this number back to setView to reopen on the same screen.
			return currentView;
		}
		else
			return -1;
	}
	
	private ChooseView getChooseView()
	{
		if(chooseView == null)
			chooseView = new ChooseView(mContext, this);
		return chooseView;
	}
	
	public LoginView getLoginView()
	{
		if(loginView == null)
		{
			loginView = new LoginView(mContext, regInfo, this);
		}
		return loginView;
	}
	
	private LoginRetryView getLoginRetryView()
	{
		if(loginRetryView == null)
		{
			loginRetryView = new LoginRetryView(mContext, this);
		}
		return loginRetryView;
	}
	
	private RegistrationRetryView getRegisterRetryView()
	{
		if(registerRetryView == null)
		{
			registerRetryView = new RegistrationRetryView(mContext, this);
		}
		return registerRetryView;
	}
	
	private NoSubscriptionView getNoSubscriptionView()
	{
		if(noSubscriptionView == null)
		{
			noSubscriptionView = new NoSubscriptionView(mContext, this);
		}
		return noSubscriptionView;
	}
	
	private RegisterView getRegisterView()
	{
		if(registerView == null)
		{
			// The subclass is picked once from the reader config; since the view is cached, a
			// later change to registration_type has no effect. A missing key reads as an empty
			// string and selects the base class.
			String registrationType = Config.getString("reader", "account.registration_type");
			if(registrationType.equals("MPR"))
				registerView = new MPRRegistrationView(mContext, regInfo, this);
			else if(registrationType.equals("Mylan"))
				registerView = new MylanRegistrationView(mContext, regInfo, this);
			else
				registerView = new RegisterView(mContext, regInfo, this);
		}
		return registerView;
	}
	
	public void setView(int view)
	{
		// A negative number recomputes the starting view, which can also reset and save a failed
		// status in regInfo.
		if(view < 0)
			view = getStartingView();
		if(view != currentView)
		{
			try
			{
				selectedView = null;
				switch(view)
				{
					// Only the login, choose and register views record an analytics event.
					case VIEW_LOGIN:
						AnalyticsQueue.put("login.view", null);
						selectedView = getLoginView();
						break;
					case VIEW_CHOOSE:
						AnalyticsQueue.put("login_or_register.view", null);
						selectedView = getChooseView();
						break;
					case VIEW_REGISTER:
						AnalyticsQueue.put("register.view", null);
						selectedView = getRegisterView();
						break;
					case VIEW_LOGIN_RETRY:
						selectedView = getLoginRetryView();
						break;
					case VIEW_REGISTER_RETRY:
						selectedView = getRegisterRetryView();
						break;
					case VIEW_NO_SUBSCRIPTION:
						selectedView = getNoSubscriptionView();
						break;
				}
				// A number with no matching case still becomes currentView while selectedView
				// stays null, so the dialog content is left unchanged.
				currentView = view;
			}
			catch(Throwable t)
			{
				t.printStackTrace();				
			}
			try{
				if(selectedView != null)
				{
					selectedView.setPadding(10, 10, 10, 10);
					// Each cached view keeps the ScrollView it was first wrapped in, so going back
					// to it reuses that wrapper instead of adding the view to a second parent.
					ScrollView layout = (ScrollView)selectedView.getParent();
					if(layout == null)
					{
						layout = new ScrollView(mContext);
						layout.addView(selectedView);
					}
					dialog.setContentView(layout);
				}
			}catch(Exception e){
				RALNOTORLogger.e("REGISTER", "Error", e);
			}
		}
	}
	
	public boolean isValidationInfo()
	{
		return validationInfo;
	}
	
	// Returns the custom dialog that will display registration information and
	// errors
	public RegistrationInformationDialog getRegInformation()
	{
		if(regInformation == null)
		{
			regInformation = new RegistrationInformationDialog();
			regInformation.setOnDismissListener(this);
		}
		return regInformation;
	}
	
	public void pause()
	{
		// Closes the error popup too; its dismissal also runs onDismiss.
		getRegInformation().dismiss();
		dialog.dismiss();
	}
	
	void notifyRegistrationListener(boolean success)
	{
		// Failures are not reported here; they go out through onDismiss when notifyErrorListener
		// is set. On success, push downloads start before the listener is told.
		if(registrationListener != null && success)
			{
			PushMessageConnection.getInstance().startDownload();
			registrationListener.onRegistrationSuccessful();
			}
	}
	
	public static boolean isRegistrationRequired()
	{
		// indexOf must be above 0, so the type needs text before Subscription: Free Subscription
		// gives 5 and qualifies, while a type of just Subscription gives 0 and does not.
		if(Config.getString("reader", "type").indexOf("Subscription") > 0 && AccountMediator.getRegistrationInfo() == null)
			return true;
		else
			return false;
	}
	
	public static boolean isRegistrationRequiredForStartup()
	{
		String type = Config.getString("reader", "type");
		// Free never needs it; Direct distribution or a Free Subscription type needs it only while
		// AccountMediator has no registration info; every other case returns false.
		if(type.equals("Free"))
		{
			return false;
		}
		else if(Config.getString("reader", "distribution").equals("Direct"))
		{
			if(AccountMediator.getRegistrationInfo() == null)
				return true;
			else
				return false;
		}
		else if(type.equals("Free Subscription"))
		{
			if(AccountMediator.getRegistrationInfo() == null)
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	public static boolean isRegistrationError()
	{
		return registrationError;
	}
	
	public static void setRegistrationError(boolean error)
	{
		registrationError = error;
	}

	public void sizeChanged(int width, int height)
	{
		// Hiding and reshowing makes the dialog lay out again for the new size, and this happens
		// only while the flow is open and on screen.
		if(visible)
			if(dialog.isShowing())
			{
				dialog.hide();
				dialog.show();
			}
	}
	
	public void buttonSizeChanged(int height)
	{
	}
	
	public void setNotifyErrorListener(boolean notify)
	{
		notifyErrorListener = notify;
	}
	
	public void onDismiss(DialogInterface dialog) {
		if(RegistrationView.this.notifyErrorListener)
		{	
		    if(registrationListener != null)
			   registrationListener.onRegistrationFailed();
		   RegistrationView.this.notifyErrorListener=false;
		}
		// When the error popup was flagged, its closing ends the whole flow with validationInfo
		// true; otherwise currentView is cleared so the next setView rebuilds even for the same
		// view number.
		if(this.getRegInformation().isError()){
			this.popScreen(true);
			this.getRegInformation().setError(false);
		}else{
			currentView = -1;
		}
	}
}

// The phone's part of the host: Robolectric stands in for the device. It launches the app as
// Android does, lets the main looper and the app's threads run, does what a person does on a phone
// and reads back what the screen shows. Used by the start program (Start) and by the tests.
package com.ralnotor.reader.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.urbanairship.push.PushManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Holds the app's back stack, with the shown activity at the head of the deque. screen() drains
 * the sent-out intents and the new toasts, so each is printed once.
 */
public class Phone {

	/** One activity on the phone's back stack, with who started it for a result. */
	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final int requestCode;

		Screen(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	private final Deque<Screen> stack = new ArrayDeque<Screen>();
	private final List<String> outside = new ArrayList<String>();
	private final Map<WebView, Object> pages = new WeakHashMap<WebView, Object>();
	private int toastsSeen;

	/** Launches the app from its launcher entry, with extras or data a caller adds to the intent. */
	public static Phone launch(Intent intent) {
		Phone phone = new Phone();
		phone.start(intent);
		return phone;
	}

	public static Intent launcherIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), "com.ralnotor.reader.splint.Reader"));
		return intent;
	}

	/**
	 * Starts the app with that intent, as its icon or a link does; the app keeps its data. A running
	 * app just comes to the front.
	 */
	public void start(Intent intent) {
		if (activity() != null && !activity().isFinishing()) {
			return;
		}
		stack.clear();
		// The phone's storage: 4 GB, half of it free (Robolectric's default is none).
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		stack.push(new Screen(Robolectric.buildActivity(activityClass(intent), intent).setup(), -1));
		settle();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity activity() {
		return stack.isEmpty() ? null : stack.peek().controller.get();
	}

	/** Runs the main looper, its delayed messages and the app's own threads until all is quiet. */
	public void settle() {
		settle(8000);
	}

	/**
	 * Stops after 6 quiet rounds in a row, or once maxMillis of wall time has passed. Each round
	 * moves the looper's clock 250 ms and sleeps 50 ms, so even an idle app settles only after
	 * about 1.5 s of looper time and 300 ms of real time.
	 */
	public void settle(long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		int quiet = 0;
		while (System.currentTimeMillis() < end && quiet < 6) {
			shadowOf(Looper.getMainLooper()).idle();
			// The non-short-circuit | runs all three checks each round, so activities are followed
			// and pages reported even when an earlier check already found work.
			boolean busy = followActivities() | loadPages() | appThreadRunning();
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				busy = true;
			}
			// Moving the clock lets postDelayed messages and timers due within 250 ms fire, and
			// the sleep gives the app's own threads real time to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
			// Any busy round starts the count of quiet rounds again.
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** When each of the app's threads was first seen paused (not running). */
	private static final Map<Thread, Long> threadsSeen = new WeakHashMap<Thread, Long>();

	/**
	 * One of the app's threads (unnamed, so "Thread-N") is running, e.g. reading a server's answer,
	 * or was first seen paused less than a second ago: a download first pauses (500 ms), while a
	 * poller or a waiting thread pauses for good.
	 */
	private static boolean appThreadRunning() {
		long now = System.currentTimeMillis();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Thread-") && (t.getState() == Thread.State.RUNNABLE
					|| now - threadsSeen.computeIfAbsent(t, seen -> now) < 1000)) {
				return true;
			}
		}
		return false;
	}

	/** Starts the app's own activities that were asked for, and returns results of finished ones. */
	private boolean followActivities() {
		boolean changed = false;
		Activity top = activity();
		if (top == null) {
			return false;
		}
		ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
		// Every start is logged in both lists: take it from both, so it is followed once.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (started != null) {
			changed = true;
			ComponentName component = started.getComponent();
			// An intent for the shown activity's own class goes to it through newIntent instead of
			// pushing a second copy.
			if (component != null && component.getClassName().equals(top.getClass().getName())) {
				stack.peek().controller.newIntent(started);
			}
			else if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				stack.peek().controller.pause().stop();
				stack.push(new Screen(Robolectric.buildActivity(activityClass(started), started).setup(), forResult != null ? forResult.requestCode : -1));
			}
			else {
				// Implicit intents have no component and end up here, as the action and the data
				// string joined by a space. A missing part prints as "null".
				outside.add(started.getAction() + " " + started.getDataString());
			}
		}
		// Pops at most one finished screen per call, and settle keeps calling. The result reaches
		// the caller before it restarts and resumes. onActivityResult is protected, hence the
		// reflection.
		if (stack.size() > 1 && activity().isFinishing()) {
			changed = true;
			Screen done = stack.pop();
			Activity finished = done.controller.get();
			done.controller.pause().stop().destroy();
			Screen caller = stack.peek();
			// Only screens started for a result have a request code of 0 or more. A code of -1
			// means nobody waits for a result.
			if (done.requestCode >= 0) {
				try {
					Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					result.setAccessible(true);
					result.invoke(caller.controller.get(), done.requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			caller.controller.restart().resume();
		}
		else if (stack.size() == 1 && activity().isFinishing() && !activity().isDestroyed()) {
			// The app's last screen closed: Android ends the activity and takes its window away.
			changed = true;
			// The isDestroyed check keeps this from running again in every later round, which
			// would keep settle busy.
			stack.peek().controller.pause().stop().destroy();
		}
		return changed;
	}

	/**
	 * Robolectric's WebView renders nothing: for each page given to a shown WebView, tell the
	 * page's clients it has loaded, as a real WebView does once it has drawn it.
	 */
	private boolean loadPages() {
		boolean loaded = false;
		for (View root : windows()) {
			for (WebView web : webViews(root, new ArrayList<WebView>())) {
				ShadowWebView shadow = shadowOf(web);
				// A page is compared with the last one reported by reference, not by equals, so
				// every new load object counts as a new page.
				Object page = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL() : shadow.getLastLoadedUrl();
				if (page != null && pages.get(web) != page) {
					pages.put(web, page);
					if (shadow.getWebChromeClient() != null) {
						shadow.getWebChromeClient().onProgressChanged(web, 100);
					}
					if (shadow.getWebViewClient() != null) {
						shadow.getWebViewClient().onPageFinished(web, web.getUrl());
					}
					loaded = true;
				}
			}
		}
		return loaded;
	}

	/**
	 * Depth first. A WebView's own children are not searched.
	 */
	private static List<WebView> webViews(View v, List<WebView> found) {
		if (v instanceof WebView) {
			found.add((WebView) v);
		}
		else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				webViews(((ViewGroup) v).getChildAt(i), found);
			}
		}
		return found;
	}

	/** Web pages, mail and other apps' intents the app sent out of itself, oldest first. */
	public List<String> outsideIntents() {
		return outside;
	}

	/** Root views of every window shown (activity, dialogs, popups), bottom first. */
	@SuppressWarnings("unchecked")
	public static List<View> windows() {
		try {
			// WindowManagerGlobal is hidden, so its mViews list is read by reflection. The copy
			// lets windows open or close while the list is walked.
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Object instance = global.getMethod("getInstance").invoke(null);
			Field views = global.getDeclaredField("mViews");
			views.setAccessible(true);
			List<View> shown = new ArrayList<View>();
			for (View v : new ArrayList<View>((List<View>) views.get(instance))) {
				if (v.getVisibility() == View.VISIBLE && v.isAttachedToWindow()) {
					shown.add(v);
				}
			}
			return shown;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the screen shows: each window's visible texts, the HTML of shown pages, new toasts. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		for (View root : windows()) {
			View content = root.findViewById(android.R.id.content);
			// The window is titled by its content's first child, usually the activity's layout or
			// the dialog's view. Without such a child, the root's class is used.
			View shown = content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0 ? ((ViewGroup) content).getChildAt(0) : root;
			out.append("== window ").append(shown.getClass().getSimpleName()).append('\n');
			describe(root, out);
		}
		while (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen++;
			out.append("== toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		for (String intent : outside) {
			out.append("== sent out: ").append(intent).append('\n');
		}
		// Drained here, so outsideIntents() returns only what has not yet been printed.
		outside.clear();
		return out.toString();
	}

	private static void describe(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof WebView) {
			ShadowWebView web = shadowOf((WebView) v);
			ShadowWebView.LoadDataWithBaseURL data = web.getLastLoadDataWithBaseURL();
			if (data != null && (web.getLastLoadedUrl() == null || data.data != null)) {
				// Only the HTML from "<body" on is printed. Without a body tag, the whole string
				// is printed.
				int body = data.data.indexOf("<body");
				out.append("[page] ").append(body < 0 ? data.data : data.data.substring(body)).append('\n');
				// The cast holds only while ScriptedWebView is the shadow Robolectric uses for
				// WebView.
				for (String script : ((ScriptedWebView) web).scripts) {
					out.append("[script] ").append(script).append('\n');
				}
			}
			else if (web.getLastLoadedUrl() != null) {
				out.append("[page url] ").append(web.getLastLoadedUrl()).append('\n');
			}
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().toString();
			if (v instanceof EditText) {
				out.append("[field").append(t.getHint() != null ? " " + t.getHint() : "").append("] ").append(text).append('\n');
			}
			else if (v instanceof CompoundButton) {
				out.append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ").append(label(v)).append('\n');
			}
			else if (text.trim().length() > 0 && !labelsBox(v)) {
				// A TextView inside a Spinner is the choice the drop-down shows.
				out.append(v.getParent() instanceof Spinner ? "[drop-down] " : v.isClickable() ? "[button] " : "").append(text).append('\n');
			}
		}
		else if (v instanceof ImageView && v.isClickable() && label(v) != null) {
			out.append("[button] ").append(label(v)).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				describe(g.getChildAt(i), out);
			}
		}
	}

	/** The shown web page of the topmost window, or null. */
	public WebView page() {
		List<View> roots = windows();
		for (int i = roots.size() - 1; i >= 0; i--) {
			WebView web = find(roots.get(i), WebView.class, null);
			if (web != null) {
				return web;
			}
		}
		return null;
	}

	public String pageHtml() {
		WebView web = page();
		if (web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null) {
			return null;
		}
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Taps the topmost view within reach whose text (or content description) is the given text,
	 * scrolling a window's list to it first, as a person does to reach a choice further down.
	 */
	public boolean tap(String text) {
		// Only windows from the topmost dialog up are searched, topmost first.
		List<View> roots = reachable();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = find(roots.get(i), View.class, text);
			AbsListView list = v == null ? find(roots.get(i), AbsListView.class, null) : null;
			// A list item is matched by its toString(). After the selection, settle binds its row,
			// so the view search can find it.
			for (int p = 0; v == null && list != null && p < list.getCount(); p++) {
				if (text.equals(String.valueOf(list.getItemAtPosition(p)))) {
					list.setSelection(p);
					settle();
					v = find(roots.get(i), View.class, text);
				}
			}
			if (v != null) {
				click(v);
				settle();
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks up from the tapped view. A Spinner opens, an AdapterView gets an item click with the
	 * row's position, and otherwise the first clickable view gets the click. A disabled view
	 * ignores the tap.
	 */
	private static void click(View v) {
		if (!v.isEnabled()) {
			return;
		}
		for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
			View parent = (View) child.getParent();
			if (parent instanceof Spinner) {
				// A drop-down opens its choices.
				parent.performClick();
				return;
			}
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				return;
			}
			// && binds first: either the ancestor is clickable, or the tapped view itself has a
			// click listener.
			if (child.isClickable() || child == v && v.hasOnClickListeners()) {
				child.performClick();
				return;
			}
		}
		v.performClick();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> type, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (type.isInstance(v) && (text == null || text.equals(label(v)))) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				T found = find(g.getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Order: a field's hint, the text beside an empty check box, the view's own trimmed text, a
	 * picture's resource name, then the content description. Texts are trimmed, so tap needs
	 * trimmed text.
	 */
	private static String label(View v) {
		if (v instanceof EditText && ((EditText) v).getHint() != null) {
			return ((EditText) v).getHint().toString();
		}
		if (labelBeside(v) != null) {
			return labelBeside(v).getText().toString().trim();
		}
		if (v instanceof TextView && !labelsBox(v)) {
			return ((TextView) v).getText().toString().trim();
		}
		if (v.getContentDescription() == null && v instanceof ImageView) {
			// A picture button without a description is named by its picture: "@" and the
			// drawable's resource name.
			ImageView image = (ImageView) v;
			int id = image.getDrawable() != null ? shadowOf(image.getDrawable()).getCreatedFromResId()
					: image.getBackground() != null ? shadowOf(image.getBackground()).getCreatedFromResId() : 0;
			// An id of 0 means the drawable was not made from a resource, so the button has no
			// name.
			return id <= 0 ? null : "@" + v.getResources().getResourceEntryName(id);
		}
		return v.getContentDescription() == null ? null : v.getContentDescription().toString();
	}

	/** A check box without text is named by the text beside it in its row; null if it has none. */
	private static TextView labelBeside(View v) {
		if (!(v instanceof CompoundButton) || ((TextView) v).length() > 0 || !(v.getParent() instanceof ViewGroup)) {
			return null;
		}
		ViewGroup row = (ViewGroup) v.getParent();
		for (int i = 0; i < row.getChildCount(); i++) {
			if (row.getChildAt(i) instanceof TextView && !(row.getChildAt(i) instanceof CompoundButton)) {
				return (TextView) row.getChildAt(i);
			}
		}
		return null;
	}

	/** Whether this text names a check box beside it, so that it is shown and tapped as the box. */
	private static boolean labelsBox(View v) {
		if (v.getParent() instanceof ViewGroup) {
			ViewGroup row = (ViewGroup) v.getParent();
			for (int i = 0; i < row.getChildCount(); i++) {
				if (labelBeside(row.getChildAt(i)) == v) {
					return true;
				}
			}
		}
		return false;
	}

	/** Taps a link in the shown page: the page's WebViewClient gets the URL, as WebView does. */
	public boolean link(String url) {
		WebView web = page();
		// Needs a shown page with a WebViewClient. Returns true when the app handles the URL
		// itself.
		boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		settle();
		return handled;
	}

	/** Calls a method of a JavaScript bridge of the shown page, as the page's script would. */
	public Object js(String bridge, String method, String... args) {
		Object target = shadowOf(page()).getJavascriptInterface(bridge);
		try {
			for (Method m : target.getClass().getMethods()) {
				// The first public method with that name and argument count is called. An int
				// parameter gets e.g. "3" as 3, a boolean gets "true" as true, and anything else
				// gets the string.
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					Object[] values = new Object[args.length];
					for (int i = 0; i < args.length; i++) {
						Class<?> p = m.getParameterTypes()[i];
						values[i] = p == int.class ? Integer.valueOf(args[i]) : p == boolean.class ? Boolean.valueOf(args[i]) : args[i];
					}
					m.setAccessible(true);
					Object result = m.invoke(target, values);
					settle();
					return result;
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException("no " + bridge + "." + method + " with " + args.length + " arguments");
	}

	/** Types into the field with that hint (else that text), or into the focused (else the first) field. */
	public void type(String field, String text) {
		List<View> roots = reachable();
		EditText edit = null;
		for (int i = roots.size() - 1; i >= 0 && edit == null; i--) {
			// With no field given, each window's focused field is used, else its first field.
			// Needs a matching field in a reachable window.
			edit = field != null ? find(roots.get(i), EditText.class, field) : focusedField(roots.get(i));
		}
		edit.requestFocus();
		edit.setText(text);
		// The cursor goes after the text, as after typing.
		edit.setSelection(text.length());
		settle();
	}

	private static EditText focusedField(View root) {
		View focus = root.findFocus();
		return focus instanceof EditText ? (EditText) focus : find(root, EditText.class, null);
	}

	public void back() {
		key(KeyEvent.KEYCODE_BACK);
	}

	public void search() {
		key(KeyEvent.KEYCODE_SEARCH);
	}

	/** The topmost window, which gets hardware keys and the menu key: a dialog if one shows, else the activity. */
	private Window.Callback top() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				return dialogs.get(i);
			}
		}
		return activity();
	}

	/** The windows a person can reach: a dialog that shows and those above it, else all. */
	private List<View> reachable() {
		List<View> roots = windows();
		Window.Callback top = top();
		// indexOf gives -1 when the dialog's decor is not among the windows, and then all windows
		// count.
		int bottom = top instanceof Dialog ? roots.indexOf(((Dialog) top).getWindow().getDecorView()) : 0;
		return roots.subList(Math.max(0, bottom), roots.size());
	}

	private void key(int code) {
		// A full press sends DOWN and then UP. top() is asked again for UP, so if the DOWN opened
		// or closed a dialog, the UP goes to the new top.
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		settle();
	}

	/** The options menu's item titles, as the menu key shows them. */
	public List<String> menu() {
		List<String> titles = new ArrayList<String>();
		Menu menu = optionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				titles.add(menu.getItem(i).getTitle().toString());
			}
		}
		return titles;
	}

	public boolean menu(String title) {
		Menu menu = optionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				boolean done = top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				settle();
				return done;
			}
		}
		return false;
	}

	/** The menu the topmost window fills when the menu key is pressed (Reader does not call super, so no shadow sees it). */
	private Menu optionsMenu() {
		// A new menu on every call, so onPreparePanel shows the app's current items.
		Menu menu = new RoboMenu(activity());
		top().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		top().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** The push service delivers a notification for that message, and the person opens it. */
	public void push(String messageId) {
		// Settling between the two lets the received push be handled before the notification is
		// opened.
		PushManager.shared().deliverPush(messageId, "New message", null);
		settle();
		PushManager.shared().openNotification(messageId, "New message", null);
		settle();
	}

	/** Saves the topmost windows, drawn over each other, as a PNG. */
	public void png(File file) {
		View base = activity().getWindow().getDecorView();
		// The canvas takes the activity's size, at least 1x1. Other windows are centred: a 600x400
		// dialog on 1080x1920 is drawn at (240, 760).
		int w = Math.max(base.getWidth(), 1);
		int h = Math.max(base.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View root : windows()) {
			canvas.save();
			if (root != base) {
				canvas.translate(Math.max(0, (w - root.getWidth()) / 2), Math.max(0, (h - root.getHeight()) / 2));
			}
			root.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

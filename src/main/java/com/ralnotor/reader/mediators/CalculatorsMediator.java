/*
 * Runs calculator nodes inside a JavaScript-enabled web view with a button bar above it.
 * lowLevelJump accepts only vertices of type "calculator", resets per-page state and loads either
 * HTML passed in the link or the model's generated page. Links clicked in the page are
 * intercepted: "date_N" opens a date picker whose choice is written back into the page, and other
 * URLs become jumps. The page reaches Java through the "calc" interface, whose calculate call
 * leads to execute, which validates input and then shows an error, jumps to a report or calculates
 * in place. Focus and the soft keyboard are requested only once the page has finished loading and
 * the view is attached.
 */
package com.ralnotor.reader.mediators;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ralnotor.reader.models.CalculatorModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.Base64;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.utils.omnitures.ReaderEnvironment;
import com.ralnotor.reader.views.CalculatorBar;
import com.ralnotor.reader.views.Dialog;
import com.ralnotor.reader.views.RALNOTORWebView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalculatorsMediator extends Mediator implements
		View.OnClickListener {
	private final Manager manager;
	private final CGDB database;
	private final CalculatorModel calculator;
	private CalculatorBar calculatorBar;
	private ViewPosition calculatorBarPosition;
	private WebView htmlView;
	private TextView textView;
	private Dialog dialog;
	/**
	 * Chosen date per input id in milliseconds, used to preset the picker; it is cleared on every
	 * jump.
	 */
	private final HashMap<Integer, Long> dates;
	private Handler handler;
	/**
	 * loaded and attached together decide when setFocus may act, since the two events can happen
	 * in either order.
	 */
	private boolean loaded;
	private boolean attached;
	/**
	 * Set at the end of each successful jump; execute and onClick read its id, so they need a
	 * prior jump.
	 */
	private JumpLink lastLink;

	public CalculatorsMediator(Manager manager, CGDB db) {
		this.manager = manager;
		this.database = db;
		this.calculator = new CalculatorModel(db);
		this.dates = new HashMap<Integer, Long>();
	}

	@Override
	public void init() {
		contextReset();
	}

	/**
	 * The handler is created on the thread that performs the jump and is shared with the model and
	 * the date callback.
	 */
	private void reset() {
		if (handler == null) {
			handler = new Handler();
		}
		calculator.setHandler(handler);
		loaded = false;
		dates.clear();
	}

	@Override
	public boolean lowLevelJump(JumpLink link, JumpState jumpState) {
		int id = link.getId();
		if (!checkLink(link)) {
			return false;
		}
		reset();
		jumpState.handled = true;
		getHTMLView().clearView();
		// A first string parameter is treated as ready-made HTML, which skips the model and the
		// bar.
		if (link.getStringAt(0) != null) {
			getHTMLView().loadDataWithBaseURL("", link.getStringAt(0),
					"text/html", "UTF-8", "");
			manager.setView(getHTMLView(), ViewPosition.EXPAND);
		} else {
			// The model must be loaded for this id before its flags can enable or disable the bar
			// buttons.
			calculator.setParameters(id, getHTMLView());
			getCalculatorBar().setCalculateEnabled(calculator.isCalculated());
			getCalculatorBar().setInfoEnabled(calculator.getInfo() != null);
			getCalculatorBar().setRangeEnabled(
					calculator.getReferenceRange() != null);
			manager.setView(getCalculatorBarPosition());
			getHTMLView().loadDataWithBaseURL("", calculator.getHTML(),
					"text/html", "UTF-8", "");
		}
		manager.setView(getHTMLView(), ViewPosition.EXPAND);

		ReaderEnvironment.updateVertexParams(link.getId());
		AnalyticsQueue.put("calculator.view", createParamMap(id));

		manager.setHistoryName(calculator.getCalculatorTitle());

		lastLink = link;

		return true;
	}

	private boolean checkLink(JumpLink link) {
		int id = link.getId();
		if (id <= 0 || id > database.getVertexCount())
			return false;
		CGCursor cursor = new CGCursor(database, id);
		if (!cursor.getVertex().getVertexType()
				.equalsIgnoreCase("calculator"))
			return false;
		return true;
	}

	private CalculatorBar getCalculatorBar() {
		if (calculatorBar == null) {
			calculatorBar = new CalculatorBar(manager.getContext(), this);
		}
		return calculatorBar;
	}

	private ViewPosition getCalculatorBarPosition() {
		if (calculatorBarPosition == null) {
			calculatorBarPosition = new ViewPosition(getCalculatorBar(),
					ViewPosition.TOP, 1);
		}
		return calculatorBarPosition;
	}

	@Override
	public void postLowLevelJump() {
	}

	@Override
	public void contextReset() {
		calculatorBar = null;
		calculatorBarPosition = null;
		htmlView = null;
		textView = null;
		dialog = null;
		handler = null;
	}

	/**
	 * Built once per context. Its overrides track whether the view is attached, and its clients
	 * intercept link clicks and record when loading has finished.
	 */
	private WebView getHTMLView() {
		if (htmlView == null) {
			htmlView = new RALNOTORWebView(manager.getContext()) {
				@Override
				protected void onAttachedToWindow() {
					super.onAttachedToWindow();
					attached = true;
					setFocus();
				}

				@Override
				protected void onDetachedFromWindow() {
					super.onDetachedFromWindow();
					attached = false;
				}
			};

			htmlView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			htmlView.setFocusableInTouchMode(true);
			htmlView.requestFocusFromTouch();
			htmlView.getSettings().setJavaScriptEnabled(true);
			htmlView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// The prefix is optional; after stripping, "42#sec" yields id 42 with selector
					// "sec", while "42" leaves the selector null and appends nothing.
					final String LINK_PREFIX = "id://reader.example/";
					if (url.startsWith(LINK_PREFIX)) {
						url = url.substring(LINK_PREFIX.length());
					}
					Matcher dateMatcher = Pattern.compile("date_(\\d+)")
							.matcher(url);
					// Only an exact "date_" followed by digits opens the picker; the digits name
					// both the saved-date key and the "input_" element to fill.
					if (dateMatcher.matches()) {
						final int id = Integer.parseInt(dateMatcher.group(1));
						Calendar cal = Calendar.getInstance();
						if (dates.containsKey(id)) {
							Long date = dates.get(id);
							if (date != null) {
								cal.setTimeInMillis(date);
							}
						}
						DatePickerDialog dateDialog = new DatePickerDialog(
								manager.getContext(),
								new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker datePicker,
											final int year,
											final int monthOfYear,
											final int dayOfMonth) {
										saveDate(id, year, monthOfYear,
												dayOfMonth);
										handler.post(new Runnable() {
											@Override
											public void run() {
												// The page field receives month, day and four-digit
												// year padded with zeros; a zero-based monthOfYear
												// of 2 with day 5 becomes "03.05." followed by the
												// year.
												getHTMLView()
														.loadUrl(
																"javascript:document.getElementById('input_"
																		+ id
																		+ "').value='"
																		+ String.format(
																				"%02d.%02d.%04d",
																				monthOfYear + 1,
																				dayOfMonth,
																				year)
																		+ "'");
											}
										});
										// A newly picked date makes any shown results stale.
										calculator.hideResults();
									}
								}, cal.get(Calendar.YEAR),
								cal.get(Calendar.MONTH),
								cal.get(Calendar.DAY_OF_MONTH));
						dateDialog.show();
						return true;
					} else {
						try {
							final JumpLink link = new JumpLink(
									CGDB.getInstance());
							if (url.matches("https?://.+")) {
								link.append(5);
								link.append(0);
								link.append(url);
								Manager.getInstance().jump(link);
							} else {
								Pattern pattern = Pattern
										.compile("(\\d+)#?(.+)?");
								Matcher matcher = pattern.matcher(url);
								if (matcher.matches()) {
									link.setId(Integer.parseInt(matcher
											.group(1)));
									String selector = matcher.group(2);
									if (selector != null) {
										link.append(selector);
									}
								} else {
									// Whatever is neither a web URL nor a numeric id is taken as a
									// Base64 serialized link; a decode or parse failure lands in
									// the catch below.
									byte[] data = Base64.decode(url);
									link.setSerialized(data);
								}
								Manager.getInstance().jump(link);
							}
						} catch (Exception e) {
							// Returning false lets the web view handle the URL itself.
							return false;
						}
					}
					return true;
				}

			});
			htmlView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					// Progress 100 marks the page as loaded, which is one of the two conditions
					// setFocus checks.
					if (newProgress == 100) {
						loaded = true;
						setFocus();
					}
				}
			});
			htmlView.addJavascriptInterface(
					new CalculatorJavascriptInterface(), "calc");
		}
		return htmlView;
	}

	/**
	 * Registered under the name "calc", so page scripts call calc.calculate(params) and
	 * calc.hideResults().
	 */
	final private class CalculatorJavascriptInterface {
		public void calculate(String params) {
			execute(params);
		}

		public void hideResults() {
			calculator.hideResults();
		}
	}

	private void saveDate(final int id, final int year, final int month,
			final int day) {
		Calendar cal = Calendar.getInstance();
		// Only the date fields are set, so the stored time of day is whatever the current time
		// was.
		cal.set(year, month, day);
		dates.put(id, cal.getTimeInMillis());
	}

	/**
	 * Synchronized because it is reached from both the attach callback and the progress callback.
	 * The 700 ms delay gives the page time to settle before focus moves to the first element of
	 * the first form and the soft keyboard is requested.
	 */
	private synchronized void setFocus() {
		if (loaded && attached) {
			htmlView.postDelayed(new Runnable() {
				@Override
				public void run() {
					htmlView.requestFocus();
					htmlView.loadUrl("javascript:document.forms[0].elements[0].focus();");
					InputMethodManager inputManager = (InputMethodManager) manager
							.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(htmlView,
							InputMethodManager.SHOW_IMPLICIT);
				}
			}, 700);
		}
	}

	private TextView getTextView() {
		if (textView == null) {
			textView = new TextView(manager.getContext());
			textView.setBackgroundColor(Color.WHITE);
			textView.setPadding(10, 10, 10, 10);
		}
		return textView;
	}

	private Dialog getDialog() {
		if (dialog == null) {
			dialog = new Dialog(manager.getContext());
			dialog.setContentView(getTextView());
			dialog.setCanceledOnTouchOutside(true);
		}
		return dialog;
	}

	/**
	 * A valid calculation with reports becomes a jump to the current node, carrying the report and
	 * the calculator id. Other valid input is calculated in place, and invalid input shows the
	 * model's error message in the shared dialog. The jump and the dialog are posted rather than
	 * run here.
	 */
	private void execute(String gatheredParams) {
		calculator.setParameters(gatheredParams);
		if (calculator.isValid()) {
			if (calculator.hasReports()) {
				final JumpLink link = new JumpLink(database, lastLink.getId());
				link.append(calculator.getReport());
				link.append(calculator.getCalculatorId());
				htmlView.post(new Runnable() {
					@Override
					public void run() {
						manager.jump(link);
					}
				});
			} else {
				calculator.calculate();
			}
		} else {
			manager.getContext().handler.post(new Runnable() {
				@Override
				public void run() {
					Dialog d = getDialog();
					d.setTitle("Error");
					getTextView().setText(calculator.getErrorMessage());
					d.show();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Only views with an Integer tag respond; untagged views are ignored.
		Integer tag = (Integer) v.getTag();
		if (tag != null) {
			switch (tag) {
			case CalculatorBar.BUTTON_CALCULATE:
				AnalyticsQueue.put("calculator.calculate",
						createParamMap(lastLink.getId()));
				// Calculation does not start here. The page's gather() script runs, and the result
				// comes back through the calc interface into execute.
				getHTMLView().loadUrl("javascript:gather()");
				break;
			case CalculatorBar.BUTTON_INFO: {
				AnalyticsQueue.put("calculator.info",
						createParamMap(lastLink.getId()));
				Dialog d = getDialog();
				d.setTitle("Info");
				getTextView()
						.setText(Html.fromHtml(calculator.getInfo()));
				d.show();
				break;
			}
			case CalculatorBar.BUTTON_RANGE: {
				AnalyticsQueue.put("calculator.ref_range",
						createParamMap(lastLink.getId()));
				Dialog d = getDialog();
				d.setTitle("Reference range");
				getTextView().setText(
						Html.fromHtml(calculator.getReferenceRange()));
				d.show();
				break;
			}
			}
		}
	}
}

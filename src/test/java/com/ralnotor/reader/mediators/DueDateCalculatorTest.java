/*
 * Opens the pregnancy due date calculator and picks a date through the date button's dialog. It
 * then posts a first-period date to the calculate handler and checks the due date written back.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class DueDateCalculatorTest extends AppTestCase {

	@Test
	public void dateFieldTakesThePickedDateAndTheDueDateIs280DaysLater() throws Exception {
		launchRegistered();
		phone.link("cgdb://bookmark/CALCULATORS");
		phone.tap("Pregnancy due date");
		String period = first("href='date_(\\d+)'"), due = first("id='field_(\\d+)'><div class='calculator_result_title'>");

		// the date button's link as the web view gives it, resolved against the page's base
		phone.link("id://reader.example/date_" + period);
		assertTrue(phone.tap("OK"));
		// The dialog opens on the current day, so accepting it with OK must fill the field with
		// today's date in month.day.year form.
		String today = new SimpleDateFormat("MM.dd.yyyy").format(new Date());
		assertTrue(phone.screen().contains("[script] document.getElementById('input_" + period + "').value='" + today + "'"));

		// gather() posts the date field as MM.DD.YYYY: 15 Jan 2024 + 280 days = 21 Oct 2024
		phone.js("calc", "calculate", period + "_date=01.15.2024");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("[script] document.getElementById('input_" + due + "').value='10.21.2024'"));
	}

	/**
	 * Returns the first capture group of the regex in the page, failing the test with the regex as
	 * its message when nothing matches.
	 */
	private String first(String regex) {
		Matcher m = Pattern.compile(regex).matcher(phone.pageHtml());
		assertTrue(regex, m.find());
		return m.group(1);
	}
}

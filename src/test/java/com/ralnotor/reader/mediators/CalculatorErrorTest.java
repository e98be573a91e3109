/*
 * Posts faulty input straight to the calculator's calculate handler and checks the error dialog
 * and the scripts that restyle each field. Both an empty field and a value below its lower limit
 * are tried, and in neither case may a result value be written into the page.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class CalculatorErrorTest extends AppTestCase {

	@Test
	public void emptyOrOutOfRangeFieldIsMarkedAndTheErrorShown() throws Exception {
		launchRegistered();
		phone.link("cgdb://bookmark/CALCULATORS");
		phone.tap("Body mass index (BMI)");
		String weight = row("Weight"), height = row("Height");

		// Only Weight is sent, so Height is the empty field; Weight still gets its plain class,
		// which shows that the marks are set field by field.
		phone.js("calc", "calculate", weight + "=70");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Error\nPlease enter a value for Height."));
		assertTrue(screen, screen.contains("[script] document.getElementById('field_" + height + "').className='calculator_field_error'"));
		assertTrue(screen, screen.contains("[script] document.getElementById('field_" + weight + "').className='calculator_field'"));
		assertFalse(screen, screen.contains(".value="));
		phone.back();

		// the limits are kept in base units: 1 kg at least, so 2 lb (0.91 kg) is too low
		phone.js("calc", "calculate", weight + "=2&" + weight + "_units=1&" + height + "=1.75");
		screen = phone.screen();
		assertTrue(screen, screen.contains("Error\nWeight cannot be lower than"));
		assertTrue(screen, screen.contains("[script] document.getElementById('field_" + weight + "').className='calculator_field_error'"));
		assertFalse(screen, screen.contains(".value="));
	}

	/** The id of the calculator's row with that title. */
	private String row(String title) {
		// Returns the digits of the first field id whose title div reads the given title and a
		// colon, failing the test when none matches.
		Matcher m = Pattern.compile("id='field_(\\d+)'><div class='calculator_\\w+_title'>" + title + ":").matcher(phone.pageHtml());
		assertTrue(title, m.find());
		return m.group(1);
	}
}

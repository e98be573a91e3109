/*
 * Walks the BMI calculator through its Info and reference range dialogs and its Calculate button,
 * which only asks the page to run gather(). It then posts two results straight to the calculate
 * handler, one in kilograms and metres and one in pounds and centimetres. Rows are located by
 * their titles, so the test does not depend on fixed field ids.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class CalculatorsMediatorTest extends AppTestCase {

	@Test
	public void bodyMassIndexIsWeightOverHeightSquaredInTheChosenUnits() throws Exception {
		launchRegistered();
		phone.link("cgdb://bookmark/CALCULATORS");
		phone.tap("Body mass index (BMI)");
		// The BMI row's id is needed to check that the result is written into its input and that
		// the row is made visible.
		String weight = row("Weight"), height = row("Height"), bmi = row("BMI");
		phone.tap("Info");
		assertTrue(phone.screen().contains("Body mass index is the weight in kilograms divided by the square of the height in metres."));
		phone.back();
		phone.tap("Ref. range");
		assertTrue(phone.screen().contains("Normal: 18.5 to 24.9"));
		phone.back();
		phone.tap("Calculate");
		assertTrue(phone.screen().contains("[script] gather()"));

		// the page's gather() posts the typed values: 70 kg and 1.75 m give 70 / 1.75^2 = 22.857143
		phone.js("calc", "calculate", weight + "=70&" + height + "=1.75");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("[script] document.getElementById('input_" + bmi + "').value='22.857143'"));
		assertTrue(screen, screen.contains("[script] document.getElementById('field_" + bmi + "').style.display='block'"));
		// 154 lb (0.45359237 kg each) and 175 cm give 69.853225 / 1.75^2 = 22.809217
		phone.js("calc", "calculate", weight + "=154&" + weight + "_units=1&" + height + "=175&" + height + "_units=1");
		assertTrue(phone.screen().contains("[script] document.getElementById('input_" + bmi + "').value='22.809217'"));
	}

	/** The id of the calculator's row with that title. */
	private String row(String title) {
		// Returns the digits of the first field id whose title matches; a missing title fails the
		// test with that title as its message.
		Matcher m = Pattern.compile("id='field_(\\d+)'><div class='calculator_\\w+_title'>" + title + ":").matcher(phone.pageHtml());
		assertTrue(title, m.find());
		return m.group(1);
	}
}

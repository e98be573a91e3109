package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class QuestionMediatorTest extends AppTestCase {

	@Test
	public void answersLeadByFormulaToTheScoredReportAndResetClearsThem() throws Exception {
		launchRegistered();
		phone.link("cgdb://bookmark/QUESTIONNAIRE");
		assertTrue(phone.pageHtml().contains("<div class='questionnaire_title'>Age</div>"));
		// gather() puts the checked answers (name = field id, value = variant) in the form's
		// action; the web view gives it resolved against the page's base
		phone.link("id://reader.example/" + field() + "=2");
		assertTrue(phone.pageHtml().contains("<div class='questionnaire_title'>Falls</div>"));
		String falls = field();
		// The same name twice means two checked options of one question.
		phone.link("id://reader.example/" + falls + "=0&" + falls + "=1");
		assertTrue(phone.pageHtml().contains("<div class='questionnaire_title'>Other medicines</div>"));
		phone.link("id://reader.example/" + field() + "=1");
		// 65 or older 1 + lives alone 1 + has fallen 1 + NSAID 2 = 5, at least 3: the second report
		String screen = phone.screen();
		assertTrue(screen, screen.contains("[button] Report"));
		assertTrue(screen, screen.contains("<p>Score: 5 points. High bleeding risk: review the need for each medicine.</p>"));

		phone.back();
		phone.js("questionnaires", "reset");
		// Reset asks before clearing anything.
		assertTrue(phone.screen().contains("Clear all answers of this questionnaire?\n[button] Reset\n[button] Cancel"));
		phone.tap("Reset");
		assertTrue(phone.pageHtml().contains("<div class='questionnaire_title'>Age</div>"));
		// No answer is left checked after the reset.
		assertFalse(phone.pageHtml().contains("checked=\"checked\""));
		// under 65 the next formula skips the falls question
		phone.link("id://reader.example/" + field() + "=1");
		assertTrue(phone.pageHtml().contains("<div class='questionnaire_title'>Other medicines</div>"));
	}

	/** The id of the shown question's field. */
	private String field() {
		Matcher m = Pattern.compile("name=\"(\\d+)\"").matcher(phone.pageHtml());
		assertTrue(m.find());
		return m.group(1);
	}
}

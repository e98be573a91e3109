/*
 * Opens the questionnaire bookmark, submits it with nothing chosen and expects the page back with
 * the Age question's answer shown in red. It then submits answer 0 under the first numeric field
 * name found on the page and expects the adults-only text.
 */
package com.ralnotor.reader.mediators;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralnotor.reader.AppTestCase;

public class QuestionUnansweredTest extends AppTestCase {

	@Test
	public void unansweredQuestionIsMarkedAndAnAnswersOwnReportEndsTheQuestionnaire() throws Exception {
		launchRegistered();
		phone.link("cgdb://bookmark/QUESTIONNAIRE");
		Matcher m = Pattern.compile("name=\"(\\d+)\"").matcher(phone.pageHtml());
		assertTrue(m.find());

		// nothing checked: gather() leaves the form's action empty
		phone.link("id://reader.example/");
		String page = phone.pageHtml();
		assertTrue(page, page.contains("<div class='questionnaire_title'>Age</div>"));
		assertTrue(page, page.contains("<span style=\"color:red\">Under 18</span>"));

		// The digits captured from the first name attribute become the field name, so this link
		// answers that question with value 0.
		phone.link("id://reader.example/" + m.group(1) + "=0");
		assertTrue(phone.screen().contains("<p>This questionnaire is for adults only.</p>"));
	}
}

/*
 * Registers as a medical professional and checks both the form's required-field rule and what
 * reaches the account service. With only a profession chosen, Register is refused; after picking
 * two specialties and a graduation year and accepting the date dialog, registration leads to the
 * home page. The attributes the service stored are read back from AccountMediator's registration
 * info. They carry ids for the profession and the specialties, the year, and today's date, since
 * OK keeps the dialog's initial date.
 */
package com.ralnotor.reader.ui.components.views.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;

import com.ralnotor.reader.AppTestCase;
import com.ralnotor.reader.mediators.AccountMediator;

public class MPRRegistrationViewTest extends AppTestCase {

	@Test
	public void aMedicalProfessionalRegistersWithProfessionSpecialtiesAndDates() throws Exception {
		launch();
		phone.tap("Register");
		phone.type("E-mail address:", "doctor@example.org");
		phone.type("Password", "secret1");
		phone.tap("I am a medical professional");
		phone.tap("Profession");
		phone.tap("Physician");
		phone.tap("Register");
		assertTrue(phone.screen(), phone.screen().contains("Please fill in all required fields."));

		phone.tap("Primary Specialty");
		phone.tap("Cardiology");
		phone.tap("Secondary Specialty");
		phone.tap("Pediatrics");
		phone.tap("Year of Graduation");
		phone.tap("1990");
		phone.tap("Date of Birth");
		phone.tap("OK");
		String screen = phone.screen();
		assertTrue(screen, screen.contains("[drop-down] Physician\n[drop-down] Cardiology\n[drop-down] Pediatrics\n"));
		phone.tap("Register");

		assertTrue(phone.screen(), phone.screen().contains("Demo Drug Reference"));
		// The account service keeps the request's extra_parameters as the user's attributes.
		JSONObject attributes = AccountMediator.getRegistrationInfo().getJSONObject("response").getJSONObject("user_attributes");
		assertEquals("448", attributes.getString("profession_id"));
		// The primary specialty's id comes first, then the secondary's, joined by a comma.
		assertEquals("424,441", attributes.getString("specialty_ids"));
		assertEquals("1990", attributes.getString("graduation_year"));
		assertEquals(LocalDate.now().toString(), attributes.getString("date_of_birth"));
	}
}

/*
 * Extended registration form for medical professionals, inflated from a layout resource and added
 * after the base RegisterView fields. A checkbox reveals the professional section, whose spinners
 * for graduation year, two specialties and profession are filled here, and a date picker supplies
 * a birth date. isValid requires the professional fields only when the checkbox is ticked.
 * accumulateData then turns the spinner positions into numeric ids under request.extra_parameters.
 * Passwords must be 5 to 20 characters.
 */
package com.ralnotor.reader.ui.components.views.registration;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ralnotor.reader.R;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ui.components.Manager;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

class MPRRegistrationView extends RegisterView {

    /**
     * Parallel to PROFESSIONS by position: spinner position i sends PROFESSION_IDS[i], and the -1
     * at index 0 belongs to the Profession prompt.
     */
    private static final int[] PROFESSION_IDS = { -1, 448, 449, 450, 451, 452, 453, 455, 1271, 1272, 1277, 456, 1305,
            1306 };

    private static final String[] PROFESSIONS = { "Profession", "Physician", "Physician Assistant",
            "Nurse Practitioner", "Nurse", "Pharmacist", "Student", "Public Health", "Dentist", "Dental Hygienist",
            "Dietitian/Nutritionist", "Other Healthcare Professional", "General Practitioner", "Other Consumer" };

    /**
     * Index 0 (-1) matches the prompt item each specialty spinner gets ahead of SPECIALTIES, so
     * position i maps to SPECIALTY_IDS[i]. The 56 ids equal the 55 names plus that prompt;
     * position 1, Adolescent Medicine, sends 422.
     */
    private static final int[] SPECIALTY_IDS = { -1, 422, 423, 1280, 1307, 424, 1281, 1308, 1283, 425, 1284, 1285, 426,
            1286, 427, 428, 1279, 429, 431, 1288, 432, 433, 434, 1289, 436, 437, 430, 438, 1290, 439, 1291, 440, 1309,
            441, 1292, 1293, 1310, 1294, 1295, 442, 1311, 443, 1296, 444, 694, 1297, 1298, 1299, 1250, 1300, 1301, 1302,
            1303, 1304, 445, 446 };

    private static final String[] SPECIALTIES = { "Adolescent Medicine", "Allergy/Immunology", "Anesthesiology",
            "Bariatric Medicine", "Cardiology", "Certified Diabetes Educator", "Complementary/Alternative  Medicine",
            "Critical Care Medicine", "Dermatology", "Dietician/Nutritionist", "Emergency Medicine", "Endocrinology",
            "Endodontics", "Family Medicine/General Practice", "Gastroenterology/Proctology", "General Dentistry",
            "Geriatric Medicine", "Hematology/Oncology", "Hospitalist", "Infectious Disease", "Internal Medicine",
            "Long-Term Care", "Maternal/Fetal Medicine", "Nephrology", "Neurology", "Obstetrics/Gynecology",
            "Ophthalmology", "Orthodontics", "Orthopedics", "Otolaryngology", "Pain Medicine", "Pathology",
            "Pediatrics", "Periodontics", "Pharmacy", "Physical Medicine/Rehabilitation", "Proctology",
            "Prosthodontics", "Psychiatry", "Public Health/Preventive Medicine", "Pulmonology",
            "Radiology/Nuclear Medicine", "Rheumatology", "Sleep Disorders", "Sports Medicine",
            "Surgery-Cardiothoracic", "Surgery-Colorectal", "Surgery-General", "Surgery-Neuro", "Surgery-Oral",
            "Surgery-Orthopedic", "Surgery-Other", "Surgery-Plastic", "Urology", "Women's Health" };

    /**
     * Inflated form, kept so accumulateData and isValid can look up their views by id.
     */
    private LinearLayout layout;
    /**
     * Set only by the date picker, in year-month-day form; it stays null until the user picks a
     * date, which isValid treats as missing.
     */
    private String birthDate;

    public MPRRegistrationView(Context context, RegistrationInfo registrationInfo, RegistrationView registrationView) {
        super(context, registrationInfo, registrationView);
    }

    private MPRRegistrationView(Context context) {
        super(context);
    }

    @Override
    protected void createView() {
        // The base form is built first, so this section is added after it.
        super.createView();

        Reader context = Manager.getInstance().getContext();

        layout = (LinearLayout) context.getLayoutInflater().inflate(R.layout.mpr_registration, null);
        
        // Make Medical Professional and Extended Professional forms appear.
        CheckBox medicalProfessionalCheckBox = (CheckBox)layout.findViewById(R.id.medical_pro_checkbox);
        // GONE removes the hidden section from the layout instead of leaving an empty gap, and
        // requestLayout makes the form measure again after the change.
        medicalProfessionalCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LinearLayout registrationContainer = (LinearLayout)layout.findViewById(R.id.mpr_reg_containter);
                if(isChecked) {
                    registrationContainer.setVisibility(View.VISIBLE);
                } else {
                    registrationContainer.setVisibility(View.GONE);
                }
                layout.requestLayout();
            }
        });

        // Populate the graduation year field.
        Spinner graduationYear = (Spinner) layout.findViewById(R.id.mpr_graduation_year);
        // Years run from 20 past the current year down to 1900, newest first, after a prompt at
        // index 0. With max M, the array holds M-1900+1 year slots plus one for the prompt, hence
        // M-1900+2.
        GregorianCalendar cal = new GregorianCalendar();
        int max = cal.get(Calendar.YEAR) + 20;
        String[] data = new String[max - 1900 + 2];
        data[0] = "Year of Graduation";
        int j = 1;
        for (int i = max; i >= 1900; --i) {
            data[j++] = Integer.toString(i);
        }
        ArrayAdapter<String> graduationYearAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, data);
        graduationYearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        graduationYear.setAdapter(graduationYearAdapter);

        // Populate the Primary Specialty field.
        ArrayAdapter<String> primarySpecialtyAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item);
        // The prompt is added first so that spinner positions line up with SPECIALTY_IDS.
        primarySpecialtyAdapter.add("Primary Specialty");
        for (int i = 0; i < SPECIALTIES.length; ++i) {
            primarySpecialtyAdapter.add(SPECIALTIES[i]);
        }
        primarySpecialtyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner primarySpecialty = (Spinner) layout.findViewById(R.id.mpr_primary_specialty);
        primarySpecialty.setAdapter(primarySpecialtyAdapter);

        // Populate the second specialty field.
        ArrayAdapter<String> secondarySpecialtyAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item);
        // Same list with its own prompt; position 0 here means no secondary specialty.
        secondarySpecialtyAdapter.add("Secondary Specialty");
        for (int i = 0; i < SPECIALTIES.length; ++i) {
            secondarySpecialtyAdapter.add(SPECIALTIES[i]);
        }
        secondarySpecialtyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner secondarySpecialty = (Spinner) layout.findViewById(R.id.mpr_secondary_specialty);
        secondarySpecialty.setAdapter(secondarySpecialtyAdapter);

        // Populate the Profession field.
        ArrayAdapter<String> professionAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                PROFESSIONS);
        professionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner profession = (Spinner) layout.findViewById(R.id.mpr_profession);
        profession.setAdapter(professionAdapter);

        // Date of Birth field
        final Button button = (Button) layout.findViewById(R.id.mpr_date_of_birth);
        button.setOnClickListener(new OnClickListener() {
            // Created on the first click only and reused afterwards, so later clicks reopen the
            // same dialog.
            private DatePickerDialog dialog;
            @Override
            public void onClick(View v) {
                 if (dialog == null) {
                    // The picker opens on today's date.
                    final Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // DatePicker months are zero-based, hence the +1; month index 0 with
                            // day 5 formats its tail as -01-05, with month and day zero-padded.
                            String dateString = String.format("%4d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                            birthDate = dateString;
                            button.setText(dateString);
                        }
                    }, year, month, day);
                }
                dialog.show();
            }
        });

        addView(layout);
    }

    @Override
    public void accumulateData(JSONObject registrationData) throws JSONException {
        // Nothing is added for users who left the checkbox unticked.
        CheckBox medicalProfessional = (CheckBox) layout.findViewById(R.id.medical_pro_checkbox);
        if (medicalProfessional.isChecked()) {
            JSONObject data = new JSONObject();
            Spinner graduationYear = (Spinner) layout.findViewById(R.id.mpr_graduation_year);
            // Position 0 holds the prompt text, which parseInt would reject with
            // NumberFormatException; isValid rejects that position.
            data.accumulate("graduation_year",
                    Integer.parseInt(graduationYear.getSelectedItem().toString()));

            Spinner primarySpecialty = (Spinner) layout.findViewById(R.id.mpr_primary_specialty);
            int primarySpecialtyId = SPECIALTY_IDS[primarySpecialty.getSelectedItemPosition()];

            Spinner secondarySpecialty = (Spinner) layout.findViewById(R.id.mpr_secondary_specialty);
            int selected = secondarySpecialty.getSelectedItemPosition();
            int secondarySpecialtyId = SPECIALTY_IDS[selected];
            // The secondary id is appended only when a real specialty is chosen: primary at
            // position 1 and secondary at position 2 give "422,423", while secondary at position 0
            // gives just "422".
            data.accumulate("specialty_ids",
                    primarySpecialtyId + (selected > 0 ? ("," + secondarySpecialtyId) : ""));

            Spinner profession = (Spinner) layout.findViewById(R.id.mpr_profession);
            data.accumulate("profession_id",
                    PROFESSION_IDS[profession.getSelectedItemPosition()]);
            data.accumulate("date_of_birth", birthDate);

            // getJSONObject throws JSONException if the data has no request object. accumulate
            // adds the key, or turns an existing value under it into an array.
            registrationData.getJSONObject("request").accumulate("extra_parameters", data);
        }
    }

    @Override
    protected boolean checkPassword() {
        String password = passwordField.getText().toString();
        return password.length() >= 5 && password.length() <= 20;
    }

    /**
     * checks to see if the data user has entered is valid.
     * 
     * @return boolean value.
     */
    @Override
    public boolean isValid() {
        // An unticked checkbox makes the professional section optional, so it always passes.
        // Otherwise graduation year, primary specialty and profession must each be off their
        // prompt at position 0, and a birth date must have been chosen. The secondary specialty is
        // never required.
        boolean result = false;
        CheckBox medicalProfessional = (CheckBox) layout.findViewById(R.id.medical_pro_checkbox);
        if (!medicalProfessional.isChecked()) {
            return true;
        }
        // Check graduation year
        Spinner graduationYear = (Spinner) layout.findViewById(R.id.mpr_graduation_year);
        if (graduationYear.getSelectedItemPosition() != 0) {
            // Check primary specialty
            Spinner primarySpecialty = (Spinner) layout.findViewById(R.id.mpr_primary_specialty);
            if (primarySpecialty.getSelectedItemPosition() != 0) {
                // Check profession
                Spinner profession = (Spinner) layout.findViewById(R.id.mpr_profession);
                if (profession.getSelectedItemPosition() != 0) {
                    // Check birth date
                    result = (birthDate != null);
                }
            }
        }

        return result;
    }
}

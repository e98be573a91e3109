/*
 * Holds the user's registration details in memory, turns them into a JSON request body and stores
 * them as one row through RegistrationDBHelper. load fills the fields from that row, save replaces
 * the row, and clear resets only the in-memory copy.
 */
package com.ralnotor.reader.ui.components.views.registration;

import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationInfo {

    static final int STATUS_LOGIN_FAILED        = 1;
    static final int STATUS_REGISTRATION_FAILED = 2;
    static final int STATUS_NONE                = 3;

    public String   email;
    public String   password;
    String   firstName;
    String   lastName;
    int      status;

    private final String TABLE_NAME = "registration";

    /**
     * accumulate adds to the given object, so a key that is already present becomes an array of
     * values. product_id comes from the reader config rather than from a field.
     */
    JSONObject toJSON(JSONObject json) throws JSONException {
        json.accumulate("email", email);
        json.accumulate("password", password);
        json.accumulate("first_name", firstName);
        json.accumulate("last_name", lastName);
        json.accumulate("product_id", Config.getInt("reader", "product_id"));
        return json;
    }

    public void load() {
        Object[] data = RegistrationDBHelper.getData();
        // Fields are overwritten only when exactly five columns come back, in the order email,
        // first name, last name, password, status. Otherwise the current values stay.
        if (data != null && data.length == 5) {
            email = (String) data[0];
            firstName = (String) data[1];
            lastName = (String) data[2];
            password = (String) data[3];
            status = (Integer) data[4];
        }
    }
    
    public void clear() {
        email = null;
        firstName = null;
        lastName = null;
        password = null;
        // 0 matches none of the STATUS constants.
        status = 0;
    }    

    public void save() {
        // Every row is deleted first so the table keeps a single row, whose column order matches
        // the order load reads.
        RegistrationDBHelper.delete(TABLE_NAME, null, null);
        RegistrationDBHelper.execSQL( "INSERT INTO " + TABLE_NAME + " VALUES (?, ?, ?, ?, ?)",
                new Object[] { email, firstName, lastName, password, status });
    }
}

/*
 * Keeps one user's registration record and a stored license string in a private SQLite database,
 * through static synchronized methods that share a lazily created singleton helper. When the
 * database is first created, onCreate builds both tables and copies a registration row and a
 * license into them from another database file in the same directory whose name matches a pattern.
 * Every reader and writer opens the database through the singleton and closes it before returning,
 * so each call stands alone and the class lock keeps calls from overlapping. getSubscriptionId
 * reads the stored license as JSON to pull out a numeric id.
 */
package com.ralnotor.reader.utils.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.ui.components.Manager;

import java.io.File;
import java.io.FilenameFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationDBHelper extends SQLiteOpenHelper {
    /**
     * Built on first use by getInstance with the context held by Manager; every caller of
     * getInstance is a static synchronized method, so creation happens under the class lock.
     */
    private static RegistrationDBHelper helper;

    private RegistrationDBHelper(Context context) {
        // The name is the base database name with "-Registration" appended, at schema version 1;
        // onUpgrade does nothing.
        super(context, Defines.DATABASE_NAME + "-Registration", null, 1);
    }

    private RegistrationDBHelper(Context context, String dbName) {
        // Opens another database file by its exact name and is used only while importing.
        super(context, dbName, null, 1);
    }

    private static RegistrationDBHelper getInstance() {
        if (helper == null)
            helper = new RegistrationDBHelper(Manager.getInstance()
                    .getContext());

        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns are read back by position elsewhere (0 email through 4 status), so their order
        // here must not change.
        db.execSQL("CREATE TABLE registration "
                + "(email TEXT PRIMARY KEY, first_name TEXT,"
                + "last_name TEXT, password TEXT, status INTEGER);");
        // Holds the license string in one column; readers take only the first row.
        db.execSQL("CREATE TABLE USER_REGISTRATION_DATA "
                + "(license TEXT PRIMARY KEY);");

        // SQLiteOpenHelper runs onCreate inside its own transaction, so the imported rows are in
        // place before the database reaches any caller.
        importRegistrationData(db);
    }

    private synchronized static void importRegistrationData(SQLiteDatabase db) {
        // getDatabasePath of a dummy name gives the databases directory plus "X"; dropping the
        // last character leaves the directory, so "<dir>/X" becomes "<dir>/".
        String xName = Manager.getInstance().getContext().getDatabasePath("X")
                .getAbsolutePath();
        File directory = new File(xName.substring(0, xName.length() - 1));

        File[] files = directory.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                // Accepts names with an underscore somewhere before a "-Registration" ending, such
                // as "a_b-Registration"; String.matches needs the whole name to match.
                return filename.matches(".*?_.*?-Registration");
            }
        });

        // The return at the end of the body stops after the first matching file, unless that file
        // held a row and no license was read, in which case continue moves on to the next file.
        for (File nameTmp : files) {
            // A separate helper opens this file by its own name; the finally block closes its
            // connection, also when continue is taken.
            RegistrationDBHelper helper = new RegistrationDBHelper(Manager
                    .getInstance().getContext(), nameTmp.getName());

            Cursor cursor = null;
            SQLiteDatabase tmp = null;
            try {
                tmp = helper.getReadableDatabase();

                // Only the first row is copied, and SELECT * yields the columns in the order the
                // registration table declares them.
                cursor = tmp.rawQuery("SELECT * FROM registration", null);
                if (cursor != null && cursor.moveToFirst()) {
                    String email = cursor.getString(0);
                    String firstName = cursor.getString(1);
                    String lastName = cursor.getString(2);
                    String password = cursor.getString(3);
                    int status = cursor.getInt(4);

                    // Bound parameters carry the values, so quotes in names or passwords need no
                    // escaping.
                    db.execSQL("INSERT INTO registration VALUES (?, ?, ?, ?, ?)",
                            new Object[]{email, firstName, lastName, password, status});

                    // getRegistrationInfo queries the singleton's database, not the file being
                    // imported; a null result skips to the next file without storing a license.
                    String info = RegistrationDBHelper.getRegistrationInfo();
                    if (info == null)
                        continue;

                    db.execSQL("INSERT INTO USER_REGISTRATION_DATA VALUES (?)",
                            new Object[]{info});
                }
            } finally {
                // Close errors are swallowed so a failing cursor close cannot stop the database
                // close that follows.
                if (cursor != null)
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                if (tmp != null)
                    try {
                        tmp.close();
                    } catch (Exception e) {
                    }
            }

            return;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the first stored license string, or null when the table is empty, and closes the
     * database afterwards.
     */
    public static synchronized String getRegistrationInfo() {
        SQLiteDatabase db = RegistrationDBHelper.getInstance()
                .getReadableDatabase();

        Cursor cursor = null;
        String result = null;
        try {
            cursor = db.rawQuery("SELECT * FROM USER_REGISTRATION_DATA", null);

            if (cursor != null && cursor.moveToFirst())
                result = cursor.getString(0);
        } finally {
            if (cursor != null)
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            // Closing here means the next call opens the database again through the helper.
            db.close();
        }
        return result;
    }

    /**
     * For a license shaped like {"response":{"subscription_id":42}} this returns 42; a missing
     * row, a missing key or unparsable text leaves -1.
     */
    public static synchronized int getSubscriptionId() {
        SQLiteOpenHelper hlp = RegistrationDBHelper.getInstance();
        SQLiteDatabase db = hlp.getReadableDatabase();

        Cursor cursor = null;
        int result = -1;
        try {
            cursor = db.rawQuery("SELECT * FROM USER_REGISTRATION_DATA", null);

            if (cursor != null && cursor.moveToFirst()) {
                String s = cursor.getString(0);

                try {
                    JSONObject o = new JSONObject(s);
                    if (o.has("response")) {
                        JSONObject ob = o.getJSONObject("response");
                        if (ob.has("subscription_id"))
                            result = ob.getInt("subscription_id");
                    }
                } catch (JSONException e) {
                }
            }
        } finally {
            if (cursor != null)
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            // Closes through the helper, which closes the database it had opened.
            hlp.close();
        }
        return result;
    }

    /**
     * Runs one statement in its own transaction; result becomes true only after the statement and
     * setTransactionSuccessful both complete, and an exception still passes through finally, where
     * endTransaction rolls back and the database is closed.
     */
    public static synchronized boolean execSQL(String sql) {
        SQLiteDatabase db = RegistrationDBHelper.getInstance()
                .getWritableDatabase();
        boolean result = false;
        db.beginTransaction();
        try {
            db.execSQL(sql);
            db.setTransactionSuccessful();
            result = true;
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
            }
            db.close();
        }
        return result;
    }

    /**
     * Same as execSQL(String) but binds param to the "?" placeholders in order.
     */
    public static synchronized boolean execSQL(String sql, Object[] param) {
        SQLiteDatabase db = RegistrationDBHelper.getInstance()
                .getWritableDatabase();
        boolean result = false;
        db.beginTransaction();
        try {
            db.execSQL(sql, param);
            db.setTransactionSuccessful();
            result = true;
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
            }
            db.close();
        }
        return result;
    }

    /**
     * Returns the first registration row as {email, first name, last name, password, status} with
     * status boxed as an Integer, or null when the table is empty; finally closes the cursor and
     * database even after the return.
     */
    public static synchronized Object[] getData() {
        SQLiteDatabase db = RegistrationDBHelper.getInstance()
                .getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM registration", null);
            if (cursor != null && cursor.moveToFirst()) {
                return new Object[]{
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3), cursor.getInt(4)};
            } else {
                return null;
            }
        } finally {
            if (cursor != null)
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            db.close();
        }
    }

    /**
     * Deletes matching rows inside a transaction; as with SQLiteDatabase.delete, a null
     * whereClause removes every row of the table.
     */
    public static synchronized void delete(String tableName, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = RegistrationDBHelper.getInstance()
                .getWritableDatabase();

        db.beginTransaction();
        try {
            db.delete(tableName, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}

/*
 * Keeps, in its own SQLite database, one last-modified text per name, where the name is the
 * address passed in by callers. saveSettings inserts or updates a row, and deleteSettings removes
 * rows. Each runs inside one transaction, is synchronized on the helper, and closes the database
 * when done. The table is created on the first open, and version upgrades do nothing.
 */
package com.ralnotor.reader.cds;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.ui.components.Manager;

import java.util.ArrayList;

/**
 * It is responsible for storing in database all necessary 
 * information for CDS, such as last update record and others.
 */
public class CDSSettingsOpenHelper extends SQLiteOpenHelper
{
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * name is the primary key, so the table holds at most one last_modified value per address.
	 */
	private final static String SQL_SETTINGS_TABLE =
		"CREATE TABLE " + Defines.CDS_SETTINGS_TABLE + " (" +
		"name TEXT PRIMARY KEY," + 
		"last_modified TEXT" + 
		"" + ");";
	
	public CDSSettingsOpenHelper()
	{
		// Takes its context from Manager, so Manager must hold one before this helper is built.
		super(Manager.getInstance().getContext(), Defines.CDS_DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(SQL_SETTINGS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
	
	/**
	 * A null list does nothing and null entries are skipped. An address with no row deletes
	 * nothing. All deletes commit together or not at all.
	 */
	public synchronized void deleteSettings(ArrayList<String> addresses)
	{
		if (addresses == null)
		{
			return;
		}
		
		SQLiteDatabase db = null;
		
		try
		{
			db = getWritableDatabase();
			db.beginTransaction();
			
			for (String address : addresses)
			{
				if (address != null)
				{
					db.delete(Defines.CDS_SETTINGS_TABLE, "name=?", new String[] {address});
				}
			}
			
			db.setTransactionSuccessful();
		}
		finally
		{
			if (db != null)
			{
				// Ended here even when a delete throws; without setTransactionSuccessful the deletes
				// are rolled back.
				if (db.inTransaction())
				{
					db.endTransaction();
				}
				try
				{
					db.close();
				}
				catch (Exception e) {}
			}
		}
	}
	
	public synchronized void saveSettings(String address, String fileDate)
	{
		SQLiteDatabase db = getWritableDatabase();

		Cursor cursor = null;
		db.beginTransaction();

		try
		{
			cursor = db.rawQuery("SELECT last_modified FROM " + Defines.CDS_SETTINGS_TABLE + " WHERE name = ?", new String[] {address});
			// The existing row decides between update and insert, which keeps name unique under
			// the primary key. The read and the write share one transaction.
			if (cursor != null && cursor.moveToFirst()) 
			{
				db.execSQL("UPDATE " + Defines.CDS_SETTINGS_TABLE + " SET last_modified = ? WHERE name = ?", new Object[] {fileDate, address});
			}
			else
			{
				db.execSQL("INSERT INTO " + Defines.CDS_SETTINGS_TABLE + " VALUES (?, ?)", new Object[] {address, fileDate});
			}

			db.setTransactionSuccessful();
		}
		finally
		{
			if (cursor != null)
			{
				try
				{
					cursor.close();
				}
				catch (Exception e) {}
			}
			
			// Ends the transaction even when the query throws; without setTransactionSuccessful
			// the write is rolled back.
			db.endTransaction();
			
			try
			{
				db.close();
			}
			catch (Exception e) {}
		}
	}
}

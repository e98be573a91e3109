/*
 * Holds app-wide constants: database and settings-table names, lookup keys, the platform id and a
 * title bar colour. The first two values are read from the "reader" config section when the class
 * initializes, so Config must already be able to answer by then.
 */
package com.ralnotor.reader;

import com.ralnotor.reader.utils.Config;

/**
 * Platform specific settings class.
 */
public class Defines
{
    /**
     * Stored in lower case; unlike the other constants it is not final, so code elsewhere can
     * reassign it.
     */
    public static String DATABASE_NAME								= Config.getString("reader", "cgdb_name").toLowerCase();
	public static final String LANG           						= Config.getString("reader", "default_language");

	public final static String CDS_DATABASE_NAME                    = "CDS_DATABASE";

	public final static String CDS_SETTINGS_TABLE                   = "CDS_SETTINGS_TABLE";
	public final static String SEARCH_BOOKMARK                      = "INDEX";
	public final static String APP_UPDATE_URL                    	= null;
	
	public final static String REGISTRATION_INFO_LOCATION        	= "USER_REGISTRATION_DATA";
	
	/* 
	 * Platform id sent to the account web service.
	 */
	public static final int PLATFORM_ID                       	    = 14;
	public static final int CONTENT_TITLEBAR_TEXT_COLOR				= 0xFFFFFFFF;
}

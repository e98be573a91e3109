/*
 * Keeps one list of registered dialogs inside a lazily created holder singleton, so that all of
 * them can be dismissed at once. hideDialogs dismisses each dialog, skipping any that throws, then
 * empties the list.
 */
package com.ralnotor.reader.ui.components;

import android.app.Dialog;

import java.util.ArrayList;

public class DialogManager  
{
	 
	private final ArrayList<Dialog> dialogs = new ArrayList<Dialog>();
	
	private static class DialogManagerHolder
    {
        public static DialogManager manager = new DialogManager();
    }

	private DialogManager(){}

    public static void registerDialog(Dialog dialog)
    {
    	DialogManagerHolder.manager.dialogs.add(dialog);
    }
    public static void hideDialogs()
    {
    	ArrayList<Dialog> dialogs = DialogManagerHolder.manager.dialogs;
    	
    	for(Dialog dialog : dialogs)
    	{
    		try
    		{
    			dialog.dismiss();
    		}
    		catch(Exception e)
    		{
    			continue;
    		}
    	}
    	dialogs.clear();
    }
}

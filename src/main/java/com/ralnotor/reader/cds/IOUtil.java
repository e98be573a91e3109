/*
 * File helpers for downloaded updates. Apart from the bundled asset read, every path is rooted at
 * UpdateTab's update path. The helpers read the if_modified_since.json asset; create, count, empty
 * and delete update directories; restore backed-up files by renaming them into the update
 * directory; copy single files; and move an older update directory into the current location. Any
 * progress dialog passed in is advanced through Manager's UI handler, one step per file, so the
 * file work itself can run off the UI thread.
 */
package com.ralnotor.reader.cds;

import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.objects.tabs.UpdateTab;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class IOUtil
{
	private static final String TAG = "IOUtil";

	private IOUtil(){}

	/**
	 * Returns null when the asset is missing or is not valid JSON; the failure is only logged at
	 * debug level.
	 */
	static JSONObject getJSON()
	{
		final AssetManager manager = Manager.getInstance().getContext().getAssets();
		JSONObject json = null;
		InputStream is = null;
		
		try
        {
			is = manager.open("if_modified_since.json");
			final int size = is.available();
	         byte[] buffer = new byte[size];
	         is.read(buffer, 0, buffer.length);
	              
	         json = new JSONObject(new String(buffer));
        }
        catch (Exception e) 
        {
        	RALNOTORLogger.d(TAG, "Problem with reading if_modified_since file from resource " + e); 	// JSON file not available, just pass through
        }
        finally
        {
        	if (is != null)
        	{
        		try
        		{
        			is.close();
        		}
        		catch (Exception e) {}
        	}
        }
		
		return json;
	}

	/**
	 * Clean up all old updated files, which won't be used,
	 * for particular Dir.
	 * @param dir
	 * @param progressDialog 
	 */
	public static void cleanUpDir(String dir, final ProgressDialog progressDialog)
	{
		// Only paths that contain the app's package name are cleaned, so deletes stay inside the
		// app's own directories.
		if (dir != null && dir.contains(Reader.PACKAGE_NAME))
		{
			try
			{
				final File fc = new File(dir);
				
				RALNOTORLogger.d(TAG, "**** Cleaning up " + fc.getAbsolutePath());
				if (fc.exists() && fc.isDirectory())
				{
					final String[] files = fc.list();
					
					for(int i = 0; i < files.length; i++)
					{
						// The file name is appended directly to dir, so dir must end with a
						// separator. For example, "…/update/" plus "a.db" gives "…/update/a.db".
						String file = dir + files[i];
						RALNOTORLogger.d(TAG, "Deleting file: " + file);
						File fileConnection = new File(file);
						fileConnection.delete();
						
						File fileAfterDelete = new File(file);
						
						if (fileAfterDelete.exists())
						{
							RALNOTORLogger.d(TAG, "FILE " + file + " WAS NOT DELETED");
						}
						else
						{
							RALNOTORLogger.d(TAG, "File " + file + " deleted successfuly");
						}
						
						// Each file advances the dialog by one step, whether or not the delete
						// succeeded, so a bar whose maximum is the file count reaches its end.
						if (progressDialog != null)
						{
							Manager.getInstance().getContext().handler.post(new Runnable() { 
															public void run() { progressDialog.incrementProgressBy(1); } });
						}
					}
					
					// File.delete fails on a directory that still has entries, such as
					// subdirectories that the loop above could not remove; that case is only
					// logged.
					if (!fc.delete())
					{
						RALNOTORLogger.d(TAG, "Cleaning problem: " + dir);
					}
				}
				RALNOTORLogger.d(TAG, "**** Clean up END");
			}
			catch (Exception e)
			{
				
			}
		}
		else
		{
			RALNOTORLogger.d(TAG, "SKIPPING CLEANING " + dir);
		}
	}
	
	/**
	 * Create appropriate directory for specific reader path
	 * @param dirName path will be created for
	 * @return free bytes available on the update storage
	 */
	public static long createDir(String dirName)
	{
		// The directory is created with its missing parents when needed. The returned value is
		// block size times available blocks on the update storage, for example 4096 × 1000 =
		// 4,096,000 bytes; the long cast before multiplying keeps large volumes from overflowing
		// int.
		final String dir = UpdateTab.getUpdatePath() + dirName;
		final File fc = new File(dir);
		
		RALNOTORLogger.d(TAG, "CREATING " + fc.getAbsolutePath());
		if (!fc.exists() || !fc.isDirectory())
		{
			fc.mkdirs();
		}
		
		StatFs stat = new StatFs(UpdateTab.getUpdatePath());
		return (long) stat.getBlockSize() * stat.getAvailableBlocks();
	}
	
	/**
	 * Create path for download directory
	 * @param dirName
	 * @return
	 */
	public static String getDirPath(String dirName)
	{
		return UpdateTab.getUpdatePath() + dirName;
	}
	
	/**
	 * Count files in particular directory.
	 * @param path
	 * @return
	 */
	public static int getDirFileCount(String path)
	{
		// Returns 0 for a missing path, and also when list returns null because the path is a
		// plain file.
		final File fc = new File(path);
		if (fc.exists())
		{
			final String[] list = fc.list();    
	        if (list != null) 
	        {            
	            return list.length;
	        }
		}

		return 0;
	}
	
	/**
	 * Moves each backup file back into the update directory by renaming it under the same name,
	 * which replaces the updated copy. A missing backup directory does nothing.
	 */
	public static void rollback(ProgressDialog progressDialog)
	{
		final String backupDir = getDirPath(CDS.UPDATE_BACKUP_DIR);
		final String updateDir = getDirPath(CDS.UPDATE_DIR);
		
		final File backupDirFile = new File(backupDir);
		if (backupDirFile.exists())
		{
			File[] files = backupDirFile.listFiles();
			
			final Handler handler = Manager.getInstance().getContext().handler;
			
			for (final File backupFile : files)
			{
				final File updateFile = new File(updateDir + backupFile.getName());
				backupFile.renameTo(updateFile);
				
				RALNOTORLogger.d(TAG, "RLBCK " + backupFile.getAbsolutePath() + " -> " + updateFile.getAbsolutePath());
				
				if (progressDialog != null)
				{
					handler.post(new Runnable() {  @Override public void run() { progressDialog.incrementProgressBy(1); } });
				}
			}
		}
	}
	
	/**
	 * Creates the destination if needed and overwrites its contents. Both streams are closed in
	 * every case, and any failure is logged and then rethrown to the caller.
	 */
	public static void copyfile(File srFile, File dtFile) throws Exception
	{
	   InputStream in = null;
	   OutputStream out = null;
	   try
	   {
	      // If read or write throws, the streams are closed below; the error is logged and thrown
	      // again.
	      in = new FileInputStream(srFile);
	      if(!dtFile.exists()) dtFile.createNewFile();
	      out = new FileOutputStream(dtFile);
	   
	      // Transfer bytes from in to out
	      byte[] buf = new byte[1024];
	      int len;
	      
	      // Stops when read returns -1 at end of stream.
	      while ((len = in.read(buf)) > 0)
	      {
	         out.write(buf, 0, len);
	      }
	      
	      in.close();
	      out.close();
	   }
	   catch(Exception e)
	   {
		   RALNOTORLogger.e(TAG, "copy failed", e);
		   throw(e);
	   }
	   finally
	   {
		   if (in != null) try { in.close(); } catch (Exception e) {}
		   if (out != null) try { out.close(); } catch (Exception e) {}
	   }
	   
	} 
	
	/**
	 * Looks for the old update directory, on external storage if an SD card is available and
	 * otherwise in internal files. It is moved only when the new update directory does not exist
	 * yet, so existing data is never overwritten. Returns true only when the rename succeeds.
	 */
	public static boolean moveOldDb()
	{
		String path;
		if (UpdateTab.isSDCardAvailable())
		{
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		}
		else
		{
			path = Manager.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + "/";	
		}
		path += "RALNOTOR/" + Config.getString("reader", "shortname") + "/update/";

		final File oldDB = new File(path);
		if (oldDB.exists() && oldDB.isDirectory())
		{
			final File updateDir = new File(getDirPath("update/"));
			
			if (!updateDir.exists())
			{
				// make parent of the update dir
				File updateDirParent = new File(getDirPath("/"));
				updateDirParent.mkdirs();
				
				return oldDB.renameTo(updateDir);
			}
		}
		
		return false;
	}
}

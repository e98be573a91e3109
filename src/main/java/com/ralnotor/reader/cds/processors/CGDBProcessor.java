/*
 * Handles the "cgdb" type, taking the list of server names from a JSON array and moving files by
 * scanning a directory for names ending in pdb. finish moves each matching file from the temp
 * directory into CDS.UPDATE_DIR and then saves the download dates. backup copies the current files
 * into CDS.UPDATE_BACKUP_DIR. Each moved file advances the shared progress by one, so
 * getProcessCount adds the temp-directory file count to the backup count.
 */
package com.ralnotor.reader.cds.processors;

import android.app.ProgressDialog;

import com.ralnotor.reader.cds.CDS;
import com.ralnotor.reader.cds.IOUtil;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CGDBProcessor extends FileProcessor{

	private static final String TAG = "CDGBP";

	public CGDBProcessor(){
		super("cgdb");
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.FileProcessor#getProcessCount()
	 */
	public int getProcessCount(){
		RALNOTORLogger.d(TAG, "PROCESS COUNT");
		return IOUtil.getDirFileCount(getTempDir()) + getBackupSize();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.FileProcessor#finish(android.app.ProgressDialog)
	 */
	public void finish(ProgressDialog progress) throws Exception {
		// Once cancel() or an unsupported result has flagged this processor, finish leaves status
		// untouched and moves nothing.
		if (canceled || !supported) {
			return;
		}
		updater.setProgressDialog(progress);
		if (!canceled) {
			// This move is cancelable: a cancel stops it before the next file, and files already
			// moved stay in place.
			movePDB(getTempDirName(), CDS.UPDATE_DIR,true,true);
			saveDates(settingsHelper);
			status = CDSProcessor.STATUS_SUCCESS;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.FileProcessor#getSupportedFiles(org.json.JSONObject)
	 */
	@Override
	ArrayList<String> getSupportedFiles(JSONObject jo){
		JSONArray object = jo.optJSONArray(type);
		ArrayList<String> ret = null;
		// A missing or empty array marks the type unsupported and returns null.
		if(object == null || object.length() == 0){
			supported = false;
		} else {
			int count = object.length();
			ret = new ArrayList<String>(count);
			for(int i=0;i<count;i++){
				try {
					String sf = object.getString(i);
					ret.add(sf);
				} catch (JSONException e){
					// If any element can't be read as a string, the whole list is discarded as
					// null and the supported flag is left as it is.
					return null;
				}
			}
		}
		return ret;
	}

	/**
	 * Moves or copies the .pdb files of one directory into another.
	 */
	private void movePDB(String temp, String dest,boolean cancelable,boolean moveFile) throws Exception {
		File f = new File(IOUtil.getDirPath(temp));
		if(!f.exists()) return;
		IOUtil.createDir(dest);
		File files[] = f.listFiles();
		String destDir = IOUtil.getDirPath(dest);
		for (File file : files) {
			if(cancelable && canceled) return;
			// The whole name must end in "pdb", so "a.pdb" matches, and so does "apdb".
			if (file.getName().matches(".*?pdb")){
				RALNOTORLogger.d("CGDB", "MOVING " + file.getAbsolutePath() + "\t to \t" + destDir + file.getName());
				File df = new File(destDir + file.getName());
				// An existing target is deleted first so that renameTo or the copy can put the new
				// file in its place.
				if(df.exists()){
					RALNOTORLogger.d("CGDB", "DELETING OLD"); 
					df.delete();
				} 
				if(moveFile){
					RALNOTORLogger.i("CGDB", "mv");
					file.renameTo(df);
				} else {
					RALNOTORLogger.i("CGDB", "cp");
					IOUtil.copyfile(file, df);
				}
				updater.increaseProgress();
			}
		}
	}

	@Override
	protected int getBackupSize(){
		// A non-zero count is cached until reset. Zero is also the reset value, so an empty
		// directory is listed again on every call.
		if(backupSize > 0) return backupSize;
		File c = new File(IOUtil.getDirPath(CDS.UPDATE_DIR));
		if(!c.exists()) return 0;
		final File[] files = c.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".pdb");
			}
		});
		backupSize = files.length;
		return files.length;
	}

	@Override
	protected void backup(ProgressDialog progress) throws Exception {
		updater.setProgressDialog(progress);
		// This copies rather than moves, so the live files stay in place, and it is not
		// cancelable, so a started backup covers every file.
		movePDB(CDS.UPDATE_DIR,CDS.UPDATE_BACKUP_DIR,false,false);
	}
}// END CGDBProcessor CLASS

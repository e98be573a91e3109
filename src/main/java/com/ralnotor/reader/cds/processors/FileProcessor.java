package com.ralnotor.reader.cds.processors;

import android.app.ProgressDialog;

import com.ralnotor.reader.cds.CDS;
import com.ralnotor.reader.cds.CDSSettingsOpenHelper;
import com.ralnotor.reader.cds.ConnectionManager;
import com.ralnotor.reader.cds.IOUtil;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Handles one resource type: finds its file URLs in the server JSON, sizes them, downloads them to
 * tmp_<type>/, backs up update/ into backup/, then moves the new files into update/.
 */
class FileProcessor{
	private static final String TAG = "FILEP";
	protected final String type;
	private final ArrayList<String> files;
	private int downloadSize;
	private ConnectionManager downloader;
	protected CDSSettingsOpenHelper settingsHelper;
	private final HashMap<String, String> dates;
	protected final ProgressUpdater updater;
	protected int status;
	protected boolean canceled;
	protected int backupSize;
	protected boolean supported;
	private JSONObject resources;

	public FileProcessor(String type){
		this.type = type;
		files = new ArrayList<String>();
		updater = new ProgressUpdater();
		dates = new HashMap<String, String>();
	}

	/**
	 * Return the amount of file processing this file processor will perform.
	 * @return Process count
	 */
	public int getProcessCount(){
		RALNOTORLogger.d(TAG, "PROCESS COUNT");
		return IOUtil.getDirFileCount(getTempDir()) + getBackupSize();
	}

	/**
	 * Perform the finishing on this type of file
	 * @param progress progress bar to increment
	 * @throws Exception on IOException
	 */
	public void finish(ProgressDialog progress) throws Exception{
		if(canceled || !supported) return;
		try {
			RALNOTORLogger.d(TAG, "FINISH");
			updater.setProgressDialog(progress);
			moveFiles(getTempDirName(), CDS.UPDATE_DIR, true);
			saveDates(settingsHelper);
			status = CDSProcessor.STATUS_SUCCESS;
		} catch (Exception e) {
			RALNOTORLogger.e("FP", e.toString(),e);
			downloader.errorString = e.toString();
			status = CDSProcessor.STATUS_OS_ERROR;
			throw e;
		}
	}

	/**
	 * Get the files that this FileProcessor will download from the JSON packet downloaded from the server.
	 * @param jo The packet of information retrieved from the server.
	 * @return The collection of files represented within jo
	 */
	ArrayList<String> getSupportedFiles(final JSONObject jo){
		// The type entry can be a nested object, whose string leaves are collected, or a single
		// string. An empty result marks the type unsupported.
		Object o = jo.optJSONObject(type);
		ArrayList<String> ret = null;
		if(o != null && o instanceof JSONObject){
			JSONObject object = (JSONObject) o;
			ret = new ArrayList<String>();
			crawl(object, ret);
			if(ret.size() == 0){
				supported = false;
			}
		} else {
			String object = jo.optString(type);
			if(object == null || object.length() <= 0){
				supported = false;
			} else {
				ret = new ArrayList<String>(1);
				RALNOTORLogger.d(TAG, type + " sf: " + object);
				ret.add(object);
			}
		}
		return ret;
	}

	private void crawl(JSONObject jo, ArrayList<String> retList){
		final Iterator<String> keys = jo.keys();
		if(keys == null) return;
		while(keys.hasNext()){
			String key = keys.next();
			JSONObject sub = jo.optJSONObject(key);
			if(sub != null){
				crawl(sub, retList);
			} else {
				// optString returns "" rather than null for absent keys, so empty names are
				// skipped here.
				String sf = jo.optString(key);
				if(sf != null && sf.length() > 0){
					retList.add(sf);
					RALNOTORLogger.d(TAG, type + " sf: " + sf);
				}
			}
		}
	}

	private void moveFiles(String from, String to, boolean moveFile) throws Exception {
		IOUtil.createDir(to);
		final String toDir = IOUtil.getDirPath(to);
		for (String file : files) {
			// Only the name after the last '/' is used, so two URLs with the same file name map to
			// one local file.
			file = file.substring(file.lastIndexOf('/')+1);
			final File src = new File(IOUtil.getDirPath(from) + file);
			RALNOTORLogger.d(TAG, "MOVING " + src.getAbsolutePath() + " to " + toDir + file);
			if (!src.exists()){
				continue;
			}
			final File dest = new File(toDir + file);
			//delete original targets
			if(dest.exists()){
				dest.delete();
			}
			if (moveFile){
				// The result of renameTo is ignored, so a failed move still advances progress.
				src.renameTo(dest);
			} else {
				IOUtil.copyfile(src, dest);
			}
			RALNOTORLogger.d(TAG, "MOVED " + src.getAbsolutePath() + " to " + toDir + file);
			updater.increaseProgress();
		}
	}

	protected int getBackupSize(){
		if(backupSize > 0) return backupSize;
		int ret = 0;
		// The set counts each local name once, matching how moveFiles flattens paths.
		TreeSet<String> tmpSet = new TreeSet<String>();
		for(String f : files) {
			f = f.substring(f.lastIndexOf('/') + 1);
			File file = new File(IOUtil.getDirPath(CDS.UPDATE_DIR) + f);
			if(file.exists() && tmpSet.add(f)){
				ret++;
			}
		}// FOR
		backupSize = ret;
		return ret;
	}

	protected void backup(ProgressDialog progress) throws Exception {
		try {
			updater.setProgressDialog(progress);
			moveFiles(CDS.UPDATE_DIR, CDS.UPDATE_BACKUP_DIR, false);
		} catch (Exception e) {
			status = CDSProcessor.STATUS_OS_ERROR;
			downloader.errorString = e.toString();
			throw e;
		}
	}

	/**
	 * Must run before each cycle: it restores supported=true and clears cached sizes, files and
	 * dates.
	 */
	public final void reset(){
		canceled = false;
		status = CDSProcessor.STATUS_NONE;
		supported = true;
		files.clear();
		downloadSize = 0;
		dates.clear();
		backupSize = 0;
	}
	
	protected final void saveDates(CDSSettingsOpenHelper helper){
		Iterator<String> i = dates.keySet().iterator();
		while(i.hasNext()){
			String fileName = i.next();
			helper.saveSettings(fileName, dates.get(fileName));
		}
	}

	protected final String getTempDir(){
		return IOUtil.getDirPath(getTempDirName());
	}

	protected final String getTempDirName(){
		return "tmp_" + type +"/";
	}
	
	public void setResources(JSONObject jo){
		this.resources = jo;
	}

	/**
	 * Determine if the given type of files exists on this server. If this is not supported
	 * any subsequent operations are futile.
	 * @return true if an update is available for any of the files
	 * @throws Exception on IOException
	 */
	public boolean isUpdateAvailable() throws Exception{
		final ArrayList<String> supported = getSupportedFiles(resources);
		RALNOTORLogger.d("CP", "Checking update for " + supported);
		if(supported == null || supported.isEmpty()) {
			this.supported = false;
			return false;
		}
		boolean ret = false;
		for(String f : supported){
			boolean update = false;
			try {
				update = downloader.isUpdateAvailable(f);
			}catch(IOException e){
				status = downloader.errorCode;
				this.supported = false;
				throw e;
			}
			if(update){
				ret = true;
			}
		}// FOR
		return ret;
	}// END isUpdateAvailable()

	/**
	 * Fetch and download all resources.
	 * @throws Exception
	 */
	public final void downloadFiles(ProgressDialog progress) throws Exception{
		if(!supported) return;
		try {
			IOUtil.createDir(getTempDirName());// temp storage
		} catch (Exception e) {
			status = CDSProcessor.STATUS_OS_ERROR;
			throw e;
		}
		for(String f : files){
			try {
				// Dates are only kept for files that returned one, and saveDates later writes only
				// those.
				String fileDate = downloader.get(f, getTempDir(), progress);
				if(fileDate != null)
					dates.put(f, fileDate);
			}catch(IOException e){
				status = downloader.errorCode;
				throw e;
			}
		}
	}// END downloadFiles(ProgressDialog)

	/**
	 * This method should also perform, in addition to its regular duties,
	 * any work helpful for the size-checkers be desired to be performed.
	 * @return int - Size of files that this processor would like to download
	 * @throws Exception on IOException
	 */
	public int getDownloadSize() throws Exception {
		if(!supported) return 0;
		// Cached while positive. Only files of positive size are queued, so calling this twice
		// after a reset could queue files twice if the first size was 0.
		if(downloadSize > 0) return downloadSize;
		final ArrayList<String> supported = getSupportedFiles(resources);
		if(supported == null || supported.isEmpty()){
			this.supported = false;
			return 0;
		}
		int size = 0;
		for(String file : supported){
			try {
				int length = downloader.getResourceSize(file);
				if(length > 0){
					files.add(file);
					size += length;
				}
			}catch(Exception e){
				status = downloader.errorCode;
				throw e;
			}
		}// FOR
		downloadSize = size;
		// If no file has content, the type is unsupported and download and finish skip it.
		if(size == 0)
			this.supported = false;
		return size;
	}

	public int getStatus(){
		return this.status;
	}

	public void setStatus(int status){
		this.status = status;
	}

	public boolean isSupported() {
		return this.supported;
	}

	public final void cancel(){
		canceled = true;
	}// END cancel()

	public final void cleanUp(){
		IOUtil.cleanUpDir(getTempDir(), null);
	}

	public void setConnectionManager(ConnectionManager downloader){
		this.downloader = downloader;
	}

	public void setSettingsHelper(CDSSettingsOpenHelper settingsHelper){
		this.settingsHelper = settingsHelper;
	}
}// FileProcessor CLASS

/*
 * Puts four FileProcessors (css, config, tab icons, cgdb) behind the CDSProcessor interface,
 * forwarding each step to them in array order. setParameters must come first, because the
 * downloader is null until then. getDownloadSize fetches the resource JSON from the configured app
 * resources URL, and each child uses it to fill the files list that downloadFiles and finish later
 * walk. It also records the server modification date, which finish stores against that URL. The
 * children's status codes are merged by taking the lowest one.
 */
package com.ralnotor.reader.cds.processors;

import android.app.ProgressDialog;

import com.ralnotor.reader.cds.CDSSettingsOpenHelper;
import com.ralnotor.reader.cds.ConnectionManager;
import com.ralnotor.reader.cds.IOUtil;
import com.ralnotor.reader.utils.Config;

import java.util.ArrayList;

import org.json.JSONObject;

public class ContentProcessor implements CDSProcessor {
	private final FileProcessor[] processors;
	private ConnectionManager downloader;
	private CDSSettingsOpenHelper helper;
	private boolean canceled;
	private String modificationDate;

	public ContentProcessor(){
		processors = new FileProcessor[]{
					new FileProcessor("css"),
					new FileProcessor("config"),
					new TabIconProcessor(),
					new CGDBProcessor()
				};
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.CDSProcessor#isUpdateAvailable()
	 */
	public boolean isUpdateAvailable() throws Exception{
		// The JSON is fetched again on each call. Using |= rather than || asks every child, so
		// each one sets its own supported flag even after an earlier child reports an update.
		JSONObject jo = downloader.getResourceJSON(Config.getString("reader", "cds.app_resources_url"));
		boolean ret = false;
		for(FileProcessor fp : processors){
			fp.setResources(jo);
			ret |= fp.isUpdateAvailable();
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.CDSProcessor#downloadFiles(android.app.ProgressDialog)
	 */
	public void downloadFiles(ProgressDialog progress) throws Exception{
		for(FileProcessor fp : processors){
			fp.downloadFiles(progress);
		}// FOR
	}// END downloadFiles(ProgressDialog)

	/* (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.CDSProcessor#getDownloadSize()
	 */
	public int getDownloadSize() throws Exception{
		// Each child caches its size after the first non-zero result and keeps only files whose
		// reported size is positive. For example, sizes 0, 120 and 80 add two files and return
		// 200.
		int ret = 0;
		String appResourcesURL = Config.getString("reader", "cds.app_resources_url");
		JSONObject jo = downloader.getResourceJSON(appResourcesURL);
		// The date is kept here until finish saves it.
		modificationDate = downloader.getModificationDate(appResourcesURL);
		for(FileProcessor fp : processors){
			fp.setResources(jo);
			ret += fp.getDownloadSize();
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.CDSProcessor#getProcessCount()
	 */
	public int getProcessCount(){
		int ret = 0;
		for(FileProcessor fp : processors){
			ret += fp.getProcessCount();
		}
		return ret;
	}// END getProcessCount()

	/*
	 * (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.CDSProcessor#finish(android.app.ProgressDialog)
	 */
	public void finish(ProgressDialog progress) throws Exception {
		// Any child status other than STATUS_NONE skips the whole finish. That includes success
		// from an earlier run, so a second finish does nothing until reset.
		if (canceled || getStatus() != CDSProcessor.STATUS_NONE){
			return;
		}// IF CANCELED
		for(FileProcessor fp : processors){
			fp.finish(progress);
		}// FOR
		// processors[0] is flagged only by cancel(). The URL date is saved unless a cancel arrived
		// while the loop above was running.
		if(!processors[0].canceled){
			String appResourcesURL = Config.getString("reader", "cds.app_resources_url");
			helper.saveSettings(appResourcesURL, modificationDate);
		}
	}// END finish(ProgressDialog)

	/* (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.CDSProcessor#getBackupSize()
	 */
	public int getBackupSize(){
		int ret = 0;
		for(FileProcessor fp : processors){
			ret += fp.getBackupSize();
		}
		return ret;
	}// END getBackupSize()

	/* (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.CDSProcessor#backup(android.app.ProgressDialog)
	 */
	public void backup(ProgressDialog progress) throws Exception {
		for(FileProcessor fp : processors){
			fp.backup(progress);
		}// FOR
	}// END backup(ProgressDialog)

	/* (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.CDSProcessor#getStatus()
	 */
	public int getStatus(){
		int ret = CDSProcessor.STATUS_NONE;
		for(FileProcessor fp : processors){
			int status = fp.getStatus();
			// Errors (-3 to -6) sort below success (-2), so any error wins. For example, children
			// at -1, -2, -1 and -4 give -4. A child's default 0 before reset never beats
			// STATUS_NONE.
			if(status < ret)
				ret = status;
		}// FOR
		return ret;
	}// END getStatus()

	/* (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.CDSProcessor#setStatus(int)
	 */
	public void setStatus(int status){
		for(FileProcessor fp : processors){
			fp.setStatus(status);
		}// FOR
	}// END setStatus(int)

	/* (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.CDSProcessor#cleanUp(android.app.ProgressDialog)
	 */
	public void cleanUp(ProgressDialog progress){
		for(FileProcessor fp : processors){
			// Clears each child's temp directory, advancing the given dialog.
			IOUtil.cleanUpDir(fp.getTempDir(), progress);
		}// FOR
	}// END cleanUp(ProgressDialog)

	/* (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.CDSProcessor#cancel()
	 */
	public void cancel(){
		// Each child checks its flag between files. The downloader is also told to stop its
		// current transfer, unless setParameters has not run yet.
		canceled = true;
		for(FileProcessor fp : processors){
			fp.cancel();
		}// FOR
		if(downloader != null){
			downloader.cancelUpdate();
		}
	}// END cancel()

	/* (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.CDSProcessor#reset()
	 */
	public void reset(){
		canceled = false;
		for(FileProcessor fp : processors){
			fp.reset();
		}// FOR
	}// END reset()

	/* (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.CDSProcessor#setParameters(com.ralnotor.reader.cds.ConnectionManager, com.ralnotor.reader.cds.CDSSettingsOpenHelper)
	 */
	public void setParameters(ConnectionManager cdm, CDSSettingsOpenHelper csoh){
		this.downloader = cdm;
		this.helper = csoh;
		for(FileProcessor fp : processors){
			fp.setConnectionManager(downloader);
			fp.setSettingsHelper(helper);
		}
	}// END setParameters(ConnectionManager,CDSSettingsOpenHelper)

	/* (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.CDSProcessor#isSupported()
	 */
	public boolean isSupported() {
		boolean ret = false;
		for(FileProcessor fp : processors){
			// The result is true if at least one child is still supported.
			ret |= fp.isSupported();
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.CDSProcessor#getSupportedFiles(org.json.JSONObject)
	 */
	public ArrayList<String> getSupportedFiles(JSONObject jo) {
		// Always returns null at this level.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnotor.reader.cds.processors.CDSProcessor#purge(com.ralnotor.reader.cds.ConnectionManager, com.ralnotor.reader.cds.CDSSettingsOpenHelper)
	 */
	public void purge(ConnectionManager cdm,CDSSettingsOpenHelper csoh) throws Exception{
		IOUtil.cleanUpDir("", null);
		ArrayList<String> data = new ArrayList<String>();
		final String appResourcesURL = Config.getString("reader", "cds.app_resources_url");
		JSONObject jo = downloader.getResourceJSON(appResourcesURL);
		// Because getSupportedFiles returns null here, data stays empty and deleteSettings
		// receives null.
		ArrayList<String> supported = getSupportedFiles(jo);
		if(supported != null){
			data.addAll(supported);
		}
		csoh.deleteSettings(supported);
	}

	/**
	 * Counts the files left across all children's temp directories.
	 */
	public int getCleanupSize(){
		int ret = 0;
		for(FileProcessor fp : processors){
			ret += IOUtil.getDirFileCount(fp.getTempDir());
		}
		return ret;
	}
}// END ContentProcessor CLASS

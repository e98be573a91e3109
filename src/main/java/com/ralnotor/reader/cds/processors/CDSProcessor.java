package com.ralnotor.reader.cds.processors;

import android.app.ProgressDialog;

import com.ralnotor.reader.cds.CDSSettingsOpenHelper;
import com.ralnotor.reader.cds.ConnectionManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Contract for an update pipeline: check, size, download, back up, finish and clean up. Status
 * codes are negative, and a lower value means a worse outcome, since ContentProcessor reports the
 * minimum across its parts.
 */
public interface CDSProcessor {
	int STATUS_NONE = -1;
	int STATUS_SUCCESS = -2;
	int STATUS_INTERNAL_ERROR = -3;
	int STATUS_FILE_SYSTEM_FULL_ERROR = -5;
	int STATUS_SERVER_ERROR = -4;
	int STATUS_OS_ERROR = -6;
	public abstract int getStatus();

	public abstract void setStatus(int n);

	public abstract void cleanUp(ProgressDialog progress);

	public abstract void cancel();

	public abstract void reset();

	public abstract void setParameters(ConnectionManager cdm,
			CDSSettingsOpenHelper csoh);

	public abstract boolean isSupported();

	public abstract ArrayList<String> getSupportedFiles(JSONObject jo);

	public abstract void purge(ConnectionManager cdm,
			CDSSettingsOpenHelper csoh) throws Exception;

	public abstract int getCleanupSize();

	/**
	 * @return true if new update available
	 * @throws Exception
	 */
	public abstract boolean isUpdateAvailable() throws Exception;

	/**
	 * Fetch and download all resources.
	 * @throws Exception
	 */
	public abstract void downloadFiles(ProgressDialog progress)
			throws Exception;

	/**
	 * This method should also perform, in addition to its regular duties,
	 * any work helpful for the size-checkers be desired to be performed.
	 * @return int - Size of files that this processor would like to download
	 * @throws Exception
	 */
	public abstract int getDownloadSize() throws Exception;

	/**
	 * RETURN THE AMOUNT OF FILE PROCESSING THIS FILE PROCESSOR WILL PERFORM
	 */
	public abstract int getProcessCount();

	/**
	 * FINISH THE FILE PROCESSING
	 * @throws Exception
	 */
	public abstract void finish(ProgressDialog progress) throws Exception;

	/**
	 * RETRIEVE THE SIZE OF DATA TO BE BACKED UP
	 */
	public abstract int getBackupSize();

	/**
	 * BACKUP CURRENT FILES
	 * @throws Exception
	 */
	public abstract void backup(ProgressDialog progress) throws Exception;

}// END CDSProcessor INTERFACE

/*
 * Runs content updates as a single shared object: it checks whether an update exists, then backs
 * up, downloads and processes content through one ContentProcessor fed by a fresh
 * ConnectionManager. update() runs on a worker thread in stages: subscription check, dialogs, a
 * free-space check against the download size, backup, download, processing, saving the status and
 * showing a result alert that it waits on until dismissed. Its finally block then purges, rolls
 * back when the run did not succeed, cleans up and restarts the reader at its default link. Dialog
 * changes are posted to the UI thread through the Handler. The canceled flag is set from onClick,
 * and isRunning is read and written under the CDSUtil instance lock. update() and
 * isUpdateAvailable() lock this instance and keep updating true while they run.
 */
package com.ralnotor.reader.cds;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.cds.processors.CDSProcessor;
import com.ralnotor.reader.cds.processors.ContentProcessor;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;

import org.json.JSONObject;

/**
 * Implements the dialog click listener so that one object handles both the cancel button of the
 * progress dialog and the button of the result alert; onClick tells them apart by comparing the
 * dialog with the stored fields.
 */
public class CDS implements DialogInterface.OnClickListener {
    /** The Constant TAG. */
    private static final String TAG = "CDS";

    /** The Constant UPDATE_DIR. */
    public final static String UPDATE_DIR = "update/";

    /** The Constant UPDATE_BACKUP_DIR. */
    public final static String UPDATE_BACKUP_DIR = "backup/";

    /** The Constant UPDATE_AVAILABLE. */
    public final static int UPDATE_AVAILABLE = -11;

    /** The Constant UPDATE_NOT_AVAILABLE. */
    private final static int UPDATE_NOT_AVAILABLE = -12;

    /** The Constant UDATE_AVAILABLE_BAD_SUBSCRIPTION. */
    private final static int UDATE_AVAILABLE_BAD_SUBSCRIPTION = -13;

    /** The Constant UDATE_BAD_PASSWORD. */
    public final static int UDATE_BAD_PASSWORD = -13;

    /** The is running. */
    private boolean isRunning = false;

    /** The canceled. */
    private volatile boolean canceled;

    /** The updating. */
    private boolean updating;

    /** The progress dialog. */
    private CDSUtil.ForcedProgressDialog progressDialog;

    /** The alert dialog. */
    private AlertDialog alertDialog;

    /** The handler. */
    private final Handler handler = new Handler();

    /** The downloader. */
    private ConnectionManager downloader;

    /** The settings helper. */
    private CDSSettingsOpenHelper settingsHelper = new CDSSettingsOpenHelper();

    /** The Constant UPDATE_DATE. */
    public static final String UPDATE_DATE = "date";

    /** The Constant UPDATE_OPTION_PREF_NAME. */
    public static final String UPDATE_OPTION_PREF_NAME = "last_update_status";

    /** The processor. */
    private final ContentProcessor processor;

    /**
     * Holder class for getInstance. This class is not loaded until the getInstance
     * method is called.
     */
    private static final class CDSHolder {

        /** The single CDS instance. */
        public static final CDS cds = new CDS();

    }

    /**
     * Instantiates a new cDS.
     */
    private CDS() {
        // The settings JSON is read once, and every ConnectionManager created later receives this
        // same object.
        json = IOUtil.getJSON();

        // One processor serves every run; update and isUpdateAvailable call reset and then
        // setParameters on it before using it, in that order.
        processor = new ContentProcessor();
    }

    /**
     * Gets the single static instance of CDS.
     *
     * @return single instance of CDS
     */
    public static CDS getInstance() {
        // The holder class is initialised by the JVM on the first call, which creates the single
        // instance lazily and only once, even across threads.
        return CDSHolder.cds;
    }

    /**
     * Runs a content update.
     *
     * @param foreground whether the progress dialogs should be shown
     * @return false once the update has run
     */
    public synchronized boolean update(final boolean foreground) {
        // The outer try clears updating on every exit, including the early returns and anything
        // thrown from the inner finally block.
        try {
            updating = true;

            boolean noSpace = false;

            try {
                // Clearing canceled first keeps a cancel from an earlier run from stopping this
                // one; onClick may set it again at any moment from the UI thread.
                canceled = false;

                // A new downloader is built for each run and kept in the field so that onClick can
                // cancel it and purge can reuse it.
                downloader = new ConnectionManager(this.settingsHelper, this.json);

                processor.reset();
                processor.setParameters(downloader, this.settingsHelper);

                final int subscription = CDSUtil.getSubscription();
                // Subscription -102 stops the update before any dialog is created; the cleanup below
                // still runs and leaves a missing progress dialog alone.
                if (subscription == -102) {
                    return false;
                }

                // When not in the foreground, progressDialog and alertDialog keep whatever an
                // earlier run created, or are created without showing the progress dialog.
                showDialogs(foreground);

                // UPDATE
                if (Manager.getInstance().getContext().isFinishing() || !Manager.getInstance().getContext().isForeground()) {
                    // Returning here still runs the finally block below, so purge, cleanup and
                    // restartForUpdate happen even though nothing was downloaded.
                    return false;
                }

                // The value returned by createDir for the update root is used as the available
                // space and compared with the download size below.
                long available = IOUtil.createDir("");
                int size = 0;

                try {
                    // If the size query throws, size stays 0 and the status becomes server error;
                    // the download stage below then does not run, because it requires STATUS_NONE.
                    size += processor.getDownloadSize();
                } catch (final Exception e) {
                    processor.setStatus(CDSProcessor.STATUS_SERVER_ERROR);
                    downloader.errorCode = CDSProcessor.STATUS_SERVER_ERROR;
                }

                // For example, a download size of 500 against 300 available sets the
                // file-system-full status and noSpace, which skips backup and download and later
                // forces the rollback path.
                if (!noSpace && size > available) {
                    processor.setStatus(CDSProcessor.STATUS_FILE_SYSTEM_FULL_ERROR);
                    noSpace = true;
                }

                try {
                    int processSize = 0;
                    if (!noSpace && !this.canceled) {
                        int backupSize = 0;
                        backupSize += processor.getBackupSize();
                        if (backupSize > 0) {
                            final int maxBackup = backupSize;
                            // Progress dialog changes are posted to the UI thread, so they may
                            // take effect after the worker thread has already moved on to the
                            // backup.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    progressDialog.setMax(maxBackup);
                                    progressDialog.setMessage("Creating backup...");
                                }
                            });

                            IOUtil.createDir(UPDATE_BACKUP_DIR);
                            // The backup directory is created and then emptied, so files left by
                            // an earlier run do not mix with this backup.
                            IOUtil.cleanUpDir(IOUtil.getDirPath(UPDATE_BACKUP_DIR), null);

                            processor.backup(progressDialog);
                        }

                        if (!this.canceled) {
                            int total = 0;
                            if ((processor.getStatus() == CDSProcessor.STATUS_NONE) && processor.isSupported()) {
                                // Only one processor is counted, so total is 0 or 1 and the posted
                                // message below is always "Downloading...".
                                total++;
                            }

                            int current = 0;
                            if ((processor.getStatus() == CDSProcessor.STATUS_NONE) && processor.isSupported()) {
                                try {
                                    current++;
                                    // The counters are copied into final locals so that the
                                    // anonymous Runnable can capture them.
                                    final int tmpTotal = total;
                                    final int tmpCurrent = current;
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            CDSUtil cdsUtil = CDSUtil.getInstance();
                                            cdsUtil.resetProgressDialog();
                                            try {
                                                // The download size is queried again on the UI
                                                // thread; if it throws, the dialog keeps its
                                                // previous maximum.
                                                progressDialog.setMax(processor.getDownloadSize());
                                            } catch (final Exception e) {}

                                            if (tmpTotal > 1) {
                                                progressDialog.setMessage("Downloading " + tmpCurrent + " of " + tmpTotal
                                                        + "...");
                                            } else {
                                                progressDialog.setMessage("Downloading...");
                                            }
                                        }
                                    });

                                    RALNOTORLogger.e(TAG, "DOWNLOADING");
                                    // downloadFiles blocks this worker thread until the download
                                    // ends; the dialog is passed in so it can report progress.
                                    processor.downloadFiles(progressDialog);

                                    RALNOTORLogger.e(TAG, "DOWNLOADED");
                                    // The bar is filled only after a download that was not
                                    // canceled.
                                    if (!this.canceled) {
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                progressDialog.setProgress(progressDialog.getMax());
                                            }
                                        });
                                    }

                                    // The process count returned here sets the range of the
                                    // processing phase.
                                    processSize += processor.getProcessCount();
                                } catch (final Exception e) {
                                    // Any download failure copies the downloader's error code into
                                    // the processor status, and getStatus then turns it into the
                                    // reported outcome.
                                    processor.setStatus(downloader.errorCode);
                                }
                            }

                            if ((processSize > 0) && !this.canceled) {
                                final int maxProcess = processSize;
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        progressDialog.setMessage("Processing updates...");
                                        progressDialog.setMax(maxProcess);
                                        progressDialog.setProgress(0);
                                    }
                                });
                            }

                            // finish runs whenever the run was neither canceled nor short of
                            // space, even if the download stage was skipped.
                            processor.finish(progressDialog);
                        }
                    }
                } catch (final Exception e) {
                    // Errors from backup, download or processing are only logged, so the
                    // status-based reporting below still runs.
                    RALNOTORLogger.e(TAG, "Error", e);
                }

                RALNOTORLogger.e(TAG, "???");
                final int returnValue = getStatus();

                if (!this.canceled) {
                    // A canceled run does not save its state, so the previously saved state
                    // remains.
                    CDSUtil.saveState(returnValue);
                }

                if (!this.canceled) {
                    // Each outcome records one analytics event and shows one alert;
                    // waitAndCleanUpTempDir does not return until the alert is dismissed.
                    if (returnValue == CDSProcessor.STATUS_SERVER_ERROR) {
                        AnalyticsQueue.put("content_update.fail", null);
                        waitAndCleanUpTempDir(Config.getString(Defines.LANG, "error.server_unavailable"));
                    } else if (returnValue == CDSProcessor.STATUS_FILE_SYSTEM_FULL_ERROR) {
                        AnalyticsQueue.put("content_update.fail", null);
                        waitAndCleanUpTempDir(ERROR_FILE_SYSTEM_FULL);
                    } else if (returnValue == CDSProcessor.STATUS_OS_ERROR) {
                        AnalyticsQueue.put("content_update.fail", null);
                        // The OS error message combines the downloader's error text with the
                        // support address read from the config.
                        waitAndCleanUpTempDir(downloader.errorString + "\nPlease contact "
                                + Config.getString(Defines.LANG, "email.support")
                                + " if you need further assistance.");
                    } else if (returnValue == CDSProcessor.STATUS_INTERNAL_ERROR) {
                        AnalyticsQueue.put("content_update.fail", null);
                        waitAndCleanUpTempDir(Config.getString(Defines.LANG, "label.update_failed"));
                    } else {
                        // getStatus maps every unlisted code to server error, so this branch runs
                        // only for STATUS_SUCCESS; the backup is discarded before the completion
                        // alert appears.
                        AnalyticsQueue.put("content_update.success", null);
                        IOUtil.cleanUpDir(IOUtil.getDirPath(UPDATE_BACKUP_DIR), progressDialog);
                        waitAndCleanUpTempDir(Config.getString(Defines.LANG, "label.update_complete"));
                    }
                }
            } catch (final Exception e) {
                // Exceptions outside the inner try are printed and logged; the method still falls
                // through to the cleanup in finally.
                e.printStackTrace();

                RALNOTORLogger.d(TAG, e.toString());
            } finally {
                RALNOTORLogger.e(TAG, "FINALLY");
                if (!this.canceled) {
                    // purge(false) returns without work when the status is NONE or SUCCESS, so
                    // only failed runs are purged here.
                    purge(false);
                }

                RALNOTORLogger.e(TAG, "GO");
                int cleanupSize = 0;
                cleanupSize += processor.getCleanupSize();

                RALNOTORLogger.e(TAG, "SIZE " + cleanupSize);

                final int tmpSize = cleanupSize;

                // The null check covers runs that ended before showDialogs had created a dialog,
                // such as subscription -102.
                if (tmpSize > 0 && progressDialog != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            progressDialog.setMessage("Cleaning up downloaded files.");
                            progressDialog.setMax(tmpSize);
                            progressDialog.setProgress(0);
                        }
                    });
                }

                RALNOTORLogger.e(TAG, "POSTED");
                // Rollback applies when the run was canceled, ran out of space, or did not
                // succeed; for example, a cancel during download restores the backed-up files.
                if (this.canceled || noSpace || (getStatus() != CDSProcessor.STATUS_SUCCESS)) {
                    RALNOTORLogger.e(TAG, "BACKUP");
                    // Adding the backup file count lets the bar cover both the processor cleanup
                    // and the restore.
                    cleanupSize += IOUtil.getDirFileCount(IOUtil.getDirPath(UPDATE_BACKUP_DIR));
                    final int tmpSize2 = cleanupSize;

                    RALNOTORLogger.e(TAG, "SIZE " + cleanupSize);
                    if (tmpSize2 > 0) {
                        if (progressDialog != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    progressDialog.setMessage("Cleaning up downloaded files.");
                                    progressDialog.setMax(tmpSize2);
                                    progressDialog.setProgress(0);
                                }
                            });
                        }

                        RALNOTORLogger.e(TAG, "POSTED");
                        IOUtil.rollback(progressDialog);
                        RALNOTORLogger.e(TAG, "ROLLED");
                    }
                }

                RALNOTORLogger.e(TAG, "PROC " + processor);
                // Processor cleanup and emptying the backup directory run on every outcome, after
                // any rollback has used the backup.
                processor.cleanUp(progressDialog);

                RALNOTORLogger.e(TAG, "READY");
                IOUtil.cleanUpDir(IOUtil.getDirPath(UPDATE_BACKUP_DIR), progressDialog);

                RALNOTORLogger.e(TAG, "BCKUP");
                // The restart is posted whatever the outcome, so the reader always reloads its
                // content after an update attempt.
                restartForUpdate();
            }

            // The result is always false; callers learn the outcome from the saved state and the
            // alert.
            return false;
        } finally {
            updating = false;
        }
    }

    /**
     * Checks whether a content update is available.
     *
     * @return UPDATE_AVAILABLE, UPDATE_NOT_AVAILABLE or UDATE_AVAILABLE_BAD_SUBSCRIPTION
     */
    public synchronized int isUpdateAvailable() {
        // Returns a code rather than a flag, and shows the bad-subscription dialog when an update
        // exists for subscription -101.
        try {
            RALNOTORLogger.d(TAG, "UA");

            updating = true;

            canceled = false;

            final int subscription = CDSUtil.getSubscription();
            // Subscription -102 returns bad subscription before any network check and without
            // showing a dialog.
            if (subscription == -102) {
                return UDATE_AVAILABLE_BAD_SUBSCRIPTION;
            }

            // Without an internet connection, no ConnectionManager is created and the answer is
            // not available.
            if (!Utils.isInternetAvailable()) {
                RALNOTORLogger.d(TAG, "NO_INTERNET");
                return UPDATE_NOT_AVAILABLE;
            }

            try {
                // Replacing the downloader field means a later onClick cancels this connection.
                downloader = new ConnectionManager(this.settingsHelper, this.json);

                try {
                    processor.reset();
                    processor.setParameters(downloader, this.settingsHelper);

                    // For example, with an update present, subscription -101 shows the dialog and
                    // returns the bad-subscription code, while any other value returns
                    // UPDATE_AVAILABLE.
                    if (processor.isUpdateAvailable()) {
                        if (subscription == -101) {
                            CDSUtil.getInstance().showBadSubscriptionDialog();
                            return UDATE_AVAILABLE_BAD_SUBSCRIPTION;
                        } else {
                            return UPDATE_AVAILABLE;
                        }
                    }
                } catch (final Exception e) {
                    // A failed check is logged and falls through to the final not-available
                    // result.
                    RALNOTORLogger.e("UPDATE", "Failed to check update", e);
                }
            } catch (final Exception e) {
                // Failures while building the ConnectionManager also report not available.
                return UPDATE_NOT_AVAILABLE;
            } finally {
                RALNOTORLogger.d(TAG, "isUpdateAvailable() checked");
            }

            return UPDATE_NOT_AVAILABLE;
        } finally {
            updating = false;
        }
    }

    /**
     * Checks whether the update server can be reached.
     *
     * @return true if a connection is available
     */
    public boolean isConnectionAvailable() {
        // The method takes no lock; it uses the current downloader, or a temporary one that is not
        // stored.
        if (downloader == null) {
            final ConnectionManager dataDownloader = new ConnectionManager(this.settingsHelper, this.json);
            return dataDownloader.isConnectionAvailable();
        }
        return downloader.isConnectionAvailable();
    }

    /**
     * On click.
     *
     * @param dialog the dialog
     * @param which the which
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A click on the progress dialog cancels the run: it sets canceled, which update checks
        // between stages, and asks the downloader and processor to stop, ignoring any errors from
        // them.
        if (dialog == progressDialog) {
            AnalyticsQueue.put("content_update.cancel", null);
            canceled = true;
            // Navigation is re-enabled at once, without waiting for update to finish.
            Manager.getInstance().enableJump(true);

            if (downloader != null) {
                try {
                    downloader.cancelUpdate();
                } catch (final Exception e) {}
            }
            try {
                processor.cancel();
            } catch (final Exception e) {}
        } else if (dialog == alertDialog) {
            // A click on the alert clears isRunning under the CDSUtil lock, which ends the wait
            // loop in waitAndCleanUpTempDir.
            synchronized (CDSUtil.getInstance()) {
                isRunning = false;
            }
        }
    }

    /** The Constant ERROR_FILE_SYSTEM_FULL. */
    private static final String ERROR_FILE_SYSTEM_FULL = "The file system on your device is full. Please make sure that you have enough free space on your device to install this update. Also, if you are not installing to an SD card, please ensure that you set the Device Memory Limit option (found in Media options) to the highest setting. Please contact "
        + Config.getString(Defines.LANG, "email.support") + " if you need further assistance.";

    /** The update settings. */
    private final JSONObject json;

    /**
     * Wait and clean up temp dir.
     *
     * @param message the message.
     */
    private void waitAndCleanUpTempDir(final String message) {
        // isRunning is set before the alert is posted, so a click on the alert cannot be
        // overwritten by this assignment.
        synchronized (CDSUtil.getInstance()) {
            isRunning = true;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                // The alert was created earlier by showDialogs; it is updated and shown on the UI
                // thread.
                alertDialog.setMessage(message);
                alertDialog.show();
            }
        });

        int cleanupSize = 0;
        // Processor cleanup runs on the worker thread while the alert is on screen.
        cleanupSize += processor.getCleanupSize();

        progressDialog.setMax(cleanupSize);
        processor.cleanUp(progressDialog);

        // Block until the alert dialog has been dismissed
        try {
            // The loop polls every 100 ms and holds the lock only for the check, so the UI thread
            // can take it in onClick; an interrupt ends the wait early.
            while (true) {
                synchronized (CDSUtil.getInstance()) {
                    if (!this.isRunning) {
                        break;
                    }
                }
                Thread.sleep(100);
            }
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Purge.
     *
     * @param force the force
     */
    public void purge(boolean force) {
        try {
            // The settings helper and downloader are recreated if missing, so purge can be called
            // when no update has run.
            if (this.settingsHelper == null) {
                this.settingsHelper = new CDSSettingsOpenHelper();
            }

            if (this.downloader == null) {
                this.downloader = new ConnectionManager(this.settingsHelper, this.json);
            }

            // NONE and SUCCESS leave nothing to purge unless force is true.
            if (((processor.getStatus() == CDSProcessor.STATUS_NONE) || (processor.getStatus() == CDSProcessor.STATUS_SUCCESS)) && !force) {
                return;
            }

            // Any Throwable from purging is swallowed, so callers such as update's finally block
            // continue.
            processor.purge(this.downloader, this.settingsHelper);
        } catch (final Throwable e) {
        }
    }

    public void clean() {
        // Closes the shared settings helper that every ConnectionManager created here receives.
        synchronized (this.settingsHelper) {
            if (this.settingsHelper != null) {
                this.settingsHelper.close();
            }
        }
    }

    /**
     * Show dialogs.
     *
     * @throws InterruptedException
     */
    private void showDialogs(boolean foreground) throws InterruptedException {
        // Foreground runs always rebuild the dialogs; background runs build them only if none
        // exist yet.
        if (foreground || progressDialog == null) {
            CDSUtil.getInstance().createGUI(this, foreground);

            progressDialog = CDSUtil.getInstance().getProgressDialog();

            alertDialog = CDSUtil.getInstance().getAlertDialog();
        }
    }

    /**
     * Gets the status.
     *
     * @return the status
     */
    private int getStatus() {
        // Server error is the default, so STATUS_NONE and any unlisted code are reported as server
        // error.
        int returnValue = CDSProcessor.STATUS_SERVER_ERROR;

        if (processor.getStatus() == CDSProcessor.STATUS_SUCCESS) {
            returnValue = CDSProcessor.STATUS_SUCCESS;
        } else if (processor.getStatus() == CDSProcessor.STATUS_FILE_SYSTEM_FULL_ERROR) {
            returnValue = CDSProcessor.STATUS_FILE_SYSTEM_FULL_ERROR;
        } else if (processor.getStatus() == CDSProcessor.STATUS_OS_ERROR) {
            returnValue = CDSProcessor.STATUS_OS_ERROR;
        } else if (processor.getStatus() == CDSProcessor.STATUS_INTERNAL_ERROR) {
            returnValue = CDSProcessor.STATUS_INTERNAL_ERROR;
        }

        return returnValue;
    }

    /**
     * Restart for update.
     *
     */
    private synchronized void restartForUpdate() {
        // Only the posting is synchronized; the reset itself runs later on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The config is reset and navigation re-enabled before the content is reloaded.
                Config.reset();
                Manager.getInstance().enableJump(true);

                CGDB cgdb = CGDB.getInstance();
                // Without a CGDB instance the content reset and the jump to the default link are
                // skipped. The progress dialog, if one was made, is still dismissed.
                if (cgdb != null) {
                    cgdb.reset();

                    Reader.manageHistory();
                    Manager.getInstance().reset();

                    Manager.getInstance().jump(Config.getDefaultLink());
                }

                if (progressDialog != null) {
                    // forceDismiss is used on the progress dialog, not an ordinary dismiss.
                    progressDialog.forceDismiss();
                }
            }
        });
    }

    /**
     * Lets outside code set the flag; update and isUpdateAvailable overwrite it when they start
     * and finish.
     */
    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public boolean isUpdating() {
        // Reports whether update or isUpdateAvailable is running, or else the value setUpdating
        // last stored.
        return updating;
    }
}

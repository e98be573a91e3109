/*
 * Downloads resources over HTTP and checks whether they have changed, using an If-Modified-Since
 * time taken from a JSON map of epoch seconds or from the last_modified column of a SQLite
 * settings table, whichever is later. get starts a worker thread that reads the response body and
 * stores it in a temporary directory, and it shares the private ConnectionInfo flags with that
 * thread under synchronized(info). The calling thread polls those flags every 100 ms while
 * progress is posted to a ProgressDialog through the application handler. Failures set the public
 * errorCode and errorString fields, which callers read after catching the IOException.
 */
package com.ralnotor.reader.cds;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.StatFs;

import com.ralnotor.reader.cds.processors.CDSProcessor;
import com.ralnotor.reader.mediators.DebugMediator;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.objects.tabs.UpdateTab;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class ConnectionManager {


    /**
     * Holds a CDSProcessor status constant set by failing requests or saves; the download thread's
     * catch block overwrites it only while it is still 0, so an earlier specific code is kept.
     */
    public int errorCode;
    public String errorString;

    /**
     * Shared by the caller of get and its worker thread, and used as their lock; every read and
     * write of its fields happens inside synchronized(info).
     */
    private final ConnectionInfo info = new ConnectionInfo();

    /**
     * In milliseconds, applied separately as the connect timeout and the read timeout of each
     * connection.
     */
    private final int TIMEOUT = 2000;
    /**
     * Maps a resource address, without its query string, to a last-modified time in seconds since
     * the epoch; may be null, and is locked while read.
     */
    private final JSONObject json;


    private final static String TAG = "ResourceList";

    private int connectionType;
    /**
     * Opens the database whose CDS_SETTINGS_TABLE stores each resource's last Last-Modified
     * string; also serves as the lock around those reads.
     */
    private final CDSSettingsOpenHelper settingsHelper;

    /**
     * This private class is used to communicate between the main thread,
     * and the thread downloading the BUNDLE
     *
     */
    private static final class ConnectionInfo {
        /**
         * Set by the worker on an unexpected response code or an exception; combined with canceled
         * it makes the waiting loop throw.
         */
        public boolean error;
        /**
         * Set by the worker on 304, or after all data is stored while still valid; it is the only
         * way the waiting loop ends without throwing.
         */
        public boolean finished;
        /**
         * Suffix of the next chunk file in split mode, advanced only after a full buffer has been
         * saved while still valid.
         */
        public int fileCounter;
        /**
         * Set by cancelUpdate, by a failed save, or by the worker's catch block; the worker checks
         * it before and after each read.
         */
        public boolean canceled;
        /**
         * Set only by the waiting thread when it gives up, so the worker stops at its next check.
         */
        public boolean breakConnection;

        /**
         * Cancellation is not part of this test, so callers check canceled alongside it.
         */
        public boolean isValid() {
            return !breakConnection && !error;
        }
    }

    /**
     * http.keepAlive is a JVM-wide system property, so this affects every HttpURLConnection in the
     * process, not only this instance's.
     */
    ConnectionManager(CDSSettingsOpenHelper helper, JSONObject j) {
        settingsHelper = helper;
        json = j;
        // Disable HTTP keep-alive for all connections
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * Only raises the flag: the worker stops at its next check around a read, and the waiting loop
     * in get then sets breakConnection and throws IOException.
     */
    public void cancelUpdate() {
        synchronized(info) {
            info.canceled = true;
        }
    }

    /**
     * This method starts a thread to read a BUNDLE
     * in the background.
     *
     * @param address URL of the resource to download
     * @param tempDir Path to the temporary directory
     * @param dialog ProgressDialog to update with state of the download.
     *
     * @return LastModified date from the server, or null if unable to obtain
     *
     * @throws IOException An error occurred while downloading or saving the resource
     */
    public synchronized String get(String address, final String tempDir, final ProgressDialog dialog)
            throws IOException {

        // Reset the class and creat the thread to pull the data

        // Set the status to reset.
        synchronized (info) {
            // Resets completion, error and chunk numbering before the new worker starts, so the
            // waiting loop does not see the previous call's finished state.
            info.finished = false;
            info.error = false;
            info.fileCounter = 0;
        }

        // The worker appends Last-Modified here; the caller reads it only after seeing finished
        // under the same lock, which makes the write visible.
        final StringBuilder date = new StringBuilder();
        RALNOTORLogger.d(TAG, "Creating thread for " + address);

        // Addresses ending in ".pdb" are written as numbered chunk files; any other address is
        // buffered in memory and saved as one file.
        final boolean split = address.endsWith(".pdb");
        // Progress updates are posted here so the dialog is changed on the handler's thread, not
        // the worker's.
        final Handler handler = Manager.getInstance().getContext().handler;

        
        final Thread download = new Thread() {

            public void run() {

                RALNOTORLogger.d(TAG, "Thread started: #" + Thread.currentThread().getId());

                HttpURLConnection con = null;

                InputStream is = null;

                try {
                    // The buffer below rounds 35000 up to a multiple of the filesystem block size,
                    // e.g. a 4096-byte block gives (35000/4096 + 1) * 4096 = 9 * 4096 = 36864
                    // bytes; in split mode that is also the size of each chunk file.
                    StatFs stat = new StatFs(UpdateTab.getUpdatePath());

                    // Used to limit the number of file accesses to the sd card.
                    // Since the file will be re-created and opened for each block only
                    // a max for the block sized is required. Need to ensure it is a multiple
                    // of the block size, or there will be additional empty space.
                    byte[] buffer = new byte[(35000 / stat.getBlockSize() + 1) * stat.getBlockSize()];

                    URL netUrl = new URL(address);
                    con = (HttpURLConnection) netUrl.openConnection();

                    con.setConnectTimeout(TIMEOUT);
                    con.setReadTimeout(TIMEOUT);

                    // ask for gzip encoding, but it is not guaranteed
                    con.addRequestProperty("Accept-Encoding", "gzip");

                    // This call sends the request; 200 continues, 304 ends the download as
                    // finished without writing a file, and any other code is logged, marks an
                    // error and sets STATUS_SERVER_ERROR. The returns leave through the finally
                    // block, which disconnects.
                    int responseCode = con.getResponseCode();
                    synchronized (info) {
                        switch (responseCode) {
                            case HttpURLConnection.HTTP_OK:
                                info.fileCounter = 0;
                                break;
                            case HttpURLConnection.HTTP_NOT_MODIFIED:
                                info.finished = true;
                                return;
                            default:
                                DebugMediator.getInstance().addWSError(address, Integer.toString(responseCode));
                                info.error = true;
                                errorCode = CDSProcessor.STATUS_SERVER_ERROR;
                                return;
                        }
                    }

                    is = con.getInputStream();

                    // Read before the body, so get can return the server's Last-Modified even
                    // though the header itself is never stored here.
                    String strDate = getHeader(con, "Last-Modified");
                    if (strDate != null) {
                        date.append(strDate);
                    }

                    // Content length if zipped will be the full original
                    // size, making buffering more complicated, but with
                    // the asymmetrical SD write speeds, also largely
                    // irrelevent.
                    int length = con.getContentLength();
                    // With no Content-Length (-1, e.g. a chunked or gzip answer) the body is read
                    // to its end like any other.

                    String compression = getHeader(con, "Content-Encoding");
                    // Only an exact "gzip" encoding is unwrapped; any other encoding is saved as
                    // received.
                    if (compression != null && compression.equals("gzip")) {
                        is = new GZIPInputStream(is);
                    }

                    // current is the byte count of the latest read; read counts the bytes
                    // collected in the buffer for the current chunk and is used only in split
                    // mode.
                    int current = 0;
                    int read = 0;

                    // A declared length of 0 creates an empty file named after the last path
                    // segment, e.g. "dir/data.bin" gives "data.bin".
                    if (length == 0) {
                        // Handle an empty file.
                        RALNOTORLogger.d(TAG, "Save empty file");
                        String fileName = address.substring(address.lastIndexOf('/') + 1);
                        saveFullFile(fileName, tempDir, null, 0);
                    } else if (!split) {
                        // Collects the whole body in memory until read returns -1, posting each
                        // chunk's size as progress and checking for cancellation before every
                        // read.
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        do {
                            synchronized(info){
                                if (!info.isValid() || info.canceled) {
                                    return;
                                }
                            }
                            current = is.read(buffer);
                            RALNOTORLogger.d(TAG, "Read " + current + " bytes");
                            if (current > 0) {
                                outStream.write(buffer, 0, current);
                                // Copied into a final local because current keeps changing and the
                                // Runnable runs later on the handler's thread.
                                final int chunkRead = current;
                                handler.post(new Runnable(){
                                    public void run() {
                                        dialog.incrementProgressBy(chunkRead);
                                    }
                                });
                            }
                        } while(current >= 0);

                        // Saved under the unchanged last path segment, unlike chunk files, whose
                        // names are lowercased.
                        String fileName = address.substring(address.lastIndexOf('/') + 1);
                        byte[] results = outStream.toByteArray();
                        saveFullFile(fileName, tempDir, results, results.length);
                        
                  } else {
                        // Drops the path and the ".pdb" suffix, e.g. "dir/Big-Book.pdb" gives
                        // "Big-Book", which saveFile turns into "big_book_0.pdb", "big_book_1.pdb"
                        // and so on.
                        String fileName = address.substring(address.lastIndexOf('/') + 1, address.length() - 4);
                        do {
                            // exit if we are no longer valid
                            synchronized(info){
                                if (!info.isValid() || info.canceled) {
                                    RALNOTORLogger.d(TAG, "Reading canceled (" + info.canceled + ", " + info.breakConnection + ", " + info.error + ")");
                                    return;
                                }
                            }

                            // Fills only the free part of the buffer, so one read may return fewer
                            // bytes and a chunk is written only when the buffer is full or the
                            // stream ends.
                            current = is.read(buffer, read, buffer.length - read);

                            synchronized(info){
                                // Exit again if we have finished reading, but are no longer valid
                                if (!info.isValid() || info.canceled) {
                                    return;
                                }

                                int fileCount = info.fileCounter;

                                // At end of stream the bytes collected so far are written as the
                                // last chunk, which has 0 bytes when the body length is an exact
                                // multiple of the buffer size.
                                if (current == -1) {
                                    saveFile(fileName, tempDir, buffer, read, fileCount);
                                    RALNOTORLogger.d(TAG, "Read " + read + " bytes");
                                    break;
                                }
                                read += current;

                                // A full buffer becomes one chunk file; saveFile takes the info
                                // lock again, which works because Java locks are reentrant on the
                                // same thread.
                                if (read == buffer.length){
                                    saveFile(fileName, tempDir, buffer, read, fileCount);


                                    // Make sure that the connection is still valid
                                    // before notifying anyone and incrementing number.
                                    if (info.isValid() && !info.canceled) {
                                        // The counter and the read offset advance only while still
                                        // valid, so a cancellation never skips a chunk number;
                                        // progress grows by the whole buffer length.
                                        info.fileCounter++;
                                        RALNOTORLogger.d(TAG, "Read " + read + " bytes");
                                        read = 0;
                                        handler.post(new Runnable(){
                                            public void run() {
                                                dialog.incrementProgressBy(buffer.length);
                                            }
                                        });
                                    } else {
                                        // Returns without setting finished; the flags already set
                                        // make the waiting loop throw.
                                        is.close();
                                        return;
                                    }
                                }
                            }
                        } while(true);
                    }

                    // All the data has been transferred, check to make things
                    // have not been invalidated.
                    synchronized(info) {
                        // Marks completion only if nothing invalidated the download during the
                        // last save; otherwise the waiting loop's checks throw.
                        if (info.isValid() && !info.canceled) {
                            info.finished = true;
                        } else {
                            return;
                        }
                    }

                } catch (Exception e) {
                    // A save failure has already set STATUS_OS_ERROR before rethrowing, so that
                    // code is kept here instead of being replaced by STATUS_INTERNAL_ERROR.
                    if (errorCode == 0)
                        errorCode = CDSProcessor.STATUS_INTERNAL_ERROR;

                    RALNOTORLogger.d(TAG, "Reading exception: " + e);

                    synchronized (info) {
                        // invalidate everything
                        info.error = true;
                        // Setting both flags makes the waiting loop throw at its next poll.
                        info.canceled = true;
                    }
                } finally {
                    // release resources.
                    if (is != null)
                        try {
                            // Close failures are ignored so they cannot replace the outcome
                            // recorded above.
                            is.close();
                        } catch (IOException ex) { }
                    if (con != null)
                        try {
                            con.disconnect();
                        } catch (Exception ex) {}
                }

                // The resources have been completely read, and this we are done.  
                RALNOTORLogger.d(TAG, "Finished reading.");

            }
        };

        // Start the thread, as high a priority as possible
        RALNOTORLogger.d(TAG, "Set Thread priority.");
        // Priority is only a hint to the scheduler; completion is still detected by polling below.
        download.setPriority(Thread.MAX_PRIORITY);

        RALNOTORLogger.d(TAG, "Starting thread.");
        download.start();
        // Gives the new thread a chance to run before the first poll.
        Thread.yield();

        // Block the main UI, while waiting for the reader to finish.
        try {
            // Loops until the worker reports finished or a failure; a failure sets
            // breakConnection, attempts an interrupt and throws.
            while (true){
                synchronized(info) {
                    if (info.finished) {
                        break;
                    }
                    // Break the flow of the connection if error or canceled.
                    if (info.error || info.canceled) {
                        info.breakConnection = true;
                        
                        // insurance that we close the thread, if we are able to
                        try {
                            download.interrupt();
                        } catch (Exception ex) {}
                        throw new IOException("Problem with thread");
                    }
                }
                // sleep for 1/10th of a second
                Thread.sleep(100);
            }
        } catch (InterruptedException ex) {
            // An interrupted wait is only printed; the flag check below then decides whether get
            // throws or returns.
            ex.printStackTrace();
        }

        // Check to see it it died an unexpected death.
        synchronized(info) {
            // Catches a failure recorded between the last poll and loop exit, as well as the flags
            // set when the loop threw.
            if (info.error || info.canceled || info.breakConnection) {
                throw new IOException("Problem downloading resources.");
            }
        }

        // Empty means no Last-Modified header was seen, for example after a 304, and is reported
        // as null.
        return (date.length() == 0 ? null : date.toString());
    }

    /**
     * Builds the chunk name from the lowercased base name with '-' replaced by '_' plus
     * "_<count>.pdb"; tmpDir is joined by plain concatenation, so it must end with a separator.
     */
    private void saveFile(String name, String tmpDir, byte[] buffer, int size, int count)
        throws IOException {

        FileOutputStream fos = null;
        try {
            String file = name.toLowerCase().replace("-", "_");
            String fileName = file + "_" + count + ".pdb";

            RALNOTORLogger.d(TAG, "Creating file " + fileName);

            String filePath = tmpDir + fileName;

            File fc = new File(filePath);
            if (fc.exists()) {
                // Deleting first makes sure a chunk left by an earlier download is replaced, not
                // appended to.
                fc.delete();
                fc = new File(filePath);
            }

            // create file
            fc.createNewFile();
            RALNOTORLogger.d(TAG, "File created. Saving");
            fos = new FileOutputStream(fc);
            fos.write(buffer, 0, size);

            RALNOTORLogger.d(TAG, "File saved. Closing.");
            fos.close();
        } catch (IOException ex) {
            // On failure it records STATUS_OS_ERROR and the message, cancels the download and
            // rethrows, so the worker's catch block ends the transfer.
            RALNOTORLogger.e("CDS", ex.toString(), ex);
            errorString = ex.toString();
            errorCode = CDSProcessor.STATUS_OS_ERROR;

            synchronized (info) {
                info.canceled = true;
            }

            throw ex;
        } finally {
            if (fos != null) {
                try{
                    fos.close();
                } catch (IOException ex) {}
            }
        }
    }

    /**
     * Saves the whole body under the given name; a null resource or a size of 0 leaves only the
     * empty file made by createNewFile.
     */
    private void saveFullFile(String name, String tmpDir, byte[] resource, int size)
            throws IOException {

        FileOutputStream fos = null;

        try {
            RALNOTORLogger.d(TAG, "Full file " + name);

            String filePath = tmpDir + name;

            File fc = new File(filePath);
            if (fc.exists()) {
                fc.delete();
            }

            // create file
            fc.createNewFile();
            RALNOTORLogger.d(TAG, "File created. Saving");

            if (resource != null && size > 0) {
                fos = new FileOutputStream(fc);
                fos.write(resource, 0, size);

                RALNOTORLogger.d(TAG, "File saved. Closing.");
                fos.close();
            }
        } catch (IOException ex) {
            // Same failure handling as saveFile: record STATUS_OS_ERROR, cancel, rethrow.
            RALNOTORLogger.d(TAG, "saveFullFile exception:" + ex.toString());
            errorString = ex.toString();
            errorCode = CDSProcessor.STATUS_OS_ERROR;
            synchronized (info) {
                info.canceled = true;
            }

            throw ex;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {}
            }
        }
    }

    /**
     * Return true if there is an update available
     *
     * @throws IOException when the website is not available, and the update can not be done.
     * @param address Url of resource to check
     *
     * @return true is a newer version is available
     *
     */
    public boolean isUpdateAvailable(String address) throws IOException {
        // Sends a conditional request: 200 means a newer version exists, 304 or 204 means none,
        // and any other code sets STATUS_SERVER_ERROR and throws. Network exceptions propagate
        // with errorCode untouched.
        HttpURLConnection con = null;
        try {
            RALNOTORLogger.d(TAG, "Checking " + address);

            URL netUrl = new URL(address);
            con = (HttpURLConnection) netUrl.openConnection();

            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);

            // ask for gzip encoding, but it is not guaranteed
            con.addRequestProperty("Accept-Encoding", "gzip");

            addIfModifiedSince(address, con);
            int responseCode = con.getResponseCode();
            switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                return true;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
            case HttpURLConnection.HTTP_NO_CONTENT:
                return false;
            default:
                errorCode = CDSProcessor.STATUS_SERVER_ERROR;
                throw new IOException("CDS server problem.");
            }

        } finally {
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception ex) {}
            }
        }

    }

    /**
     * Reads JSON
     */
    private String getResource(String address) throws IOException {
        // Reads the body as text for getResourceJSON; because the request is conditional, a 304
        // falls into the default case and throws like any other non-200 code.
        HttpURLConnection con = null;
        InputStream is = null;
        try {
            RALNOTORLogger.d(TAG, "Getting resources listfrom: " + address);
            URL         netUrl = new URL(address);
            con = (HttpURLConnection) netUrl.openConnection();

            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);

            addIfModifiedSince(address, con);

            int responseCode = con.getResponseCode();
            RALNOTORLogger.d(TAG, "Response code for resources: " + responseCode + " lm=[" + getHeader(con, "Last-Modified") + "] d=[" + getHeader(con, "Date") + "]");

            switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                break;
            default:
                DebugMediator.getInstance().addWSError(address, Integer.toString(responseCode));
                errorCode = CDSProcessor.STATUS_SERVER_ERROR;
                throw new IOException("CDS server problem.");
            }

            is = con.getInputStream();

            // Reads 5000 bytes at a time into a stream that starts with 20000 bytes of capacity
            // and grows as needed.
            byte[] b = new byte[5000];

            ByteArrayOutputStream outStream = new ByteArrayOutputStream(20000);
            while (true) {
                int len = is.read(b);
                if (len > -1) {
                    outStream.write(b, 0, len);
                } else {
                    break;
                }
            }
            b = outStream.toByteArray();
            // new String(byte[]) decodes with the platform's default charset.
            return new String(b);

        } finally {
            // release resources.
            if (is != null)
                try {
                    is.close();
                } catch (IOException ex) { }
            if (con != null)
                try {
                    con.disconnect();
                } catch (Exception ex) {}
            
        }
    }

    public JSONObject getResourceJSON(String address) throws Exception {

        // A body that is not a JSON object makes JSONObject throw, and that exception reaches the
        // caller.
        return new JSONObject(getResource(address));
    }

    /**
     * Returns 0 for a 304 and also when no Content-Length is sent (-1), so 0 cannot tell "not
     * modified", "unknown" and "empty" apart; other codes throw.
     */
    public int getResourceSize(String address) throws IOException {
        HttpURLConnection con = null;
        try {
            URL netUrl = new URL(address);
            con = (HttpURLConnection) netUrl.openConnection();

            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);

            addIfModifiedSince(address, con);
            int responseCode = con.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    break;
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    return 0;
                default:
                    throw new IOException("Resource " + address + " is not available (" + responseCode + ")");
            }

            int length = con.getContentLength();

            // compressed length is not going to be known yet.
            if (length < 0) {
                return 0;
            }

            return length;
        } finally {
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception ex) {}
            }
            
            errorCode = CDSProcessor.STATUS_INTERNAL_ERROR;
        }
    }

    public String getModificationDate(String address) throws Exception {
        HttpURLConnection con = null;
        try {
            URL netUrl = new URL(address);
            con = (HttpURLConnection) netUrl.openConnection();

            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);

            addIfModifiedSince(address, con);
            con.getResponseCode();

            // Returns the server's Date header whatever the response code, or null if the header
            // is absent.
            return getHeader(con, "Date");

        } finally {
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception ex) {}
            }
            
            errorCode = CDSProcessor.STATUS_INTERNAL_ERROR;
        }
    }

    /**
     * Adds a If-Modified-Since property to the HttpURLConnection
     */
    private void addIfModifiedSince(String name, HttpURLConnection con) {
        // Strips the query so the lookup key matches, e.g. "x/list.json?v=2" becomes
        // "x/list.json".
        if (name.indexOf('?') >= 0) {
            name = name.substring(0, name.indexOf('?'));
        }

        long jsonModified = 0;
        String strDate = null;
        if (json != null) {
            synchronized(json) {
                try {
                    if (json.has(name)) {
                        // Seconds become milliseconds and are formatted as an RFC 1123 GMT date,
                        // e.g. 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
                        jsonModified =  (json.getLong(name) * 1000);
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
                        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                        Date d = new Date(jsonModified);
                        strDate = dateFormatter.format(d);
                    }
                } catch (Exception ex) {
                    RALNOTORLogger.d(TAG, "Exception, unable to read time from JSON object " + ex);
                }
            }
        }

        // The stored date replaces the JSON date only if it is strictly later; with no JSON entry
        // jsonModified stays 0, so any stored date after the epoch wins. The database is opened
        // and closed on each call.
        synchronized(settingsHelper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            RALNOTORLogger.d(TAG, "Getting modification date for: " + name);
            try {
                db = settingsHelper.getReadableDatabase();
                cursor = db.rawQuery("SELECT last_modified FROM CDS_SETTINGS_TABLE WHERE name = ?", new String[] { name });
                if (cursor != null && cursor.moveToFirst()) {
                    String dateReadFromDB = cursor.getString(0);
                    if (dateReadFromDB != null) {
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
                        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                        long databaseModificationTime = dateFormatter.parse(dateReadFromDB).getTime();
                        if (databaseModificationTime > jsonModified) {
                            strDate = dateReadFromDB;
                        }
                    }
                }

                // The header is added inside this try, so a failure opening the database or
                // parsing the stored date leaves the request unconditional even when the JSON gave
                // a date.
                if (strDate != null) {
                    con.addRequestProperty("If-Modified-Since", strDate);
                    RALNOTORLogger.d(TAG, "Using modification date: " + strDate);
                }
            } catch (Exception ex) {
                RALNOTORLogger.d(TAG, "Parser exception: " + ex);
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception ex) {}
                }

                if (db != null) {
                    try {
                        db.close();
                    } catch (Exception ex) {}
                }
                
            }
        }
    }

    boolean isConnectionAvailable() {
        return connectionType != 0;
    }

    /**
     * HttpURLConnection.getHeaderField returns null when the header is missing, which the callers
     * test for.
     */
    private String getHeader(HttpURLConnection con, String key) {

        return con.getHeaderField(key);
    }

}

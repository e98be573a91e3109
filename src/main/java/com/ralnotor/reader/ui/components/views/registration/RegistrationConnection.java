/*
 * Performs blocking HTTP GET and POST requests and returns the response body parsed as a JSON
 * object. Each call starts a worker thread that runs the request, records the status code and
 * reads the body into a byte buffer, unzipping it when the server reports gzip. Meanwhile the
 * calling thread checks every 100 ms until the worker sets finished. The volatile fields are
 * shared by those two threads and are reset at the start of each call. The synchronized request
 * methods allow only one request per instance at a time.
 */
package com.ralnotor.reader.ui.components.views.registration;

import com.ralnotor.reader.utils.RALNOTORLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationConnection {

    private static final String  TAG              = "RegistrationConnection";
    /**
     * Written by the worker thread and not reset when a call starts, so until the new response
     * arrives it still holds the previous request's code.
     */
    private volatile int     responseCode;
    /**
     * Set in the worker's finally block whether the request succeeded or failed; the caller's wait
     * loop ends on it.
     */
    private volatile boolean finished;
    /**
     * Time of the last progress. It is set when a call starts and again after every chunk is read,
     * so the 60 second limit measures silence rather than total time: a body whose chunks arrive
     * 30 seconds apart never times out.
     */
    private volatile long    readTime;
    /**
     * Set by the worker for a status other than 200 or 400 and for any exception; the caller
     * checks it after the wait.
     */
    private volatile boolean error;
    
    /**
     * Not synchronized, so it can be read while a request is still running.
     */
    public int getResponseCode(){
    	return this.responseCode;
    }

    /**
     * Sends postData to url as an application/json body and returns the parsed response. Throws
     * IOException on a timeout or a worker failure, and JSONException when the body is not a JSON
     * object. An empty body also gives JSONException.
     */
    synchronized JSONObject post(final String url, final String postData) throws IOException, JSONException {

        // Reset before the worker starts so that values left by the previous call cannot end the
        // wait early or report an error.
        this.finished = false;
        this.error = false;
        this.readTime = System.currentTimeMillis();
        
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        
        // reading in any case in other thread
        Thread downloadThread = new Thread() {
            @Override
            public void run() {
                int size = -1;
                byte[] buffer = new byte[5000];
                InputStream in = null;
                HttpPost post = null;
                HttpClient client = null;
                try {
                    HttpParams httpParams = new BasicHttpParams();
                    // A new client is built for every request and shut down in finally, so no
                    // connection is shared between calls.
                    ConnManagerParams.setMaxTotalConnections(httpParams, 100);
                    HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                    client = new DefaultHttpClient(httpParams);
                    HttpContext localContext = new BasicHttpContext();
                    post = new HttpPost(url);
                    ByteArrayEntity requestEntity = new ByteArrayEntity(postData.getBytes());
                    requestEntity.setContentType("application/json");
                    post.setEntity(requestEntity);
                    HttpResponse response = client.execute(post, localContext);
                    responseCode = response.getStatusLine().getStatusCode();
                    RALNOTORLogger.d(TAG, "post respond code " + responseCode);
                    // A 400 is accepted along with 200, so its body is still read and returned as
                    // JSON, and the code can be read through getResponseCode.
                    if (responseCode != 200 && responseCode != 400) {
                        error = true;
                    } else {
                        HttpEntity entity = response.getEntity();
                        in = entity.getContent();
                        size = -1;
                        // Content-Length only serves to find an empty body. A value of 0 skips
                        // reading and leaves data empty. A missing header leaves size at -1, and
                        // the stream is then read to its end.
                        if (response.containsHeader("Content-Length")) {
                            size = Integer.parseInt(getHeader(response, "Content-Length"));
                        }
                        if (size != 0) {
                            String encoding = getHeader(response, "Content-Encoding");
                            // Only the exact lowercase value gzip wraps the stream, and
                            // decompression happens as the loop reads.
                            if (encoding != null && encoding.equals("gzip")) {
                                in = new GZIPInputStream(in);
                            }
                            // Each chunk of up to 5000 bytes is appended to data and refreshes
                            // readTime, and a read of -1 marks the end of the stream.
                            while (true) {
                                size = in.read(buffer);
                                if (size > 0) {
                                    data.write(buffer, 0, size);
                                }
                                if (size < 0) break;
                                readTime = System.currentTimeMillis();
                            }
                        }
                    }
                } catch (Exception e) {
                    RALNOTORLogger.d(TAG, "post exception " + e);
                    error = true;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) { }
                    }
                    // The request is aborted only on error, which drops the connection without
                    // reading the rest of the response.
                    if (error && post != null) {
                        post.abort();
                    }
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                    // Set last, after the stream and client are closed, so the caller sees
                    // finished only once cleanup is done.
                    finished = true;
                }
            }
        };
        
        downloadThread.setPriority(Thread.MAX_PRIORITY);
        downloadThread.start();
        
        // forced wait
        try {
            while (!finished) {
                // If 60000 ms pass with no progress, the worker is interrupted and IOException is
                // thrown at once, without waiting for the worker to end.
                if (System.currentTimeMillis() - readTime > 60000) {
                    try {
                        downloadThread.interrupt();
                    } catch (Exception e) {
                    }
                    throw new IOException("Too long reading");
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        if (error) {
            // Whatever part of the body was read before the failure is logged.
            RALNOTORLogger.d(TAG, "post error " + data);
            throw new IOException("Problem downloading resources.");
        }
        
        // The bytes are decoded with the platform default charset, as postData was encoded.
        return new JSONObject(new String(data.toByteArray()));
    }

    /**
     * Same as get(url, null), so no Date header is collected.
     */
    synchronized JSONObject get(final String url) throws IOException, JSONException {
    	
        return this.get(url, null);
    }
    
    /**
     * Downloads and parses a JSON object; when serverTime is given, the
     * server's Date header is appended to it.
     */
    synchronized public JSONObject get(final String url, final StringBuilder serverTime) throws IOException, JSONException {
        this.finished = false;
        this.error = false;
        this.readTime = System.currentTimeMillis();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        
        // reading in any case in other thread
        Thread downloadThread = new Thread() {
            @Override
            public void run() {
                int size = -1;
                byte[] buffer = new byte[5000];
                InputStream in = null;
                HttpGet get = null;
                HttpClient client = null;
                try {
                    HttpParams httpParams = new BasicHttpParams();
                    ConnManagerParams.setMaxTotalConnections(httpParams, 100);
                    HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                    client = new DefaultHttpClient(httpParams);
                    HttpContext localContext = new BasicHttpContext();
                    get = new HttpGet(url);
                    HttpResponse response = client.execute(get, localContext);
                    responseCode = response.getStatusLine().getStatusCode();
                    RALNOTORLogger.d(TAG, "get response code " + responseCode);
                    if (responseCode != 200 && responseCode != 400) {
                        error = true;
                    } else {
                    	// The Date header is captured only for a 200 or 400 response, and only
                    	// when the server sends one. It is appended to serverTime, so any earlier
                    	// content stays.
                    	if (serverTime != null) {
                    		String serverDate = getHeader(response, "Date");
                    		if (serverDate != null) serverTime.append(serverDate);
                    	}
                        HttpEntity entity = response.getEntity();
                        in = entity.getContent();
                        size = -1;
                        if (response.containsHeader("Content-Length")) {
                            // A Content-Length that is not a number throws NumberFormatException,
                            // which the catch below records as an error.
                            size = Integer.parseInt(getHeader(response, "Content-Length"));
                        }
                        if (size != 0) {
                            String encoding = getHeader(response, "Content-Encoding");
                            if (encoding != null && encoding.equals("gzip")) {
                                in = new GZIPInputStream(in);
                            }
                            while (true) {
                                size = in.read(buffer);
                                if (size > 0) {
                                    data.write(buffer, 0, size);
                                }
                                if (size < 0) break;
                                readTime = System.currentTimeMillis();
                            }
                        }
                    }
                } catch (Exception e) {
                    RALNOTORLogger.d(TAG, "get exception " + e);
                    error = true;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (error && get != null) {
                        get.abort();
                    }
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                    finished = true;
                }
            }
        };
        
        downloadThread.setPriority(Thread.MAX_PRIORITY);
        downloadThread.start();
        
        // forced wait
        try {
            while (!finished) {
                if (System.currentTimeMillis() - readTime > 60000) {
                    try {
                        downloadThread.interrupt();
                    } catch (Exception e) {
                    }
                    throw new IOException("Too long reading");
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        if (error) {
            throw new IOException("Problem downloading resources.");
        }
        
        synchronized (data) {
            return new JSONObject(new String(data.toByteArray()));
        }
    }
    
    /**
     * Returns the first value of the named header, or null when it is absent. The Content-Encoding
     * and Date checks depend on that null.
     */
    private String getHeader(HttpResponse response, String header) {
        String value = null;
        if (response.containsHeader(header)) {
            value = response.getFirstHeader(header).getValue();
        }
        return value;
    }
}

/*
 * Fetches one URL with HTTP GET on whatever thread runs it, reads the whole body and discards it,
 * adding each chunk's size to a shared byte counter. run() parses the URL, then makes up to three
 * attempts, each opening a fresh connection and reading to the end, pausing 100 ms after each
 * failure. The callback gets onStart for each attempt that obtains a stream, and onError once if
 * the URL is malformed or every attempt fails while cancel() was not called. cancel() may come
 * from another thread: it sets a volatile flag that stops both loops and tears down the current
 * connection and stream.
 */
package com.velvovia.vpn.download;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads a URL and discards the data, retrying up to three times.
 */
public class DownloadTask implements Runnable {
    private final static Boolean DEBUG_LOG = false;

    private URL url;
    /**
     * Replaced on every attempt, so cancel() closes the most recent stream.
     */
    private InputStream input;
    private HttpURLConnection connection;
    private volatile boolean cancelled = false;
    private String urlString;
    private DownloadCallback callback;
    /**
     * Bytes read over all attempts; SpeedTester reads it from another thread.
     */
    private volatile long downloaded = 0L;

    public DownloadTask(String urlString, DownloadCallback callback) {
        this.urlString = urlString;
        this.callback = callback;
    }

    @Override
    public void run() {
        // A failure caused by cancel() closing the stream is not reported as an error.
        if (!prepareAndDownload() && !cancelled) {
            callback.onError(urlString);
        }
    }

    private boolean prepareAndDownload() {
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            // run() reports the error once.
            return false;
        }
        return tryDownloadWithRetries();
    }

    private boolean tryDownloadWithRetries() {
        int retryCount = 3;
        boolean completed = false;
        // Three failures take retryCount 3, 2, 1, 0: three attempts, with a sleep after each one,
        // the last included.
        while (retryCount > 0 && !cancelled) {
            retryCount--;
            try {
                openConnection();
                readStream();
                completed = true;
                break;
            } catch (Exception e) {
                SystemClock.sleep(100);
            }
        }
        return completed;
    }

    /**
     * Disconnect the HttpURLConnection and close the Stream.
     */
    public void cancel() {
        // The flag is set before closing, so the retry loop does not reopen a connection after the
        // read is interrupted.
        cancelled = true;
        try {
            if (connection != null) {
                connection.disconnect();
            }
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the Connection.
     */
    private void openConnection() throws IOException {
        connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setConnectTimeout(5000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.111 Safari/537.36");
        // Sending the request happens here; an HTTP error status throws IOException and counts as
        // a failed attempt.
        input = connection.getInputStream();
    }

    /**
     * Not reset between attempts, so bytes from a failed partial attempt stay in the total.
     */
    public long getDownloaded() {
        return downloaded;
    }

    /**
     * Reads and discards the body in 1024-byte chunks, counting the bytes.
     */
    private void readStream() throws IOException {
        byte[] buffer = new byte[1024];
        int count;
        callback.onStart();
        try {
            // The read comes before the cancelled check, so a chunk read after cancel() is not
            // counted.
            while ((input != null) && (count = input.read(buffer, 0, 1024)) != -1 && !cancelled) {
                downloaded += count;
            }
        } finally {
            if (DEBUG_LOG) {
                Log.i("DownloadTask", url + " downloaded " + downloaded + " bytes.");
            }
            // Closes the stream and the connection of this attempt, also when a read throws.
            connection.disconnect();
        }
        // Reached only when the read loop ended without an exception.
        if (input != null) {
            input.close();
        }
    }

}

/*
 * Cancels and downloads run on different threads. onStartCommand runs on the main thread and
 * records a cancel in the shared set at once. onHandleIntent takes queued requests one by one on a
 * worker thread and checks that set before and during each transfer. The cancel request is queued
 * too, and its turn clears the mark. Each outcome goes out as a broadcast that echoes the
 * request's extras.
 */
package com.cynodex.laguostnarutonew;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a remote file over HTTP to the given path, one request at a time. It broadcasts
 * DOWNLOADING when the transfer starts, then DOWNLOADED, CANCELLED or ERROR. The data goes to a
 * ".part" file beside the path that is renamed once complete, so the path only ever holds a whole
 * file. A CANCEL request is noted as soon as it arrives and stops the download of its URI.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.cynodex.laguostnarutonew.FileDownloader.action.CANCEL";

    /**
     * Synchronized because onStartCommand adds to it on the main thread while onHandleIntent reads
     * and removes on the worker thread.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marking here, before queuing, lets a cancel reach a download that is already running
        // instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled.add(intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FROM_URI"));
        }
        // Cancel intents are still passed on and queued, so onHandleIntent later drops the mark
        // once earlier requests are done.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The action is the prefix plus the outcome name, e.g. "DOWNLOADED" gives
     * "...broadcast.DOWNLOADED". The URI, path and autoplay flag (false when absent) are copied so
     * receivers can tell which request it answers.
     */
    private void sendResult(String what, Intent request, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.cynodex.laguostnarutonew.FileDownloader.broadcast." + what);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cynodex.laguostnarutonew.extra.FROM_URI", request.getStringExtra("com.cynodex.laguostnarutonew.extra.FROM_URI"));
        intent.putExtra("com.cynodex.laguostnarutonew.extra.TO_PATH", request.getStringExtra("com.cynodex.laguostnarutonew.extra.TO_PATH"));
        intent.putExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", request.getBooleanExtra("com.cynodex.laguostnarutonew.extra.AUTOPLAY", false));
        if (errorMessage != null) {
            intent.putExtra("com.cynodex.laguostnarutonew.extra.ERROR_MESSAGE", errorMessage);
        }
        this.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Requests run in order, so the download this cancel named has ended by now.
            this.cancelled.remove(fromUri);
            return;
        }
        File target = new File(intent.getStringExtra("com.cynodex.laguostnarutonew.extra.TO_PATH"));
        // A file already at the path is kept unless overwriting was asked for.
        if (target.exists() && !intent.getBooleanExtra("com.cynodex.laguostnarutonew.extra.OVERWRITE", false)) {
            this.sendResult("DOWNLOADED", intent, null);
            return;
        }
        // A cancel that arrived before this request's turn is reported without opening a
        // connection.
        if (this.cancelled.contains(fromUri)) {
            this.sendResult("CANCELLED", intent, null);
            return;
        }
        String error = this.getString(R.string.unable_to_download_file, fromUri);
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.cynodex.laguostnarutonew.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cynodex.laguostnarutonew.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before ';' is compared, e.g. "audio/x-mpegurl; charset=UTF-8" is
            // checked as "audio/x-mpegurl".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))) {
                this.sendResult("ERROR", intent, error);
                return;
            }
            // Sent only after the status code and content type pass, so a rejected response yields
            // ERROR without DOWNLOADING.
            this.sendResult("DOWNLOADING", intent, null);
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while (!stopped && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    // Checked after each write of at most 8192 bytes, so a cancel stops the
                    // transfer within one buffer.
                    stopped = this.cancelled.contains(fromUri);
                }
            }
            if (stopped) {
                // The partial data is discarded and the target path is left as it was.
                part.delete();
                this.sendResult("CANCELLED", intent, null);
            } else if (part.renameTo(target)) {
                this.sendResult("DOWNLOADED", intent, null);
            } else {
                part.delete();
                this.sendResult("ERROR", intent, error);
            }
        } catch (IOException e) {
            // Covers failures while connecting, reading or writing.
            part.delete();
            this.sendResult("ERROR", intent, error);
        } finally {
            // Runs on every exit, including the early ERROR return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

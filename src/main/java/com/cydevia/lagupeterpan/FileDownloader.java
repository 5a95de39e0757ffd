/*
 * Handles each download request on the IntentService's single worker thread. It opens an HTTP
 * connection, rejects non-200 responses and listed content types, copies the body to the target
 * file in 64 KiB reads, and reports each stage as a local broadcast. The cancelled flag, set in
 * onDestroy on the main thread, is checked before every read. Errors become an ERROR broadcast
 * carrying the exception text, and the finally block disconnects and deletes the file unless the
 * copy ran to its end.
 */
package com.cydevia.lagupeterpan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Each broadcast (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's extras, so AudioCacheService can
 * match it to the download it started. A download that does not end leaves no partial file.
 */
public class FileDownloader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /** Set on the main thread when the service is stopped; the running download then ends. */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private Intent broadcast(String action, Intent request) {
        Intent intent = new Intent("com.cydevia.lagupeterpan.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers match a broadcast to its request by TO_PATH
        // or any extra they added.
        intent.putExtras(request.getExtras());
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from_uri = intent.getStringExtra("com.cydevia.lagupeterpan.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.cydevia.lagupeterpan.extra.TO_PATH"));
        String accept = intent.getStringExtra("com.cydevia.lagupeterpan.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cydevia.lagupeterpan.extra.UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            connection = (HttpURLConnection) new URL(from_uri).openConnection();
            // Without an ACCEPT_HEADER extra the request goes out with no Accept header of its
            // own.
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any final status other than 200, such as 206 or 204, ends in ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + from_uri);
            }
            String type = connection.getContentType();
            // Only the media type before any ";" is compared, lowercased, so "Text/HTML;
            // charset=utf-8" is checked as "text/html".
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + " for " + from_uri);
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is sent as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            // DOWNLOADING is sent only after the status and type checks pass.
            broadcastManager.sendBroadcast(broadcast("DOWNLOADING", intent));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[65536];
                long progress = 0;
                // cancelled is checked before each read, so a stop takes effect after at most one
                // more buffer; read returns -1 at the end of the stream.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // PROGRESS carries the bytes written so far, so after three full reads it is
                    // 196608.
                    broadcastManager.sendBroadcast(broadcast("PROGRESS", intent)
                            .putExtra("com.cydevia.lagupeterpan.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.cydevia.lagupeterpan.extra.TOTAL_BYTES", total));
                }
            } finally {
                in.close();
                out.close();
            }
            // A loop that ended because of cancelled leaves done false, so the finally block
            // deletes the partial file.
            done = !cancelled;
            broadcastManager.sendBroadcast(broadcast(done ? "DOWNLOADED" : "CANCELLED", intent));
        } catch (IOException e) {
            broadcastManager.sendBroadcast(broadcast("ERROR", intent)
                    .putExtra("com.cydevia.lagupeterpan.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // This also runs on errors before any byte is written, so whatever file was at TO_PATH
            // is deleted then as well.
            if (!done) {
                file.delete();
            }
        }
    }
}

/*
 * Runs each request on the IntentService worker thread. It skips the network when the target
 * exists and OVERWRITE is not set; otherwise it streams the response body into TO_PATH and
 * broadcasts PROGRESS after every read. A non-2xx code, a listed MIME type, a short body or an
 * IOException ends in ERROR, and a stop from onDestroy ends in CANCELLED; both delete the file.
 * Every result goes out through AudioCacheSaver.reply under the FileDownloader prefix.
 */
package com.ixdevo.doundou;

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

/**
 * Fetches FROM_URI into TO_PATH. Every broadcast carries the extras of the request; a download
 * that fails or is stopped leaves no file behind.
 */
public class FileDownloader extends IntentService {
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.ixdevo.doundou.extra.TO_PATH"));
        // An existing file is reported DOWNLOADED without any network access.
        if (!intent.getBooleanExtra("com.ixdevo.doundou.extra.OVERWRITE", false) && file.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.ixdevo.doundou.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.ixdevo.doundou.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            // Only the media type before any ";" is compared with this list, so "audio/mpeg;
            // charset=x" is checked as "audio/mpeg".
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ixdevo.doundou.extra.UNACCEPTABLE_MIME_TYPES");
            // Integer division accepts any 2xx: 200 and 206 pass, while 404 gives "HTTP 404 Not
            // Found" when that is the response message.
            if (code / 100 != 2) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
                error = "Unacceptable content type " + contentType;
            } else {
                // This is -1 when the server sends no length; PROGRESS then carries -1 as
                // TOTAL_BYTES and the short-body check below is skipped.
                long total = connection.getContentLengthLong();
                long done = 0;
                byte[] buffer = new byte[65536];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    // The loop ends at end of stream or at the first read after stopped is set; a
                    // partial file left by a stop is deleted below.
                    for (int n = in.read(buffer); n >= 0 && !stopped; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        done += n;
                        Intent progress = new Intent();
                        progress.putExtra("com.ixdevo.doundou.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.ixdevo.doundou.extra.TOTAL_BYTES", total);
                        // The request's extras are added after the two progress values.
                        broadcast(progress.putExtras(intent), "PROGRESS");
                    }
                }
                // Example: total 1000 and done 600 at end of stream gives "Connection closed after
                // 600 of 1000 bytes".
                if (total >= 0 && done < total && !stopped) {
                    error = "Connection closed after " + done + " of " + total + " bytes";
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                // Runs on every path, including failures.
                connection.disconnect();
            }
        }
        if (error != null || stopped) {
            file.delete();
            // A stop takes precedence over an error in the action name; when the service stopped
            // without an error, ERROR_MESSAGE is null.
            broadcast(new Intent().putExtras(intent).putExtra("com.ixdevo.doundou.extra.ERROR_MESSAGE", error), stopped ? "CANCELLED" : "ERROR");
        } else {
            broadcast(intent, "DOWNLOADED");
        }
    }

    private void broadcast(Intent extras, String result) {
        AudioCacheSaver.reply(this, "com.ixdevo.doundou.FileDownloader.broadcast." + result, extras);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}

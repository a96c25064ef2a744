/*
 * Runs each request on the IntentService worker thread as a foreground service. It asks getMap for
 * the map, writes it with AudioCacheMap.write unless the service was stopped, drops the
 * notification and broadcasts SAVED, CANCELLED or ERROR under broadcastPrefix. Subclasses change
 * the filename extra, the prefix and getMap, and the loader and downloader share reply as well.
 */
package com.ixdevo.doundou;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app-private file of that name, in the foreground
 * while it works. Every reply carries the extras of the request.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;
    private final String fileNameExtra;
    private final String broadcastPrefix;
    private volatile boolean stopped;

    /**
     * The public no-argument constructor is the one the platform uses to create the service.
     */
    public AudioCacheSaver() {
        this("AudioCacheSaver", "com.ixdevo.doundou.extra.FILENAME", "com.ixdevo.doundou.AudioCacheSaver.broadcast.");
    }

    AudioCacheSaver(String name, String fileNameExtra, String broadcastPrefix) {
        super(name);
        this.fileNameExtra = fileNameExtra;
        this.broadcastPrefix = broadcastPrefix;
    }

    /**
     * The map to write to fileName.
     */
    AudioCacheMap getMap(String fileName, Intent intent) throws IOException {
        // Null means nothing is registered under that name, which leaves the result at ERROR.
        return AudioCacheService.getCacheMap(fileName);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        String fileName = intent.getStringExtra(fileNameExtra);
        // ERROR is the default, so a null map and an IOException both report it.
        String result = "ERROR";
        try {
            AudioCacheMap map = getMap(fileName, intent);
            // A stop seen before writing skips the write and leaves the old file as it was.
            if (stopped) {
                result = "CANCELLED";
            } else if (map != null) {
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                    map.write(out);
                }
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The notification is removed before the reply on every path.
        stopForeground(true);
        reply(this, broadcastPrefix + result, intent);
    }

    /**
     * Broadcasts action locally with every extra of the request.
     */
    static void reply(Context context, String action, Intent request) {
        // CATEGORY_DEFAULT is added so filters listing it match, and the request's extras are
        // copied so receivers can tell which request the reply answers.
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}

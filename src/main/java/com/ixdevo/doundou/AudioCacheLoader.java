/*
 * Handles each load request on the IntentService worker thread: it reads the named file and
 * registers the map only on success. It then broadcasts LOADED, CANCELLED, FILE_NOT_FOUND or
 * ERROR.
 */
package com.ixdevo.doundou;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map and registers it with AudioCacheService under the file's name.
 * Every reply carries the extras of the request.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixdevo.doundou.extra.FILENAME");
        String result;
        AudioCacheMap map = null;
        try {
            map = AudioCacheMap.load(this, fileName);
            // stopped is read only after the whole file is read, so a stop during loading still
            // reads it but then reports CANCELLED and registers nothing.
            result = stopped ? "CANCELLED" : "LOADED";
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // gets its own result.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        if ("LOADED".equals(result)) {
            AudioCacheService.registerMap(fileName, map);
        }
        AudioCacheSaver.reply(this, "com.ixdevo.doundou.AudioCacheLoader.broadcast." + result, intent);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}

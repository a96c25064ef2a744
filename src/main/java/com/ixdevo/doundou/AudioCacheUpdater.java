/*
 * Overrides getMap so the download is recorded under KEY before saving. The map used is the one
 * registered for the named file, or else that file read from disk, or else a new empty map.
 */
package com.ixdevo.doundou;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY cached at PATH,
 * DOWNLOADED. Saves like AudioCacheSaver, with its own replies.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", "com.ixdevo.doundou.extra.AUDIO_CACHE_FILENAME", "com.ixdevo.doundou.AudioCacheUpdater.broadcast.");
    }

    @Override
    AudioCacheMap getMap(String fileName, Intent intent) throws IOException {
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            // A map loaded or created here is not registered with the service, so only the saved
            // file holds the change, and its setStatus notifies nobody.
            map = getFileStreamPath(fileName).exists() ? AudioCacheMap.load(this, fileName) : new AudioCacheMap(null);
        }
        String key = intent.getStringExtra("com.ixdevo.doundou.extra.KEY");
        map.setPath(key, intent.getStringExtra("com.ixdevo.doundou.extra.PATH"));
        map.setCached(key, true);
        map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        return map;
    }
}

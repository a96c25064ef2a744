/*
 * Mutable per-URI record that AudioCacheMap stores, writes and reads field by field.
 */
package com.ixdevo.doundou;

/**
 * One cached URI: where its file is, whether the file is complete, and how its download stands.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Starts as "" so a new item can be written, since writeUTF rejects null.
     */
    String path = "";
    boolean cached;
    CacheStatus status = CacheStatus.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}

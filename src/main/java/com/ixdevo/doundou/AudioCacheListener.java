/*
 * Callback that a cache map calls when one URI's status actually changes.
 */
package com.ixdevo.doundou;

public interface AudioCacheListener {

    interface ItemStatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheStatus status);
    }
}

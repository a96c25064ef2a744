/*
 * Keeps one CacheItem per URI in a HashMap guarded by the map's own lock, and moves the items to
 * and from a private file in a versioned binary format. Setters create an empty item on first use;
 * only setStatus notifies itemStatusListener, and only on a real change. createPath picks a path
 * under the public music folder that no other URI's item holds. merge folds a second map into this
 * one and deletes the losing file when both hold a cached copy.
 */
package com.ixdevo.doundou;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by URI. The service, the loader and the updater reach a map
 * from different threads, so every access holds its lock.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onCacheDeleted(String fileName, String path, boolean deleted);
    }

    /**
     * A shared map with no delete listener.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);
    /**
     * Written as the first int of every file; read rejects any other value.
     */
    private static final int FORMAT = 1;

    AudioCacheListener.ItemStatusListener itemStatusListener;
    CacheDeleteListener cacheDeleteListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(CacheDeleteListener cacheDeleteListener) {
        this.cacheDeleteListener = cacheDeleteListener;
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        return items.get(uri);
    }

    synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gives "" rather than null.
        return (item != null) ? item.path : "";
    }

    /**
     * Because items are created on demand, any setter on an unknown URI adds it with path "", not
     * cached, READY and progress 0.
     */
    private synchronized CacheItem addItem(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    void setPath(String uri, String path) {
        addItem(uri).path = path;
    }

    void setCached(String uri, boolean cached) {
        addItem(uri).cached = cached;
    }

    void setProgress(String uri, int progress) {
        addItem(uri).progress = progress;
    }

    /**
     * The listener runs on the caller's thread. A new item starts at READY, so setStatus(uri,
     * READY) on an unknown URI adds the item but sends no notification.
     */
    void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = addItem(uri);
        if (item.status != status) {
            item.status = status;
            if (itemStatusListener != null) {
                itemStatusListener.onStatusChanged(uri, status);
            }
        }
    }

    String getDirectory() {
        // Every map uses this same folder, so createPath checks only against this map's items, not
        // against files on disk or other maps.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "doundou").getAbsolutePath();
    }

    /**
     * Named after the URI's last segment; a name that another item's path already has gets a
     * number in front.
     */
    String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        String path = new File(getDirectory(), name).getAbsolutePath();
        // The URI's own current path does not count as taken. Example: if another URI holds
        // .../doundou/song.mp3, the result is .../1_song.mp3, then 2_song.mp3 and so on; a URI
        // with no last segment is named audio.
        for (int i = 1; isPathTaken(uri, path); i++) {
            path = new File(getDirectory(), i + "_" + name).getAbsolutePath();
        }
        return path;
    }

    private synchronized boolean isPathTaken(String uri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the other map's items that this one lacks or holds uncached. Where both hold a cached
     * copy at different paths, this one's stays and the other's file is deleted.
     */
    void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // The other map's entries are copied under its lock and then walked without it, so
            // this method never holds both locks at once.
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = getItem(uri);
            // Their item wins when this map lacks the URI, or has it uncached while theirs is
            // cached; the same CacheItem object then sits in both maps.
            if (mine == null || (!mine.cached && theirs.cached)) {
                synchronized (this) {
                    items.put(uri, theirs);
                }
            } else if (mine.cached && theirs.cached && !mine.path.equals(theirs.path)) {
                boolean deleted = new File(theirs.path).delete();
                if (cacheDeleteListener != null) {
                    cacheDeleteListener.onCacheDeleted(uri, theirs.path, deleted);
                }
            }
        }
    }

    synchronized void write(DataOutputStream out) throws IOException {
        // Each item is written as URI, path, cached, status name, progress, and read consumes
        // exactly this order. writeUTF rejects null, so every path must be non-null.
        out.writeInt(FORMAT);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads the app-private cache file of that name into a new map.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException when the file is missing; the stream is
        // closed even if read fails.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            map.read(in);
        }
        return map;
    }

    /**
     * Items are added to whatever the map already holds. A status name unknown to CacheStatus
     * makes valueOf throw IllegalArgumentException, which is not an IOException.
     */
    synchronized void read(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT) {
            throw new IOException("Not an audio cache file");
        }
        for (int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            CacheItem item = CacheItem.empty();
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            items.put(uri, item);
        }
    }
}

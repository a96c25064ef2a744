/*
 * Tests AudioCacheService through its intents, its binder and the local broadcasts it sends. Each
 * test gets a fresh Host that records only the broadcast actions listed in setUp. The helpers
 * build action intents and read string extras using the app's action and extra name prefixes.
 * Cache maps are written straight to app-private files with AudioCacheMap.write, so a test can
 * prepare a file for the service to load or merge, or leave it out so the service reports it
 * missing. Files that a delete must remove are created under external storage, which Host mounts.
 */
package com.ixdevo.doundou;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.ixdevo.doundou.AudioCache.broadcast.";
    private static final String EXTRA = "com.ixdevo.doundou.extra.";
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = new Host(BROADCAST + "LOADED", BROADCAST + "SAVED", BROADCAST + "ERROR", BROADCAST + "DELETED",
                BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED");
        cache = host.cache;
    }

    private Intent action(String action, String extra, Object value) {
        // Every value is put as a string, so an extra needed as another type is added separately,
        // as ONLY_IF_CHANGED is.
        return new Intent("com.ixdevo.doundou.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value.toString());
    }

    private String extra(String broadcast, String extra) {
        return host.last(BROADCAST + broadcast).getStringExtra(EXTRA + extra);
    }

    private void save(String fileName, AudioCacheMap map) throws Exception {
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(fileName, 0))) {
            map.write(out);
        }
    }

    private static AudioCacheMap cached(String uri, String path) {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(uri, path);
        map.setCached(uri, true);
        return map;
    }

    private File file(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Fails the test if the file already exists, so a later check that it is gone means the
        // code deleted it.
        assertTrue(file.createNewFile());
        return file;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void boundClientSwitchesToASavedFileAndSetsItems() throws Exception {
        save("bound", cached("u1", "/p1"));
        // Reaches the service the way a bound client does, through its binder.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) cache.onBind(null)).getService();
        bound.switchCurrentFile("bound", false);
        // host.run lets the load finish and its LOADED broadcast arrive.
        host.run();
        assertEquals("bound", extra("LOADED", "FILENAME"));
        assertTrue(bound.isFileCached("u1"));
        assertEquals("/p1", bound.getFilePath("u1"));

        assertFalse(bound.hasItem("u2"));
        assertNull(bound.getCacheItem("u2"));
        // An unknown uri gives an empty path, not null.
        assertEquals("", bound.getFilePath("u2"));
        bound.setItemStatus("u2", CacheItem.CacheStatus.QUEUED);
        // Setting the same status twice sends only one STATUS_CHANGE, and the flag and progress
        // calls below send none.
        bound.setItemStatus("u2", CacheItem.CacheStatus.QUEUED);
        bound.setCacheFlag("u2", true);
        bound.setProgress("u2", 40);
        host.run();
        assertEquals(1, host.broadcasts.stream().filter(b -> b.getAction().endsWith("STATUS_CHANGE")).count());
        assertEquals("QUEUED", extra("STATUS_CHANGE", "STATUS"));
        assertEquals("u2", extra("STATUS_CHANGE", "FILE"));
        CacheItem item = bound.getCacheItem("u2");
        assertTrue(item.cached && bound.isFileCached("u2"));
        assertEquals(40, item.progress);
    }

    @Test
    public void loadCacheReadsTheCurrentFileAndReportsAMissingOne() throws Exception {
        save("load", cached("u1", "/p1"));
        cache.switchCurrentFile("load", false);
        // Drops the broadcasts from the switch so that LOADED below comes from LOAD_CACHE.
        host.run().broadcasts.clear();
        // An empty FILENAME loads the current file.
        host.start(action("LOAD_CACHE", "FILENAME", ""));
        assertEquals("load", extra("LOADED", "FILENAME"));
        assertNull(host.last(BROADCAST + "ERROR"));
        host.start(action("LOAD_CACHE", "FILENAME", "missing"));
        assertNotNull(host.last(BROADCAST + "ERROR"));

        save("next", cached("u2", "/p2"));
        // Loading the same file twice reports LOADED both times.
        for (int i = 0; i < 2; i++) {
            host.broadcasts.clear();
            host.start(action("LOAD_CACHE", "FILENAME", "next"));
            assertEquals("next", extra("LOADED", "FILENAME"));
        }
        assertEquals("next", cache.currentFile);
        assertTrue(cache.isFileCached("u2"));
    }

    @Test
    public void saveCacheWritesOnlyWhenChanged() throws Exception {
        cache.switchCurrentFile("save", false);
        cache.setItemStatus("u1", CacheItem.CacheStatus.DOWNLOADING);
        // The status change made the map differ from disk, so this write happens and stores
        // DOWNLOADING.
        host.start(action("SAVE_CACHE", "FILENAME", "").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals("save", extra("SAVED", "FILENAME"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, AudioCacheMap.load(host.app, "save").getItem("u1").status);

        host.broadcasts.clear();
        // Nothing changed since the last save, so no SAVED broadcast is sent.
        host.start(action("SAVE_CACHE", "FILENAME", "").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(host.last(BROADCAST + "SAVED"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentOne() throws Exception {
        File mine = file("mine.mp3");
        File theirs = file("theirs.mp3");
        AudioCacheMap other = cached("u3", theirs.getPath());
        other.setPath("u2", "/p2");
        // File b knows u2 only by path and caches u3 at theirs.mp3, while current file a caches u1
        // and u3 at mine.mp3.
        save("b", other);
        cache.switchCurrentFile("a", false);
        host.run();
        cache.setCacheFlag("u3", true);
        cache.cacheMap.setPath("u3", mine.getPath());
        cache.setCacheFlag("u1", true);

        // AudioCacheLoader is an IntentService, which Host.run builds and hands this intent to.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "b")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("b", extra("LOADED", "FILENAME"));
        assertTrue(cache.hasItem("u2") && cache.isFileCached("u1"));
        // For u3, cached in both, b's path wins, and the current file's copy at mine.mp3 is
        // deleted and announced.
        assertEquals(theirs.getPath(), cache.getFilePath("u3"));
        assertEquals(mine.getPath(), extra("DELETED", "TO_PATH"));
        assertFalse(mine.exists());
        // After merging, file b is removed and then reported as not found.
        assertFalse(host.app.getFileStreamPath("b").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "b"));
        // The merge fills the existing map for a rather than replacing it.
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("a"));
    }

    @Test
    public void deleteRemovesTheCachedFileOnlyWithStorageMounted() throws Exception {
        File audio = file("gone.mp3");
        cache.setCacheFlag("u", true);
        cache.cacheMap.setPath("u", audio.getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the delete is refused and the file stays.
        assertFalse(cache.deleteCache("u"));
        assertTrue(audio.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once storage is mounted, the DELETE intent removes the file, clears the cached flag and
        // returns the item to READY.
        host.start(action("DELETE", "FROM_URI", "u"));
        assertEquals(audio.getPath(), extra("DELETED", "TO_PATH"));
        assertFalse(audio.exists() || cache.isFileCached("u"));
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem("u").status);
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws Exception {
        cache.switchCurrentFile("current", false);
        host.run();
        // A DOWNLOADED broadcast from the downloader that names another cache file is relayed, but
        // recorded in that file rather than in the current map.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.ixdevo.doundou.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other")
                .putExtra(EXTRA + "FROM_URI", "u").putExtra(EXTRA + "TO_PATH", "/p"));
        host.run();
        assertEquals("u", extra("DOWNLOADED", "FROM_URI"));
        AudioCacheMap other = AudioCacheMap.load(host.app, "other");
        assertTrue(other.isCached("u"));
        assertEquals("/p", other.getPath("u"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getItem("u").status);
        assertFalse(cache.hasItem("u"));
    }
}

/*
 * Robolectric tests that drive the playlist manager service with intents and check the status
 * broadcasts it sends back through a Host, along with the static current playlist. setUp gives
 * each test a fresh Host and clears the current playlist, because that playlist is static state
 * that would otherwise carry over between tests. Most tests read the EXTRA_STATUS of the last
 * broadcast seen for an action.
 */
package com.ixdevo.doundou;

import static com.ixdevo.doundou.Audio537385_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The Host is built with the five broadcast actions whose last intents the tests later
        // read through host.last.
        host = new Host(BROADCAST_ACTION_ERROR, BROADCAST_ACTION_PLAYLIST_LOADED, BROADCAST_ACTION_PLAYLIST_NOT_LOADED,
                BROADCAST_ACTION_PLAYLIST_EXPANDED, BROADCAST_ACTION_PLAYLIST_SAVED);
        setCurrentPlaylist(null);
    }

    /**
     * Builds an explicit intent aimed at the manager class; filename may be null, which the save
     * test relies on.
     */
    private Intent intent(String action, String filename) {
        return new Intent(action, null, host.app, Audio537385_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Expansion reads its items from four string-array resources, passed by id.
     */
    private Intent expand(String filename) {
        return intent(ACTION_EXPAND, filename).putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    /**
     * Assumes at least one broadcast for the action was recorded; otherwise last returns null and
     * getStringExtra throws.
     */
    private String status(String action) {
        return host.last(action).getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void expandSavesAndTheSavedPlaylistLoadsBack() throws Exception {
        // The second constructor argument is what the cancel test reads back as maxTracks; here
        // expansion is expected to leave trackCount at 1.
        setCurrentPlaylist(new Playlist("p", 1));
        host.start(expand("saved").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals("p", host.last(BROADCAST_ACTION_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("saved", host.last(BROADCAST_ACTION_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertEquals(1, getCurrentPlaylist().trackCount);
        assertSame(getCurrentPlaylist(), AudioService.playlist);

        // Clearing first means the playlist asserted below can only have come from the saved file.
        setCurrentPlaylist(null);
        host.start(createLoadIntent(host.app, "saved"));
        assertEquals("p", host.last(BROADCAST_ACTION_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals(1, loaded.items.size());
        AudioItem item = loaded.items.get(0);
        assertEquals("https://example.com/doundou/track1.mp3|Track one|The first track of the catalog|mp3",
                item.file + "|" + item.title + "|" + item.description + "|" + item.trackType);
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
    }

    @Test
    public void loadReportsMissingEmptyStaleAndForeignFiles() throws Exception {
        host.start(createLoadIntent(host.app, "missing"));
        assertEquals("NOT_FOUND", status(BROADCAST_ACTION_PLAYLIST_NOT_LOADED));

        // An empty filename is expected to end in ERROR_LOADING, not NOT_FOUND as for "missing".
        host.start(createLoadIntent(host.app, ""));
        assertEquals("ERROR_LOADING", status(BROADCAST_ACTION_ERROR));

        setCurrentPlaylist(new Playlist("p", 5));
        host.start(intent(ACTION_SAVE, "old"));
        // After sleeping 20 ms, a maximum age of 10 ms makes the saved file count as too old, so
        // the expected status is STALE.
        Thread.sleep(20);
        host.start(intent(ACTION_LOAD, "old").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", status(BROADCAST_ACTION_PLAYLIST_NOT_LOADED));

        // A file holding only the int 99 cannot be read as a playlist. The expected result is a
        // NOT_LOADED broadcast with status LOADING, with loading still flagged as in progress.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("foreign", Context.MODE_PRIVATE))) {
            out.writeInt(99);
        }
        host.broadcasts.clear();
        host.start(createLoadIntent(host.app, "foreign"));
        assertEquals("LOADING", status(BROADCAST_ACTION_PLAYLIST_NOT_LOADED));
        assertNull(host.last(BROADCAST_ACTION_PLAYLIST_LOADED));
        assertTrue(isLoading(host.app));
        assertFalse(isSaving(host.app));
        assertFalse(isExpanding(host.app));
    }

    @Test
    public void saveNeedsAFileNameAndExpandAPlaylist() throws Exception {
        // setUp left no current playlist, so expanding has nothing to work on and is expected to
        // report ERROR_EXPANDING.
        host.start(expand("x"));
        assertEquals("ERROR_EXPANDING", status(BROADCAST_ACTION_ERROR));

        setCurrentPlaylist(new Playlist("p", 5));
        host.start(intent(ACTION_SAVE, null));
        assertEquals("ERROR_SAVING", status(BROADCAST_ACTION_ERROR));
        assertFalse(isSaving(host.app));

        host.start(intent(ACTION_SAVE, "list"));
        assertEquals("list", host.last(BROADCAST_ACTION_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(host.app.getFileStreamPath("list").exists());
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
    }

    @Test
    public void cancelEndsLoadAndExpand() throws Exception {
        setCurrentPlaylist(new Playlist("p", 5));
        host.start(intent(ACTION_SAVE, "list"));
        // The service is built directly so that the cancel arrives through onStartCommand before
        // the handlers are called by hand. The main looper is then idled so pending work finishes
        // before the broadcasts are read.
        Audio537385_PlaylistManager manager = Robolectric.buildIntentService(Audio537385_PlaylistManager.class).create().get();
        manager.onStartCommand(intent(ACTION_CANCEL, null), 0, 1);
        manager.onHandleIntent(createLoadIntent(host.app, "list"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", status(BROADCAST_ACTION_ERROR));
        manager.onHandleIntent(expand(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", status(BROADCAST_ACTION_ERROR));
        // The cancelled expand must leave the current playlist as it was, still with maxTracks 5.
        assertEquals(5, getCurrentPlaylist().maxTracks);
    }
}

/*
 * Drives the Audio537385 activity under Robolectric: listing its tracks, saving and reloading the
 * playlist, showing album art and the track-info dialog. A local HTTP server on an ephemeral port
 * serves a small PNG for /art.mp3 and the three bytes ID3 for every other path, so tracks really
 * download into the cache. The Retriever shadow reports a file's own bytes as its embedded picture
 * when they form a PNG. Each step that starts work is followed by host.run, so services and
 * AsyncTasks finish before the assertions.
 */
package com.ixdevo.doundou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio537385Test.Retriever.class)
public class Audio537385Test {
    private HttpServer server;
    private Host host;

    /** A device's decoder: here the picture embedded in a file is the file itself when it is a PNG. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            // Keeps the base shadow's path-keyed metadata and exceptions, which the track-info
            // test registers, in effect.
            super.setDataSource(path);
            this.path = path;
        }

        @Implementation
        protected byte[] getEmbeddedPicture() throws Exception {
            byte[] bytes = Files.readAllBytes(Paths.get(path));
            // A PNG's second byte is 'P', while the other served body, ID3, has 'D' there, so
            // plain.mp3 reports no picture.
            return bytes[1] == 'P' ? bytes : null;
        }
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The current playlist is static, so it is cleared before each test and the activity has
        // to load or create one.
        Audio537385_PlaylistManager.setCurrentPlaylist(null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 takes any free port; the tests read it back from server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/art.mp3") ? png.toByteArray() : new byte[] {'I', 'D', '3'};
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Audio537385 open() throws Exception {
        Audio537385 screen = Robolectric.buildActivity(Audio537385.class).setup().get();
        // Runs the services the activity started, such as loading or saving the playlist, before
        // the caller looks at the screen.
        host.run();
        return screen;
    }

    private static List<String> titles(Audio537385 screen) {
        ListView list = screen.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add((String) list.getAdapter().getItem(i));
        }
        return titles;
    }

    /** A saved playlist of two tracks served from 127.0.0.1: art.mp3 holds a picture, plain.mp3 none. */
    private Audio537385 startWithServedTracks() throws Exception {
        Playlist playlist = new Playlist("served", 5);
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        playlist.items.add(new AudioItem(uri + "art.mp3", "Art", "With art", "mp3"));
        playlist.items.add(new AudioItem(uri + "plain.mp3", "Plain", "No art", "mp3"));
        // Written before the activity starts, so the activity loads this playlist in place of the
        // one it would create.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(Audio537385.PLAYLIST_FILENAME, 0))) {
            new Playlist.Loader(playlist).write(out);
        }
        return open();
    }

    private void choose(Audio537385 screen, int position) {
        shadowOf((ListView) screen.findViewById(R.id.track_list)).performItemClick(position);
    }

    private String trackInfo(Audio537385 screen) throws Exception {
        screen.findViewById(R.id.track_info).performClick();
        host.run();
        // Null while no dialog has been shown in this test.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void start() throws Exception {
        List<String> titles = titles(open());
        System.out.println("Audio537385 lists: " + titles);
        assertEquals(List.of("Track one", "Track two"), titles);
        // With no saved file the activity builds a playlist and saves it, ending in SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio537385_PlaylistManager.readStatus(host.app));

        // Clearing the static playlist makes the second open read the file just saved, which
        // reports FRESH and the same titles.
        Audio537385_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(titles, titles(open()));
        assertEquals(PlaylistStatus.FRESH, Audio537385_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void choosingATrackShowsItsAlbumArt() throws Exception {
        Audio537385 screen = startWithServedTracks();
        ImageView art = screen.findViewById(R.id.album_art);
        choose(screen, 0);
        // Runs the download of art.mp3 so the picture can be read from the cached file.
        host.run();
        assertNotNull(art.getDrawable());

        choose(screen, 1);
        host.run();
        String plain = host.cache.getFilePath(Audio537385_PlaylistManager.getCurrentPlaylist().items.get(1).file);
        assertTrue(plain.endsWith("plain.mp3"));
        // The name of the file examined is kept even when it holds no picture, and the drawable is
        // cleared.
        assertEquals(plain, screen.albumArtFilename);
        assertNull(art.getDrawable());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheCachedFile() throws Exception {
        Audio537385 screen = startWithServedTracks();
        // Before any track is chosen, the button shows no dialog.
        assertNull(trackInfo(screen));
        choose(screen, 1);
        // No tags are set yet, so only the title and description lines appear.
        assertEquals("Title: Plain\nDescription: No art", trackInfo(screen));

        String path = host.cache.getFilePath(Audio537385_PlaylistManager.getCurrentPlaylist().items.get(1).file);
        // Tags are keyed by the cached file's path, the same path the activity hands to the
        // retriever.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        assertEquals("Title: Plain\nArtist: Someone\nAlbum: Record\nGenre: Folk\nDescription: No art", trackInfo(screen));

        // Setting this data source now throws, and the activity reports the failure with a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        trackInfo(screen);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}

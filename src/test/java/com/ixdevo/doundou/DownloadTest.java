/*
 * Tests the DOWNLOAD path of AudioCacheService against a local HTTP server on an ephemeral port.
 * The server counts requests and answers every path with the same 100000-byte body. It sends an
 * HTML content type for /page, status 404 for /missing, and only the first 10 bytes for /broken.
 * Successful downloads must land byte for byte in the cache, and each failure must leave an ERROR
 * status and no file.
 */
package com.ixdevo.doundou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String BROADCAST = "com.ixdevo.doundou.AudioCache.broadcast.";
    private static final String EXTRA = "com.ixdevo.doundou.extra.";
    /**
     * setUp puts one nonzero byte in it, so the byte comparison catches a file of the right length
     * filled with zeros.
     */
    private static final byte[] AUDIO = new byte[100000];
    /**
     * Shows that a cached copy is reused: the count stays at 2 after the repeat request.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "STATUS_CHANGE");
        host.cache.switchCurrentFile("downloads", false);
        AUDIO[1234] = 42;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            // The declared length stays 100000, so a /broken body ends early and the client sees a
            // short transfer.
            exchange.getResponseBody().write(AUDIO, 0, path.startsWith("/broken") ? 10 : AUDIO.length);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent download(String name) {
        return new Intent("com.ixdevo.doundou.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri(name));
    }

    private String extra(String broadcast, String extra) {
        return host.last(BROADCAST + broadcast).getStringExtra(EXTRA + extra);
    }

    @Test
    public void downloadsIntoTheCacheAndReusesTheCachedCopy() throws Exception {
        // Fired when the autoplay download completes; the shadow app records it as a sent
        // broadcast.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(download("a.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        // Queued alongside the started intent; host.run then processes both.
        host.cache.download(uri("b.mp3"));
        host.run();
        // The first recorded broadcast carries the QUEUED status.
        assertEquals("QUEUED", host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertTrue(host.broadcasts.stream().anyMatch(b -> b.getAction().endsWith(".DOWNLOADING")
                && uri("a.mp3").equals(b.getStringExtra(EXTRA + "FROM_URI"))));
        assertEquals(uri("a.mp3"), extra("DOWNLOADED", "FROM_URI"));
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            String path = host.cache.getFilePath(uri(name));
            // Each file is stored in a doundou directory under its own URI file name.
            assertTrue(path.endsWith("/doundou/" + name) && host.cache.isFileCached(uri(name)));
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        }
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // Foreground mode is stopped once the downloads are done.
        assertTrue(shadowOf(host.cache).isForegroundStopped());
        assertEquals(2, requests.get());

        host.start(download("a.mp3"));
        // A second request for a.mp3 is answered from the cache without contacting the server.
        assertEquals(uri("a.mp3"), extra("ALREADY_IN_CACHE", "FROM_URI"));
        assertTrue(shadowOf(host.cache).isForegroundStopped());
        assertEquals(2, requests.get());
    }

    @Test
    public void refusesHtmlHttpErrorsAndBrokenTransfers() throws Exception {
        for (String name : new String[] {"page.mp3", "missing.mp3", "broken.mp3"}) {
            host.broadcasts.clear();
            host.start(download(name));
            assertNotNull(host.last(BROADCAST + "ERROR"));
            assertNull(host.last(BROADCAST + "DOWNLOADED"));
            // Each failure marks the item ERROR and leaves neither a file nor a cached flag.
            assertEquals(CacheItem.CacheStatus.ERROR, host.cache.getCacheItem(uri(name)).status);
            assertFalse(new File(host.cache.getFilePath(uri(name))).exists() || host.cache.isFileCached(uri(name)));
        }
    }
}

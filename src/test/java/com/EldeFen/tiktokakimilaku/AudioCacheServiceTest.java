package com.EldeFen.tiktokakimilaku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import webdir.TrackServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ACTION = "com.EldeFen.tiktokakimilaku.AudioCache.action.";
    private static final String BROADCAST = "com.EldeFen.tiktokakimilaku.AudioCache.broadcast.";
    private static final String EXTRA = "com.EldeFen.tiktokakimilaku.extra.";

    private AndroidSystem system;
    private AudioCacheService service;
    private TrackServer server;

    @Before
    public void setUp() throws Exception {
        system = new AndroidSystem();
        service = system.cacheService();
        server = new TrackServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent cache(String action, String fromUri) {
        return new Intent(ACTION + action, null, system.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", fromUri);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void downloadCachesTheTrackAndReportsEachStatus() throws Exception {
        final CacheStore store = ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
        final List<CacheItem.Status> statuses = new ArrayList<>();
        store.setListener((fileName, status) -> statuses.add(status));
        final String url = server.url().replace("://", "://ann:secret@") + "morning.mp3";

        final Intent downloaded = system.send(cache("DOWNLOAD", url), BROADCAST + "DOWNLOADED");
        final String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/webdir/tracks/morning.mp3")), Files.readAllBytes(Paths.get(path)));
        assertTrue(store.isCached(url));
        assertEquals("Basic YW5uOnNlY3JldA==", server.lastAuthorization);
        assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), statuses);
        assertEquals("DOWNLOADED", system.broadcast(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cachedTrackIsServedUntilItsFileIsGone() {
        final String url = server.url() + "evening.mp3";
        final String path = system.send(cache("DOWNLOAD", url), BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(path, system.send(cache("DOWNLOAD", url), BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(new File(path).delete());
        system.send(cache("DOWNLOAD", url), BROADCAST + "DOWNLOADED");
    }

    @Test
    public void refusedAnswersEndInError() {
        final String page = server.url() + "index.html";
        final Intent refused = system.send(cache("DOWNLOAD", page), BROADCAST + "ERROR");
        assertEquals(page, refused.getStringExtra(EXTRA + "FILE"));
        assertTrue(refused.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getStatus(page));
        assertFalse(new File(service.getTempPath(page)).exists());
        assertTrue(system.send(cache("DOWNLOAD", server.url() + "gone.mp3"), BROADCAST + "ERROR")
                .getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void noNetworkDownloadsNothing() {
        shadowOf((ConnectivityManager) system.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(server.url() + "morning.mp3", false, false));
        assertFalse(service.contains(server.url() + "morning.mp3"));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        final String url = server.url() + "night.mp3";
        system.send(cache("DOWNLOAD", url), BROADCAST + "DOWNLOADED");
        final String path = system.send(cache("DELETE", url), BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH");
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedStillReports() {
        final String url = server.url() + "night.mp3";
        final String path = system.send(cache("DOWNLOAD", url), BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        shadowOf(system.app).clearBroadcastIntents();
        assertTrue(service.delete(url));
        service.onDestroy();
        system.runUntil(() -> system.broadcast(BROADCAST + "DELETED") != null);
        assertFalse(new File(path).exists());
    }

    @Test
    public void savedCacheLoadsIntoANewService() {
        final String url = server.url() + "morning.mp3";
        final String path = system.send(cache("DOWNLOAD", url), BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        system.send(new Intent(ACTION + "SAVE_CACHE", null, system.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "c.dat"),
                BROADCAST + "SAVED");

        final AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.loadCache("c.dat");
        system.runUntil(() -> system.broadcast(BROADCAST + "LOADED") != null);
        assertTrue(fresh.isCached(url));
        assertEquals(path, fresh.getPath(url));
        assertEquals("c.dat", fresh.lastLoadedFile);
    }

    @Test
    public void loadAskedForDuringASaveWaitsForIt() {
        service.setStatus("http://host/a.mp3", CacheItem.Status.READY);
        service.saveCache("c.dat");
        service.loadCache("c.dat");
        assertEquals("c.dat", service.pendingLoadFile);
        system.runUntil(() -> system.broadcast(BROADCAST + "LOADED") != null);
        assertEquals("", service.pendingLoadFile);
        assertEquals(CacheItem.Status.READY, service.getStatus("http://host/a.mp3"));
    }
}

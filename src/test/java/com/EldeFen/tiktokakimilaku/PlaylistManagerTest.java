package com.EldeFen.tiktokakimilaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String ACTION = "com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager.action.";
    private static final String BROADCAST = "com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.EldeFen.tiktokakimilaku.PlaylistManager.extra.";

    private AndroidSystem system;

    @Before
    public void setUp() {
        system = new AndroidSystem();
    }

    private Intent manager(String action) {
        return new Intent(ACTION + action, null, system.app, Audio308491_PlaylistManager.class);
    }

    private Intent load(String filename, long maxAge) {
        return manager("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Playlist playlist() {
        final Playlist playlist = new Playlist("list", "http://localhost/music/");
        playlist.tracks.add(new AudioItem("http://localhost/music/a.mp3", "A", "First", "audio"));
        return playlist;
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysThenSaves() {
        Audio308491_PlaylistManager.setCurrentPlaylist(new Playlist("list", "http://localhost/music"));
        final Intent expand = manager("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", "list.dat")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        system.send(expand, BROADCAST + "PLAYLIST_SAVED");
        assertEquals("list", system.broadcast(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist expanded = Audio308491_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        assertEquals("http://localhost/music/evening.mp3", expanded.tracks.get(1).url);
        assertEquals("Evening", expanded.tracks.get(1).title);
        assertEquals(PlaylistManagerStatus.SAVED, Audio308491_PlaylistManager.readStatus(system.app));
    }

    @Test
    public void saveThenLoadGivesTheSavedPlaylist() {
        Audio308491_PlaylistManager.setCurrentPlaylist(playlist());
        system.send(manager("SAVE").putExtra(EXTRA + "FILENAME", "list.dat"), BROADCAST + "PLAYLIST_SAVED");
        Audio308491_PlaylistManager.setCurrentPlaylist(null);

        system.send(load("list.dat", 86400000), BROADCAST + "PLAYLIST_LOADED");
        final Playlist loaded = Audio308491_PlaylistManager.getCurrentPlaylist();
        assertEquals("list", loaded.id);
        assertEquals("First", loaded.tracks.get(0).description);
        assertEquals(PlaylistManagerStatus.FRESH, Audio308491_PlaylistManager.readStatus(system.app));
    }

    @Test
    public void loadTellsStaleMissingAndBadRequestsApart() throws Exception {
        Audio308491_PlaylistManager.setCurrentPlaylist(playlist());
        system.send(manager("SAVE").putExtra(EXTRA + "FILENAME", "list.dat"), BROADCAST + "PLAYLIST_SAVED");
        Thread.sleep(20);
        assertEquals("STALE", system.send(load("list.dat", 1), BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        system.send(load("list.dat", 0), BROADCAST + "PLAYLIST_LOADED");
        assertEquals("NOT_FOUND", system.send(load("none.dat", 0), BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", system.send(load("", 0), BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
        try (OutputStream cut = system.app.openFileOutput("cut.dat", Context.MODE_PRIVATE)) {
            cut.write(new byte[] {0, 0, 1});
        }
        system.send(load("cut.dat", 0), BROADCAST + "PLAYLIST_NOT_LOADED");
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, Audio308491_PlaylistManager.readStatus(system.app));
    }

    @Test
    public void cancelStopsTheNextLoad() {
        system.app.startService(manager("CANCEL"));
        assertEquals("CANCELLED_LOADING", system.send(load("list.dat", 0), BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
        final Playlist.Expander expander = new Playlist.Expander("list", "http://localhost/");
        expander.cancel();
        assertNull(expander.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {""}).getPlaylist());
    }

    @Test
    public void storedStatusAnswersTheQueries() {
        system.app.getSharedPreferences("com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio308491_PlaylistManager.isExpanding(system.app));
        assertTrue(Audio308491_PlaylistManager.isLoadingOrExpanding(system.app));
        assertTrue(Audio308491_PlaylistManager.isSavingOrExpanding(system.app));
        system.app.getSharedPreferences("com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        assertFalse(Audio308491_PlaylistManager.isSavingOrExpanding(system.app));
        assertTrue(Audio308491_PlaylistManager.isLoadingOrExpanding(system.app));
    }

    @Test
    public void trackUrlsJoinTheSubdirectoryAndCarryCredentials() {
        final Playlist.Expander expander = new Playlist.Expander("list", "http://host/music/");
        expander.subdirectory = "/live/";
        expander.passwordProtected = true;
        expander.username = "ann";
        expander.password = "secret";
        final Playlist playlist = expander.expand(new String[] {"/a.mp3", "https://other/b.mp3"},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"", ""}).getPlaylist();
        assertEquals("http://ann:secret@host/music/live/a.mp3", playlist.tracks.get(0).url);
        assertEquals("https://ann:secret@other/b.mp3", playlist.tracks.get(1).url);
        assertNull(new Playlist.Expander("list", "http://host/").expand(new String[] {"a.mp3"},
                new String[0], new String[0], new String[0]).getPlaylist());
    }
}

package com.EldeFen.tiktokakimilaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import webdir.TrackServer;

@RunWith(RobolectricTestRunner.class)
public class Audio308491Test {

    @Test
    public void firstLaunchListsTheTracksAndATapDownloadsAndPlays() throws Exception {
        try (TrackServer server = new TrackServer()) {
            final AndroidSystem system = new AndroidSystem();
            final ActivityController<Audio308491> controller = system.launch(server.url());
            final Audio308491 activity = controller.get();
            final ListView list = activity.findViewById(R.id.tracks);
            system.runUntil(() -> list.getCount() == 3 && system.broadcast(
                    "com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager.broadcast.PLAYLIST_SAVED") != null);
            assertEquals("Morning", list.getItemAtPosition(0));
            assertEquals(server.url() + "night.mp3", activity.tracks.get(2).url);

            shadowOf(list).performItemClick(0);
            system.runUntil(() -> activity.player != null);
            assertTrue(activity.player.isPlaying());
            final String path = activity.cacheStore.getPath(server.url() + "morning.mp3");
            assertEquals(384, new File(path).length());
            controller.destroy();
        }
    }
}

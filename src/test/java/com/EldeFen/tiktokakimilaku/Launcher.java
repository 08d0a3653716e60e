package com.EldeFen.tiktokakimilaku;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import webdir.TrackServer;

/**
 * Starts the app under Robolectric against the loopback web directory, taps the first track and
 * prints what the screen shows. Run by the README's start command; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        try (TrackServer server = new TrackServer()) {
            final AndroidSystem system = new AndroidSystem();
            final ActivityController<Audio308491> controller = system.launch(server.url());
            final Audio308491 activity = controller.get();
            final ListView list = activity.findViewById(R.id.tracks);
            System.out.println("Audio308491 shows the tracks of " + server.url() + ":");
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
            list.performItemClick(list.getChildAt(0), 0, 0);
            system.runUntil(() -> activity.player != null);
            System.out.println("Tapped " + list.getItemAtPosition(0) + ": downloaded to "
                    + activity.cacheStore.getPath(activity.tracks.get(0).url) + ", playing: " + activity.player.isPlaying());
            controller.destroy();
        }
    }
}

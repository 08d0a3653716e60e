/*
 * Robolectric tests for track info: one drives the player's long-press menu against a local
 * TrackServer and reads the dialog or toast it produces, the other builds 128-byte ID3v1 tags by
 * hand and feeds them to TrackDetails.parse and TrackInfo.
 */
package com.EldeFen.tiktokakimilaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ContextMenu;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import webdir.TrackServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Chooses "Track info" in the long-press menu of the track at position. */
    private static void chooseTrackInfo(Audio308491 activity, int position) {
        activity.onContextItemSelected(new RoboMenuItem(R.string.track_info) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The pressed row is given as both position and id, with no target view.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    private static CharSequence shownInfo(AndroidSystem system, Audio308491 activity, int position) {
        chooseTrackInfo(activity, position);
        // Clearing the flag after the wait lets the next call wait for its own dialog instead of
        // returning at once with the previous message.
        system.runUntil(() -> activity.showingTrackInfo);
        activity.showingTrackInfo = false;
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage();
    }

    @Test
    public void longPressShowsTheTagOrTheItemOrAToast() throws Exception {
        try (TrackServer server = new TrackServer()) {
            final AndroidSystem system = new AndroidSystem();
            final Audio308491 activity = system.launch(server.url()).get();

            assertEquals("Title: Morning\nArtist: Lark Quartet\nAlbum: First Light\nYear: 2024\nA short morning piece.",
                    shownInfo(system, activity, 0).toString());
            // Track 2 shows only a title and description, so fields that are absent leave out
            // their whole "Label:" line.
            assertEquals("Title: Night\nA short night piece.", shownInfo(system, activity, 2).toString());

            // This adds a fourth entry for a file the server lacks, so its fetch answers 404.
            activity.tracks.add(new AudioItem(server.url() + "gone.mp3", "Gone", "", "audio"));
            chooseTrackInfo(activity, 3);
            // The toast appears only after the lookup finishes, so the test polls rather than
            // checking right after the menu call.
            system.runUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.trackInfoError.contains("404"));
        }
    }

    @Test
    public void id3v1FieldsAreTrimmedAndBlankTagsGiveNoDetails() {
        final byte[] tag = new byte[128];
        Arrays.fill(tag, (byte) ' ');
        System.arraycopy("TAG".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 0, 3);
        // A "TAG" header followed only by spaces yields null, not empty details.
        assertNull(TrackDetails.parse(tag));
        // Offset 33 is the ID3v1 artist field. The leading space and trailing NULs check that both
        // are trimmed, and ISO-8859-1 keeps é as one byte.
        System.arraycopy(" Caf\u00e9\0\0".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 33, 7);
        System.arraycopy("1999".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 93, 4);
        final TrackDetails details = TrackDetails.parse(tag);
        assertEquals("Caf\u00e9", details.artist);
        // The album field, still all spaces, gives "" rather than null.
        assertEquals("", details.album);
        assertEquals("1999", details.year);

        final byte[] file = new byte[300];
        // Offset 172 is 300 − 128, so the tag fills the file's last 128 bytes. After copyOf(…,
        // 299), those bytes start at 171, which holds 0, not 'T'.
        System.arraycopy(tag, 0, file, 172, 128);
        assertTrue(new TrackInfo(file).hasTag());
        assertFalse(new TrackInfo(Arrays.copyOf(file, 299)).hasTag());
    }
}

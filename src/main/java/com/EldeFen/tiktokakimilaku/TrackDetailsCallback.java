package com.EldeFen.tiktokakimilaku;

/**
 * Receives a track's details on the main thread; null when the track has none.
 */
public interface TrackDetailsCallback {
    void onTrackDetails(TrackDetails details);
}

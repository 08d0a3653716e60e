package com.EldeFen.tiktokakimilaku;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

/**
 * What was read of a track: its ID3v1 tag (the last 128 bytes, when they start with "TAG"), or
 * none.
 */
public class TrackInfo {

    private final byte[] tag;

    /**
     * @param tail the last bytes of the track file
     */
    TrackInfo(byte[] tail) {
        final byte[] last = tail.length >= 128 ? Arrays.copyOfRange(tail, tail.length - 128, tail.length) : null;
        tag = last != null && last[0] == 'T' && last[1] == 'A' && last[2] == 'G' ? last : null;
    }

    public boolean hasTag() {
        return tag != null;
    }

    /**
     * Parses the tag and hands the details to the callback on the main thread.
     */
    public void readDetails(TrackDetailsCallback callback) {
        final TrackDetails details = TrackDetails.parse(tag);
        new Handler(Looper.getMainLooper()).post(() -> callback.onTrackDetails(details));
    }
}

package com.EldeFen.tiktokakimilaku;

final class Audio308491$16
    implements TrackInfoRequest.Callback
{

    final Audio308491 audio;
    final AudioItem item;

    Audio308491$16(Audio308491 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The result is passed on together with the item that was requested.
        Audio308491.access$2700(audio, item, trackInfo);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only statuses -3 and -1 record the message; other statuses are ignored.
        if (i == -3 || i == -1)
        {
            audio.trackInfoError = s;
        }
    }
}

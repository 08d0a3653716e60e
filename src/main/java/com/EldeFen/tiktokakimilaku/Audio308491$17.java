package com.EldeFen.tiktokakimilaku;

final class Audio308491$17
    implements TrackDetailsCallback
{

    final Audio308491 audio;
    final AudioItem item;

    Audio308491$17(Audio308491 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        // Dialog 3 is dismissed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio308491.access$4300(audio);
        audio.infoTitle = item.title;
        // Without details, artist, album and year are blanked so values from an earlier track
        // don't show.
        if (details != null)
        {
            audio.infoArtist = details.artist;
            audio.infoAlbum = details.album;
            audio.infoYear = details.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // Genre is always cleared, and the description always comes from the item.
        audio.infoGenre = "";
        audio.infoDescription = item.description;
        Audio308491.access$4100(audio);
        audio.showingTrackInfo = true;
        Audio308491.access$4500(audio);
        audio.showDialog(2);
    }
}

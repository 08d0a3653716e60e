package com.EldeFen.tiktokakimilaku;

final class Audio308491$18
    implements Runnable
{

    final Audio308491 audio;
    final AudioItem item;

    Audio308491$18(Audio308491 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // This is the fallback when no details are available: only the title and description come
        // from the item, and every other field is blanked.
        audio.removeDialog(3);
        Audio308491.access$4300(audio);
        Audio308491.access$4500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoGenre = "";
        audio.infoDescription = item.description;
        Audio308491.access$4100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

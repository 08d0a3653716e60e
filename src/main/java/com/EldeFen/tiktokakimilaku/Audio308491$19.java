package com.EldeFen.tiktokakimilaku;

import android.widget.Toast;

final class Audio308491$19
    implements Runnable
{

    final Audio308491 audio;

    Audio308491$19(Audio308491 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed, then a long toast is shown, since 1 is LENGTH_LONG.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}

/*
 * Saves the AudioCacheMap passed in AUDIO_CACHE on an IntentService worker thread, as the
 * counterpart of AudioCacheLoader. It writes with AudioCacheMap.write to the private file FILENAME
 * and broadcasts the result with FILENAME echoed.
 */
package com.EldeFen.tiktokakimilaku;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the private file FILENAME, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.FILENAME");
    AudioCacheMap map = intent.getParcelableExtra("com.EldeFen.tiktokakimilaku.extra.AUDIO_CACHE");
    String result = "SAVED";
    // MODE_PRIVATE without MODE_APPEND replaces any earlier content of the file.
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
      map.write(out);
    } catch (IOException e) {
      result = "ERROR";
    }
    // The action ends in SAVED or ERROR, as set above.
    Intent done = new Intent("com.EldeFen.tiktokakimilaku.AudioCacheSaver.broadcast." + result);
    done.addCategory(Intent.CATEGORY_DEFAULT);
    done.putExtra("com.EldeFen.tiktokakimilaku.extra.FILENAME", fileName);
    sendBroadcast(done);
  }
}

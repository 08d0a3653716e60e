/*
 * Reads the saved cache map on an IntentService worker thread. It decodes the private file named
 * by FILENAME with AudioCacheMap.read and broadcasts the result, with FILENAME echoed back.
 */
package com.EldeFen.tiktokakimilaku;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved in the private file FILENAME and broadcasts it in LOADED, or ERROR. A
 * missing file loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.FILENAME");
    Intent done = new Intent("com.EldeFen.tiktokakimilaku.AudioCacheLoader.broadcast.LOADED");
    // FileNotFoundException must be caught before the IOException it extends; try-with-resources
    // closes the stream on every path.
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
      done.putExtra("com.EldeFen.tiktokakimilaku.extra.AUDIO_CACHE", AudioCacheMap.read(in));
    } catch (FileNotFoundException e) {
      done.putExtra("com.EldeFen.tiktokakimilaku.extra.AUDIO_CACHE", new AudioCacheMap());
    } catch (IOException e) {
      // The ERROR broadcast carries no AUDIO_CACHE extra, only FILENAME.
      done.setAction("com.EldeFen.tiktokakimilaku.AudioCacheLoader.broadcast.ERROR");
    }
    done.addCategory(Intent.CATEGORY_DEFAULT);
    done.putExtra("com.EldeFen.tiktokakimilaku.extra.FILENAME", fileName);
    sendBroadcast(done);
  }
}

/*
 * Deletes the given paths on AsyncTask's background thread and reports in onPostExecute, on the
 * main thread, whether every delete succeeded.
 */
package com.EldeFen.tiktokakimilaku;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all of them were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    void onResult(boolean deleted);
  }

  private final DeleteCallback callback;

  public FileDeleter(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      // &= keeps looping after a failure, so every path is tried; no paths at all give true.
      deleted &= new File(path).delete();
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    callback.onResult(deleted);
  }
}

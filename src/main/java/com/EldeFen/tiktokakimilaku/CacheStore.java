/*
 * Contract of the cache store, keyed by the remote URI: AudioCacheMap implements it, and the
 * activity receives one from the bound cache service.
 */
package com.EldeFen.tiktokakimilaku;

/**
 * Tracks which remote files are cached locally, where, and how their downloads stand.
 */
public interface CacheStore {

  interface CacheListener {
    /**
     * AudioCacheMap passes the remote URI here, under the name fileName.
     */
    void onStatusChanged(String fileName, CacheItem.Status status);
  }

  String getCacheDirPath();

  CacheItem getItem(String fromUri);

  boolean contains(String fromUri);

  boolean isCached(String fromUri);

  void setCached(String fromUri, boolean cached);

  void setProgress(String fromUri, int progress);

  CacheItem.Status getStatus(String fromUri);

  void setStatus(String fromUri, CacheItem.Status status);

  void setProgressStatus(String fromUri, int progress, CacheItem.Status status);

  void setPath(String fromUri, String path);

  String getPath(String fromUri);

  /**
   * A path beside getPath(fromUri) that a download writes to before it is moved into place.
   */
  String getTempPath(String fromUri);

  /**
   * Each call is expected to give a new local path inside getCacheDirPath().
   */
  String generatePath(String fromUri);

  void setListener(CacheListener listener);
}

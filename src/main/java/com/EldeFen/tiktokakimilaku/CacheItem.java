/*
 * A new item has an empty path, is not cached, has progress 0 and status NONE; empty() returns
 * such a fresh one.
 */
package com.EldeFen.tiktokakimilaku;

/**
 * The cache entry of one remote file.
 */
public class CacheItem {

  public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  String path = "";
  boolean cached;
  int progress;
  Status status = Status.NONE;

  public static CacheItem empty() {
    return new CacheItem();
  }
}

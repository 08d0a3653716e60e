/*
 * Keeps one CacheItem per remote URI in a HashMap, guarded by the map's own lock, and saves the
 * whole map with its cache folder in one binary layout. That layout is used both for the private
 * cache file through AudioCacheLoader and AudioCacheSaver and for Parcel transfer. Lookups go
 * through getItem, which returns a detached default for unknown URIs, while setters go through
 * item, which stores a new entry.
 */
package com.EldeFen.tiktokakimilaku;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A CacheStore kept in memory, keyed by remote URI. Setters create a missing item. The cache
 * folder lies in java.io.tmpdir, which Android points at the app's cache directory.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  private final Map<String, CacheItem> items = new HashMap<>();
  /**
   * Replaced by read, so a loaded map keeps the folder it was saved with.
   */
  private String cacheDirPath = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
  private CacheListener listener;

  public AudioCacheMap() {
  }

  /**
   * Every caller holds the lock or works on a map not yet returned from read, since HashMap is not
   * thread-safe.
   */
  private CacheItem item(String fromUri) {
    CacheItem item = items.get(fromUri);
    if (item == null) {
      item = new CacheItem();
      items.put(fromUri, item);
    }
    return item;
  }

  @Override
  public String getCacheDirPath() {
    return cacheDirPath;
  }

  @Override
  public synchronized CacheItem getItem(String fromUri) {
    CacheItem item = items.get(fromUri);
    // An unknown URI gets a fresh item with path "", not cached, progress 0 and status NONE;
    // changing it stores nothing.
    return item != null ? item : CacheItem.empty();
  }

  @Override
  public synchronized boolean contains(String fromUri) {
    return items.containsKey(fromUri);
  }

  @Override
  public boolean isCached(String fromUri) {
    return getItem(fromUri).cached;
  }

  @Override
  public synchronized void setCached(String fromUri, boolean cached) {
    item(fromUri).cached = cached;
  }

  @Override
  public synchronized void setProgress(String fromUri, int progress) {
    item(fromUri).progress = progress;
  }

  @Override
  public CacheItem.Status getStatus(String fromUri) {
    return getItem(fromUri).status;
  }

  @Override
  public void setStatus(String fromUri, CacheItem.Status status) {
    synchronized (this) {
      item(fromUri).status = status;
    }
    // The listener runs after the lock is released, on the caller's thread, with the URI as its
    // first argument.
    if (listener != null) {
      listener.onStatusChanged(fromUri, status);
    }
  }

  @Override
  public void setProgressStatus(String fromUri, int progress, CacheItem.Status status) {
    // Progress and status take the lock separately, so a reader can see the new progress with the
    // old status in between.
    setProgress(fromUri, progress);
    setStatus(fromUri, status);
  }

  @Override
  public synchronized void setPath(String fromUri, String path) {
    item(fromUri).path = path;
  }

  @Override
  public String getPath(String fromUri) {
    return getItem(fromUri).path;
  }

  @Override
  public String getTempPath(String fromUri) {
    // Matches the toPath + ".tmp" name FileDownloader writes to before renaming.
    return getPath(fromUri) + ".tmp";
  }

  /**
   * A new file path in the cache folder on each call.
   */
  @Override
  public String generatePath(String fromUri) {
    return new File(cacheDirPath, UUID.randomUUID().toString()).getPath();
  }

  @Override
  public void setListener(CacheListener listener) {
    this.listener = listener;
  }

  /**
   * The layout is folder path, entry count, then per entry key, path, cached, progress and status
   * name; read must consume it in the same order.
   */
  synchronized void write(DataOutputStream out) throws IOException {
    out.writeUTF(cacheDirPath);
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      out.writeUTF(entry.getKey());
      out.writeUTF(entry.getValue().path);
      out.writeBoolean(entry.getValue().cached);
      out.writeInt(entry.getValue().progress);
      out.writeUTF(entry.getValue().status.name());
    }
  }

  static AudioCacheMap read(DataInputStream in) throws IOException {
    AudioCacheMap map = new AudioCacheMap();
    map.cacheDirPath = in.readUTF();
    // A count of zero or less reads no entries, and a repeated key overwrites the earlier entry
    // through item.
    for (int n = in.readInt(); n > 0; n--) {
      CacheItem item = map.item(in.readUTF());
      item.path = in.readUTF();
      item.cached = in.readBoolean();
      item.progress = in.readInt();
      // An unknown status name throws IllegalArgumentException rather than IOException.
      item.status = CacheItem.Status.valueOf(in.readUTF());
    }
    return map;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The parcel carries the same bytes as the cache file.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      write(new DataOutputStream(bytes));
    } catch (IOException e) {
      // The only IOException source is the in-memory stream, so it is rethrown unchecked.
      throw new IllegalStateException(e);
    }
    dest.writeByteArray(bytes.toByteArray());
  }

  public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
    @Override
    public AudioCacheMap createFromParcel(Parcel in) {
      try {
        // createByteArray reads back the array writeToParcel wrote with writeByteArray.
        return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public AudioCacheMap[] newArray(int size) {
      return new AudioCacheMap[size];
    }
  };
}

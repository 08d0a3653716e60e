/*
 * Keeps a map from remote audio URIs to cached files and hands each job to a separate helper
 * service: downloads go to FileDownloader, saving the map goes to AudioCacheSaver and loading it
 * goes to AudioCacheLoader. Requests arrive as intent actions in onStartCommand or as direct calls
 * through the binder. Replies come back through three receivers registered in onCreate and are
 * rebroadcast under this service's own actions. The loading and saving flags, with their file
 * names, track the single load and the single save in flight, so replies for other names are
 * dropped. A load asked for during a save waits in pendingLoadFile until that save ends.
 */
package com.EldeFen.tiktokakimilaku;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by delegating to the held cache, so bound clients can use the service like
 * the map itself; after onDestroy cache is null and every delegate returns an empty value instead.
 */
public class AudioCacheService extends Service implements CacheStore {
  /**
   * Name of the file whose load last finished; onDestroy saves the map back to it, and while it is
   * still empty that final save is skipped.
   */
  String lastLoadedFile;
  /**
   * A load requested while saving is true; the saver receiver starts it once that save succeeds,
   * is cancelled or fails, and an empty string means none is waiting.
   */
  String pendingLoadFile;
  /**
   * Replaced wholesale by the map delivered with a LOADED reply, so references obtained earlier
   * keep pointing at the old map.
   */
  CacheStore cache;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Together with loading, identifies the one load in flight; loader replies carrying any other
   * name are ignored, and loadCache will not restart a load with this same name.
   */
  private String loadingFileName;
  private boolean loading;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Together with saving, identifies the one save in flight; saver replies carrying any other name
   * are ignored.
   */
  private String savingFileName;
  private boolean saving;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * The single external listener; it receives every status change after it has been broadcast, and
   * null means none.
   */
  private CacheStore.CacheListener listener;

  /**
   * Starts with an empty map so that the delegating getters work even before onCreate runs.
   */
  public AudioCacheService() {
    this.lastLoadedFile = "";
    this.pendingLoadFile = "";
    this.cache = new AudioCacheMap();
    this.handler = new Handler();
  }

  @Override
  public void onCreate() {
    // download and delete both consult NetworkChecker.isAvailable, so the checker is initialised
    // before anything else here.
    NetworkChecker.init(this);
    // A missing map or the shared AudioCacheMap.EMPTY instance is replaced by a new one, so the
    // listener below is attached to a map that this service owns.
    if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
      this.cache = new AudioCacheMap();
    }

    // Relays each status change as a STATUS_CHANGE broadcast and then to the external listener;
    // the loader receiver repeats the same wiring whenever a loaded map replaces this one.
    this.cache.setListener(new CacheStore.CacheListener() {
      @Override
      public final void onStatusChanged(String fileName, CacheItem.Status status) {
        AudioCacheService.this.broadcastStatus(fileName, status);
        if (AudioCacheService.this.listener != null) {
          AudioCacheService.this.listener.onStatusChanged(fileName, status);
        }
      }
    });
    if (this.downloaderReceiver == null) {
      // Listens for the downloader's four outcomes; the DEFAULT category is added so that
      // broadcasts sent with that category still match this filter.
      IntentFilter downloaderFilter = new IntentFilter("com.EldeFen.tiktokakimilaku.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.EldeFen.tiktokakimilaku.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.EldeFen.tiktokakimilaku.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.EldeFen.tiktokakimilaku.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null) {
        this.registerLocalReceiver(this.downloaderReceiver, downloaderFilter);
      }
    }

    if (this.saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter("com.EldeFen.tiktokakimilaku.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.EldeFen.tiktokakimilaku.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.EldeFen.tiktokakimilaku.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null) {
        this.registerLocalReceiver(this.saverReceiver, saverFilter);
        // Clears any save state, so loadCache does not park a request behind a save that is not
        // really running.
        this.saving = false;
        this.savingFileName = "";
      }
    }

    if (this.loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter("com.EldeFen.tiktokakimilaku.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.EldeFen.tiktokakimilaku.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.EldeFen.tiktokakimilaku.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null) {
        this.registerLocalReceiver(this.loaderReceiver, loaderFilter);
        this.loading = false;
        this.loadingFileName = "";
      }
    }

  }

  /**
   * From API 33 (TIRAMISU) a receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED
   * limits it to broadcasts from this app, and older versions use the two-argument form.
   */
  private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      this.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
    } else {
      this.registerReceiver(receiver, filter);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START and SET_ITEM only start the service and do nothing more, while unknown actions are
    // ignored. SAVE_CACHE and LOAD_CACHE fall back to the default cache file name when FILENAME is
    // missing or empty; DOWNLOAD and DELETE read FROM_URI.
    String action = intent.getAction();
    String fileName;
    if (!action.equals("com.EldeFen.tiktokakimilaku.AudioCache.action.START")) {
      if (action.equals("com.EldeFen.tiktokakimilaku.AudioCache.action.SAVE_CACHE")) {
        fileName = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.FILENAME");
        if (fileName == null || fileName.length() == 0) {
          fileName = "com.EldeFen.tiktokakimilaku_cache.dat";
        }

        this.saveCache(fileName);
      } else if (action.equals("com.EldeFen.tiktokakimilaku.AudioCache.action.LOAD_CACHE")) {
        fileName = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.FILENAME");
        if (fileName == null || fileName.length() == 0) {
          fileName = "com.EldeFen.tiktokakimilaku_cache.dat";
        }

        this.loadCache(fileName);
      } else if (!action.equals("com.EldeFen.tiktokakimilaku.AudioCache.action.SET_ITEM")) {
        if (action.equals("com.EldeFen.tiktokakimilaku.AudioCache.action.DOWNLOAD")) {
          String fromUri = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.FROM_URI");
          boolean overwrite = intent.getBooleanExtra("com.EldeFen.tiktokakimilaku.extra.OVERWRITE", false);
          boolean autoplay = intent.getBooleanExtra("com.EldeFen.tiktokakimilaku.extra.AUTOPLAY", false);
          this.download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.EldeFen.tiktokakimilaku.AudioCache.action.DELETE")) {
          this.delete(intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.FROM_URI"));
        }
      }
    }

    // If the process is killed the system does not recreate the service just to redeliver these
    // commands.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The binder wraps this instance, so bound clients can call download, delete and the
    // CacheStore methods directly.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind, rather than onBind, when clients bind again
    // after all have unbound.
    return true;
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first, so no late reply can change state during shutdown; results
    // of the final save below are therefore never heard.
    if (this.downloaderReceiver != null) {
      this.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }

    if (this.saverReceiver != null) {
      this.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.saving = false;
      // Clearing savingFileName lets the final saveCache below go ahead even if a save of the same
      // file is still running.
      this.savingFileName = "";
    }

    if (this.loaderReceiver != null) {
      this.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loading = false;
      this.loadingFileName = "";
    }

    // The map is put into the saver's intent before cache is nulled; if no load ever finished,
    // lastLoadedFile is empty and nothing is saved.
    this.saveCache(this.lastLoadedFile);
    if (this.cache != null) {
      // Detaching the relay stops later changes on the old map from broadcasting through a
      // destroyed service.
      this.cache.setListener(null);
    }

    this.cache = null;
  }

  /**
   * Skips an empty name, a null cache and a second save of the name already being saved. A save
   * under a different name starts anyway and takes over savingFileName. For example, while "a.dat"
   * is saving, saveCache("b.dat") sets savingFileName to "b.dat", so a later SAVED reply for
   * "a.dat" is ignored. The cast requires cache to be an AudioCacheMap, which is what travels as
   * the parcelable extra.
   */
  final void saveCache(String fileName) {
    if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.savingFileName)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      intent.putExtra("com.EldeFen.tiktokakimilaku.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
      intent.putExtra("com.EldeFen.tiktokakimilaku.extra.FILENAME", fileName);
      this.saving = true;
      this.savingFileName = fileName;
      this.startService(intent);
    }

  }

  final void loadCache(String fileName) {
    // Any running save parks the request, replacing an earlier parked one; the request is retried
    // from the saver receiver once saving becomes false.
    if (this.saving && fileName != null && fileName.length() > 0) {
      this.pendingLoadFile = fileName;
      return;
    }
    // A second request for the name already loading is dropped, but a different name starts
    // another load and takes over loadingFileName. The pending entry is cleared only when it is
    // the file being started.
    if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFileName)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.EldeFen.tiktokakimilaku.extra.FILENAME", fileName);
      this.loading = true;
      this.loadingFileName = fileName;
      this.startService(intent);
      if (fileName.equals(this.pendingLoadFile)) {
        this.pendingLoadFile = "";
      }
    }

  }

  private final Handler handler;

  /**
   * Returns true when the file is served from the cache or a download is queued. It returns false
   * for a null or empty URI, a null cache, or no network when the file cannot be served from the
   * cache. With overwrite set, the cache check is skipped entirely. A cached entry whose file has
   * vanished from disk falls through and is downloaded again.
   */
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
    if (this.cache != null && fromUri != null && fromUri.length() > 0) {
      if (!overwrite && this.cache.isCached(fromUri)) {
        String path = this.cache.getPath(fromUri);
        File file = new File(path);
        if (file.exists()) {
          // Nothing is downloaded here: the entry goes back to READY, and ALREADY_IN_CACHE carries
          // the existing path and the caller's autoplay flag.
          this.cache.setStatus(fromUri, CacheItem.Status.READY);
          Intent intent = new Intent();
          intent.setAction("com.EldeFen.tiktokakimilaku.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.EldeFen.tiktokakimilaku.extra.FROM_URI", fromUri);
          intent.putExtra("com.EldeFen.tiktokakimilaku.extra.TO_PATH", path);
          intent.putExtra("com.EldeFen.tiktokakimilaku.extra.AUTOPLAY", autoplay);
          this.sendBroadcast(intent);
          return true;
        }
      }

      if (NetworkChecker.isAvailable()) {
        // QUEUED is set before the downloader starts, and DOWNLOADING arrives later through the
        // receiver. A fresh path is generated and stored in the map, then read back from the map
        // for TO_PATH, so the downloader gets whatever the map kept.
        this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
        File cacheDir = new File(this.cache.getCacheDirPath());
        cacheDir.mkdirs();
        String path = this.cache.generatePath(fromUri);
        this.cache.setPath(fromUri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.EldeFen.tiktokakimilaku.extra.FROM_URI", fromUri);
        intent.putExtra("com.EldeFen.tiktokakimilaku.extra.TO_PATH", this.cache.getPath(fromUri));
        intent.putExtra("com.EldeFen.tiktokakimilaku.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.EldeFen.tiktokakimilaku.extra.AUTOPLAY", autoplay);
        // The downloader is always sent OVERWRITE false, whatever this method's overwrite argument
        // was; that argument only decides whether the cache check above runs.
        intent.putExtra("com.EldeFen.tiktokakimilaku.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.EldeFen.tiktokakimilaku.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        this.startService(intent);
        return true;
      }
    }

    return false;
  }

  /**
   * Returns true once the URI is non-empty, cache is present, the network is available and the
   * entry is marked cached, even when the stored path is empty and nothing further happens. An
   * existing file is removed asynchronously by FileDeleter, and its outcome arrives in the
   * callback. A file already missing from disk is simply unmarked and set to READY at once, with
   * no DELETED broadcast.
   */
  public final boolean delete(String fromUri) {
    if (this.cache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable() && this.cache.isCached(fromUri)) {
      String path = this.cache.getPath(fromUri);
      if (path != null && path.length() > 0) {
        File file = new File(path);
        if (file.exists()) {
          FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public final void onResult(boolean deleted) {
              // Success goes through the service's own setters, which check cache for null because
              // the service may be destroyed before the delete finishes; DELETED then reports the
              // URI and the removed path. Failure sends ERROR with a message that includes the
              // path.
              if (deleted) {
                AudioCacheService.this.setCached(fromUri, false);
                AudioCacheService.this.setStatus(fromUri, CacheItem.Status.READY);
                AudioCacheService.this.broadcastDeleted(fromUri, path);
              } else {
                AudioCacheService.this.broadcastError(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
              }
            }
          });
          deleter.execute(path);
        } else {
          this.cache.setCached(fromUri, false);
          this.cache.setStatus(fromUri, CacheItem.Status.READY);
        }

      }

      return true;
    } else {
      return false;
    }
  }

  @Override
  public final String getCacheDirPath() {
    // The delegating methods return "", CacheItem.empty(), false or Status.NONE when cache is
    // null, and the setters do nothing in that case.
    return this.cache != null ? this.cache.getCacheDirPath() : "";
  }

  @Override
  public final CacheItem getItem(String fromUri) {
    return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
  }

  @Override
  public final boolean contains(String fromUri) {
    return this.cache != null && this.cache.contains(fromUri);
  }

  @Override
  public final boolean isCached(String fromUri) {
    return this.cache != null && this.cache.isCached(fromUri);
  }

  @Override
  public final void setCached(String fromUri, boolean cached) {
    if (this.cache != null) {
      this.cache.setCached(fromUri, cached);
    }

  }

  @Override
  public final void setProgress(String fromUri, int progress) {
    if (this.cache != null) {
      this.cache.setProgress(fromUri, progress);
    }

  }

  @Override
  public final CacheItem.Status getStatus(String fromUri) {
    return this.cache != null ? this.cache.getStatus(fromUri) : CacheItem.Status.NONE;
  }

  @Override
  public final void setStatus(String fromUri, CacheItem.Status status) {
    if (this.cache != null) {
      this.cache.setStatus(fromUri, status);
    }

  }

  @Override
  public final void setProgressStatus(String fromUri, int progress, CacheItem.Status status) {
    if (this.cache != null) {
      this.cache.setProgressStatus(fromUri, progress, status);
    }

  }

  @Override
  public final void setPath(String fromUri, String path) {
    if (this.cache != null) {
      this.cache.setPath(fromUri, path);
    }

  }

  @Override
  public final String getPath(String fromUri) {
    return this.cache != null ? this.cache.getPath(fromUri) : "";
  }

  @Override
  public final String getTempPath(String fromUri) {
    return this.cache != null ? this.cache.getTempPath(fromUri) : "";
  }

  @Override
  public final String generatePath(String fromUri) {
    return this.cache != null ? this.cache.generatePath(fromUri) : "";
  }

  @Override
  public final void setListener(CacheStore.CacheListener listener) {
    // Stores the external listener here instead of passing it to the map, whose own listener slot
    // holds the service's broadcast relay.
    this.listener = listener;
  }

  private void broadcastDeleted(String fromUri, String path) {
    Intent deleted = new Intent();
    deleted.setAction("com.EldeFen.tiktokakimilaku.AudioCache.broadcast.DELETED");
    deleted.addCategory(Intent.CATEGORY_DEFAULT);
    deleted.putExtra("com.EldeFen.tiktokakimilaku.extra.FROM_URI", fromUri);
    deleted.putExtra("com.EldeFen.tiktokakimilaku.extra.TO_PATH", path);
    this.sendBroadcast(deleted);
  }

  /**
   * The status travels as its enum constant name in a string extra, and despite the parameter
   * name, FILE carries the entry's URI.
   */
  final void broadcastStatus(String fileName, CacheItem.Status status) {
    Intent intent = new Intent();
    intent.setAction("com.EldeFen.tiktokakimilaku.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.EldeFen.tiktokakimilaku.extra.STATUS", status.name());
    intent.putExtra("com.EldeFen.tiktokakimilaku.extra.FILE", fileName);
    this.sendBroadcast(intent);
  }

  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.EldeFen.tiktokakimilaku.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.EldeFen.tiktokakimilaku.extra.FILENAME", fileName);
    this.sendBroadcast(intent);
  }

  /**
   * Generic form of the ERROR broadcast, with an empty FILE and no message. It is used for loader
   * and saver failures, and for downloader errors that arrive without a message.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.EldeFen.tiktokakimilaku.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.EldeFen.tiktokakimilaku.extra.FILE", "");
    this.sendBroadcast(intent);
  }

  void broadcastError(String fromUri, String errorMessage) {
    Intent error = new Intent();
    error.setAction("com.EldeFen.tiktokakimilaku.AudioCache.broadcast.ERROR");
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra("com.EldeFen.tiktokakimilaku.extra.ERROR_MESSAGE", errorMessage);
    error.putExtra("com.EldeFen.tiktokakimilaku.extra.FILE", fromUri);
    this.sendBroadcast(error);
  }

  /**
   * Reacts only to replies whose FILENAME matches loadingFileName, so replies from a load that has
   * since been replaced by another name are dropped.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.EldeFen.tiktokakimilaku.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String loadedName = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.FILENAME");
        if (loadedName != null && loadedName.equals(AudioCacheService.this.loadingFileName)) {
          // lastLoadedFile is recorded so that onDestroy saves back to the file just loaded, and
          // the received map replaces cache outright.
          AudioCacheService.this.lastLoadedFile = loadedName;
          AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("com.EldeFen.tiktokakimilaku.extra.AUDIO_CACHE");
          if (loadedName.equals(AudioCacheService.this.pendingLoadFile)) {
            AudioCacheService.this.pendingLoadFile = "";
          }

          // Only the previous map carried the relay listener, so it is attached again to the newly
          // loaded map.
          AudioCacheService.this.cache.setListener(new CacheStore.CacheListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheItem.Status status) {
              AudioCacheService.this.broadcastStatus(fileName, status);
              if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(fileName, status);
              }

            }
          });
          Intent loaded = new Intent();
          loaded.setAction("com.EldeFen.tiktokakimilaku.AudioCache.broadcast.LOADED");
          loaded.addCategory(Intent.CATEGORY_DEFAULT);
          loaded.putExtra("com.EldeFen.tiktokakimilaku.extra.FILENAME", loadedName);
          AudioCacheService.this.sendBroadcast(loaded);
          // The load state is cleared only after LOADED has been broadcast.
          AudioCacheService.this.loading = false;
          AudioCacheService.this.loadingFileName = "";
        }
      } else if ("com.EldeFen.tiktokakimilaku.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String cancelledName = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.FILENAME");
        if (cancelledName != null && cancelledName.equals(AudioCacheService.this.loadingFileName)) {
          AudioCacheService.this.broadcastCancelled(cancelledName);
          AudioCacheService.this.loading = false;
          AudioCacheService.this.loadingFileName = "";
        }
      } else if ("com.EldeFen.tiktokakimilaku.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String failedName = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.FILENAME");
        if (failedName != null && failedName.equals(AudioCacheService.this.loadingFileName)) {
          // Loader errors are reported with the generic ERROR, which does not include the file
          // name.
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loading = false;
          AudioCacheService.this.loadingFileName = "";
        }
      }

    }
  }

  /**
   * Each outcome ends the save and then starts any parked load. For example, loadCache("b.dat")
   * during a save of "a.dat" sets pendingLoadFile to "b.dat". The later SAVED reply for "a.dat"
   * sets saving to false first and then calls loadCache("b.dat"), so that load starts instead of
   * being parked again.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.EldeFen.tiktokakimilaku.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String savedName = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.FILENAME");
        if (savedName != null && savedName.equals(AudioCacheService.this.savingFileName)) {
          Intent saved = new Intent();
          saved.setAction("com.EldeFen.tiktokakimilaku.AudioCache.broadcast.SAVED");
          saved.addCategory(Intent.CATEGORY_DEFAULT);
          saved.putExtra("com.EldeFen.tiktokakimilaku.extra.FILENAME", savedName);
          AudioCacheService.this.sendBroadcast(saved);
          AudioCacheService.this.saving = false;
          AudioCacheService.this.savingFileName = "";
          if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFile);
            // Cleared again after loadCache, which also clears it when the load starts.
            AudioCacheService.this.pendingLoadFile = "";
          }
        }
      } else if ("com.EldeFen.tiktokakimilaku.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String cancelledName = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.FILENAME");
        if (cancelledName != null && cancelledName.equals(AudioCacheService.this.savingFileName)) {
          AudioCacheService.this.broadcastCancelled(cancelledName);
          AudioCacheService.this.saving = false;
          AudioCacheService.this.savingFileName = "";
          if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFile);
            AudioCacheService.this.pendingLoadFile = "";
          }
        }
      } else if ("com.EldeFen.tiktokakimilaku.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String failedName = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.FILENAME");
        if (failedName != null && failedName.equals(AudioCacheService.this.savingFileName)) {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.saving = false;
          AudioCacheService.this.savingFileName = "";
          if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFile);
            AudioCacheService.this.pendingLoadFile = "";
          }
        }
      }

    }
  }

  /**
   * Ignores downloader replies for URIs the map does not contain. DOWNLOADING is tested on its
   * own, before the chain that handles DOWNLOADED, CANCELLED and ERROR; any one action string
   * matches at most one branch. Status updates are written straight into the map, whose relay
   * listener broadcasts them.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String fromUri;
      if ("com.EldeFen.tiktokakimilaku.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        fromUri = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
          String toPath = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.TO_PATH");
          // TO_PATH is passed through from the downloader unchanged, so the DOWNLOADING broadcast
          // names the downloader's path, not one read from the map.
          AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
          Intent downloading = new Intent();
          downloading.setAction("com.EldeFen.tiktokakimilaku.AudioCache.broadcast.DOWNLOADING");
          downloading.addCategory(Intent.CATEGORY_DEFAULT);
          downloading.putExtra("com.EldeFen.tiktokakimilaku.extra.FROM_URI", fromUri);
          downloading.putExtra("com.EldeFen.tiktokakimilaku.extra.TO_PATH", toPath);
          AudioCacheService.this.sendBroadcast(downloading);
        }
      }

      if ("com.EldeFen.tiktokakimilaku.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        fromUri = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
          String toPath = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.TO_PATH");
          // The entry is marked cached before its status becomes DOWNLOADED, and the autoplay flag
          // is taken from the downloader's reply, not from the original request.
          AudioCacheService.this.cache.setCached(fromUri, true);
          AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
          boolean autoplay = intent.getBooleanExtra("com.EldeFen.tiktokakimilaku.extra.AUTOPLAY", false);
          Intent downloaded = new Intent();
          downloaded.setAction("com.EldeFen.tiktokakimilaku.AudioCache.broadcast.DOWNLOADED");
          downloaded.addCategory(Intent.CATEGORY_DEFAULT);
          downloaded.putExtra("com.EldeFen.tiktokakimilaku.extra.FROM_URI", fromUri);
          downloaded.putExtra("com.EldeFen.tiktokakimilaku.extra.TO_PATH", toPath);
          downloaded.putExtra("com.EldeFen.tiktokakimilaku.extra.AUTOPLAY", autoplay);
          AudioCacheService.this.sendBroadcast(downloaded);
        }
      } else if ("com.EldeFen.tiktokakimilaku.FileDownloader.broadcast.CANCELLED".equals(action)) {
        fromUri = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
          // Only the status is updated here; this receiver sends no dedicated CANCELLED broadcast
          // for downloads.
          AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
        }
      } else if ("com.EldeFen.tiktokakimilaku.FileDownloader.broadcast.ERROR".equals(action)) {
        fromUri = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
          // The ERROR status is stored before either error broadcast is sent.
          AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
          String errorMessage = intent.getStringExtra("com.EldeFen.tiktokakimilaku.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            // The URI goes in FILE and the downloader's message in ERROR_MESSAGE; an empty or
            // missing message falls back to the generic error with an empty FILE.
            AudioCacheService.this.broadcastError(fromUri, errorMessage);
          } else {
            AudioCacheService.this.broadcastError();
          }
        }

      }
    }
  }
}

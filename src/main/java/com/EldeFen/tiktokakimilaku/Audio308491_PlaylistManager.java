/*
 * Loads a cached playlist file, expands the current playlist from string-array resources, and
 * saves the current playlist to a private file, reporting each outcome by broadcast. Requests
 * arrive as intents with LOAD, EXPAND, SAVE or CANCEL actions, and onHandleIntent handles them one
 * at a time on a worker thread. CANCEL is also handled earlier in onStartCommand so it can stop a
 * loader or expander that is already running. The static current playlist is shared state: LOAD
 * and EXPAND set it on success, while EXPAND and SAVE read it, so it must be set before those
 * requests. Each status change goes through setStatus into shared preferences, where readStatus
 * and its helpers read it from other components.
 */
package com.EldeFen.tiktokakimilaku;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio308491_PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread in onHandleIntent and read by onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, and read from the main thread by onStartCommand and
	 * onDestroy so they can mark it cancelled.
	 */
	private volatile Playlist.Loader loader;
	/**
	 * Created per EXPAND request; onStartCommand and onDestroy cancel it from the main thread.
	 */
	private volatile Playlist.Expander expander;
	private static Playlist currentPlaylist;
	/**
	 * Set by a CANCEL request; LOAD checks it after loading and EXPAND checks it before expanding.
	 */
	private volatile boolean cancelled;
	
	public Audio308491_PlaylistManager() {
		super("Audio308491_PlaylistManager");
	}
	
	/**
	 * Callers must set this before sending EXPAND or SAVE, because those actions take their input
	 * only from here.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While status is SAVING the loader is left alone, so a save under way is not marked
	 * cancelled; a connecting or expanding expander is cancelled in either case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistManagerStatus.SAVING) {
			if (loader != null && (loader.state == Playlist.Loader.State.LOADING || loader.state == Playlist.Loader.State.SAVING)) {
				loader.state = Playlist.Loader.State.CANCELLED;	// try to stop file transfer
			}
		}
		if (expander != null && (expander.state == Playlist.Expander.State.CONNECTING || expander.state == Playlist.Expander.State.EXPANDING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a request still
	 * running in onHandleIntent; the CANCEL intent is still passed on and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Loader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();	// close service as soon as possible
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int filesResourceID = 0, titlesResourceID = 0, descriptionsResourceID = 0,
				trackTypesResourceID = 0;
		boolean saveAfterExpanding = false;
		Playlist expandedPlaylist;

		if (intent != null) {
			final String action = intent.getAction();
			// IntentService hands concurrent requests to onHandleIntent() one at a time
			if ("com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				// load playlist from local cache file
				final String filename = intent.getStringExtra("com.EldeFen.tiktokakimilaku.PlaylistManager.extra.FILENAME");
				// default to one day
				final long maxAgeMillisecs = intent.getLongExtra("com.EldeFen.tiktokakimilaku.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename sets ERROR_LOADING without touching any file.
				if (filename != null && ! "".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// check for cancel
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Cancellation takes precedence even when the file was read successfully.
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					// if not found (and no error thrown), cached copy must be missing or stale 
					} else if (playlist == null) {
						// A null playlist without cancellation means loadPlaylist set NOT_FOUND,
						// STALE or ERROR_LOADING, and the STATUS extra tells receivers which one.
						Intent i = new Intent();
						i.setAction("com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.EldeFen.tiktokakimilaku.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.EldeFen.tiktokakimilaku.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					} else {
						Intent i = new Intent();
						i.setAction("com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// set current playlist
						setCurrentPlaylist(playlist);
						i.putExtra("com.EldeFen.tiktokakimilaku.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// playlist has to be set by the calling activity/service
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistID = playlist.id;
					filesResourceID = intent.getIntExtra("com.EldeFen.tiktokakimilaku.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResourceID = intent.getIntExtra("com.EldeFen.tiktokakimilaku.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResourceID = intent.getIntExtra("com.EldeFen.tiktokakimilaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResourceID = intent.getIntExtra("com.EldeFen.tiktokakimilaku.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// filename used in error messages and intents
					final String filename = intent.getStringExtra("com.EldeFen.tiktokakimilaku.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so with the flag set the later
					// savePlaylist call rejects it and reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra("com.EldeFen.tiktokakimilaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Cancellation seen before expansion starts is reported here, and the status
					// check further down keeps it from being reported twice.
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.Expander(playlist.id, playlist.webDir);
							if (expander != null) {
								// The four arrays come from the resource ids passed as intent
								// extras and are handed to the expander in this order.
								final String[] files = res.getStringArray(filesResourceID);
								final String[] titles = res.getStringArray(titlesResourceID);
								final String[] descriptions = res.getStringArray(descriptionsResourceID);
								final String[] trackTypeStrings = res.getStringArray(trackTypesResourceID);
								// copy subdirectory and credentials from the playlist to the expander
								final Playlist.Expander playlistExpander = expander;
								// The expander is built only from the id and web directory, so
								// subdirectory and credentials must be copied before expand runs.
								playlistExpander.subdirectory = playlist.subdirectory;
								playlistExpander.passwordProtected = playlist.passwordProtected;
								playlistExpander.username = playlist.username;
								playlistExpander.password = playlist.password;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypeStrings).getPlaylist();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// Order matters: an early cancel, then a cancel during expansion, then a null
					// result, and only then success.
					if (status == PlaylistManagerStatus.CANCELLED_EXPANDING) {
						// seen before the expand started, and already reported above
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						setStatus(PlaylistManagerStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// set current playlist
							setCurrentPlaylist(expandedPlaylist);
							i.putExtra("com.EldeFen.tiktokakimilaku.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(i);
						}
						// save expanded playlist to cache
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager.action.SAVE".equals(action)) {
				// If no current playlist is set, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistManagerStatus.SAVING);
				final String filename = intent.getStringExtra("com.EldeFen.tiktokakimilaku.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel taken care of in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the file was read and is fresh; otherwise it returns null with
	 * status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader was
	 * cancelled. Example: with maxAge of one day (86400000 ms), a file saved two hours ago (age
	 * 7200000) is FRESH, while one saved 25 hours ago is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.Loader();
        if (loader != null) {
                try {
                		// Taken before the load, so the time spent reading the file does not count
                		// toward the cache age.
                		final long now = System.currentTimeMillis();
                		loader.load(this, filename);
                		if (!loader.isCancelled()	// check for operation cancelled flag
                				&& loader.state != Playlist.Loader.State.FAILED)	// check for failed file transfer
                		{
	                        // The age is negative when the saved time lies after the current
	                        // clock.
	                        final long age = (now - loader.savedAtMillis);	// cache age in milliseconds
                        	// If parameter maxAge is 0 or less, treat cached file as always fresh;
                        	// a negative age counts as stale
	                        if (maxAge <= 0 || (age >= 0L && age <= maxAge)) {
	                	        playlist = new Playlist(loader, this);
	                	        setStatus(PlaylistManagerStatus.FRESH);
	                        } else {
	                        	setStatus(PlaylistManagerStatus.STALE);
	                        }
                		} else if (loader.state == Playlist.Loader.State.FAILED) {
                			setStatus(PlaylistManagerStatus.ERROR_LOADING);
                		}
                } catch (FileNotFoundException fnfe) {
                	setStatus(PlaylistManagerStatus.NOT_FOUND);
                } catch (IOException e) {
                	e.printStackTrace();
                	setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
        }
		return playlist;
	}
	
	/**
	 * Replaces loader with a saver so that onDestroy sees the SAVING state. A write failure marks
	 * the saver FAILED and is rethrown, and the outer catch turns any IOException, including one
	 * from flush or close, into ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			loader = new Playlist.Loader(playlist);
			if (loader == null) {
				return;
			}
			try {
				final Playlist.Loader saver = loader;
				saver.state = Playlist.Loader.State.SAVING;
				DataOutputStream out = null;
				try {
					// MODE_PRIVATE writes the file into the app's private storage, replacing any
					// earlier file with that name.
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					saver.write(out);
					saver.state = Playlist.Loader.State.SAVED;
				} catch (IOException ie) {
					saver.state = Playlist.Loader.State.FAILED;
					throw ie;	// print stack trace below
				} finally {
					if (out != null) {
						// Flush runs inside try so the stream is closed even if flushing throws.
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}

				// Reached only after the write, flush and close have all succeeded.
				setStatus(PlaylistManagerStatus.SAVED);

				// send broadcast so listeners can update their status UI
				Intent i = new Intent();
				i.setAction("com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.EldeFen.tiktokakimilaku.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or any IOException during the
		// save.
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistManagerStatus stat) {
		this.status = stat;
		SharedPreferences pref = getSharedPreferences("com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", stat.name());
				editor.commit();	// commit synchronously so the status can be read at once
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; valueOf expects a stored string that is
	 * a PlaylistManagerStatus name.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences("com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager", MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			status = PlaylistManagerStatus.valueOf(pref.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}
        return status;
	}
	
	/**
	 * These helpers read the stored status rather than the field, so they work from any component
	 * that holds a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}

    /**
     * The STATUS extra carries the current field value, so callers must call setStatus before
     * this. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
    	// send broadcast reporting the current error status
    	Intent i = new Intent();
        i.setAction("com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.EldeFen.tiktokakimilaku.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	i.putExtra("com.EldeFen.tiktokakimilaku.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
                i.putExtra("com.EldeFen.tiktokakimilaku.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(i);
    }

}

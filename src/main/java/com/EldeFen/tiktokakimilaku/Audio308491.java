/*
 * Runs the main screen of the player. On create it registers one receiver for playlist-manager and
 * cache broadcasts, starts and binds AudioCacheService, and asks Audio308491_PlaylistManager to
 * load the playlist file. A PLAYLIST_NOT_LOADED answer makes it build a Playlist from settings and
 * resources and ask the manager to expand and save it, and a loaded or expanded playlist refills
 * the list. A tap asks the cache service to download the track with AUTOPLAY, and the answer
 * carrying TO_PATH starts playback. Track info runs a TrackInfoRequest off the UI thread behind
 * progress dialog 3 and ends in dialog 2 or an error toast, with requestingTrackInfo allowing one
 * request at a time.
 */
package com.EldeFen.tiktokakimilaku;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: lists the playlist's tracks, downloads and plays a tapped track, and from a
 * long press shows a track's info or deletes its cached file.
 */
public class Audio308491 extends Activity {

    /**
     * The manager both loads from this private file and saves the expanded playlist to it, so
     * after the first expansion later starts load it instead.
     */
    static final String PLAYLIST_FILE = "playlist.dat";
    /** Preferences holding the web_dir setting, whose default is R.string.web_dir. */
    static final String SETTINGS = "com.EldeFen.tiktokakimilaku.settings";
    /**
     * Intents are named prefix + "action." + name and broadcasts prefix + "broadcast." + name;
     * manager extras use MANAGER_EXTRA, and cache and download extras use EXTRA.
     */
    private static final String MANAGER = "com.EldeFen.tiktokakimilaku.Audio308491.PlaylistManager.";
    private static final String MANAGER_EXTRA = "com.EldeFen.tiktokakimilaku.PlaylistManager.extra.";
    private static final String CACHE = "com.EldeFen.tiktokakimilaku.AudioCache.";
    private static final String EXTRA = "com.EldeFen.tiktokakimilaku.extra.";

    /**
     * Set by TrackInfoResult.onStatus for statuses -3 and -1, and cleared when each new info
     * request starts.
     */
    String trackInfoError;
    /**
     * These info fields are filled by ShowTrackDetails or ShowTitleAndDescription and joined by
     * composeInfoText into infoText.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoGenre;
    String infoDescription;
    /**
     * Set just before showDialog(2) and cleared by that dialog's dismiss listener.
     */
    boolean showingTrackInfo;
    /**
     * Read only when onCreateDialog builds dialog 2, so new text shows only after resetInfoDialog
     * has removed the old dialog.
     */
    private String infoText = "";
    /**
     * Volatile because endTrackInfoRequest can clear it from the request's worker thread while the
     * UI thread tests it in onContextItemSelected.
     */
    private volatile boolean requestingTrackInfo;
    /**
     * Null until the bind to AudioCacheService connects and again after a disconnect;
     * TrackInfoRequest receives whatever it holds when the request starts.
     */
    CacheStore cacheStore;
    /**
     * At most one player exists: play releases the previous one, and onDestroy releases the last.
     */
    MediaPlayer player;
    /**
     * Kept parallel to adapter, so list position i is tracks.get(i); the click and context-menu
     * handlers index it by that position.
     */
    final List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * The binder is cast to ServiceBinder<AudioCacheService>, an unchecked generic cast, and the
     * service it returns is used as the CacheStore.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheStore = ((ServiceBinder<AudioCacheService>) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheStore = null;
        }
    };

    /**
     * Hands every matching broadcast to onBroadcast, which tells them apart by action.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        final ListView list = findViewById(R.id.tracks);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        // The tapped track is downloaded with AUTOPLAY set; the DOWNLOADED or ALREADY_IN_CACHE
        // broadcast that carries AUTOPLAY back triggers play.
        list.setOnItemClickListener((parent, view, position, id) ->
                startService(cacheIntent("DOWNLOAD", tracks.get(position)).putExtra(EXTRA + "AUTOPLAY", true)));
        registerForContextMenu(list);

        final IntentFilter filter = new IntentFilter();
        // Manager and cache share the ERROR name but differ in prefix, so both are registered and
        // onBroadcast checks the full action.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From Android 13 a runtime receiver can be registered as not exported, so broadcasts from
        // other apps don't reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        // START and LOAD_CACHE are queued before the bind, and the playlist load is asked for
        // last; cacheStore arrives later through the connection.
        startService(new Intent(CACHE + "action.START", null, this, AudioCacheService.class));
        startService(new Intent(CACHE + "action.LOAD_CACHE", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(managerIntent("LOAD").putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // A load or expansion still running is asked to cancel before the receiver is
        // unregistered.
        if (Audio308491_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(managerIntent("CANCEL"));
        }
        unbindService(connection);
        unregisterReceiver(receiver);
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    private Intent managerIntent(String action) {
        return new Intent(MANAGER + "action." + action, null, this, Audio308491_PlaylistManager.class);
    }

    /**
     * The cache service identifies a track only by its URL in FROM_URI.
     */
    private Intent cacheIntent(String action, AudioItem item) {
        return new Intent(CACHE + "action." + action, null, this, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", item.url);
    }

    /**
     * Every cache broadcast other than ERROR, that is DOWNLOADED or ALREADY_IN_CACHE, falls to the
     * last branch and plays only when AUTOPLAY is true.
     */
    void onBroadcast(Intent intent) {
        final String action = intent.getAction();
        if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
            // When web_dir has never been saved, the R.string.web_dir resource is used.
            final String webDir = getSharedPreferences(SETTINGS, MODE_PRIVATE).getString("web_dir", getString(R.string.web_dir));
            Audio308491_PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), webDir));
            // The four resource arrays are expanded into tracks and, with SAVE_AFTER_EXPANDING,
            // written to PLAYLIST_FILE.
            startService(managerIntent("EXPAND")
                    .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.track_files)
                    .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.track_titles)
                    .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                    .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                    .putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE)
                    .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
        } else if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action) || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
            final Playlist playlist = Audio308491_PlaylistManager.getCurrentPlaylist();
            // Both lists are rebuilt from scratch so their positions stay aligned; a null playlist
            // leaves the list empty.
            tracks.clear();
            adapter.clear();
            if (playlist != null) {
                tracks.addAll(playlist.tracks);
                for (AudioItem item : tracks) {
                    adapter.add(item.title);
                }
            }
        } else if ((MANAGER + "broadcast.ERROR").equals(action)) {
            Toast.makeText(this, intent.getStringExtra(MANAGER_EXTRA + "STATUS"), Toast.LENGTH_LONG).show();
        } else if ((CACHE + "broadcast.ERROR").equals(action)) {
            final String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            // A cache error without a message shows nothing.
            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else if (intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)) {
            play(intent.getStringExtra(EXTRA + "TO_PATH"));
        }
    }

    /**
     * Prepares synchronously on the UI thread; on IOException the new player stays assigned but
     * unstarted, and a toast names the path.
     */
    private void play(String path) {
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.unable_to_play, path), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Each item id reuses its string resource id, which onContextItemSelected compares
        // against.
        menu.add(0, R.string.track_info, 0, R.string.track_info);
        menu.add(0, R.string.delete, 0, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The long-pressed row's position indexes tracks, which matches the adapter.
        final AudioItem item = tracks.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        if (menuItem.getItemId() == R.string.delete) {
            startService(cacheIntent("DELETE", item));
        } else if (!requestingTrackInfo) {
            requestingTrackInfo = true;
            trackInfoError = null;
            // Progress dialog 3 appears before the request starts, and every outcome removes it
            // again.
            showDialog(3);
            // The callback is bound to this item, so the answer is shown for the track that was
            // asked about.
            new TrackInfoRequest(cacheStore, item, new TrackInfoResult(this, item)).start();
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity keeps a dialog once it is built, so dialog 2 keeps the infoText it was
        // built with until removeDialog(2).
        if (id == 2) {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        } else if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loading));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Called from the request's worker thread with what it read of the track.
     */
    static void handleTrackInfo(Audio308491 activity, AudioItem item, TrackInfo trackInfo) {
        // A null result ends the request at once and shows the error toast on the UI thread. An
        // untagged result shows only title and description, and a tagged one reads details into
        // ShowTrackDetails.
        if (trackInfo == null) {
            endTrackInfoRequest(activity);
            activity.runOnUiThread(new ShowTrackInfoError(activity));
        } else if (!trackInfo.hasTag()) {
            activity.runOnUiThread(new ShowTitleAndDescription(activity, item));
        } else {
            trackInfo.readDetails(new ShowTrackDetails(activity, item));
        }
    }

    /**
     * The track-info request has ended, so a new one may start.
     */
    static void endTrackInfoRequest(Audio308491 activity) {
        activity.requestingTrackInfo = false;
    }

    /**
     * Composes the text of dialog 2, one line per non-empty info field.
     */
    static void composeInfoText(Audio308491 activity) {
        // Each filled field adds one formatted line: with only title and description filled the
        // text is two lines, and trim drops the final newline.
        final StringBuilder text = new StringBuilder();
        activity.appendInfo(text, R.string.info_title, activity.infoTitle);
        activity.appendInfo(text, R.string.info_artist, activity.infoArtist);
        activity.appendInfo(text, R.string.info_album, activity.infoAlbum);
        activity.appendInfo(text, R.string.info_year, activity.infoYear);
        activity.appendInfo(text, R.string.info_genre, activity.infoGenre);
        activity.appendInfo(text, R.string.info_description, activity.infoDescription);
        activity.infoText = text.toString().trim();
    }

    /**
     * Drops dialog 2 so that showDialog(2) builds it again with the new text.
     */
    static void resetInfoDialog(Audio308491 activity) {
        activity.removeDialog(2);
    }

    /**
     * Null or empty values add no line, so blanked fields vanish from the dialog.
     */
    private void appendInfo(StringBuilder text, int label, String value) {
        if (value != null && !value.isEmpty()) {
            text.append(getString(label, value)).append('\n');
        }
    }

    /**
     * Holds the activity and the requested item, and passes TrackInfoRequest's answers on to
     * handleTrackInfo and trackInfoError.
     */
    static final class TrackInfoResult
        implements TrackInfoRequest.Callback
    {

        final Audio308491 audio;
        final AudioItem item;

        TrackInfoResult(Audio308491 activity, AudioItem audioItem)
        {
            audio = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // The result is passed on together with the item that was requested.
            Audio308491.handleTrackInfo(audio, item, trackInfo);
        }

        @Override
        public final void onStatus(String message, int status)
        {
            // Only statuses -3 and -1 record the message; other statuses are ignored.
            if (status == -3 || status == -1)
            {
                audio.trackInfoError = message;
            }
        }
    }

    /**
     * Fills the info fields from the details the TrackInfo read and shows them in dialog 2.
     */
    static final class ShowTrackDetails
        implements TrackDetailsCallback
    {

        final Audio308491 audio;
        final AudioItem item;

        ShowTrackDetails(Audio308491 activity, AudioItem audioItem)
        {
            audio = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackDetails(TrackDetails details)
        {
            // Dialog 3 is dismissed before dialog 2 is shown.
            audio.removeDialog(3);
            Audio308491.endTrackInfoRequest(audio);
            audio.infoTitle = item.title;
            // Without details, artist, album and year are blanked so values from an earlier track
            // don't show.
            if (details != null)
            {
                audio.infoArtist = details.artist;
                audio.infoAlbum = details.album;
                audio.infoYear = details.year;
            } else
            {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoYear = "";
            }
            // Genre is always cleared, and the description always comes from the item.
            audio.infoGenre = "";
            audio.infoDescription = item.description;
            Audio308491.composeInfoText(audio);
            audio.showingTrackInfo = true;
            // Dialog 2 is removed before showDialog(2) so onCreateDialog builds it again with the
            // text just composed.
            Audio308491.resetInfoDialog(audio);
            audio.showDialog(2);
        }
    }

    /**
     * Runs on the UI thread when the track's info has no tag.
     */
    static final class ShowTitleAndDescription
        implements Runnable
    {

        final Audio308491 audio;
        final AudioItem item;

        ShowTitleAndDescription(Audio308491 activity, AudioItem audioItem)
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
            Audio308491.endTrackInfoRequest(audio);
            Audio308491.resetInfoDialog(audio);
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
            audio.infoGenre = "";
            audio.infoDescription = item.description;
            Audio308491.composeInfoText(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Runs on the UI thread after handleTrackInfo has already cleared requestingTrackInfo, so the
     * next long press may start a new request.
     */
    static final class ShowTrackInfoError
        implements Runnable
    {

        final Audio308491 audio;

        ShowTrackInfoError(Audio308491 activity)
        {
            audio = activity;
        }

        @Override
        public final void run()
        {
            // Dialog 3 is dismissed, then a long toast is shown.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand before they are queued.
 * Each step writes a PlaylistStatus both to the status field and, synchronously, to a private
 * SharedPreferences file, so the static readStatus helpers can report progress to other components
 * without binding to the service. Results go out as local broadcasts. A successful load or expand
 * replaces the static currentPlaylist, which a later expand builds on and a save writes out.
 * Cancellation is shared through volatile fields: the cancelled flag and the active loader and
 * expander.
 */
package com.bririvia.djtemolla;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582894085_e4cec4755d_PlaylistManager extends IntentService {


    public static final String ACTION_LOAD = "com.bririvia.djtemolla.Audioplayer_1582894085_e4cec4755d.PlaylistManager.action.LOAD";//take intent for filename, load from disk
    public static final String ACTION_EXPAND = "com.bririvia.djtemolla.Audioplayer_1582894085_e4cec4755d.PlaylistManager.action.EXPAND";//take intent for arrays, expand current playlist object
    public static final String ACTION_SAVE = "com.bririvia.djtemolla.Audioplayer_1582894085_e4cec4755d.PlaylistManager.action.SAVE";//take intent for filename, save current playlist object to disk
    public static final String ACTION_CANCEL = "com.bririvia.djtemolla.Audioplayer_1582894085_e4cec4755d.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.bririvia.djtemolla.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bririvia.djtemolla.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.bririvia.djtemolla.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bririvia.djtemolla.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bririvia.djtemolla.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bririvia.djtemolla.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bririvia.djtemolla.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.bririvia.djtemolla.Audioplayer_1582894085_e4cec4755d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.bririvia.djtemolla.Audioplayer_1582894085_e4cec4755d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bririvia.djtemolla.Audioplayer_1582894085_e4cec4755d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bririvia.djtemolla.Audioplayer_1582894085_e4cec4755d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.bririvia.djtemolla.Audioplayer_1582894085_e4cec4755d.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = "com.bririvia.djtemolla.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.bririvia.djtemolla.PlaylistManager.extra.STATUS";

    private static final String SHARED_PREFERENCE_FILE = "com.bririvia.djtemolla.Audioplayer_1582894085_e4cec4755d.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Shared by every instance of the service and by the static accessors; replaced only after a
     * successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy cancel the loader and expander on the main
     * thread while onHandleIntent may be using them on the worker thread; savePlaylist also stores
     * its saving loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status written by updateStatus; error and not-loaded broadcasts
     * read it for their EXTRA_STATUS value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //builds an intent that loads the given playlist file, without a staleness limit
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582894085_e4cec4755d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, whereas an intent without
        // this extra would get the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only if the read was neither cancelled nor failed and the file is fresh
     * enough. Any other outcome returns null, recording STALE, NOT_FOUND or ERROR_LOADING, or
     * leaving the status unchanged when the load was only cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before the read, so the time spent loading does not count toward the
                // file's age.
                long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancel already received stops the load before the file is read.
                if (!cancelled && !loader.isCancelled() && !loader.hasFailed()) {
                    //then check staleness
                    long age = currentTimeMillis - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 (one day) and a timestamp 90000000 ms
                    // before the start, age exceeds the limit and the file is stale; a timestamp
                    // after the start gives a negative age, which is stale too.
                    if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {//no age limit, or staleness test passes
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // The audio service learns of the playlist here, before onHandleIntent
                        // sets currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {//stale=older than max age.
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context; with no
     * stored key it returns UNKNOWN. putStatus always stores an enum name, which valueOf turns
     * back into the constant, and nothing clears it when the service stops.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, (PlaylistStatus.UNKNOWN.name())));
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefix() {
        return SHARED_PREFERENCE_FILE + ".";
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the playlist is written through a PlaylistLoader that wraps it, and
     * SAVED or ERROR_SAVING is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Keeping it in the loader field lets onDestroy see it, and onDestroy leaves the loader
        // alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after updateStatus
                // returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell which operation failed and how, for
     * example ERROR_SAVING or CANCELLED_EXPANDING; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1582894085_e4cec4755d_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1582894085_e4cec4755d_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here; every broadcast method depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for each start request before IntentService queues it, so a cancel
     * reaches work already running instead of waiting behind it. The cancel intent still goes to
     * super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //if called with cancel intent
            if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_CANCEL.equals(action)) {
                    cancelled = true;
                    if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if (expander != null) {
                        expander.cancel();
                    }
                    // Stopping the service leads to onDestroy, which cancels again whatever loader
                    // or expander is still active.
                    stopSelf();
                }
            }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels an active load or expansion when the service is destroyed; a loader is not marked
     * cancelled while status is SAVING, so a save in progress is not interrupted this way.
     */
    @Override
    public void onDestroy() {
        //cancel the loading or expanding work if still active
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isStarted() || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one intent at a time on the worker thread and dispatches on its action. The load and
     * save branches send exactly one result broadcast. The expand branch sends one broadcast on
     * failure or cancellation, and on success an expanded broadcast that may be followed by a
     * saved or error broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
                if (intent != null) {
                    final String action = intent.getAction();
                    if (ACTION_LOAD.equals(action)) {
                        updateStatus(PlaylistStatus.LOADING);

                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A missing extra means a one-day limit of 86400000 ms; loadIntent always
                        // passes 0, which means no limit.
                        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                        if ((filename != null) && !"".equals(filename)) {
                            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                            // A cancel seen after the read takes priority over its result: even a
                            // loaded playlist is dropped, and CANCELLED_LOADING replaces whatever
                            // status loadPlaylist wrote.
                            if (!cancelled && !((loader != null) && loader.isCancelled()) && !((expander != null) && expander.isCancelled())) {
                                if (playlist != null) {
                                    if (playlist != null) {
                                        Intent intent1 = new Intent();
                                        intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                        currentPlaylist = playlist;
                                        intent1.putExtra(EXTRA_FILENAME, filename);
                                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                        localBroadcastManager.sendBroadcast(intent1);
                                    }
                                } else {
                                    Intent intent1 = new Intent();
                                    intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                    // status still holds loadPlaylist's reason here, such as
                                    // STALE, NOT_FOUND or ERROR_LOADING, so receivers learn why
                                    // nothing was loaded.
                                    intent1.putExtra(EXTRA_STATUS, status.name());
                                    intent1.putExtra(EXTRA_FILENAME, filename);
                                    localBroadcastManager.sendBroadcast(intent1);
                                }
                                return;
                            }
                            //loading was stopped before completion
                            updateStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                            return;
                        }
                        // Reached only for a null or empty filename.
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                        return;//error
                    }

                    if (ACTION_EXPAND.equals(action)) {
                        updateStatus(PlaylistStatus.EXPANDING);
                        // Expanding builds on the current playlist, so a load must have succeeded
                        // first; without one the request ends with ERROR_EXPANDING and an error
                        // broadcast carrying neither filename nor id.
                        Playlist current = currentPlaylist;
                        String id = null;
                        if (current != null) {
                            id = current.id;
                        }
                        else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, null);
                            return;
                        }

                        // Each id defaults to 0 when its extra is absent, and all four must name
                        // string-array resources for the getStringArray calls below to succeed.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving needs the flag and a filename other than the empty string; a null
                        // filename still passes this test, and savePlaylist then reports
                        // ERROR_SAVING after the expanded broadcast.
                        boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        Playlist playlist = null;
                        // A cancel received before this point stops the request before any
                        // resources are read.
                        if (cancelled) {
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, current.id);
                            return;
                        }
                        else if (current == null) {
                            playlist = null;
                        } else {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The new expander starts from the current playlist's id and name,
                                // and the metadata copied below comes from the same playlist.
                                expander = new Playlist.PlaylistExpander(current.id, current.name);

                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    //copy the current playlist's settings to the expander
                                    expander.title = current.title;
                                    expander.description = current.description;
                                    expander.author = current.author;
                                    expander.artwork = current.artwork;

                                    playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                                }
                            }
                        }
                        // A cancel that reaches the expander during expand() discards the result,
                        // even when a playlist was produced.
                        if ((expander != null) && expander.isCancelled()) {
                            //expanding was stopped before completion
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, id);
                            return;
                        }
                        if (playlist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // The audio service hears of the expanded playlist before the
                            // broadcast goes out and before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(intent1);
                            }
                            // The save runs on this same worker thread, so the next queued request
                            // waits until it finishes.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                        return;
                    }

                    if (ACTION_SAVE.equals(action)) {
                        // Marks SAVING before savePlaylist checks its input; a null
                        // currentPlaylist or an empty filename then overwrites it with
                        // ERROR_SAVING.
                        updateStatus(PlaylistStatus.SAVING);
                        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                        return;
                    }

                    //cancelling is handled in onStartCommand
                    if (ACTION_CANCEL.equals(action)) {
                    }
                }
    }
}

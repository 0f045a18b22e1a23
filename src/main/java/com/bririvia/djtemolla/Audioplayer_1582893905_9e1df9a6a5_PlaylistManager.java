/*
 * Loads, expands and saves a Playlist on the IntentService worker thread in response to LOAD,
 * EXPAND and SAVE intents, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in the status field and in private SharedPreferences. That lets the static
 * helpers such as getStatus and isLoadingOrExpanding read progress from any context without a
 * service instance. The static currentPlaylist is shared state: a successful load or expand
 * replaces it, while EXPAND and SAVE read it, so EXPAND needs a prior load or a setCurrentPlaylist
 * call. CANCEL is caught in onStartCommand, which raises the cancel flags on the loader and
 * expander and stops the service; the worker checks those flags after each load or expand.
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

public class Audioplayer_1582893905_9e1df9a6a5_PlaylistManager extends IntentService {

  private static final String ACTION_LOAD = "com.bririvia.djtemolla.Audioplayer_1582893905_9e1df9a6a5.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.bririvia.djtemolla.Audioplayer_1582893905_9e1df9a6a5.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.bririvia.djtemolla.Audioplayer_1582893905_9e1df9a6a5.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.bririvia.djtemolla.Audioplayer_1582893905_9e1df9a6a5.PlaylistManager.action.CANCEL";

  private static final String ACTION_PLAYLIST_LOADED = "com.bririvia.djtemolla.Audioplayer_1582893905_9e1df9a6a5.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.bririvia.djtemolla.Audioplayer_1582893905_9e1df9a6a5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.bririvia.djtemolla.Audioplayer_1582893905_9e1df9a6a5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = "com.bririvia.djtemolla.Audioplayer_1582893905_9e1df9a6a5.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = "com.bririvia.djtemolla.Audioplayer_1582893905_9e1df9a6a5.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.bririvia.djtemolla.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.bririvia.djtemolla.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_FILES_RES_ID = "com.bririvia.djtemolla.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.bririvia.djtemolla.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bririvia.djtemolla.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bririvia.djtemolla.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bririvia.djtemolla.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = "com.bririvia.djtemolla.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.bririvia.djtemolla.PlaylistManager.extra.STATUS";

  private static final String ACTION_PREFIX = "com.bririvia.djtemolla.Audioplayer_1582893905_9e1df9a6a5.PlaylistManager.";
  private static final String PREFS_NAME = "com.bririvia.djtemolla.Audioplayer_1582893905_9e1df9a6a5.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";

  /**
   * Static, so it outlives any single service instance and callers can read it through
   * getCurrentPlaylist without binding; it holds the last playlist that was loaded, expanded or
   * set.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy read or change shared state on the main thread
   * while onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set only by a CANCEL intent in onStartCommand and read by the worker between steps.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1582893905_9e1df9a6a5_PlaylistManager() {
    super("Audioplayer_1582893905_9e1df9a6a5_PlaylistManager");
  }

  /**
   * Passes a max age of 0, which turns off the staleness check in loadPlaylist; the one-day
   * default in onHandleIntent applies only when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent =
        new Intent(ACTION_LOAD, null, context, Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null whenever the playlist is stale, missing, failed or cancelled; only a fresh result
   * is handed to AudioService.onPlaylistLoaded. On a cancel no status is set here, and
   * onHandleIntent sets CANCELLED_LOADING instead.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before the load, so the file's timestamp is measured against the time the load
        // started.
        long now = System.currentTimeMillis();

        loader.load(this, filename);
        // A cancel already received stops the load before the file is read.
        if (!cancelled && !loader.isCancelled() && !loader.hasFailed()) {
          // A positive max age rejects files that are older than it or dated in the future
          long age = now - loader.timestamp;
          // Example: with a max age of 86,400,000 ms and a file stamped 90,000,000 ms before now,
          // the age exceeds the limit, so the status becomes STALE and null is returned.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; stored values come only from putStatus,
   * which writes enum names, so valueOf maps them back.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences sharedPreferences =
        contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      if (sharedPreferences.contains(STATUS_KEY)) {
        result =
            PlaylistStatus.valueOf(
                sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return result;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Lets a caller seed the playlist that a later EXPAND or SAVE works on without loading it from a
   * file.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast that
   * carries no filename when it is null.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);

      // Replaces the loader field with a saving loader; onDestroy skips cancelling the loader
      // while the status is SAVING, so a save that is under way is left to finish.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Updates the in-memory field first, then the persisted copy, so broadcastError can read the new
   * status from the field.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    putStatus(STATUS_KEY, newStatus);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences sharedPreferences =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so getStatus in other components sees the new value before
        // the broadcast that follows it is sent.
        editor.commit();
      }
    }
  }

  /**
   * Carries the status that was just set, so receivers can tell the failure kinds apart; the
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status rather than the field, so they work from any
   * ContextWrapper even when no service instance exists.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this manager, and onCreate runs before any onStartCommand or
    // onHandleIntent call.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stops an active load or expand when the service is torn down, but leaves a save alone.
    if (status != PlaylistStatus.SAVING
        && loader != null
        && (loader.isStarted() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isStarted())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before the filename check, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, when the intent carries no max
        // age.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // A cancel flag on the service, the loader or the expander turns the outcome into
          // CANCELLED_LOADING, even if a playlist was read.
          if (cancelled
              || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent newIntent = new Intent();
              newIntent.setAction(ACTION_PLAYLIST_LOADED);
              newIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Replaced before the broadcast, so receivers that call getCurrentPlaylist get the
              // new playlist.
              currentPlaylist = playlist;

              newIntent.putExtra(EXTRA_FILENAME, filename);
              newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(newIntent);
            }
          } else {
            // The status extra tells receivers why nothing was loaded, for example STALE,
            // NOT_FOUND or ERROR_LOADING.
            Intent newIntent = new Intent();
            newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra(EXTRA_STATUS, status.name());
            newIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(newIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        Playlist playlist;

        setStatus(PlaylistStatus.EXPANDING);

        // Expansion works on the shared playlist; when it is null, the final else reports
        // ERROR_EXPANDING with no playlist id.
        playlist = currentPlaylist;

        if (playlist != null) {
          String playlistId = playlist.id;

          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off saving after the expand; a null filename still reads the
          // flag, and savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding =
              "".equals(filename)
                  ? false
                  : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist expandedPlaylist;
          // A cancel received before the expand starts returns at once, without building an
          // expander.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            expandedPlaylist = null;
            if (playlist != null) {
              Resources resources = getResources();

              if (resources != null) {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                if (expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);

                  // The expander is built from only the id and name, so the remaining metadata is
                  // copied over from the source playlist.
                  expander.title = playlist.title;
                  expander.description = playlist.description;
                  expander.author = playlist.author;
                  expander.artwork = playlist.artwork;

                  expandedPlaylist =
                      expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                }
              }
            }
          }

          // A cancel arriving during expand wins over a built result, and the expanded playlist
          // is then dropped.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            // The status is set and AudioService is notified before the broadcast; a save that
            // follows then moves the status on to SAVING and then SAVED or ERROR_SAVING, with its
            // own broadcast.
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {

              Intent newIntent = new Intent();
              newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              newIntent.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = expandedPlaylist;

              newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(newIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist may replace this with ERROR_SAVING at once if there is no current playlist
        // or no filename.
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(
            currentPlaylist,
            intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Handled here because onStartCommand runs on the main thread right away, whereas
    // onHandleIntent would queue the cancel behind the running work. The intent is still passed to
    // super, and it is a no-op when it reaches onHandleIntent.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}

/*
 * Runs playlist work on the IntentService worker thread. A load, expand or save intent sets a
 * status, does its work through Playlist's loader or expander, and answers with a local broadcast
 * carrying the status, the file name or the playlist id. A cancel intent is caught in
 * onStartCommand on the main thread, where it sets the cancelled flag and cancels the active
 * loader or expander, so the running onHandleIntent sees it afterward. Each status change is also
 * written to shared preferences, and the static isBusy helpers read it from there. The loaded or
 * expanded playlist is kept in a static field, which an expand or save intent needs to be filled
 * first.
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

/*
 * Loads, expands and saves playlists in a background thread and reports
 * the results through local broadcasts.
 */
public class Audioplayer_1582894000_22037c0460_PlaylistManager extends IntentService {
	/**
	 * Volatile because it is written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread; replaced by each load and each save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created for each expand and cancelled from the main thread by a cancel intent or by
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value last written to preferences; broadcastError and the not-loaded reply send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never cleared in this class, so later intents handled by the same
	 * instance also see it as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist survives between the load intent and a later expand or save intent,
	 * and other classes can read it.
	 */
	private static Playlist currentPlaylist;

	static final String PLAYLIST_MANAGER = "Audioplayer_1582894000_22037c0460_PlaylistManager";
	static final String PREFS_NAME = "com.bririvia.djtemolla.Audioplayer_1582894000_22037c0460.PlaylistManager";
	static final String STATUS = "STATUS";

	static final String ACTION_LOAD = "com.bririvia.djtemolla.Audioplayer_1582894000_22037c0460.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.bririvia.djtemolla.Audioplayer_1582894000_22037c0460.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.bririvia.djtemolla.Audioplayer_1582894000_22037c0460.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.bririvia.djtemolla.Audioplayer_1582894000_22037c0460.PlaylistManager.action.CANCEL";

	static final String PLAYLIST_LOADED = "com.bririvia.djtemolla.Audioplayer_1582894000_22037c0460.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = "com.bririvia.djtemolla.Audioplayer_1582894000_22037c0460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = "com.bririvia.djtemolla.Audioplayer_1582894000_22037c0460.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = "com.bririvia.djtemolla.Audioplayer_1582894000_22037c0460.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_ERROR = "com.bririvia.djtemolla.Audioplayer_1582894000_22037c0460.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.bririvia.djtemolla.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.bririvia.djtemolla.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.bririvia.djtemolla.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.bririvia.djtemolla.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.bririvia.djtemolla.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.bririvia.djtemolla.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bririvia.djtemolla.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.bririvia.djtemolla.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bririvia.djtemolla.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 * 1000; the max age used when a load intent carries no max-age extra.
	 */
	static final long MILLISECONDS_PER_DAY = 86400000L;

	public Audioplayer_1582894000_22037c0460_PlaylistManager() {
		super(PLAYLIST_MANAGER);
	}

	/**
	 * Sends a max age of 0, which loadPlaylist treats as no age limit, so the file loads however
	 * old it is.
	 */
	static Intent loadIntent(Context context, String pathName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582894000_22037c0460_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pathName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Keeps the field and the stored copy in step; putStatus uses commit, so the write is finished
	 * before the next step runs on this thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;		
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			retVal = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));			
		}
		return retVal;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the object writing the file, so it is left running;
		// otherwise an active loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isStarted() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // stop loader asynch processing
			}
		}
		if (expander != null && (expander.isStarted() || expander.isRunning()) ) {
			expander.cancel(); // stop expander asynch processing
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String pathName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives a one-day limit; loadIntent always sends 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
				// Load a playlist from the named file
				if (pathName == null || "".equals(pathName)) {
					setStatus(PlaylistStatus.ERROR_LOADING); 
					broadcastError(pathName, null);
				} else {
					playlist = loadPlaylist(pathName, maxAgeMillis);
					// Any cancellation, from the flag or from either worker, takes precedence over
					// a result, so a playlist loaded just before the cancel is not reported as
					// loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(pathName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent reply = new Intent();
							reply.setAction(PLAYLIST_LOADED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers of PLAYLIST_LOADED can
							// read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							reply.putExtra(EXTRA_FILENAME, pathName);
							reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(reply);
						}
					} else {
						// Reached for stale, missing or failed files; the status extra tells
						// receivers which case it was, e.g. STALE when the file is older than the
						// max age.
						final Intent reply = new Intent();
						reply.setAction(PLAYLIST_NOT_LOADED);
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						reply.putExtra(EXTRA_STATUS, status.name());
						reply.putExtra(EXTRA_FILENAME, pathName);
						broadcastManager.sendBroadcast(reply);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist = currentPlaylist; // must have been previously loaded 
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = loadedPlaylist.id;  
					// A missing resource id extra becomes 0, which is never a valid resource id,
					// so getStringArray would throw Resources.NotFoundException.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs both the flag and a file name that is not empty; a null name passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts skips the resource reads and
					// returns right after the error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Copies the loaded playlist's id, name and metadata, so the expanded
							// playlist keeps them while its tracks come from the four string-array
							// resources.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.title = loadedPlaylist.title;
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.artwork = loadedPlaylist.artwork;
								playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// Cancellation is checked before the result, so any playlist from a cancelled
					// expander is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The old playlist is replaced only after expansion succeeds, so a failed
						// expand keeps it usable.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent reply = new Intent();
							reply.setAction(PLAYLIST_EXPANDED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the loaded playlist only here, so a later save intent
							// writes the expanded version.
							currentPlaylist = playlist;
							reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(reply);
						}
						// The save runs on the same worker thread after the expanded broadcast, so
						// receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}					
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no earlier load or expand this is null, and savePlaylist answers with
				// ERROR_SAVING.
				final Playlist loadedPlaylist = currentPlaylist; // must have been previously loaded
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// the actual cancel action is handled in onStartCommand(), i.e. outside IntentService.onHandleIntent()  
			}
		}
	}

	/*
	 * This is sent to the service on a separate thread from IntentService.onHandleIntent() so that we
	 * can cancel the actual loading of the playlist that is underway.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while onHandleIntent may be busy on the worker thread;
				// the flag lets the worker notice the cancel between steps.
				cancelled = true;
				// cancel playlist loading 
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				}
				// cancel playlist expansion
				if (expander != null) {
					expander.cancel();
				}
				// Once the service is destroyed, onDestroy cancels the workers again unless a save
				// is in progress.
				stopSelf();
			} 
		}
		// The super call queues the cancel intent like any other intent, so onHandleIntent later
		// receives it and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Adds the file name and playlist id only when they are known, so receivers must allow for
	 * absent extras; the status extra is always present.
	 */
	private void broadcastError(String pathName, String playlistId) {
		final Intent reply = new Intent();
		reply.setAction(PLAYLIST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_STATUS, status.name());
		if (pathName != null) {
			reply.putExtra(EXTRA_FILENAME, pathName);
		}
		if (playlistId != null) {
			reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(reply);
	}

	/*
	 * Loads the playlist from the named file, unless it is older than maxAgeMillis.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist retVal = null;
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading is not added to the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancel already received stops the load before the file is read.
				if (!cancelled && !loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A max age of 0 turns the check off, and a timestamp in the future (negative
					// age) counts as stale. E.g. with one day and a file written 25 hours ago, age
					// is 90,000,000 ms, which is over 86,400,000, so the status is STALE and null
					// is returned.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retVal = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retVal);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it is caught first to get
				// its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		// Every failing case, including an IOException thrown by save, ends in the single
		// ERROR_SAVING status and error broadcast below.
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loading loader with one that wraps the playlist; onDestroy checks for
			// SAVING and leaves this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			}
		} 
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}					
	}
	
	private void broadcastSaved(String filename) {
		final Intent reply = new Intent();
		reply.setAction(PLAYLIST_SAVED);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(reply);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * All three checks read the stored status, so any component can call them without a service
	 * instance; EXPANDING counts as busy for both loading and saving, and an expand can also end
	 * in a save.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusySaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The shared start of the action and broadcast names above; the extra names use a shorter
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.bririvia.djtemolla.Audioplayer_1582894000_22037c0460.PlaylistManager.";
	}
}

/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts that carry a filename, a playlist
 * id or a status name. A load or expand stores its result in the static currentPlaylist. Expand
 * and save then read it, so one of those two must first succeed, or setCurrentPlaylist must be
 * called. Each step goes through setStatus, which keeps the status in a volatile field and also
 * writes it to shared preferences, so static helpers such as isLoading can check progress from any
 * context. A cancel arrives through onStartCommand on the main thread; it sets flags and cancels
 * the active loader or expander, and onHandleIntent checks for that after each long step.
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

/**
 * An {@link IntentService} subclass for managing a playlist in the background.
 * <p/>
 */
public class Audioplayer_1582893955_ca4116f693_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance of the service; it outlives one service run and is
	 * replaced only by a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses this field on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcastManager = null;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus also persists it, and error broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1582893955_ca4116f693_PlaylistManager() {
		super(Audioplayer_1582893955_ca4116f693_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Action and broadcast names are built from getPackagePrefix(), and extra keys are fixed
	 * strings. A receiver must match these exact strings.
	 */
	private static final String ACTION_LOAD = getPackagePrefix() + "action" + ".LOAD",
		ACTION_EXPAND = getPackagePrefix() + "action" + ".EXPAND", ACTION_SAVE = getPackagePrefix() + "action" +
		".SAVE", ACTION_CANCEL = getPackagePrefix() + "action" + ".CANCEL", EXTRA_FILENAME =
		"com.example.playerapp.PlaylistManager.extra.FILENAME", EXTRA_TITLES_RES_ID =
		"com.example.playerapp.PlaylistManager.extra.TITLES_RES_ID", EXTRA_FILES_RES_ID =
		"com.example.playerapp.PlaylistManager.extra.FILES_RES_ID", EXTRA_DESCRIPTIONS_RES_ID =
		"com.example.playerapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", EXTRA_TRACK_TYPES_RES_ID =
		"com.example.playerapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.example.playerapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS = "com.example.playerapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_STATUS = "com.example.playerapp.PlaylistManager.extra.STATUS",
		BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR", BROADCAST_PLAYLIST_LOADED = getPackagePrefix() +
			"broadcast" + ".PLAYLIST_LOADED", BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast" +
		".PLAYLIST_SAVED", BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED", STATUS_KEY = "STATUS",
		EXTRA_PLAYLIST_ID = "com.example.playerapp.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic before
	 * widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Creates an {@link Intent} that makes this service load the playlist from the given file.
	 *
	 * @return The intent to be passed to the <code>Context</code> class' <code>startService</code> method
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;

		intent = new Intent(Audioplayer_1582893955_ca4116f693_PlaylistManager.ACTION_LOAD, null, context,
			Audioplayer_1582893955_ca4116f693_PlaylistManager.class);

		intent.putExtra(Audioplayer_1582893955_ca4116f693_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check runs
		// only when the max age is > 0.
		intent.putExtra(Audioplayer_1582893955_ca4116f693_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}



	/**
	 * Handle an intent in a background thread.
	 *
	 * @param intent The intent to handle; if it is null, this method exits quickly.
	 */
	@Override protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the one-day default applies. Intents from
				// createLoadIntent always carry 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename skips loading and falls through to ERROR_LOADING below.
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after loadPlaylist returns, so a cancel that arrived during the load
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
						// cancelled exits.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {

						if (playlist != null) {
							final Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is assigned before the broadcast is sent, so a
							// receiver calling getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}

						return;
					}

					/*
					 * Playlist was not loaded.
					 */

					{
						final Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why the load failed: loadPlaylist has
						// left it at STALE, NOT_FOUND or ERROR_LOADING.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
						return;
					}

					// Shouldn't get here.
				}

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}



			/*
			 * Handle the ACTION_EXPAND action.
			 */
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local snapshot of the static playlist, so a concurrent
				// setCurrentPlaylist cannot change what this expand works on.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistId = null;
				Playlist newPlaylist = null;
				int titlesResId, filesResId, descriptionsResId, trackTypesResId;
				Resources resources = null;
				String filename;

				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
				}
				// All four ids must name string-array resources. getStringArray throws
				// Resources.NotFoundException for the default 0, and this method does not catch
				// it.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename gives true here, because "".equals(null) is false. savePlaylist
				// then rejects the null and reports ERROR_SAVING.
				final boolean shouldSaveAfterExpanding =
					!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Returns at once, so the checks below send no second broadcast.
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if (oldPlaylist != null) {
					resources = getResources();
					if (resources != null) {
						// Stored in the field rather than a local, so onStartCommand and onDestroy
						// can cancel it while expand runs.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (null == expander) {
							newPlaylist = null;
						}
						else {
							final String[] audio_files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] track_types = resources.getStringArray(trackTypesResId);
							// Metadata is copied from the old playlist, so the expanded one keeps
							// its name, title, description, author and artwork.
							expander.description = oldPlaylist.description;
							expander.title = oldPlaylist.title;
							expander.author = oldPlaylist.author;
							expander.artwork = oldPlaylist.artwork;

							newPlaylist = expander.expand(audio_files, titles, descriptions, track_types)
								.getPlaylist();
						}
					}
				}

				// A cancel during expand is caught here, after the work is done, and no EXPANDED
				// broadcast is sent.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}

				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before currentPlaylist is replaced and before receivers
					// get the broadcast.
					AudioService.onPlaylistExpanded(newPlaylist);

					if (newPlaylist != null) {
						final Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(intent2);
					}

					// Saving runs after the EXPANDED broadcast, so status moves on to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (shouldSaveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none has been loaded, expanded or set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Ignore for now. We could just do a return.
			}
		}
	}

	/**
	 * @param maxAgeMillisecs Max age of the file, in milliseconds, to be loaded. If a file is older than this value
	 *                        when the file is loaded, the load fails.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist rval;

		rval = null;

		// Held in the field so a cancel from onStartCommand can set its state while load runs.
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return rval;
		}

		try {
			// The time at which loading started.
			//
			final long startMillisecs = System.currentTimeMillis();

			// May throw FileNotFoundException or another IOException; both are turned into a
			// status below.
			loader.load(this, filename);

				/*
				 * Number of milliseconds between when the loading started and when the file
				 * was read or modified. (This would be a negative number if a file was written
				 * by a device whose clock is in the future relative to this device's clock.)
				 */
			// A cancel already received stops the load before the file is read.
			if ((!cancelled) && (!loader.isCancelled()) && (!loader.hasFailed())) {
				// Example: start = 10,000 and timestamp = 4,000 give an age of 6,000. With a max
				// age of 5,000 that is STALE; with a max age of 0 it loads.
				final long readAgeMillisecs = startMillisecs - loader.timestamp;

				// A negative age means the file is dated after loading started. While the check is
				// on, that also counts as STALE.
				if ((maxAgeMillisecs > 0) && ((readAgeMillisecs < 0) || (readAgeMillisecs > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// FRESH is set only after getPlaylist returns, and AudioService gets the
					// result even if it is null.
					rval = loader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(rval);
				}
			}
			else if (loader.hasFailed()) {
				// When the load was cancelled, neither branch runs: status stays LOADING and null
				// is returned.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (final FileNotFoundException ex) {
			// This catch must come before the IOException catch, because FileNotFoundException is
			// a subclass and the later catch would not compile otherwise.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException ex) {
			ex.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return rval;

	}

	/**
	 * Reads the last status saved to the shared preferences.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Returns UNKNOWN when no status has been saved yet. valueOf succeeds because saveStatus
		// writes only PlaylistStatus names.
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one used in saveStatus, or readers never see the
		// written status.
		final SharedPreferences sharedPrefs =
			context.getSharedPreferences("com.example.playerapp.Audioplayer_1582893955_ca4116f693.PlaylistManager",
				Context.MODE_PRIVATE);

		if ((sharedPrefs != null) && sharedPrefs.contains(STATUS_KEY)) {
			rval = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return rval;
	}

	public static String getPackagePrefix() {
		// Called from the static initializers of the action and broadcast constants; the trailing
		// dot separates the prefix from each suffix.
		return "com.example.playerapp.Audioplayer_1582893955_ca4116f693.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist newPlaylist) {
		Audioplayer_1582893955_ca4116f693_PlaylistManager.currentPlaylist = newPlaylist;
	}

	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching the loader.
		if ((playlistToSave == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Reuses the loader field, and onDestroy leaves it running while status is SAVING, so
		// destroying the service does not cut off a save.
		loader = new Playlist.PlaylistLoader(playlistToSave);

		if (null == loader) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// SAVED is persisted before the success broadcast, so a receiver that calls readStatus
			// sees it.
			broadcastPlaylistSaved(filename);
			return;
		}
		catch (final IOException ex) {
			ex.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Called only from "handleIntent", so this method is called only from the same thread. (So we don't need to be
	 * synchronized.)
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first, so a broadcast sent right after uses the new status even if the
		// preferences write is slow.
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent2 = new Intent();
		intent2.setAction(BROADCAST_PLAYLIST_SAVED);
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent2);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPrefs =
			getSharedPreferences("com.example.playerapp.Audioplayer_1582893955_ca4116f693.PlaylistManager",
				MODE_PRIVATE);

		if (null != sharedPrefs) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();

			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, and its boolean result is
				// ignored.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name identifies which step failed, such as CANCELLED_EXPANDING or
		// ERROR_SAVING. The filename and playlist id are added only when they are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, since an expand may end with a save.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override public void onCreate() {
		super.onCreate();

		// Created before any intent is handled; every broadcast method depends on it being
		// non-null.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		/**
		 * Don't cancel a save. Sometimes an expand will call a save, but we don't want to destroy the playlist!
		 */
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled by setting its state directly; loadPlaylist then sees this
			// through isCancelled.
			if (loader != null) {
				if (loader.isStarted() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// The expander is cancelled whatever the status, unlike the loader.
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can reach a loader or expander that is busy on the worker
		// thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still handed to super, which queues it; onHandleIntent takes no
		// action for ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with onHandleIntent choosing the branch by intent action. Each step records its progress through
 * setStatus, which keeps the volatile field and a SharedPreferences copy in step. Because of that
 * copy, the static readers such as isLoading can see the status without a reference to the
 * service. The working playlist lives in a static field: LOAD fills it on success, EXPAND reads it
 * and replaces it with the expanded copy, and SAVE writes it to a file. Results go out as local
 * broadcasts carrying the file name, the playlist id or, on failure, the status name, while a
 * CANCEL intent is acted on in onStartCommand by setting flags the worker checks between steps.
 */
package com.bririvia.djtemolla;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582894048_9e04dc5beb_PlaylistManager
	extends IntentService
{
    /**
     * Created in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each load or save; onDestroy and onStartCommand read it from another thread to
     * cancel the running step, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so once it is set, every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; the broadcasts copy its name, so it must be set
     * before each broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audioplayer_1582894048_9e04dc5beb_PlaylistManager() {
      super("Audioplayer_1582894048_9e04dc5beb_PlaylistManager");
    }

    public static String getActionPrefix()
    {return "com.bririvia.djtemolla.Audioplayer_1582894048_9e04dc5beb.PlaylistManager.";
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit; a
     * LOAD intent without that extra defaults to one day instead.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {Intent intent = new Intent("com.bririvia.djtemolla.Audioplayer_1582894048_9e04dc5beb.PlaylistManager.action.LOAD", null, context, Audioplayer_1582894048_9e04dc5beb_PlaylistManager.class);
     intent.putExtra("com.bririvia.djtemolla.PlaylistManager.extra.FILENAME", fileName);
     intent.putExtra("com.bririvia.djtemolla.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
     return intent;}

    // The preferences file is named after the action prefix without its trailing dot
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
     // A missing key leaves the result UNKNOWN; otherwise the stored enum name is turned back into
     // a constant with valueOf.
     SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
     if(sharedpreferences != null)
     {if(sharedpreferences.contains("STATUS"))
      {playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));}}
     return playliststatus;}

    /**
     * Reads the persisted status rather than the field, so any component can ask without holding
     * the service.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {if(readStatus(contextwrapper) == PlaylistStatus.EXPANDING)
      return true;
     else
      return false;}

    // Returns true if status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING
    static boolean isLoading(ContextWrapper contextwrapper)
    {PlaylistStatus status = readStatus(contextwrapper);
     return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);}

    // Returns true if status is PlaylistStatus.SAVING or PlaylistStatus.EXPANDING
    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {PlaylistStatus playliststatus = readStatus(contextwrapper);
     return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;}

    /**
     * Static, so it outlives a single service instance and is shared with every caller of the
     * getter and setter.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist()
    {return currentPlaylist;}
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {Audioplayer_1582894048_9e04dc5beb_PlaylistManager.currentPlaylist = currentPlaylist;}

    /**
     * Receivers learn what went wrong only from the status extra, so callers set the matching
     * error status before calling this; a null file name or playlist id is simply left out of the
     * intent.
     */
    private void broadcastError(String fileName, String playlistId)
    {Intent intent = new Intent();
     intent.setAction("com.bririvia.djtemolla.Audioplayer_1582894048_9e04dc5beb.PlaylistManager.broadcast.ERROR");
     intent.addCategory(Intent.CATEGORY_DEFAULT);
     intent.putExtra("com.bririvia.djtemolla.PlaylistManager.extra.STATUS", status.name());
     if(fileName != null)
     {intent.putExtra("com.bririvia.djtemolla.PlaylistManager.extra.FILENAME", fileName);}
     if(playlistId != null)
     {intent.putExtra("com.bririvia.djtemolla.PlaylistManager.extra.PLAYLIST_ID", playlistId);}
     broadcastManager.sendBroadcast(intent);}

    private void broadcastPlaylistSaved(String fileName)
    {Intent intent = new Intent();
     intent.setAction("com.bririvia.djtemolla.Audioplayer_1582894048_9e04dc5beb.PlaylistManager.broadcast.PLAYLIST_SAVED");
     intent.addCategory(Intent.CATEGORY_DEFAULT);
     intent.putExtra("com.bririvia.djtemolla.PlaylistManager.extra.FILENAME", fileName);
     broadcastManager.sendBroadcast(intent);}

    /**
     * A null playlist, or a null or empty file name, is rejected with ERROR_SAVING before the
     * loader is touched. Otherwise status goes to SAVING, then to SAVED with a PLAYLIST_SAVED
     * broadcast, or to ERROR_SAVING with an error broadcast if writing throws.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {if(playlist == null || fileName == null || "".equals(fileName))
      {setStatus(PlaylistStatus.ERROR_SAVING);
       broadcastError(fileName, null);
       return;}
     setStatus(PlaylistStatus.SAVING);
     // Keeping the save loader in the field, with status SAVING, is what lets onDestroy recognise
     // a save and leave it unmarked.
     loader = new Playlist.PlaylistLoader(playlist);
     if(loader == null) return;
     try
     {loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(fileName);}
     catch(IOException ioexception)
     {ioexception.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
     }
    }

    private void setStatus(PlaylistStatus status)
    {this.status = status;
     // commit writes synchronously, so the new status is persisted before the caller's next step
     // or broadcast.
     storeStatus("STATUS", status);}

    private void storeStatus(String key, PlaylistStatus status)
    {SharedPreferences sharedpreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
     if(sharedpreferences != null)
     {SharedPreferences.Editor editor = sharedpreferences.edit();
      if(editor != null)
      {editor.putString(key, status.name());
       editor.commit();}}}

    /**
     * Returns null for every outcome except a fresh load and leaves the reason in status:
     * NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the load was cancelled without
     * failing.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {Playlist playlist = null;
     loader = new Playlist.PlaylistLoader();
     if(loader == null) return playlist;
     // FileNotFoundException is a subclass of IOException, so its handler has to come first for a
     // missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
     try
     {long now = System.currentTimeMillis();
      loader.load(this, fileName);
      // A cancel already received stops the load before the file is read.
      if(cancelled || loader.isCancelled() || loader.hasFailed())
      {if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
       return playlist;}
      // Example with the default limit of 86400000 ms: a timestamp 25 hours before now gives an
      // age of 90000000, which is over the limit and yields STALE. A timestamp later than now
      // gives a negative age, which is also STALE, and a limit of 0 or less skips the check
      // entirely.
      long age = now - loader.timestamp;
      if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
      {setStatus(PlaylistStatus.STALE);
       return playlist;}
      // The playlist is fetched only after the cancel, failure and age checks pass, and
      // AudioService is told of it before PLAYLIST_LOADED is broadcast.
      playlist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);}
     catch(FileNotFoundException filenotfoundexception)
     {setStatus(PlaylistStatus.NOT_FOUND);}
     catch(IOException ioexception)
     {ioexception.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);}
     return playlist;}

    @Override
    public void onCreate()
    {super.onCreate();
     broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);}

    @Override
    public void onDestroy()
    {if(status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning()))
       loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
     if(expander != null && (expander.isStarted() || expander.isRunning()))
       expander.cancel();
     super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {if(intent == null) return;
     String action = intent.getAction();
     if("com.bririvia.djtemolla.Audioplayer_1582894048_9e04dc5beb.PlaylistManager.action.LOAD".equals(action))
     {Playlist playlist;
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.bririvia.djtemolla.PlaylistManager.extra.FILENAME");
      // Without this extra the limit is 86400000 ms, one day, whereas createLoadIntent always
      // supplies 0.
      long maxAgeMillis = intent.getLongExtra("com.bririvia.djtemolla.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if(fileName == null || "".equals(fileName))
      {setStatus(PlaylistStatus.ERROR_LOADING);
       broadcastError(fileName, null);
       return;}
      playlist = loadPlaylist(fileName, maxAgeMillis);
      // Checked after loadPlaylist returns because a CANCEL can arrive on another thread while the
      // file is being read. A cancelled load is reported as an error even if a playlist came back.
      if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
      {setStatus(PlaylistStatus.CANCELLED_LOADING);
       broadcastError(fileName, null);
       return;}
      if(playlist != null)
      {Intent loadedIntent = new Intent();
       loadedIntent.setAction("com.bririvia.djtemolla.Audioplayer_1582894048_9e04dc5beb.PlaylistManager.broadcast.PLAYLIST_LOADED");
       loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
       // Only a successful load replaces the shared playlist; a failed load leaves the previous
       // one in place.
       currentPlaylist = playlist;
       loadedIntent.putExtra("com.bririvia.djtemolla.PlaylistManager.extra.FILENAME", fileName);
       loadedIntent.putExtra("com.bririvia.djtemolla.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
       broadcastManager.sendBroadcast(loadedIntent);}
      else
      {Intent notLoadedIntent = new Intent();
       notLoadedIntent.setAction("com.bririvia.djtemolla.Audioplayer_1582894048_9e04dc5beb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
       notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
       // The status tells receivers why nothing loaded, for example NOT_FOUND or STALE.
       notLoadedIntent.putExtra("com.bririvia.djtemolla.PlaylistManager.extra.STATUS", status.name());
       notLoadedIntent.putExtra("com.bririvia.djtemolla.PlaylistManager.extra.FILENAME", fileName);
       broadcastManager.sendBroadcast(notLoadedIntent);}}
     else if("com.bririvia.djtemolla.Audioplayer_1582894048_9e04dc5beb.PlaylistManager.action.EXPAND".equals(action))
     {setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on whatever LOAD, an earlier EXPAND or setCurrentPlaylist left in the shared
      // field, so one of those must have set it first.
      Playlist playlist = currentPlaylist;
      if(playlist == null)
      {setStatus(PlaylistStatus.ERROR_EXPANDING);
       broadcastError(null, null);
       return;}
      String playlistId = playlist.id;
      // Each of these four extras names a string-array resource, and the four arrays are passed to
      // expand together.
      int filesResId = intent.getIntExtra("com.bririvia.djtemolla.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.bririvia.djtemolla.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.bririvia.djtemolla.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.bririvia.djtemolla.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.bririvia.djtemolla.PlaylistManager.extra.FILENAME");
      // Only an empty file name turns saving off here. A null name passes this test and is then
      // rejected by savePlaylist with ERROR_SAVING, after the expansion has already been
      // broadcast.
      boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.bririvia.djtemolla.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      Playlist expanded;
      if(cancelled)
      {setStatus(PlaylistStatus.CANCELLED_EXPANDING);
       broadcastError(null, playlist.id);
       return;}
      else if(playlist != null)
      {Resources resources = getResources();
       if(resources != null)
      {expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
       if(expander != null)
      {String files[] = resources.getStringArray(filesResId);
       String titles[] = resources.getStringArray(titlesResId);
       String descriptions[] = resources.getStringArray(descriptionsResId);
       String trackTypes[] = resources.getStringArray(trackTypesResId);
       expander.title = playlist.title;
       expander.description = playlist.description;
       expander.author = playlist.author;
       expander.artwork = playlist.artwork;
       expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();}
       else {expanded = null;}}
       else {expanded = null;}}
      else {expanded = null;}
      // A cancel that arrives during expansion discards the result, even a non-null one.
      if(expander != null && expander.isCancelled())
      {setStatus(PlaylistStatus.CANCELLED_EXPANDING);
       broadcastError(null, playlistId);
       return;}
      if(expanded != null)
      {setStatus(PlaylistStatus.EXPANDED);
       AudioService.onPlaylistExpanded(expanded);
       if(expanded != null)
      {Intent expandedIntent = new Intent();
       expandedIntent.setAction("com.bririvia.djtemolla.Audioplayer_1582894048_9e04dc5beb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
       expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
       currentPlaylist = expanded;
       expandedIntent.putExtra("com.bririvia.djtemolla.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
       broadcastManager.sendBroadcast(expandedIntent);}
       if(saveAfterExpanding)
        savePlaylist(expanded, fileName);
       return;}
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;}
     else {
     if("com.bririvia.djtemolla.Audioplayer_1582894048_9e04dc5beb.PlaylistManager.action.SAVE".equals(action))
      {setStatus(PlaylistStatus.SAVING);
       Playlist playlist = currentPlaylist;
       String fileName = intent.getStringExtra("com.bririvia.djtemolla.PlaylistManager.extra.FILENAME");
       savePlaylist(playlist, fileName);
       return;}
     else {
     // Cancelling is handled in onStartCommand
     if("com.bririvia.djtemolla.Audioplayer_1582894048_9e04dc5beb.PlaylistManager.action.CANCEL".equals(action))
       ;
     }}}

	/**
	 * Runs on the main thread for each start request before super queues the intent for
	 * onHandleIntent, so a CANCEL takes effect at once rather than waiting behind the request
	 * being handled. The CANCEL intent itself still reaches onHandleIntent later, where it does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{if(intent != null && "com.bririvia.djtemolla.Audioplayer_1582894048_9e04dc5beb.PlaylistManager.action.CANCEL".equals(intent.getAction()))
	 {cancelled = true;
	  if(loader != null)
	    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	  if(expander != null)
	    expander.cancel();
	  stopSelf();}
	 return super.onStartCommand(intent, flags, startId);}
}

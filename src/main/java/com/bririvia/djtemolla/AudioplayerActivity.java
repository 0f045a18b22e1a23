/*
 * Lists a playlist's tracks and shows a tapped track's tags, with the playlist manager and the
 * track callbacks chosen through overridable factory methods. onCreate registers playlistReceiver
 * for the manager's LOADED, NOT_LOADED and EXPANDED broadcasts, then starts the load and binds
 * AudioCacheService. NOT_LOADED sets an empty playlist and asks for an expansion; the other two
 * copy the current playlist into tracks. A tap shows dialog 3, then either runs the stream
 * runnable or registers a TrackLoadCallbacks receiver for the URL and asks the cache to download
 * it. readTrackInfo reads tags on a worker thread and posts the callback or the error runnable
 * back to the UI thread.
 */
package com.bririvia.djtemolla;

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
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the tracks of its playlist, one row each, and a tapped track's tags in a
 * dialog. The playlist is loaded, or else expanded from the resource arrays, by the screen's
 * playlist manager; tracks are fetched through AudioCacheService. The other screens are this one
 * with their own playlist manager and track callbacks, which they hand in through the methods
 * they override.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Only the base class and subclasses that don't override getExtraPrefix use this to name the
     * EXPAND extras.
     */
    private static final String EXTRA_PREFIX = "com.bririvia.djtemolla.PlaylistManager.extra.";

    // Filled by the track callbacks; updateInfoText makes the info dialog's text from them.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showingTrackInfo;
    String trackErrorMessage;

    /**
     * The text of the info dialog (2).
     */
    String infoText = "";

    /**
     * The adapter's own copy of the playlist items, read by position. It is replaced whole on each
     * LOADED or EXPANDED broadcast.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * At most one is registered at a time. showTrackInfo and onDestroy drop the old one through
     * unregisterTrackLoadCallbacks.
     */
    private TrackLoadCallbacks trackLoadCallbacks;
    /**
     * Null until the service connects and again after it disconnects. showTrackInfo treats null as
     * a failed download.
     */
    private CacheApi cache;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only three actions, so LOADED and EXPANDED both take the else
            // branch.
            if ((getPlaylistPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // An empty playlist named after the concrete screen class and its title becomes
                // current before the expansion is requested.
                setCurrentPlaylist(new Playlist(AudioplayerActivity.this.getClass().getSimpleName(), getTitle().toString()));
                // Starts from the load intent for the same file and swaps only the action, so it
                // keeps whatever extras createLoadIntent puts in.
                Intent expand = createLoadIntent(getPlaylistFileName());
                expand.setAction(getPlaylistPrefix() + "action.EXPAND");
                // Resource ids go in, not the arrays themselves. Their extra names are built from
                // getExtraPrefix, so a subclass whose manager reads another prefix gets matching
                // names.
                expand.putExtra(getExtraPrefix() + "FILES_RES_ID", R.array.playlist_files);
                expand.putExtra(getExtraPrefix() + "TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expand.putExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // Clearing before adding keeps tracks an exact copy of the playlist, and
                // notifyDataSetChanged redraws every row.
                tracks.clear();
                tracks.addAll(getCurrentPlaylist().items);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands back the AudioCacheService itself, which is stored as a CacheApi.
            cache = ((LocalBinder<AudioCacheService>) binder).getService();
            // Each screen class gets its own cache, for example "AudioplayerActivity.cache" for
            // the base screen.
            cache.setCurrentCache(AudioplayerActivity.this.getClass().getSimpleName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    //region the screen's playlist manager and track callbacks, overridden by the other screens

    Intent createLoadIntent(String filename) {
        // The base screen's manager; each subclass overrides this hook and the seven below
        // together.
        return Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.createLoadIntent(this, filename);
    }

    String getPlaylistPrefix() {
        return Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.getActionPrefix();
    }

    String getExtraPrefix() {
        return EXTRA_PREFIX;
    }

    Playlist getCurrentPlaylist() {
        return Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.setCurrentPlaylist(playlist);
    }

    TrackLoadCallbacks.Listener createTrackLoadListener(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    Runnable createShowTrackInfoRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    Runnable createTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    //endregion

    final String getPlaylistFileName() {
        // The file is named after the concrete class, for example "AudioplayerActivity.playlist",
        // so every screen keeps its own playlist file.
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);

        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // simple_list_item_2 gives the two lines filled below, the title in text1 and the
                // description in text2.
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
                // Holders are reused, so the click listener is set again on every bind to capture
                // the item now at this position.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTrackInfo(item);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);

        // The receiver is registered before the load service starts at the next step, so its
        // answer can't arrive before anyone is listening.
        IntentFilter filter = new IntentFilter(getPlaylistPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getPlaylistPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getPlaylistPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFileName()));

        // BIND_AUTO_CREATE creates the service if needed. A tap before onServiceConnected finds
        // cache null and reports the failure.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The pending track receiver and the playlist receiver are dropped before the unbind, so
        // neither runs against a destroyed screen.
        unregisterTrackLoadCallbacks(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * A stream has no file to read, so it shows the item's own fields; any other track is fetched
     * through the cache first, and its tags are read from the file.
     */
    final void showTrackInfo(AudioItem item) {
        // The progress dialog comes up first, for streams and downloaded tracks alike.
        showDialog(3);
        if ("stream".equals(item.type)) {
            createShowTrackInfoRunnable(item).run();
            return;
        }
        // Drops an earlier tap's receiver, so only the latest track's callbacks run.
        unregisterTrackLoadCallbacks(this);
        TrackLoadCallbacks.Listener listener = createTrackLoadListener(item);
        trackLoadCallbacks = new TrackLoadCallbacks(item.url, listener);
        // Registered before the download is asked for, so a fast answer from the cache is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(trackLoadCallbacks, TrackLoadCallbacks.createIntentFilter());
        // With cache null, downloadItem is not called. Either that or a false return drives the
        // listener straight to a status message and a load with no track.
        if (cache == null || !cache.downloadItem(item.url)) {
            listener.onStatus(getString(R.string.unable_to_get_track_info), -3);
            listener.onTrackLoaded(null);
        }
    }

    /**
     * Hands the track's tags, read off the main thread, to the screen's track info callback; no
     * track, or a file that can't be read, runs the screen's error runnable instead.
     */
    static void readTrackInfo(final AudioplayerActivity activity, AudioItem item, final LoadedTrack track) {
        // Made once on the calling thread; it serves both the missing-track case and a failed
        // read.
        final Runnable error = activity.createTrackInfoErrorRunnable();
        if (track == null) {
            activity.runOnUiThread(error);
            return;
        }
        // The callback is created on the calling thread, before the worker starts.
        final TrackInfoCallback callback = activity.createTrackInfoCallback(item);
        // Each call starts its own thread, because reading tags opens the file. Results go back
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackInfo info = readTags(track.path);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(info);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    activity.runOnUiThread(error);
                }
            }
        }).start();
    }

    private static TrackInfo readTags(String path) throws IOException {
        // extractMetadata returns null for a missing tag, and lines skips nulls, so absent tags
        // leave no blank lines.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } finally {
            // Released in finally, so the retriever is freed even when setDataSource throws.
            retriever.release();
        }
    }

    /**
     * Makes the info dialog's text from the screen's info fields.
     */
    static void updateInfoText(AudioplayerActivity activity) {
        // The base screen's order is title, artist, album, genre, comment, description.
        activity.infoText = lines(activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoDescription);
    }

    /**
     * The non-empty values, one a line.
     */
    static String lines(String... values) {
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (value != null && value.length() > 0) {
                // A newline goes only before the second and later values: lines("A", null, "",
                // "B") gives "A\nB".
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        return text.toString();
    }

    /**
     * Drops the info dialog, so the next showDialog(2) builds it with the new text.
     */
    static void removeInfoDialog(AudioplayerActivity activity) {
        activity.removeDialog(2);
    }

    static void unregisterTrackLoadCallbacks(AudioplayerActivity activity) {
        // The field is cleared after unregistering, so a second call does nothing.
        if (activity.trackLoadCallbacks != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(activity.trackLoadCallbacks);
            activity.trackLoadCallbacks = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // infoText is read only when the dialog is built. A managed dialog is reused after
            // that, which is why removeInfoDialog drops it.
            return new AlertDialog.Builder(this)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            // Dialog 3 is the wait shown while a track is fetched.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.status_downloading));
            return progress;
        }
        return super.onCreateDialog(id);
    }
}

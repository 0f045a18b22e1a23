package com.bririvia.djtemolla;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata. The playlist managers read and write it through
 * PlaylistLoader, as JSON in the app's files folder, and build its tracks through PlaylistExpander.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public final List<AudioItem> items = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a stream to its end as UTF-8 text and closes it.
     */
    static String readText(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    /**
     * What a loader and an expander share: a state that the main thread may set to CANCELLED while
     * the worker thread runs, and that the worker checks between tracks.
     */
    abstract static class Job {
        public enum LoaderState { READY, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.READY;

        public boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A cancel set by the main thread is never overwritten by the worker's next step.
         */
        final void advance(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }
    }

    /**
     * Reads a playlist from a file (load, then getPlaylist) or writes the one it was given (save).
     */
    public static class PlaylistLoader extends Job {
        /**
         * The last-modified time of the file that load opened, in wall-clock millis.
         */
        public long timestamp;
        private Playlist playlist;
        private String filename;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Opens the file without reading it, so a stale one can be turned down unread; a missing
         * file throws FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            advance(LoaderState.STARTED);
            context.openFileInput(filename).close();
            this.filename = filename;
            timestamp = context.getFileStreamPath(filename).lastModified();
        }

        /**
         * Reads the file that load opened; null when cancelled before the last track.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            advance(LoaderState.RUNNING);
            try {
                JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                Playlist result = new Playlist(string(json, "id"), string(json, "name"));
                result.title = string(json, "title");
                result.description = string(json, "description");
                result.author = string(json, "author");
                result.artwork = string(json, "artwork");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject item = items.getJSONObject(i);
                    result.items.add(new AudioItem(string(item, "url"), string(item, "title"),
                            string(item, "description"), string(item, "type")));
                }
                playlist = result;
                advance(LoaderState.DONE);
                return result;
            } catch (JSONException e) {
                advance(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            advance(LoaderState.RUNNING);
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("url", item.url)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                json.put("items", items);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                advance(LoaderState.DONE);
            } catch (JSONException e) {
                advance(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * A missing value reads back as null, as it was before saving.
         */
        private static String string(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Builds a playlist with the given id, name and metadata, one track per entry of the arrays.
     */
    public static class PlaylistExpander extends Job {
        public String title;
        public String description;
        public String author;
        public String artwork;
        private final String id;
        private final String name;
        private Playlist playlist;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            advance(LoaderState.RUNNING);
            Playlist result = new Playlist(id, name);
            result.title = title;
            result.description = description;
            result.author = author;
            result.artwork = artwork;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                result.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            playlist = result;
            advance(LoaderState.DONE);
            return this;
        }

        /**
         * Null until an expansion has run to its end.
         */
        public Playlist getPlaylist() {
            return playlist;
        }

        public void cancel() {
            state = LoaderState.CANCELLED;
        }
    }
}

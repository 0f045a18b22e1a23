package com.bririvia.djtemolla;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cached tracks of one cache, keyed by track URL. It holds at most maxSize items and drops
 * the least recently used first, deleting its file. The service reads and changes it on the main
 * thread while the saver writes it out on its own, so every access holds its lock.
 */
public class AudioCacheMap {

    /**
     * Called after an evicted item's file delete was tried, with whether it worked.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * The placeholder the service starts from before it has a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheListener itemListener;
    public DeleteListener deleteListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // Access order: get and put move an entry to the end, so iteration runs least recently
        // used first and the eldest entry is the one to evict. Reads through isCached, hasItem's
        // neighbours and getItem count as use too.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put. With maxSize 0, as in EMPTY, each new item is evicted at
                // once.
                if (size() > AudioCacheMap.this.maxSize) {
                    dropFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void dropFile(String key, CacheItem item) {
        // An item without a file name has nothing on disk, and a file already gone makes no
        // listener call.
        if (item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(key, file.getPath(), success);
                }
            }
        }
    }

    /**
     * Creating the item is a put, so a setter on a new key can evict the eldest.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes over the other map's items that this one lacks, or holds undownloaded where the other
     * has the file.
     */
    public synchronized void merge(AudioCacheMap other) {
        // The loop runs over a copy of the other map's entries, taken under the other map's lock,
        // not over its live map.
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            CacheItem mine = items.get(entry.getKey());
            // The other map's item object itself is stored, so after a merge both maps share it.
            if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * A copy, so callers can iterate without holding the lock while the map changes.
     */
    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<>(items.entrySet());
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key gets a fresh item that is not stored, so reads never add entries or evict.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The item's file in the cache directory, or "" while it has no file name.
     */
    public synchronized String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    /**
     * A name no other download has used, keeping the extension of the URL.
     */
    public String newFileName(String key) {
        // The extension is "" when the URL has none, giving a bare UUID; "…/a.mp3" gives
        // "<uuid>.mp3".
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = itemFor(key);
        // The listener fires only on a real change, and runs while the lock is held.
        if (item.status != status) {
            item.status = status;
            if (itemListener != null) {
                itemListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // Synchronized methods re-enter the same lock, so the listener already sees the new
        // progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Writes the items, least recently used first, with their file names and downloaded flags.
     */
    public void save(File file) throws IOException {
        // Not synchronized: only the entries() snapshot is taken under the lock, so the main
        // thread is not blocked while the file is written.
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : entries()) {
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", entry.getValue().fileName)
                        .put("downloaded", entry.getValue().downloaded));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The file is replaced whole, as UTF-8 JSON.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads a map written by save; it comes without listeners.
     */
    public static AudioCacheMap load(File file) throws IOException {
        // The size comes from the service, not the file. Entries are replayed in saved order,
        // least recent first, so recency survives and a longer file keeps only its newest entries.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultMapSize(), null);
        try {
            JSONArray array = new JSONArray(Playlist.readText(new FileInputStream(file)));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // A repeated key updates the same item, so the later entry's values win and it
                // becomes the most recent.
                CacheItem item = map.itemFor(entry.getString("key"));
                item.fileName = entry.getString("fileName");
                item.downloaded = entry.getBoolean("downloaded");
            }
        } catch (JSONException e) {
            // Bad JSON or a missing field surfaces as IOException, the one failure type callers
            // handle.
            throw new IOException(e);
        }
        return map;
    }
}

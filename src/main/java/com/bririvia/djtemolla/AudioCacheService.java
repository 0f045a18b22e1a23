/*
 * Keeps one in-memory audio cache map, keyed by source URI, as the current cache, and runs
 * separate worker services that download files, save maps, load maps and update entries, then
 * reacts to their local broadcasts. Each worker result updates item status in the current map and
 * is relayed under an AudioCache action for the app's receivers. Maps are shared with the saver
 * and loader through the static registry keyed by cache file name: startSaver registers a map
 * before starting its worker, and the loader receiver reads the loaded map from there. A
 * foreground notification stays up while activeDownloads is above zero, and pendingDownloads
 * decides which results may lower it. When the count reaches zero, the current cache is saved if
 * it has changed and the notification is removed. onCreate must register the receivers before any
 * worker reply arrives, and setCurrentCache saves the outgoing cache before switching.
 */
package com.bririvia.djtemolla;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public CacheApi methods all act on currentMap and return neutral defaults (false, empty
 * string, CacheItem.empty()) once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements CacheApi {

    /**
     * Registry of cache maps by cache file name, shared by every instance. It stays null until the
     * first putCacheMap, so each reader checks for null. Entries are removed only by putCacheMap
     * with a null map or by the merge-and-delete branch of the loader receiver; onDestroy only
     * detaches listeners from them.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    /**
     * Size argument given to every AudioCacheMap this class constructs.
     */
    static int defaultMapSize() {
        return 1024;
    }

    /**
     * Name of the cache file that currentMap belongs to. Empty means no cache has been chosen yet,
     * and setCurrentCache then merges the unnamed map into the first named cache. Download intents
     * carry it so that replies can be matched to this cache.
     */
    private String currentFileName = "";
    /**
     * Name of a load waiting to run. It is cleared when startLoader starts that name, and the
     * saver receiver starts it after a save ends in any way.
     */
    private String queuedFileName = "";
    /**
     * Wall-clock milliseconds of the last item status change or merge. Only its comparison with
     * lastSaveTime is used, in hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that was confirmed by the saver's SAVED broadcast. It is zero at
     * first, so any status change makes the cache dirty.
     */
    private long lastSaveTime;
    /**
     * When the save in progress was started; it becomes lastSaveTime once that save is done.
     */
    private long saveStartTime;
    /**
     * Cache name whose save is running. startSaver skips a second save of the same name, and the
     * saver receiver ignores replies for any other name. It is cleared on the saver's SAVED,
     * CANCELLED or ERROR for that name, and in onCreate and onDestroy.
     */
    private String savingFileName;
    /**
     * Cache name whose plain load is running. startLoader skips a repeat of it, and the loader
     * receiver only reports CANCELLED, FILE_NOT_FOUND or ERROR for this name. Merge-and-delete
     * loads from loadPendingCache never set it.
     */
    private String loadingFileName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads holding the foreground notification. It rises once per download() call
     * that starts a download and falls once per finished, cancelled or failed download.
     * At zero the cache is saved and the notification is removed. It is clamped so it never goes
     * below zero.
     */
    private int activeDownloads;
    /**
     * Keys of downloads still in flight. The set is null whenever it would be empty, because every
     * removal site sets it back to null after the last key goes, so isPending checks for null
     * first. ArraySet keeps one entry per key, so adding a key a second time on its DOWNLOADING
     * broadcast changes nothing.
     */
    private Set<String> pendingDownloads;

    /**
     * Each receiver is created and registered once in onCreate, and unregistered and nulled in
     * onDestroy. The null checks there stop a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate. Every broadcast helper sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager; // local broadcasts
    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheListener externalListener;

    /**
     * Given to every map this service creates or adopts. It turns the map's delete result into a
     * DELETED broadcast, or an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Unnamed map used until a cache is chosen. It has no item listener until onCreate assigns
     * one.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultMapSize(), mapListener);

    /**
     * Every item status change passes through here. Stamping lastChangeTime is what makes
     * hasUnsavedChanges true, so a status change not routed through this listener does not mark
     * the cache for saving.
     */
    private CacheListener cacheItemListener = new CacheListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStateChange(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each call raises activeDownloads by one and must be matched by exactly one decrement in a
     * receiver. Calling startForeground again with the same id replaces the visible notification
     * rather than adding another.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /*
        Stores AudioCacheMap objects in a global Map, or removes the entry when the map is null
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        // A null or empty key is ignored entirely. A null map removes the key's entry instead of
        // storing null, because ConcurrentHashMap rejects null values.
        if (key != null && key.length() > 0) {
            // The registry is created lazily on the first store.
            if (sCacheMaps == null) {
                sCacheMaps = new ConcurrentHashMap<>();
            }
            if (sCacheMaps != null) {
                if (map != null) {
                    sCacheMaps.put(key, map);
                } else {
                    sCacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, for a name with no entry, and before the registry has
     * been created.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0) {
            if (sCacheMaps != null) {
                return sCacheMaps.get(key);
            }
        }
        return null;
    }

    /**
     * Records a missing cache file in the private preferences file "AudioCacheService". For
     * example, key "b" is stored as boolean "notfound_b" = true, which loadPendingCache reads to
     * skip that name. apply() writes asynchronously, so the flag is visible in memory at once but
     * reaches disk later.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver is given only the file name, so the map is put in the registry under that name
     * first. ContextCompat.startForegroundService uses the foreground start on API 26 and above,
     * which obliges the started service to call startForeground soon after.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null) {
            // A repeat save of the name already being saved is dropped. A save of a different name
            // replaces savingFileName, so the earlier save's reply no longer matches and is
            // ignored.
            if (!key.equals(savingFileName)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                putCacheMap(key, map);

                i.putExtra("com.bririvia.djtemolla.extra.FILENAME", key);
                savingFileName = key;
                // Stamped now rather than on completion. The SAVED handler copies this value into
                // lastSaveTime.
                saveStartTime = System.currentTimeMillis();

                // start service in foreground mode
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * When the name has no registered map, a fresh map is registered and a load is started. When
     * the loader's LOADED broadcast for the still-current name arrives, switchCache runs again and
     * adopts whatever map is then in the registry, merging this interim map into it. When a
     * registered map exists, it is adopted directly and no load is started.
     */
    private void switchCache(String name, boolean merge) {
        AudioCacheMap map = getCacheMap(name);
        if (map == null) { // nothing cached yet
            // create a new map, taking over the replaced map's entries when merging
            AudioCacheMap replaced = currentMap;
            currentMap = new AudioCacheMap(defaultMapSize(), mapListener);
            if (merge && replaced != null) {
                currentMap.merge(replaced);
            }

            // assign the item listener
            currentMap.itemListener = cacheItemListener;

            // put in the map cache
            putCacheMap(name, currentMap);

            // load the saved cache from filesystem
            startLoader(name);
        } else {
            // assign the map listener
            map.deleteListener = mapListener;

            // assign the item listener
            map.itemListener = cacheItemListener;

            // merge caches and discard the old one
            if (merge && currentMap != null && map != currentMap) {
                // Entries of the outgoing map are merged into the registered one. The outgoing map
                // itself stays in the registry under its own name if it was put there.
                map.merge(currentMap);
            }

            // point to it
            currentMap = map;
        }

        // Set in both branches, after currentMap has been replaced, so the name and the map change
        // together.
        currentFileName = name;
    }

    /**
     * Called when the last active download ends and from onDestroy. Nothing is written when no
     * status change has happened since the last confirmed save start.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Carries the same extras as a DOWNLOADED broadcast but uses its own action, so receivers can
     * tell a reused file from a fresh download.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.bririvia.djtemolla.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bririvia.djtemolla.extra.FROM_URI", key);
        i.putExtra("com.bririvia.djtemolla.extra.TO_PATH", path);

        // broadcast it locally
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Example: a change at 1000 ms during a save that started at 900 ms leaves lastSaveTime at 900
     * after SAVED. Because 1000 > 900, the cache is still dirty and is saved again next time.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each progress update changes the same builder. The channel id
     * "audio_cache" must match the channel created in onCreate on API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Creates the set lazily, because removal sites null it when it becomes empty.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Always saves currentMap. Through startSaver, the registry entry for key is replaced by
     * currentMap, whatever map was stored there before.
     */
    private void saveCache(String key) {
        startSaver(key, currentMap);
    }

    /**
     * A null or empty name is ignored, as is a repeat of the load already running. The loader is
     * started with plain startService, unlike the saver, and a matching queued name is cleared so
     * the saver receiver does not start it again.
     */
    final void startLoader(String name) {
        if (name != null && name.length() > 0) {
            if (!name.equals(loadingFileName)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.bririvia.djtemolla.extra.FILENAME", name);
                loadingFileName = name;

                startService(i);

                // if queued, remove from queue
                if (name.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * The status is sent as its enum constant name rather than as the enum.
     */
    private void broadcastStateChange(String key, CacheItem.Status status) {
        Intent i = new Intent();
        i.setAction("com.bririvia.djtemolla.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bririvia.djtemolla.extra.STATUS", status.name());
        i.putExtra("com.bririvia.djtemolla.extra.FILE", key);

        // broadcast it locally
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Used by the downloader receiver and, for downloads finished under another cache name, by the
     * updater receiver.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.bririvia.djtemolla.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bririvia.djtemolla.extra.FROM_URI", key);
        i.putExtra("com.bririvia.djtemolla.extra.TO_PATH", path);

        // broadcast it locally
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent by the map delete listener and by deleteCacheItem after a successful file deletion.
     */
    final void broadcastDeleted(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.bririvia.djtemolla.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bririvia.djtemolla.extra.FROM_URI", key);
        i.putExtra("com.bririvia.djtemolla.extra.TO_PATH", path);

        // broadcast it locally
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent after a plain load of the current cache and after a merge-and-delete load succeeds.
     */
    final void broadcastLoaded(String name) {
        Intent i = new Intent();
        i.setAction("com.bririvia.djtemolla.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bririvia.djtemolla.extra.FILENAME", name);

        // broadcast it locally
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; the FILENAME extra tells them apart only
     * by name.
     */
    final void broadcastCancelled(String name) {
        Intent i = new Intent();
        i.setAction("com.bririvia.djtemolla.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bririvia.djtemolla.extra.FILENAME", name);

        // broadcast it locally
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * The general error has an empty FILE extra and no ERROR_MESSAGE, unlike
     * broadcastErrorMessage, which sends the same action.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.bririvia.djtemolla.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bririvia.djtemolla.extra.FILE", "");

        // broadcast it locally
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent i = new Intent();
        i.setAction("com.bririvia.djtemolla.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bririvia.djtemolla.extra.ERROR_MESSAGE", message);
        i.putExtra("com.bririvia.djtemolla.extra.FILE", file);

        // broadcast it locally
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * False for a null key and whenever no download is pending, because the set is null then.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null
                && pendingDownloads.contains(key);
    }

    //region public methods

    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A second request for a key already in flight returns true without raising
        // activeDownloads or starting another download. The method returns true for pending,
        // already cached or newly started downloads. It returns false when there is no current
        // map, the key is null or empty, or the network is down and no cached file can be reused.
        if (isPending(key)) { // already downloading this item
            return true;
        }

        if (currentMap != null && key != null && key.length() > 0) {
            // skip downloaded items
            if (!overwrite && currentMap.isCached(key)) {
                String path = currentMap.getPath(key);
                File f = new File(path);
                if (f.exists()) {
                    // Setting READY goes through the item listener, so reusing a file also marks
                    // the cache as changed.
                    currentMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);

                    return true;
                }
            }

            // The network check comes after the cache check, so cached files are still reported as
            // available offline.
            if (NetworkUtils.isAvailable()) {
                // show notification; only a started download raises the counter, which its
                // DOWNLOADED, CANCELLED or ERROR broadcast lowers again
                showForegroundNotification(
                        getNotificationBuilder()
                                .setContentText("")
                                .build()
                );

                // QUEUED is set before the downloader starts, because cancelDownload acts only on
                // QUEUED or DOWNLOADING items.
                currentMap.setStatus(key, CacheItem.Status.QUEUED);

                // create the cache directory if it doesn't exist
                File f = new File(currentMap.getDirectory());
                // The result is ignored; mkdirs also returns false when the directory already
                // exists.
                f.mkdirs();

                // assign a new filename
                String fileName = currentMap.newFileName(key);
                // The new file name is stored before getPath is read below, so the downloader
                // writes to the new location.
                currentMap.setFileName(key, fileName);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.bririvia.djtemolla.extra.FROM_URI", key);
                i.putExtra("com.bririvia.djtemolla.extra.TO_PATH", currentMap.getPath(key));
                i.putExtra("com.bririvia.djtemolla.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.bririvia.djtemolla.extra.AUTOPLAY", autoplay);
                // The cache name lets FileDownloaderReceiver tell whether the reply belongs to the
                // cache that is current when it arrives. If the cache was switched in between, the
                // result is handed to the updater instead.
                i.putExtra("com.bririvia.djtemolla.extra.AUDIO_CACHE_FILENAME", currentFileName);
                i.putExtra("com.bririvia.djtemolla.extra.TIMESTAMP", System.currentTimeMillis());

                // autoplay intent?
                if (pendingIntent != null) {
                    i.putExtra("com.bririvia.djtemolla.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cached-file shortcut above is skipped.
                i.putExtra("com.bririvia.djtemolla.extra.OVERWRITE", false);

                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                i.putStringArrayListExtra("com.bririvia.djtemolla.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                startService(i);

                // keep track of downloading items
                addPendingDownload(key);

                return true;
            }
        }

        return false;
    }

    /**
     * Shortcut with no overwrite, no autoplay and no pending intent.
     */
    public final boolean downloadItem(String key) {
        return this.download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The counter and pending set are updated
     * later, when the downloader's CANCELLED broadcast arrives; nothing changes here.
     */
    public final void cancelDownload(String key) {
        if (currentMap != null && key != null && key.length() > 0) {
            CacheItem.Status status = currentMap.getStatus(key);

            if (status == CacheItem.Status.QUEUED ||
                    status == CacheItem.Status.DOWNLOADING) {
                Intent i = new Intent("com.bririvia.djtemolla.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.bririvia.djtemolla.extra.FROM_URI", key);
                i.putExtra("com.bririvia.djtemolla.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.bririvia.djtemolla.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(i);
            }
        }
    }

    /**
     * Returns true for any cached key while the network is up, even when the path is empty and
     * nothing is deleted. The file is deleted asynchronously, and the outcome is reported by
     * broadcast. When the file is already gone, the flags are reset at once with no DELETED
     * broadcast.
     */
    public final boolean deleteCacheItem(final String key) {
        if (currentMap != null && key != null && key.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (currentMap.isCached(key)) {
                    final String path = currentMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The callback runs after the task finishes and touches currentMap as
                            // it is at that moment.
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    if (success) {
                                        currentMap.setDownloaded(key, false);
                                        currentMap.setStatus(key, CacheItem.Status.READY);

                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // A missing file is treated as deleted: the downloaded flag is cleared
                            // and the status is set to READY without any file operation.
                            currentMap.setDownloaded(key, false);
                            currentMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }

                    // done
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Falls back to CacheItem.empty() only when there is no map; otherwise whatever getItem
     * returns for an unknown key is passed through.
     */
    public final CacheItem getCacheItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * Delegates to hasItem, not to isCached, so the result depends only on whether the map holds
     * an item for the key.
     */
    public final boolean isPlayable(String key) {
        if (currentMap != null) {
            return currentMap.hasItem(key);
        }

        return false;
    }

    public final boolean isCached(String key) {
        if (currentMap != null) {
            return currentMap.isCached(key);
        }

        return false;
    }

    /**
     * Empty string when there is no map.
     */
    public final String getCachePath(String key) {
        if (currentMap != null) {
            return currentMap.getPath(key);
        }

        return "";
    }

    public final String getCacheFileName(String key) {
        if (currentMap != null) {
            return currentMap.getFileName(key);
        }

        return "";
    }

    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }

        return "";
    }

    /**
     * The map is updated directly. This method does not touch the foreground notification, which
     * only FileDownloaderReceiver updates.
     */
    public final void updateItemProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    /**
     * Progress and status are set in one call on the map.
     */
    public final void updateItemWithStatus(String key, int progress, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    /**
     * The flag is the map's downloaded flag, the same one deleteCacheItem clears and the
     * DOWNLOADED handler sets.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (currentMap != null) {
            currentMap.setDownloaded(key, flag);
        }
    }

    /**
     * Example: with no current name, setCurrentCache("a") merges the unnamed map into "a". Then
     * setCurrentCache("b") registers and saves "a" and switches to "b" without merging. Calling it
     * again with the current name does nothing. With no current map, it switches without saving.
     */
    public final void setCurrentCache(String key) {
        if (key.length() > 0) {
            if (currentMap != null) {
                // bail if already current
                if (key.equals(currentFileName)) {
                    return;
                }

                // no current cache yet: merge into the new one
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(key, true);

                    return;
                }

                // keep the current cache in the global map
                putCacheMap(currentFileName, currentMap);

                // schedule a save of the current cache
                saveCache(currentFileName);
            }

            // proceed without merging
            switchCache(key, false);
        }
    }

    /**
     * Starts a load whose result is merged into the current cache and whose file is then deleted.
     * Names marked not found and the current cache are skipped. loadingFileName is not set, so
     * this load does not block or get blocked by a plain load.
     */
    public final void loadPendingCache(String key) {
        if (key.length() > 0) {
            // don't attempt loading if already not found
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + key, false);
                }
            }

            // don't attempt loading currently used cache
            if (!notFound && !key.equals(currentFileName)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.bririvia.djtemolla.extra.FILENAME", key);
                // This flag sends the loader's replies into the merge-and-delete branches of
                // AudioCacheLoaderReceiver.
                i.putExtra("com.bririvia.djtemolla.extra.MERGE_AND_DELETE", true);

                // launch
                startService(i);
            }
        }
    }

    //endregion public methods

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Handles replies from the saver. Only replies naming the save in progress count, and each
         * of SAVED, CANCELLED and ERROR clears savingFileName and then starts a queued load, if
         * there is one. A cancelled or failed save leaves lastSaveTime unchanged, so the cache
         * stays dirty.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String s;
            if ("com.bririvia.djtemolla.AudioCacheSaver.broadcast.SAVED".equals(action)) { // done saving
                s = intent.getStringExtra("com.bririvia.djtemolla.extra.FILENAME");
                if (s != null && s.equals(savingFileName)) { // make sure it's the current process
                    // Stamped with the save's start, so a change made while the save was running
                    // still marks the cache dirty.
                    lastSaveTime = saveStartTime;

                    // The saver's SAVED is relayed under the AudioCache action with the same file
                    // name.
                    Intent i = new Intent();
                    i.setAction("com.bririvia.djtemolla.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.bririvia.djtemolla.extra.FILENAME", s);

                    // broadcast it locally
                    localBroadcastManager.sendBroadcast(i);

                    // reset file name
                    savingFileName = "";

                    // loading queued up cache?
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // A queued load is started only once the save has ended, whichever way it
                        // ended.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.bririvia.djtemolla.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                s = intent.getStringExtra("com.bririvia.djtemolla.extra.FILENAME");
                if (s != null && s.equals(savingFileName)) { // make sure it's the current process
                    // The cancellation is relayed through the same CANCELLED broadcast used for
                    // loads.
                    broadcastCancelled(s);

                    // reset file name
                    savingFileName = "";

                    // loading queued up cache?
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.bririvia.djtemolla.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                s = intent.getStringExtra("com.bririvia.djtemolla.extra.FILENAME");
                if (s != null && s.equals(savingFileName)) { // make sure it's the current process
                    // A failed save is reported as the general error, with an empty FILE extra
                    // rather than the cache name.
                    broadcastError();

                    // reset file name
                    savingFileName = "";

                    // loading queued up cache?
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles downloader broadcasts. A reply is applied to currentMap when it carries the current
     * cache name (match) or when the current map already has the key. DOWNLOADED, CANCELLED and
     * ERROR each remove the key from pendingDownloads and lower activeDownloads once, saving and
     * removing the notification when it reaches zero.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key, path;
            long progress, total;

            // is this receiver the initiating party?
            boolean match = false;
            // The cache name the download was started under, compared with the cache current when
            // the reply arrives.
            String name = intent.getStringExtra("com.bririvia.djtemolla.extra.AUDIO_CACHE_FILENAME");
            if (name != null && name.equals(currentFileName)) {
                match = true;
            }

            // The chain starts with a separate if, but each branch tests a different action, so
            // only one branch runs for any broadcast.
            if ("com.bririvia.djtemolla.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.bririvia.djtemolla.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // relay message?
                    if (match || currentMap.hasItem(key)) {
                        path = intent.getStringExtra("com.bririvia.djtemolla.extra.TO_PATH");
                        currentMap.setStatus(key, CacheItem.Status.DOWNLOADING);

                        // A key is also added here for downloads not started by download(), so its
                        // later DOWNLOADED, CANCELLED or ERROR lowers activeDownloads as well; the
                        // clamp at zero absorbs the extra decrement.
                        addPendingDownload(key);

                        // rebroadcast it
                        Intent i = new Intent();
                        i.setAction("com.bririvia.djtemolla.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.bririvia.djtemolla.extra.FROM_URI", key);
                        i.putExtra("com.bririvia.djtemolla.extra.TO_PATH", path);

                        // broadcast it locally
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            }

            if ("com.bririvia.djtemolla.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.bririvia.djtemolla.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // relay message?
                    if (match || currentMap.hasItem(key)) {
                        path = intent.getStringExtra("com.bririvia.djtemolla.extra.TO_PATH");
                        // The downloaded flag is set before the status change, so listeners
                        // reacting to DOWNLOADED see the flag already set.
                        currentMap.setDownloaded(key, true);
                        currentMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // autoplay intent?
                        if (intent.getBooleanExtra("com.bririvia.djtemolla.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.bririvia.djtemolla.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    // call the pending intent
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key is removed, because isPending would always be
                        // false afterwards.
                        boolean decrement = match || isPending(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast as a matching path
                        broadcastDownloaded(key, path);

                        // decrement pending job count
                        if (decrement) {
                            // Example: two downloads started gives a count of 2. The first
                            // DOWNLOADED lowers it to 1, leaving the notification; the second
                            // lowers it to 0, saves if dirty and removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();

                                // remove notification
                                stopForeground(true);
                            }
                        }
                    }

                    // started by another cache: hand the result to the updater
                    if (!match) {
                        // This block runs for every download started under another cache name,
                        // even when the current map also had the key and was updated above.
                        path = intent.getStringExtra("com.bririvia.djtemolla.extra.TO_PATH");
                        // The updater is started only when the origin cache name, key and path are
                        // all non-empty.
                        if (name != null && !name.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            // Add an updater service intent to the background queue, so that the item can be saved
                            Intent i = new Intent("com.bririvia.djtemolla.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // copy extras
                            if (intent != null) {
                                // Every downloader extra is copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT, which the updater receiver's SAVED branch
                                // checks.
                                i.putExtras(intent.getExtras());
                            }

                            // required fields
                            i.putExtra("com.bririvia.djtemolla.extra.AUDIO_CACHE_FILENAME", name);
                            // KEY and PATH are the names the updater receiver reads, unlike
                            // FROM_URI and TO_PATH used by the downloader.
                            i.putExtra("com.bririvia.djtemolla.extra.KEY", key);
                            i.putExtra("com.bririvia.djtemolla.extra.PATH", path);

                            // launch
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.bririvia.djtemolla.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification; the map's progress is not changed here.
                key = intent.getStringExtra("com.bririvia.djtemolla.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // relay message?
                    if (match || currentMap.hasItem(key)) {
                        // A missing extra reads as 0.
                        progress = intent.getLongExtra("com.bririvia.djtemolla.extra.PROGRESS_BYTES", 0);
                        total = intent.getLongExtra("com.bririvia.djtemolla.extra.TOTAL_BYTES", 0);

                        // parse fragment from path
                        String sub = "";
                        path = intent.getStringExtra("com.bririvia.djtemolla.extra.TO_PATH");
                        if (path != null) {
                            // Takes the last path segment as the notification text.
                            // "/x/y/song.mp3" gives "song.mp3"; a path with only backslashes is
                            // split at the last backslash; a path with no separator is used whole.
                            int p = path.lastIndexOf('/');
                            if (p < 0) {
                                p = path.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                sub = path.substring(p + 1);
                            } else {
                                sub = path;
                            }
                        }

                        // update foreground notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(sub)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Notifying with the id used by startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.bririvia.djtemolla.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.bririvia.djtemolla.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // relay message?
                    if (match || currentMap.hasItem(key)) {
                        // Status CANCELLED goes through the item listener, which broadcasts it; no
                        // other relay is sent for a cancelled download.
                        currentMap.setStatus(key, CacheItem.Status.CANCELLED);

                        boolean decrement = match || isPending(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // decrement pending job count
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();

                                // remove notification
                                stopForeground(true);
                            }
                        }

                    }
                }
            } else if ("com.bririvia.djtemolla.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.bririvia.djtemolla.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // relay message?
                    if (match || currentMap.hasItem(key)) {
                        // A non-empty message from the downloader is relayed under the AudioCache
                        // ERROR action; otherwise the general error is sent.
                        currentMap.setStatus(key, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.bririvia.djtemolla.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // relay error message
                            Intent i = new Intent();
                            i.setAction("com.bririvia.djtemolla.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.bririvia.djtemolla.extra.FILE", message);

                            // broadcast it locally
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            // general error
                            broadcastError();
                        }

                        // Same as the other branches: computed before removal so that isPending
                        // still reports the key.
                        boolean decrement = match || isPending(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // decrement pending job count
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();

                                // remove notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes chosen by MERGE_AND_DELETE. The plain mode adopts the
     * loaded map for the current cache. The merge mode folds a separately loaded cache into the
     * current one, deletes its file and remembers that it is gone.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String name;
            if ("com.bririvia.djtemolla.AudioCacheLoader.broadcast.LOADED".equals(action)) { // done loading
                name = intent.getStringExtra("com.bririvia.djtemolla.extra.FILENAME");

                // don't overwrite the global current cache, rather merge it with the loaded map
                if (name != null && name.length() > 0) {
                    boolean success = false;
                    // The loader must have stored the loaded map in the registry under name; if it
                    // is absent or is the current cache, nothing changes and no broadcast is sent.
                    if (intent.getBooleanExtra("com.bririvia.djtemolla.extra.MERGE_AND_DELETE", false)) {

                        // check that the cache map is not currently used
                        if (!name.equals(currentFileName)) {

                            // get the loaded map
                            AudioCacheMap map = getCacheMap(name);
                            if (map != null) { // should not be null

                                // update listeners on it
                                map.deleteListener = mapListener;
                                map.itemListener = cacheItemListener;

                                // merge with current cache if available
                                if (map != currentMap && currentMap != null) {
                                    // Current entries are merged into the loaded map, which then
                                    // becomes current.
                                    map.merge(currentMap);
                                }

                                // point to that instead
                                currentMap = map;

                                // save the current cache to the global map
                                putCacheMap(currentFileName, currentMap);

                                // getFileStreamPath resolves name inside the app's private files
                                // directory. The deletion runs asynchronously and its outcome is
                                // ignored.
                                File file = getFileStreamPath(name);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // delete the file
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                            // fire and forget
                                        }
                                    }).execute(path);
                                }

                                // remember that it's been deleted
                                markNotFound(AudioCacheService.this, name);

                                // clean up from global map
                                if (sCacheMaps != null) {
                                    // The loaded map now lives only under the current name, so its
                                    // own registry entry is dropped.
                                    sCacheMaps.remove(name);
                                }

                                // it worked
                                success = true;
                            }
                        }

                        if (success) {
                            // timestamp the merged cache
                            lastChangeTime = System.currentTimeMillis();

                            // broadcast successful loading to listeners
                            broadcastLoaded(name);
                        }
                    } else {
                        // Applied only if the name is still current. switchCache then adopts the
                        // registered map and merges the interim map into it.
                        if (name.equals(currentFileName)) { // make sure it's the current process
                            // replace the cache
                            switchCache(name, true);

                            // reset queue
                            if (name.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            // timestamp the merged cache
                            lastChangeTime = System.currentTimeMillis();

                            // broadcast successful loading to listeners
                            broadcastLoaded(name);

                            // clean up
                            loadingFileName = "";
                        } else if (name.equals(loadingFileName)) {
                            // clean up, so a later load of that name is not skipped
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.bririvia.djtemolla.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                name = intent.getStringExtra("com.bririvia.djtemolla.extra.FILENAME");
                // Replies for names other than the plain load in progress are ignored.
                if (name != null && name.equals(loadingFileName)) {
                    broadcastCancelled(name);

                    // clean up
                    loadingFileName = "";
                }
            } else if ("com.bririvia.djtemolla.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                name = intent.getStringExtra("com.bririvia.djtemolla.extra.FILENAME");
                // A missing file in a merge-and-delete load is only recorded; a missing file in
                // the plain load in progress is reported as the general error.
                if (intent.getBooleanExtra("com.bririvia.djtemolla.extra.MERGE_AND_DELETE", false)) {

                    // mark that this file no longer exists
                    markNotFound(AudioCacheService.this, name);
                } else {
                    if (name != null && name.equals(loadingFileName)) {
                        // broadcast error message to listeners
                        broadcastError();

                        // clean up
                        loadingFileName = "";
                    }
                }
            } else if ("com.bririvia.djtemolla.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                name = intent.getStringExtra("com.bririvia.djtemolla.extra.FILENAME");
                // Errors in merge-and-delete loads are ignored and the name is not marked, so a
                // later loadPendingCache tries it again.
                if (!intent.getBooleanExtra("com.bririvia.djtemolla.extra.MERGE_AND_DELETE", false)) {
                    if (name != null && name.equals(loadingFileName)) { // make sure it's the current process
                        broadcastError();

                        // clean up
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater jobs that FileDownloaderReceiver starts for downloads finished under
     * another cache. Example: a download started under "a" finishes after switching to "b", whose
     * map lacks the key. The downloader receiver leaves the key pending, and SAVED here removes it
     * and lowers the count. If "b" had the key, it was already removed there, and this handler
     * only broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key, path;
            if ("com.bririvia.djtemolla.AudioCacheUpdater.broadcast.SAVED".equals(action)) { // done saving
                key = intent.getStringExtra("com.bririvia.djtemolla.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.bririvia.djtemolla.extra.PATH");

                    // autoplay intent?
                    if (intent.getBooleanExtra("com.bririvia.djtemolla.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.bririvia.djtemolla.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                // call the pending intent
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only pending keys lower the counter, so each download is counted down at
                    // most once across both receivers.
                    boolean decrement = isPending(key);

                    // is it pending?
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast as a matching path
                        broadcastDownloaded(key, path);

                        // decrement pending job count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();

                            // remove notification
                            stopForeground(true);
                        }
                    } else {
                        // broadcast it regardless
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.bririvia.djtemolla.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast of its own; it only releases the pending
                // key and the counter.
                key = intent.getStringExtra("com.bririvia.djtemolla.extra.KEY");
                if (key != null && key.length() > 0) {
                    // is it pending?
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // decrement pending job count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();

                            // remove notification
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.bririvia.djtemolla.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: no broadcast, only pending
                // cleanup and the counter.
                key = intent.getStringExtra("com.bririvia.djtemolla.extra.KEY");
                if (key != null && key.length() > 0) {
                    // is it pending?
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // decrement pending job count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();

                            // remove notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //region Binder stub

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder holding this service is returned on each bind.
        return new LocalBinder<>(this);
    }

    //endregion

    //region Creation

    @Override
    public void onCreate() {
        // Receivers are registered here, before any start command can launch a worker whose reply
        // they must catch.
        super.onCreate();

        // connect broadcast manager for use in intent-specific utilities
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // the importance level: IMPORTANCE_NONE, IMPORTANCE_MIN, IMPORTANCE_LOW, IMPORTANCE_DEFAULT, IMPORTANCE_HIGH
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The id "audio_cache" must match the one used by getNotificationBuilder. Low
            // importance posts the notification without sound.
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            importance);

            // configure the notification channel
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // No badge, lights or vibration for download progress.
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            // register it
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // initialize map of current
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            // Replaces a missing map or the shared EMPTY map, so the listener assigned next is
            // never set on the shared instance.
            currentMap = new AudioCacheMap(defaultMapSize(), mapListener);
        }

        // assign the item listener
        currentMap.itemListener = cacheItemListener;

        // register receivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bririvia.djtemolla.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bririvia.djtemolla.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bririvia.djtemolla.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bririvia.djtemolla.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bririvia.djtemolla.FileDownloader.broadcast.ERROR");
            // An intent matches only if each of its categories is in the filter, so broadcasts
            // carrying CATEGORY_DEFAULT need it listed here; intents with no category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // register receivers
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bririvia.djtemolla.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bririvia.djtemolla.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bririvia.djtemolla.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared at registration so a stale name cannot block the first save.
                savingFileName = "";
            }
        }

        // register receivers
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bririvia.djtemolla.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bririvia.djtemolla.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bririvia.djtemolla.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bririvia.djtemolla.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared at registration so a stale name cannot block the first load.
                loadingFileName = "";
            }
        }

        // register receivers
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bririvia.djtemolla.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bririvia.djtemolla.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bririvia.djtemolla.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    //endregion

    //region Launch

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only start the service; the other actions each trigger one operation
        // whose result arrives later by broadcast.
        String action = intent.getAction();

        String key, name;
        if (action.equals("com.bririvia.djtemolla.AudioCache.action.START")) {
        } else if (action.equals("com.bririvia.djtemolla.AudioCache.action.SAVE_CACHE")) {
            // get the file name or stick to current one
            name = intent.getStringExtra("com.bririvia.djtemolla.extra.FILENAME");
            // An empty or absent FILENAME falls back to the current cache name. If no cache is
            // current either, startSaver receives an empty name and does nothing.
            if ((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                name = currentFileName;
            }

            // if only saving if changed, then check for changes
            if (!intent.getBooleanExtra("com.bririvia.djtemolla.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                // fire and forget
                saveCache(name);
            }
        } else if (action.equals("com.bririvia.djtemolla.AudioCache.action.LOAD_CACHE")) {
            // get the file name or stick to current one
            name = intent.getStringExtra("com.bririvia.djtemolla.extra.FILENAME");
            // Same fallback as for saving; startLoader ignores a name that is still empty.
            if ((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                name = currentFileName;
            }

            // fire and forget
            startLoader(name);
        } else if (action.equals("com.bririvia.djtemolla.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.bririvia.djtemolla.AudioCache.action.DOWNLOAD")) {
            // The download result is not reported back to the sender of this intent; outcomes are
            // only seen through broadcasts.
            key = intent.getStringExtra("com.bririvia.djtemolla.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bririvia.djtemolla.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bririvia.djtemolla.extra.AUTOPLAY", false);
            PendingIntent pending = intent.getParcelableExtra("com.bririvia.djtemolla.extra.AUTOPLAY_INTENT");

            // fire and forget
            download(key, overwrite, autoplay, pending);
        } else if (action.equals("com.bririvia.djtemolla.AudioCache.action.DELETE")) {
            key = intent.getStringExtra("com.bririvia.djtemolla.extra.FROM_URI");

            // fire and forget
            deleteCacheItem(key);
        }

        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    //endregion

    //region Cleanup

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // No extra work is done when the task is removed.
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unbinding: all clients disconnect
     */
    @Override
    public boolean onUnbind(Intent intent) {
        /* return true: call onRebind when binding again
	 * return false: do not call onRebind, call onBind
	 */
        return true;
    }

    /**
     * Called when the system is running low on memory.
     */
    @Override
    public void onLowMemory() {
        // Nothing is released on low memory; the maps stay in memory.
        super.onLowMemory();
    }

    /**
     * The receivers are unregistered before the final save, so the saver's reply is never handled
     * by this instance. Every listener is then detached from the registry maps, because the static
     * registry outlives the service and the inner listeners hold a reference to it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // quick save
        saveCurrentCache();

        // clear out eventual references, in the registry's maps too
        if (sCacheMaps != null) {
            for (AudioCacheMap map : sCacheMaps.values()) {
                map.itemListener = null;
                map.deleteListener = null;
            }
        }
        if (currentMap != null) {
            currentMap.itemListener = null;
            currentMap.deleteListener = null;
        }
        // With currentMap null, the public methods fall back to their defaults.
        currentMap = null;

        // done
        super.onDestroy();
    }

    //endregion Cleanup

}

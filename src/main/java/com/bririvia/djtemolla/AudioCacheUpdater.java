package com.bririvia.djtemolla;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a key downloaded in another cache than the current one: in its registered map if it has
 * one, else in its saved file, which is written back. Answers SAVED or ERROR by local broadcast
 * with the request's extras (key, path, autoplay and its intent) echoed.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.bririvia.djtemolla.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.bririvia.djtemolla.extra.KEY";
    private static final String EXTRA_PATH = "com.bririvia.djtemolla.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same foreground notification as AudioCacheSaver.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String name = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        File file = getFileStreamPath(name);
        String outcome = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(name);
            // With no registered map, the saved file is edited, or a new map is started if none
            // exists; either way the result is written but not registered.
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.defaultMapSize(), null);
            }
            // Only the file name is stored; getPath joins it with the cache directory.
            map.setFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            map.setDownloaded(key, true);
            // The file is written even when the map is registered, so the saved copy matches it.
            map.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            outcome = "ERROR";
        }
        Intent result = new Intent("com.bririvia.djtemolla.AudioCacheUpdater.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so the receiver gets back whatever it sent.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

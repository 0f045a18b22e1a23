package com.bririvia.djtemolla;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file in the
 * app's files folder, and answers SAVED or ERROR by local broadcast.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.bririvia.djtemolla.extra.FILENAME";
    /**
     * Shared with AudioCacheUpdater through startForeground, so both use the same notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go to the foreground; it does so on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOnlyAlertOnce(true)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done on every start, before the request is queued for the worker thread, so each
        // startForegroundService is followed by startForeground.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String name = intent.getStringExtra(EXTRA_FILENAME);
        // Only a registered map can be saved; without one the reply is ERROR and the file is left
        // as it was.
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        String outcome = "ERROR";
        if (map != null) {
            try {
                // Runs on the worker thread; save copies the entries under the map's lock, so the
                // main thread can keep changing the map meanwhile.
                map.save(getFileStreamPath(name));
                outcome = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The outcome is part of the action, as in AudioCacheLoader.
        Intent result = new Intent("com.bririvia.djtemolla.AudioCacheSaver.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

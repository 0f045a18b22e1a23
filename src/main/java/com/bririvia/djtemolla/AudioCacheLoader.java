package com.bririvia.djtemolla;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a saved cache map from the app's files folder into AudioCacheService's registry under its
 * file name, and answers LOADED, FILE_NOT_FOUND or ERROR by local broadcast, echoing the file name
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The same key names are used on the reply, so a receiver reads the file name and flag back
     * under the names it sent.
     */
    private static final String EXTRA_FILENAME = "com.bririvia.djtemolla.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.bririvia.djtemolla.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String name = intent.getStringExtra(EXTRA_FILENAME);
        // getFileStreamPath resolves the name inside the app's private files folder; a missing
        // file leaves the outcome at FILE_NOT_FOUND and registers nothing.
        File file = getFileStreamPath(name);
        String outcome = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.putCacheMap(name, AudioCacheMap.load(file));
                outcome = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                outcome = "ERROR";
            }
        }
        // The outcome is part of the action, so receivers tell the three replies apart by filter
        // alone.
        Intent result = new Intent("com.bririvia.djtemolla.AudioCacheLoader.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, name);
        // Echoed so the receiver knows what the request asked for; a request without the flag
        // answers false.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

package com.bririvia.djtemolla;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Follows the audio cache's broadcasts for one track URL and tells its listener when the track is
 * in the cache, or that it will not be: a status message and code, then a null track.
 */
final class TrackLoadCallbacks extends BroadcastReceiver {

    interface Listener {
        void onTrackLoaded(LoadedTrack track);

        /**
         * Code -1: the download failed; -2: it was cancelled; -3: it could not start.
         */
        void onStatus(String message, int code);
    }

    private static final String BROADCAST_PREFIX = "com.bririvia.djtemolla.AudioCache.broadcast.";

    private final String url;
    private final Listener listener;

    TrackLoadCallbacks(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "DOWNLOADED");
        filter.addAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST_PREFIX + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((BROADCAST_PREFIX + "STATUS_CHANGE").equals(intent.getAction())) {
            if (url.equals(intent.getStringExtra("com.bririvia.djtemolla.extra.FILE"))) {
                String status = intent.getStringExtra("com.bririvia.djtemolla.extra.STATUS");
                if (CacheItem.Status.ERROR.name().equals(status)) {
                    listener.onStatus(status, -1);
                    listener.onTrackLoaded(null);
                } else if (CacheItem.Status.CANCELLED.name().equals(status)) {
                    listener.onStatus(status, -2);
                    listener.onTrackLoaded(null);
                }
            }
        } else if (url.equals(intent.getStringExtra("com.bririvia.djtemolla.extra.FROM_URI"))) {
            listener.onTrackLoaded(new LoadedTrack(url, intent.getStringExtra("com.bririvia.djtemolla.extra.TO_PATH")));
        }
    }
}

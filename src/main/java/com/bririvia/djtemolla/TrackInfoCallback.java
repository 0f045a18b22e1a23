package com.bririvia.djtemolla;

/**
 * Receives, on the main thread, the tags read from a loaded track; null when there are none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

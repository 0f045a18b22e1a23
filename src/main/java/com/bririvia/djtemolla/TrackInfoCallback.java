package com.bririvia.djtemolla;

/**
 * Receives, on the main thread, the tags read from a loaded track.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

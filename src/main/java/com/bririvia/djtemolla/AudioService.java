package com.bririvia.djtemolla;

/**
 * The playback side's hold on the playlist: the playlist managers hand it each playlist they load,
 * and tell it when an expansion has replaced one.
 */
final class AudioService {
    static Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The playlist from before the expansion is let go; the manager hands the expanded one out as
     * its current playlist.
     */
    static void onPlaylistExpanded(Playlist old) {
        if (playlist == old) {
            playlist = null;
        }
    }
}

package com.bririvia.djtemolla;

/**
 * The playback side's hold on the playlist: the playlist managers hand it each playlist they load,
 * and tell it when an expansion has replaced one.
 */
final class AudioService {
    /**
     * The last playlist handed in, loaded or expanded; null until the first.
     */
    static Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The expanded playlist is kept in place of the one from before the expansion.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

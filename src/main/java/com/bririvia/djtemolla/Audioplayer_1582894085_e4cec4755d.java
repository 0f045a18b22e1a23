/*
 * A player screen that replaces the base manager and the four track callbacks. It keeps the base
 * extra prefix, and it has no updateInfoText of its own, so the base method and field order apply.
 */
package com.bririvia.djtemolla;

import android.content.Intent;

/**
 * The player screen run by the e4cec4755d playlist manager, with its own track callbacks.
 */
public class Audioplayer_1582894085_e4cec4755d extends AudioplayerActivity {

    boolean trackInfoReady;
    String lastMessage;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1582894085_e4cec4755d_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    String getPlaylistPrefix() {
        // This manager's broadcast actions are built from its getPrefix.
        return Audioplayer_1582894085_e4cec4755d_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1582894085_e4cec4755d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1582894085_e4cec4755d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoadCallbacks.Listener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1582894085_e4cec4755d_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1582894085_e4cec4755d_TrackInfoListener(this, item);
    }

    @Override
    Runnable createShowTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1582894085_e4cec4755d_ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1582894085_e4cec4755d_TrackInfoErrorRunnable(this);
    }
}

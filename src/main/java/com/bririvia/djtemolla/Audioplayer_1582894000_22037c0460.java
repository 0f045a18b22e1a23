/*
 * A player screen with its own playlist manager and track callbacks. It keeps the base
 * EXTRA_PREFIX for the EXPAND extras, and it adds notes and a URL to the info text.
 */
package com.bririvia.djtemolla;

import android.content.Intent;

/**
 * The player screen run by the 22037c0460 playlist manager, whose track callbacks fill the info
 * fields below beside the shared ones.
 */
public class Audioplayer_1582894000_22037c0460 extends AudioplayerActivity {

    String infoNotes;
    String infoUrl;
    boolean infoDialogRequested;
    String trackInfoError;

    /**
     * This is a static overload, chosen only for this declared type. It drops genre and comment
     * and adds description, notes and URL after album.
     */
    static void updateInfoText(Audioplayer_1582894000_22037c0460 activity) {
        activity.infoText = lines(activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoDescription, activity.infoNotes, activity.infoUrl);
    }

    @Override
    Intent createLoadIntent(String filename) {
        // The load intent comes from this manager's loadIntent.
        return Audioplayer_1582894000_22037c0460_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    String getPlaylistPrefix() {
        return Audioplayer_1582894000_22037c0460_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1582894000_22037c0460_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1582894000_22037c0460_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoadCallbacks.Listener createTrackLoadListener(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadedHandler(this, item);
    }

    @Override
    Runnable createShowTrackInfoRunnable(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new TrackInfoFailureRunnable(this);
    }
}

/*
 * A player screen that swaps in its own playlist manager and track callbacks, and builds the info
 * text from its detail fields. The base screen's flow stays the same: only the manager calls, the
 * broadcast prefix, the extra prefix and the four callback objects differ.
 */
package com.bririvia.djtemolla;

import android.content.Intent;

/**
 * The player screen run by the ca4116f693 playlist manager, whose track callbacks fill the detail
 * fields below.
 */
public class Audioplayer_1582893955_ca4116f693 extends AudioplayerActivity {

    String trackLoadMessage;
    String detailName;
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailComment;
    String detailUrl;
    boolean showDetails;

    /**
     * This is static, so it does not override the base updateInfoText. It is chosen only where the
     * argument's declared type is this class. Its order is name, title, artist, album, comment,
     * URL.
     */
    static void updateInfoText(Audioplayer_1582893955_ca4116f693 activity) {
        activity.infoText = lines(activity.detailName, activity.detailTitle, activity.detailArtist,
                activity.detailAlbum, activity.detailComment, activity.detailUrl);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1582893955_ca4116f693_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getPlaylistPrefix() {
        return Audioplayer_1582893955_ca4116f693_PlaylistManager.getPackagePrefix();
    }

    /**
     * This manager names its extras under its own prefix.
     */
    @Override
    String getExtraPrefix() {
        // The EXPAND extras are sent under this prefix, for example
        // "com.example.playerapp.PlaylistManager.extra.FILES_RES_ID".
        return "com.example.playerapp.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1582893955_ca4116f693_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1582893955_ca4116f693_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoadCallbacks.Listener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1582893955_ca4116f693_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1582893955_ca4116f693_TrackInfoListener(this, item);
    }

    @Override
    Runnable createShowTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1582893955_ca4116f693_ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1582893955_ca4116f693_TrackInfoErrorRunnable(this);
    }
}

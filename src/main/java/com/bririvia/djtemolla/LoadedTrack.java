package com.bririvia.djtemolla;

/**
 * A track that the audio cache holds: its URL and the path of its local file.
 */
final class LoadedTrack {
    final String url;
    final String path;

    LoadedTrack(String url, String path) {
        this.url = url;
        this.path = path;
    }
}

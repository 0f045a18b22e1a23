package com.bririvia.djtemolla;

/**
 * The tags read from a track's file; each is null when the file has none.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String genre;
}

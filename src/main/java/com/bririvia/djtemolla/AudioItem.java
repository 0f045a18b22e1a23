package com.bririvia.djtemolla;

/**
 * One track of a playlist: where it is fetched from, what it is called, and its type (a file, or a
 * stream that has no file to read).
 */
public class AudioItem {
    public String url;
    public String title;
    public String description;
    /**
     * "stream" makes showTrackInfo show these fields without fetching a file.
     */
    public String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}

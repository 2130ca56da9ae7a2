/*
 * Holds an audio file's title, artist, album and year, as read filled in from a
 * MediaMetadataRetriever. Each field is null where the file has no such tag.
 */
package com.mivorio.dev27966.app214596;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file.
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // When the file has no year tag, the date tag is used instead and kept as it is, so year
        // may hold a full date string.
        if (info.year == null) {
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return info;
    }
}

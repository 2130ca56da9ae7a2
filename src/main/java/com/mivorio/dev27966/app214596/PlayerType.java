package com.mivorio.dev27966.app214596;

/**
 * How AudioService plays a track: it streams it through MediaPlayer.
 */
public enum PlayerType {
    /**
     * The only mode, so every track is streamed.
     */
    STREAM
}

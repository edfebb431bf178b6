/*
 * Holds one grid tile's player id and whether its video is hidden, as reported by
 * VideoGridContainer.
 */
package com.torsarix.agora.ui;

public class VideoData {
    public String playerId;
    public boolean videoMuted;

    public VideoData() {
        this(null, false);
    }

    public VideoData(String pid) {
        this(pid, false);
    }

    public VideoData(String pid, boolean vidMuted) {
        playerId = pid;
        videoMuted = vidMuted;
    }
}

package com.torsarix.agora;

import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * Choices that the stored preferences pick by index: pref_profile_index picks the encoder size,
 * and the pref_mirror_* indexes pick a mirror mode.
 */
public class Constants {

    public static final VideoEncoderConfiguration.VideoDimensions[] VIDEO_DIMENSIONS = {
            new VideoEncoderConfiguration.VideoDimensions(240, 240),
            new VideoEncoderConfiguration.VideoDimensions(320, 240),
            new VideoEncoderConfiguration.VideoDimensions(480, 480),
            new VideoEncoderConfiguration.VideoDimensions(640, 480),
            new VideoEncoderConfiguration.VideoDimensions(1280, 720)
    };

    /**
     * The SDK's mirror modes: 0 auto, 1 mirrored, 2 not mirrored.
     */
    public static final int[] VIDEO_MIRROR_MODES = {0, 1, 2};
}

/*
 * Holds the channel name and the video choices as plain fields with getters and setters. The
 * setters store each value as given, with no range check, so the indexes must fit the arrays in
 * Constants when something reads them.
 */
package com.torsarix.agora.rtc;

/**
 * The channel and the video choices that AgoraPlugin loads from preferences before a join.
 */
public class EngineConfig {
    private String mChannelName;
    /**
     * An index into Constants.VIDEO_DIMENSIONS, chosen by the stored pref_profile_index.
     */
    private int mVideoDimenIndex;
    private boolean mShowVideoStats;
    /**
     * This field and the next two are indexes into Constants.VIDEO_MIRROR_MODES, one each for the
     * local view, the remote views and the encoded stream.
     */
    private int mMirrorLocalIndex;
    private int mMirrorRemoteIndex;
    private int mMirrorEncodeIndex;

    public String getChannelName() {
        return mChannelName;
    }

    public void setChannelName(String channelName) {
        mChannelName = channelName;
    }

    public int getVideoDimenIndex() {
        return mVideoDimenIndex;
    }

    public void setVideoDimenIndex(int index) {
        mVideoDimenIndex = index;
    }

    public void setIfShowVideoStats(boolean show) {
        mShowVideoStats = show;
    }

    public int getMirrorLocalIndex() {
        return mMirrorLocalIndex;
    }

    public void setMirrorLocalIndex(int index) {
        mMirrorLocalIndex = index;
    }

    public int getMirrorRemoteIndex() {
        return mMirrorRemoteIndex;
    }

    public void setMirrorRemoteIndex(int index) {
        mMirrorRemoteIndex = index;
    }

    public int getMirrorEncodeIndex() {
        return mMirrorEncodeIndex;
    }

    public void setMirrorEncodeIndex(int index) {
        mMirrorEncodeIndex = index;
    }
}

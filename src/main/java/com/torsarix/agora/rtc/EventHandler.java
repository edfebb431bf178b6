/*
 * Defines the listener contract AgoraEventHandler fans out to, with one method per relayed engine
 * callback and the engine's own argument lists.
 */
package com.torsarix.agora.rtc;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.models.UserInfo;

public interface EventHandler {

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    /**
     * Takes the engine's nested RtcStats type, as it arrives in the engine's leave callback.
     */
    void onLeaveChannel(IRtcEngineEventHandler.RtcStats rtcStats);

    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onUserJoined(int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed);

    void onLocalUserRegistered(int uid, String userAccount);

    void onUserInfoUpdated(int uid, UserInfo userInfo);
}

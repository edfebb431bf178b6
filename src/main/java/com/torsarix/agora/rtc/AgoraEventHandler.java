/*
 * Relays each RTC engine callback, with its arguments unchanged, to every registered EventHandler
 * in the order the handlers were added. Handlers are kept in one list that addHandler and
 * removeHandler change and that every callback method walks.
 */
package com.torsarix.agora.rtc;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.models.UserInfo;

import java.util.ArrayList;

public class AgoraEventHandler extends IRtcEngineEventHandler {

    /**
     * A plain list, so a handler added twice gets each event twice, and ArrayList.remove(Object)
     * drops only the first match.
     */
    private ArrayList<EventHandler> mHandler = new ArrayList<>();

    public void addHandler(EventHandler handler) {
        mHandler.add(handler);
    }

    public void removeHandler(EventHandler handler) {
        mHandler.remove(handler);
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        // The same loop is used by every callback below; with no handlers registered, the event is
        // dropped.
        for (EventHandler handler : mHandler) {
            handler.onJoinChannelSuccess(channel, uid, elapsed);
        }
    }

    @Override
    public void onLeaveChannel(RtcStats rtcStats) {
        for (EventHandler handler : mHandler) {
            handler.onLeaveChannel(rtcStats);
        }
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        for (EventHandler handler : mHandler) {
            handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        for (EventHandler handler : mHandler) {
            handler.onUserJoined(uid, elapsed);
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        for (EventHandler handler : mHandler) {
            handler.onUserOffline(uid, reason);
        }
    }

    @Override
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
        for (EventHandler handler : mHandler) {
            handler.onRemoteVideoStateChanged(uid, state, reason, elapsed);
        }
    }

    @Override
    public void onLocalUserRegistered(int uid, String userAccount) {
        for (EventHandler handler : mHandler) {
            handler.onLocalUserRegistered(uid, userAccount);
        }
    }

    @Override
    public void onUserInfoUpdated(int uid, UserInfo userInfo) {
        for (EventHandler handler : mHandler) {
            handler.onUserInfoUpdated(uid, userInfo);
        }
    }
}

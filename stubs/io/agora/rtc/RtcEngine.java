/*
 * Stand-in for the Agora RTC SDK 3.x (io.agora.rtc), whose engine is native code that a JVM can't
 * load and that needs Agora's servers. Channels live in this process: engines that join one
 * channel name meet there, so two app instances in one run are two participants. As after a
 * server round trip, events never run inside the call that causes them: they reach the handler on
 * the main looper after a short delay.
 */
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceView;

import io.agora.rtc.models.UserInfo;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtcEngine {
    private static final long EVENT_DELAY_MS = 50;
    private static final int USER_OFFLINE_QUIT = 0;

    private static final List<RtcEngine> engines = new ArrayList<>();
    private static final Map<String, List<RtcEngine>> channels = new HashMap<>();
    private static int lastUid = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String appId;
    private final IRtcEngineEventHandler handler;

    private boolean videoEnabled;
    private boolean localVideoEnabled = true;
    private boolean localAudioMuted;
    private VideoEncoderConfiguration encoderConfiguration;

    private String channel;
    private String userAccount;
    private int uid;

    private RtcEngine(String appId, IRtcEngineEventHandler handler) {
        this.appId = appId;
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler)
            throws Exception {
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("RtcEngine: an app id is needed");
        }
        RtcEngine engine = new RtcEngine(appId, handler);
        engines.add(engine);
        return engine;
    }

    public static synchronized void destroy() {
        for (RtcEngine engine : new ArrayList<>(engines)) {
            engine.leaveChannel();
        }
        engines.clear();
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * Profiles, roles, streams, log files and renderers change nothing in the stand-in's channels.
     */
    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setClientRole(int role) {
        return 0;
    }

    public int enableDualStreamMode(boolean enabled) {
        return 0;
    }

    public int setLogFile(String filePath) {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        return 0;
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) {
        encoderConfiguration = configuration;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    /**
     * Turning the camera off or on tells the others in the channel that this user's video stopped
     * (state 0, reason 5: muted) or is decoding again (state 2, reason 6: unmuted).
     */
    public int enableLocalVideo(boolean enabled) {
        synchronized (RtcEngine.class) {
            if (enabled == localVideoEnabled) {
                return 0;
            }
            localVideoEnabled = enabled;
            int me = uid;
            if (channel != null) {
                for (RtcEngine other : others()) {
                    if (enabled) {
                        other.post(() -> other.handler.onRemoteVideoStateChanged(me, 2, 6, 0));
                    } else {
                        other.post(() -> other.handler.onRemoteVideoStateChanged(me, 0, 5, 0));
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Joins under a user account, which gets a uid unique in this process. The joiner and those
     * already in the channel hear of each other, and of each other's first frame when its video
     * is on.
     */
    public int joinChannelWithUserAccount(String token, String channelName, String userAccount) {
        synchronized (RtcEngine.class) {
            if (channel != null || TextUtils.isEmpty(channelName) || TextUtils.isEmpty(userAccount)) {
                return -2;
            }
            this.userAccount = userAccount;
            uid = ++lastUid;
            channel = channelName;
            List<RtcEngine> members = channels.get(channelName);
            if (members == null) {
                members = new ArrayList<>();
                channels.put(channelName, members);
            }
            int me = uid;
            post(() -> handler.onLocalUserRegistered(me, userAccount));
            post(() -> handler.onJoinChannelSuccess(channelName, me, 0));
            for (RtcEngine other : members) {
                meet(this, other);
                meet(other, this);
            }
            members.add(this);
        }
        return 0;
    }

    public int leaveChannel() {
        synchronized (RtcEngine.class) {
            if (channel == null) {
                return 0;
            }
            List<RtcEngine> members = channels.get(channel);
            members.remove(this);
            int me = uid;
            for (RtcEngine other : members) {
                other.post(() -> other.handler.onRemoteVideoStateChanged(me, 0, 7, 0));
                other.post(() -> other.handler.onUserOffline(me, USER_OFFLINE_QUIT));
            }
            if (members.isEmpty()) {
                channels.remove(channel);
            }
            channel = null;
            post(() -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        }
        return 0;
    }

    /**
     * What listener hears of newcomer.
     */
    private static void meet(RtcEngine listener, RtcEngine newcomer) {
        UserInfo info = new UserInfo();
        info.uid = newcomer.uid;
        info.userAccount = newcomer.userAccount;
        int uid = newcomer.uid;
        listener.post(() -> listener.handler.onUserJoined(uid, 0));
        listener.post(() -> listener.handler.onUserInfoUpdated(uid, info));
        if (newcomer.videoEnabled && newcomer.localVideoEnabled) {
            VideoEncoderConfiguration.VideoDimensions size = newcomer.encoderConfiguration == null
                    ? new VideoEncoderConfiguration.VideoDimensions(0, 0) : newcomer.encoderConfiguration.dimensions;
            listener.post(() -> listener.handler.onFirstRemoteVideoDecoded(uid, size.width, size.height, 0));
        }
    }

    private List<RtcEngine> others() {
        List<RtcEngine> members = new ArrayList<>(channels.get(channel));
        members.remove(this);
        return members;
    }

    private void post(Runnable event) {
        mainHandler.postDelayed(event, EVENT_DELAY_MS);
    }
}

/*
 * Drives the Agora plugin through the Cordova bridge, with one launched activity per participant,
 * and checks what reaches JavaScript and what the engine and the video grid hold. A Participant
 * launches the app and can be granted permissions. It joins by first registering the
 * videoLayoutUpdated callback, which answers with a NO_RESULT keep-alive and then carries each
 * video order, and only then calling joinChannel. Participants in one test share a channel name,
 * so each sees the others as remote users. Engine and grid state are read by reflection, and idle
 * lets the main looper run delayed work before each assert.
 */
package com.zenlavik.playtogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.torsarix.agora.AgoraPlugin;
import com.torsarix.agora.Constants;
import com.torsarix.agora.ui.VideoGridContainer;
import com.torsarix.agora.utils.PrefManager;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoEncoderConfiguration;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public class AgoraPluginTest extends AppTestCase {

    /**
     * The order JSON that a lone participant gets: one entry, with video on.
     */
    private static final String ORDER_ALICE = "[{\"playerId\":\"alice\",\"videoMuted\":false}]";

    /** One app instance in a channel: its activity, its plugin and the JavaScript order callback. */
    private static class Participant {
        final ActivityController<MainActivity> controller = launch();
        final MainActivity activity = controller.get();
        final AgoraPlugin plugin = plugin(activity, "Agora");
        Js order;

        Participant grant(String... permissions) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
            return this;
        }

        Participant join(String channel, String player) throws Exception {
            // The order callback is registered before the join so that the order sent on joining
            // reaches it. idle(200) then lets work that the plugin posts with up to 200 ms of
            // delay run before the caller checks anything.
            order = call(activity, "Agora", "videoLayoutUpdated", "[]");
            assertEquals(PluginResult.Status.NO_RESULT.ordinal(), order.next().getStatus());
            Js join = call(activity, "Agora", "joinChannel", "[\"" + channel + "\",\"" + player + "\"]");
            assertEquals(PluginResult.Status.OK.ordinal(), join.next().getStatus());
            idle(200);
            return this;
        }

        String answer(String action, String args) throws Exception {
            return call(activity, "Agora", action, args).nextMessage();
        }

        VideoGridContainer grid() {
            return field(plugin, "mVideoGridContainer");
        }

        /**
         * Reads a boolean field that the engine keeps, such as localAudioMuted or
         * localVideoEnabled.
         */
        boolean engine(String state) {
            return field(plugin.mRtcEngine, state);
        }
    }

    private static Participant inRoom(String channel, String player) throws Exception {
        // Grants both camera and microphone and joins at once.
        return new Participant().grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).join(channel, player);
    }

    @Test
    public void permissionStatusAnswersTheRealGrants() throws Exception {
        Participant user = new Participant();
        // With no grant, hasPermission and both per-permission flags are false. Granting only the
        // camera sets the camera flag, but hasPermission stays false.
        JSONObject none = new JSONObject(user.answer("getPermissionStatus", "[]"));
        assertFalse(none.getBoolean("hasPermission"));
        assertFalse(none.getJSONObject("permissions").getBoolean("microphone"));
        assertFalse(none.getJSONObject("permissions").getBoolean("camera"));

        user.grant(Manifest.permission.CAMERA);
        JSONObject camera = new JSONObject(user.answer("getPermissionStatus", "[]"));
        assertFalse(camera.getBoolean("hasPermission"));
        assertFalse(camera.getJSONObject("permissions").getBoolean("microphone"));
        assertTrue(camera.getJSONObject("permissions").getBoolean("camera"));
    }

    @Test
    public void requestPermissionsAsksAndroidAndAnswersFromTheResult() throws Exception {
        Participant user = new Participant();
        Js js = call(user.activity, "Agora", "requestPermissions", "[]");
        ShadowActivity shadow = shadowOf(user.activity);
        // The request goes through the activity, so the test waits for Android's permission
        // request. The request asks for the microphone first and the camera second.
        await(() -> shadow.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[1]);

        user.grant(Manifest.permission.RECORD_AUDIO);
        // The microphone is granted on the shadow and reported as granted in the result, while the
        // camera stays denied in both, so the answer shows a partial grant.
        user.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        JSONObject partial = new JSONObject(js.nextMessage());
        assertFalse(partial.getBoolean("hasPermission"));
        assertTrue(partial.getJSONObject("permissions").getBoolean("microphone"));
        assertFalse(partial.getJSONObject("permissions").getBoolean("camera"));

        user.grant(Manifest.permission.CAMERA);
        // Once both permissions are granted, requestPermissions answers with hasPermission true.
        JSONObject all = new JSONObject(user.answer("requestPermissions", "[]"));
        assertTrue(all.getBoolean("hasPermission"));
        assertTrue(all.getJSONObject("permissions").getBoolean("camera"));
    }

    @Test
    public void joinPutsTheLocalTileOverTheWebView() throws Exception {
        Participant alice = new Participant().grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Profile index 3 and encode mirror index 2 are stored before the join, and the join must
        // pick VIDEO_DIMENSIONS[3] (640 by 480) and mirror mode 2 from Constants. commit writes
        // the values at once, so they are in place when the join reads them.
        PrefManager.getPreferences(alice.activity).edit().putInt("pref_profile_index", 3)
                .putInt("pref_mirror_encode", 2).commit();
        alice.join("room-join", "alice");

        RtcEngine engine = alice.plugin.mRtcEngine;
        assertEquals(alice.activity.getString(R.string.agora_app_id), field(engine, "appId"));
        assertEquals("room-join", field(engine, "channel"));
        assertEquals("alice", field(engine, "userAccount"));
        VideoEncoderConfiguration encoder = field(engine, "encoderConfiguration");
        assertSame(Constants.VIDEO_DIMENSIONS[3], encoder.dimensions);
        assertEquals(Constants.VIDEO_MIRROR_MODES[2], encoder.mirrorMode);

        VideoGridContainer grid = alice.grid();
        // The grid is added to the same parent as the web view, which places the local tile over
        // the page. With nobody else in the channel, the grid holds one tile.
        assertSame(webView(alice.activity).getView().getParent(), grid.getParent());
        assertEquals(1, grid.getChildCount());
        assertEquals(ORDER_ALICE, alice.order.last());
    }

    @Test
    public void joinIsRefusedWithoutChannelPlayerOrCamera() throws Exception {
        Participant user = new Participant().grant(Manifest.permission.RECORD_AUDIO);
        // An empty channel, an empty player name and a missing camera grant are each refused with
        // an error that names joinChannel, and none of them creates an engine.
        for (String args : new String[] {"[\"\",\"alice\"]", "[\"room-refused\",\"\"]", "[\"room-refused\",\"alice\"]"}) {
            Js join = call(user.activity, "Agora", "joinChannel", args);
            PluginResult answer = join.next();
            assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
            assertEquals("joinChannel", new JSONObject(answer.getMessage()).getString("error"));
        }
        assertNull(user.plugin.mRtcEngine);
    }

    /** A device whose video engine can't start. */
    @Implements(value = RtcEngine.class, isInAndroidSdk = false)
    public static class ShadowFailingRtcEngine {
        /**
         * Makes RtcEngine.create throw, so the plugin meets the failure it gets when the engine
         * can't start.
         */
        @Implementation
        protected static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
            throw new Exception("the engine's native library is missing");
        }
    }

    /**
     * The shadow applies only to this test, and instrumenting the SDK package lets Robolectric
     * shadow a class outside the Android SDK.
     */
    @Test
    @Config(shadows = ShadowFailingRtcEngine.class, instrumentedPackages = "io.agora.rtc")
    public void joinIsRefusedWhenTheEngineCannotStart() throws Exception {
        Participant user = new Participant().grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PluginResult answer = call(user.activity, "Agora", "joinChannel", "[\"room-engine\",\"alice\"]").next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
        assertEquals("joinChannel", new JSONObject(answer.getMessage()).getString("error"));
        // A failed start is answered with the same error as a refused join, and no grid is made.
        assertNull(user.grid());
    }

    @Test
    public void joinBeforeTheOrderCallbackSendsTheOrderOnceItComes() throws Exception {
        Participant alice = new Participant().grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // joinChannel comes before any order callback exists. Registering the callback and then
        // sending muteVideo(false) still delivers the order, because that order has not reached
        // JavaScript yet; compare unchangedOrderIsNotSentAgain.
        assertEquals(PluginResult.Status.OK.ordinal(),
                call(alice.activity, "Agora", "joinChannel", "[\"room-late\",\"alice\"]").next().getStatus());
        idle(200);
        assertEquals(1, alice.grid().getChildCount());

        Js order = call(alice.activity, "Agora", "videoLayoutUpdated", "[]");
        alice.answer("muteVideo", "[false]");
        idle(0);
        assertEquals(ORDER_ALICE, order.last());
    }

    @Test
    public void remoteParticipantsComeAndGoInTheGrid() throws Exception {
        Participant alice = inRoom("room-remote", "alice");
        Participant bob = inRoom("room-remote", "bob");

        // Each side lists its own player first, and the remote tile is visible because the other
        // participant's video is on.
        assertEquals(2, alice.grid().getChildCount());
        assertEquals(View.VISIBLE, alice.grid().getChildAt(1).getVisibility());
        assertEquals("[{\"playerId\":\"alice\",\"videoMuted\":false},{\"playerId\":\"bob\",\"videoMuted\":false}]",
                alice.order.last());
        assertEquals("[{\"playerId\":\"bob\",\"videoMuted\":false},{\"playerId\":\"alice\",\"videoMuted\":false}]",
                bob.order.last());

        // Muting and then unmuting video on one side changes only that player's videoMuted flag in
        // the other side's order.
        bob.answer("muteVideo", "[true]");
        idle(200);
        assertEquals("[{\"playerId\":\"alice\",\"videoMuted\":false},{\"playerId\":\"bob\",\"videoMuted\":true}]",
                alice.order.last());
        bob.answer("muteVideo", "[false]");
        idle(200);
        assertEquals("[{\"playerId\":\"alice\",\"videoMuted\":false},{\"playerId\":\"bob\",\"videoMuted\":false}]",
                alice.order.last());

        bob.answer("leaveChannel", "[]");
        idle(200);
        assertEquals(1, alice.grid().getChildCount());
        // The offline state change and the user offline event both remove bob: the order is sent once.
        assertEquals(ORDER_ALICE, alice.order.last());
    }

    @Test
    public void unhandledRemoteVideoStatesChangeNothing() throws Exception {
        Participant alice = inRoom("room-states", "alice");
        Participant bob = inRoom("room-states", "bob");
        // Drains the orders sent during the joins, so that a null result later means nothing new
        // was sent.
        alice.order.last();

        // uid is the id that the engine gave to the second participant, so the calls below target
        // its real tile.
        int bobUid = field(bob.plugin.mRtcEngine, "uid");
        // The plugin leaves these two state and reason combinations alone: no new order reaches
        // JavaScript and the remote tile stays visible.
        alice.plugin.onRemoteVideoStateChanged(bobUid, 1, 0, 0);
        alice.plugin.onRemoteVideoStateChanged(bobUid, 0, 3, 0);
        idle(0);
        assertNull(alice.order.last());
        assertEquals(View.VISIBLE, alice.grid().getChildAt(1).getVisibility());
    }

    @Test
    public void setConfigLaysTheGridOut() throws Exception {
        Participant alice = new Participant().grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // With at most two tiles per row, three participants make two columns. The third tile
        // starts the second row under the first, with the same left margin and a smaller top
        // margin.
        Js config = call(alice.activity, "Agora", "setConfig", "[{\"MAX_ITEMS_PER_ROW\":2}]");
        assertEquals(PluginResult.Status.OK.ordinal(), config.next().getStatus());
        alice.join("room-layout", "alice");
        inRoom("room-layout", "bob");
        inRoom("room-layout", "carol");

        VideoGridContainer grid = alice.grid();
        assertEquals(3, grid.getChildCount());
        assertEquals(2, grid.getColumnCount());
        ViewGroup.MarginLayoutParams first = (ViewGroup.MarginLayoutParams) grid.getChildAt(0).getLayoutParams();
        ViewGroup.MarginLayoutParams third = (ViewGroup.MarginLayoutParams) grid.getChildAt(2).getLayoutParams();
        assertEquals(first.leftMargin, third.leftMargin);
        assertTrue(third.topMargin < first.topMargin);

        // A second setConfig while in a channel updates the limit that the grid stores.
        alice.answer("setConfig", "[{\"MAX_ITEMS_PER_ROW\":4}]");
        assertEquals(4, (int) field(grid, "MAX_ITEMS_PER_ROW"));

        // A string where a JSON object is expected fails to parse. The error message is a JSON
        // string, which is why it starts with a quote before AGORA JSONException.
        Js wrong = call(alice.activity, "Agora", "setConfig", "[\"rows\"]");
        PluginResult answer = wrong.next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
        assertTrue(answer.getMessage(), answer.getMessage().startsWith("\"AGORA JSONException: "));
    }

    @Test
    public void muteAndPauseFollowWhatWasOn() throws Exception {
        Participant alice = inRoom("room-mute", "alice");
        View localTile = alice.grid().getChildAt(0);

        // Muting video turns the engine's local video off, hides the local tile and sends an order
        // with videoMuted true. A pause and resume afterwards keeps both mutes.
        alice.answer("muteAudio", "[true]");
        assertTrue(alice.engine("localAudioMuted"));
        alice.answer("muteVideo", "[true]");
        idle(0);
        assertFalse(alice.engine("localVideoEnabled"));
        assertEquals(View.INVISIBLE, localTile.getVisibility());
        assertEquals("[{\"playerId\":\"alice\",\"videoMuted\":true}]", alice.order.last());

        alice.controller.pause().resume();
        idle(0);
        assertTrue(alice.engine("localAudioMuted"));
        assertFalse(alice.engine("localVideoEnabled"));

        alice.answer("muteAudio", "[false]");
        alice.answer("muteVideo", "[false]");
        idle(0);
        // Pausing with audio and video on mutes the audio and hides the tile, and resuming brings
        // both back. So resume restores what was on before the pause instead of turning everything
        // on.
        alice.controller.pause();
        idle(0);
        assertTrue(alice.engine("localAudioMuted"));
        assertEquals(View.INVISIBLE, localTile.getVisibility());
        alice.controller.resume();
        idle(0);
        assertFalse(alice.engine("localAudioMuted"));
        assertTrue(alice.engine("localVideoEnabled"));
        assertEquals(View.VISIBLE, localTile.getVisibility());
    }

    @Test
    public void unchangedOrderIsNotSentAgain() throws Exception {
        Participant alice = inRoom("room-order", "alice");
        // Drains the join's order, so that a null below means muteVideo(false) sent nothing, since
        // it leaves the order as it was.
        alice.order.last();

        alice.answer("muteVideo", "[false]");
        idle(0);
        assertNull(alice.order.last());
    }

    @Test
    public void leaveRemovesTheGridAndResetsTheFlags() throws Exception {
        Participant alice = inRoom("room-leave", "alice");
        Participant bob = inRoom("room-leave", "bob");
        VideoGridContainer grid = alice.grid();

        // Leaving clears the engine's channel and detaches and empties the grid. The other
        // participant's order then drops to its own entry.
        alice.answer("leaveChannel", "[]");
        idle(200);
        assertNull(field(alice.plugin.mRtcEngine, "channel"));
        assertNull(grid.getParent());
        assertEquals(0, grid.getChildCount());
        assertEquals("[{\"playerId\":\"bob\",\"videoMuted\":false}]", bob.order.last());

        // After leaving, a pause and resume does not turn local video back on.
        alice.controller.pause().resume();
        idle(0);
        assertFalse(alice.engine("localVideoEnabled"));

        // Destroying the other participant's activity also takes it out of the channel.
        bob.controller.pause().stop().destroy();
        assertNull(field(bob.plugin.mRtcEngine, "channel"));
    }
}

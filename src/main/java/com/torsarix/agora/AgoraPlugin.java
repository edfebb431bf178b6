/*
 * Bridges Cordova JavaScript calls to an Agora RtcEngine video call and lays the call's video
 * tiles over the web view. execute routes each action, running the splash-screen messages on the
 * UI thread and the rest on Cordova's thread pool. joinChannel checks the camera and microphone
 * permissions, creates and configures the engine, joins by user account and then, on the UI
 * thread, puts the local preview into a VideoGridContainer added beside the web view. Engine
 * callbacks reach this class through mHandler and add, show, hide or remove remote tiles, each
 * change ending in refreshVideoOrder, which pushes the grid's order to the open callback kept by
 * videoLayoutUpdated. Permission requests share one pending callback, and the isVideoEnabled and
 * isAudioEnabled flags let onResume restore only the streams the user had left on.
 */
package com.torsarix.agora;

import android.Manifest;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import com.torsarix.agora.rtc.AgoraEventHandler;
import com.torsarix.agora.rtc.EngineConfig;
import com.torsarix.agora.rtc.EventHandler;
import com.torsarix.agora.ui.VideoData;
import com.torsarix.agora.ui.VideoGridContainer;
import com.torsarix.agora.utils.FileUtil;
import com.torsarix.agora.utils.PrefManager;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.models.UserInfo;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own EventHandler: joinChannel adds it to mHandler, and leaveChannel and onDestroy
 * take it out again.
 */
public class AgoraPlugin extends CordovaPlugin implements EventHandler {

    private static final String TAG = "Agora";
    private static final String LOG_TAG = "AgoraPlugin";
    /**
     * Keys of the JSON objects handed to the JavaScript callbacks: permission answers look like
     * {"hasPermission": bool, "permissions": {"microphone": bool, "camera": bool}}, and failures
     * like {"error": action, "message": text}.
     */
    private static final String KEY_ERROR = "error";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_RESULT_PERMISSION = "hasPermission";
    private static final String KEY_PERMISSION_VALUES = "permissions";
    /**
     * Passed to cordova.requestPermissions; onRequestPermissionResult does not check it, so any
     * permission result reaching this plugin answers the pending callback.
     */
    private static final int REQUEST_CODE_ENABLE_PERMISSION = 55433;
    private static final String ACTION_REQUEST_PERMISSION = "requestPermission";
    /**
     * Stays null until initializeAgoraEngine creates an engine; onPause, onResume, muteAudio,
     * pauseBroadcast and leaveChannel test it for null before use.
     */
    public RtcEngine mRtcEngine;
    /**
     * Both are set together by joinChannel only after the channel and player id pass validation;
     * mPlayerId is later used as the user account when joining.
     */
    private String mChannelName = null;
    private String mPlayerId = null;

    /**
     * Holds the channel name set in joinChannel and the dimension and mirror indices read from
     * preferences in initConfig; configVideo and prepareRtcVideo use those indices to pick entries
     * from the Constants arrays.
     */
    public EngineConfig mGlobalConfig = new EngineConfig();

    /**
     * Created once, on the UI thread, by the first startBroadcast and reused afterwards;
     * leaveChannel detaches it from the view tree but keeps the object here for the next join.
     */
    private VideoGridContainer mVideoGridContainer;
    /**
     * Live grid layout settings: initialize seeds them from the k-prefixed defaults below,
     * setConfig overrides them, and both startBroadcast and setConfig pass them to the grid as a
     * JSON object keyed by these same names.
     */
    private int MAX_ITEMS_PER_ROW;
    private float MARGIN_WIDTH_PERCENT;
    private float X_BUFFER_PERCENT;
    private float Y_BUFFER_PERCENT;
    private float MAX_VIDEO_WIDTH;
    private float VIDEO_HEIGHT_RATIO;
    private float STARTING_Y;

    /**
     * Defaults for the layout settings above; the fractions are shares of the screen width or
     * height, so .25f caps a tile at a quarter of the usable width.
     */
    public static final int kMaxItemsPerRow = 3;
    public static final float kMarginWidthPercent = .02f;
    public static final float kXBufferPercent = .01f;
    public static final float kYBufferPercent = .01f;
    public static final float kMaxVideoWidth = .25f;
    public static final float kVideoHeightRatio = 1f;
    public static final float kStartingY = .1f;

    /**
     * Set true by onJoinChannelSuccess, changed by muteVideo and muteAudio, and cleared by
     * leaveChannel; onPause leaves them untouched so that onResume can tell which streams the user
     * wanted on.
     */
    private boolean isVideoEnabled = false;
    private boolean isAudioEnabled = false;
    /**
     * Set true inside the UI-thread runnable of startBroadcast rather than by the engine's join
     * callback, and read by onPause before muting audio.
     */
    private boolean didJoinRoom = false; // The flag to indicate if we've successfully joined the room.

    /**
     * The handler given to RtcEngine.create, so engine events are delivered to it; this plugin
     * adds and removes itself from it.
     */
    public AgoraEventHandler mHandler = new AgoraEventHandler();

    /**
     * The single pending permission request; each path that answers it sets it back to null so the
     * call is answered once, and a new checkPermissions call replaces an unanswered one.
     */
    private CallbackContext permissionsCallback;

    /**
     * Position matters: index 0 is the microphone and index 1 the camera, matching
     * PERMISSION_STRINGS, and getEachPermissionStatus places each result by its index here.
     */
    private String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    /**
     * JSON key for each entry of PERMISSIONS at the same index; the permission answers read
     * indices 0 and 1 directly, so both arrays need these two entries in this order.
     */
    private String[] PERMISSION_STRINGS = {
            "microphone",
            "camera"
    };

    protected RtcEngine rtcEngine() {
        return mRtcEngine;
    }

    protected EngineConfig config() {
        return mGlobalConfig;
    }


    /**
     * joinChannel registers this plugin here so its EventHandler methods can be reached through
     * mHandler.
     */
    protected void registerRtcEventHandler(EventHandler handler) {
        mHandler.addHandler(handler);
    }

    protected void removeRtcEventHandler(EventHandler handler) {
        mHandler.removeHandler(handler);
    }

    /**
     * Runs when Cordova creates the plugin, so the layout settings start from the defaults and
     * setConfig can change them before any join.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        MAX_ITEMS_PER_ROW = kMaxItemsPerRow;
        MARGIN_WIDTH_PERCENT = kMarginWidthPercent;
        X_BUFFER_PERCENT = kXBufferPercent;
        Y_BUFFER_PERCENT = kYBufferPercent;
        MAX_VIDEO_WIDTH = kMaxVideoWidth;
        VIDEO_HEIGHT_RATIO = kVideoHeightRatio;
        STARTING_Y = kStartingY;

        didJoinRoom = false;
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    /**
     * Audio is muted only once startBroadcast has marked the room as joined; pauseBroadcast(true)
     * then stops local capture and hides the local tile, and does nothing when no engine exists.
     */
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        Log.d("AGORA", "onPause");

        if (mRtcEngine != null) {
            if ( didJoinRoom ) {
                mRtcEngine.muteLocalAudioStream(true);
            }
        }
        pauseBroadcast(true);
    }

    /**
     * Restores only what the flags allow: after muteVideo(true) the flag is false, so the local
     * video stays hidden after a resume even though onPause also hid it.
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        Log.d("AGORA", "onResume " +
                " isVideoEnabled[" + isVideoEnabled + "] " +
                " isAudioEnabled[" + isAudioEnabled + "]");

        if (isVideoEnabled) {
            pauseBroadcast(false);
        }

        if (isAudioEnabled && mRtcEngine != null) {
            mRtcEngine.muteLocalAudioStream(false);
        }

  }

    /**
     * Takes this plugin out of mHandler, leaves any channel, then calls the static
     * RtcEngine.destroy even when no engine was created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        removeRtcEventHandler(this);
        if (rtcEngine() != null) {
            rtcEngine().leaveChannel();
        }
        RtcEngine.destroy();
    }

    /********************************************************************************************************************
     * Video Order Update
     *******************************************************************************************************************/


    private JSONArray videoOrderArray;
    /**
     * videoLayoutUpdated sets this together with videoOrderArray, which holds the last order sent,
     * so refreshVideoOrder can compare against it.
     */
    private CallbackContext videoOrderCallback;

    /**
     * Pushes the grid's current order to the callback kept by videoLayoutUpdated, but only when it
     * differs from the last push. Sends nothing until videoLayoutUpdated has set videoOrderArray
     * and videoOrderCallback.
     */
    private void refreshVideoOrder() {
        // Runs on the UI thread in every caller shown here, as each caller is a UI runnable.
        Log.d("AGORA", "0601 refreshVideoOrder");

        if (null != mVideoGridContainer && null != videoOrderCallback) {
            List<VideoData> videoOrder = mVideoGridContainer.getVideoOrder();
            JSONArray jsonArray = new JSONArray();

            // A different length is a change at once: last sent [A, B] against current [A, B, C]
            // sends without comparing entries.
            int videoOrderArrayLength = videoOrderArray.length();
            int videoOrderLength = videoOrder.size();
            boolean didChange = videoOrderArrayLength != videoOrderLength;

            for (int i = 0; i < videoOrderLength; i++) {
                VideoData data = videoOrder.get(i);
                String playerId = data.playerId;
                boolean videoMuted = data.videoMuted;

                // Entries are compared only while no change has been found, but the loop always
                // runs to the end because jsonArray must hold the full current order. For example
                // [A muted=false, B muted=false] against current [A false, B true] finds the
                // change at i = 1.
                if (didChange == false && i < videoOrderArrayLength) {
                    JSONObject obj = videoOrderArray.optJSONObject(i);
                    String playerId2 = obj.optString("playerId");
                    boolean videoMuted2 = obj.optBoolean("videoMuted");

                    if (playerId.equals(playerId2) == false
                            || videoMuted != videoMuted2) {
                        didChange = true;
                    }

                }

                // Convert data to JSON format
                JSONObject jsonData = new JSONObject();
                addProperty(jsonData, "playerId", playerId);
                addProperty(jsonData, "videoMuted", videoMuted);
                jsonArray.put(jsonData);
            }

            // When nothing differs nothing is sent, so repeated refreshes after the same change
            // reach JavaScript only once.
            if (didChange) {
                videoOrderArray = jsonArray;
                PluginResult result = new PluginResult(PluginResult.Status.OK, jsonArray);
                // Keeping the callback lets the same JavaScript call receive every later order
                // change.
                result.setKeepCallback(true);

                //Send the data to Cordova JavaScript
                videoOrderCallback.sendPluginResult(result);
            }
        }
    }
    /********************************************************************************************************************/



    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The splash-screen message is posted on the UI thread, while success is returned at once
        // without waiting for that runnable.
        if (action.equals("hide")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.postMessage("splashscreen", "hide");

                }
            });
            callbackContext.success();
            return true;
        } else if (action.equals("show")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.postMessage("splashscreen", "show");
                }
            });
            callbackContext.success();
            return true;
        } else if (action.equals("joinChannel")) {

            // Engine and permission actions run on Cordova's thread pool; returning true only says
            // the action was recognised, and the result reaches JavaScript later through
            // callbackContext.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    joinChannel(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("leaveChannel")) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    leaveChannel(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("muteAudio")) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    muteAudio(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("muteVideo")) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    muteVideo(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("getPermissionStatus")) {

            // A JSONException thrown by the worker is turned into an error result so the
            // JavaScript call is still answered.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        getPermissionStatus(args, callbackContext);
                    } catch (JSONException e) {
                        Log.d("JSONException: ", e.getMessage());
                        callbackContext.error("AGORA JSONException: "+ e.getMessage());
                    }
                }
            });
            return true;
        } else if (action.equals("requestPermissions")) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        checkPermissions(args, callbackContext);
                    } catch (JSONException e) {
                        Log.d("JSONException: ", e.getMessage());
                        callbackContext.error("AGORA JSONException: "+ e.getMessage());
                    }
                }
            });
            return true;
        } else if (action.equals("setConfig")) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        setConfig(args, callbackContext);
                    } catch (JSONException e) {
                        Log.d("JSONException: ", e.getMessage());
                        callbackContext.error("AGORA JSONException: "+ e.getMessage());
                    }
                }
            });
            return true;
        } else if (action.equals("videoLayoutUpdated")) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        videoLayoutUpdated(args, callbackContext);
                    } catch (JSONException e) {
                        Log.d("JSONException: ", e.getMessage());
                        callbackContext.error("AGORA JSONException: "+ e.getMessage());
                    }
                }
            });
            return true;
        }

        // Returning false tells Cordova the action name is unknown, and Cordova reports that to
        // the caller.
        return false;
    }


    /********************************************************************************************************************
     * Permission Handling
     *******************************************************************************************************************/

    /**
     * Checks if app has the given permission.
     *
     * @param perm Permission to check
     * @return true if permission is granted
     */
    private boolean permissionGranted(String perm) {
        // A null or empty name counts as not granted.
        if (perm == null || perm.length() == 0) {
            return false;
        }

        // Before Android M permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Right now just return true on older devices
            return true;
        }

        return cordova.hasPermission(perm);
    }

    /**
     * Answers at once without prompting; the per-permission values are only looked up when at
     * least one permission is missing, otherwise both are reported true.
     */
    private void getPermissionStatus(JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d("AGORA", "getPermissionStatus");

        boolean hasAll = hasAllPermissions(PERMISSIONS);

        JSONObject resultObj = new JSONObject();
        addProperty(resultObj, KEY_RESULT_PERMISSION, hasAll);
        JSONObject jsonPermissions = new JSONObject();

        if (hasAll == false) {
            // Index 0 is the microphone and index 1 the camera because getEachPermissionStatus
            // places results by their position in PERMISSIONS.
            boolean[] permissionStatus = getEachPermissionStatus(PERMISSIONS);

            addProperty(jsonPermissions, PERMISSION_STRINGS[0], permissionStatus[0]);
            addProperty(jsonPermissions, PERMISSION_STRINGS[1], permissionStatus[1]);
        } else {
            addProperty(jsonPermissions, PERMISSION_STRINGS[0], true);
            addProperty(jsonPermissions, PERMISSION_STRINGS[1], true);

        }
        addProperty(resultObj, KEY_PERMISSION_VALUES, jsonPermissions);

        callbackContext.success(resultObj);
    }


    /**
     * Answers right away when every permission is already granted; otherwise the saved callback is
     * answered later by requestPermissionAction or onRequestPermissionResult.
     */
    private void checkPermissions(JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d("AGORA", "PLUGIN checkPermissions");

        permissionsCallback = callbackContext; // Saved to pass results to callback

        boolean hasAllPermissions = true;

        // Check all the permissions listed
        for (String currPerm : PERMISSIONS) {
            // Stops at the first missing permission, since one missing entry is enough to need a
            // request.
            if (permissionGranted(currPerm) == false) {
                Log.d("AGORA", "PERMISSIONS MISSING: " + currPerm);
                hasAllPermissions = false;
                break;
            }
        }

        // No permissions required or they are all already granted
        if (hasAllPermissions) {
            Log.d("AGORA", "PERMISSIONS GRANTED!");

            JSONObject resultObj = new JSONObject();
            addProperty(resultObj, KEY_RESULT_PERMISSION, true);

            JSONObject jsonPermissions = new JSONObject();
            addProperty(jsonPermissions, PERMISSION_STRINGS[0], true);
            addProperty(jsonPermissions, PERMISSION_STRINGS[1], true);
            addProperty(resultObj, KEY_PERMISSION_VALUES, jsonPermissions);

            if (permissionsCallback != null) {
                permissionsCallback.success(resultObj);
            }
            permissionsCallback = null;

        } else {
            requestPermissionsInternal();
        }
    }

    /**
     * Hands the request to the thread pool again; any exception there is turned into a denial
     * error and clears the pending callback so the JavaScript call is not left waiting.
     */
    private void requestPermissionsInternal() {
        Log.d("AGORA", "requestPermissions 1");
       cordova.getThreadPool().execute(new Runnable() {
           public void run() {
               try {
                   Log.d("AGORA", "requestPermissions 2");
                   requestPermissionAction();
               } catch (Exception e) {
                   e.printStackTrace();

                   JSONObject resultObj = new JSONObject();
                   addProperty(resultObj, KEY_ERROR, "requestPermission");
                   addProperty(resultObj, KEY_MESSAGE, "Request permission has been denied.");
                   if (permissionsCallback != null) {
                       permissionsCallback.error(resultObj);
                   }
                   permissionsCallback = null;
               }
           }
       });
    }


    /**
     * Four outcomes: an empty permission list is an error, pre-M devices and already-granted
     * permissions succeed at once, and otherwise the system prompt is shown and the answer arrives
     * in onRequestPermissionResult.
     */
    private void requestPermissionAction() throws Exception {
        Log.d("AGORA", "requestPermissionAction 1");
        if (PERMISSIONS == null || PERMISSIONS.length == 0) {
            Log.d("AGORA", "requestPermissionAction 2");

            JSONObject resultObj = new JSONObject();
            addProperty(resultObj, KEY_ERROR, "requestPermission");
            addProperty(resultObj, KEY_MESSAGE, "At least one permission.");
            if (permissionsCallback != null) {
                permissionsCallback.error(resultObj);
            }
            permissionsCallback = null;

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d("AGORA", "requestPermissionAction 3");

            JSONObject resultObj = new JSONObject();
            addProperty(resultObj, KEY_RESULT_PERMISSION, true);

            JSONObject jsonPermissions = new JSONObject();
            addProperty(jsonPermissions, PERMISSION_STRINGS[0], true);
            addProperty(jsonPermissions, PERMISSION_STRINGS[1], true);
            addProperty(resultObj, KEY_PERMISSION_VALUES, jsonPermissions);

            if (permissionsCallback != null) {
                permissionsCallback.success(resultObj);
            }
            permissionsCallback = null;

        } else if (hasAllPermissions(PERMISSIONS)) {
            Log.d("AGORA", "requestPermissionAction 4");

            JSONObject resultObj = new JSONObject();
            addProperty(resultObj, KEY_RESULT_PERMISSION, true);

            JSONObject jsonPermissions = new JSONObject();
            addProperty(jsonPermissions, PERMISSION_STRINGS[0], true);
            addProperty(jsonPermissions, PERMISSION_STRINGS[1], true);
            addProperty(resultObj, KEY_PERMISSION_VALUES, jsonPermissions);

            if (permissionsCallback != null) {
                permissionsCallback.success(resultObj);
            }
            permissionsCallback = null;
        } else {
            Log.d("AGORA", "requestPermissionAction 5");

            // Ask the user for the required permissions
            cordova.requestPermissions(this, REQUEST_CODE_ENABLE_PERMISSION, PERMISSIONS);
        }
    }

    /**
     * Returns false at the first permission not held; an empty array gives true.
     */
    private boolean hasAllPermissions(String[] permissions) throws JSONException {
        for (String p : permissions) {
            if (!cordova.hasPermission(p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Results are placed by each permission's position in PERMISSIONS, not in the input: input
     * [CAMERA, RECORD_AUDIO] gives status[0] for the microphone and status[1] for the camera.
     * Input entries that are not in PERMISSIONS leave their slot false.
     */
    private boolean[] getEachPermissionStatus(String[] permissions) throws JSONException {
        boolean[] permissionStatus = new boolean[permissions.length];

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];

            for (int j = 0; j < PERMISSIONS.length && j < permissionStatus.length; j++)
            {
                if ( PERMISSIONS[j].equals(permission) ) {
                    permissionStatus[j] = cordova.hasPermission(permission);
                    break;
                }
            }
        }
        return permissionStatus;
    }


    /**
     * Ignores grantResults and asks Cordova again for each returned permission, so the answer
     * reflects the current state; without a pending callback there is no one to answer and the
     * method returns.
     */
    @Override
    public void onRequestPermissionResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
            throws JSONException {

        Log.d("AGORA", "onRequestPermissionResult 1");

        if (permissionsCallback == null) {
            return;
        }
        Log.d("AGORA", "onRequestPermissionResult 2");
        JSONObject resultObj = new JSONObject();

        // A null or empty permissions array gets the "Unknown error." result instead of a status.
        if (permissions != null && permissions.length > 0)
        {
            Log.d("AGORA", "onRequestPermissionResult 3");

            boolean hasAll = hasAllPermissions(permissions);

            JSONObject jsonPermissions = new JSONObject();

            if ( hasAll == false ) {
                boolean[] permissionStatus = getEachPermissionStatus(permissions);

                addProperty(jsonPermissions, PERMISSION_STRINGS[0], permissionStatus[0]);
                addProperty(jsonPermissions, PERMISSION_STRINGS[1], permissionStatus[1]);

            } else {
                addProperty(jsonPermissions, PERMISSION_STRINGS[0], true);
                addProperty(jsonPermissions, PERMISSION_STRINGS[1], true);

            }
            addProperty(resultObj, KEY_PERMISSION_VALUES, jsonPermissions);


            addProperty(resultObj, KEY_RESULT_PERMISSION,  hasAll);
            permissionsCallback.success(resultObj);

        }
        else
        {
            Log.d("AGORA", "onRequestPermissionResult 4");

            addProperty(resultObj, KEY_ERROR, "requestPermission");
            addProperty(resultObj, KEY_MESSAGE, "Unknown error.");
            permissionsCallback.error(resultObj);
        }
        Log.d("AGORA", "onRequestPermissionResult 5");

        // Cleared on both paths so the next request starts fresh.
        permissionsCallback = null;
    }

    /**********************************************************************************************
     * Agora Methods
     *********************************************************************************************/

    private void joinChannel(JSONArray args, final CallbackContext callbackContext) {
        Log.d("AGORA", "PLUGIN joinChannel");

        // args[0] is the channel name and args[1] the player id; a missing or empty value for
        // either makes the call fail with the refusal message below.
        String channel = args.optString(0, null);
        String playerId = args.optString(1, null);

        boolean valid = true;
        String refusal = "A channel name and a player id are needed.";
        if (channel == null || channel.length() <= 0 || playerId == null || playerId.length() <= 0) {
            valid = false;
        }
        if (valid) {
            mChannelName = channel;
            mPlayerId = playerId;

            Log.d("AGORA", "mGlobalConfig.setChannelName BB (" + mChannelName + ")");
            Log.d("AGORA", "mPlayerId ("+mPlayerId+")");

            // internalJoinChannel reads the channel name back from the config, so it must be set
            // before the join.
            mGlobalConfig.setChannelName(mChannelName);
            // args[2] and args[3] only appear in this log line; with them absent it prints false
            // and 2.
            Log.d("AGORA", "PLUGIN joinChannel (" + channel + ", " + args.optBoolean(2, false) + ", " + args.optInt(3, 2) + ")");

            // If the arguments are invalid or a permission is missing, nothing is joined, and the
            // callback below reports an error.
            boolean permissionsGranted = true;

            // Check all the permissions listed
            for (String currPerm : PERMISSIONS) {
                // Checks without prompting; the caller is expected to have run requestPermissions
                // first, otherwise the camera and microphone refusal is returned.
                if (permissionGranted(currPerm) == false) {
                    permissionsGranted = false;
                    break;
                }
            }

            // No permissions required or they are all already granted
            if (permissionsGranted) {
                // This is our usual steps for joining
                // a channel and starting a call.
                initializeAgoraEngine();
            }
            // initializeAgoraEngine only logs a failed creation, so nothing is joined without an
            // engine.
            if (permissionsGranted && rtcEngine() != null) {
                // Order matters: the handler is registered before joining so the join callbacks
                // can reach this plugin, and configVideo needs the engine created just above.
                registerRtcEventHandler(this);
                configVideo();
                internalJoinChannel();
                rtcEngine().setClientRole(1); // broadcaster

                // success is sent once the join has been requested and the broadcast posted to the
                // UI thread, not when onJoinChannelSuccess arrives.
                startBroadcast();
                callbackContext.success();
                return;
            }
            // Tells the caller which check stopped the join when the arguments were valid.
            refusal = permissionsGranted ? "The video engine could not be started."
                    : "The camera and microphone permissions are needed.";
        }

        JSONObject resultObj = new JSONObject();
        addProperty(resultObj, KEY_ERROR, "joinChannel");
        addProperty(resultObj, KEY_MESSAGE, refusal);
        callbackContext.error(resultObj);
    }

    public void initializeAgoraEngine() {
        try {
            // The app id comes from a string resource named "agora_app_id" in the app's package,
            // looked up by name at run time.
            String packageName = cordova.getActivity().getPackageName();
            int resId = cordova.getActivity().getResources().getIdentifier("agora_app_id", "string", packageName);
            String agoraAppId = cordova.getActivity().getString(resId);

            // Any failure here is only printed, leaving mRtcEngine as it was, which is null on a
            // first join; joinChannel checks for that afterwards.
            mRtcEngine = RtcEngine.create(cordova.getContext(), agoraAppId, mHandler);
            // Dual-stream mode is turned off, so only one video stream is published; enableVideo
            // switches the engine's video module on before the encoder is configured.
            mRtcEngine.setChannelProfile(0); // communication
            mRtcEngine.enableDualStreamMode(false);
            mRtcEngine.enableVideo();

            mRtcEngine.setLogFile(FileUtil.initializeLogFile(cordova.getContext()));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when engine creation failed, so the config always holds the stored indices.
        initConfig();

    }

    private void initConfig() {
        // Each index falls back to 0 when the preference was never stored, which selects the first
        // entry of the matching Constants array.
        SharedPreferences pref = PrefManager.getPreferences(cordova.getContext());
        mGlobalConfig.setVideoDimenIndex(pref.getInt("pref_profile_index", 0));
        mGlobalConfig.setIfShowVideoStats(false);

        mGlobalConfig.setMirrorLocalIndex(pref.getInt("pref_mirror_local", 0));
        mGlobalConfig.setMirrorRemoteIndex(pref.getInt("pref_mirror_remote", 0));
        mGlobalConfig.setMirrorEncodeIndex(pref.getInt("pref_mirror_encode", 0));
    }

    private void configVideo() {
        // The preference index chooses the encoder dimensions; frame rate is fixed at 7 fps, the
        // bitrate argument at 200 and orientation at fixed portrait.
        VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
                Constants.VIDEO_DIMENSIONS[config().getVideoDimenIndex()],
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_7,
                200,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
        );
        // Mirroring of the encoded stream is separate from the local and remote preview mirroring
        // used in prepareRtcVideo.
        configuration.mirrorMode = Constants.VIDEO_MIRROR_MODES[config().getMirrorEncodeIndex()];
        rtcEngine().setVideoEncoderConfiguration(configuration);
    }



    private void internalJoinChannel() {
        String packageName = cordova.getActivity().getPackageName();
        // The token comes from a string resource named "agora_access_token", looked up like the
        // app id.
        int resId = cordova.getActivity().getResources().getIdentifier("agora_access_token", "string", packageName);
        String accessToken = cordova.getActivity().getString(resId);
        // An empty token or the placeholder text is treated as no token, and null is passed to the
        // engine.
        if (TextUtils.isEmpty(accessToken) || TextUtils.equals(accessToken, "#YOUR ACCESS TOKEN#")) {
            accessToken = null; // default, no token
        }

        Log.d("AGORA", "config().getChannelName() ChannelName CC (" + config().getChannelName() + ")");
        // Joins with the player id as a string user account rather than a numeric uid; the
        // engine's numeric ids then appear in the user callbacks.
        rtcEngine().joinChannelWithUserAccount(accessToken, config().getChannelName(), mPlayerId);
    }

    private void startBroadcast() {
        Log.d("AGORA", "startBroadcast 1a");

        // Everything here touches views, so it runs on the UI thread after joinChannel has already
        // returned success.
        cordova.getActivity().runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run() {
                                                    Log.d("AGORA", "startBroadcast 1b");
                                                    didJoinRoom = true;
                                                    rtcEngine().setClientRole(1); // broadcaster
                                                    // uid 0 marks the local user, both for the canvas
                                                    // and as the grid key used by pauseBroadcast,
                                                    // leaveChannel and onLocalUserRegistered.
                                                    SurfaceView surface = prepareRtcVideo(0, true);

                                                    // Get size of screen
                                                    int width;
                                                    int height;
                                                    Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();

                                                    // Display.getSize only exists from HONEYCOMB_MR2
                                                    // onward, so older devices use the width and height
                                                    // getters.
                                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                                                        width = display.getWidth();  // deprecated
                                                        height = display.getHeight();  // deprecated
                                                    } else {
                                                        Point size = new Point();
                                                        display.getSize(size);
                                                        width = size.x;
                                                        height = size.y;
                                                    }

                                                    // subtract the status bar height
                                                    int resId = cordova.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
                                                    int statusBarHeight = 0;
                                                    if (resId > 0) {
                                                        statusBarHeight = cordova.getContext().getResources().getDimensionPixelSize(resId);
                                                        height -= statusBarHeight;
                                                    }

                                                    mRtcEngine.enableLocalVideo(true);
                                                    // The grid is added to the web view's parent,
                                                    // assumed to be a FrameLayout, so it sits over the
                                                    // web view.
                                                    FrameLayout webViewContainer = (FrameLayout) (webView.getView().getParent());

                                                    // Only a newly created grid gets the layout settings
                                                    // here; later changes reach an existing grid through
                                                    // setConfig.
                                                    if ( mVideoGridContainer == null )
                                                    {
                                                        mVideoGridContainer = new VideoGridContainer(cordova.getContext(), webViewContainer);

                                                        // Update config
                                                        JSONObject config = new JSONObject();
                                                        addProperty(config, "MAX_ITEMS_PER_ROW", MAX_ITEMS_PER_ROW);
                                                        addProperty(config, "MARGIN_WIDTH_PERCENT", MARGIN_WIDTH_PERCENT);
                                                        addProperty(config, "X_BUFFER_PERCENT", X_BUFFER_PERCENT);
                                                        addProperty(config, "Y_BUFFER_PERCENT", Y_BUFFER_PERCENT);
                                                        addProperty(config, "MAX_VIDEO_WIDTH", MAX_VIDEO_WIDTH);
                                                        addProperty(config, "VIDEO_HEIGHT_RATIO", VIDEO_HEIGHT_RATIO);
                                                        addProperty(config, "STARTING_Y", STARTING_Y);


                                                        mVideoGridContainer.setConfig(config);
                                                    }

                                                    // Sizes are recomputed from the current screen on
                                                    // every broadcast start, before the local surface is
                                                    // added.
                                                    mVideoGridContainer.calculateSizes(width, height);
                                                    mVideoGridContainer.addUserVideoSurface(0, surface, true);

                                                    Log.d("AGORA", "startBroadcast 2");

                                                    Log.d("AGORA", "startBroadcast 3");

                                                    mVideoGridContainer.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
                                                    mVideoGridContainer.setBackgroundColor(Color.TRANSPARENT);

                                                    // leaveChannel removes the grid from its parent, so
                                                    // a later join re-attaches it here; an attached grid
                                                    // is not added a second time.
                                                    if ( mVideoGridContainer.getParent() == null )
                                                        webViewContainer.addView(mVideoGridContainer);

                                                    // Sends the new order only if videoLayoutUpdated has
                                                    // already registered a callback.
                                                    refreshVideoOrder();

                                                    Log.d("AGORA", "startBroadcast 4");
                                                }
                                            }
        );
    }

    protected SurfaceView prepareRtcVideo(int uid, boolean local) {
        // A new renderer view is made on each call and bound to the engine; hidden render mode
        // fills the view and crops the video. The local canvas uses uid 0, the remote canvas the
        // given uid, each with its own mirror index from the config.
        SurfaceView surface = RtcEngine.CreateRendererView(cordova.getContext());
        if (local) {
            rtcEngine().setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, 0, Constants.VIDEO_MIRROR_MODES[config().getMirrorLocalIndex()]));
        } else {
            rtcEngine().setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid, Constants.VIDEO_MIRROR_MODES[config().getMirrorRemoteIndex()]));
        }
        return surface;
    }


    /**
     * Always answers success, even without an engine. Flags are cleared and the plugin is taken
     * out of mHandler before the engine leaves.
     */
    private void leaveChannel(JSONArray args, final CallbackContext callbackContext) {
        Log.d("AGORA", "PLUGIN leaveChannel");
        didJoinRoom = false;
        removeRtcEventHandler(this);
        RtcEngine engine = rtcEngine();

        if ( engine != null )
        {
            engine.leaveChannel();
            cordova.getActivity().runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run() {
                                                        // Only the local tile (uid 0) is removed here; the
                                                        // grid is then detached but kept in
                                                        // mVideoGridContainer for reuse by startBroadcast.
                                                        removeRtcVideo(0, true);
                                                        mVideoGridContainer.removeUserVideo(0, true);

                                                        FrameLayout webViewContainer = (FrameLayout) (webView.getView().getParent());

                                                        webViewContainer.removeView(mVideoGridContainer);

                                                        refreshVideoOrder();
                                                    }
                                                }
            );

        }
        isVideoEnabled = false;
        isAudioEnabled = false;

        callbackContext.success();

    }

    protected void removeRtcVideo(int uid, boolean local) {
        // Clearing the local canvas with null unbinds the preview, while a remote user is unbound
        // with a canvas that has no view for that uid.
        if (local) {
            rtcEngine().setupLocalVideo(null);
        } else {
            rtcEngine().setupRemoteVideo(new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        }
    }

    private void muteAudio(JSONArray args, CallbackContext callbackContext) {
        // A missing argument means mute. The flag is updated even without an engine, so a later
        // onResume still honours the choice.
        boolean mute = args.optBoolean(0, true);

        if ( mRtcEngine != null )
            mRtcEngine.muteLocalAudioStream(mute);

        isAudioEnabled = !mute;
        Log.d("AGORA", "PLUGIN muteAudio ("+mute+") isAudioEnabled => "+isAudioEnabled);

        callbackContext.success();
    }

    private void muteVideo(JSONArray args, CallbackContext callbackContext) {
        // A missing argument means mute; the flag records the choice for onResume.
        boolean mute = args.optBoolean(0, true);
        pauseBroadcast(mute);
        isVideoEnabled = !mute;
        Log.d("AGORA", "PLUGIN muteVideo ("+mute+") isVideoEnabled => "+isVideoEnabled);

        callbackContext.success();
    }

    private void pauseBroadcast(final boolean pause) {
        // Modify the UI to indicate state change
        if ( mRtcEngine != null )
        {
            // Runs only when an engine exists; updateVideoOrder must come before refreshVideoOrder
            // so the pushed order carries the new videoMuted value.
            cordova.getActivity().runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run() {
                                                        if (pause)
                                                        {
                                                            mRtcEngine.enableLocalVideo(false);
                                                            mVideoGridContainer.hideUserVideo(0,true);
                                                        }
                                                        else
                                                        {
                                                            mRtcEngine.enableLocalVideo(true);
                                                            mVideoGridContainer.showUserVideo(0,true);
                                                        }

                                                        mVideoGridContainer.updateVideoOrder();
                                                        refreshVideoOrder();
                                                    }
                                                }
            );
        }
    }

    private void stopBroadcast() {
        // Local capture is turned off and the local preview unbound before its tile is removed,
        // then the order is pushed.
        cordova.getActivity().runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run() {
                                                    mRtcEngine.enableLocalVideo(false);
                                                    removeRtcVideo(0, true);
                                                    mVideoGridContainer.removeUserVideo(0, true);
                                                    refreshVideoOrder();
                                                }
                                            }
        );
    }


    private void setConfig(JSONArray args, CallbackContext callbackContext) throws JSONException {

        // args[0] must be a JSON object; otherwise getJSONObject throws, and execute turns that
        // into an error result.
        JSONObject obj = args.getJSONObject(0);

        Log.d("AGORA", "PLUGIN setConfig:" + obj.toString(2));

        if ( obj != null )
        {
            // Each key is optional and a missing one keeps the current value:
            // {"MAX_ITEMS_PER_ROW": 4} changes only the row size.
            MAX_ITEMS_PER_ROW = obj.optInt("MAX_ITEMS_PER_ROW", MAX_ITEMS_PER_ROW);
            MARGIN_WIDTH_PERCENT = (float) obj.optDouble("MARGIN_WIDTH_PERCENT", MARGIN_WIDTH_PERCENT);
            X_BUFFER_PERCENT = (float) obj.optDouble("X_BUFFER_PERCENT", X_BUFFER_PERCENT);
            Y_BUFFER_PERCENT = (float) obj.optDouble("Y_BUFFER_PERCENT", Y_BUFFER_PERCENT);
            MAX_VIDEO_WIDTH = (float) obj.optDouble("MAX_VIDEO_WIDTH", MAX_VIDEO_WIDTH);
            VIDEO_HEIGHT_RATIO = (float) obj.optDouble("VIDEO_HEIGHT_RATIO", VIDEO_HEIGHT_RATIO);
            STARTING_Y = (float) obj.optDouble("STARTING_Y", STARTING_Y);


            // Update config
            JSONObject config = new JSONObject();
            addProperty(config, "MAX_ITEMS_PER_ROW", MAX_ITEMS_PER_ROW);
            addProperty(config, "MARGIN_WIDTH_PERCENT", MARGIN_WIDTH_PERCENT);
            addProperty(config, "X_BUFFER_PERCENT", X_BUFFER_PERCENT);
            addProperty(config, "Y_BUFFER_PERCENT", Y_BUFFER_PERCENT);
            addProperty(config, "MAX_VIDEO_WIDTH", MAX_VIDEO_WIDTH);
            addProperty(config, "VIDEO_HEIGHT_RATIO", VIDEO_HEIGHT_RATIO);
            addProperty(config, "STARTING_Y", STARTING_Y);

            // Without a grid the values are only stored, and startBroadcast passes them on when it
            // creates the grid.
            if ( mVideoGridContainer != null )
                mVideoGridContainer.setConfig(config);
        }
        callbackContext.success();
    }


    private void videoLayoutUpdated(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Resetting the snapshot to empty makes the next refresh with a non-empty order count as a
        // change and be sent.
        videoOrderCallback = callbackContext;
        videoOrderArray = new JSONArray();
        // NO_RESULT with keep-callback leaves the JavaScript call open without answering it, so
        // refreshVideoOrder can push results to it later.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        videoOrderCallback.sendPluginResult(result);
    }

    /********************************************************************************************************************
     * EventHandler
     *******************************************************************************************************************/

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        // The remote tile is already in the grid from onUserJoined; this makes it visible once
        // video frames can be shown, then pushes the new order.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVideoGridContainer.showUserVideo(uid, false);
                mVideoGridContainer.updateVideoOrder();
                refreshVideoOrder();
            }
        });
    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
    }

    /**
     * Runs on the UI thread from onUserJoined; the tile is keyed by the engine's numeric uid.
     */
    private void renderRemoteUser(int uid) {
        SurfaceView surface = prepareRtcVideo(uid, false);
        mVideoGridContainer.addUserVideoSurface(uid, surface, false);
        refreshVideoOrder();
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        Log.d("AGORA", "0601 onJoinChannelSuccess uid: " + uid);
        Log.d("AGORA", "0601 onJoinChannelSuccess channel: " + channel);
        // Both streams count as enabled after a join, whatever muteAudio or muteVideo set before
        // it.
        isVideoEnabled = true;
        isAudioEnabled = true;
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        Log.d("AGORA", "0601 onUserJoined uid: " + uid);
        // The tile is added as soon as the user joins, before any video is decoded.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderRemoteUser(uid);
            }
        });
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                removeRemoteUser(uid);

            }
        });
    }

    /**
     * Unbinds the remote view first, then drops the tile and pushes the order.
     */
    private void removeRemoteUser(int uid) {
        removeRtcVideo(uid, false);
        mVideoGridContainer.removeUserVideo(uid, false);
        refreshVideoOrder();
    }

    @Override
    public void onRemoteVideoStateChanged(final int uid, int state, int reason, int elapsed) {

        Log.d("AGORA", "onRemoteVideoStateChanged "
                + "state["+state+"]  "
                + "reason["+reason+"]  "
                + "uid["+uid+"]  "
                + "elapsed["+elapsed+"]"

        );


        // state 0 = stopped, reason 5 = remote muted
        if (state == 0
                && reason == 5) {

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mVideoGridContainer.hideUserVideo(uid, false);
                    mVideoGridContainer.updateVideoOrder();
                    refreshVideoOrder();
                }
            });

        // state 2 = decoding, reason 6 = remote unmuted
        } else if (state == 2
                    && reason == 6) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mVideoGridContainer.showUserVideo(uid, false);
                    mVideoGridContainer.updateVideoOrder();
                    refreshVideoOrder();
                }
            });

        // state 0 = stopped, reason 7 = remote offline
        } else if (state == 0
                && reason == 7) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeRemoteUser(uid);
                    // removeRemoteUser has already pushed the order, so this second refresh finds
                    // no difference and sends nothing.
                    refreshVideoOrder();

                }
            });
        }
    }

    @Override
    public void onLocalUserRegistered(int uid, String userAccount)
    {
        // The account is stored under uid 0, the local tile's key, rather than the engine's uid.
        Log.d("AGORA", "0601 onLocalUserRegistered uid: " + uid);
        Log.d("AGORA", "0601 onLocalUserRegistered userAccount: " + userAccount);

        // If the grid does not exist yet, the account name is dropped.
        if ( mVideoGridContainer != null ) {
            mVideoGridContainer.addUserInfo(0, userAccount);
            refreshVideoOrder();
        }

    }

    @Override
    public void onUserInfoUpdated(int uid, UserInfo userInfo) {
        Log.d("AGORA", "0601 onUserInfoUpdated uid: " + uid);
        Log.d("AGORA", "0601 onUserInfoUpdated userAccount: " + userInfo.userAccount);

        // Remote users keep their engine uid as the grid key, matching renderRemoteUser.
        if ( mVideoGridContainer != null ) {
            mVideoGridContainer.addUserInfo(uid, userInfo.userAccount);
            refreshVideoOrder();
        }
    }

    /**********************************************************************************************
     * Utilities
     *********************************************************************************************/

    private void addProperty(JSONObject obj, String key, Object value) {
        // A null value is stored as JSONObject.NULL so the key still appears; a JSONException, for
        // example from a NaN float, is swallowed and the key is left out.
        try {
            if (value == null) {
                obj.put(key, JSONObject.NULL);
            } else {
                obj.put(key, value);
            }
        } catch (JSONException e) {
        }
    }

    /***
     * Test Layout
     */

    private void testLayout()
    {
        cordova.getActivity().runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // Fills the grid with 11 numbered coloured boxes in
                                                    // place of video, using the same settings and screen
                                                    // measurement as startBroadcast.
                                                    int maxVideos = 11;

                                                    List<String> videoArray = new ArrayList<String>(maxVideos);
                                                    for (int i = 0; i < maxVideos; i++) {
                                                        videoArray.add(""+i);
                                                    }

                                                    int numItems = videoArray.size();

                                                    // Get size of screen
                                                    int width;
                                                    int height;
                                                    Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();

                                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                                                        width = display.getWidth();  // deprecated
                                                        height = display.getHeight();  // deprecated
                                                    }
                                                    else
                                                    {
                                                        Point size = new Point();
                                                        display.getSize(size);
                                                        width = size.x;
                                                        height = size.y;
                                                    }

                                                    // subtract the status bar height
                                                    int resId = cordova.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
                                                    int statusBarHeight = 0;
                                                    if (resId > 0)
                                                    {
                                                        statusBarHeight = cordova.getContext().getResources().getDimensionPixelSize(resId);
                                                        height = height - statusBarHeight;
                                                    }

                                                    /**
                                                     * Calculate number of columns and rows needed
                                                     */

                                                    int numCols = MAX_ITEMS_PER_ROW;
                                                    int numRows = 0;

                                                    // Based on number of items, calculate columns
                                                    if ( numItems > MAX_ITEMS_PER_ROW )
                                                    {
                                                        numCols = MAX_ITEMS_PER_ROW;
                                                    }
                                                    else
                                                    {
                                                        numCols = numItems;
                                                    }

                                                    // Side margins, video width and the padding spread
                                                    // evenly left of, between and right of the videos
                                                    int marginX = (int) (MARGIN_WIDTH_PERCENT * width);
                                                    int availableWidth = width - marginX - marginX;
                                                    float xBufferSpace = X_BUFFER_PERCENT;
                                                    // 100f / MAX_ITEMS_PER_ROW / 100f is one column's
                                                    // share of the width; with 3 per row that is 0.333 -
                                                    // 0.01 = 0.323, capped by MAX_VIDEO_WIDTH to 0.25,
                                                    // so videoWidth = 259 in the example.
                                                    float videoWidthPercent = Math.min(MAX_VIDEO_WIDTH, ((100f / MAX_ITEMS_PER_ROW) / 100f) - (xBufferSpace));
                                                    int videoWidth = (int) (availableWidth * videoWidthPercent);
                                                    int availableInputSpace = availableWidth - (videoWidth * numCols);
                                                    // Leftover width is shared by numCols + 1 gaps: 1038
                                                    // - 3 * 259 = 261, and 261 / 4 gives 65 pixels each.
                                                    int inputPadding = (int) ((float) availableInputSpace / (numCols + 1)); // Left, between each video, and right
                                                    int marginY = (int) (height * Y_BUFFER_PERCENT);
                                                    // With VIDEO_HEIGHT_RATIO 1 the tiles are square,
                                                    // 259x259 here; marginY is 21 pixels.
                                                    int videoHeight = (int) (videoWidth * VIDEO_HEIGHT_RATIO);
                                                    // Integer division plus one: 11 items in 3 columns
                                                    // gives 4 rows.
                                                    numRows = numItems / numCols + 1;


                                                    // The first column is indented by the side margin
                                                    // plus one gap, 21 + 65 = 86 pixels in the example;
                                                    // the first row starts STARTING_Y of the height
                                                    // down, 215 pixels.
                                                    int startMarginX = marginX+ inputPadding; // left part of margin, plus first input padding on

                                                    int startMarginY =
                                                            (int) (height * STARTING_Y); // Offset of the first row from the top


                                                    FrameLayout webViewContainer = (FrameLayout) (webView.getView().getParent());

                                                    GridLayout mainLayout = new GridLayout(cordova.getContext());
                                                    mainLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
                                                    mainLayout.setColumnCount(numCols);
                                                    mainLayout.setRowCount(numRows);

                                                    int row = 0;
                                                    int col = 0;

                                                    int index = 0;
                                                    while ( index < numItems )
                                                    {
                                                        // Wrap to next row if required
                                                        if ( col == numCols )
                                                        {
                                                            row++;
                                                            col = 0;
                                                        }

                                                        // Create container
                                                        GridLayout.LayoutParams videoLayoutParams = new GridLayout.LayoutParams();

                                                        videoLayoutParams.height = videoHeight;
                                                        videoLayoutParams.width = videoWidth;
                                                        // If col 0, apply startMarginX otherwise inputPadding
                                                        videoLayoutParams.leftMargin = (col == 0) ? startMarginX : inputPadding;
                                                        videoLayoutParams.topMargin = (row == 0) ? startMarginY : marginY;

                                                        videoLayoutParams.columnSpec = GridLayout.spec(col);
                                                        videoLayoutParams.rowSpec = GridLayout.spec(row);

                                                        Log.d("AGORA", "..... VIDEO grid (" + row + ", " + col + ")" + "     size("+videoLayoutParams.width+", "+videoLayoutParams.height+")   margins("+videoLayoutParams.leftMargin+", "+videoLayoutParams.rightMargin+")");

                                                        TextView text = new TextView(webViewContainer.getContext());
                                                        Random rnd = new Random();
                                                        // Each box gets a random opaque colour so
                                                        // neighbouring cells are easy to tell apart.
                                                        int color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
                                                        text.setBackgroundColor(color);
                                                        text.setLayoutParams(videoLayoutParams);
                                                        text.setText(videoArray.get(index));

                                                        mainLayout.addView(text, index);

                                                        index++;
                                                        col++;
                                                    }

                                                    // The grid is added over the web view in the same
                                                    // FrameLayout that holds the real video grid.
                                                    webViewContainer.addView(mainLayout);
                                                }
                                            }
        );

    }

}

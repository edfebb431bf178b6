/*
 * Bridges JavaScript calls to the Amplitude analytics SDK inside a Cordova app. Cordova runs the
 * overridden initialize ahead of pluginInitialize, so the WebView settings are already captured
 * when pluginInitialize reads the API token from a string resource, starts the SDK and sends the
 * user-agent as a first event. The enabled flag set there gates everything else. That includes
 * execute, which accepts only "logEvent" and forwards it on a worker thread. It also covers the
 * pause and resume hooks, which log lifecycle events tagged with the shared ID from DorianUUID.
 */
package com.torsarix.amplitude;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.amplitude.api.Amplitude;
import com.torsarix.utils.DorianUUID;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmplitudePlugin extends CordovaPlugin {
    private static final String LOGTAG = "AmplitudePlugin";

    /**
     * Actions execute accepts; any other name is rejected with an error callback.
     */
    private static final List<String> SUPPORTED_ACTIONS = Arrays.asList("logEvent");
    /**
     * Set once in pluginInitialize from whether the token resource is non-empty; while false,
     * execute and the lifecycle hooks never reach the SDK.
     */
    private boolean AmplitudeEnabled = false;

    /**
     * Settings of the underlying android WebView, or null when the engine's view is not one; read
     * only for the user-agent string.
     */
    public WebSettings webSettings = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        try{
            // For an engine whose view is not an android WebView this cast throws, and the catch
            // leaves webSettings null so the agent event is skipped.
            WebView wv = (WebView) webView.getEngine().getView();
            webSettings = wv.getSettings();
        } catch (Exception e){
            webSettings = null;
        }
    }

    @Override
    protected void pluginInitialize() {
        Log.d("JLEE", "Amplitude Plugin started");
        Activity thisActivity = cordova.getActivity();
        String packageName = thisActivity.getPackageName();
        String amplitudeTokenResource = "amplitude_token";
        // The token is looked up by name at runtime, so this class needs no compile-time reference
        // to the host app's R class.
        int resId = thisActivity.getResources().getIdentifier(amplitudeTokenResource, "string", packageName);
        String amplitudeToken = thisActivity.getString(resId);
        Log.d("Amplitude", "amplitudeToken set: " + (amplitudeToken != null && amplitudeToken.length() > 0));

        // A null or empty token disables the plugin for the rest of its life.
        this.AmplitudeEnabled = !(amplitudeToken == null || amplitudeToken.length() <= 0);

        if (AmplitudeEnabled) {
            // Configured on the singleton before initialize; every later SDK call in this class
            // goes through the same getInstance().
            Amplitude.getInstance().useAdvertisingIdForDeviceId();
            Amplitude.getInstance().initialize(cordova.getActivity().getApplicationContext(), amplitudeToken).enableForegroundTracking(cordova.getActivity().getApplication());
            
            //Send Agent
            if(webSettings != null) {
                JSONObject agentJson = new JSONObject();
                try {
                    // If put fails the event is still sent, with an empty property object.
                    agentJson.put("agent", webSettings.getUserAgentString());
                } catch (JSONException e) { }
                Amplitude.getInstance().logEvent("Web_Agent", agentJson);    
            }
        }
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Disabled or unknown actions fail synchronously with an error callback and a false
        // return.
        if (!AmplitudeEnabled || !SUPPORTED_ACTIONS.contains(action)) {
            final String err = "Invalid Action: " + action;
            Log.d(LOGTAG, err);
            callbackContext.error(err);
            return false;
        }

        // Execute on worker thread.
        cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // Only "logEvent" gets past the check in execute, so default is not reached.
                    switch (action) {
                        case "logEvent":
                            logEvent(args, callbackContext);
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    Log.d("Amplitude exception: ", e.getMessage());
                    callbackContext.error("Amplitude json exception: " + e.getMessage());
                }
            }
        });


        return true;
    }

    /**
     * Reads args[0] as the event name and args[1] as optional properties. For example,
     * ["level_up", {"level": 3}] logs "level_up" with {"level":3}; a missing name becomes "" and a
     * missing or non-object second entry gives null properties. Success is reported once the event
     * is handed to the SDK, not after it is uploaded.
     */
    private void logEvent(JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d("Amplitude", "Amplitude device ID:" + Amplitude.getInstance().getDeviceId());

        String eventName = args.optString(0, "");
        JSONObject params = args.optJSONObject(1);

        Amplitude.getInstance().logEvent(eventName, params);
        callbackContext.success();
    }

    @Override
    public void onPause(boolean multitasking){
        super.onPause(multitasking);
        
        if(AmplitudeEnabled){
            // Epoch milliseconds as a decimal string, e.g. 12345 ms becomes "12345".
            String timestamp = Long.valueOf(System.currentTimeMillis()).toString();
            Log.d("Amplitude", "Amplitude onPause:" + timestamp);
            
            JSONObject params = new JSONObject();
            try {
                params.put("timestamp", timestamp);
                // getSharedID creates and stores an ID on first use, so this event always carries
                // one.
                params.put("player_id", DorianUUID.getSharedID());
            } catch (JSONException e) {}
            Amplitude.getInstance().logEvent("OnPause", params);  
        }

    }

    @Override
    public void onResume(boolean multitasking){
        super.onResume(multitasking);

        // Mirrors onPause with a different event name.
        if(AmplitudeEnabled){
            String timestamp = Long.valueOf(System.currentTimeMillis()).toString();
            Log.d("Amplitude", "Amplitude Resume:" + timestamp);
          
            JSONObject params = new JSONObject();
            try {
                params.put("timestamp", timestamp);
                params.put("player_id", DorianUUID.getSharedID());
            } catch (JSONException e) {}
            Amplitude.getInstance().logEvent("OnResume", params);  
        }
        
    }
}

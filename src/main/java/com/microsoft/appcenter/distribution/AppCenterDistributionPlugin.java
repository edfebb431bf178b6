/*
 * Connects a Cordova app to App Center's in-app update distribution. At plugin start it reads the
 * app secret from a string resource, selects the private update track, allows debuggable builds
 * and starts App Center with the Distribute service. A JavaScript call with action
 * "checkForUpdate" runs on Cordova's thread pool, starts an update check and reports success.
 */
package com.microsoft.appcenter.distribution;

import android.app.Activity;
import android.util.Log;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.distribute.Distribute;
import com.microsoft.appcenter.distribute.UpdateTrack;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AppCenterDistributionPlugin extends CordovaPlugin {
  private static final String TAG = "AppCenterDistribution";

  @Override
  protected void pluginInitialize() {
    super.pluginInitialize();
    Log.d(TAG, "AppCenterDistribution pluginInitialize");
    Activity appActivity = cordova.getActivity();
    String packageName = appActivity.getPackageName();
    // The appcenter_token string resource must exist in the app package, because getIdentifier
    // returns 0 for a missing name.
    int appCenterTokenResourceId = appActivity.getResources().getIdentifier("appcenter_token",
            "string", packageName);
    String appCenterToken = appActivity.getString(appCenterTokenResourceId);
    // Only report whether a token is configured; the token itself stays out of the log.
    Log.d(TAG, "appCenterToken set: " + !appCenterToken.equals("null"));
    // A resource value of the literal text "null" means no secret is configured.
    String secret = appCenterToken.equals("null") ? null : appCenterToken;
    // The update track and debuggable-build settings are applied before AppCenter.start so
    // Distribute starts with them.
    Distribute.setUpdateTrack(UpdateTrack.PRIVATE);
    Distribute.setEnabledForDebuggableBuild(true);
    AppCenter.start(cordova.getActivity().getApplication(), secret, Distribute.class);
  }

  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext)
          throws JSONException {
    if (action.equals("checkForUpdate")) {
      cordova.getThreadPool().execute(new Runnable() {
        @Override
        public void run() {
          checkForUpdate(args, callbackContext);
        }
      });
      return true;
    }
    // Returning false for any other action lets Cordova report it as unhandled.
    return false;
  }

  private void checkForUpdate(JSONArray args, CallbackContext callbackContext) {
    Log.d(TAG, "AppCenterDistribution checkForUpdate");
    Distribute.checkForUpdate();
    // Success is sent as soon as the check is started, not when its outcome is known.
    callbackContext.success();
  }
}

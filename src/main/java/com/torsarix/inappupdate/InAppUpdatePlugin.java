/*
 * Asks Google Play whether an app update can be installed in immediate mode and reports the answer
 * to a JavaScript callback that stays registered. pluginInitialize creates the update manager and
 * runs a first check. onPause records the time, and onResume either resumes an update flow already
 * in progress or rechecks availability, limited by a ten-minute grace period. The
 * isUpdateAvailable flag is shared by these asynchronous listeners and by
 * refreshUpdateAvailability, which pushes it to the callback registered through
 * "checkForAppUpdate". "startAppUpdate" launches the immediate flow, whose result comes back
 * through onActivityResult.
 */
package com.torsarix.inappupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class InAppUpdatePlugin extends CordovaPlugin {

    private static final String TAG = "InAppUpdatePlugin";
    /**
     * Tags the update flow so onActivityResult can tell its result apart from other activity
     * results.
     */
    private static final int UPDATE_REQUEST_CODE = 1309494;
    /**
     * 600000 ms is ten minutes; a resume after a shorter pause offers no new update unless one is
     * already known.
     */
    private static final int SUSPEND_GRACE_PERIOD = 600000;

    private AppUpdateManager appUpdateManager;
    /**
     * Written by Play task success listeners and read by refreshUpdateAvailability; the listener
     * that finishes last decides the value.
     */
    private boolean isUpdateAvailable = false;
    /**
     * Last callback registered by "checkForAppUpdate"; kept open so each refresh delivers another
     * result to the same JavaScript function, and a new registration replaces it.
     */
    private CallbackContext updateAvailableCallback = null;
    /**
     * 0 means no pause has been recorded, and resumeUpdate then treats the grace period as passed.
     */
    private long pauseTime = 0;

    protected void pluginInitialize() {
        super.pluginInitialize();
        // Reset so the first resume after start-up counts as past the grace period.
        pauseTime = 0;
        isUpdateAvailable = false;
        appUpdateManager = AppUpdateManagerFactory.create(cordova.getContext());
        checkForUpdate();
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        Log.d(TAG, "InAppUpdatePlugin onPause");
        pauseTime = System.currentTimeMillis();
    }

    @Override
    public void onResume(boolean multitasking){
        super.onResume(multitasking);
        Log.d(TAG, "InAppUpdatePlugin onResume");
        // Recreated if absent, because resumeUpdate dereferences it without a check.
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(this.cordova.getContext());
        }
        resumeUpdate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results with other request codes are ignored; a non-OK result is only logged, and
        // availability is rechecked on the next resume.
        if (requestCode == UPDATE_REQUEST_CODE) {
            Log.d(TAG, "AppUpdateManager onActivityResult");
            if (resultCode != Activity.RESULT_OK) {
                Log.d(TAG, "AppUpdateManager Update flow failed! Result code: " + resultCode);
            }
        }
    }

    private void checkForUpdate() {
        // Returns a task that yields the current update info.
        Task<AppUpdateInfo> appUpdateInfo = appUpdateManager.getAppUpdateInfo();
        if (appUpdateInfo != null) {
            // Checks that the platform will allow the specified type of update.
            appUpdateInfo.addOnSuccessListener(appUpdateInfoResult -> {
                Log.d(TAG, "AppUpdateManager AVAILABLE_VERSION_CODE = " + appUpdateInfoResult.availableVersionCode());
                // An update counts only if Play reports it available and allows the IMMEDIATE
                // type; one offered only as flexible leaves the flag false.
                if (appUpdateInfoResult.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfoResult.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    isUpdateAvailable = true;
                } else {
                    isUpdateAvailable = false;
                }
                // Pushed to JavaScript if a callback is already registered; otherwise
                // registerForUpdate sends the stored value later.
                refreshUpdateAvailability();
            });
        }
    }

    private void resumeUpdate() {
        boolean passedGracePeriod = true;
        if (pauseTime > 0) {
            long timeDiff = System.currentTimeMillis() - pauseTime;
            Log.d(TAG, "AppUpdateManager onResume timeDiff = " + timeDiff);
            Log.d(TAG, "AppUpdateManager onResume SUSPEND_GRACE_PERIOD = " + SUSPEND_GRACE_PERIOD);
            // Example: paused at 1,000,000 ms and resumed at 1,300,000 ms gives a difference of
            // 300,000, which is not above 600,000, so passedGracePeriod is false.
            passedGracePeriod = timeDiff > SUSPEND_GRACE_PERIOD;
            Log.d(TAG, "AppUpdateManager onResume passedGracePeriod = " + passedGracePeriod);
        }
        // Taken before the listener runs, so it reflects the flag at resume time. With the grace
        // period unpassed and no known update, the resume reports false even if Play now offers
        // one.
        boolean canStartNewUpdate = isUpdateAvailable || passedGracePeriod;
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            Log.d(TAG, "AppUpdateManager onResume known update? = " + isUpdateAvailable);
            Log.d(TAG, "AppUpdateManager onResume canStartNewUpdate? = " + canStartNewUpdate);
            Log.d(TAG, "AppUpdateManager onResume AVAILABLE_VERSION_CODE = " + appUpdateInfo.availableVersionCode());
            // If an update flow is already in progress, resume it.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    Log.d(TAG, "AppUpdateManager onResume do resume");
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            cordova.getActivity(),
                            UPDATE_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    Log.d(TAG, "AppUpdateManager onResume startUpdateFlowForResult error: "+e.getMessage());
                }
            } else {
                // Same availability test as checkForUpdate, plus the grace rule.
                if (canStartNewUpdate && appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    Log.d(TAG, "AppUpdateManager onResume isUpdateAvailable = true");
                    isUpdateAvailable = true;
                    refreshUpdateAvailability();
                } else {
                    Log.d(TAG, "AppUpdateManager onResume isUpdateAvailable = false");
                    isUpdateAvailable = false;
                    refreshUpdateAvailability();
                }
            }
        });
    }

    /**
     * Does nothing until JavaScript has registered; the flag is still kept for the later
     * registration.
     */
    private void refreshUpdateAvailability() {
        if (updateAvailableCallback != null) {
            Log.d(TAG, "refreshUpdateAvailability isUpdateAvailable = " + isUpdateAvailable);
            PluginResult result = new PluginResult(PluginResult.Status.OK, isUpdateAvailable);
            result.setKeepCallback(true);
            updateAvailableCallback.sendPluginResult(result);
        }
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Both actions run on the thread pool and return true at once; any other action returns
        // false.
        if (action.equals("checkForAppUpdate")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    registerForUpdate(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("startAppUpdate")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    startAppUpdate(args, callbackContext);
                }
            });
            return true;
        }

        return false;
    }

    /**
     * args is unused. The current value is sent immediately and may still be false if the first
     * check has not finished; that check's listener then sends the real value.
     */
    private void registerForUpdate(JSONArray args, CallbackContext callbackContext) {
        updateAvailableCallback = callbackContext;
        refreshUpdateAvailability();
    }

    private void startAppUpdate(JSONArray args, CallbackContext callbackContext) {
        // Success only confirms the request, before it is known whether a flow starts; if no
        // immediate update is available the flag is cleared and JavaScript is told false.
        callbackContext.success();
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            Log.d(TAG, "AppUpdateManager AVAILABLE_VERSION_CODE = " + appUpdateInfo.availableVersionCode());
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            cordova.getActivity(),
                            UPDATE_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    Log.d(TAG, "AppUpdateManager startUpdateFlowForResult error: "+e.getMessage());
                }
            } else {
                isUpdateAvailable = false;
                refreshUpdateAvailability();
            }
        });
    }

}

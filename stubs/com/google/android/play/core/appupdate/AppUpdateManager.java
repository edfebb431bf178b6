/*
 * Stand-in for Play Core's in-app updates (com.google.android.play.core.appupdate), an app store:
 * the Play Store app's update service can't be had here. The store offers no update (the version
 * available is the one installed) unless a test's own call to offerVersionCode offers a higher one.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    private static int offeredVersionCode = 0;

    private final Context context;
    private boolean updateInProgress = false;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    /**
     * The store's side, for tests alone: the version code that the store offers from now on.
     */
    public static void offerVersionCode(int versionCode) {
        offeredVersionCode = versionCode;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        int installed = installedVersionCode();
        int available = Math.max(installed, offeredVersionCode);
        int availability;
        if (updateInProgress) {
            availability = UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
        } else if (available > installed) {
            availability = UpdateAvailability.UPDATE_AVAILABLE;
        } else {
            availability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
        }
        return new Task<>(new AppUpdateInfo(available, availability));
    }

    /**
     * Opens the store's page for the app for result, and marks the update in progress.
     */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity,
                                            int requestCode) throws IntentSender.SendIntentException {
        Intent storePage = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        activity.startActivityForResult(storePage, requestCode);
        updateInProgress = true;
        return true;
    }

    private int installedVersionCode() {
        try {
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}

/*
 * Stand-in for Play Core's in-app updates (com.google.android.play.core.appupdate): the store's
 * answer about this app.
 */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    private final int availableVersionCode;
    private final int updateAvailability;

    AppUpdateInfo(int availableVersionCode, int updateAvailability) {
        this.availableVersionCode = availableVersionCode;
        this.updateAvailability = updateAvailability;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    /**
     * An IMMEDIATE update is allowed only while one is available.
     */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return appUpdateType == AppUpdateType.IMMEDIATE && updateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
    }
}

/*
 * Starts the Cordova web app: onCreate hands the activity to the preferences helper and Flurry,
 * turns on WebView debugging for debuggable builds, may send the task to the background, loads the
 * launch page, then checks Google Play services.
 */
package com.zenlavik.playtogether;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.blakgeek.cordova.plugin.flurry.FlurryAnalyticsPlugin;
import com.torsarix.utils.DorianSharedPreferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{

    /**
     * Request code attached to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("JLEE", "MainActivity onCreate");

        DorianSharedPreferences.setActivity(this);

        FlurryAnalyticsPlugin.initializeFlurry(this);

        // Debugging is enabled only on debuggable builds running API 19 or later, where this
        // WebView method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)))
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Move to the background when launched with the start-in-background flag
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false))
        {
            moveTaskToBack(true);
        }

        loadUrl(launchUrl);

        checkPlayServices();
    }


    /**
     * Returns true only on SUCCESS; otherwise shows a resolution dialog when the error is user
     * resolvable and returns false either way, a result onCreate ignores.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        Log.d("JLEE", "checkPlayServices");

        if (resultCode != ConnectionResult.SUCCESS)
        {
            Log.d("JLEE", "checkPlayServices FAILED");

            if (apiAvailability.isUserResolvableError(resultCode))
            {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        Log.d("JLEE", "checkPlayServices SUCCESS");

        return true;

    }

}

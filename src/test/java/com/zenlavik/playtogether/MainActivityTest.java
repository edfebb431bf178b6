/*
 * Checks what a launch of the main activity sets up: the plugins under their config names, the
 * analytics and distribution services, the launch page in the web view and the shared preferences
 * helper. It also checks that a start-in-background extra sends the task to the back.
 */
package com.zenlavik.playtogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.microsoft.appcenter.AppCenter;
import com.torsarix.agora.AgoraPlugin;
import com.torsarix.amplitude.AmplitudePlugin;
import com.torsarix.inappupdate.InAppUpdatePlugin;
import com.torsarix.utils.DorianSharedPreferences;
import com.microsoft.appcenter.distribution.AppCenterDistributionPlugin;

import org.apache.cordova.splashscreen.SplashScreen;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startLoadsConfigPluginsAndLaunchPage() {
        MainActivity activity = launch().get();

        assertTrue(plugin(activity, "Agora") instanceof AgoraPlugin);
        assertTrue(plugin(activity, "Amplitude") instanceof AmplitudePlugin);
        assertTrue(plugin(activity, "InAppUpdate") instanceof InAppUpdatePlugin);
        assertTrue(plugin(activity, "AppCenterDistribution") instanceof AppCenterDistributionPlugin);
        assertTrue(plugin(activity, "SplashScreen") instanceof SplashScreen);
        assertTrue(AppCenter.isConfigured());
        assertTrue(FlurryAgent.isSessionActive());

        WebView page = (WebView) webView(activity).getView();
        assertEquals("https://localhost/index.html", shadowOf(page).getLastLoadedUrl());

        // Saving and then loading right after launch shows that the preferences helper works once
        // the activity has started.
        DorianSharedPreferences.SaveToPreferences("start", "bound");
        assertEquals("bound", DorianSharedPreferences.LoadFromPreferences("start"));

        // A normal launch shows an alert dialog and keeps the task in front.
        AlertDialog playServices = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(playServices);
        assertTrue(playServices.isShowing());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void startInBackgroundMovesTaskBack() {
        // Setting cdvStartInBackground to true in the launch intent makes the activity move its
        // task to the back.
        MainActivity activity = launch(new Intent().putExtra("cdvStartInBackground", true)).get();

        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}

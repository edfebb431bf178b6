/*
 * Checks the InAppUpdate plugin through the bridge. checkForAppUpdate keeps its callback and
 * answers true or false for whether the store offers an update. startAppUpdate launches the
 * immediate update flow only when an update is offered, and a resume checks again. Each test sets
 * the store's offer through AppUpdateManager.offerVersionCode.
 */
package com.zenlavik.playtogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.play.core.appupdate.AppUpdateManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The plugin's clock is Robolectric's, so that a test can pass the grace period. */
@Config(instrumentedPackages = {"com.torsarix.inappupdate"})
public class InAppUpdatePluginTest extends AppTestCase {
    // The request code that the update flow is started with, checked against the started intent.
    private static final int UPDATE_REQUEST_CODE = 1309494;
    // Longer than the grace period, so idling for it lets a resume check again.
    private static final long ELEVEN_MINUTES = 11 * 60 * 1000;

    @Before
    public void storeOffersNothing() {
        AppUpdateManager.offerVersionCode(0);
    }

    @Test
    public void nothingOfferedTellsFalse() throws Exception {
        MainActivity activity = launch().get();
        Js available = call(activity, "InAppUpdate", "checkForAppUpdate", "[]");
        assertEquals("false", available.nextMessage());

        // With nothing offered, startAppUpdate still answers OK and the kept check callback
        // receives false again, but no activity is started.
        assertEquals("\"OK\"", call(activity, "InAppUpdate", "startAppUpdate", "[]").nextMessage());
        assertEquals("false", available.nextMessage());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void offeredUpdateStartsTheImmediateFlow() throws Exception {
        AppUpdateManager.offerVersionCode(2);
        ActivityController<MainActivity> app = launch();
        MainActivity activity = app.get();
        assertEquals("true", call(activity, "InAppUpdate", "checkForAppUpdate", "[]").nextMessage());

        assertEquals("\"OK\"", call(activity, "InAppUpdate", "startAppUpdate", "[]").nextMessage());
        ShadowActivity shadow = shadowOf(activity);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult flow = shadow.getNextStartedActivityForResult();
        assertEquals("market://details?id=com.zenlavik.playtogether", flow.intent.getDataString());
        assertEquals(UPDATE_REQUEST_CODE, flow.requestCode);

        // A pause and resume starts the flow again with the same request code while the update is
        // still offered.
        app.pause().resume();
        idle(0);
        assertEquals(UPDATE_REQUEST_CODE, shadow.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void resumeOffersANewUpdateOnlyAfterTheGracePeriod() throws Exception {
        ActivityController<MainActivity> app = launch();
        Js available = call(app.get(), "InAppUpdate", "checkForAppUpdate", "[]");
        assertEquals("false", available.nextMessage());

        AppUpdateManager.offerVersionCode(2);
        // A resume right after the first check answers false again on the kept callback, even
        // though an update is now offered. Only after eleven minutes of idle time does a resume
        // answer true.
        app.pause().resume();
        idle(0);
        assertEquals("false", available.last());

        app.pause();
        idle(ELEVEN_MINUTES);
        app.resume();
        idle(0);
        assertEquals("true", available.last());
    }
}

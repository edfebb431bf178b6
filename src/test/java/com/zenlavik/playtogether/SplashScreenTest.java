/*
 * Robolectric test of the splash dialog shown at launch and of the hide and show actions called
 * through the plugin bridge. The splash is found by scanning every dialog shown so far for one
 * whose content is an ImageView, and the last match is kept.
 */
package com.zenlavik.playtogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The splash screen plugin shows its start-up splash once a process: this class is the only test in its JVM. */
public class SplashScreenTest extends AppTestCase {

    /**
     * Gets the first child of the window's content frame, which is the view set as the dialog's
     * content.
     */
    private static View content(Dialog dialog) {
        ViewGroup content = dialog.getWindow().getDecorView().findViewById(android.R.id.content);
        return content.getChildAt(0);
    }

    /** The last dialog shown that holds the splash image. */
    private static Dialog splash() {
        Dialog splash = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (content(dialog) instanceof ImageView) {
                splash = dialog;
            }
        }
        return splash;
    }

    @Test
    public void splashScreenShowsAndHides() throws Exception {
        MainActivity activity = launch().get();
        Dialog startSplash = splash();
        assertTrue(startSplash.isShowing());

        // Hide answers OK at once, but the dialog closes only after the looper has idled, hence
        // idle(1000) before the check.
        assertEquals(PluginResult.Status.OK.ordinal(), call(activity, "Agora", "hide", "[]").next().getStatus());
        idle(1000);
        assertFalse(startSplash.isShowing());

        assertEquals(PluginResult.Status.OK.ordinal(), call(activity, "Agora", "show", "[]").next().getStatus());
        Dialog splash = splash();
        // Show builds a new dialog rather than reshowing the first one, so splash() has to be
        // asked again.
        assertNotSame(startSplash, splash);
        assertTrue(splash.isShowing());

        call(activity, "Agora", "hide", "[]").next();
        idle(1000);
        assertFalse(splash.isShowing());
    }
}

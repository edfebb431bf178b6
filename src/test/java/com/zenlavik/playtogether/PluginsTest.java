/*
 * Robolectric tests that drive the app's Amplitude and AppCenter plugins the way JavaScript would,
 * then read the result back as recorded Amplitude events or Distribute log lines. Each test first
 * counts how many events of a type are already recorded, then triggers the action, then waits
 * through latest until that count grows. This keeps an event left from an earlier launch from
 * passing as the new one. Plugin calls go through call with a service name, an action and a JSON
 * array of arguments, and the reply is read as a JSON-encoded message.
 */
package com.zenlavik.playtogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.webkit.WebView;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.distribute.Distribute;
import com.torsarix.utils.DorianUUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class PluginsTest extends AppTestCase {

    /**
     * Waits until more than before events of the type exist and returns the newest; with before 2
     * it returns the third or a later one. A failed read inside the wait is rethrown unchecked.
     */
    private static JSONObject latest(String type, int before) throws Exception {
        await(() -> {
            try {
                return amplitudeEvents(type).size() > before;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        List<JSONObject> events = amplitudeEvents(type);
        return events.get(events.size() - 1);
    }

    @Test
    public void amplitudeLogsEventsFromJavaScript() throws Exception {
        // The page reports its user agent as a Web_Agent event once launched, with no call from
        // the test, so the count must be taken before launch.
        int agents = amplitudeEvents("Web_Agent").size();
        MainActivity activity = launch().get();
        String agent = ((WebView) webView(activity).getView()).getSettings().getUserAgentString();
        assertEquals(agent, latest("Web_Agent", agents).getJSONObject("event_properties").getString("agent"));

        int levels = amplitudeEvents("level_up").size();
        // The arguments are the event name, then an optional properties object, and a success
        // reply is the JSON string OK.
        assertEquals("\"OK\"", call(activity, "Amplitude", "logEvent", "[\"level_up\",{\"level\":3}]").nextMessage());
        assertEquals(3, latest("level_up", levels).getJSONObject("event_properties").getInt("level"));

        int plain = amplitudeEvents("tutorial_done").size();
        assertEquals("\"OK\"", call(activity, "Amplitude", "logEvent", "[\"tutorial_done\"]").nextMessage());
        // With no properties object the event still carries event_properties, which is empty.
        assertEquals(0, latest("tutorial_done", plain).getJSONObject("event_properties").length());
    }

    @Test
    public void amplitudeRefusesAnUnknownAction() throws Exception {
        MainActivity activity = launch().get();

        // Amplitude has no track action, so the call is refused and the reply names the action.
        Js track = call(activity, "Amplitude", "track", "[\"level_up\"]");
        assertFalse(track.accepted);
        assertEquals("\"Invalid Action: track\"", track.nextMessage());
    }

    @Test
    public void amplitudeLogsPauseAndResumeWithTheSharedId() throws Exception {
        ActivityController<MainActivity> app = launch();
        int pauses = amplitudeEvents("OnPause").size();
        int resumes = amplitudeEvents("OnResume").size();

        // A pause and then a resume log one OnPause and one OnResume event, each carrying
        // player_id and timestamp.
        app.pause().resume();
        JSONObject paused = latest("OnPause", pauses).getJSONObject("event_properties");
        JSONObject resumed = latest("OnResume", resumes).getJSONObject("event_properties");

        // The shared id is read from the preferences file the app stores it in; mode 0 is
        // MODE_PRIVATE.
        String sharedId = app.get().getSharedPreferences("com.torsarix.stores.storage", 0)
                .getString(DorianUUID.KEY_SHARED_ID, null);
        assertNotNull(sharedId);
        assertEquals(sharedId, paused.getString("player_id"));
        assertEquals(sharedId, resumed.getString("player_id"));
        // The timestamp arrives as a string, so it is parsed before it is checked to be positive.
        assertTrue(Long.parseLong(paused.getString("timestamp")) > 0);
    }

    @Test
    public void appCenterStartsDistributeAndChecksForUpdate() throws Exception {
        // The verbose level lets Distribute write its private-update-setup lines, which ShadowLog
        // captures for distributeLogs.
        AppCenter.setLogLevel(Log.VERBOSE);
        MainActivity activity = launch().get();
        assertTrue(AppCenter.isConfigured());
        assertTrue(Distribute.isEnabled().get());

        int checks = distributeLogs("private-update-setup");
        assertEquals("\"OK\"", call(activity, "AppCenterDistribution", "checkForUpdate", "[]").nextMessage());
        // The check counts as run once a new private-update-setup line appears after the call.
        await(() -> distributeLogs("private-update-setup") > checks);
    }

    /** How many of Distribute's log lines hold the text: on the private track a check asks to set up private updates. */
    private static int distributeLogs(String text) {
        int found = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppCenterDistribute")) {
            // This is a substring match, so a line counts once however often it holds the text.
            if (item.msg.contains(text)) {
                found++;
            }
        }
        return found;
    }
}

package com.zenlavik.playtogether;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import com.amplitude.api.Amplitude;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Launches the app as Android does and calls its plugins as the JavaScript bridge does: the
 * plugin that Cordova registered under its config.xml name, execute(action, args, callback).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static ActivityController<MainActivity> launch() {
        return launch(new Intent());
    }

    protected static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    protected static CordovaWebView webView(CordovaActivity activity) {
        try {
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            return (CordovaWebView) appView.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T extends CordovaPlugin> T plugin(CordovaActivity activity, String name) {
        return (T) webView(activity).getPluginManager().getPlugin(name);
    }

    /** Runs what is due on the main looper, then what falls due within the next millis. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until the condition holds while the main looper runs. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(0);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The events of one type that the Amplitude SDK holds in its own event store, oldest first. */
    protected static List<JSONObject> amplitudeEvents(String type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        Object store = field(Amplitude.getInstance(), "dbHelper");
        if (store != null) {
            Method getEvents = store.getClass().getDeclaredMethod("getEvents", long.class, long.class);
            getEvents.setAccessible(true);
            for (Object event : (List<?>) getEvents.invoke(store, -1L, -1L)) {
                if (type.equals(((JSONObject) event).getString("event_type"))) {
                    found.add((JSONObject) event);
                }
            }
        }
        return found;
    }

    /** Reads a field of an object that has no getter for it, such as a stand-in's state. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The JavaScript side of one call: every result the plugin sends back to it. */
    protected static class Js extends CallbackContext {
        private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        public boolean accepted;

        public Js(CordovaActivity activity) {
            super("js", webView(activity));
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** Waits for the next result while the main looper runs, as the app's threads would. */
        public PluginResult next() throws InterruptedException {
            for (int i = 0; i < 500; i++) {
                idle(0);
                PluginResult result = results.poll(10, TimeUnit.MILLISECONDS);
                if (result != null) {
                    idle(0);
                    return result;
                }
            }
            throw new AssertionError("no answer reached JavaScript");
        }

        /** The next result that carries a message, skipping NO_RESULT keep-alives. */
        public String nextMessage() throws InterruptedException {
            PluginResult result = next();
            while (result.getStatus() == PluginResult.Status.NO_RESULT.ordinal()) {
                result = next();
            }
            return result.getMessage();
        }

        /** The message of the last result that has reached JavaScript by now, or null. */
        public String last() {
            idle(0);
            String message = null;
            for (PluginResult result = results.poll(); result != null; result = results.poll()) {
                message = result.getMessage();
            }
            return message;
        }
    }

    protected static Js call(CordovaActivity activity, String service, String action, String args) throws Exception {
        CordovaPlugin plugin = plugin(activity, service);
        assertNotNull(service, plugin);
        Js js = new Js(activity);
        js.accepted = plugin.execute(action, new JSONArray(args), js);
        return js;
    }
}

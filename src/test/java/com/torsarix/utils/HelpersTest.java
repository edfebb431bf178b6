/*
 * Checks the app's helper classes. The two ids must be made once, kept in the storage preferences
 * file and differ from each other, and a stored shared id that is too short must be replaced. The
 * test also checks what the SHA256 helper returns and that resource names map to R ids. The id
 * tests launch the activity before they touch the helpers.
 */
package com.torsarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;

import com.zenlavik.playtogether.AppTestCase;
import com.zenlavik.playtogether.MainActivity;
import com.zenlavik.playtogether.R;

import org.junit.Test;

public class HelpersTest extends AppTestCase {

    @Test
    public void idsAreMadeOnceAndKept() {
        MainActivity activity = launch().get();
        SharedPreferences stored = activity.getSharedPreferences("com.torsarix.stores.storage", 0);

        String uuid = DorianUUID.getUUID();
        // 36 is the length of a UUID in its usual text form with hyphens. A second call returns
        // the stored value instead of making a new one.
        assertEquals(36, uuid.length());
        assertEquals(uuid, DorianUUID.getUUID());
        assertEquals(uuid, stored.getString(DorianUUID.KEY_ID_UUID, null));

        String sharedId = DorianUUID.getSharedID();
        assertNotEquals(uuid, sharedId);
        assertEquals(sharedId, DorianUUID.getSharedID());
        assertEquals(sharedId, stored.getString(DorianUUID.KEY_SHARED_ID, null));
    }

    @Test
    public void storedIdShorterThan32IsReplaced() {
        launch();
        // The 31-character value is one short of 32, so getSharedID makes a fresh 36-character id
        // and saves it over the short one.
        DorianSharedPreferences.SaveToPreferences(DorianUUID.KEY_SHARED_ID, "1234567890123456789012345678901");

        String sharedId = DorianUUID.getSharedID();
        assertEquals(36, sharedId.length());
        assertEquals(sharedId, DorianSharedPreferences.LoadFromPreferences(DorianUUID.KEY_SHARED_ID));
    }

    @Test
    public void sha256IsTheBase64OfTheDigest() {
        // The expected value keeps its trailing newline, so the helper's output is compared with
        // the newline included.
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=\n", DorianUUID.SHA256("abc"));
    }

    @Test
    public void resourceKeysMapToRIds() {
        assertEquals(R.drawable.notif_icon, DorianUtils.getDrawable("notif_icon"));
        assertEquals(R.drawable.live_room_bg, DorianUtils.getDrawable("live_room_bg"));
        // Names with no mapping, such as screen here and red below, give 0 instead of a resource
        // id.
        assertEquals(0, DorianUtils.getDrawable("screen"));
        assertEquals(R.color.gray_light, DorianUtils.getColor("gray_light"));
        assertEquals(R.color.blue, DorianUtils.getColor("blue"));
        assertEquals(R.color.white, DorianUtils.getColor("white"));
        assertEquals(R.color.primary, DorianUtils.getColor("primary"));
        assertEquals(R.color.primary_dark, DorianUtils.getColor("primary_dark"));
        assertEquals(R.color.green, DorianUtils.getColor("green"));
        assertEquals(0, DorianUtils.getColor("red"));
    }
}

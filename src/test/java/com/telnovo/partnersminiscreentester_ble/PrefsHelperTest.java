/*
 * Checks that PrefsHelper.put stores each supported type so that the matching SharedPreferences
 * getter reads it back. An unsupported object is not stored at all, and a null value removes the
 * key.
 */
package com.telnovo.partnersminiscreentester_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.telnovo.partnersminiscreentester_ble.utilities.prefs.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsHelperTest {

    @Test
    public void putsEachTypeUnderItsOwnKindAndNullRemoves() {
        SharedPreferences prefs = PrefsHelper.getPreferences();
        // Cleared first so keys left by other tests cannot satisfy the contains checks.
        prefs.edit().clear().commit();
        PrefsHelper.put("s", "text");
        PrefsHelper.put("i", 7);
        PrefsHelper.put("b", true);
        PrefsHelper.put("f", 1.5f);
        PrefsHelper.put("d", 2.25);
        PrefsHelper.put("l", 9L);
        PrefsHelper.put("x", new Object());
        assertEquals("text", PrefsHelper.getString("s"));
        assertEquals(7, prefs.getInt("i", 0));
        assertTrue(prefs.getBoolean("b", false));
        assertEquals(1.5f, prefs.getFloat("f", 0), 0);
        // A double is stored as its raw long bits, so it is read back with getLong and
        // Double.longBitsToDouble.
        assertEquals(2.25, Double.longBitsToDouble(prefs.getLong("d", 0)), 0);
        assertEquals(9L, prefs.getLong("l", 0));
        // An object of no supported type leaves the key absent.
        assertFalse(PrefsHelper.contains("x"));
        // "i" holds an int, and reading it as a string yields the fallback.
        assertEquals("fallback", PrefsHelper.getStringOrDefault("i", "fallback"));
        // Putting null deletes the key instead of storing an empty value.
        PrefsHelper.put("s", null);
        assertFalse(PrefsHelper.contains("s"));
        assertNull(PrefsHelper.getString("s"));
    }
}

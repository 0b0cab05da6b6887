/*
 * Checks the time allowance kept by the JalbeLiaService bridge as Robolectric's clock moves. A
 * first start allows five minutes. Used time follows the clock up to that allowance, and addHours
 * extends it. A second activity sees the same client id and allowance, so both outlive one
 * activity.
 */
package com.jalbelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServiceTimeTest {
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;

    private static JSONObject service(MainActivity activity, String method, String... args) throws Exception {
        return new JSONObject((String) Console.call(activity, "JalbeLiaService", method, args));
    }

    @Test
    public void countsTimeUsedUntilItEndsAndAddsHours() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject first = service(activity, "getState");
        assertEquals(5 * MINUTE, first.getLong("allowedMs"));
        assertEquals(0, first.getLong("usedMs"));
        assertTrue(first.getString("clientId").startsWith("KGM-"));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        JSONObject later = service(activity, "getState");
        // Two minutes on the clock count as two minutes used, leaving three.
        assertEquals(2 * MINUTE, later.getLong("usedMs"));
        assertEquals(3 * MINUTE, later.getLong("remainingMs"));
        assertFalse(later.getBoolean("expired"));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        JSONObject ended = service(activity, "getState");
        // Used time stops at the allowance: twelve minutes have passed but only five count.
        assertEquals(5 * MINUTE, ended.getLong("usedMs"));
        assertEquals(0, ended.getLong("remainingMs"));
        assertTrue(ended.getBoolean("expired"));

        JSONObject renewed = service(activity, "addHours", "2");
        assertEquals(5 * MINUTE + 2 * HOUR, renewed.getLong("allowedMs"));
        // Two hours added after expiry leave exactly two hours, because used time was capped at
        // the old allowance.
        assertEquals(2 * HOUR, renewed.getLong("remainingMs"));
        assertFalse(renewed.getBoolean("expired"));
        // A value that is not a number adds thirty days.
        assertEquals(5 * MINUTE + 2 * HOUR + 30 * 24 * HOUR, service(activity, "addHours", "many").getLong("allowedMs"));

        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject kept = service(reopened, "getState");
        assertEquals(first.getString("clientId"), kept.getString("clientId"));
        assertEquals(5 * MINUTE + 2 * HOUR + 30 * 24 * HOUR, kept.getLong("allowedMs"));
    }
}

/*
 * Robolectric tests of LocationHistory's estimate: null with no fixes or after clear, otherwise
 * the newest fix carried along its bearing at its speed for the time since it was stamped, with
 * the stored fix itself left unmoved.
 */
package com.calvevel.EQSafety;

import android.location.Location;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LocationHistoryTest {

    private static Location fix(double lat, double lon, float bearing, float speed) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setBearing(bearing);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        // Robolectric's SystemClock is the shadow clock that ShadowSystemClock.advanceBy moves, so
        // this stamp is what makes the fix exactly 10 s old in the tests.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void noEstimateWithoutFixes() {
        LocationHistory history = new LocationHistory();
        assertNull(history.estimateCurrentLocation());
        history.add(fix(41.5, -88.1, 0, 0));
        history.clear();
        assertNull(history.estimateCurrentLocation());
    }

    @Test
    public void lastFixIsCarriedAlongItsBearingAtItsSpeed() {
        LocationHistory history = new LocationHistory();
        // An older fix far away: the 120 m check only holds if the estimate starts from the newest
        // fix.
        history.add(fix(10, 10, 0, 3));
        Location last = fix(41.58, -88.15, 45, 12);
        history.add(last);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        Location estimate = history.estimateCurrentLocation();

        // 12 m/s for 10 s to the north-east, from the newest fix.
        assertEquals(120, last.distanceTo(estimate), 0.5);
        assertEquals(45, last.bearingTo(estimate), 0.5);
        // the fix in the history is not moved
        assertEquals(41.58, history.getLast().getLatitude(), 0);
    }

    @Test
    public void fixWithoutSpeedStaysPut() {
        LocationHistory history = new LocationHistory();
        // Built without setSpeed, so its speed is the Location default of 0 and ten seconds add no
        // distance.
        Location still = new Location("gps");
        still.setLatitude(41.58);
        still.setLongitude(-88.15);
        still.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        history.add(still);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        Location estimate = history.estimateCurrentLocation();

        assertEquals(41.58, estimate.getLatitude(), 0);
        assertEquals(-88.15, estimate.getLongitude(), 0);
    }
}

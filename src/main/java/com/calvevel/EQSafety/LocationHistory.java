/*
 * Keeps a bounded queue of recent locations that two threads share, and projects the newest one
 * forward to the present moment. add appends and then trims the oldest entries, so the deque never
 * holds more than MAX_FIXES. getLast, size and clear read or reset the deque under the same lock.
 * estimateCurrentLocation holds the lock only inside its getLast call, then does its arithmetic on
 * a copy of that location, so the math runs outside the lock.
 */
package com.calvevel.EQSafety;

import android.location.Location;
import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * The map's recent location fixes. Fixes are added on the main thread while the estimator thread
 * reads every 33 ms, so every method locks this object. Only the newest MAX_FIXES are kept.
 */
public class LocationHistory {

    static final int MAX_FIXES = 20;
    /**
     * Dividing a distance in metres by this radius gives the angular distance in radians that the
     * great-circle formula below needs.
     */
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private final ArrayDeque<Location> fixes = new ArrayDeque<>();

    public synchronized void add(Location location) {
        fixes.addLast(location);
        // With one add at a time this removes at most one entry. For example, the 21st add drops
        // the oldest entry and leaves 20.
        while (fixes.size() > MAX_FIXES) {
            fixes.removeFirst();
        }
    }

    public synchronized void clear() {
        fixes.clear();
    }

    public synchronized int size() {
        return fixes.size();
    }

    /**
     * The newest fix, or null when there is none.
     */
    public synchronized Location getLast() {
        return fixes.peekLast();
    }

    /**
     * Where the newest fix would be now: carried forward from its position along its bearing at its
     * speed for the time since it was taken (by elapsed realtime when the fix has it, otherwise by
     * wall clock). A fix without speed or bearing stays where it was. Returns a copy, never a fix
     * of the history, or null when there is no fix.
     */
    public Location estimateCurrentLocation() {
        Location last = getLast();
        if (last == null) {
            return null;
        }
        Location estimate = new Location(last);
        // A missing speed or bearing, or a speed of zero or below, gives no direction of travel.
        // The copy is then returned at the stored position.
        if (!last.hasSpeed() || !last.hasBearing() || last.getSpeed() <= 0) {
            return estimate;
        }
        double seconds;
        // Elapsed realtime is monotonic and is not moved by clock changes. A location with zero
        // there falls back to the difference in wall-clock milliseconds.
        if (last.getElapsedRealtimeNanos() > 0) {
            seconds = (SystemClock.elapsedRealtimeNanos() - last.getElapsedRealtimeNanos()) / 1e9;
        } else {
            seconds = (System.currentTimeMillis() - last.getTime()) / 1000.0;
        }
        // A location stamped in the future, or at this exact instant, gives no positive travel
        // time, so nothing moves.
        if (seconds <= 0) {
            return estimate;
        }
        // Great-circle destination from the fix, its bearing and the distance travelled.
        double angular = last.getSpeed() * seconds / EARTH_RADIUS_METERS;
        // Worked numbers: 10 m/s for 2 s gives 20 m, and 20 / 6371008.8 is about 3.14e-6 rad of
        // arc.
        double bearing = Math.toRadians(last.getBearing());
        double lat1 = Math.toRadians(last.getLatitude());
        double lon1 = Math.toRadians(last.getLongitude());
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angular)
                + Math.cos(lat1) * Math.sin(angular) * Math.cos(bearing));
        double lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.sin(angular) * Math.cos(lat1),
                Math.cos(angular) - Math.sin(lat1) * Math.sin(lat2));
        estimate.setLatitude(Math.toDegrees(lat2));
        // Wraps the longitude into [-180, 180). For example, 190 becomes (190 + 540) % 360 - 180 =
        // -170. Adding 540 keeps the operand positive for results down to -540, because Java's %
        // keeps the sign of a negative operand.
        estimate.setLongitude((Math.toDegrees(lon2) + 540) % 360 - 180);
        return estimate;
    }
}

package com.calvevel.EQSafety;

import android.location.Location;
import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class EQRegion {

    JSONObject region;

    public EQRegion(JSONObject region) {
        this.region = region;
    }

    // get seconds until region is active, 0 means it's active now, 60 means 1 minute until active, -1 means it has expired
    public long getSecondsUntilActive() {
        return getSecondsUntilRegionIsActive(region);
    }

    // get seconds until region is active, 0 means it's active now, 60 means 1 minute until active, -1 means it has expired
    public long getSecondsUntilActive(long checkTime /* unix time, seconds or milliseconds */) {
        return getSecondsUntilRegionIsActive(region, checkTime);
    }

    public long getMetersFromLocation(Location location) {
        return getMetersFromLocationToRegion(region, location);
    }

    public static long unixTimeEnsureSeconds(long unixTime) {
        // Values from 100_000_000_000 up are read as milliseconds, e.g. 150_000_000_000 becomes
        // 150_000_000. Anything smaller is returned unchanged as seconds.
        if(unixTime >= 100_000_000_000l) {
            // interpret it as milliseconds
            return unixTime / 1000l;
        }
        return unixTime;
    }

    public static long getSecondsUntilRegionIsActive(JSONObject region) {
        return getSecondsUntilRegionIsActive(region, System.currentTimeMillis());
    }

    // the current time in the second argument is standardized to seconds if it looks like milliseconds
    //  0 means already active
    // -1 means region is expired and cannot be activated again
    // anything else is the number of seconds until it is active
    public static long getSecondsUntilRegionIsActive(JSONObject region, long currentUnixTimeMilliseconds) {
        if (region == null) {
            // Long.MIN_VALUE is below zero, so callers that require >= 0 or > -1 skip a null
            // region.
            return Long.MIN_VALUE;
        }
        // Without properties the region has no start or stop, so it counts as active.
        JSONObject properties = region.optJSONObject("properties");
        if (properties != null) {
            long activeTimeSeconds = properties.optLong("start" /* is unix time*/, 0l);
            long  currentUnixTimeSeconds = unixTimeEnsureSeconds(currentUnixTimeMilliseconds);
            // A start equal to now returns 0, meaning active. Example: start 1000, now 940 gives
            // 60.
            if(currentUnixTimeSeconds <= activeTimeSeconds) {
                return activeTimeSeconds - currentUnixTimeSeconds;
            }

            // without a stop time the region stays active, there is no end
            long endTimeUnixTimeSeconds = properties.optLong("stop" /* is unix time*/, Long.MAX_VALUE);
            // The comparison is strictly greater, so the stop second itself still counts as
            // active.
            if (currentUnixTimeSeconds > endTimeUnixTimeSeconds) {
                // region is expired / dead
                return -1l;
            }
        }
        // region is active now
        return 0;
    }

    public static final PrecisionModel pm = new PrecisionModel(PrecisionModel.FLOATING);
    public static final GeometryFactory gf = new GeometryFactory(pm, 4326);

    /**
     * The distance is in rough meters, and 0 or less means inside. Long.MAX_VALUE stands for a
     * null input, an unknown geometry type or unreadable coordinates.
     */
    public static long getMetersFromLocationToRegion(JSONObject region , Location location) {

        // this is the distance to the closest perimeter of the region.  if it's 0, it's inside of the polygon / point radius, could be negative

        if (region == null) {
            return Long.MAX_VALUE; // infinitely far
        }

        if (location == null) {
            Log.w("EQRegion", "location was null");
            return Long.MAX_VALUE; // infinitely far
        }

        JSONObject geometry = region.optJSONObject("geometry");
        if (geometry == null) {
            // could be no geometry given to us by the server
            return Long.MAX_VALUE; // infinitely far
        }

        String type = geometry.optString("type");


        // your location in the hemisphere somewhere
        double lat0 = location.getLatitude();
        double lon0 = location.getLongitude();

        // Device and region coordinates are both built with latitude as x and longitude as y.
        // GeoJSON arrays are [longitude, latitude], hence index 1 before index 0 below.
        Coordinate deviceLoc = new Coordinate(lat0, lon0);
        Point devicePt = gf.createPoint(deviceLoc);

        if (type.equalsIgnoreCase("Point")) {
            double radiusOfIncludedArea = 0;

            JSONObject properties = region.optJSONObject("properties");
            if(properties != null) {
                radiusOfIncludedArea = properties.optDouble("radius", 0d);
            }

            double distanceToCenterInMeters = Double.MAX_VALUE;

            try {
                JSONArray coordinates = geometry.optJSONArray("coordinates");

                Coordinate regionCenter = new Coordinate(coordinates.getDouble(1), coordinates.getDouble(0));
                Point regionCenterPoint = gf.createPoint(regionCenter);
                distanceToCenterInMeters = regionCenterPoint.distance(devicePt);

                // very rough meters calc
                double OneDegreeApproxMeters = 78710d;

                // Example: 0.01 degrees apart gives about 787 meters. The same factor is used for
                // both latitude and longitude.
                distanceToCenterInMeters = distanceToCenterInMeters * OneDegreeApproxMeters;

                // Subtracting the radius makes positions inside the circle negative. For example,
                // 500 m from the center with an 800 m radius gives -300.
                distanceToCenterInMeters -= radiusOfIncludedArea;

            } catch (Exception e) {
                e.printStackTrace();
            }

            // If the coordinates are missing or unreadable, Double.MAX_VALUE is cast here. Java
            // narrows it to Long.MAX_VALUE, the same "infinitely far" answer as the other
            // failures.
            return (long) distanceToCenterInMeters;

        } else if (type.equalsIgnoreCase("Polygon")) {

            JSONArray coordinates = geometry.optJSONArray("coordinates");
            if (coordinates == null) {
                return Long.MAX_VALUE; // infinitely far, assume invalid
            }

            coordinates = coordinates.optJSONArray(0);
            if (coordinates == null) {
                return Long.MAX_VALUE; // infinitely far
            }

            if(coordinates.length() >= 3 == false) {
                Log.w("DistanceToRegion", "Valid Polygon requires 3 or more points");
                return Long.MAX_VALUE;
            }

            Coordinate[] polyCoordinates = new Coordinate[coordinates.length()];

            for(int i = 0; i < coordinates.length(); ++i) {
                try {
                    JSONArray c = coordinates.optJSONArray(i);

                    polyCoordinates[i] = new Coordinate(c.getDouble(1), c.getDouble(0));
                } catch (Exception e) {
                    Log.d("DistanceToRegion", e.toString());
                    return Long.MAX_VALUE;
                }
            }

            Polygon activeRegion = gf.createPolygon(polyCoordinates);

            double distanceToRegionMeters = devicePt.distance(activeRegion);

            // very rough meters calc
            double OneDegreeApproxMeters = 78710d;

            distanceToRegionMeters = distanceToRegionMeters * OneDegreeApproxMeters;

            return (long) distanceToRegionMeters;
        }

        return Long.MAX_VALUE; // infinitely far
    }


    /**
     * regions must not be null. The result is Long.MAX_VALUE when no region is active or upcoming,
     * or when location is null.
     */
    public static long getMetersToNearestActivRegion(JSONArray regions, Location location) {

        long nearestActiveRegion = Long.MAX_VALUE;
        boolean hasAtLeastOneActiveRegion = false;
        long now = System.currentTimeMillis();

        for(int i = 0; i < regions.length(); ++i) {
            JSONObject regionTmp = regions.optJSONObject(i);
            if(regionTmp == null) {
                continue;
            }


            // Upcoming regions count as well as active ones. Only expired (-1) and null
            // (Long.MIN_VALUE) results are negative.
            if(getSecondsUntilRegionIsActive(regionTmp, now) >= 0) {
                long distanceFromCurrentLocation = getMetersFromLocationToRegion(regionTmp, location);
                nearestActiveRegion = nearestActiveRegion < distanceFromCurrentLocation ? nearestActiveRegion: distanceFromCurrentLocation;
                hasAtLeastOneActiveRegion = true;
            }
        }

        // no region is active or upcoming, they are all expired
        if(hasAtLeastOneActiveRegion == false) {
            nearestActiveRegion = Long.MAX_VALUE;
        }

        return nearestActiveRegion;
    }



    /**
     * The cache is keyed on latitude and longitude, the regions array and the current second. A
     * call with the same coordinates returns the earlier result only for the same regions within
     * the same second, since the estimate counts down to each start time.
     */
    private static Location locationCacheForEstimatedSecondsToNearestActiveRegion;
    private static JSONArray regionsCacheForEstimatedSecondsToNearestActiveRegion;
    private static long secondCacheForEstimatedSecondsToNearestActiveRegion;
    private static long estimatedSecondsCache;

    /**
     * location must not be null; its coordinates are read before any region is checked.
     */
    public static long getEstimatedSecondsToNearestActiveRegion(JSONArray regions, Location location) {

        // skip the work if the location, the regions and the second haven't changed since the last call
        if(
                locationCacheForEstimatedSecondsToNearestActiveRegion == null ||
                        location.getLatitude() != locationCacheForEstimatedSecondsToNearestActiveRegion.getLatitude() ||
                        location.getLongitude() != locationCacheForEstimatedSecondsToNearestActiveRegion.getLongitude() ||
                        regions != regionsCacheForEstimatedSecondsToNearestActiveRegion ||
                        System.currentTimeMillis() / 1000 != secondCacheForEstimatedSecondsToNearestActiveRegion
                ) {




            long nearestWaitInSeconds = Long.MAX_VALUE;
            boolean hasAtLeastOneActiveRegion = false;
            long now = System.currentTimeMillis();

            for(int i = 0; i < regions.length(); ++i) {
                JSONObject regionTmp = regions.optJSONObject(i);
                if(regionTmp == null) {
                    continue;
                }


                long activeInSeconds = getSecondsUntilRegionIsActive(regionTmp, now);
                if(activeInSeconds > -1) {
                    long distanceFromCurrentLocation = getMetersFromLocationToRegion(regionTmp, location);
                    // The estimate is travel time at 14 meters per second or the time until start,
                    // whichever is larger. Example: 1400 m away and starting in 30 s gives
                    // max(100, 30) = 100 s. Inside a point radius the distance is negative, so the
                    // start time wins.
                    long estimatedSeconds = Math.max((distanceFromCurrentLocation / 14) , activeInSeconds);
                    nearestWaitInSeconds = nearestWaitInSeconds < estimatedSeconds ? nearestWaitInSeconds : estimatedSeconds;

                    // Is the region active right now?
                    if(activeInSeconds == 0) {
                        hasAtLeastOneActiveRegion = true;
                    }
                }
            }

            // This keeps the Location reference itself, so later changes to that same object are
            // seen as a match by the next call.
            locationCacheForEstimatedSecondsToNearestActiveRegion = location;
            regionsCacheForEstimatedSecondsToNearestActiveRegion = regions;
            secondCacheForEstimatedSecondsToNearestActiveRegion = now / 1000;

            // Upcoming regions still lower nearestWaitInSeconds, but the value is kept only if at
            // least one region is active right now.
            if(hasAtLeastOneActiveRegion) {
                estimatedSecondsCache = nearestWaitInSeconds;
            } else {
                // no region is active right now
                estimatedSecondsCache = Long.MAX_VALUE;
            }

        } else {
            Log.d("EQRegion", "used cache for estimatedSeconds");
        }

        return estimatedSecondsCache;
    }

}

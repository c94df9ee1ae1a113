package com.priraro.android.async;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;

/**
 * Geographic helpers for the geofence store. A location is written as "latitude,longitude".
 */
class GeoUtil {

    private GeoUtil() {
    }

    /**
     * @return the distance in metres between the two points.
     */
    static float distFrom(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    /**
     * @return true if the point lies within radius metres of the center.
     */
    static boolean inCircle(Address point, Address center, float radius) {
        return distFrom(point.getLatitude(), point.getLongitude(),
            center.getLatitude(), center.getLongitude()) <= radius;
    }

    /**
     * @param location "latitude,longitude" as written by {@link #addressToString(Address)}.
     * @return the Address at that point, or null if the text is not such a pair.
     */
    static Address parseGeoLocation(String location) {
        String[] parts = location.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            Address a = new Address(null);
            a.setLatitude(Double.parseDouble(parts[0].trim()));
            a.setLongitude(Double.parseDouble(parts[1].trim()));
            return a;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Geocodes a postal code with the platform Geocoder.
     * @return the first Address found, or null when there is none or no geocoder.
     */
    static Address getGeoFromPostal(Context context, String postal) {
        if (postal == null || postal.length() == 0 || !Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> found = new Geocoder(context).getFromLocationName(postal, 1);
            return (found == null || found.isEmpty()) ? null : found.get(0);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return "latitude,longitude" of the address, or null for a null address or one without
     *         coordinates.
     */
    static String addressToString(Address a) {
        if (a == null || !a.hasLatitude() || !a.hasLongitude()) {
            return null;
        }
        return a.getLatitude() + "," + a.getLongitude();
    }
}

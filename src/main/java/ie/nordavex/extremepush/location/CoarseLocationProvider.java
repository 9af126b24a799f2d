/*
 * Wraps the fused location client, which setFusedLocationProviderClient must set before
 * getLastKnownLocation does anything. The location arrives asynchronously through task listeners
 * and can be passed on to LocationsCheckGeofence.createGeoFence.
 */
package ie.nordavex.extremepush.location;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import ie.nordavex.extremepush.util.LogEventsUtils;

/**
 * The device's last location, from the fused location client.
 */
public class CoarseLocationProvider {
    private static final String TAG = "CoarseLocationProvider";
    private static CoarseLocationProvider instance;
    private FusedLocationProviderClient fusedLocationProviderClient;

    public static CoarseLocationProvider getInstance() {
        if (instance == null) {
            instance = new CoarseLocationProvider();
        }
        return instance;
    }

    public void setFusedLocationProviderClient(Context context) {
        // Until this runs, the client is null and getLastKnownLocation only logs.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /** The last location goes to createGeoFence when createGeoFence is set; nothing without a client (geo off). */
    @SuppressLint("MissingPermission")
    public void getLastKnownLocation(final boolean createGeoFence) {
        if (fusedLocationProviderClient == null) {
            LogEventsUtils.sendLogTextMessage(TAG, "No location client");
            return;
        }
        // The listeners run later, so this method returns before any location is known; the
        // permission lint is suppressed, so location permission must already be granted.
        fusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    // getLastLocation can succeed with null when the device has no cached fix, and
                    // that case is dropped without a log.
                    if (location != null && createGeoFence) {
                        LocationsCheckGeofence.createGeoFence(location);
                    }
                })
                .addOnFailureListener(e -> LogEventsUtils.sendLogTextMessage(TAG, "No last location: " + e));
    }
}

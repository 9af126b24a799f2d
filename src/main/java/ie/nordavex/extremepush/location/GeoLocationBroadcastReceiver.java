/*
 * Handles geofencing broadcasts. An intent whose action is "location_check" makes
 * LocationsCheckGeofence replace its regions and then fetches the last location to build a new
 * region. Any other valid event reports its transition and the triggering region ids to the
 * server.
 */
package ie.nordavex.extremepush.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Leaving the "location_check" region replaces it around a fresh location; a proximity alert is
 * reported to the push server.
 */
public class GeoLocationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "GeoLocationBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // fromIntent gives null for an intent that carries no geofencing data; both that case and
        // an error are only logged.
        if (event == null || event.hasError()) {
            LogEventsUtils.sendLogTextMessage(TAG, "Geofencing error: " + (event == null ? null : event.getErrorCode()));
            return;
        }
        // The branch depends on the intent's action, not on a region id, so the intent built in
        // LocationsResponseHandler, which sets no action, always takes the reporting branch.
        if ("location_check".equals(intent.getAction())) {
            LocationsCheckGeofence.getInstance().removeAndReplaceOldGeo(new WeakReference<>(context));
            // Passing true makes the provider hand the location to createGeoFence.
            CoarseLocationProvider.getInstance().getLastKnownLocation(true);
        } else if (event.getTriggeringGeofences() != null) {
            ArrayList<String> ids = new ArrayList<>();
            for (Geofence geofence : event.getTriggeringGeofences()) {
                ids.add(geofence.getRequestId());
            }
            // The transition is the Geofence constant sent as a number, for example
            // GEOFENCE_TRANSITION_ENTER is 1 and GEOFENCE_TRANSITION_EXIT is 2.
            ConnectionManager.getInstance().hitLocations(context, event.getGeofenceTransition(), ids);
        }
    }
}

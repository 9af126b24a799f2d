/*
 * Saves a location-check reply and registers the geofences parsed from it with the geofencing
 * client, pointing their events at GeoLocationBroadcastReceiver.
 */
package ie.nordavex.extremepush.network;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import ie.nordavex.extremepush.location.GeoLocationBroadcastReceiver;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.util.ArrayList;

/**
 * Turns the server's answer to a location check into proximity alerts.
 */
public class LocationsResponseHandler {
    private static final String TAG = "LocationsResponseHandler";
    /**
     * An application context from ConnectionManager.checkLocations, kept for the asynchronous
     * geofencing calls.
     */
    private final Context context;

    public LocationsResponseHandler(Context context) {
        this.context = context;
    }

    /** The answer is kept as the old locations, replayed by beginLocationMonitoring. */
    public void onSuccess(int statusCode, String response) {
        // Saved before parsing, so even a reply that yields no geofences replaces the previously
        // saved one.
        SharedPrefUtils.setOldLocations(context, response);
        createProximityAlerts(ResponseParser.parseLocations(response, context));
    }

    public void createProximityAlerts(ArrayList<Geofence> geofences) {
        LogEventsUtils.sendLogTextMessage(TAG, "Proximity alerts: " + geofences.size());
        // GeofencingRequest.Builder.build rejects a request with no geofences, so the method
        // returns before building one.
        if (geofences.isEmpty()) {
            return;
        }
        // INITIAL_TRIGGER_ENTER fires an enter event at once for any region the device is already
        // inside.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();
        Intent intent = new Intent(context, GeoLocationBroadcastReceiver.class);
        // FLAG_UPDATE_CURRENT | FLAG_MUTABLE: the geofencing service fills in the event.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // The outcome is only logged; a failure leaves these geofences unregistered, and nothing
        // here retries.
        LocationServices.getGeofencingClient(context)
                .addGeofences(request, pendingIntent)
                .addOnCompleteListener(task -> LogEventsUtils.sendLogTextMessage(TAG, task.isSuccessful()
                        ? "Proximity alerts added" : "Proximity alerts not added: " + task.getException()));
    }
}

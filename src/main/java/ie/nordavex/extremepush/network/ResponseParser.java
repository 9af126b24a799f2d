/*
 * Converts the server's location list into Geofence objects for LocationsResponseHandler.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;

import com.google.android.gms.location.Geofence;

import ie.nordavex.extremepush.util.LogEventsUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
    private static final String TAG = "ResponseParser";

    /**
     * The server's locations, {"locations":[{"id", "latitude", "longitude", "radius"}]}, as
     * geofences that report entering and leaving; none when the answer can't be read.
     */
    public static ArrayList<Geofence> parseLocations(String response, Context context) {
        ArrayList<Geofence> geofences = new ArrayList<>();
        try {
            // getJSONArray throws when "locations" is missing, which leaves the list empty.
            JSONArray locations = new JSONObject(response).getJSONArray("locations");
            // A bad entry stops the loop, but the geofences built before it are kept and returned,
            // so an error at index 2 of 5 returns two.
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.getJSONObject(i);
                geofences.add(new Geofence.Builder()
                        .setRequestId(location.getString("id"))
                        .setCircularRegion(location.getDouble("latitude"), location.getDouble("longitude"), (float) location.getDouble("radius"))
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build());
            }
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, "Failed to parse locations: " + e.getMessage());
        }
        return geofences;
    }
}

/*
 * Checks, under Robolectric, the geofence location checks: asking the push server for locations
 * near a point through /location/check, handing them on as proximity alerts, replaying those saved
 * in old_locations, reacting to transitions delivered to GeoLocationBroadcastReceiver, and
 * restarting monitoring after the process stopped. LocationsCheckGeofence keeps static state,
 * lastCheck, mList and processStopped, which the setup resets before each test together with the
 * gcmlib_pref settings that turn geo on and set the check distance. As Google Play services calls
 * fail here with an ApiException carrying 17, most outcomes are read from logs through logs and
 * logged, or from the requests recorded for the server, rather than from registered geofences.
 */
package ie.nordavex.extremepush.location;

import static diamond.cash.slots.casino.TestBuzzApplication.requests;
import static diamond.cash.slots.casino.TestBuzzApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import ie.nordavex.extremepush.beacons.BeaconLocationReceiver;
import ie.nordavex.extremepush.network.ResponseParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationsCheckGeofenceTest {
    /**
     * One location about 91 m from dublin(): 0.0008° of latitude is about 89 m and 0.0003° of
     * longitude at 53.35° about 20 m, so it lies inside both its own 150 m radius and the 500 m
     * check distance.
     */
    private static final String NEARBY = "{\"locations\":[{\"id\":\"1\",\"latitude\":53.3498,\"longitude\":-6.2603,\"radius\":150}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationsCheckGeofence geofence = LocationsCheckGeofence.getInstance();

    @Before
    public void geoOn() {
        // These statics belong to the class and would carry over from an earlier test in the same
        // run, changing whether a check is made and what the list holds.
        ReflectionHelpers.setStaticField(LocationsCheckGeofence.class, "lastCheck", null);
        ReflectionHelpers.setStaticField(LocationsCheckGeofence.class, "mList", null);
        LocationsCheckGeofence.processStopped = null;
        // geo_enabled turns the feature on; location_distance 500 is the distance sent with each
        // check and the radius of the check geofence, as the asserts on the request body and on
        // mList show.
        app.getSharedPreferences("gcmlib_pref", 0).edit().putBoolean("geo_enabled", true).putFloat("location_distance", 500f).commit();
    }

    private static Location dublin() {
        Location location = new Location("fused");
        location.setLatitude(53.3490);
        location.setLongitude(-6.2600);
        return location;
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static boolean logged(String tag, String start) {
        return logs(tag).stream().anyMatch(message -> message.startsWith(start));
    }

    /** The geofencing service's intent for a transition of the geofence with that id. */
    private Intent event(String action, int transition, String geofenceId) {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) ResponseParser.parseLocations(NEARBY.replace("\"1\"", "\"" + geofenceId + "\""), app).get(0)).writeToParcel(parcel, 0);
        ArrayList<byte[]> triggering = new ArrayList<>();
        triggering.add(parcel.marshall());
        // These are the extra keys under which Play services' geofencing puts the transition, the
        // list of triggering geofences as marshalled parcels, and the triggering location.
        return new Intent(action).putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", triggering)
                .putExtra("com.google.android.location.intent.extra.triggering_location", dublin());
    }

    @Test
    public void startAsksForTheLastLocationAndSchedulesTheCheck() throws Exception {
        geofence.start(app);
        // Without Play services the last-location request fails, and the first log of
        // CoarseLocationProvider carries the ApiException; the check is still scheduled, as an
        // alarm whose intent targets BeaconLocationReceiver.
        waitFor(() -> logged("CoarseLocationProvider", "No last location"));
        assertTrue(logs("CoarseLocationProvider").get(0).contains("ApiException: 17"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        assertEquals(BeaconLocationReceiver.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void createGeoFenceAsksTheServerAndHandsOnNearbyAndFallbackLocations() throws Exception {
        // Counting from the requests already recorded keeps the asserts right whatever earlier
        // tests sent.
        int before = requests("/location/check").size();
        // fallback_locations supplies location 1, which must end up in old_locations and be
        // offered as one proximity alert.
        app.getSharedPreferences("gcmlib_pref", 0).edit().putString("fallback_locations", NEARBY).commit();
        LocationsCheckGeofence.createGeoFence(dublin());
        // A second call from the same point makes no second request: the count below rises by one
        // only.
        LocationsCheckGeofence.createGeoFence(dublin());

        waitFor(() -> logged("LocationsResponseHandler", "Proximity alerts: 1") && logs("LocationsResponseHandler").size() >= 6);
        assertEquals(before + 1, requests("/location/check").size());
        JSONObject check = new JSONObject(requests("/location/check").get(before));
        // The body carries the point and the 500 m taken from location_distance.
        assertEquals(53.349, check.getDouble("latitude"), 1e-9);
        assertEquals(500, check.getDouble("distance"), 1e-9);
        assertTrue(app.getSharedPreferences("gcmlib_pref", 0).getString("old_locations", "").contains("\"id\":\"1\""));
        assertFalse(app.getSharedPreferences("gcmlib_pref", 0).getString("old_locations", "").contains("\"id\":\"2\""));
        // 53.3490 and -6.2600 are stored as Java prints the doubles, without trailing zeros.
        assertEquals("53.349,-6.26", app.getSharedPreferences("gcmlib_pref", 0).getString("last_location", null));
        // Adding the alerts and the check geofence fails without Play services, yet mList still
        // holds the check geofence, with the 500 m radius.
        assertTrue(logged("LocationsResponseHandler", "Proximity alerts not added: com.google.android.gms.common.api.ApiException: 17"));
        assertTrue(logged(LocationsCheckGeofence.TAG, "New LocationsCheck geo not added"));
        assertEquals(500f, ReflectionHelpers.<List<Geofence>>getStaticField(LocationsCheckGeofence.class, "mList").get(0).getRadius(), 0);
    }

    @Test
    public void beginLocationMonitoringReplaysOldLocations() throws Exception {
        app.getSharedPreferences("gcmlib_pref", 0).edit().putString("old_locations", NEARBY).commit();
        // The replay is synchronous: the first line is read at once, with no wait.
        geofence.beginLocationMonitoring();
        assertEquals("Proximity alerts: 1", logs("LocationsResponseHandler").get(0));
        assertFalse(LocationsCheckGeofence.locationsPermissionNotSetFlag);
    }

    @Test
    public void leavingTheCheckRegionReplacesIt() throws Exception {
        LocationsCheckGeofence.createGeoFence(dublin());
        // An exit from the check region, geofence XP_Location_GEO on the location_check action,
        // empties the list; removing the old geofence then fails and is only logged.
        new GeoLocationBroadcastReceiver().onReceive(app, event("location_check", Geofence.GEOFENCE_TRANSITION_EXIT, "XP_Location_GEO"));
        assertEquals(0, geofence.getListSize(app));
        waitFor(() -> logged(LocationsCheckGeofence.TAG, "Old locationsCheck geo not removed"));
        assertTrue(logged(LocationsCheckGeofence.TAG, "Old locationsCheck geo not removed"));
    }

    @Test
    public void proximityAlertIsReportedToTheServer() throws Exception {
        // An enter on location 1, with no action set, is sent to /location/hit as the transition
        // and the list of triggering ids.
        new GeoLocationBroadcastReceiver().onReceive(app, event(null, Geofence.GEOFENCE_TRANSITION_ENTER, "1"));
        waitFor(() -> !requests("/location/hit").isEmpty());
        JSONObject hit = new JSONObject(requests("/location/hit").get(0));
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, hit.getInt("transition"));
        assertEquals("[\"1\"]", hit.getJSONArray("locations").toString());
    }

    @Test
    public void checkOnProcessRestartsMonitoringOnlyTwoMinutesAfterItStopped() {
        app.getSharedPreferences("gcmlib_pref", 0).edit().putString("old_locations", NEARBY).commit();
        // Stopped one minute ago, the receiver restarts nothing, so LocationsResponseHandler logs
        // nothing; stopped three minutes ago, checkOnProcess replays old_locations at once. The
        // threshold lies between the two.
        LocationsCheckGeofence.processStopped = System.currentTimeMillis() - 60 * 1000;
        new BeaconLocationReceiver().onReceive(app, new Intent());
        assertTrue(logs("LocationsResponseHandler").isEmpty());
        LocationsCheckGeofence.processStopped = System.currentTimeMillis() - 3 * 60 * 1000;
        geofence.checkOnProcess();
        assertEquals("Proximity alerts: 1", logs("LocationsResponseHandler").get(0));
    }
}

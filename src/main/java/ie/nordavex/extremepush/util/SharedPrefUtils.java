/*
 * Reads and writes settings in one private preferences file, and each getter returns null, false
 * or a default when nothing is stored. The pending notification intent is the exception: it lives
 * in a static field, so it exists only in memory and is gone once the process ends.
 */
package ie.nordavex.extremepush.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.Set;

/**
 * The push library's settings, kept in the "gcmlib_pref" preferences, and the intent that a
 * notification tap leaves for the next resumed activity.
 */
public class SharedPrefUtils {
    /**
     * Read and then cleared by PushConnector.onActivityResumed.
     */
    private static Intent newIntent;

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE limits the file to this app, and every accessor opens it under the same
        // name.
        return context.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE);
    }

    public static String getServerUrl(Context context) {
        // Null until something stores server_url; ConnectionManager builds every request URL from
        // it.
        return prefs(context).getString("server_url", null);
    }

    public static String getDeviceId(Context context) {
        return prefs(context).getString("device_id", null);
    }

    public static void setDeviceId(Context context, String deviceId) {
        // apply updates memory at once and writes to disk later, so a getDeviceId call that
        // follows already sees the new id.
        prefs(context).edit().putString("device_id", deviceId).apply();
    }

    /** The launcher activity's class name. */
    public static String getMainActivityName(Context context) {
        // getLaunchIntentForPackage returns null when the app has no launcher activity, and each
        // step checks for null, so the method returns null instead of throwing.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch == null ? null : launch.getComponent();
        return component == null ? null : component.getClassName();
    }

    public static String getNotificationHandlerActivity(Context context) {
        return prefs(context).getString("notification_handler_activity", null);
    }

    public static String getNotificationDefaultActivity(Context context) {
        return prefs(context).getString("notification_default_activity", null);
    }

    public static Set<String> getNotificationWhitelist(Context context) {
        // Returns null, not an empty set, when nothing is stored, and the set from getStringSet
        // must not be modified.
        return prefs(context).getStringSet("notification_whitelist", null);
    }

    public static Intent getNewIntent() {
        return newIntent;
    }

    public static void setNewIntent(Intent intent) {
        newIntent = intent;
    }

    public static boolean getGeoEnabled(Context context) {
        // Geo and beacon features are off unless a setting turns them on.
        return prefs(context).getBoolean("geo_enabled", false);
    }

    public static boolean getBeaconsEnabled(Context context) {
        return prefs(context).getBoolean("beacons_enabled", false);
    }

    public static String getOldLocations(Context context) {
        // Holds the raw JSON reply that LocationsResponseHandler saved most recently.
        return prefs(context).getString("old_locations", null);
    }

    public static void setOldLocations(Context context, String locations) {
        prefs(context).edit().putString("old_locations", locations).apply();
    }

    public static String getFallbackLocations(Context context) {
        return prefs(context).getString("fallback_locations", null);
    }

    public static void setLastLocation(Location location, Context context) {
        // Stored as text of latitude and longitude joined by a comma, so 53.5 and -6.25 give
        // "53.5,-6.25".
        prefs(context).edit().putString("last_location", location.getLatitude() + "," + location.getLongitude()).apply();
    }

    /** The radius in metres of the region around the last location that is checked for locations. */
    public static float getLocationDistance(Context context) {
        // Defaults to 1000 metres when no value is stored.
        return prefs(context).getFloat("location_distance", 1000f);
    }
}

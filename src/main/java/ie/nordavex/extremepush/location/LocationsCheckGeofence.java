/*
 * Keeps one exit geofence centred on the device's last location so that leaving the area triggers
 * a new round of location checks. createGeoFence is the core step: it asks the server to check
 * locations (at most once per five seconds), rebuilds local proximity alerts from stored fallback
 * locations, saves the location and registers a never-expiring exit fence whose events go to
 * GeoLocationBroadcastReceiver. The single instance shares static state: mList holds the current
 * fence, lastCheck holds the throttle time, and processStopped is read by checkOnProcess to decide
 * whether to restart monitoring through beginLocationMonitoring.
 */
package ie.nordavex.extremepush.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.beacons.BeaconLocationReceiver;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.network.LocationsResponseHandler;
import ie.nordavex.extremepush.network.ResponseParser;
import ie.nordavex.extremepush.util.LocationUtils;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LocationsCheckGeofence {
    private static final String LOCATIONS_CHECK_GEOFENCE_REQUEST_ID = "XP_Location_GEO";
    public static final String TAG = "LocationsCheckGeofence";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static LocationsCheckGeofence lcg;
    /**
     * Holds at most the one geofence built by createGeoFence; removeAndReplaceOldGeo removes its
     * first entry.
     */
    private static ArrayList<Geofence> mList;



    public static boolean locationsPermissionNotSetFlag = false;
    FusedLocationProviderClient mFusedLocationProvider;
    /**
     * Time in milliseconds read by checkOnProcess; null is treated the same as a time more than
     * two minutes old.
     */
    public static Long processStopped;
    /**
     * Seconds since the epoch of the last server location check, used for the five-second throttle
     * in createGeoFence.
     */
    private static Long lastCheck;

    private LocationsCheckGeofence() {

    }

    public static LocationsCheckGeofence getInstance() {
        if (lcg == null) {
            lcg = new LocationsCheckGeofence();
        }
        return lcg;
    }


    /**
     * With geo enabled, the coarse provider gets its fused client before it is asked for the last
     * known location, so that order must stay. Any exception from either step is logged once, and
     * the rest of start is skipped.
     */
    public void start(Context context) {
        try{
            if (SharedPrefUtils.getGeoEnabled(context)) {
                CoarseLocationProvider.getInstance().setFusedLocationProviderClient(context);
                CoarseLocationProvider.getInstance().getLastKnownLocation(true);
            }
            if(!SharedPrefUtils.getBeaconsEnabled(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                BeaconLocationReceiver.getInstance().initJobs(context);
            }
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "failed to start location");
        }

    }

    /**
     * Removes only the first fence in mList by its request id. With a live context the result is
     * logged; otherwise the application context is used and the outcome is not observed. The entry
     * is dropped from mList right away, before removal completes, and a null or empty list does
     * nothing.
     */
    public void removeAndReplaceOldGeo(WeakReference<Context> cont) {
        try {
            if (mList != null && mList.size() > 0) {
                ArrayList<String> ids = new ArrayList<>();
                ids.add(mList.get(0).getRequestId());
                if (cont != null && cont.get() != null) {
                    LocationServices.getGeofencingClient(cont.get())
                            .removeGeofences(ids)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    try {
                                        if (task.isSuccessful()) {
                                            LogEventsUtils.sendLogTextMessage(TAG, "Old locationsCheck geo removed");
                                        } else {
                                            LogEventsUtils.sendLogTextMessage(TAG, "Old locationsCheck geo not removed");
                                        }
                                    } catch (Exception e) {
                                        LogEventsUtils.sendLogErrorMessage(TAG, e);
                                    }
                                }
                            });
                } else {
                    LocationServices.getGeofencingClient(PushConnector.appContextHolder.get())
                            .removeGeofences(ids);
                }
                mList.remove(0);
            }

        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "Failed to begin replace geofences");
        }
    }

    /**
     * Stored location data is replayed through LocationsResponseHandler.onSuccess with status 200,
     * as if it had just arrived from the server. When no fence is held, a fresh last-known
     * location is requested, and disabled location services set locationsPermissionNotSetFlag.
     */
    public void beginLocationMonitoring() {
        try {
            if (SharedPrefUtils.getOldLocations(PushConnector.appContextHolder.get()) != null &&
                    !SharedPrefUtils.getOldLocations(PushConnector.appContextHolder.get()).equals("")) {
                new LocationsResponseHandler(PushConnector.appContextHolder.get()).onSuccess(200, SharedPrefUtils.getOldLocations(PushConnector.appContextHolder.get()));
            }
            if (getInstance().getListSize(PushConnector.appContextHolder.get()) == 0) {
                CoarseLocationProvider.getInstance().getLastKnownLocation(true);
            }
            if (!LocationUtils.isLocationEnabled(PushConnector.appContextHolder.get())) {
                locationsPermissionNotSetFlag = true;
            }
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "Failed to begin location monitioring");
        }

    }

    /**
     * A null list is replaced with an empty one and reported as size 0.
     */
    public int getListSize(Context context) {
        if (mList == null) {
            mList = new ArrayList<>();
            return 0;
        }
        return mList.size();
    }


    public static void createGeoFence(Location location) {

        try {
            // Example: with lastCheck at 100, a call at second 105 gives a difference of 5, which
            // is not more than 5, so no server check is made; at 106 the check runs and lastCheck
            // becomes 106.
            Long currCheck = System.currentTimeMillis() / 1000;

            if (lastCheck == null || currCheck - lastCheck > 5) {
                ConnectionManager.getInstance().checkLocations(PushConnector.mPushConnector.mActivityHolder.get(), location);
                lastCheck = currCheck;
            }
            // Without an application context or a location, nothing below runs; the server check
            // above may already have been made.
            if (PushConnector.appContextHolder.get() != null && location != null) {
                if (!TextUtils.isEmpty(SharedPrefUtils.getFallbackLocations(PushConnector.appContextHolder.get()))) {
                    new LocationsResponseHandler(PushConnector.appContextHolder.get()).createProximityAlerts(ResponseParser.parseLocations(SharedPrefUtils.getFallbackLocations(PushConnector.appContextHolder.get()), PushConnector.appContextHolder.get()));
                }
                SharedPrefUtils.setLastLocation(location, PushConnector.appContextHolder.get());

                // The list is replaced rather than added to, and the fence reuses one fixed
                // request id, so registering it replaces the previous locations-check fence with
                // this one. Its radius comes from the stored location distance.
                mList = new ArrayList<Geofence>();

                mList.add(new Geofence.Builder()
                        .setRequestId(LOCATIONS_CHECK_GEOFENCE_REQUEST_ID)
                        .setCircularRegion(
                                location.getLatitude(),
                                location.getLongitude(),
                                SharedPrefUtils.getLocationDistance(PushConnector.appContextHolder.get())
                        )
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build());
                // Using exit as the initial trigger makes the fence fire right away if the device
                // is already outside it when the fence is added.
                GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                        .setInitialTrigger(Geofence.GEOFENCE_TRANSITION_EXIT)
                        .addGeofences(mList)
                        .build();
                Intent intent = new Intent(PushConnector.appContextHolder.get(), GeoLocationBroadcastReceiver.class);
                intent.setAction("location_check");
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
                // fence. It is mutable because location services add the geofence event data to
                // the intent they deliver.
                PendingIntent fencePendingIntent = PendingIntent.getBroadcast(PushConnector.appContextHolder.get(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                LocationServices.getGeofencingClient(PushConnector.appContextHolder.get())
                        .addGeofences(geofencingRequest, fencePendingIntent)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                LogEventsUtils.sendLogTextMessage(TAG, e.toString());
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                try {
                                    if (task.isSuccessful()) {
                                        LogEventsUtils.sendLogTextMessage(TAG, "New LocationsCheck geo added");
                                    } else {
                                        LogEventsUtils.sendLogTextMessage(TAG, "New LocationsCheck geo not added");
                                    }
                                } catch (Exception e) {
                                    LogEventsUtils.sendLogErrorMessage(TAG, e);
                                }
                            }
                        });
            }
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "failed to add geofences");
        }
    }

    public void checkOnProcess() {
        LogEventsUtils.sendLogTextMessage(TAG, "checking on process");
        // Monitoring restarts unless processStopped was set within the last two minutes; for
        // example, a value 60 seconds old does nothing, while one three minutes old or null calls
        // beginLocationMonitoring.
        if (processStopped != null && (System.currentTimeMillis() - processStopped <= (2 * 60 * 1000))) {
        } else {
            LogEventsUtils.sendLogTextMessage(TAG, "location monitoring process stopped. Restarting...");
            beginLocationMonitoring();
        }
    }
}

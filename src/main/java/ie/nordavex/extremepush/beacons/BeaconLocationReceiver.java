/*
 * Schedules an inexact repeating alarm that broadcasts to this receiver, and each broadcast runs
 * the shared geofence check.
 */
package ie.nordavex.extremepush.beacons;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import ie.nordavex.extremepush.location.LocationsCheckGeofence;

/**
 * The repeating job behind LocationsCheckGeofence.checkOnProcess.
 */
public class BeaconLocationReceiver extends BroadcastReceiver {
    private static BeaconLocationReceiver instance;

    /**
     * Lazily creates the one instance that getInstance callers share.
     */
    public static BeaconLocationReceiver getInstance() {
        if (instance == null) {
            instance = new BeaconLocationReceiver();
        }
        return instance;
    }

    public void initJobs(Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every initJobs
        // call, so the alarm is replaced rather than doubled; the ELAPSED_REALTIME alarm first
        // fires about fifteen minutes after the call and then roughly every fifteen minutes,
        // without waking a sleeping device.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, BeaconLocationReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each firing is handed to the shared LocationsCheckGeofence instance.
        LocationsCheckGeofence.getInstance().checkOnProcess();
    }
}

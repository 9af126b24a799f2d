/*
 * Single configured entry point, built through Builder.create, which stores the instance and
 * application context in static fields, listens to activity lifecycles, starts the geofence checks
 * and registers the device while no device id is stored. setUser, sendTags and handleDeeplink go
 * through the stored application context, so create must run before them. Tags collect in one JSON
 * array until sent. A notification tap leaves its intent in SharedPrefUtils, and the next resumed
 * activity picks it up, reports the open to the server and passes the message to the listener.
 */
package ie.nordavex.extremepush;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.location.LocationsCheckGeofence;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push library's entry point: registers the device with the push server, sends users and
 * tags, and hands a message opened from a notification to the listener when an activity resumes.
 */
public class PushConnector implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "PushConnector";
    /**
     * Set by Builder.create and null before it.
     */
    public static PushConnector mPushConnector;
    /**
     * Weak, so holding it here does not keep the application context alive; read by setUser,
     * sendTags, handleDeeplink and ConnectionManager.checkLocations.
     */
    public static WeakReference<Context> appContextHolder;
    /** The drawable's name of the notifications' small icon. */
    public static String icon;
    /**
     * The activity resumed most recently, emptied when that same activity pauses, so it is empty
     * while none is in front.
     */
    public WeakReference<Activity> mActivityHolder = new WeakReference<>(null);

    private final String appKey;
    private final String senderId;
    private boolean tagsBatchingEnabled;
    private boolean showForegroundNotifications;
    private MessageResponseListener messageResponseListener;
    private CredentialUpdateListener credentialUpdateListener;
    /**
     * Pending tags, each an object with "tag" and "value", waiting for sendTags.
     */
    private JSONArray tags = new JSONArray();

    private PushConnector(String appKey, String senderId) {
        this.appKey = appKey;
        this.senderId = senderId;
    }

    /** A channel whose sound is the app's raw resource named as the channel's id, where there is one. */
    public static void createNotificationChannel(Context context, String name, String id) {
        // The id is both the channel id and the name of the raw resource looked up for its sound.
        NotificationChannelCompat.Builder channel = new NotificationChannelCompat.Builder(id, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(name);
        // getIdentifier returns 0 when no raw resource has that name, for example id "promo" with
        // no res/raw/promo file, and then no sound is set here.
        int sound = context.getResources().getIdentifier(id, "raw", context.getPackageName());
        if (sound != 0) {
            // The android.resource URI addresses the raw resource by its numeric id within this
            // package.
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + sound),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        }
        NotificationManagerCompat.from(context).createNotificationChannel(channel.build());
    }

    /** Null until the push server has registered this device. */
    public HashMap<String, String> getDeviceInfo(Context context) {
        // Read from the preferences that ConnectionManager.registerDevice fills once the server
        // answers.
        String deviceId = SharedPrefUtils.getDeviceId(context);
        if (deviceId == null) {
            return null;
        }
        HashMap<String, String> info = new HashMap<>();
        info.put("XPushDeviceID", deviceId);
        return info;
    }

    public void setUser(String userId) {
        ConnectionManager.getInstance().setUser(appContextHolder.get(), userId);
    }

    /** With tag batching on, the tag waits for sendTags; otherwise it is sent at once. */
    public void hitTag(String tag, String value) {
        try {
            // A null tag name makes put throw; the error is logged and nothing joins the batch,
            // though sendTags still runs below when batching is off.
            tags.put(new JSONObject().put("tag", tag).put("value", value));
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
        if (!tagsBatchingEnabled) {
            sendTags();
        }
    }

    public void sendTags() {
        // An empty batch sends no request.
        if (tags.length() == 0) {
            return;
        }
        ConnectionManager.getInstance().sendTags(appContextHolder.get(), tags);
        // A new array is assigned instead of clearing the old one, because ConnectionManager holds
        // the old one and serializes it later on its worker thread.
        tags = new JSONArray();
    }

    public void handleDeeplink(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is required because the start comes from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            appContextHolder.get().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Held weakly so that a finished activity can still be collected.
        mActivityHolder = new WeakReference<>(activity);
        Intent intent = SharedPrefUtils.getNewIntent();
        // Only an intent flagged as coming from a notification is handled; any other intent stays
        // pending.
        if (intent != null && intent.getBooleanExtra("ie.nordavex.extremepush.extras_from_notification", false)) {
            // Cleared before handling, so the next resumed activity does not report the same tap
            // again.
            SharedPrefUtils.setNewIntent(null);
            // Rebuilt from the message JSON that UrlUtils.tap put into the tap intent.
            Message message = new Message(intent.getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message"));
            // The open, or the foreground button that opened it, is reported here.
            ConnectionManager.getInstance().hitAction(activity, message.id, intent.getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked"),
                    1, null, null, "inbox".equals(message.type));
            // Without a listener the open is still reported; only the app's callback is skipped.
            if (messageResponseListener != null) {
                messageResponseListener.messageResponseReceived(message, message.data, new WeakReference<Context>(activity));
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the activity being held is cleared, so a pause from any other activity leaves the
        // holder alone.
        if (mActivityHolder.get() == activity) {
            mActivityHolder = new WeakReference<>(null);
        }
    }

    /**
     * This and the remaining callbacks are required by the interface and do nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Sets options directly on a connector created up front; create then publishes that connector.
     */
    public static class Builder {
        private final PushConnector connector;

        public Builder(String appKey, String senderId) {
            connector = new PushConnector(appKey, senderId);
        }

        public Builder setTagsBatchingEnabled(boolean enabled) {
            connector.tagsBatchingEnabled = enabled;
            return this;
        }

        public Builder setMessageResponseListener(MessageResponseListener listener) {
            connector.messageResponseListener = listener;
            return this;
        }

        public Builder setCredentialUpdateListener(CredentialUpdateListener listener) {
            connector.credentialUpdateListener = listener;
            return this;
        }

        public Builder setIcon(String drawableName) {
            // icon is a static field, so this value applies to every notification that UrlUtils
            // posts, whichever builder set it.
            icon = drawableName;
            return this;
        }

        public Builder setShowForegroundNotifications(boolean show) {
            connector.showForegroundNotifications = show;
            return this;
        }

        /**
         * The static fields are set first because other code, such as
         * ConnectionManager.checkLocations, reads appContextHolder.
         */
        public PushConnector create(Application application) {
            mPushConnector = connector;
            appContextHolder = new WeakReference<>(application.getApplicationContext());
            application.registerActivityLifecycleCallbacks(connector);
            LocationsCheckGeofence.getInstance().start(application);
            // Registration runs only while no device id is stored, so once an id exists the
            // credential listener is not called again here.
            if (SharedPrefUtils.getDeviceId(application) == null) {
                ConnectionManager.getInstance().registerDevice(application, connector.appKey, connector.senderId, connector.credentialUpdateListener);
            }
            return connector;
        }
    }
}

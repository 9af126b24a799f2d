/*
 * Queues every request on one background thread, so requests run in the order they are made and
 * never in parallel. Each public method builds a JSON body and calls send, which adds the stored
 * device id, POSTs to server_url plus a path, reads the reply and, for a status below 400, runs
 * the optional handler on the worker thread. Handlers that call listeners or add geofences post
 * their work to the main looper. Every failure is logged and never reaches the caller.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import ie.nordavex.extremepush.CredentialUpdateListener;
import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends JSON requests to the server_url of the "gcmlib_pref" preferences, one at a time, off the
 * main thread.
 */
public class ConnectionManager {
    private static final String TAG = "ConnectionManager";
    private static ConnectionManager instance;
    /**
     * One thread keeps requests in submission order, so a slow request, which can take up to 15 s
     * to connect plus 15 s to read, delays every later one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Used to move listener calls and geofence work from the worker thread to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A JSONException thrown here is caught and logged by send like any other failure.
     */
    private interface ResponseHandler {
        void onSuccess(int statusCode, String response) throws JSONException;
    }

    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /** The id that the server assigns is stored, then passed to the listener on the main thread. */
    public void registerDevice(final Context context, String appKey, String senderId, final CredentialUpdateListener listener) {
        JSONObject body = new JSONObject();
        try {
            // If building the body fails, the request is still sent with the fields added so far.
            body.put("appKey", appKey).put("senderId", senderId).put("package", context.getPackageName());
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
        send(context, "device/register", body, (statusCode, response) -> {
            // getString throws when the reply has no id; send then logs the error and nothing is
            // stored.
            final String deviceId = new JSONObject(response).getString("id");
            // Stored before the listener runs, so getDeviceInfo already returns the id when
            // credentialUpdated arrives.
            SharedPrefUtils.setDeviceId(context, deviceId);
            if (listener != null) {
                // Posted to the main thread because this code runs on the worker.
                mainHandler.post(() -> listener.credentialUpdated("XPushDeviceID", deviceId));
            }
        });
    }

    public void setUser(Context context, String userId) {
        try {
            // No handler is given, so the reply is read and ignored.
            send(context, "user/update", new JSONObject().put("userId", userId), null);
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
    }

    public void sendTags(Context context, JSONArray tags) {
        try {
            // The body holds the caller's array itself, which is serialized only when the worker
            // reaches this request.
            send(context, "tags/hit", new JSONObject().put("tags", tags), null);
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
    }

    /**
     * The Integer parameters are boxed so callers can pass null, and putOpt leaves null values
     * out; PushConnector, for example, sends opened as 1 with notOpened and value left out.
     */
    public void hitAction(Context context, String messageId, String actionId, Integer opened, Integer notOpened, String value, boolean inbox) {
        try {
            send(context, "action/hit", new JSONObject().put("messageId", messageId).putOpt("actionId", actionId)
                    .putOpt("opened", opened).putOpt("notOpened", notOpened).putOpt("value", value).put("inbox", inbox), null);
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
    }

    /**
     * Asks for the locations within the check distance of the point; the answer becomes proximity
     * alerts. Without a resumed activity the application context is used.
     */
    public void checkLocations(Context context, Location location) {
        // A given context is reduced to its application context, because LocationsResponseHandler
        // keeps it beyond this call.
        final Context appContext = context != null ? context.getApplicationContext() : PushConnector.appContextHolder.get();
        try {
            // distance is 1000 metres when no setting is stored.
            JSONObject body = new JSONObject().put("latitude", location.getLatitude()).put("longitude", location.getLongitude())
                    .put("distance", SharedPrefUtils.getLocationDistance(appContext));
            LocationsResponseHandler handler = new LocationsResponseHandler(appContext);
            // The reply is handed to the main looper, so saving it and adding geofences happen on
            // the main thread.
            send(appContext, "location/check", body, (statusCode, response) -> mainHandler.post(() -> handler.onSuccess(statusCode, response)));
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
    }

    /** Reports a proximity alert's transition for the locations that triggered it. */
    public void hitLocations(Context context, int transition, List<String> locationIds) {
        try {
            // Sends the Geofence transition number and the triggering request ids, for example
            // {"transition":1,"locations":["a","b"]}, with the device id added by send.
            send(context, "location/hit", new JSONObject().put("transition", transition).put("locations", new JSONArray(locationIds)), null);
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
    }

    /**
     * handler may be null when the reply is not needed.
     */
    private void send(Context context, final String path, final JSONObject body, final ResponseHandler handler) {
        executor.execute(() -> {
            try {
                // Read here, so that a request queued behind the registration carries its id.
                body.putOpt("deviceId", SharedPrefUtils.getDeviceId(context));
                // The path follows a slash, so a server_url ending in /api with path tags/hit
                // gives /api/tags/hit.
                HttpURLConnection connection = (HttpURLConnection) new URL(SharedPrefUtils.getServerUrl(context) + "/" + path).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Content-Type", "application/json");
                // try-with-resources closes the stream, which completes the request body before
                // the status is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int statusCode = connection.getResponseCode();
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                // From 400 up, getInputStream throws, so the error stream is read instead; it may
                // be null, and the loop checks for that.
                try (InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    byte[] buffer = new byte[4096];
                    // read returns -1 at the end of the stream, and the test stops the loop there.
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                        response.write(buffer, 0, n);
                    }
                }
                LogEventsUtils.sendLogTextMessage(TAG, path + " " + statusCode);
                // An error reply is logged with its status only and never reaches the handler.
                if (statusCode < 400 && handler != null) {
                    handler.onSuccess(statusCode, response.toString("UTF-8"));
                }
            } catch (Exception e) {
                // Catching Exception also covers handler failures, such as a reply without an id,
                // so one bad request does not stop the worker from taking the next.
                LogEventsUtils.sendLogErrorMessage(TAG, path + " failed: " + e);
            }
        });
    }
}

/*
 * Turns a tap on a push notification into its effects and, for some taps, returns an Intent for an
 * app activity. The message is rebuilt from the intent's message extra, then one of three paths
 * runs: carousel arrows move a per-message image index and redraw the notification; a tap on the
 * body (or a click id equal to the message id) builds an activity intent; a tap on an action
 * button runs that button's dismiss, URL, deeplink, custom-intent or foreground behaviour and
 * reports it through ConnectionManager. Every activity intent built is also handed to
 * SharedPrefUtils.setNewIntent, and the last one is kept in the intentToSave field.
 */
package ie.nordavex.extremepush;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationOnClickHandler {
    /**
     * Holds the most recent activity intent built by handleNotificationClick; the same object is
     * passed to SharedPrefUtils.setNewIntent and returned to the caller.
     */
    Intent intentToSave;
    private static String TAG = "NotificationOnClickHandler";

    /**
     * Returns the activity intent for a body tap or a foreground action, and null for carousel
     * taps, other action taps, or when no activity class name is configured. The intent must carry
     * the serialized message under the push-message extra key, since the Message is built from it
     * before any branch is chosen.
     */
    public Intent handleNotificationClick(Context context, Intent intent) {
        Intent result = null;
        Bundle extras = intent.getExtras();
        Message message = new Message(extras.getString("ie.nordavex.extremepush.GCMIntenService.extras_push_message"));
        // Carousel arrows are checked first, so a tap carrying carouselButton never reaches the
        // action or body logic; any value other than leftButton (compared ignoring case) moves
        // right.
        if (intent.hasExtra("carouselButton")) {
            if (intent.getStringExtra("carouselButton").equalsIgnoreCase("leftButton")) {
                carouselLeft(context, message);
            } else {
                carouselRight(context, message);
            }
        } else {
            String actionid;
            // Without an explicit clicked id the message id is used, which sends the flow into the
            // body-tap branch below.
            if (intent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked")) {
                actionid = intent.getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked");
            } else {
                actionid = message.id;
            }
            if (actionid.equalsIgnoreCase(message.id)) {
                String packageName = context.getApplicationContext().getPackageName();
                // The activity is picked in priority order: the stored main activity name,
                // replaced by the stored notification handler activity if that is non-empty,
                // replaced in turn by the message's notifyintent value if that class can be
                // loaded.
                String rootClassName = SharedPrefUtils.getMainActivityName(context);
                if (!TextUtils.isEmpty(SharedPrefUtils.getNotificationHandlerActivity(context))) {
                    rootClassName = SharedPrefUtils.getNotificationHandlerActivity(context);
                }
                String fullClassName;
                boolean classExists = true;
                if (message.data.containsKey("notifyintent")) {
                    fullClassName = message.data.get("notifyintent");
                    if (!TextUtils.isEmpty(fullClassName)) {
                        try {
                            // Loading the class only checks that it exists in the app; a failed
                            // lookup is logged and the earlier choice is kept.
                            Class.forName(fullClassName);
                        } catch (ClassNotFoundException e) {
                            classExists = false;
                            LogEventsUtils.sendLogTextMessage(TAG, "Activity class not found: " + fullClassName);
                        }
                        if (classExists) {
                            rootClassName = fullClassName;
                        }
                    }
                }
                fullClassName = rootClassName;


                if (!TextUtils.isEmpty(fullClassName)) {
                    try {
                        Set<String> notificationWhitelist = SharedPrefUtils.getNotificationWhitelist(context);
                        String defaultName = SharedPrefUtils.getNotificationDefaultActivity(context);
                        // A non-empty whitelist redirects any class not on it to the default
                        // activity, but only when a default is set. Example: whitelist {A, B},
                        // chosen C, default D gives D; with no default, C stays.
                        if (notificationWhitelist != null && notificationWhitelist.size() > 0 && !notificationWhitelist.contains(fullClassName) && !TextUtils.isEmpty(defaultName)) {
                            fullClassName = defaultName;
                        }
                    }catch (Exception e){
                        LogEventsUtils.sendLogErrorMessage(TAG, e);
                    }
                    intentToSave = new Intent();
                    intentToSave.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message.toString());
                    intentToSave.putExtra("ie.nordavex.extremepush.extras_from_notification", true);
                    intentToSave.setClassName(packageName, fullClassName);
                    intentToSave.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The action string includes the message id, so intents built for different
                    // messages have different actions.
                    intentToSave.setAction("open activity" + message.id);
                    SharedPrefUtils.setNewIntent(intentToSave);
                    result = intentToSave;
                }
            } else {
                // Every action whose id matches the clicked id, ignoring case, is handled; the
                // loop does not stop at the first match.
                if (message.actions != null) {
                    ArrayList<MessageAction> actions = message.actions;
                    for (int i = 0; i < actions.size(); i++) {
                        if (actions.get(i).id.equalsIgnoreCase(actionid)) {
                            Intent browserIntent = null;
                            // opened is set once the action opens something; notOpened stays 1 otherwise
                            Integer opened = null;
                            Integer notOpened = 1;
                            // A dismiss value of "1" cancels the posted notification, whose id is
                            // the message id read as an integer.
                            if (actions.get(i).dismiss.equals("1")) {
                                NotificationManagerCompat.from(context).cancel(Integer.valueOf(message.id));
                            }
                            // The action's URL goes to a browser only when it isn't the text
                            // "null" and the mode isn't foreground; the browser is started only
                            // after the action is reported below.
                            if (!(actions.get(i).url.equals("null") || actions.get(i).mode.equals("foreground"))) {
                                LogEventsUtils.sendLogTextMessage(TAG, "type = url");
                                String browserUrl = actions.get(i).url;
                                // The URL is decoded twice, so text encoded twice is restored; for
                                // example "%253A" becomes "%3A" and then ":".
                                String decodedUrl = URLDecoder.decode(URLDecoder.decode(browserUrl));
                                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(decodedUrl));
                                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                opened = 1;
                                notOpened = null;
                            }
                            // A deeplink takes precedence over a custom intent: the JSON intent is
                            // read only when the deeplink field is the text "null".
                            if (!actions.get(i).deeplink.equals("null")) {
                                LogEventsUtils.sendLogTextMessage(TAG, "type = deeplink");
                                String deepUrl = actions.get(i).deeplink;
                                PushConnector.mPushConnector.handleDeeplink(deepUrl);
                                opened = 1;
                                notOpened = null;
                            } else {
                                if (actions.get(i).intent != null) {
                                    try {
                                        JSONObject intentObject = actions.get(i).intent;
                                        // The intent JSON needs an "action" string; "data",
                                        // "type", and arrays of one-key-or-more objects under
                                        // "extraLong" and "extraString" are optional. A missing
                                        // action or a mistyped value throws JSONException, which
                                        // is caught and logged, and no activity is started.
                                        Intent actionIntent = new Intent(intentObject.getString("action"));
                                        if (intentObject.has("data")) {
                                            String data = intentObject.getString("data");
                                            actionIntent.setData(Uri.parse(data));
                                        }
                                        if (intentObject.has("extraLong")) {
                                            JSONArray longExtras = intentObject.getJSONArray("extraLong");
                                            for (int j = 0; j < longExtras.length(); j++) {
                                                Iterator<String> keys = ((JSONObject) longExtras.get(j)).keys();
                                                while (keys.hasNext()) {
                                                    String key = keys.next();
                                                    long value = ((JSONObject) longExtras.get(j)).getLong(key);
                                                    actionIntent.putExtra(key, value);
                                                }
                                            }
                                        }
                                        if (intentObject.has("extraString")) {
                                            JSONArray stringExtras = intentObject.getJSONArray("extraString");
                                            for (int j = 0; j < stringExtras.length(); j++) {
                                                Iterator<String> keys = ((JSONObject) stringExtras.get(j)).keys();
                                                while (keys.hasNext()) {
                                                    String key = keys.next();
                                                    String value = ((JSONObject) stringExtras.get(j)).getString(key);
                                                    actionIntent.putExtra(key, value);
                                                }
                                            }
                                        }
                                        if (intentObject.has("type")) {
                                            actionIntent.setType(intentObject.getString("type"));
                                        }
                                        actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // A SEND action is wrapped in a chooser titled "Share Url"
                                        // so the user picks the target app; the chooser needs its
                                        // own NEW_TASK flag because it is started from a
                                        // non-activity context.
                                        if (intentObject.getString("action").equals("android.intent.action.SEND")) {
                                            Intent share = Intent.createChooser(actionIntent, "Share Url");
                                            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(share);
                                        } else {
                                            context.startActivity(actionIntent);
                                        }
                                    } catch (JSONException | ActivityNotFoundException e) {
                                        LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
                                    }
                                }
                            }
                            // Foreground mode opens an app activity the same way a body tap does,
                            // but first copies the action's decoded URL (unless it is "null") and
                            // deeplink onto the message so the serialized message carries them.
                            if (actions.get(i).mode.equals("foreground")) {
                                String packageName = context.getApplicationContext().getPackageName();
                                String rootClassName = SharedPrefUtils.getMainActivityName(context);
                                if (!TextUtils.isEmpty(SharedPrefUtils.getNotificationHandlerActivity(context))) {
                                    rootClassName = SharedPrefUtils.getNotificationHandlerActivity(context);
                                }
                                String urlDecoded = URLDecoder.decode(URLDecoder.decode(actions.get(i).url));
                                if (!urlDecoded.equals("null")) {
                                    message.url = urlDecoded;
                                }
                                message.deeplink = actions.get(i).deeplink;
                                String fullClassName = rootClassName;

                                if (message.data.containsKey("notifyintent")) {
                                    String className = message.data.get("notifyintent");
                                    if (!TextUtils.isEmpty(className)) {
                                        boolean classExists = true;
                                        try {
                                            Class.forName(className);
                                        } catch (ClassNotFoundException e) {
                                            classExists = false;
                                            LogEventsUtils.sendLogTextMessage(TAG, "Activity class not found: " + className);
                                        }
                                        if (classExists) {
                                            fullClassName = className;
                                        }
                                    }
                                }

                                if (!TextUtils.isEmpty(fullClassName)) {
                                    try {
                                        Set<String> notificationWhitelist = SharedPrefUtils.getNotificationWhitelist(context);
                                        String defaultName = SharedPrefUtils.getNotificationDefaultActivity(context);
                                        if (notificationWhitelist != null && notificationWhitelist.size() > 0 && !notificationWhitelist.contains(fullClassName) && !TextUtils.isEmpty(defaultName)) {
                                            fullClassName = defaultName;
                                        }
                                    } catch (Exception e) {
                                        LogEventsUtils.sendLogErrorMessage(TAG, e);
                                    }
                                    intentToSave = new Intent();
                                    // Unlike the body-tap intent, this one also carries the
                                    // clicked action id.
                                    intentToSave.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", actionid);
                                    intentToSave.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message.toString());
                                    intentToSave.putExtra("ie.nordavex.extremepush.extras_from_notification", true);
                                    intentToSave.setClassName(packageName, fullClassName);
                                    intentToSave.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intentToSave.setAction("open activity" + message.id);
                                    SharedPrefUtils.setNewIntent(intentToSave);
                                    // Returning here skips the action report and the browser
                                    // launch below for this foreground action.
                                    return intentToSave;
                                }
                                // Reached only when no activity class name could be found, so the
                                // action still counts as opened.
                                opened = 1;
                                notOpened = null;
                            }
                            // An action that opened nothing is reported with a null action id and
                            // a notOpened value of 1.
                            if (notOpened != null && notOpened == 1) {
                                actionid = null;
                            }
                            // The last argument marks messages whose type is "inbox".
                            ConnectionManager.getInstance().hitAction(context, message.id, actionid, opened, notOpened, null, TextUtils.equals(message.type, "inbox"));
                            if (browserIntent != null) {
                                context.startActivity(browserIntent);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Indexes live in the shared UrlUtils.currentIndexes map keyed by message id; a missing entry
     * counts as 0, so the first left tap stores -1 and the first right tap stores 1. The
     * notification is then regenerated from the message returned by UrlUtils.setCarouselDeeplink.
     */
    public static void carouselLeft(Context context, Message message) {
        if (UrlUtils.currentIndexes.get(message.id) == null) {
            UrlUtils.currentIndexes.put(message.id, 0);
        }
        UrlUtils.currentIndexes.put(message.id, UrlUtils.currentIndexes.get(message.id) - 1);
        UrlUtils.generateNotification(context.getApplicationContext(), UrlUtils.setCarouselDeeplink(message), null, true);
    }

    public static void carouselRight(Context context, Message message) {
        if (UrlUtils.currentIndexes.get(message.id) == null) {
            UrlUtils.currentIndexes.put(message.id, 0);
        }
        UrlUtils.currentIndexes.put(message.id, UrlUtils.currentIndexes.get(message.id) + 1);
        UrlUtils.generateNotification(context.getApplicationContext(), UrlUtils.setCarouselDeeplink(message), null, true);
    }

    public void startActivity() {

    }
}

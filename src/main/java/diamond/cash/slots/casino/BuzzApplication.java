/*
 * Sets up push messaging and deep-link attribution when the process starts, then passes data
 * between the push library, the Unity game and Android system screens. Push callbacks arrive
 * through messageResponseReceived and credentialUpdated, and their results go to a Unity object
 * through UnitySendMessage. The static methods are called from Unity and forward to the instance
 * held in mApplication, so they only work after onCreate has run. The fields pushId and
 * deeplinkSaved hold the latest values between a push arriving and Unity asking for them.
 * canShowAds reads the stored IAB TCF consent strings to report whether ads may be shown.
 */
package diamond.cash.slots.casino;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import ie.nordavex.extremepush.CredentialUpdateListener;
import ie.nordavex.extremepush.MessageResponseListener;
import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.Message;

import io.branch.referral.Branch;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BuzzApplication extends Application implements  MessageResponseListener, CredentialUpdateListener{
    /**
     * Push id from the last opened message; kept until sendXtremePushDeviceIdToUnity sends it
     * again and sets it to null.
     */
    private String pushId;
    /**
     * Set in onCreate; every static method below dereferences it, so none of them may run before
     * the application is created.
     */
    public static BuzzApplication mApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so the static bridge methods and the listener callbacks can reach this
        // instance.
        mApplication = this;

        createXtremePushConnector();

        // Branch is configured here before getAutoInstance creates its instance from the
        // application context.
        Branch.registerPlugin("Unity", "1.0.0");
        Branch.disableInstantDeepLinking(true);
        Branch.getAutoInstance(getApplicationContext());

    }

    private void createXtremePushConnector(){
        //Ensure a server URL is set for the push library.
        SharedPreferences prefs = getSharedPreferences( "gcmlib_pref", Context.MODE_PRIVATE );
        // The default server URL is written only when the key is absent, so a URL already stored
        // in the push library's preferences is never overwritten.
        if( !prefs.contains( "server_url" ) )
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString( "server_url", "https://api.xtremepush.com" );
            editor.apply();
        }

        String pushToken = "YOUR_XTREMEPUSH_APP_KEY";
        String senderId = "YOUR_FCM_SENDER_ID";

        // Channels are created and the connector is built only when neither the key nor the sender
        // id contains the build marker text; otherwise push stays unconfigured and only an error
        // is logged.
        if (pushToken.contains("REPLACED_DURING_UNITY_BUILD") || senderId.contains("REPLACED_DURING_UNITY_BUILD")){
            Log.e("AbzorbaXtremePush", "Value of push token or senderId was NOT replaced during build. This needs to be fixed or push notifications will not work");
        }else{
            // One default channel and two channels with custom-sound names are registered before
            // the connector is built.
            PushConnector.createNotificationChannel(this, "Default Channel", "default_channel");
            PushConnector.createNotificationChannel(this, "App updates 1", "android_custom_sound_1");
            PushConnector.createNotificationChannel(this, "App updates 2", "android_custom_sound_2");

            // Registers this class as both the message listener and the credential listener, so
            // opened messages and device-id updates call back into the methods below.
            new PushConnector.Builder(pushToken, senderId )
                    .setTagsBatchingEnabled(true)
                    .setMessageResponseListener(this)
                    .setCredentialUpdateListener(this)
                    .setIcon("notificationsmallappicon")
                    .setShowForegroundNotifications(true)
                    .create(this);

            Log.d("AbzorbaXtremePush", "CreateXtremePushConnector");
        }
    }

    /**
     * A non-empty deeplink field on the message takes precedence over a "deeplink" entry in its
     * data map. If either gives a non-empty link, it is saved and sent to Unity; otherwise the
     * whole data map is sent as JSON. For example, data {"pushId":"7","deeplink":"x"} with no
     * message.deeplink sends push id "7", then link "x", and no JSON.
     */
    @Override
    public void messageResponseReceived(Message message, HashMap<String, String> data, WeakReference<Context> activity) {
        Log.d("AbzorbaXtremePush", "messageResponseReceived");

        if (message == null) {
            Log.w("AbzorbaXtremePush", "Received null message");
            return;
        }

        String deeplinkURL = null;

        if (message.deeplink != null && !message.deeplink.isEmpty()) {
            deeplinkURL = message.deeplink;
            Log.d("AbzorbaXtremePush", "Deeplink found in message.deeplink: " + deeplinkURL);
        } else if (message.data != null && message.data.containsKey("deeplink")) {
            deeplinkURL = message.data.get("deeplink");
            Log.d("AbzorbaXtremePush", "Deeplink found in message.data.deeplink: " + deeplinkURL);
        }

        // The push id is sent at once and also kept in pushId, so a later device-id update sends
        // it again.
        if (message.data != null && message.data.containsKey("pushId")) {
            pushId = message.data.get("pushId");
            UnityPlayer.UnitySendMessage("AbzorbaApplication", "XtremePushMessageResponseSendPushId", pushId);
            Log.d("AbzorbaXtremePush", "Push ID sent to Unity: " + pushId);
        }

        if (deeplinkURL != null && !deeplinkURL.isEmpty()) {
            // Kept in the public field so RequestXtremePushDeepLinkUrlStatic can return the same
            // link later; nothing here clears it.
            deeplinkSaved = deeplinkURL;
            Log.d("AbzorbaXtremePush", "Processing deeplink: " + deeplinkURL);
            sendXtremePushDeepLinkUrlToUnity();
        } else {
            try {
                // Any failure while building or sending the JSON is logged and caught, so the
                // callback does not throw.
                final String jsonData = new JSONObject(message.data).toString();
                UnityPlayer.UnitySendMessage("AbzorbaApplication", "XtremePushMessageResponseReceived", jsonData);
            } catch (Exception e) {
                Log.e("AbzorbaXtremePush", "Failed to convert message data to JSON", e);
            }
        }
    }

    @Override
    public void credentialUpdated(String key, String value) {
        Log.d("AbzorbaXtremePush", "credentialUpdated");

        // Only the device-id credential triggers a send to Unity; every other key is just logged.
        if("XPushDeviceID".equals(key)){
            sendXtremePushDeviceIdToUnity();
        }
    }

    /**
     * Last deeplink received from a push; null until one arrives.
     */
    public String deeplinkSaved;

    /**
     * Reads the device id from the connector's device info and sends it to Unity, then sends any
     * pending push id once and sets it to null. It needs the connector to exist, so it fails if
     * createXtremePushConnector skipped building it.
     */
    private void sendXtremePushDeviceIdToUnity(){
        Log.d("AbzorbaXtremePush", "sendXtremePushDeviceIdToUnity");

        HashMap<String, String> deviceInfo = PushConnector.mPushConnector.getDeviceInfo(this);
        if( deviceInfo != null )
        {
            String deviceId = deviceInfo.get("XPushDeviceID");
            Log.d("AbzorbaXtremePush", "XPushDeviceID: " + deviceId);
            UnityPlayer.UnitySendMessage("AbzorbaApplication", "XPushDeviceIDReceived", deviceId);

        }

        if(pushId != null){
            UnityPlayer.UnitySendMessage("AbzorbaApplication", "XtremePushMessageResponseSendPushId", pushId);
            pushId = null;
        }
    }

    private void sendXtremePushDeepLinkUrlToUnity(){
        Log.d("AbzorbaXtremePush", "sendXtremePushDeepLinkUrlToUnity");

        // Unity always gets a reply: the saved link, or an empty string when no link was saved.
        if(deeplinkSaved != null && !"".equals(deeplinkSaved)){
            Log.d("AbzorbaXtremePush", "Deeplink: " + deeplinkSaved);
            UnityPlayer.UnitySendMessage("AbzorbaApplication", "XPushDeepLinkUrlReceived", deeplinkSaved);
        }else{
            Log.d("AbzorbaXtremePush", "Empty Deeplink");
            UnityPlayer.UnitySendMessage("AbzorbaApplication", "XPushDeepLinkUrlReceived", "");
        }
    }

    private void sendUserIdToXtremePush(String userId) {
        Log.d("AbzorbaXtremePush", "sendUserIdToXtremePush: " + userId);
        PushConnector.mPushConnector.setUser(userId);
    }

    /**
     * Tags the language and then calls sendTags at once; tags batching was enabled when the
     * connector was built.
     */
    private void sendUserLanguageToXtremePush(String userLanguage) {
        Log.d("AbzorbaXtremePush", "sendUserLanguageToXtremePush: " + userLanguage);
        PushConnector.mPushConnector.hitTag("user.language_app", userLanguage);
        PushConnector.mPushConnector.sendTags();
    }

    /**
     * Static entry points for Unity; each forwards to the instance in mApplication.
     */
    public static void RequestXtremePushTokenStatic(){
        mApplication.sendXtremePushDeviceIdToUnity();
    }

    public static void RequestXtremePushDeepLinkUrlStatic(){
        mApplication.sendXtremePushDeepLinkUrlToUnity();
    }

    public static void SendUserIdToXtremePushStatic(String userId) {
        mApplication.sendUserIdToXtremePush(userId);
    }

    public static void SendUserLanguageToXtremePushStatic(String userLanguage) {
        mApplication.sendUserLanguageToXtremePush(userLanguage);
    }

    /**
     * Tries facebookID parsed as a URI first, and opens facebookUrl only when no activity can
     * handle the first intent. FLAG_ACTIVITY_NEW_TASK is required because the intent is started
     * from the Application context, not from an activity.
     */
    public static void openFbPage(String facebookUrl, String facebookID){
        //Step 1: Open Facebook app with ID
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookID));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mApplication.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //Step 2: Open Facebook Page with URL because the Facebook app was not found
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mApplication.startActivity(intent);
        }
    }

    public static void openManageSubscriptions() {
        // Any failure, including having no app to open the link, is logged instead of thrown.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

            mApplication.startActivity( intent );
        }
        catch ( Exception e )
        {
            Log.e( "Abzorba", "openManageSubscriptions error: " + e );
        }
    }


    /**
     * Sends "1" when notifications are enabled for the app and "0" otherwise.
     */
    public static void SendNotificationPermissionToUnity(){
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mApplication);
        boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();
        String parameter = areNotificationsEnabled ? "1" : "0";
        UnityPlayer.UnitySendMessage("AbzorbaApplication", "OnNotificationPermissionChecked", parameter);
    }

    public static void OpenNotificationSettings(){
        try {
            Intent intent = new Intent();
            // From Android 8.0 the app's notification settings screen opens directly; earlier
            // versions open the app details screen named by a package: URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // For Android 8.0 and above
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, mApplication.getPackageName());
            } else {
                // For older versions
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + mApplication.getPackageName()));
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mApplication.startActivity(intent);
        }
        catch ( Exception e )
        {
            Log.e( "Abzorba", "openNotificationSettings error: " + e );
        }
    }

    public static void RequestAdmobConsentStatusStatic() {
        // Sends "1" only when canShowAds finds every required grant.
        String parameter = mApplication.canShowAds() ? "1" : "0";
        UnityPlayer.UnitySendMessage("AbzorbaApplication", "AdmobConsentStatus", parameter);
    }

    /**
     * Reads the IAB TCF strings from the default shared preferences file, where each character is
     * one position and '1' means granted. Ads are allowed only if purpose 1 has consent, the
     * vendor at position 755 has consent, and each of purposes 2, 7, 9 and 10 has consent or
     * legitimate interest paired with the matching vendor grant. A missing key reads as an empty
     * string, which makes every check on it false.
     */
    private boolean canShowAds() {
        // PURPOSES AND VENDORS INFO
        List<Integer> consentsPurposes = Arrays.asList(1);
        List<Integer> legitimateInterestsPurposes = Arrays.asList(2, 7, 9, 10);
        int googleId = 755;

        // GET PREFERENCES AND ATTRIBUTES
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String purposeConsent =  prefs.getString("IABTCF_PurposeConsents", "");
        String vendorConsent =  prefs.getString("IABTCF_VendorConsents", "");
        String vendorLI =  prefs.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLI =  prefs.getString("IABTCF_PurposeLegitimateInterests", "");
        boolean vendorConsentGoogle = hasAttribute(vendorConsent, googleId);
        boolean vendorLIGoogle = hasAttribute(vendorLI, googleId);

        // MAKE CHECK
        return  hasConsentFor(consentsPurposes, purposeConsent, vendorConsentGoogle) &&
                hasConsentOrLegitimateInterestFor(legitimateInterestsPurposes, purposeConsent, purposeLI, vendorConsentGoogle, vendorLIGoogle);
    }

    // check if a bit value is one or zero for a given position
    private boolean hasAttribute(String input, int index) {
        // Positions are 1-based, so index must be at least 1. With input "1010", index 3 checks
        // charAt(2), which is '1', and gives true; index 5 fails the length check and gives false
        // without reading past the end.
        return input.length() >= index && input.charAt(index - 1) == '1';
    }

    /**
     * Every purpose bit must be '1' in the consent string, and only then does the vendor consent
     * flag decide the result. An empty purposes list reduces to the vendor flag.
     */
    private boolean hasConsentFor(List<Integer> purposes, String purposeConsent, boolean vendorConsent) {
        for (int p : purposes) {
            if (!hasAttribute(purposeConsent, p)) {
                return false;
            }
        }
        return vendorConsent;
    }

    /**
     * A purpose passes if it has legitimate interest together with vendor legitimate interest, or
     * consent together with vendor consent; one failing purpose returns false. For example, with
     * purposeLI "0100000000" and vendorLI true, purpose 2 passes, but purpose 7 fails unless its
     * consent bit and vendor consent are both set.
     */
    private boolean hasConsentOrLegitimateInterestFor(List<Integer> purposes, String purposeConsent, String purposeLI, boolean vendorConsent, boolean vendorLI) {
        for (int p : purposes) {
            if ((!(hasAttribute(purposeLI, p) && vendorLI)) && (!(hasAttribute(purposeConsent, p) && vendorConsent))) {
                return false;
            }
        }
        return true;
    }


}

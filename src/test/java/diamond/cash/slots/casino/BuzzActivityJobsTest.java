/*
 * Robolectric tests of BuzzActivity's entry points for Unity, each run against an activity freshly
 * built in launch(). The static calls act on the running activity. Their effects are read in
 * several ways: the activity's views, the intents and permission requests its shadow records, and
 * the "Unity" log that unityMessages turns into the messages Unity received. A test that builds a
 * second activity relies on the static calls reaching the newest one.
 */
package diamond.cash.slots.casino;

import static diamond.cash.slots.casino.TestBuzzApplication.unityMessages;
import static diamond.cash.slots.casino.TestBuzzApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BuzzActivityJobsTest {
    /**
     * Rebuilt before every test by launch(), so no view or web view state carries between tests.
     */
    private BuzzActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(BuzzActivity.class).setup().get();
    }

    /**
     * unityMessages builds a new list from the log each call, so removeIf changes only this copy.
     * Device-id messages are dropped because push registration may log them at any point, which
     * would break the exact list comparisons.
     */
    private List<String> sentSinceLaunch() {
        List<String> sent = unityMessages();
        sent.removeIf(message -> message.contains("XPushDeviceIDReceived"));
        return sent;
    }

    /**
     * A single ACTION_DOWN at (10, 10) with fresh timestamps, enough for the interception and
     * dispatch checks.
     */
    private static MotionEvent touch() {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
    }

    @Test
    public void webViewOpensAboveUnityShowsHidesAndCloses() {
        // The web view goes in at index 1 of unityWebHolder, above Unity's own view at index 0.
        BuzzActivity.OpenWebViewStatic("http://127.0.0.1/lobby", true);
        WebView webView = activity.myWebView;
        assertSame(webView, activity.unityWebHolder.getChildAt(1));
        assertEquals("http://127.0.0.1/lobby", shadowOf(webView).getLastLoadedUrl());

        // Hiding puts the blocker at index 2, over the web view. The holder then intercepts
        // touches itself and logs no "touch" line.
        BuzzActivity.HideWebViewStatic();
        assertSame(activity.blocker, activity.unityWebHolder.getChildAt(2));
        assertTrue(activity.unityWebHolder.onInterceptTouchEvent(touch()));
        assertFalse(ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.startsWith("touch")));

        // Showing takes the blocker out again. Touches then pass through uninterrupted, and a
        // "touch 0" line is logged.
        BuzzActivity.ShowWebViewStatic();
        assertNull(activity.blocker.getParent());
        assertFalse(activity.unityWebHolder.onInterceptTouchEvent(touch()));
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.equals("touch 0")));

        // With input off, the web view consumes the touch itself. Turning input back on removes
        // its touch listener entirely rather than swapping it for another.
        BuzzActivity.SetWebviewInputStatic(false);
        assertTrue(webView.dispatchTouchEvent(touch()));
        BuzzActivity.SetWebviewInputStatic(true);
        assertNull(shadowOf(webView).getOnTouchListener());

        // Closing clears the field, detaches the view and destroys it, all three checked.
        BuzzActivity.CloseWebViewStatic();
        assertNull(activity.myWebView);
        assertEquals(-1, activity.unityWebHolder.indexOfChild(webView));
        assertTrue(shadowOf(webView).wasDestroyCalled());

        // A dead renderer's web view is dropped at once, so closing it later leaves it untouched.
        BuzzActivity.OpenWebViewStatic("http://127.0.0.1/lobby", true);
        WebView dead = activity.myWebView;
        shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, null);
        // Only one message is expected: LoadLobby with the argument "null", sent when the render
        // process is reported gone with a null detail.
        assertEquals(Arrays.asList("AbzorbaApplication LoadLobby null"), sentSinceLaunch());
        assertEquals(-1, activity.unityWebHolder.indexOfChild(dead));
        assertTrue(shadowOf(dead).wasDestroyCalled());
        BuzzActivity.CloseWebViewStatic();
        // The last loaded URL is still the lobby, so the later close issued nothing to the dropped
        // view.
        assertEquals("http://127.0.0.1/lobby", shadowOf(dead).getLastLoadedUrl());
    }

    /**
     * Makes CookieManager.getInstance throw, as it does on a device with no WebView provider.
     */
    @Implements(CookieManager.class)
    public static class ShadowNoWebView {
        @Implementation
        protected static CookieManager getInstance() {
            throw new IllegalStateException("No WebView installed");
        }
    }

    @Test
    @Config(shadows = ShadowNoWebView.class)
    public void withoutWebViewUnityGoesToTheLobby() {
        // With no WebView, no view is created. Unity is sent LoadLobby with "webview.not.enabled"
        // instead.
        BuzzActivity.OpenWebViewStatic("http://127.0.0.1/lobby", false);
        assertNull(activity.myWebView);
        assertEquals(Arrays.asList("AbzorbaApplication LoadLobby webview.not.enabled"), sentSinceLaunch());
    }

    @Test
    public void notificationPermissionIsAskedOnlyOn33AndLaterAndTheAnswerSent() {
        BuzzActivity.AskUserForNotificationPermissionStatic();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 10102 is the request code the answer must come back under.
        assertEquals(10102, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
        // Granted maps to 1, denied to 0, and an empty result array also to 0, giving the three
        // messages asserted below.
        activity.onRequestPermissionsResult(10102, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(10102, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(10102, request.requestedPermissions, new int[0]);
        assertEquals(Arrays.asList("AbzorbaApplication OnNotificationPermissionChecked 1", "AbzorbaApplication OnNotificationPermissionChecked 0",
                "AbzorbaApplication OnNotificationPermissionChecked 0"), sentSinceLaunch());

        // Built while SDK_INT is still high, and the static call must reach this newest activity.
        BuzzActivity below33 = Robolectric.buildActivity(BuzzActivity.class).setup().get();
        // SDK_INT is a static field shared by the sandbox. The finally block restores it even if
        // the call throws, so later tests don't run on API 32.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            BuzzActivity.AskUserForNotificationPermissionStatic();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertNull(shadowOf(below33).getLastRequestedPermission());
        // Back on API 35 with the permission already granted, asking again must not raise a
        // request either.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        BuzzActivity.AskUserForNotificationPermissionStatic();
        assertNull(shadowOf(below33).getLastRequestedPermission());
    }

    @Test
    public void notificationStateAndSettingsForUnity() {
        BuzzApplication.SendNotificationPermissionToUnity();
        // The first call saw notifications enabled and sent 1; after this switch the second sends
        // 0.
        shadowOf((NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        BuzzApplication.SendNotificationPermissionToUnity();
        assertEquals(Arrays.asList("AbzorbaApplication OnNotificationPermissionChecked 1", "AbzorbaApplication OnNotificationPermissionChecked 0"), sentSinceLaunch());

        BuzzApplication.OpenNotificationSettings();
        // Read from the application's shadow, so the settings screen is started from the
        // application context. It names this package in EXTRA_APP_PACKAGE.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("diamond.cash.slots.casino", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /**
     * Shapes the result of the account-picker sign-in: a Status under "googleSignInStatus" and,
     * only on success, an account carrying the given id token.
     */
    private static Intent olderResult(String idToken, int statusCode) {
        Intent data = new Intent().putExtra("googleSignInStatus", new Status(statusCode));
        if (statusCode == CommonStatusCodes.SUCCESS) {
            data.putExtra("googleSignInAccount", GoogleSignInAccount.zaa("1", idToken, "player@example.org", null, null, null, null, 0L, "1", new HashSet<>()));
        }
        return data;
    }

    /**
     * Shapes a one-tap result: the Status and a SignInCredential, both serialized as
     * safe-parcelable extras. idToken goes in the constructor slot this test treats as the id
     * token, and every other field except the e-mail is null.
     */
    private static Intent oneTapResult(String idToken, int statusCode) {
        Intent data = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(new Status(statusCode), data, "status");
        SignInCredential credential = ReflectionHelpers.callConstructor(SignInCredential.class, ClassParameter.from(String.class, "player@example.org"),
                ClassParameter.from(String.class, null), ClassParameter.from(String.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(android.net.Uri.class, null), ClassParameter.from(String.class, null), ClassParameter.from(String.class, idToken),
                ClassParameter.from(String.class, null), ClassParameter.from(com.google.android.gms.fido.fido2.api.common.PublicKeyCredential.class, null));
        SafeParcelableSerializer.serializeToIntentExtra(credential, data, "sign_in_credential");
        return data;
    }

    @Test
    public void googleSignInFallsBackToTheAccountPickerAndSendsTheTokenOrTheError() throws Exception {
        BuzzActivity.GoogleSignInStatic("client-id");
        // Sign-in starts asynchronously, so the main looper is run until an activity for result
        // has been started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // 9162 is the code the account-picker results below are delivered under. 9161 is used for
        // the one-tap results.
        assertEquals(9162, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        activity.onActivityResult(9162, Activity.RESULT_OK, olderResult("older-token", CommonStatusCodes.SUCCESS));
        activity.onActivityResult(9162, Activity.RESULT_OK, olderResult(null, CommonStatusCodes.SUCCESS));
        activity.onActivityResult(9162, Activity.RESULT_CANCELED, olderResult(null, 12501));
        activity.onActivityResult(9162, Activity.RESULT_OK, olderResult(null, CommonStatusCodes.NETWORK_ERROR));
        activity.onActivityResult(9161, Activity.RESULT_OK, oneTapResult("one-tap-token", CommonStatusCodes.SUCCESS));
        activity.onActivityResult(9161, Activity.RESULT_OK, oneTapResult(null, CommonStatusCodes.SUCCESS));
        activity.onActivityResult(9161, Activity.RESULT_CANCELED, oneTapResult(null, CommonStatusCodes.CANCELED));
        activity.onActivityResult(9161, Activity.RESULT_OK, oneTapResult(null, CommonStatusCodes.NETWORK_ERROR));
        activity.onActivityResult(9161, Activity.RESULT_OK, oneTapResult(null, CommonStatusCodes.INTERNAL_ERROR));
        // Traced per result: success with a token sends GoogleSignInCallback with it; success
        // without a token sends NO_TOKEN. Status 12501 and one-tap CANCELED both send CANCELED.
        // One-tap NETWORK_ERROR sends its name. Other failures send the status code followed by ":
        // ", as in "7: " for the account picker's network error and "8: " for one-tap's internal
        // error.
        assertEquals(Arrays.asList("SingletonsWithoutSettings GoogleSignInCallback older-token", "SingletonsWithoutSettings GoogleSignInErrorCallback NO_TOKEN",
                "SingletonsWithoutSettings GoogleSignInErrorCallback CANCELED", "SingletonsWithoutSettings GoogleSignInErrorCallback 7: ",
                "SingletonsWithoutSettings GoogleSignInCallback one-tap-token", "SingletonsWithoutSettings GoogleSignInErrorCallback NO_TOKEN",
                "SingletonsWithoutSettings GoogleSignInErrorCallback CANCELED", "SingletonsWithoutSettings GoogleSignInErrorCallback NETWORK_ERROR",
                "SingletonsWithoutSettings GoogleSignInErrorCallback 8: "), sentSinceLaunch());

        BuzzActivity.GoogleSignOutStatic();
        // Sign-out is checked only through the "signOut" line logged under the FirebaseAuth tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAuth").stream().anyMatch(item -> item.msg.equals("signOut")));
    }

    @Test
    public void onlyCompleteTrimTellsUnityMemoryIsHigh() {
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        // RUNNING_LOW must log nothing. Of the two trims, only COMPLETE produces an onTrimMemory
        // line, and that line reads "onTrimMemory High".
        assertEquals(1, ShadowLog.getLogsForTag("Unity").stream().filter(item -> item.msg.startsWith("onTrimMemory")).count());
        assertNotNull(ShadowLog.getLogsForTag("Unity").stream().filter(item -> item.msg.equals("onTrimMemory High")).findFirst().orElse(null));
    }
}

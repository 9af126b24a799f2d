/*
 * Robolectric tests of application start-up and the first activity. One checks what launching sets
 * up: notification channels, Firebase, the Unity view nesting and a Branch session. The other, on
 * API 26, follows the first BuzzActivity through BuzzActivityPreLoad and back to BuzzActivity. The
 * preload's static activity reference is cleared after each test so it never leaks into the next.
 */
package diamond.cash.slots.casino;

import static diamond.cash.slots.casino.TestBuzzApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.unity3d.player.UnityPlayerForActivityOrService;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After
    public void tearDown() {
        // Static, so a preload activity from one test would otherwise still be set in the next.
        BuzzActivityPreLoad.mPreLoadActivity = null;
    }

    @Test
    public void launchSetsUpPushFirebaseUnityAndBranch() throws Exception {
        // Cleared after the application already started, so the non-empty check below passes only
        // if launching the activity sets Firebase up again.
        FirebaseApp.clearInstancesForTest();
        BuzzApplication app = (BuzzApplication) RuntimeEnvironment.getApplication();
        NotificationManagerCompat notifications = NotificationManagerCompat.from(app);
        // Channels already exist before any activity runs, so the application creates them. The
        // first custom-sound channel points at a resource of this package.
        assertNotNull(notifications.getNotificationChannel("default_channel"));
        assertTrue(notifications.getNotificationChannel("android_custom_sound_1").getSound().toString().startsWith("android.resource://diamond.cash.slots.casino/"));
        assertNotNull(notifications.getNotificationChannel("android_custom_sound_2").getSound());

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        BuzzActivity activity = Robolectric.buildActivity(BuzzActivity.class, launcher).setup().get();

        assertFalse(FirebaseApp.getApps(app).isEmpty());
        UnityPlayerForActivityOrService unity = ReflectionHelpers.getField(activity, "mUnityPlayer");
        // Nesting: the content view holds Unity's frame layout, which holds unityWebHolder, which
        // holds Unity's view at index 0.
        assertSame(unity.getFrameLayout(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(activity.unityWebHolder, unity.getFrameLayout().getChildAt(0));
        assertSame(unity.getView(), activity.unityWebHolder.getChildAt(0));
        // The Branch session is reported asynchronously, so the looper is run until its first log
        // line appears, which must be about the session.
        waitFor(() -> !ShadowLog.getLogsForTag("BranchUnityWrapper").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("BranchUnityWrapper").get(0).msg.startsWith("session"));
    }

    @Test
    public void onApi26TheFirstActivityGoesThroughThePreLoad() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        try {
            Intent launch = new Intent(RuntimeEnvironment.getApplication(), BuzzActivity.class).putExtra("deeplink", "casino://lobby");
            // Only create() runs; that is enough for the first activity to start the preload.
            BuzzActivity first = Robolectric.buildActivity(BuzzActivity.class, launch).create().get();
            Intent preLoadIntent = shadowOf(first).getNextStartedActivity();
            assertEquals(BuzzActivityPreLoad.class.getName(), preLoadIntent.getComponent().getClassName());

            BuzzActivityPreLoad preLoad = Robolectric.buildActivity(BuzzActivityPreLoad.class, preLoadIntent).create().start().get();
            // The preload relaunches BuzzActivity only after time passes on the main looper, hence
            // the one-second idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            Intent again = shadowOf(preLoad).getNextStartedActivity();
            assertEquals(BuzzActivity.class.getName(), again.getComponent().getClassName());
            // The deeplink extra of the first launch survives the round trip.
            assertEquals("casino://lobby", again.getStringExtra("deeplink"));

            // With the first activity's intent now carrying no extras, a preload built without an
            // intent of its own must still start BuzzActivity.
            first.setIntent(new Intent(RuntimeEnvironment.getApplication(), BuzzActivity.class));
            BuzzActivityPreLoad plain = Robolectric.buildActivity(BuzzActivityPreLoad.class).create().start().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(BuzzActivity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}

/*
 * Waits until at least one message has reached Unity, so asynchronous start-up work has had its
 * turn, then prints the log without Looper entries.
 */
package diamond.cash.slots.casino;

import static diamond.cash.slots.casino.TestBuzzApplication.unityMessages;
import static diamond.cash.slots.casino.TestBuzzApplication.waitFor;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does, under Robolectric: BuzzApplication (through TestBuzzApplication,
 * which puts the push server stand-in on loopback), then the launcher BuzzActivity; then prints
 * the app's log, with what reached Unity. Not a test: run it with mvn test -Dtest=LaunchExample.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent is the one the package manager gives for this package, as a
        // home-screen start would use.
        Robolectric.buildActivity(BuzzActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        waitFor(() -> !unityMessages().isEmpty());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Looper lines are skipped because idling the main looper adds many of them.
            if (!item.tag.contains("Looper")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}

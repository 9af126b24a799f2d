/*
 * Trampoline activity for notification taps, finished in the same onCreate that receives the tap.
 */
package ie.nordavex.extremepush;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The target of a notification's taps, with no screen of its own: it hands the tap to
 * NotificationOnClickHandler and opens what that returns.
 */
public class NotificationOnClickActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent next = new NotificationOnClickHandler().handleNotificationClick(this, getIntent());
        if (next != null) {
            startActivity(next);
        }
        // finish runs even when nothing was started, so this screenless activity never stays on
        // the back stack.
        finish();
    }
}

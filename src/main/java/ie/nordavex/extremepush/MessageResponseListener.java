/*
 * Callback through which PushConnector hands an opened notification's message, its data map and
 * the resumed activity to the app.
 */
package ie.nordavex.extremepush;

import android.content.Context;

import ie.nordavex.extremepush.api.model.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Told when a message opened from a notification reaches a resumed activity.
 */
public interface MessageResponseListener {
    void messageResponseReceived(Message message, HashMap<String, String> data, WeakReference<Context> activity);
}

/*
 * Builds and posts notifications for messages. Every tap target is a PendingIntent to
 * NotificationOnClickActivity that carries the whole message as JSON, plus an extra naming the
 * button pressed. A carousel message gets left and right buttons and, when a picture is available,
 * a big-picture style; setCarouselDeeplink picks the shown item from an index kept per message id.
 * Pictures load on one background thread, which then posts the notification. The numeric message
 * id is the notification id, so posting a message again replaces its notification.
 */
package ie.nordavex.extremepush.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ie.nordavex.extremepush.NotificationOnClickActivity;
import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Posts a message's notification, with its buttons and, for a carousel, the current item.
 */
public class UrlUtils {
    private static final String TAG = "UrlUtils";
    /**
     * A single thread, so pictures load one at a time and their notifications post in request
     * order.
     */
    private static final Executor pictureLoader = Executors.newSingleThreadExecutor();
    /** A carousel message's id to the index of the item it shows. */
    public static HashMap<String, Integer> currentIndexes = new HashMap<>();

    /** The item at the current index, wrapped at both ends, becomes the shown item. */
    public static Message setCarouselDeeplink(Message message) {
        // Expects a carousel with at least one item, because count is the modulus below.
        int count = message.carousel.length();
        Integer current = currentIndexes.get(message.id);
        // The double modulo maps any stored index, negative or past the end, into 0 to count-1:
        // with 3 items, -1 gives (-1 + 3) % 3 = 2, and 3 gives 0.
        int index = ((current == null ? 0 : current) % count + count) % count;
        // The normalised index is written back, so the next step starts from a valid value.
        currentIndexes.put(message.id, index);
        JSONObject item = message.carousel.optJSONObject(index);
        // An item without an image or deeplink sets that field to null, replacing the message's
        // previous value.
        message.image = item.optString("image", null);
        message.deeplink = item.optString("deeplink", null);
        // The same message object is changed and returned.
        return message;
    }

    /** A carousel's picture is loaded off the main thread when none is given. */
    public static void generateNotification(final Context context, final Message message, Bitmap picture, final boolean update) {
        // Only a carousel loads a picture here; any other message is posted at once with whatever
        // picture was passed.
        boolean carousel = message.carousel != null && message.carousel.length() > 0;
        if (carousel && picture == null && !TextUtils.isEmpty(message.image)) {
            // loadPicture may return null, and then the notification is posted without the big
            // picture.
            pictureLoader.execute(() -> notify(context, message, loadPicture(message.image), update));
        } else {
            notify(context, message, picture, update);
        }
    }

    private static void notify(Context context, Message message, Bitmap picture, boolean update) {
        // A message without a channel uses "default_channel", and on Android 8 and later the
        // channel must already exist, for example through createNotificationChannel, for the
        // notification to show.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, TextUtils.isEmpty(message.channel) ? "default_channel" : message.channel)
                .setSmallIcon(context.getResources().getIdentifier(PushConnector.icon, "drawable", context.getPackageName()))
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setContentIntent(tap(context, message, 0, null, null))
                .setAutoCancel(true)
                .setOnlyAlertOnce(update);
        // Request code 0 is the body tap, buttons take 1, 2 and so on, and the carousel arrows
        // take the next two, so no two PendingIntents of one message share a code.
        int requestCode = 1;
        for (MessageAction action : message.actions) {
            // The extra carries the button's id under the key that PushConnector.onActivityResumed
            // reports as the clicked action.
            builder.addAction(0, action.title, tap(context, message, requestCode++, "ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", action.id));
        }
        if (message.carousel != null && message.carousel.length() > 0) {
            // requestCode++ here and a plain requestCode on the next line, so with two actions the
            // arrows get codes 3 and 4.
            builder.addAction(0, "<", tap(context, message, requestCode++, "carouselButton", "leftButton"));
            builder.addAction(0, ">", tap(context, message, requestCode, "carouselButton", "rightButton"));
            if (picture != null) {
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
            }
        }
        // The id must be numeric text, and reusing it replaces the earlier notification, which is
        // how a carousel shows its next item.
        NotificationManagerCompat.from(context).notify(Integer.valueOf(message.id), builder.build());
    }

    private static PendingIntent tap(Context context, Message message, int requestCode, String extra, String value) {
        Intent intent = new Intent(context, NotificationOnClickActivity.class);
        // The action keeps one message's taps apart from another's.
        intent.setAction("ie.nordavex.extremepush.tap." + message.id);
        // The whole message travels as JSON, including the carousel and the current image and
        // deeplink.
        intent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message.toString());
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent, so posting a
        // message again carries the changed image and deeplink.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Bitmap loadPicture(String url) {
        // A blocking network read, which in this class runs only on pictureLoader.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            LogEventsUtils.sendLogErrorMessage(TAG, "Picture not loaded: " + e);
            return null;
        }
    }
}

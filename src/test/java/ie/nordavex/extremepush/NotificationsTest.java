/*
 * Checks, under Robolectric, what a push message does on the device. post turns message JSON into
 * a Message, has UrlUtils.generateNotification show it, and reads it back from the shadow
 * NotificationManager by the message id. tap replays one of the notification's pending intents
 * through NotificationOnClickActivity and returns the activity that was started. The tests then
 * follow that result further: into BuzzActivity, whose deeplink must reach Unity as a logged
 * UnitySendMessage; into the action hits sent to the push server, read back through requests; or,
 * for a carousel, into the notification reposted under the same id. NotificationOnClickHandler is
 * also called directly, with an intent built by tapped, to test which activity a tap picks, partly
 * driven by the whitelist and default stored in the gcmlib_pref preferences.
 */
package ie.nordavex.extremepush;

import static diamond.cash.slots.casino.TestBuzzApplication.requests;
import static diamond.cash.slots.casino.TestBuzzApplication.unityMessages;
import static diamond.cash.slots.casino.TestBuzzApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import diamond.cash.slots.casino.BuzzActivity;
import diamond.cash.slots.casino.BuzzActivityPreLoad;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.util.UrlUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Notifications posted by the code under test are read back here by their id, which post takes
     * from the message id.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
    /**
     * tap reads this queue of started activities; getNextStartedActivity removes the one it
     * returns and gives null when nothing was started, which a later assert relies on.
     */
    private final ShadowApplication shadowApp = shadowOf(app);

    /**
     * message.id must be a decimal string, as it doubles as the notification id: "11" is looked up
     * as notification 11, while a non-numeric id makes Integer.valueOf throw.
     */
    private Notification post(String json) throws Exception {
        Message message = new Message(json);
        UrlUtils.generateNotification(app, message, null, false);
        // The lookup is repeated under waitFor, so the test does not count on the notification
        // being there when generateNotification returns.
        waitFor(() -> notifications.getNotification(Integer.valueOf(message.id)) != null);
        return notifications.getNotification(Integer.valueOf(message.id));
    }

    /** Taps the notification, or its button, as the system does, and returns what the tap opened. */
    private Intent tap(android.app.PendingIntent pendingIntent) {
        // Only onCreate is run, with the intent the pending intent saved, so whatever the activity
        // starts there is what the next line reads; a start made in a later lifecycle step would
        // be missed.
        Robolectric.buildActivity(NotificationOnClickActivity.class, shadowOf(pendingIntent).getSavedIntent()).create();
        return shadowApp.getNextStartedActivity();
    }

    /**
     * Builds the intent NotificationOnClickHandler reads, the raw message JSON under the
     * push-message extra, so the handler can be tested without posting anything.
     */
    private static Intent tapped(String json) {
        return new Intent().putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", json);
    }

    @Test
    public void tapOpensTheMainActivityWithTheMessageWhichReachesUnity() throws Exception {
        Notification notification = post("{\"id\":\"11\",\"title\":\"Bonus\",\"text\":\"Spin now\",\"deeplink\":\"casino://spin\"}");
        assertEquals("default_channel", notification.getChannelId());
        // The body is tapped through contentIntent; although the message carries a deeplink, the
        // activity opened must be BuzzActivity.
        Intent opened = tap(notification.contentIntent);
        assertEquals(BuzzActivity.class.getName(), opened.getComponent().getClassName());

        // setup takes BuzzActivity through create, start and resume with the tapped intent; the
        // deeplink must then be among the messages sent to Unity, given as game object, method and
        // argument.
        Robolectric.buildActivity(BuzzActivity.class, opened).setup();
        assertTrue(unityMessages().contains("AbzorbaApplication XPushDeepLinkUrlReceived casino://spin"));
    }

    @Test
    public void tapOpensTheNotifyIntentWhereItExistsAndTheWhitelistsDefaultOtherwise() {
        NotificationOnClickHandler handler = new NotificationOnClickHandler();
        // With nothing stored in gcmlib_pref yet, a notifyintent naming no class falls back to
        // BuzzActivity, while one naming a class of the app is opened as given.
        Intent missing = handler.handleNotificationClick(app, tapped("{\"id\":\"1\",\"data\":{\"notifyintent\":\"no.such.Activity\"}}"));
        assertEquals(BuzzActivity.class.getName(), missing.getComponent().getClassName());
        Intent existing = handler.handleNotificationClick(app, tapped("{\"id\":\"1\",\"data\":{\"notifyintent\":\"" + BuzzActivityPreLoad.class.getName() + "\"}}"));
        assertEquals(BuzzActivityPreLoad.class.getName(), existing.getComponent().getClassName());

        // commit writes the whitelist and default at once; from here a whitelisted notifyintent is
        // still opened, and a message with no data opens the stored default, which is only
        // compared by class name, so that class need not exist.
        app.getSharedPreferences("gcmlib_pref", 0).edit()
                .putStringSet("notification_whitelist", new HashSet<>(Arrays.asList(BuzzActivityPreLoad.class.getName())))
                .putString("notification_default_activity", "diamond.cash.slots.casino.DefaultActivity").commit();
        assertEquals(BuzzActivityPreLoad.class.getName(), handler.handleNotificationClick(app,
                tapped("{\"id\":\"1\",\"data\":{\"notifyintent\":\"" + BuzzActivityPreLoad.class.getName() + "\"}}")).getComponent().getClassName());
        assertEquals("diamond.cash.slots.casino.DefaultActivity", handler.handleNotificationClick(app, tapped("{\"id\":\"1\"}")).getComponent().getClassName());
    }

    @Test
    public void actionButtonsDoTheirPartCancelTheNotificationAndAreReported() throws Exception {
        Notification notification = post("{\"id\":\"12\",\"actions\":["
                + "{\"id\":\"u\",\"dismiss\":\"1\",\"title\":\"Web\",\"url\":\"https%253A%252F%252Fexample.org%252Fpromo\",\"mode\":\"background\"},"
                + "{\"id\":\"d\",\"dismiss\":\"1\",\"title\":\"Lobby\",\"deeplink\":\"casino://lobby\",\"mode\":\"background\"},"
                + "{\"id\":\"i\",\"dismiss\":\"1\",\"title\":\"Dial\",\"mode\":\"background\",\"intent\":{\"action\":\"android.intent.action.DIAL\",\"data\":\"tel:123\","
                + "\"extraLong\":[{\"count\":5}],\"extraString\":[{\"from\":\"push\"}]}},"
                + "{\"id\":\"s\",\"dismiss\":\"1\",\"title\":\"Share\",\"mode\":\"background\",\"intent\":{\"action\":\"android.intent.action.SEND\",\"type\":\"text/plain\","
                + "\"extraString\":[{\"android.intent.extra.TEXT\":\"Play!\"}]}},"
                + "{\"id\":\"f\",\"title\":\"Open\",\"mode\":\"foreground\",\"deeplink\":\"casino://shop\"}]}");
        assertEquals(5, notification.actions.length);

        assertEquals("https://example.org/promo", tap(notification.actions[0].actionIntent).getDataString());
        assertEquals("casino://lobby", tap(notification.actions[1].actionIntent).getDataString());
        Intent dial = tap(notification.actions[2].actionIntent);
        assertEquals("tel:123", dial.getDataString());
        assertEquals(5L, dial.getLongExtra("count", 0));
        assertEquals("push", dial.getStringExtra("from"));
        // A SEND intent with a type is wrapped in a chooser, with the original intent, its text
        // extra included, inside EXTRA_INTENT.
        Intent chooser = tap(notification.actions[3].actionIntent);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Play!", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // Each of the four taps started exactly one activity, and the dismiss flags have cancelled
        // notification 12, so nothing is left in either place.
        assertNull(shadowApp.getNextStartedActivity());
        assertEquals(0, notifications.size());

        // The foreground button opens BuzzActivity rather than the deeplink, which again travels
        // on to Unity.
        Intent foreground = tap(notification.actions[4].actionIntent);
        assertEquals(BuzzActivity.class.getName(), foreground.getComponent().getClassName());
        Robolectric.buildActivity(BuzzActivity.class, foreground).setup();
        assertTrue(unityMessages().contains("AbzorbaApplication XPushDeepLinkUrlReceived casino://shop"));

        // One hit per button is awaited; the loop then writes each hit of message 12 as its
        // actionId, or "-" when absent, followed by "o" when it has an opened field and "n" when
        // not, in the order the requests were recorded.
        waitFor(() -> requests("/action/hit").stream().filter(hit -> hit.contains("\"messageId\":\"12\"")).count() == 5);
        StringBuilder actions = new StringBuilder();
        // The expected string traces as "uo" and "do" for the url and deeplink buttons, "-n" twice
        // for the dial and share buttons, then "fo"; it holds only if the hits arrive in tap
        // order.
        for (String hit : requests("/action/hit")) {
            JSONObject body = new JSONObject(hit);
            if (body.getString("messageId").equals("12")) {
                actions.append(body.optString("actionId", "-")).append(body.has("opened") ? "o" : "n");
            }
        }
        // An intent button is reported as not opened, without its id, as NotificationOnClickHandler has it.
        assertEquals("uodo-n-nfo", actions.toString());

        // An intent button that no app handles is still reported.
        shadowApp.checkActivities(true);
        // checkActivities makes starting an intent that no activity resolves fail;
        // extras_push_clicked names button x, so the handler treats this as a tap on that button
        // of message 14.
        new NotificationOnClickHandler().handleNotificationClick(app, tapped("{\"id\":\"14\",\"actions\":[{\"id\":\"x\",\"mode\":\"background\","
                + "\"intent\":{\"action\":\"casino.intent.action.NONE\"}}]}").putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", "x"));
        waitFor(() -> requests("/action/hit").stream().anyMatch(hit -> hit.contains("\"messageId\":\"14\"")));
        assertTrue(requests("/action/hit").stream().anyMatch(hit -> hit.contains("\"messageId\":\"14\"")));
    }

    @Test
    public void carouselButtonsMoveTheItemBothWaysPastEitherEnd() throws Exception {
        // The path is resolved against the working directory, so the test has to run from the
        // module folder that holds src.
        String picture = new File("src/main/res/drawable/notificationsmallappicon.png").toURI().toString();
        String items = "[{\"image\":\"" + picture + "\",\"deeplink\":\"casino://slot1\"},{\"image\":\"" + picture + "\",\"deeplink\":\"casino://slot2\"},"
                + "{\"image\":\"" + picture + "\",\"deeplink\":\"casino://slot3\"}]";
        Message message = UrlUtils.setCarouselDeeplink(new Message("{\"id\":\"13\",\"carousel\":" + items + "}"));
        Notification notification = post(message.toString());
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("casino://slot1", shownDeeplink(notification));

        // Button 0 steps back and wraps: from item 0 of 3 it shows item 2, slot3; button 1 then
        // steps forward from item 2 and wraps to item 0, slot1. The notification is reposted under
        // id 13, so each step reads it anew instead of using the first object.
        tap(notification.actions[0].actionIntent);
        waitFor(() -> shownDeeplink(notifications.getNotification(13)).equals("casino://slot3"));
        assertEquals("casino://slot3", shownDeeplink(notifications.getNotification(13)));
        tap(notifications.getNotification(13).actions[1].actionIntent);
        waitFor(() -> shownDeeplink(notifications.getNotification(13)).equals("casino://slot1"));
        assertEquals("casino://slot1", shownDeeplink(notifications.getNotification(13)));
    }

    /**
     * Reads the deeplink a tap on the body would deliver, by parsing the message JSON saved in the
     * content intent.
     */
    private static String shownDeeplink(Notification notification) {
        return new Message(shadowOf(notification.contentIntent).getSavedIntent()
                .getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message")).deeplink;
    }
}

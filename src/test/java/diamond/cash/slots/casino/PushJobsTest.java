/*
 * Robolectric tests of the push flow between the push library, BuzzApplication and Unity. Each
 * test first waits until registration has sent the device id to Unity, then clears the log so
 * unityMessages shows only that test's messages. Messages are fed in directly through
 * messageResponseReceived or through a notification intent. What reached the server is read back
 * from the request bodies it recorded.
 */
package diamond.cash.slots.casino;

import static diamond.cash.slots.casino.TestBuzzApplication.requests;
import static diamond.cash.slots.casino.TestBuzzApplication.unityMessages;
import static diamond.cash.slots.casino.TestBuzzApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private String deviceId;

    @Before
    public void registered() throws Exception {
        // Registration sends the device id to Unity; what an earlier test's app still had under way has landed by then.
        waitFor(() -> PushConnector.mPushConnector.getDeviceInfo(BuzzApplication.mApplication) != null
                && unityMessages().contains("AbzorbaApplication XPushDeviceIDReceived " + PushConnector.mPushConnector.getDeviceInfo(BuzzApplication.mApplication).get("XPushDeviceID")));
        // Kept for tests that expect the device id in Unity messages or in server requests.
        deviceId = PushConnector.mPushConnector.getDeviceInfo(BuzzApplication.mApplication).get("XPushDeviceID");
        // Clears registration's messages, so the exact lists below start empty.
        ShadowLog.clear();
    }

    private static Message message(String json) {
        return new Message(json);
    }

    @Test
    public void deviceIdReachesUnityOnRegistrationAndOnRequestWithAPendingPushIdOnce() {
        // A message with a pushId in its data and no deeplink.
        BuzzApplication.mApplication.messageResponseReceived(message("{\"id\":\"5\",\"data\":{\"pushId\":\"p9\"}}"), null, null);
        BuzzApplication.RequestXtremePushTokenStatic();
        BuzzApplication.RequestXtremePushTokenStatic();
        // The data JSON goes to Unity after the push id. Each of the two token requests sends the
        // device id, and the push id p9 is sent a second time before the second device id.
        assertEquals(Arrays.asList("AbzorbaApplication XtremePushMessageResponseSendPushId p9",
                "AbzorbaApplication XtremePushMessageResponseReceived {\"pushId\":\"p9\"}",
                "AbzorbaApplication XPushDeviceIDReceived " + deviceId,
                "AbzorbaApplication XtremePushMessageResponseSendPushId p9",
                "AbzorbaApplication XPushDeviceIDReceived " + deviceId), unityMessages());
    }

    @Test
    public void messageOpenedFromANotificationSendsItsDeeplinkWhenAnActivityResumes() throws Exception {
        // Asked before any notification was opened, the first answer has an empty argument.
        BuzzApplication.RequestXtremePushDeepLinkUrlStatic();
        Intent opened = new Intent()
                .putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", "{\"id\":\"7\",\"deeplink\":\"casino://bonus\"}")
                .putExtra("ie.nordavex.extremepush.extras_from_notification", true);
        // Stores an intent shaped like one opened from a notification, with message 7 and its
        // deeplink.
        SharedPrefUtils.setNewIntent(opened);
        Robolectric.buildActivity(BuzzActivity.class).setup();
        Robolectric.buildActivity(BuzzActivity.class).setup();
        BuzzApplication.RequestXtremePushDeepLinkUrlStatic();

        List<String> sent = unityMessages();
        assertEquals(Arrays.asList("AbzorbaApplication XPushDeepLinkUrlReceived ", "AbzorbaApplication XPushDeepLinkUrlReceived casino://bonus",
                "AbzorbaApplication XPushDeepLinkUrlReceived casino://bonus"), sent);
        // The open is reported to the server asynchronously. The newest /action/hit body must name
        // message 7 as opened.
        waitFor(() -> !requests("/action/hit").isEmpty());
        JSONObject hit = new JSONObject(requests("/action/hit").get(requests("/action/hit").size() - 1));
        assertEquals("7", hit.getString("messageId"));
        assertEquals(1, hit.getInt("opened"));
    }

    @Test
    public void deeplinkComesFromTheMessageThenItsDataElseTheDataGoesAsJson() {
        BuzzApplication app = BuzzApplication.mApplication;
        // Traced: the message's own deeplink wins over its data's (a). An empty deeplink falls
        // back to the data's (b). With no deeplink anywhere, the data goes as JSON through
        // XtremePushMessageResponseReceived.
        app.messageResponseReceived(message("{\"id\":\"1\",\"deeplink\":\"casino://a\",\"data\":{\"deeplink\":\"casino://b\"}}"), null, null);
        app.messageResponseReceived(message("{\"id\":\"2\",\"deeplink\":\"\",\"data\":{\"deeplink\":\"casino://b\"}}"), null, null);
        app.messageResponseReceived(message("{\"id\":\"3\",\"data\":{\"level\":\"4\"}}"), null, null);
        assertEquals(Arrays.asList("AbzorbaApplication XPushDeepLinkUrlReceived casino://a",
                "AbzorbaApplication XPushDeepLinkUrlReceived casino://b",
                "AbzorbaApplication XtremePushMessageResponseReceived {\"level\":\"4\"}"), unityMessages());
    }

    @Test
    public void userIdAndLanguageReachTheServer() throws Exception {
        BuzzApplication.SendUserIdToXtremePushStatic("user-42");
        BuzzApplication.SendUserLanguageToXtremePushStatic("de");
        // The language tag is the last thing awaited; the user id check relies on its update
        // having been recorded by then.
        waitFor(() -> requests("/tags/hit").stream().anyMatch(body -> body.contains("\"de\"")));
        String user = requests("/user/update").get(requests("/user/update").size() - 1);
        assertEquals("user-42", new JSONObject(user).getString("userId"));
        assertEquals(deviceId, new JSONObject(user).getString("deviceId"));
        String tags = requests("/tags/hit").get(requests("/tags/hit").size() - 1);
        // The language goes as the single tag user.language_app.
        assertEquals("{\"tag\":\"user.language_app\",\"value\":\"de\"}", new JSONObject(tags).getJSONArray("tags").getJSONObject(0).toString());
    }

    @Test
    public void batchedTagsWaitForSendTagsAndGoTogether() throws Exception {
        int before = requests("/tags/hit").size();
        // hitTag only queues; nothing is sent until sendTags.
        PushConnector.mPushConnector.hitTag("level", "3");
        PushConnector.mPushConnector.hitTag("vip", "yes");
        PushConnector.mPushConnector.sendTags();
        // The second sendTags must add no request of its own.
        PushConnector.mPushConnector.sendTags();
        waitFor(() -> requests("/tags/hit").size() > before);
        // Gives a stray second request time to arrive, so the count check catches it.
        Thread.sleep(300);
        List<String> tags = requests("/tags/hit");
        assertEquals(before + 1, tags.size());
        // Both queued tags travel in the one request.
        assertEquals(2, new JSONObject(tags.get(before)).getJSONArray("tags").length());
    }
}

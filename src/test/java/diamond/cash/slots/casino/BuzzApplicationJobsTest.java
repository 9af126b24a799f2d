/*
 * Robolectric tests of BuzzApplication's ad-consent check and its outgoing intents. The consent
 * test writes IAB TCF strings into default preferences, asks the app for its status and reads the
 * last message sent to Unity. The intent tests register fake viewer activities, so Robolectric
 * resolves an intent only when some activity handles its scheme.
 */
package diamond.cash.slots.casino;

import static diamond.cash.slots.casino.TestBuzzApplication.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BuzzApplicationJobsTest {
    /**
     * The running application, which is TestBuzzApplication under these tests, cast to its parent
     * type.
     */
    private final BuzzApplication app = (BuzzApplication) RuntimeEnvironment.getApplication();

    /** A string of '1' at the given 1-based positions, '0' elsewhere, 755 long. */
    private static String bits(int... positions) {
        char[] bits = new char[755];
        Arrays.fill(bits, '0');
        for (int position : positions) {
            // Positions are 1-based as in TCF strings, so bits(755) sets index 754, the last
            // character.
            bits[position - 1] = '1';
        }
        return new String(bits);
    }

    private String consent(String purposeConsents, String purposeInterests, String vendorConsents, String vendorInterests) {
        // Writes the app's default preferences file. commit() rather than apply() makes the values
        // readable as soon as the status request runs.
        SharedPreferences prefs = app.getSharedPreferences("diamond.cash.slots.casino_preferences", 0);
        prefs.edit().putString("IABTCF_PurposeConsents", purposeConsents).putString("IABTCF_PurposeLegitimateInterests", purposeInterests)
                .putString("IABTCF_VendorConsents", vendorConsents).putString("IABTCF_VendorLegitimateInterests", vendorInterests).commit();
        BuzzApplication.RequestAdmobConsentStatusStatic();
        // Returns only the newest Unity message, so earlier calls in the same test don't matter.
        return unityMessages().get(unityMessages().size() - 1);
    }

    @Test
    public void adConsentNeedsPurposeOneAndConsentOrInterestForTheOthersWithVendor755() {
        // Traced: purposes 1, 2, 7, 9 and 10 by consent with vendor 755 consented give 1. Purpose
        // 1 by consent with the rest by legitimate interest gives 1 only when vendor 755 also has
        // legitimate interest; without it the result is 0. Purpose 1 by interest alone gives 0.
        // Vendor 754 in place of 755 also gives 0.
        assertEquals("AbzorbaApplication AdmobConsentStatus 1", consent(bits(1, 2, 7, 9, 10), "", bits(755), ""));
        assertEquals("AbzorbaApplication AdmobConsentStatus 1", consent(bits(1), bits(2, 7, 9, 10), bits(755), bits(755)));
        assertEquals("AbzorbaApplication AdmobConsentStatus 0", consent(bits(1), bits(2, 7, 9, 10), bits(755), ""));
        assertEquals("AbzorbaApplication AdmobConsentStatus 0", consent(bits(2, 7, 9, 10), bits(1, 2, 7, 9, 10), bits(755), bits(755)));
        assertEquals("AbzorbaApplication AdmobConsentStatus 0", consent(bits(1, 2, 7, 9, 10), "", bits(754), ""));
    }

    /**
     * Adds an activity with a VIEW filter for the scheme, making intents with that scheme
     * resolvable.
     */
    private static void handles(ShadowPackageManager packageManager, String scheme) {
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer." + scheme);
        packageManager.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void facebookPageOpensInTheAppElseOnTheWebAndSubscriptionsOpen() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        // From here on, starting an activity nothing resolves fails rather than being recorded.
        // With only https handled, openFbPage must end up on the web URL.
        shadowApp.checkActivities(true);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        handles(packageManager, "https");
        BuzzApplication.openFbPage("https://www.facebook.com/casino", "fb://page/123");
        assertEquals("https://www.facebook.com/casino", shadowApp.getNextStartedActivity().getDataString());

        // Once "fb" resolves too, the app page URL is opened instead.
        handles(packageManager, "fb");
        BuzzApplication.openFbPage("https://www.facebook.com/casino", "fb://page/123");
        assertEquals("fb://page/123", shadowApp.getNextStartedActivity().getDataString());

        BuzzApplication.openManageSubscriptions();
        Intent subscriptions = shadowApp.getNextStartedActivity();
        assertEquals("https://play.google.com/store/account/subscriptions", subscriptions.getDataString());
        // Exactly NEW_TASK and no other flag, as needed for a start from the application context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, subscriptions.getFlags());
    }
}

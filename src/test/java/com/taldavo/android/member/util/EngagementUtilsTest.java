/*
 * Tests two EngagementUtils behaviours under Robolectric: finding a credit card type in a list by
 * resource name or by number, and how the provider detail screen answers Talk Now as the
 * installation configuration allows or forbids limited-bandwidth video. The card test works on a
 * fixed three-entry list that is parsed once. The Talk Now test starts a local backend, signs in,
 * and fetches a practice, one of its providers and that provider's info over the member REST
 * paths. It then builds the activity once for each configuration value and checks which dialog
 * fragment appears.
 */
package com.taldavo.android.member.util;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.taldavo.android.member.R;
import com.taldavo.android.member.TestBackend;
import com.taldavo.android.member.activity.providers.ShowProviderDetailActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.billing.CreditCard;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngagementUtilsTest {

    /**
     * The entry order matters: a 16-digit number starting with 4 fits both 'visa' and 'any', and
     * the assertions below expect 'visa', so they assume the entries are tried in list order with
     * 'any' as the fallback.
     */
    private static final List<CreditCard> CARDS = new Gson().fromJson(
            "[{resourceName:'visa',regex:'^4[0-9]{12}(?:[0-9]{3})?$'},"
                    + "{resourceName:'mastercard',regex:'^5[1-5][0-9]{14}$'},"
                    + "{resourceName:'any',regex:'^[0-9]{16}$'}]",
            new TypeToken<List<CreditCard>>() { }.getType());

    @Test
    public void cardsAreFoundByResourceNameAndByTheWholeTrimmedNumber() {
        assertEquals("mastercard", EngagementUtils.getCreditCardByResourceName(CARDS, "mastercard").getResourceName());
        // An unknown name gives null rather than an exception, and so does a null name on an empty
        // list.
        assertNull(EngagementUtils.getCreditCardByResourceName(CARDS, "amex"));
        assertNull(EngagementUtils.getCreditCardByResourceName(Collections.<CreditCard>emptyList(), null));

        // The spaces must be trimmed before matching, because each regex is anchored with ^ and $;
        // the trimmed 16 digits fit the visa pattern of 4 plus 12 plus 3 digits.
        assertEquals("visa", EngagementUtils.getCreditCardByNumber(CARDS, " 4111111111111111 ").getResourceName());
        assertEquals("mastercard", EngagementUtils.getCreditCardByNumber(CARDS, "5500000000000004").getResourceName());
        // A number starting with 6 fits neither visa nor mastercard, but its 16 digits fit 'any'.
        assertEquals("any", EngagementUtils.getCreditCardByNumber(CARDS, "6011000000000004").getResourceName());
        // Seventeen digits fit none of the patterns, because visa allows only 13 or 16 digits and
        // the whole number must match, not a prefix.
        assertNull(EngagementUtils.getCreditCardByNumber(CARDS, "41111111111111112"));
        assertNull(EngagementUtils.getCreditCardByNumber(CARDS, ""));
    }

    /** Talk now off wifi: the visit may start over the mobile network only where the configuration allows it. */
    @Test
    public void offWifiTalkNowOffersLimitedBandwidthVideoOnlyWhenTheConfigurationAllowsIt() throws Exception {
        // Each run gets its own server, and finally stops it so that a failing assertion does not
        // leave it listening.
        BackendServer server = TestBackend.start();
        try {
            TestBackend.signIn(server, "test@example.com", "Passw0rd!");
            MemberAppData data = MemberAppData.getInstance();
            // The first practice's id.encryptedId builds the path for that practice's providers.
            JsonObject practice = new JsonParser().parse(TestBackend.callAsMember(server, "GET",
                    "/restws/mem/entities/practices", null)).getAsJsonObject().getAsJsonArray("practices")
                    .get(0).getAsJsonObject();
            JsonElement provider = new JsonParser().parse(TestBackend.callAsMember(server, "GET",
                    "/restws/mem/entities/providers/practice/" + practice.getAsJsonObject("id").get("encryptedId")
                    .getAsString(), null)).getAsJsonObject().getAsJsonArray("availableProviders").get(0);
            // The info is kept as raw JSON and is turned into a ProviderInfo on every pass.
            String info = TestBackend.callAsMember(server, "GET", "/restws/mem/entities/provider/" + provider
                    .getAsJsonObject().getAsJsonObject("id").get("encryptedId").getAsString() + "/info", null);
            // Both values run in one test against the same backend data, with a freshly built
            // activity each time so the first pass's dialog cannot affect the second.
            for (boolean allowed : new boolean[] {true, false}) {
                // The setting is made on the shared MemberAppData singleton before the activity is
                // built, and it keeps the last value, false, after the loop.
                data.getInstallationConfiguration().setAllowLimitedBandwidthVideo(allowed);
                ShowProviderDetailActivity detail = Robolectric.buildActivity(ShowProviderDetailActivity.class,
                        ShowProviderDetailActivity.makeIntent(RuntimeEnvironment.getApplication(), new Gson().fromJson(practice, Practice.class),
                                new Gson().fromJson(provider, Provider.class), new Gson().fromJson(info, ProviderInfo.class),
                                false, false, null, false)).setup().get();
                detail.findViewById(R.id.provider_details_btnTalkNow).performClick();
                // Idling the main looper runs the posted fragment transactions before the lookups
                // below.
                shadowOf(Looper.getMainLooper()).idle();
                // Exactly one of the two dialogs is expected: "wants_wifi" when the configuration
                // allows limited-bandwidth video, and "needs_wifi" when it does not.
                assertEquals(allowed, detail.getSupportFragmentManager().findFragmentByTag("wants_wifi") != null);
                assertEquals(!allowed, detail.getSupportFragmentManager().findFragmentByTag("needs_wifi") != null);
                // In neither case does the click start another activity directly.
                assertNull(shadowOf(detail).getNextStartedActivity());
            }
        } finally {
            server.stop();
        }
    }
}

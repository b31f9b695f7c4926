package com.taldavo.android.member.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taldavo.android.member.entities.billing.CreditCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class EngagementUtilsTest {

    private static final List<CreditCard> CARDS = new Gson().fromJson(
            "[{resourceName:'visa',regex:'^4[0-9]{12}(?:[0-9]{3})?$'},"
                    + "{resourceName:'mastercard',regex:'^5[1-5][0-9]{14}$'},"
                    + "{resourceName:'any',regex:'^[0-9]{16}$'}]",
            new TypeToken<List<CreditCard>>() { }.getType());

    @Test
    public void cardsAreFoundByResourceNameAndByTheWholeTrimmedNumber() {
        assertEquals("mastercard", EngagementUtils.getCreditCardByResourceName(CARDS, "mastercard").getResourceName());
        assertNull(EngagementUtils.getCreditCardByResourceName(CARDS, "amex"));
        assertNull(EngagementUtils.getCreditCardByResourceName(Collections.<CreditCard>emptyList(), null));

        assertEquals("visa", EngagementUtils.getCreditCardByNumber(CARDS, " 4111111111111111 ").getResourceName());
        assertEquals("mastercard", EngagementUtils.getCreditCardByNumber(CARDS, "5500000000000004").getResourceName());
        assertEquals("any", EngagementUtils.getCreditCardByNumber(CARDS, "6011000000000004").getResourceName());
        assertNull(EngagementUtils.getCreditCardByNumber(CARDS, "41111111111111112"));
        assertNull(EngagementUtils.getCreditCardByNumber(CARDS, ""));
    }
}

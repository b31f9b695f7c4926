package com.taldavo.android.member.util;

import android.text.TextUtils;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.billing.CreditCard;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds some common methods for classes pertaining to Engagements, such as setting up data objects for engagements to be completed.
 */
public class EngagementUtils {

    /**
     * Given a collection of CreditCards, find the CC that corresponds to the given resourceName.
     * @param creditCards The list of credit cards that this user has
     * @param resourceName The resource name we're trying to find
     * @return The CreditCard found for the resourceName, null if none found
     */
    public static CreditCard getCreditCardByResourceName(final List<CreditCard> creditCards, final String resourceName) {
        // The first card whose resource name matches wins. An empty list returns null. A null
        // resourceName throws when the list is non-empty.
        for (final CreditCard card : creditCards) {
            if (resourceName.equals(card.getResourceName())) {
                return card;
            }
        }
        return null;
    }

    /**
     * Given a collection of CreditCards, find the CC whose regex matches the given card number.
     * @param creditCards The list of credit cards that this user has
     * @param ccNumber The credit card number we're trying to match cards to
     * @return The CreditCard matching the number, null if none found
     */
    public static CreditCard getCreditCardByNumber(final List<CreditCard> creditCards, final String ccNumber) {
        // Cards are tried in list order, so the first card whose regex matches wins when patterns
        // overlap.
        for (final CreditCard card : creditCards) {
            if (ccNumMatchesRegex(ccNumber, card.getRegex())) {
                return card;
            }
        }
        return null;
    }

    /**
     * @return the whether or not limited bandwidth video is allowed
     */
    public static boolean isAllowLimitedBandwidthVideo() {
        // grab the member app data
        final MemberAppData memAppData = MemberAppData.getInstance();
        // The configuration is dereferenced without a check, so it must be loaded before this is
        // called.
        final InstallationConfiguration config = memAppData.getInstallationConfiguration();
        return config.isAllowLimitedBandwidthVideo();
    }

    private static boolean ccNumMatchesRegex(final String ccNumber, final String regex) {
        boolean match = false;
        if ((!TextUtils.isEmpty(ccNumber)) && (!TextUtils.isEmpty(regex))) {
            // The pattern is compiled on every call, and an invalid regex throws
            // PatternSyntaxException. matches() requires the whole trimmed number to match, not
            // just a substring.
            final Pattern p = Pattern.compile(regex);
            final Matcher m = p.matcher(ccNumber.trim());
            match = m.matches();
        }
        return match;
    }

}

package com.taldavo.android.member.activity.providers;

import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;

/**
 * Implemented by the activities hosting {@link ShowProviderDetailActivity.ProviderInfoFragment} to
 * hear about its buttons.
 */
public interface OnProviderInfoButtonClickedListener {

    /** The member wants to write to the provider. */
    void onMessageClicked(Provider provider, ProviderInfo providerInfo);

    /** A visit has been started from the provider details. */
    void onTalkNowClicked();
}

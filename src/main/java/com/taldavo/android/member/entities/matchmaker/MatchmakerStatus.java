/*
 * Holds one matchmaker status result: a status code, the provider search type as a string, and the
 * matched provider together with its details. All state sits in plain fields that are set and read
 * through accessors, with no validation and no links enforced between them.
 */
package com.taldavo.android.member.entities.matchmaker;

import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;

/**
 * Entity that describes the status of a matchmaker request and the provider it found, if any.
 */
public class MatchmakerStatus {

    private MatchmakerStatusCode matchmakerStatus;
    private String providerSearchType;
    /**
     * provider and providerInfo are separate fields. Nothing here keeps them consistent or
     * non-null, so either may be null, for example before a provider is found.
     */
    private Provider provider;
    private ProviderInfo providerInfo;

    /**
     * The constants carry no values of their own, and this class never uses their order or
     * ordinals.
     */
    public enum MatchmakerStatusCode {
        PROVIDER_LIST_EXHAUSTED,
        CREATED,
        TICKET_ACQUIRED,
        AWAITING_CONTACT_PERMISSION,
        CONTACTING_PROVIDER,
        PROVIDER_ACCEPTED,
        PROVIDER_AVAILABLE,
        COOL_DOWN
    }

    public MatchmakerStatusCode getMatchmakerStatus() {
        return matchmakerStatus;
    }

    public void setMatchmakerStatus(MatchmakerStatusCode matchmakerStatus) {
        this.matchmakerStatus = matchmakerStatus;
    }

    public String getProviderSearchType() {
        return providerSearchType;
    }

    public void setProviderSearchType(String providerSearchType) {
        this.providerSearchType = providerSearchType;
    }

    public Provider getProvider() {
        return provider;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public ProviderInfo getProviderInfo() {
        return providerInfo;
    }

    public void setProviderInfo(ProviderInfo providerInfo) {
        this.providerInfo = providerInfo;
    }
}

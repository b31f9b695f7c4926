package com.taldavo.android.member.entities.provider.info;

/**
 * Holds the legal entity a provider practices under.
 */
public class LegalEntity {
}

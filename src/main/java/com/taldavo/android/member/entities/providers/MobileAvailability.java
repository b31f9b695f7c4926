package com.taldavo.android.member.entities.providers;

/**
 * Availability of a provider for a video visit.
 */
public enum MobileAvailability {
    WEB_AVAILABLE, WEB_BUSY
}

// Stand-in for the MobileAppTracker SDK's MATEvent: a plain holder of the event's values.
package com.mobileapptracker;

import java.util.List;

/**
 * Each with-setter stores one event value and returns the same event for chaining.
 */
public class MATEvent {
    public final String name;
    public List<MATEventItem> eventItems;
    public double revenue;
    public String currencyCode;

    public MATEvent(String name) {
        this.name = name;
    }

    public MATEvent withEventItems(List<MATEventItem> items) {
        eventItems = items;
        return this;
    }

    public MATEvent withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public MATEvent withCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }
}

// Stand-in for the MobileAppTracker SDK's MATEventItem: a plain holder of the item's values.
package com.mobileapptracker;

public class MATEventItem {
    public final String name;
    public String attribute1;
    public String attribute2;

    public MATEventItem(String name) {
        this.name = name;
    }

    public MATEventItem withAttribute1(String attribute) {
        attribute1 = attribute;
        return this;
    }

    public MATEventItem withAttribute2(String attribute) {
        attribute2 = attribute;
        return this;
    }
}

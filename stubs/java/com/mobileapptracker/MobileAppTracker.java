// Stand-in for the MobileAppTracker SDK's MobileAppTracker: keeps the settings and events it is
// handed and sends nothing.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobileAppTracker {
    private static MobileAppTracker instance;

    public final String advertiserId;
    public final String conversionKey;
    public boolean allowDuplicates;
    public boolean debugMode;
    public boolean existingUser;
    public String userId;
    /** The activity handed to the last setReferralSources call. */
    public Activity referralSource;
    /** How many times measureSession was called. */
    public int sessions;
    /** Every event measured, in call order; a name alone is kept as an event of that name. */
    public final List<MATEvent> events = new ArrayList<MATEvent>();

    private MobileAppTracker(String advertiserId, String conversionKey) {
        this.advertiserId = advertiserId;
        this.conversionKey = conversionKey;
    }

    public static void init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker(advertiserId, conversionKey);
    }

    /** Null until init has run. */
    public static MobileAppTracker getInstance() {
        return instance;
    }

    public void setAllowDuplicates(boolean allow) {
        allowDuplicates = allow;
    }

    public void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public void setExistingUser(boolean existing) {
        existingUser = existing;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setReferralSources(Activity activity) {
        referralSource = activity;
    }

    public void measureSession() {
        sessions++;
    }

    public void measureEvent(String eventName) {
        events.add(new MATEvent(eventName));
    }

    public void measureEvent(MATEvent event) {
        events.add(event);
    }
}

// Stand-in for Google Analytics v4's Tracker: keeps the settings and hit maps it is handed and sends nothing.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final String trackingId;
    public boolean anonymizeIp;
    public Uri campaignParams;
    public String screenName;
    /** Values handed to set(key, value). */
    public final Map<String, String> fields = new HashMap<String, String>();
    /** Every hit map handed to send, in call order. */
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setAnonymizeIp(boolean anonymize) {
        anonymizeIp = anonymize;
    }

    public void setCampaignParamsOnNextHit(Uri uri) {
        campaignParams = uri;
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        hits.add(new HashMap<String, String>(params));
    }
}

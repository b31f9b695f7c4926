// Stand-in for the Facebook SDK's AppEventsLogger: keeps the events it is handed and sends nothing.
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    /** App ids handed to activateApp, in call order. */
    public static final List<String> activatedAppIds = new ArrayList<String>();
    /** Event names logged by every logger, in call order. */
    public static final List<String> loggedEvents = new ArrayList<String>();
    /** How many times onContextStop was called. */
    public static int contextStops;

    /** The app id this logger was made for. */
    public final String appId;

    private AppEventsLogger(String appId) {
        this.appId = appId;
    }

    public static void onContextStop() {
        contextStops++;
    }

    public static void activateApp(Context context, String appId) {
        activatedAppIds.add(appId);
    }

    public static AppEventsLogger newLogger(Context context, String appId) {
        return new AppEventsLogger(appId);
    }

    public void logEvent(String eventName) {
        loggedEvents.add(eventName);
    }
}

// Stand-in for the MobileAppTracker SDK's install-referrer receiver Tracker: keeps the last intent
// it receives and sends nothing.
package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Tracker extends BroadcastReceiver {
    /** The intent handed to the last onReceive of any instance. */
    public static Intent lastIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastIntent = intent;
    }
}

// Stand-in for the Fiksu SDK's InstallTracking receiver: keeps the last intent it receives and
// sends nothing.
package com.fiksu.asotracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallTracking extends BroadcastReceiver {
    /** The intent handed to the last onReceive of any instance. */
    public static Intent lastIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastIntent = intent;
    }
}

// Stand-in for the AdWords conversion-tracking SDK's InstallReceiver: keeps the last intent it
// receives and sends nothing.
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {
    /** The intent handed to the last onReceive of any instance. */
    public static Intent lastIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastIntent = intent;
    }
}

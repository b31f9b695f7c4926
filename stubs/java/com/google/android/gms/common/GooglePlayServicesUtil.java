// Stand-in for Play services' GooglePlayServicesUtil: always reports Play services available and
// keeps the error codes it is asked to notify about, showing nothing.
package com.google.android.gms.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class GooglePlayServicesUtil {
    /** Error codes handed to showErrorNotification, in call order. */
    public static final List<Integer> notifiedErrors = new ArrayList<Integer>();

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static void showErrorNotification(int errorCode, Context context) {
        notifiedErrors.add(errorCode);
    }
}

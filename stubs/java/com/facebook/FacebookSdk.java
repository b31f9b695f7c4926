// Stand-in for the Facebook SDK's FacebookSdk: keeps the context it is initialized with and sends nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /** The context handed to the last sdkInitialize call; null until then. */
    public static Context initializedContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        initializedContext = context;
    }
}

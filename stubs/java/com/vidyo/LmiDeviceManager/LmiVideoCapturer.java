// Stand-in for the Vidyo SDK's LmiVideoCapturer: there is no camera, so it only counts the
// activity pauses it is told about.
package com.vidyo.LmiDeviceManager;

public final class LmiVideoCapturer {
    /** How many times onActivityPause was called. */
    public static int activityPauses;

    private LmiVideoCapturer() {
    }

    public static void onActivityPause() {
        activityPauses++;
    }
}

// Stand-in for the Vidyo SDK's LmiVideoCapturer: there is no camera, so it only keeps whether the
// activity it captures for is paused.
package com.vidyo.LmiDeviceManager;

public final class LmiVideoCapturer {
    /** Whether capture is paused: set by onActivityPause, cleared by onActivityResume. */
    public static boolean paused;

    private LmiVideoCapturer() {
    }

    public static void onActivityPause() {
        paused = true;
    }

    public static void onActivityResume() {
        paused = false;
    }
}

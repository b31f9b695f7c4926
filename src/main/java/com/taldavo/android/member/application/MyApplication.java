/*
 * Application subclass that sets up process-wide state at startup and connects a native video
 * client library to the UI. On creation it installs MultiDex, creates the MemberAppData singleton,
 * registers five event trackers and starts the Facebook SDK. Small helpers copy the device id,
 * device token and language key between SharedPreferences and MemberAppData. initializeVideo picks
 * writable directories and passes them to the native Construct, and uninitializeVideo calls
 * Dispose. Native callbacks become Message objects posted to the one static handler, so a handler
 * has to be set before any callback arrives.
 */
package com.taldavo.android.member.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.tracking.AdWordsTracker;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.tracking.FacebookTracker;
import com.taldavo.android.member.tracking.FiksuTracker;
import com.taldavo.android.member.tracking.GoogleAnalyticsTracker;
import com.taldavo.android.member.tracking.HasOffersTracker;
import com.taldavo.android.member.util.Constants;
import com.facebook.FacebookSdk;

import java.io.File;
import java.io.IOException;

public class MyApplication extends Application {
    /**
     * Message.what codes for the handler. The callbacks in this class send eight of them:
     * CAMERA_SWITCHED, UPDATE_BUTTON_BAR, CONFERENCE_STARTED, CONFERENCE_ENDED, LOGIN_SUCCESS,
     * LOGIN_FAILED, FORCED_LOGOUT and PARTICIPANTS_CHANGED. Each value has to stay distinct,
     * because a message is identified only by its what field.
     */
    public final static int MSG_BOX = 1;
    public final static int CALL_RECEIVED = 2;
    public final static int GET_ENGAGEMENT_STATUS = 3;
    public final static int CONNECTED = 4;
    public final static int END_ENGAGEMENT = 5;
    public final static int LOGIN_SUCCESS = 6;
    public final static int JOIN_CONFERENCE = 7;
    public final static int CONFERENCE_STARTED = 8;
    public final static int CONFERENCE_ENDED = 9;
    public final static int CONFERENCE_ERROR = 10;
    public final static int CAMERA_SWITCHED = 11;
    public final static int UPDATE_BUTTON_BAR = 12;
    public final static int REFRESH_VIDYO = 13;
    public final static int LOGIN_FAILED = 14;
    public final static int FORCED_LOGOUT = 15;
    public final static int PARTICIPANTS_CHANGED = 16;
    public final static int CONFIRM_CANCEL = 17;
    public final static int CONFIRM_END = 18;
    public final static int UPDATE_VIDEO_METRICS = 19;
    public final static int PICTURE_SAVED = 20;

    /**
     * Static, so every instance shares one handler. The handler constructor and setHandler both
     * overwrite it, and every callback below targets whichever handler was set last.
     */
    static Handler hdlr;
    // Tag used on log messages.
    private static String TAG = "MyApplication";

    /**
     * Read and written only through the accessor pair below; nothing else in this class acts on
     * it.
     */
    private boolean suppressNotifications = false;
    /**
     * Set from the result of Construct in initializeVideo and cleared by uninitializeVideo.
     */
    boolean vidyoInitialized = false;

    public MyApplication() {
        //Handler needs to be set by application.
    }

    /**
     * Assigns the shared static handler, so constructing another instance with a handler redirects
     * callbacks for all instances.
     */
    public MyApplication(Handler handler) {
        hdlr = handler;
    }

    /**
     * Call this before the native library fires any callback. Each callback does
     * Message.setTarget(hdlr), and sendToTarget needs that target.
     */
    public void setHandler(Handler handler) {
        hdlr = handler;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate runs, so that init and everything after it
        // can load classes from secondary dex files.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    /**
     * Order matters here. MemberAppData.init creates the singleton that getInstance returns, and
     * getInstance returns null before that call. The trackers are added before initializeTracking
     * so that they are in the collection when tracking starts.
     */
    protected void init() {
        MemberAppData.init();
        final MemberAppData memAppData = MemberAppData.getInstance();
        final EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
        eventTrackers.addEventTracker(new AdWordsTracker());
        eventTrackers.addEventTracker(new HasOffersTracker());
        eventTrackers.addEventTracker(new FacebookTracker());
        eventTrackers.addEventTracker(new FiksuTracker());
        eventTrackers.addEventTracker(new GoogleAnalyticsTracker());
        eventTrackers.initializeTracking(this);

        //
        // Initialize the FaceBook SDK
        FacebookSdk.sdkInitialize(this);
    }

    /**
     * A missing key yields the empty string, which MemberAppData.isFirstTimeUse treats as first
     * use.
     */
    public void setDeviceId() {
        SharedPreferences settings = this.getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
        String deviceId = settings.getString(Constants.MY_DEVICE_ID, "");
        MemberAppData.getInstance().setDeviceId(deviceId);
    }

    /**
     * Same pattern as setDeviceId: it loads the stored token into MemberAppData, or the empty
     * string if none is stored.
     */
    public void setDeviceToken() {
        SharedPreferences settings = this.getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
        String deviceToken = settings.getString(Constants.MY_DEVICE_TOKEN, "");
        MemberAppData.getInstance().setDeviceToken(deviceToken);
    }

    public void saveDeviceToken(String deviceToken) {
        SharedPreferences settings = this.getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
        // Save device token
        SharedPreferences.Editor ed = settings.edit();
        ed.putString(Constants.MY_DEVICE_TOKEN, deviceToken);
        // commit writes synchronously, so the token is stored before the in-memory copy is updated
        // below.
        ed.commit();

        MemberAppData.getInstance().setDeviceToken(deviceToken);
    }

    /**
     * Persists the key and mirrors it into MemberAppData. Storing
     * MemberAppData.LANGUAGE_SYSTEM_SETTINGS makes getLanguageKey(true) resolve the language from
     * the device locale.
     */
    public void saveLanguageKey(String languageKey) {
        SharedPreferences settings = this.getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
        // Save language
        SharedPreferences.Editor ed = settings.edit();
        ed.putString(Constants.LANGUAGE_KEY, languageKey);
        ed.commit();

        MemberAppData.getInstance().setLanguageKey(languageKey);
    }

    public void removeDeviceId() {
        SharedPreferences settings = this.getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
        // Delete device id
        SharedPreferences.Editor ed = settings.edit();
        ed.remove(Constants.MY_DEVICE_ID);
        ed.commit();
        // The in-memory id becomes null rather than empty; isFirstTimeUse reports true in both
        // cases.
        MemberAppData.getInstance().setDeviceId(null);
    }

    public void setSuppressNotifications(boolean suppressNotifications) {
        this.suppressNotifications = suppressNotifications;
    }

    public boolean isSuppressNotifications() {
        return suppressNotifications;
    }

    /**
     * Returns the result of Construct and also keeps it in vidyoInitialized. A directory lookup
     * that fails does not stop the attempt; the null path is passed to Construct instead.
     */
    public boolean initializeVideo(String caFile, Activity vidyoActivity) {
        //
        // Get the internal file directory for our application.
        //
        String fileDir;
        try {
            fileDir = getAndroidInternalMemDir();
        } catch (IOException e) {
            fileDir = null;
        }

        String cacheDir;
        try {
            cacheDir = getAndroidCacheDir();
        } catch (IOException e) {
            cacheDir = null;
        }

        String logDir;
        // The log directory is chosen in this order: the cache directory if it exists, then a
        // folder on external storage, then null. For example, a cache dir of /a/cache gives a
        // logDir of "/a/cache/" with a trailing slash.
        if (cacheDir != null) {
            logDir = cacheDir;
        } else {
            try {
                logDir = getAndroidSDcardMemDir();
            } catch (IOException e) {
                logDir = null;
            }
        }

        //
        // setup the Vidyo runtime instance
        //
        vidyoInitialized = Construct(
                caFile,
                logDir,
                fileDir,
                vidyoActivity
        ); // pass the activity for Android API

        if (!vidyoInitialized) {
            Log.e(TAG, "Vidyo library failed to initialize!");
        }

        // A false result means the native runtime was not set up; the log line above is the only
        // other trace of the failure.
        return vidyoInitialized;
    }

    /**
     * Releases the native runtime and clears the flag, so the flag matches the released state
     * until initializeVideo is called again.
     */
    public void uninitializeVideo() {
        //
        // uninitialize the Vidyo library
        Dispose();
        vidyoInitialized = false;
    }

    /************************************************************
     * Get the internal application directory that the app can
     * use to read/write data.
     *
     * @return String containing the path to the application
     * internal memory directory
     * @throws IOException if there is a failure getting the
     *                     directory.
     ************************************************************/
    private String getAndroidInternalMemDir()
            throws IOException {
        File filesDir = this.getFilesDir();
        String fileDir = null;
        if (filesDir != null) {
            // Appends a trailing slash, as the other directory helpers do. A null filesDir makes
            // the method return null.
            fileDir = filesDir.toString() + "/";
            Log.d(TAG, "file directory = " + fileDir);
        } else {
            Log.e(TAG, "Something went wrong, filesDir is null");
        }
        return fileDir;
    }

    /************************************************************
     * Get the cache directory we can use for temporary files,
     * but is not guaranteed to be there.
     *
     * @return String - Can be null
     * @throws IOException
     ************************************************************/
    private String getAndroidCacheDir()
            throws IOException {
        File cacheDir = this.getCacheDir();
        String fileDir = null;
        if (cacheDir != null) {
            // A null cacheDir leaves the result null, which tells initializeVideo to fall back to
            // external storage.
            fileDir = cacheDir.toString() + "/";
        }
        return fileDir;
    }

    /***********************************************************
     * Helper method to get the directory on the SD card where Android
     * Apps can store data.
     *
     * @return path of the VidyoMobile directory on external storage
     ***********************************************************/
    private String getAndroidSDcardMemDir()
            throws IOException {
        File sharedStorage = Environment.getExternalStorageDirectory();
        File appDir = new File(sharedStorage.getAbsolutePath() + "/" + "VidyoMobile");
        appDir.mkdirs(); // this may fail; the result is not checked

        return appDir.toString() + "/";
    }

    /************************************************************
     * Native calls area
     ************************************************************/

    /**
     * Notify the JNI layer of the changes in the orientation.
     ***/
    public native void SetOrientation(int rotation);

    public native void SetSelfViewLoopbackPolicy(int appVisibility);

    public native void Resize(int width, int height);

    public native void Render();

    public native void RenderRelease();

    public native void TouchEvent(int type, int X, int Y, int id);

    /**
     * Called by initializeVideo with directory paths that may be null; its boolean result becomes
     * vidyoInitialized.
     */
    public native boolean Construct(String caCertFile, String fileLogDirectoryname, String filesDir, Activity appContext);

    /**
     * Called by uninitializeVideo, which then clears vidyoInitialized.
     */
    public native void Dispose();

    public native void Login(String userName, String password, String tenantID);

    public native void Logout();

    public native void LeaveConference();

    public native void StartConferenceMedia();

    public native void ToggleMicrophone();

    public native void ToggleSpeaker();

    public native void SetPreviewModeON(boolean setPreviewFlag);

    public native void MuteCamera(boolean mute);

    public native boolean IsMicrophoneMuted();

    public native boolean IsSpeakerMuted();

    public native boolean IsCameraMuted();

    public native void ToggleCamera();

    public native String[] GetParticipantIds();

    public native String[] GetParticipantNames();

    public native int GetParticipantCount();

    public native void SetParticipantLimits(int participantLimit);

    public native int GetDockCount();

    public native void SetLimitedBandwidth(boolean bandWidth);

    public native void SetEchoCancellation(boolean echoCancellation);

    public native void SetAllowLetterBoxVideoScaling(boolean setAllowLetterBoxScaling);

    public native void SetSpeakerVolume(int volume);

    public native void SetCameraDevice(int device);

    public native int[] GetAlarms();

    public native void EnableAllVideoStreams();

    public native void DisableAllVideoStreams();

    public native void ToggleParticipantDock();

    public native int SendVideoFrame(byte[] image, String imageformat, int width, int height, int frame, boolean flipped);

    public native int SendAudioFrame(byte[] data, int sampleRate, int numberOfFrames, int bitsPerSample, int timeStamp);

    public native int GetAudioFrame(byte[] data, int context, int sampleRate, int numberOfFrames, int bitsPerSample);

    public native void HideToolBar(boolean showPrompt);

    /***********************************************************
     *  Callbacks area
     ***********************************************************/

    /**
     * Following methods are callbacks from the Vidyo client library;
     * each forwards the event to the handler.
     **/
    public void cameraSwitchCallback(String message) {
        // Message.obtain takes a Message from the pool. This is the only callback that carries a
        // payload, the string in msg.obj.
        Message msg = Message.obtain();
        msg.obj = message;
        msg.setTarget(hdlr);
        msg.what = CAMERA_SWITCHED;
        msg.sendToTarget();
    }

    /**
     * Like the callbacks below, it posts a message with only what set. The handler processes it on
     * the handler's own looper thread, not on the thread the native library called from.
     */
    public void updateButtonBarCallback() {
        Log.d(TAG, "Update button bar");
        Message msg = Message.obtain();
        msg.setTarget(hdlr);
        msg.what = UPDATE_BUTTON_BAR;
        msg.sendToTarget();
    }

    public void callEndedCallback() {
        Log.d(TAG, "Call ended received!");
        Message msg = Message.obtain();
        msg.setTarget(hdlr);
        msg.what = CONFERENCE_ENDED;
        msg.sendToTarget();
    }

    public void callStartedCallback() {
        Log.d(TAG, "Call started received!");
        Message msg = Message.obtain();
        msg.setTarget(hdlr);
        msg.what = CONFERENCE_STARTED;
        msg.sendToTarget();
    }

    public void loginSuccessfulCallback() {
        Log.d(TAG, "Login Successful received!");
        Message msg = Message.obtain();
        msg.setTarget(hdlr);
        msg.what = LOGIN_SUCCESS;
        msg.sendToTarget();
    }

    /**
     * Only logs; unlike the other callbacks, it posts nothing to the handler.
     */
    public void logoutSuccessfulCallback() {
        Log.d(TAG, "Logout Successful received!");
    }

    public void loginFailedCallback() {
        Log.d(TAG, "Login Failed received!");
        Message msg = Message.obtain();
        msg.setTarget(hdlr);
        msg.what = LOGIN_FAILED;
        msg.sendToTarget();
    }

    public void forcedLogoutCallback() {
        Log.d(TAG, "forced logout received!");
        Message msg = Message.obtain();
        msg.setTarget(hdlr);
        msg.what = FORCED_LOGOUT;
        msg.sendToTarget();
    }

    public void participantsChangedCallback() {
        Log.d(TAG, "Participants Changed received!");
        Message msg = Message.obtain();
        msg.setTarget(hdlr);
        msg.what = PARTICIPANTS_CHANGED;
        msg.sendToTarget();
    }

    /***********************************************************
     Load the Vidyo JNI libraries and load the symbols.
     ***********************************************************/
    static {
        // Runs once when the class is loaded, so both libraries are present before any native
        // method can be called. They load in the order listed.
        System.loadLibrary("VidyoClientApp");
        System.loadLibrary("ndkVideoClient");
    }
}

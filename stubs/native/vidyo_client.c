/*
 * Stand-in for the Vidyo client native library (libVidyoClientApp.so / libndkVideoClient.so):
 * exports every native method of MyApplication, sends and shows nothing, and answers with the
 * callbacks the video console waits for.
 *
 * The console's flow as its code reads it: Login -> loginSuccessfulCallback (LOGIN_SUCCESS), then
 * the console fetches the account and joins the room over REST, and the client library announces
 * the conference with callStartedCallback (CONFERENCE_STARTED); only on that message does the
 * console call StartConferenceMedia, so the start cannot come from that call. There is no Vidyo
 * server here to hear the REST join, and between the login and the join answer the console makes
 * no native call but a further Login, so Login announces the conference itself right after the
 * login success, once per conference (LeaveConference, Logout and Dispose end it). The console
 * handles the two messages in that order: the login success starts the REST join, the start sets
 * up the media; its join answer marks the conference active again either way.
 *
 * Callbacks go to the application object kept by Construct, on the calling thread with the
 * JNIEnv of the call; MyApplication posts them to its handler. Before Construct and after Dispose
 * the library is not running and calls nothing back.
 */
#include <jni.h>

#define JNI_NAME(name) Java_com_taldavo_android_member_application_MyApplication_##name

static jobject app;
static jboolean in_conference;
static jboolean microphone_muted;
static jboolean speaker_muted;
static jboolean camera_muted;

static void call_back(JNIEnv *env, const char *name)
{
    jclass cls;
    jmethodID method;

    /* An exception thrown by an earlier callback stays pending and reaches the caller. */
    if (app == NULL || (*env)->ExceptionCheck(env)) {
        return;
    }
    cls = (*env)->GetObjectClass(env, app);
    method = (*env)->GetMethodID(env, cls, name, "()V");
    (*env)->DeleteLocalRef(env, cls);
    if (method != NULL) {
        (*env)->CallVoidMethod(env, app, method);
    }
}

JNIEXPORT void JNICALL JNI_NAME(SetOrientation)(JNIEnv *env, jobject thiz, jint rotation) {}
JNIEXPORT void JNICALL JNI_NAME(SetSelfViewLoopbackPolicy)(JNIEnv *env, jobject thiz, jint appVisibility) {}
JNIEXPORT void JNICALL JNI_NAME(Resize)(JNIEnv *env, jobject thiz, jint width, jint height) {}
JNIEXPORT void JNICALL JNI_NAME(Render)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL JNI_NAME(RenderRelease)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL JNI_NAME(TouchEvent)(JNIEnv *env, jobject thiz, jint type, jint x, jint y, jint id) {}

JNIEXPORT jboolean JNICALL JNI_NAME(Construct)(JNIEnv *env, jobject thiz, jstring caCertFile,
        jstring fileLogDirectoryname, jstring filesDir, jobject appContext)
{
    if (app != NULL) {
        (*env)->DeleteGlobalRef(env, app);
    }
    app = (*env)->NewGlobalRef(env, thiz);
    in_conference = JNI_FALSE;
    microphone_muted = JNI_FALSE;
    speaker_muted = JNI_FALSE;
    camera_muted = JNI_FALSE;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_NAME(Dispose)(JNIEnv *env, jobject thiz)
{
    if (app != NULL) {
        (*env)->DeleteGlobalRef(env, app);
        app = NULL;
    }
    in_conference = JNI_FALSE;
}

JNIEXPORT void JNICALL JNI_NAME(Login)(JNIEnv *env, jobject thiz, jstring userName, jstring password,
        jstring tenantID)
{
    call_back(env, "loginSuccessfulCallback");
    if (!in_conference && app != NULL) {
        in_conference = JNI_TRUE;
        call_back(env, "callStartedCallback");
    }
}

JNIEXPORT void JNICALL JNI_NAME(Logout)(JNIEnv *env, jobject thiz)
{
    in_conference = JNI_FALSE;
    call_back(env, "logoutSuccessfulCallback");
}

JNIEXPORT void JNICALL JNI_NAME(LeaveConference)(JNIEnv *env, jobject thiz)
{
    in_conference = JNI_FALSE;
    call_back(env, "callEndedCallback");
}

/* With the media running, the tool bar's states (microphone, speaker, camera, dock) are live. */
JNIEXPORT void JNICALL JNI_NAME(StartConferenceMedia)(JNIEnv *env, jobject thiz)
{
    call_back(env, "updateButtonBarCallback");
}

JNIEXPORT void JNICALL JNI_NAME(ToggleMicrophone)(JNIEnv *env, jobject thiz)
{
    microphone_muted = !microphone_muted;
    call_back(env, "updateButtonBarCallback");
}

JNIEXPORT void JNICALL JNI_NAME(ToggleSpeaker)(JNIEnv *env, jobject thiz)
{
    speaker_muted = !speaker_muted;
    call_back(env, "updateButtonBarCallback");
}

JNIEXPORT void JNICALL JNI_NAME(SetPreviewModeON)(JNIEnv *env, jobject thiz, jboolean setPreviewFlag) {}

JNIEXPORT void JNICALL JNI_NAME(MuteCamera)(JNIEnv *env, jobject thiz, jboolean mute)
{
    camera_muted = mute ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(IsMicrophoneMuted)(JNIEnv *env, jobject thiz) { return microphone_muted; }
JNIEXPORT jboolean JNICALL JNI_NAME(IsSpeakerMuted)(JNIEnv *env, jobject thiz) { return speaker_muted; }
JNIEXPORT jboolean JNICALL JNI_NAME(IsCameraMuted)(JNIEnv *env, jobject thiz) { return camera_muted; }

JNIEXPORT void JNICALL JNI_NAME(ToggleCamera)(JNIEnv *env, jobject thiz)
{
    camera_muted = !camera_muted;
    call_back(env, "updateButtonBarCallback");
}

static jobjectArray empty_strings(JNIEnv *env)
{
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jobjectArray result = (*env)->NewObjectArray(env, 0, string_class, NULL);
    (*env)->DeleteLocalRef(env, string_class);
    return result;
}

JNIEXPORT jobjectArray JNICALL JNI_NAME(GetParticipantIds)(JNIEnv *env, jobject thiz) { return empty_strings(env); }
JNIEXPORT jobjectArray JNICALL JNI_NAME(GetParticipantNames)(JNIEnv *env, jobject thiz) { return empty_strings(env); }
JNIEXPORT jint JNICALL JNI_NAME(GetParticipantCount)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT void JNICALL JNI_NAME(SetParticipantLimits)(JNIEnv *env, jobject thiz, jint participantLimit) {}
/* The dock holds the self view while in a conference. */
JNIEXPORT jint JNICALL JNI_NAME(GetDockCount)(JNIEnv *env, jobject thiz) { return in_conference ? 1 : 0; }
JNIEXPORT void JNICALL JNI_NAME(SetLimitedBandwidth)(JNIEnv *env, jobject thiz, jboolean bandWidth) {}
JNIEXPORT void JNICALL JNI_NAME(SetEchoCancellation)(JNIEnv *env, jobject thiz, jboolean echoCancellation) {}
JNIEXPORT void JNICALL JNI_NAME(SetAllowLetterBoxVideoScaling)(JNIEnv *env, jobject thiz, jboolean allow) {}
JNIEXPORT void JNICALL JNI_NAME(SetSpeakerVolume)(JNIEnv *env, jobject thiz, jint volume) {}
JNIEXPORT void JNICALL JNI_NAME(SetCameraDevice)(JNIEnv *env, jobject thiz, jint device) {}
JNIEXPORT jintArray JNICALL JNI_NAME(GetAlarms)(JNIEnv *env, jobject thiz) { return (*env)->NewIntArray(env, 0); }
JNIEXPORT void JNICALL JNI_NAME(EnableAllVideoStreams)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL JNI_NAME(DisableAllVideoStreams)(JNIEnv *env, jobject thiz) {}
/* Shows or hides the dock (nothing is drawn here); the tool bar is told, as after each toggle. */
JNIEXPORT void JNICALL JNI_NAME(ToggleParticipantDock)(JNIEnv *env, jobject thiz)
{
    call_back(env, "updateButtonBarCallback");
}

JNIEXPORT jint JNICALL JNI_NAME(SendVideoFrame)(JNIEnv *env, jobject thiz, jbyteArray image, jstring imageformat,
        jint width, jint height, jint frame, jboolean flipped) { return 0; }
JNIEXPORT jint JNICALL JNI_NAME(SendAudioFrame)(JNIEnv *env, jobject thiz, jbyteArray data, jint sampleRate,
        jint numberOfFrames, jint bitsPerSample, jint timeStamp) { return 0; }
JNIEXPORT jint JNICALL JNI_NAME(GetAudioFrame)(JNIEnv *env, jobject thiz, jbyteArray data, jint context,
        jint sampleRate, jint numberOfFrames, jint bitsPerSample) { return 0; }

JNIEXPORT void JNICALL JNI_NAME(HideToolBar)(JNIEnv *env, jobject thiz, jboolean showPrompt) {}

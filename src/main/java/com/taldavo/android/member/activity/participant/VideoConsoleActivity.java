/*
 * Runs one video visit screen. onCreate reads the participant passed in makeIntent, starts a
 * polling fragment for that invite, gives the application object a handler and prepares the render
 * view. onResume then lays out the controls and requests a login. Asynchronous results reach the
 * activity through two paths. Responder-fragment callbacks report account status, room joins and
 * participant updates. MessageHandler messages from the application object drive the chain: log
 * in, fetch account status, join the room, start media, and end or report an error. Shared boolean
 * flags and two retry counters keep that chain from issuing duplicate requests and bound its
 * retries.
 */
package com.taldavo.android.member.activity.participant;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.VidyoInfo;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.entities.vidyoEngagement.VidyoResponse;
import com.taldavo.android.member.fragment.GetVideoParticipantPollingResponderFragment;
import com.taldavo.android.member.fragment.PutVideoParticipantResponderFragment;
import com.taldavo.android.member.fragment.VidyoJoinConferenceResponderFragment;
import com.taldavo.android.member.fragment.VidyoMyAccountResponderFragment;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.vidyo.LmiDeviceManager.LmiDeviceManagerView;
import com.vidyo.LmiDeviceManager.LmiVideoCapturer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;

/**
 * Serves as the render-view callback, accelerometer listener and listener for four responder
 * fragments. Each interface method forwards to the application object or feeds the join chain.
 */
public class VideoConsoleActivity extends BaseApplicationFragmentActivity
    implements LmiDeviceManagerView.Callback, SensorEventListener, GetVideoParticipantPollingResponderFragment.OnVideoParticipantPollingListener,
    PutVideoParticipantResponderFragment.OnVideoParticipantUpdatedListener,
    VidyoMyAccountResponderFragment.OnVidyoMyAccountUpdatedListener,
    VidyoJoinConferenceResponderFragment.OnVidyoJoinConferenceUpdatedListener {

  // fields
  private static final long ENTRY_VIBRATE_LENGTH = 300;
  protected static final String LOG_TAG = VideoConsoleActivity.class.getName();
  private static final String GET_VIDEO_PARTICIPANT_POLLING_RESPONDER_TAG = "GetVideoParticipantPollingResponder";
  private static final String PUT_VIDEO_PARTICIPANT_RESPONDER_TAG = "PutVideoParticipantResponder";
  private static final String VIDYO_MY_ACCOUNT_RESPONDER_TAG = "VidyoMyAccountResponderTag";
  private static final String VIDYO_JOIN_CONFERENCE_RESPONDER_TAG = "VidyoJoinConferenceResponderTag";
  private static final String MEMBER_STATUS_ONLINE = "Online";
  /**
   * Static and replaced on every onCreate before being handed to the application object. Because
   * it is built on the main thread, the messages it receives are handled there.
   */
  static Handler message_handler;
  /**
   * Set in onCreate from getApplication(); every lifecycle and conference step below calls through
   * it.
   */
  static MyApplication app;
  private static final String VIDEO_PARTICIPANT = "videoParticipant";
  private static final int MAX_VIDYO_LOGIN_ATTEMPTS = 5;
  private static final int MAX_VIDYO_RETRY_ATTEMPTS = 5;
  private AudioManager audioManager;
  private LmiDeviceManagerView bcView;
  ImageView cameraToggleBtn;
  ImageView dockToggleBtn;
  Dialog errorDialog;
  Button exitBtn;
  ImageView micToggleBtn;
  Ringtone entryAlert;
  Vibrator entryVibrator;
  private int currentRotation;
  /**
   * Codes passed to SetOrientation by rotateScreen. Right is 3 and left is 2, so ROTATION_90 sends
   * 3.
   */
  final int ORIENTATION_UP = 0;
  final int ORIENTATION_DOWN = 1;
  final int ORIENTATION_LEFT = 2;
  final int ORIENTATION_RIGHT = 3;
  private boolean sensorListenerStarted = false;
  private boolean audioReceiverRegistered = false;
  private boolean blockingCallReceiverRegistered = false;
  /**
   * Set true in startVisit as soon as the login is requested, not when it succeeds. Cleared only
   * by stopDevices; refreshVideo reads it to decide whether to log out first.
   */
  private boolean loginStatus = false;
  private boolean loggingInToVidyo = false;
  /**
   * Keeps onResume from calling startVisit a second time, which would add bcView to the layout
   * again.
   */
  private boolean visitStarted = false;
  /**
   * Set by a successful join and by conferenceStarted, cleared by gotoConferenceEnded. It selects
   * between leaving a conference and logging out directly, and between a background refresh and a
   * first start.
   */
  private boolean conferenceActive = false;
  private boolean joiningConference = false;
  private boolean participantConnected = false;
  /**
   * The message handed to the ended screen. exitNow switches it to the "left" text before leaving
   * an active conference, so the later end message shows that text.
   */
  private int exitMessage = R.string.video_conference_ended_message;
  /**
   * While true, a conference end makes conferenceEnded rejoin instead of closing the screen.
   * Cleared on join success, conference error and forced logout.
   */
  private boolean refreshVideo = false;
  private boolean engagementEnding = false;
  private VidyoInfo vidyoInfo;
  private String videoInviteId;
  /**
   * Failed logins since the last success. joinConference gives up once it exceeds
   * MAX_VIDYO_LOGIN_ATTEMPTS, so the sixth failure (6 > 5) reports an error.
   */
  private int vidyoLoginCount;
  /**
   * Failed account lookups and room joins since the last success or refresh. Checked with the same
   * "greater than 5" rule, so up to six attempts run.
   */
  private int vidyoRetryCount;
  /**
   * The last account status. Null means joinConference must fetch it again before deciding between
   * logging in and joining the room.
   */
  private VidyoResponse vidyoResponse;
  View refreshVideoBtn;
  ImageView speakerToggleBtn;
  private SensorManager sensorManager;
  /**
   * BroadcastReceiver that switches the speakerphone on or off when a headset is unplugged or plugged in.
   */
  private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
        audioManager.setMicrophoneMute(false);
        // Extra "state" is 0 when the headset is removed, which turns the speakerphone on. Any
        // other value means a headset is present, so audio goes to it. The microphone is unmuted
        // on every plug event.
        int state = intent.getIntExtra("state", 0);
        if (state == 0) {
          audioManager.setSpeakerphoneOn(true);
        }
        else {
          audioManager.setSpeakerphoneOn(false);
        }
      }
    }
  };
  /**
   * Receiver event to ignore incoming calls while on a video visit
   */
  private BroadcastReceiver blockingCallReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        String action = intent.getAction();
        if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
          String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
          if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            LogUtil.d(LOG_TAG, "Incoming Phone Call Ignored: " + phoneNumber);

            // Looks up getITelephony on the telephony manager's runtime class by reflection and
            // calls endCall on the object it returns. Any failure along the way, including a
            // missing method, is caught below and only logged.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            Class telephonyClass = Class.forName(tm.getClass().getName());
            Method method = telephonyClass.getDeclaredMethod("getITelephony");

            method.setAccessible(true);
            Object telephonyService = method.invoke(tm);

            telephonyClass = Class.forName(telephonyService.getClass().getName());
            method = telephonyClass.getDeclaredMethod("endCall");

            method.invoke(telephonyService);
          }
        }
      }
      catch (Exception e) {
        LogUtil.d(LOG_TAG, "An error occurred: " + e.getMessage());
      }
    }
  };

  /**
   * onCreate reads the participant back under the same key and uses it at once, so callers must
   * pass a non-null participant.
   */
  public static Intent makeIntent(Context context, VideoParticipant videoParticipant) {
    Intent i = new Intent(context, VideoConsoleActivity.class);
    i.putExtra(VIDEO_PARTICIPANT, videoParticipant);
    return i;
  }

  /*
   * (non-Javadoc)
   * @see com.taldavo.android.member.activity.BaseApplicationFragmentActivity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtil.i(LOG_TAG, "VideoVisit Created");
    setContentView(R.layout.video_conference_console);

    // get intent extras
    final VideoParticipant videoParticipant = getIntent().getParcelableExtra(VIDEO_PARTICIPANT);
    // The encrypted invite id keys both the polling request and the later participant-connected
    // update.
    videoInviteId = videoParticipant.getId().getEncryptedId();
    vidyoInfo = videoParticipant.getVidyoInfo();

    Application appIn = getApplication();
    if (appIn instanceof MyApplication) {
      app = (MyApplication) appIn;
    }
    else {
      app = null;
    }

    // Adds the polling fragment only on first creation. After recreation the fragment manager
    // restores the one already added, so adding again would run two pollers under one tag.
    if (savedInstanceState == null) {
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();

      GetVideoParticipantPollingResponderFragment responder = GetVideoParticipantPollingResponderFragment.newInstance(videoInviteId);
      ft.add(responder, GET_VIDEO_PARTICIPANT_POLLING_RESPONDER_TAG);
      ft.commit();
    }

    // setup the handler
    message_handler = new MessageHandler(this);
    // From here on the application object can post login, conference and button-state messages to
    // this activity.
    app.setHandler(message_handler);

    // Need handles to window manager and display.
    Display display = getWindowManager().getDefaultDisplay();
    // Baseline for onSensorChanged, which calls rotateScreen only when the display rotation
    // differs from this value.
    currentRotation = display.getRotation();

    // May be null when no default notification sound exists; startVisit checks for that before
    // playing.
    entryAlert = buildRingtone();
    entryVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

    // Must run before onResume, because startVisit adds the bcView created here to the layout.
    setupVideo();

  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onPause()
   */
  @Override
  protected void onPause() {
    LogUtil.d(LOG_TAG, "onPause called");
    super.onPause();
    if (bcView != null) {
      bcView.onPause();
    }

    // Pausing capture and disabling streams here is undone in onResume, but only when
    // conferenceActive is true.
    LmiVideoCapturer.onActivityPause();
    app.DisableAllVideoStreams();
    LogUtil.d(LOG_TAG, "onPause End");
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onResume()
   */
  @Override
  public void onResume() {
    LogUtil.d(LOG_TAG, "onResume called");
    super.onResume();

    // Register for Android sensor events.
    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

    // Accelerometer events serve only as a trigger to re-read the display rotation. The returned
    // flag records whether registration worked, so onStop unregisters only then.
    Sensor gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    sensorListenerStarted = sensorManager.registerListener(this, gSensor, SensorManager.SENSOR_DELAY_NORMAL);

    // onStop uses this flag to unregister the receiver, reset the audio mode and drop the audio
    // manager.
    audioReceiverRegistered = true;
    registerReceiver(audioReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    // Registered once and removed only in stopDevices (from onDestroy), so calls are ended even
    // while the screen is stopped.
    if (!blockingCallReceiverRegistered) {
      registerReceiver(blockingCallReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
      blockingCallReceiverRegistered = true;
    }

    // the capture paused in onPause goes on
    LmiVideoCapturer.onActivityResume();

    // conferenceActive means the activity is returning from the background. Streams are re-enabled
    // and the video refreshed. Otherwise the visit starts unless it already has (a pause before the
    // conference is up), since startVisit adds bcView to the layout.
    if (conferenceActive) {
      LogUtil.d(LOG_TAG, "refreshing video from background mode");
      app.EnableAllVideoStreams();
      bcView.onResume();
      refreshVideo();
    }
    else if (!visitStarted) {
      startVisit();
    }

  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onStart()
   */
  @Override
  public void onStart() {
    super.onStart();
    // Paired with the reset in onStop, so notifications are held back only while this screen is
    // visible.
    app.setSuppressNotifications(true);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onStop()
   */
  @Override
  public void onStop() {
    super.onStop();
    LogUtil.d(LOG_TAG, "onStop called");

    // Guarded by flags, so a stop after a failed registration does nothing. Both are registered
    // again on the next onResume.
    if (sensorListenerStarted) {
      sensorManager.unregisterListener(this);
      sensorListenerStarted = false;
    }

    if (audioReceiverRegistered) {
      unregisterReceiver(audioReceiver);
      audioReceiverRegistered = false;
      // Returns the device to normal audio mode; setupAudioForVisit sets communication mode again
      // and refetches the manager when it is null.
      audioManager.setMode(AudioManager.MODE_NORMAL);
      audioManager = null;
    }
    app.setSuppressNotifications(false);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onDestroy()
   */
  @Override
  protected void onDestroy() {
    // Removes the call receiver before the video layer is uninitialized. Reached after
    // gotoConferenceEnded calls finish().
    stopDevices();
    app.uninitializeVideo();
    super.onDestroy();
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The first back press never reaches the superclass, which would otherwise close the screen,
    // so leaving goes through the exit button and its confirmation. Repeated key events still go
    // to super.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
      // Back key overridden
      LogUtil.d(LOG_TAG, "onKeyDown Called");
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }

  private void stopDevices() {
    LogUtil.i(LOG_TAG, "Stopping devices");
    // Clearing loginStatus means a later startVisit would request a fresh login.
    loginStatus = false;
    if (blockingCallReceiverRegistered) {
      unregisterReceiver(blockingCallReceiver);
      blockingCallReceiverRegistered = false;
    }
  }

  @SuppressLint("NewApi")
  private Ringtone buildRingtone() {
    Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), defaultRingtoneUri);
    if (ringtone != null) {
      // On Lollipop and later the tone is tagged with alarm usage; older versions get the alarm
      // stream directly. Either way it plays as an alarm rather than a notification.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      }
      else {
        ringtone.setStreamType(AudioManager.STREAM_ALARM);
      }
    }
    return ringtone;
  }

  /**
   * Restarts the connection: shows a loading message, clears the retry state, leaves the
   * conference and logs out when needed, then logs in again. The login result arrives as a handler
   * message and re-enters joinConference. Because vidyoResponse is cleared, the account status is
   * fetched again first.
   */
  private void refreshVideo() {
    LogUtil.d(LOG_TAG, "Refresh Video button pushed");
    TextView visitMessageText = (TextView) findViewById(R.id.visit_message_text);
    if (visitMessageText != null) {
      visitMessageText.setText(R.string.video_conference_refresh_video_loading);
    }
    View visitMessageContent = findViewById(R.id.visit_message_content);
    if (visitMessageContent != null) {
      visitMessageContent.setVisibility(View.VISIBLE);
    }

    vidyoResponse = null;
    vidyoRetryCount = 0;
    // Stays disabled until onVidyoJoinConferenceUpdated or conferenceError turns it back on, so
    // repeated taps cannot stack refreshes.
    refreshVideoBtn.setEnabled(false);
    // Leaving the conference produces an end message. With this flag set, conferenceEnded rejoins
    // instead of closing the screen.
    refreshVideo = true;
    joiningConference = false;

    if (conferenceActive) {
      app.LeaveConference();
    }
    if (loginStatus) {
      app.Logout();
    }
    app.Login(vidyoInfo.getVidyoHost(), vidyoInfo.getVidyoUsername(), vidyoInfo.getVidyoPassword());
  }

  private void setupVideo() {
    LogUtil.d(LOG_TAG, "setting up video");

    // Passing this activity as the callback routes render, resize, release and touch events to the
    // LmiDeviceManagerView methods below.
    bcView = new LmiDeviceManagerView(this, this);

    // The path is null when the copy fails, and initializeVideo is called with that null.
    String caFileName = writeCaCertificates();
    app.initializeVideo(caFileName, this);
  }

  private String writeCaCertificates() {
    String caCertPath = null;
    InputStream caCertStream = null;
    FileOutputStream caCertFile = null;
    try {
      // Copies the bundled certificate bundle to ca-certificates.crt in the internal directory,
      // replacing any earlier copy. The early return inside leaves caCertPath null.
      caCertStream = getResources().openRawResource(R.raw.ca_certificates);
      File caCertDirectory;
      try {
        String pathDir = Utils.getAndroidInternalMemDir(this);
        caCertDirectory = new File(pathDir);
      }
      catch (Exception e) {
        LogUtil.e(LOG_TAG, "Something went wrong getting the pathDir");
        return caCertPath;
      }
      File caFile = new File(caCertDirectory, "ca-certificates.crt");
      caCertFile = new FileOutputStream(caFile);

      // get inputstream and write to file
      byte[] buf = new byte[1024];
      int len;

      // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the resource.
      while ((len = caCertStream.read(buf)) != -1) {
        caCertFile.write(buf, 0, len);
      }
      caCertStream.close();
      caCertFile.close();

      caCertPath = caFile.getPath();
    }
    catch (Exception e) {
      // on failure no certificate path is returned
    }
    finally {
      // closes what a failure or the early return left open (a second close does nothing)
      try {
        if (caCertStream != null) {
          caCertStream.close();
        }
        if (caCertFile != null) {
          caCertFile.close();
        }
      }
      catch (IOException e) {
        LogUtil.e(LOG_TAG, "Could not close the certificate streams");
      }
    }

    return caCertPath;
  }

  private void startVisit() {
    // instantiate required ui components etc

    LogUtil.d(LOG_TAG, "starting visit");

    FrameLayout layout = (FrameLayout) findViewById(R.id.video_conference_content);
    // Index 0 puts the video view beneath the other children of the layout, so the controls are
    // drawn over it.
    layout.addView(bcView, 0);

    exitBtn = (Button) findViewById(R.id.button_exit);
    exitBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        LogUtil.d(LOG_TAG, "clicked exit button");
        exitVisit();
      }
    });

    refreshVideoBtn = findViewById(R.id.button_refresh_video);
    refreshVideoBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        LogUtil.d(LOG_TAG, "clicked refresh button");
        refreshVideo();
      }
    });

    dockToggleBtn = (ImageView) findViewById(R.id.button_toggle_dock);
    dockToggleBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        LogUtil.d(LOG_TAG, "clicked toggle dock");
        app.ToggleParticipantDock();
      }
    });

    micToggleBtn = (ImageView) findViewById(R.id.button_toggle_mic);
    micToggleBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        LogUtil.d(LOG_TAG, "clicked toggle mic");
        // Each toggle disables its button until updateButtonBar re-enables it and redraws its icon
        // from the resulting mute state.
        micToggleBtn.setEnabled(false);
        app.ToggleMicrophone();
      }
    });

    speakerToggleBtn = (ImageView) findViewById(R.id.button_toggle_speaker);
    speakerToggleBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        LogUtil.d(LOG_TAG, "clicked toggle speaker");
        speakerToggleBtn.setEnabled(false);
        app.ToggleSpeaker();
      }
    });

    cameraToggleBtn = (ImageView) findViewById(R.id.button_toggle_camera);
    cameraToggleBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        LogUtil.d(LOG_TAG, "clicked toggle camera");
        cameraToggleBtn.setEnabled(false);
        app.ToggleCamera();
      }
    });

    setupAudioForVisit();

    // play alert and vibrate
    if (entryAlert != null) {
      entryAlert.play();
    }
    if (entryVibrator != null) {
      entryVibrator.vibrate(ENTRY_VIBRATE_LENGTH);
    }

    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    Sensor gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    sensorListenerStarted = sensorManager.registerListener(this, gSensor, SensorManager.SENSOR_DELAY_NORMAL);

    // Log in to Vidyo unless already logged in
    if (!loginStatus) {
      // Without Wi-Fi the limited-bandwidth setting is turned on; with Wi-Fi it is turned off.
      if (!Utils.isWifiConnected(this)) {
        LogUtil.d(LOG_TAG, "Setting Limited Bandwidth");
        app.SetLimitedBandwidth(true);
      }
      else {
        LogUtil.d(LOG_TAG, "Setting Vidyo Config to BEST_QUALITY");
        app.SetLimitedBandwidth(false);
      }
      app.HideToolBar(true);
      app.Login(vidyoInfo.getVidyoHost(), vidyoInfo.getVidyoUsername(), vidyoInfo.getVidyoPassword());
      // Set before any result arrives. The outcome comes back later as a login success or failure
      // message handled by MessageHandler.
      loginStatus = true;
    }

    visitStarted = true;
  }

  private void exitVisit() {
    LogUtil.d(LOG_TAG, "clicked exitVisit button, showing dialog");
    CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
    params.buildTwoButtonDialog(getString(R.string.video_conference_leave_confirm), R.string.video_conference_leave, R.string.misc_cancel, false);
    CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
      @Override
      public void onPositiveClick(int dialogID) {
        LogUtil.d(LOG_TAG, "clicked exit from exitvisit dialog - exiting");
        exitNow();
      }

      @Override
      public void onNegativeClick(int dialogID) {
        LogUtil.d(LOG_TAG, "clicked cancel from exitvisit dialog - not exiting");
      }
    };

    // Only the positive button ends the visit; cancel just logs and leaves the visit running.
    CustomAlertDialogFragment.showDialog(this, "exit_visit", params, listener);
  }

  private void exitNow() {
    LogUtil.d(LOG_TAG, "ending now!");
    // An active conference is left first, and its end message later reaches conferenceEnded, which
    // logs out and opens the ended screen with exitMessage. Otherwise the screen closes at once.
    if (conferenceActive) {
      LogUtil.d(LOG_TAG, "conference still active, leaving it");
      exitMessage = R.string.video_conference_left_message;
      app.LeaveConference();
    }
    else {
      app.Logout();
      gotoConferenceEnded(R.string.video_conference_left_message);
    }
  }

  @Override
  public void LmiDeviceManagerViewRender() {
    // Render required to refresh view.
    app.Render();
  }

  @Override
  public void LmiDeviceManagerViewResize(int width, int height) {
    app.Resize(width, height);
  }

  @Override
  public void LmiDeviceManagerViewRenderRelease() {
    // After the render surface is released, resizeVideo pushes the current view size and rotation
    // back to the video layer.
    app.RenderRelease();
    resizeVideo();
  }

  @Override
  public void LmiDeviceManagerViewTouchEvent(int touchtype, int action, int x, int y) {
    app.TouchEvent(touchtype, action, x, y);
  }

  /*
   * (non-Javadoc)
   * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
   */
  @Override
  public void onSensorChanged(SensorEvent event) {
    // Runs on every accelerometer event, but forwards only real rotation changes, such as 0 to 1
    // when the device turns a quarter.
    Display display = getWindowManager().getDefaultDisplay();
    int rotation = display.getRotation();
    if (rotation != currentRotation) {
      rotateScreen(rotation);
    }
  }

  /*
   * (non-Javadoc)
   * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
   */
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // Do nothing
  }

  private void rotateScreen(int rotation) {
    // A value outside the four Surface constants sends nothing, yet still becomes currentRotation
    // below.
    switch (rotation) {
      case Surface.ROTATION_0:
        // orientation is up
        LogUtil.d(LOG_TAG, "Set orientation to up");
        app.SetOrientation(ORIENTATION_UP);
        break;
      case Surface.ROTATION_90:
        // orientation is right
        LogUtil.d(LOG_TAG, "Set orientation to right");
        app.SetOrientation(ORIENTATION_RIGHT);
        break;
      case Surface.ROTATION_180:
        // orientation is down
        LogUtil.d(LOG_TAG, "Set orientation to down");
        app.SetOrientation(ORIENTATION_DOWN);
        break;
      case Surface.ROTATION_270:
        // orientation is left
        LogUtil.d(LOG_TAG, "Set orientation to left");
        app.SetOrientation(ORIENTATION_LEFT);
        break;
    }

    // Recorded so the next sensor event does not send the same orientation again.
    currentRotation = rotation;
  }

  /**
   * Re-enables each toggle and picks its icon from the current mute state. The dock button is
   * enabled only when GetDockCount returns more than 0.
   */
  private void updateButtonBar() {
    micToggleBtn.setEnabled(true);
    if (app.IsMicrophoneMuted()) {
      micToggleBtn.setImageResource(R.drawable.ic_engagement_mic_muted);
    }
    else {
      micToggleBtn.setImageResource(R.drawable.ic_engagement_mic_default);
    }

    speakerToggleBtn.setEnabled(true);
    if (app.IsSpeakerMuted()) {
      speakerToggleBtn.setImageResource(R.drawable.ic_engagement_speakers_muted);
    }
    else {
      speakerToggleBtn.setImageResource(R.drawable.ic_engagement_speakers_default);
    }

    cameraToggleBtn.setEnabled(true);
    if (app.IsCameraMuted()) {
      cameraToggleBtn.setImageResource(R.drawable.ic_engagement_camera_muted);
    }
    else {
      cameraToggleBtn.setImageResource(R.drawable.ic_engagement_camera_default);
    }

    int count = app.GetDockCount();
    if (count > 0) {
      dockToggleBtn.setImageResource(R.drawable.ic_engagement_dock_default);
      dockToggleBtn.setEnabled(true);
    }
    else {
      dockToggleBtn.setImageResource(R.drawable.ic_engagement_dock_muted);
      dockToggleBtn.setEnabled(false);
    }
  }

  @Override
  public void onVideoParticipantPollingUpdated(final VideoParticipant videoParticipant) {
    // A null remaining time or the hide flag hides the timer. Otherwise 1 uses the singular string
    // and any other value, such as 12, is formatted into console_time_left.
    Long timeRemaining = videoParticipant.getRemainingMins();
    boolean hidePatientTimer = videoParticipant.isHidePatientTimer();
    final TextView timeLeft = (TextView) findViewById(R.id.engagement_time_left);
    if (hidePatientTimer || timeRemaining == null) {
      timeLeft.setVisibility(View.INVISIBLE);
    }
    else {
      timeLeft.setVisibility(View.VISIBLE);
      if (timeRemaining != 1) {
        timeLeft.setText(MessageFormat.format(getString(R.string.console_time_left), timeRemaining));
      }
      else {
        timeLeft.setText(R.string.console_time_left_1);
      }
    }
    // Each poll also refreshes the buttons while in a conference, so a toggle left disabled is
    // re-enabled at the next poll.
    if (conferenceActive) {
      updateButtonBar();
    }
  }

  @Override
  public void onVideoParticipantUpdated(VideoParticipant videoParticipant) {
    // Once set, later joins skip the connected update; an error leaves it false so the next
    // successful join sends it again.
    participantConnected = true;
  }

  @Override
  public void onVideoParticipantUpdatedError(RestClientError error) {
    participantConnected = false;
  }

  private void loginToVidyo() {
    // Blocks a second login request until vidyoLoginSuccess, vidyoLoginFailed, vidyoForcedLogout
    // or the retry limit clears the flag. Clearing vidyoResponse makes the next joinConference
    // fetch fresh account status.
    if (!loggingInToVidyo) {
      vidyoResponse = null;
      loggingInToVidyo = true;
      LogUtil.d(LOG_TAG, "Requesting Login to vidyo");
      app.Login(vidyoInfo.getVidyoHost(), vidyoInfo.getVidyoUsername(), vidyoInfo.getVidyoPassword());
    }
    else {
      LogUtil.d(LOG_TAG, "Login to vidyo already requested");
    }
  }

  private void vidyoLoginSuccess() {
    LogUtil.d(LOG_TAG, "Vidyo Login Success");
    // A success resets the login counter; a failure below increments it. Both re-enter
    // joinConference, which decides whether to try again or report the error.
    loggingInToVidyo = false;
    vidyoLoginCount = 0;
    joinConference();
  }

  private void vidyoLoginFailed() {
    LogUtil.d(LOG_TAG, "Vidyo Login Failed");
    loggingInToVidyo = false;
    vidyoLoginCount++;
    joinConference();
  }

  private void vidyoForcedLogout() {
    LogUtil.d(LOG_TAG, "Forced Logout from Vidyo");
    loggingInToVidyo = false;
    // Clearing refreshVideo makes a following conference end close the screen instead of
    // rejoining.
    refreshVideo = false;
  }

  @Override
  public void onVidyoJoinConferenceUpdated() {
    LogUtil.d(LOG_TAG, "onVidyoJoinConferenceUpdated");
    // Marks the room joined, ends the refresh state and hides the loading overlay. The connected
    // update is posted through the handler rather than sent from here.
    conferenceActive = true; // well, sortof
    refreshVideo = false;
    refreshVideoBtn.setEnabled(true);
    vidyoResponse = null;
    vidyoRetryCount = 0;
    joiningConference = false;

    findViewById(R.id.visit_message_content).setVisibility(View.GONE);

    if (!participantConnected) {
      message_handler.sendEmptyMessage(MessageHandler.SEND_PARTICIPANT_CONNECTED);
    }
  }

  @Override
  public void onVidyoJoinConferenceError(int errorCode, String errorMessage) {
    LogUtil.d(LOG_TAG, "onVidyoJoinConferenceError called");
    LogUtil.e(LOG_TAG, "Soap response = " + errorMessage);
    LogUtil.e(LOG_TAG, "Attempting to join room with eid: " + vidyoInfo.getVidyoRoomId() + " failed with status code " + errorCode);

    joiningConference = false;
    // The retry goes through the handler, so joinConference checks the limit again. With the count
    // at 6 it reports the error instead of retrying.
    vidyoRetryCount += 1;
    message_handler.sendEmptyMessage(MessageHandler.JOIN_CONFERENCE_AGAIN);
  }

  private void joinConference() {
    // Checks both limits before any request. Example: the sixth join or lookup failure makes
    // vidyoRetryCount 6 > 5, and the handler shows the error dialog.
    if ((vidyoRetryCount > MAX_VIDYO_RETRY_ATTEMPTS) || (vidyoLoginCount > MAX_VIDYO_LOGIN_ATTEMPTS)) {
      loggingInToVidyo = false;
      message_handler.sendEmptyMessage(MessageHandler.VIDYO_CONFERENCE_ERROR);
    }
    else {
      // With no account status, it is fetched and onVidyoMyAccountUpdated re-enters here. A status
      // other than "Online" leads to a login and then a fresh lookup. "Online" leads to the room
      // join.
      if ((vidyoResponse == null) || (vidyoResponse.getRequestEid() == null)) {
        getVidyoAccountInfo();
      }
      else {
        // what's the connection state?
        if (!MEMBER_STATUS_ONLINE.equals(vidyoResponse.getMemberStatus())) {
          LogUtil.e(LOG_TAG, "memberStatus is not set to Online - loginToVidyo to vidyo");
          loginToVidyo();
        }
        else {
          LogUtil.e(LOG_TAG, "Attempt " + vidyoRetryCount + " of " + MAX_VIDYO_RETRY_ATTEMPTS);
          joinRoom();
        }
      }
    }
  }

  private void getVidyoAccountInfo() {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    VidyoMyAccountResponderFragment responder = VidyoMyAccountResponderFragment.newInstance(vidyoInfo);
    ft.add(responder, VIDYO_MY_ACCOUNT_RESPONDER_TAG);
    // Allows state loss because this can run from a handler message while the activity's state is
    // saved. The result arrives in onVidyoMyAccountUpdated or onVidyoMyAccountError.
    ft.commitAllowingStateLoss();
  }

  @Override
  public void onVidyoMyAccountUpdated(VidyoResponse vidyoResponse) {
    LogUtil.d(LOG_TAG, "onVidyoMyAccountUpdated called - member status=" + vidyoResponse.getMemberStatus());
    this.vidyoResponse = vidyoResponse;
    joinConference();
  }

  @Override
  public void onVidyoMyAccountError() {
    LogUtil.d(LOG_TAG, "onVidyoMyAccountError called");
    vidyoRetryCount += 1;
    vidyoResponse = null;
    joinConference();
  }

  private void joinRoom() {
    // joiningConference blocks a second join request until the success, error, refresh or
    // conference-error path clears it.
    if (!joiningConference) {
      joiningConference = true;
      LogUtil.d(LOG_TAG, "Attempting to join room with id: " + vidyoInfo.getVidyoRoomId());

      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      VidyoJoinConferenceResponderFragment responder = VidyoJoinConferenceResponderFragment.newInstance(vidyoInfo, vidyoInfo.getVidyoRoomId());
      ft.add(responder, VIDYO_JOIN_CONFERENCE_RESPONDER_TAG);
      ft.commitAllowingStateLoss();
    }
    else {
      LogUtil.d(LOG_TAG, "Already attempting to join room with id: " + vidyoInfo.getVidyoRoomId());
    }
  }

  /**
   * The update result lands in onVideoParticipantUpdated or onVideoParticipantUpdatedError, which
   * set participantConnected.
   */
  private void sendParticipantConnected() {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();

    PutVideoParticipantResponderFragment fragment = PutVideoParticipantResponderFragment.newInstance(videoInviteId);
    ft.add(fragment, PUT_VIDEO_PARTICIPANT_RESPONDER_TAG);
    ft.commitAllowingStateLoss();
  }

  private void conferenceEnded() {
    // A refresh in progress turns the end into a rejoin. Any other end logs out and opens the
    // ended screen with exitMessage.
    if (refreshVideo) {
      joinConference();
    }
    else {
      app.Logout();
      gotoConferenceEnded(exitMessage);
    }
  }

  private void gotoConferenceEnded(int messageResource) {
    LogUtil.d(LOG_TAG, "conference ended");
    // Cleared before finish(), so nothing that reads conferenceActive afterwards treats the
    // conference as running.
    conferenceActive = false;

    Intent intent = VideoConferenceEndedActivity.makeIntent(this, messageResource);
    startActivity(intent);
    finish();
  }

  private void conferenceError() {
    LogUtil.e(LOG_TAG, "conference error");

    // Resets the join state and re-enables refresh, so the user can try again from the dialog's
    // screen.
    vidyoResponse = null;
    vidyoRetryCount = 0;
    refreshVideo = false;
    refreshVideoBtn.setEnabled(true);
    vidyoRetryCount = 0;
    joiningConference = false;

    // display error dialog
    if ((errorDialog != null) && errorDialog.isShowing()) {
      LogUtil.d(LOG_TAG, "error dialog already showing");
    }
    else {
      LogUtil.d(LOG_TAG, "showing error dialog");
      // The application name is formatted into the network error text; errorDialog keeps a second
      // error from stacking another dialog while the first is showing.
      String messageText = MessageFormat.format(getResources().getString(R.string.error_network_other), getResources().getString(R.string.app_name));
      CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
      params.buildOneButtonDialog(messageText, R.string.misc_ok, false);
      CustomAlertDialogFragment fragment = CustomAlertDialogFragment.newInstance(params);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      // The error can come after the state is saved (in the background), where show's plain
      // commit throws. The transaction runs at once, so the fragment has made its dialog.
      ft.add(fragment, "videoErrorDialog");
      ft.commitAllowingStateLoss();
      getSupportFragmentManager().executePendingTransactions();
      errorDialog = fragment.getDialog();
    }
  }

  private void conferenceStarted() {
    LogUtil.d(LOG_TAG, "Call started received!");
    // A start while already active (after a refresh) needs the audio mode and volume applied
    // again. The first start relies on startVisit having done that.
    if (conferenceActive) {
      LogUtil.d(LOG_TAG, "Resetting audio state");
      setupAudioForVisit();
    }
    // Media settings are applied in this order on every start, followed by a resize so the new
    // media matches the current view size and rotation.
    app.SetParticipantLimits(3);
    app.StartConferenceMedia();
    app.SetPreviewModeON(true);
    app.SetAllowLetterBoxVideoScaling(true);
    app.SetCameraDevice(1);
    app.MuteCamera(false);

    resizeVideo();

    conferenceActive = true;
  }

  private void resizeVideo() {
    LogUtil.d(LOG_TAG, "resizeVideo");
    // The view size goes through the resize callback; the rotation is reapplied even when
    // unchanged, so the video layer always gets the current orientation.
    if (bcView != null) {
      int width = bcView.getWidth();
      int height = bcView.getHeight();
      LmiDeviceManagerViewResize(width, height);
    }

    // Reapply the current display rotation
    WindowManager wm = getWindowManager();
    if (wm != null) {
      Display display = wm.getDefaultDisplay();
      if (display != null) {
        int rotation = display.getRotation();
        rotateScreen(rotation);
      }
    }
  }

  private void setupAudioForVisit() {
    LogUtil.d(LOG_TAG, "set up audio for visit");
    // Volume keys control the voice call stream
    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    if (audioManager == null) {
      audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }
    // Set Vidyo audio mode
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    // Set to max volume
    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
    // A flags value of 0 sets the voice-call stream to its maximum volume without showing the
    // system volume UI.
    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);
  }

  /**
   * Maps the application's message codes onto activity methods. The constants mirror
   * MyApplication's codes, so only messages posted with those codes do anything.
   */
  private static final class MessageHandler extends Handler {
    private static final int SEND_PARTICIPANT_CONNECTED = MyApplication.CONNECTED;
    private static final int VIDYO_LOGIN_SUCCESS = MyApplication.LOGIN_SUCCESS;
    private static final int JOIN_CONFERENCE_AGAIN = MyApplication.JOIN_CONFERENCE;
    private static final int VIDYO_CONFERENCE_STARTED = MyApplication.CONFERENCE_STARTED;
    private static final int VIDYO_CONFERENCE_ENDED = MyApplication.CONFERENCE_ENDED;
    private static final int VIDYO_CONFERENCE_ERROR = MyApplication.CONFERENCE_ERROR;
    private static final int VIDYO_BUTTON_CHANGE = MyApplication.CAMERA_SWITCHED;
    private static final int VIDYO_BUTTON_OVERRIDE_CHANGE = MyApplication.UPDATE_BUTTON_BAR;
    private static final int VIDYO_LOGIN_FAILED = MyApplication.LOGIN_FAILED;
    private static final int VIDYO_FORCED_LOGOUT = MyApplication.FORCED_LOGOUT;

    VideoConsoleActivity activity;

    public MessageHandler(VideoConsoleActivity activity) {
      this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
      // Messages arriving after finish(), for example after gotoConferenceEnded, are dropped
      // instead of touching the closing activity. Unknown codes are ignored.
      if (!activity.isFinishing()) {
        switch (msg.what) {
          case SEND_PARTICIPANT_CONNECTED:
            activity.sendParticipantConnected();
            break;
          case VIDYO_LOGIN_SUCCESS:
            activity.vidyoLoginSuccess();
            break;
          case VIDYO_FORCED_LOGOUT:
            activity.vidyoForcedLogout();
            break;
          case JOIN_CONFERENCE_AGAIN:
            activity.joinConference();
            break;
          case VIDYO_CONFERENCE_STARTED:
            activity.conferenceStarted();
            break;
          case VIDYO_CONFERENCE_ENDED:
            activity.conferenceEnded();
            break;
          case VIDYO_CONFERENCE_ERROR:
            activity.conferenceError();
            break;
          // A camera switch and an explicit button update both only redraw the buttons.
          case VIDYO_BUTTON_CHANGE:
            activity.updateButtonBar();
            break;
          case VIDYO_BUTTON_OVERRIDE_CHANGE:
            activity.updateButtonBar();
            break;
          case VIDYO_LOGIN_FAILED:
            activity.vidyoLoginFailed();
            break;
        }
      }
    }
  }

}

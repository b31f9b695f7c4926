/*
 * Robolectric tests of the video console against the test backend, after signing in. startedVisit
 * creates and starts an engagement over REST for the first available provider of the first
 * practice. participantJson fetches the participant the console joins with. Consoles are built
 * either from the waiting room's intent or from VideoConsoleActivity.makeIntent. joined() defines
 * the ready state, and endedMessage builds the ended screen the console started and reads its
 * text. The tests cover joining, the toggles, refresh and exit, the other side ending, a pause
 * during joining with login failures in the background, and joins that keep failing until the
 * error dialog.
 */
package com.taldavo.android.member.activity.participant;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldavo.android.member.R;
import com.taldavo.android.member.TestBackend;
import com.taldavo.android.member.activity.engagement.WaitingRoomActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.VidyoJoinConferenceResponderFragment;
import com.vidyo.LmiDeviceManager.LmiVideoCapturer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoConsoleActivityTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.signIn(server, "test@example.com", "Passw0rd!");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Pat's visit with Dr. Moreno (the first available provider of the first practice), paid with the card on file. */
    private EngagementInfo startedVisit() throws Exception {
        // The first practice in the list; its first available provider is the one the visit is
        // created with.
        JsonObject practice = new JsonParser().parse(TestBackend.callAsMember(server, "GET",
                "/restws/mem/entities/practices", null)).getAsJsonObject().getAsJsonArray("practices").get(0)
                .getAsJsonObject();
        // Reads that provider's encryptedId from the practice's providers.
        String providerId = new JsonParser().parse(TestBackend.callAsMember(server, "GET",
                "/restws/mem/entities/providers/practice/" + practice.getAsJsonObject("id").get("encryptedId")
                .getAsString(), null)).getAsJsonObject().getAsJsonArray("availableProviders").get(0).getAsJsonObject()
                .getAsJsonObject("id").get("encryptedId").getAsString();
        // Creates the engagement with a form body naming the provider and a DIRECT search type,
        // and maps the answer onto EngagementInfo.
        EngagementInfo info = new Gson().fromJson(TestBackend.callAsMember(server, "POST",
                "/restws/mem/entities/vidyoEngagement/", "providerId=" + providerId + "&providerSearchType=DIRECT"),
                EngagementInfo.class);
        // Starts the engagement with the security code of the card on file, as the payment screen
        // does.
        TestBackend.callAsMember(server, "PUT", "/restws/mem/entities/vidyoEngagement/"
                + info.getEngagementId().getEncryptedId() + "/startEngagement", "cvvCode=123");
        return info;
    }

    /** The participant, once the provider is in the room (the waiting room's second poll). */
    private String participantJson(EngagementInfo info) throws Exception {
        String path = "/restws/mem/entities/vidyoEngagement/" + info.getEngagementId().getEncryptedId() + "/videoParticipant";
        TestBackend.callAsMember(server, "GET", path, null); // 204: not yet
        // The second call in a row is the one that returns the participant, so both calls are
        // needed.
        return TestBackend.callAsMember(server, "GET", path, null);
    }

    private static VideoConsoleActivity console(Intent intent) {
        return Robolectric.buildActivity(VideoConsoleActivity.class, intent).setup().get();
    }

    private static Callable<Boolean> joined(final VideoConsoleActivity console) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Joined means the visit message is gone and refresh is enabled; refresh is
                // disabled while a rejoin is under way.
                return console.findViewById(R.id.visit_message_content).getVisibility() == View.GONE
                        && console.findViewById(R.id.button_refresh_video).isEnabled();
            }
        };
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The ended screen the console went to, with its message. */
    private static String endedMessage(VideoConsoleActivity console) {
        // The console must already be finishing; the screen it started is then built so its
        // message can be read.
        assertTrue(console.isFinishing());
        Intent next = shadowOf(console).getNextStartedActivity();
        VideoConferenceEndedActivity ended = Robolectric.buildActivity(VideoConferenceEndedActivity.class, next).setup().get();
        return text(ended.getWindow().getDecorView(), R.id.video_conference_ended_message);
    }

    @Test
    public void theConsoleFromTheWaitingRoomJoinsTogglesRefreshesAndExitsWithTheLeftMessage() throws Exception {
        final WaitingRoomActivity room = Robolectric.buildActivity(WaitingRoomActivity.class,
                WaitingRoomActivity.makeIntent(RuntimeEnvironment.getApplication(), startedVisit(), true)).setup().get();
        // Each check moves the main looper clock 1 s until the waiting room finishes, which lets
        // its polls run.
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return room.isFinishing();
            }
        });
        Intent intent = shadowOf(room).getNextStartedActivity();
        // The participant's id is kept so the server's record of it can be checked below.
        final String participantId = ((VideoParticipant) intent.getParcelableExtra("videoParticipant")).getId().getEncryptedId();
        final VideoConsoleActivity console = console(intent);

        // logged in, joined the room and reported the participant; the poll shows the time left
        TestBackend.waitFor(joined(console));
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Waits until the server records the participant as connected, which shows the
                // console reported it.
                return TestBackend.callAsMember(server, "GET", "/restws/mem/entities/videoParticipant/" + participantId,
                        null).contains("\"connected\":true");
            }
        });
        assertEquals("15 minutes left", text(console.getWindow().getDecorView(), R.id.engagement_time_left));
        // Back is not consumed and does not close the console.
        assertFalse(console.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(console.isFinishing());

        // each toggle is disabled until the library's button-bar callback shows its new state
        int[][] toggles = {{R.id.button_toggle_mic, R.drawable.ic_engagement_mic_muted},
                {R.id.button_toggle_speaker, R.drawable.ic_engagement_speakers_muted},
                {R.id.button_toggle_camera, R.drawable.ic_engagement_camera_muted},
                {R.id.button_toggle_dock, R.drawable.ic_engagement_dock_default}};
        for (int[] toggle : toggles) {
            ImageView button = (ImageView) console.findViewById(toggle[0]);
            button.performClick();
            // A click leaves the mic, speaker and camera toggles disabled but keeps the dock
            // toggle enabled.
            assertEquals(toggle[0] == R.id.button_toggle_dock, button.isEnabled());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(button.isEnabled());
            // After the looper runs, each button is enabled again and shows the drawable given for
            // it in the table.
            assertEquals(toggle[1], shadowOf(button.getDrawable()).getCreatedFromResId());
        }

        // refresh leaves, logs in again and rejoins
        View refresh = console.findViewById(R.id.button_refresh_video);
        refresh.performClick();
        assertFalse(refresh.isEnabled());
        // Refresh disables itself and shows the loading text until the rejoin below is done.
        assertEquals("Loading video…", text(console.getWindow().getDecorView(), R.id.visit_message_text));
        TestBackend.waitFor(joined(console));

        // Exit, confirmed: the ended screen with the left message
        console.findViewById(R.id.button_exit).performClick();
        // Idling commits the exit confirmation fragment so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment exit = (DialogFragment) console.getSupportFragmentManager().findFragmentByTag("exit_visit");
        // button1 is the dialog's positive button.
        exit.getDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You have left the visit.", endedMessage(console));
    }

    @Test
    public void theOtherSideEndingShowsTheEndedMessage() throws Exception {
        VideoParticipant participant = new Gson().fromJson(participantJson(startedVisit()), VideoParticipant.class);
        VideoConsoleActivity console = console(VideoConsoleActivity.makeIntent(RuntimeEnvironment.getApplication(), participant));
        TestBackend.waitFor(joined(console));

        // what the video library calls when the provider ends the conference
        ((MyApplication) console.getApplication()).callEndedCallback();
        // Runs the work the ended callback posted, which finishes the console.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your visit has ended.", endedMessage(console));
    }

    @Test
    public void aPauseBeforeTheConferenceIsUpDoesNotStartTheVisitAgainAndAnErrorInTheBackgroundIsKept()
            throws Exception {
        VideoParticipant participant = new Gson().fromJson(participantJson(startedVisit()), VideoParticipant.class);
        // the member leaves the console and comes back while it is still logging in and joining
        ActivityController<VideoConsoleActivity> controller = Robolectric.buildActivity(VideoConsoleActivity.class,
                VideoConsoleActivity.makeIntent(RuntimeEnvironment.getApplication(), participant))
                .create().start().resume().pause().resume();
        VideoConsoleActivity console = controller.get();
        // The capturer must not be left paused after the resume.
        assertFalse(LmiVideoCapturer.paused);
        TestBackend.waitFor(joined(console));
        assertFalse(console.isFinishing());

        // in the background the video library's logins keep failing until the error dialog is due
        controller.pause().stop();
        // Six login failures while the console is stopped are enough for the error dialog to be
        // due.
        for (int i = 0; i < 6; i++) {
            ((MyApplication) console.getApplication()).loginFailedCallback();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The error dialog fragment is added even though the console is in the background.
        assertNotNull(console.getSupportFragmentManager().findFragmentByTag("videoErrorDialog"));
    }

    @Test
    public void aJoinThatKeepsFailingShowsTheErrorDialogAfterSixTries() throws Exception {
        JsonObject json = new JsonParser().parse(participantJson(startedVisit())).getAsJsonObject();
        // Only the room id is changed; with it the joins keep failing here, as the count below
        // shows.
        json.getAsJsonObject("vidyoInfo").addProperty("vidyoRoomId", "another-room");
        VideoParticipant participant = new Gson().fromJson(json, VideoParticipant.class);
        VideoConsoleActivity console = console(VideoConsoleActivity.makeIntent(RuntimeEnvironment.getApplication(),
                participant));

        DialogFragment error = (DialogFragment) TestBackend.waitForTag(console, "videoErrorDialog");
        int joins = 0;
        for (Fragment fragment : console.getSupportFragmentManager().getFragments()) {
            joins += fragment instanceof VidyoJoinConferenceResponderFragment ? 1 : 0;
        }
        // Each try adds one join responder, so six fragments means six tries before the dialog.
        assertEquals(6, joins);
        assertEquals("TaldaVo could not connect. Please check your network connection and try again.",
                text(error.getDialog().getWindow().getDecorView(), android.R.id.message));
        // After the error the console stays open with refresh enabled.
        assertTrue(console.findViewById(R.id.button_refresh_video).isEnabled());
        assertFalse(console.isFinishing());
    }
}

/*
 * Robolectric tests of the on-demand matchmaker flow, each run against a test backend that is
 * started and signed in before the test and stopped after it. The static helpers are reused by the
 * payment and review tests: they read a practice's providers over REST, build the next activity
 * from a started intent, and wait for a view or a tagged dialog. startFirstAvailable must run
 * first, because it sets the activity that poll and providerShown use. poll drives the polling
 * responder by hand, and providerShown moves the clock forward. The tests follow a found provider
 * to insurance review and payment, walk a decline and approve in approval mode, and follow a
 * search the server ended through to cancel.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.taldavo.android.member.R;
import com.taldavo.android.member.TestBackend;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.GetEngagementCostResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerCreateRequestResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerPollingResponderFragment;
import com.taldavo.android.member.fragment.VidyoEngagementResponderFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MatchmakerActivityTest {

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own backend; the static
     * helpers take it as a parameter instead of reading this field.
     */
    private BackendServer server;
    /**
     * The matchmaker screen that startFirstAvailable builds; poll and providerShown read it and so
     * need that call first.
     */
    private MatchmakerActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        // Signing in here lets both the activities and the direct callAsMember requests run as a
        // member.
        TestBackend.signIn(server, "test@example.com", "Passw0rd!");
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so every backend a test starts gets stopped.
        server.stop();
    }

    /** The practice's providers and on-demand specialty, as the practices list reads them. */
    static PracticeProviders practiceProviders(BackendServer server, String name) throws Exception {
        // Reads the practices list, finds the entry whose name matches, then fetches that
        // practice's providers by its encryptedId and maps the body onto PracticeProviders with
        // Gson.
        for (JsonElement practice : new JsonParser().parse(TestBackend.callAsMember(server, "GET",
                "/restws/mem/entities/practices", null)).getAsJsonObject().getAsJsonArray("practices")) {
            if (name.equals(practice.getAsJsonObject().get("name").getAsString())) {
                return new Gson().fromJson(TestBackend.callAsMember(server, "GET",
                        "/restws/mem/entities/providers/practice/" + practice.getAsJsonObject().getAsJsonObject("id")
                        .get("encryptedId").getAsString(), null), PracticeProviders.class);
            }
        }
        // When no practice has the name, an AssertionError carrying that name fails the calling
        // test.
        throw new AssertionError(name);
    }

    static <T extends AppCompatActivity> T next(Intent intent, Class<T> type) {
        // Compares class names first, so a flow that went to the wrong screen fails here and shows
        // both names.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume, so its views exist when
        // the caller gets it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void waitForView(final AppCompatActivity activity, final int id) throws Exception {
        // Retries through TestBackend.waitFor until the view is found and shown.
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = activity.findViewById(id);
                // isShown is false while the view or any of its ancestors is hidden, so an
                // inflated but invisible section does not count.
                return view != null && view.isShown();
            }
        });
    }

    static AlertDialog dialog(AppCompatActivity activity, String tag) throws Exception {
        // Waits for the fragment with the tag and takes its dialog; the cast only holds when that
        // dialog is an AlertDialog.
        return (AlertDialog) ((DialogFragment) TestBackend.waitForTag(activity, tag)).getDialog();
    }

    private void startFirstAvailable(boolean approval) throws Exception {
        // Starts the visit on the practice's first on-demand specialty. StartVisitActivity must
        // start its next screen by itself, because next() reads that screen from
        // getNextStartedActivity.
        StartVisitActivity start = Robolectric.buildActivity(StartVisitActivity.class, StartVisitActivity.makeIntent(
                RuntimeEnvironment.getApplication(), practiceProviders(server, "Anytime Urgent Care")
                        .getOnDemandSpecialties()[0], null, true)).setup().get();
        activity = next(shadowOf(start).getNextStartedActivity(), MatchmakerActivity.class);
        ((CheckBox) activity.findViewById(R.id.matchmakerApprovalCheckBox)).setChecked(approval);
        // The approval box is set before Start, so the request begins in the chosen mode.
        activity.findViewById(R.id.btnMatchmakerStart).performClick();
        // poll finds the polling responder by this tag, so it must exist before any poll.
        TestBackend.waitForTag(activity, "matchmakerPollingResponder");
    }

    /** Polls the matchmaker now (the app's timer does it every 10 s) and lets the answer in. */
    private void poll() throws Exception {
        ((MatchmakerPollingResponderFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("matchmakerPollingResponder")).sendRequest();
        // The 300 ms pause gives the request's answer time to arrive; idle() then runs the
        // main-thread work queued for it. An answer that comes later is not seen by this poll.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String providerShown() throws Exception {
        // a provider found is shown no sooner than 4 s after the search started
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The 4 s clock advance above lets the reveal happen; this wait then covers layout and any
        // remaining work.
        waitForView(activity, R.id.matchmakerProviderSection);
        // Callers check only that the name contains the expected surname.
        return ((TextView) activity.findViewById(R.id.matchmakerProviderName)).getText().toString();
    }

    @Test
    public void firstAvailableFindsAProviderAndContinueReachesInsuranceReview() throws Exception {
        // Without approval mode this test polls twice before expecting a provider.
        startFirstAvailable(false);
        poll();
        poll();
        assertTrue(providerShown().contains("Moreno"));
        activity.findViewById(R.id.btnMatchmakerContinue).performClick();
        // The intent that finished() returns is the one for the review screen, and it carries the
        // engagement and the matchmaker flag.
        Intent review = TestBackend.finished(activity);
        assertEquals("Moreno", ((EngagementInfo) review.getParcelableExtra("engagementInfo")).getProvider().getLastName());
        // The review test asserts that this flag is false for talk now, so together the two tests
        // tell the flows apart.
        assertTrue(review.getBooleanExtra("matchMakerFlow", false));
        // had the server answered gone for another reason than no ticket: the general error
        ((VidyoEngagementResponderFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("VidyoEngagementResponderFragment"))
                .handleRestClientResult(410, "{olcError:'ENG_GENERIC_FAILURE'}");
        // The 410 body is handed to the responder directly, with no server call, and must produce
        // the general error dialog.
        TestBackend.waitForTag(activity, "restClientErrorDialog");

        // a member with a plan goes on to payment, with one cost request also when the review is
        // recreated; back there ends the matchmaker conversation
        ReviewInsuranceActivity rotated = Robolectric.buildActivity(ReviewInsuranceActivity.class, review).setup()
                .recreate().get();
        int costRequests = 0;
        for (Fragment fragment : rotated.getSupportFragmentManager().getFragments()) {
            costRequests += fragment instanceof GetEngagementCostResponderFragment ? 1 : 0;
        }
        assertEquals(1, costRequests);
        // No button is pressed: the recreated review already yields the payment intent, and next()
        // checks its target.
        PaymentInfoActivity payment = next(TestBackend.finished(rotated), PaymentInfoActivity.class);
        payment.onBackPressed();
        // finished() on the payment screen shows that back there ends it.
        TestBackend.finished(payment);
    }

    @Test
    public void inApprovalModeADeclinedProviderExhaustsTheListAndAnApprovedOneCanBeSeen() throws Exception {
        startFirstAvailable(true);
        poll();
        assertTrue(providerShown().contains("Moreno"));
        // In approval mode Continue stays hidden until the member approves.
        assertFalse(activity.findViewById(R.id.btnMatchmakerContinue).isShown());

        // declined: the only free provider is gone, so the list is exhausted
        activity.findViewById(R.id.btnMatchmakerDecline).performClick();
        waitForView(activity, R.id.matchmakerExhaustedMessage);
        // Compares the text with the declined variant of the exhausted message.
        assertEquals(activity.getString(R.string.matchmaker_exhausted_declined_message),
                ((TextView) activity.findViewById(R.id.matchmakerExhaustedMessage)).getText().toString());

        // a new search offers the provider again; approved, the member can continue
        activity.findViewById(R.id.btnMatchmakerExhaustedRestart).performClick();
        // Waits until the exhausted message is gone from the hierarchy, not just hidden, which
        // shows a new search has replaced it.
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.matchmakerExhaustedMessage) == null;
            }
        });
        poll();
        providerShown();
        activity.findViewById(R.id.btnMatchmakerApprove).performClick();
        // Continue becomes visible only after Approve.
        waitForView(activity, R.id.btnMatchmakerContinue);
    }

    @Test
    public void aSearchThatEndsOnTheServerShowsRequestGoneAndCancelLeaves() throws Exception {
        startFirstAvailable(false);
        // a create answer with no status is shown as the create error
        ((MatchmakerCreateRequestResponderFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("matchmakerCreateRequestResponder")).handleRestClientResult(200, "{}");
        // The create responder is handed a 200 response whose body has no status, and the message
        // of the dialog tagged matchmaker_create_error must equal the create error string.
        assertEquals(activity.getString(R.string.matchmaker_create_error),
                TestBackend.dialogMessage(activity, "matchmaker_create_error"));
        // Cancels the ticket on the server behind the activity's back, so the next poll reports
        // the request as gone.
        TestBackend.callAsMember(server, "PUT", "/restws/mem/commands/matchmakerCommand/cancelRequest", "");
        poll();
        waitForView(activity, R.id.btnMatchmakerRequestRestart);

        activity.findViewById(R.id.btnMatchmakerRequestRestart).performClick();
        // Restart goes back to the searching section and so opens a new request.
        waitForView(activity, R.id.matchmakerSearchingSection);
        activity.findViewById(R.id.btnMatchmakerCancel).performClick();
        // Confirms the cancel dialog through its positive button.
        dialog(activity, "verifyCancelTag").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.finished(activity);
        // NO_TICKET after the confirmed cancel shows the restarted request was cancelled on the
        // server as well.
        assertTrue(TestBackend.callAsMember(server, "GET", "/restws/mem/commands/matchmakerCommand/matchmakerStatus",
                null).contains("NO_TICKET"));
    }
}

/*
 * Tests CostCheckBeforeEngagementActivity, which ReviewInsuranceActivity starts for a result once
 * a plan is picked. setUp signs in a seeded member and grants the camera, audio and phone-state
 * permissions the visit flow asks for. checkCostWith runs the review screen through the helpers of
 * ReviewInsuranceActivityTest and builds the check from the intent it started. pollAgain forces
 * the next cost status poll and waits for the check to finish or show its error dialog.
 * returnResult hands the outcome back to the review screen, whose next step each test asserts.
 */
package com.taldavo.android.member.activity.engagement;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.TestBackend;
import com.taldavo.android.member.activity.engagement.CostCheckBeforeEngagementActivity.CostCheckBeforeEngagementFragment;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.taldavo.android.member.activity.engagement.MatchmakerActivityTest.dialog;
import static com.taldavo.android.member.activity.engagement.ReviewInsuranceActivityTest.pickPlan;
import static com.taldavo.android.member.activity.engagement.ReviewInsuranceActivityTest.talkNow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CostCheckBeforeEngagementActivityTest {

    private BackendServer server;
    private ShadowActivity.IntentForResult request;
    private CostCheckBeforeEngagementActivity check;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.signIn(server, "nohp@example.com", "Passw0rd!");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The member picks a plan whose eligibility is checked while the cost is calculated. */
    private ActivityController<ReviewInsuranceActivity> checkCostWith(String plan, String subscriberId)
            throws Exception {
        // The review controller is returned so the caller can later hand the check's result back
        // to it.
        final ActivityController<ReviewInsuranceActivity> review = talkNow(server, null, 0);
        pickPlan(review.get(), plan, subscriberId);
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the record of started screens is shared: skip the ones started before
                request = shadowOf(review.get()).getNextStartedActivityForResult();
                // The wait ends only on the cost check itself; request keeps the last intent taken
                // off the queue, which the rest of the class reuses.
                return request != null && request.intent.getComponent().getClassName()
                        .equals(CostCheckBeforeEngagementActivity.class.getName());
            }
        });
        check = Robolectric.buildActivity(CostCheckBeforeEngagementActivity.class, request.intent).setup().get();
        return review;
    }

    /** The first status poll runs at once; the next is asked for now rather than in 10 s. */
    private void pollAgain() throws Exception {
        // The sleep and idle let the first poll's answer reach the main thread before the second
        // request is made.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        ((CostCheckBeforeEngagementFragment) check.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .requestCostStatus((EngagementInfo) request.intent.getParcelableExtra("engagementInfo"));
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends on either outcome: a finished check (success or cancel) or the
                // error dialog.
                return check.isFinishing() || check.getSupportFragmentManager().findFragmentByTag(
                        "EngagementErrorDialog") != null;
            }
        });
    }

    private void returnResult(ActivityController<ReviewInsuranceActivity> review) {
        // Pausing before the result and resuming after it follows the order Android uses on
        // returning to a screen, so the review handles the result where it normally would.
        review.pause();
        shadowOf(review.get()).receiveResult(request.intent, shadowOf(check).getResultCode(),
                shadowOf(check).getResultIntent());
        review.resume();
    }

    @Test
    public void aRealTimeEligibilityCheckFinishesWithTheCostAndTheFreeVisitStarts() throws Exception {
        ActivityController<ReviewInsuranceActivity> review = checkCostWith("Acme Health Plus", "AC123456");
        // While the status is still pending the check shows the retrieving-costs message.
        assertEquals(check.getString(R.string.retrieving_costs_message),
                ((TextView) check.findViewById(R.id.ediCheckLabel)).getText().toString());
        pollAgain();
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        EngagementInfo engagement = shadowOf(check).getResultIntent().getParcelableExtra("engagementInfo");
        // The result intent carries the updated engagement: cost 0.0 and eligibility status
        // COMPLETED.
        assertEquals(0.0, engagement.getEngagementCost(), 0.001);
        assertEquals("COMPLETED", engagement.getEligRequestStatus());

        // no cost and a plan: the visit starts without payment
        returnResult(review);
        // Zero cost with a plan sends the review straight to WaitingRoomActivity without payment.
        assertEquals(WaitingRoomActivity.class.getName(),
                TestBackend.finished(review.get()).getComponent().getClassName());
    }

    @Test
    public void aFailedCheckShowsTheErrorAndACancelledOneClosesTheReview() throws Exception {
        // This plan's eligibility check fails, so the result is cancelled and the error dialog
        // shows a contact phone number.
        checkCostWith("Legacy Health", "LH123456");
        pollAgain();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(check).getResultCode());
        assertTrue(TestBackend.dialogMessage(check, "EngagementErrorDialog").contains("8005550100"));
        dialog(check, "EngagementErrorDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button closes the check screen.
        TestBackend.finished(check);

        ActivityController<ReviewInsuranceActivity> review = checkCostWith("Acme Health Plus", "AC123456");
        // Cancelling from the check screen also yields a cancelled result, after which the review
        // screen closes as well.
        check.findViewById(R.id.btnEdiCheckCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pollAgain();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(check).getResultCode());
        returnResult(review);
        assertTrue(review.get().isFinishing());
    }
}

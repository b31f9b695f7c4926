/*
 * Robolectric tests of the insurance review reached through talk now, with each test signing in
 * the account it needs. talkNow, pickPlan and payment are static so the payment tests can reuse
 * them. talkNow returns a controller for a review whose Continue button is already visible,
 * pickPlan fills in and submits the plan, and payment checks that the next screen is payment and
 * returns its engagement. The tests cover the plan's cost and a cost error, a refused subscriber
 * ID and the no-plan fee, and a dependent using the member's plan.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.taldavo.android.member.R;
import com.taldavo.android.member.TestBackend;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.enrollment.HealthPlan;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientErrorReason;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import backend.BackendServer;

import static com.taldavo.android.member.activity.engagement.MatchmakerActivityTest.practiceProviders;
import static com.taldavo.android.member.activity.engagement.MatchmakerActivityTest.waitForView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReviewInsuranceActivityTest {

    /**
     * Only the backend is shared by setUp; sign-in happens in each test because the tests use
     * different accounts.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Talk now on Dr. Moreno (for the dependent at that row of the who list, if any): the review that opens. */
    static ActivityController<ReviewInsuranceActivity> talkNow(BackendServer server, Dependents dependents, int who)
            throws Exception {
        // Takes the practice's first available provider and fails right away if its last name is
        // not the expected one.
        Provider provider = practiceProviders(server, "Anytime Urgent Care").getAvailableProviders()[0];
        assertEquals("Moreno", provider.getLastName());
        StartVisitActivity start = Robolectric.buildActivity(StartVisitActivity.class, StartVisitActivity.makeIntent(
                RuntimeEnvironment.getApplication(), provider, dependents, true)).setup().get();
        if (dependents != null) {
            // Clicks the who-list row at position who; with null dependents no row is picked.
            shadowOf((ListView) start.findViewById(R.id.startVisitWhoList)).performItemClick(who);
        }
        Intent intent = TestBackend.finished(start);
        assertEquals(ReviewInsuranceActivity.class.getName(), intent.getComponent().getClassName());
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(intent.getBooleanExtra("matchMakerFlow", true));
        // Returns the controller rather than the activity, so a caller could still drive its
        // lifecycle; the callers here take get().
        ActivityController<ReviewInsuranceActivity> review = Robolectric.buildActivity(ReviewInsuranceActivity.class,
                intent).setup();
        // Continue must be visible before a caller clicks it.
        waitForView(review.get(), R.id.btnReviewInsuranceContinue);
        return review;
    }

    /** Picks the plan by name (none for null), enters the subscriber ID and continues. */
    static void pickPlan(ReviewInsuranceActivity review, String planName, String subscriberId) {
        List<HealthPlan> plans = MemberAppData.getInstance().getInstallationConfiguration().getHealthPlans();
        // Spinner index 0 is "no plan" and index i is plans[i - 1], so the loop runs to
        // plans.size() inclusive. With 3 plans it checks indices 0 to 3. A null name matches only
        // index 0, and a name that matches nothing leaves the spinner untouched.
        for (int i = 0; i <= plans.size(); i++) {
            if (i == 0 ? planName == null : plans.get(i - 1).getName().equals(planName)) {
                ((Spinner) review.findViewById(R.id.health_plan_spinner)).setSelection(i);
            }
        }
        ((EditText) review.findViewById(R.id.health_plan_subscriber_id)).setText(subscriberId);
        // Continue is pressed even when no plan matched, so the caller sees whatever the review
        // does with the current selection.
        review.findViewById(R.id.btnReviewInsuranceContinue).performClick();
    }

    static EngagementInfo payment(ReviewInsuranceActivity review) throws Exception {
        Intent intent = TestBackend.finished(review);
        assertEquals(PaymentInfoActivity.class.getName(), intent.getComponent().getClassName());
        // The caller gets the engagement that was passed on to payment.
        return intent.getParcelableExtra("engagementInfo");
    }

    @Test
    public void talkNowReachesTheReviewAndContinueLeadsToPaymentWithThePlansCopay() throws Exception {
        TestBackend.signIn(server, "test@example.com", "Passw0rd!");
        ReviewInsuranceActivity review = talkNow(server, null, 0).get();
        // a cost failure other than the provider going offline is told to the member
        review.onGetEngagementCostError(new EngagementInfo(), RestClientErrorReason.ENG_GENERIC_FAILURE);
        // The cost error handler is called directly with a generic failure, and the dialog must
        // say the cost could not be calculated.
        assertTrue(TestBackend.dialogMessage(review, "EngagementErrorDialog").contains("could not calculate"));
        review.findViewById(R.id.btnReviewInsuranceContinue).performClick();
        EngagementInfo engagement = payment(review);
        // This account's plan gives a cost of 20.0 and a completed eligibility request.
        assertEquals(20.0, engagement.getEngagementCost(), 0.001);
        assertEquals("COMPLETED", engagement.getEligRequestStatus());
    }

    @Test
    public void aWrongSubscriberIdShowsTheServersErrorAndNoPlanPaysThePracticeFee() throws Exception {
        TestBackend.signIn(server, "nohp@example.com", "Passw0rd!");
        ReviewInsuranceActivity review = talkNow(server, null, 0).get();
        pickPlan(review, "Blue Shield Basic", "XY1");
        // A bad subscriber ID brings up the enrollment error with the server's text about the
        // subscriber ID.
        assertTrue(TestBackend.dialogMessage(review, "EnrollmentErrorDialog").contains("subscriber ID"));

        pickPlan(review, null, "");
        EngagementInfo engagement = payment(review);
        // Without a plan the cost is 49.0 and a residency check is required.
        assertEquals(49.0, engagement.getEngagementCost(), 0.001);
        assertTrue(engagement.isResidencyCheckRequired());
    }

    @Test
    public void aDependentWithoutAPlanIsOfferedTheMembersPlanAndAskedForTheSubscribersBirthDate() throws Exception {
        TestBackend.signIn(server, "test@example.com", "Passw0rd!");
        // The dependents come from the server, so the row picked below indexes the list as the
        // server returns it.
        Dependents dependents = new Gson().fromJson(TestBackend.callAsMember(server, "GET",
                "/restws/mem/entities/member/dependents", null), Dependents.class);
        ReviewInsuranceActivity review = talkNow(server, dependents, 2).get();
        pickPlan(review, "Blue Shield Basic", "BS1234567");
        EditText dob = (EditText) review.findViewById(R.id.health_plan_primary_subscriber_dob);
        // With the member's plan chosen for a dependent, the subscriber's birth date field is
        // flagged before anything is sent.
        assertNotNull(dob.getError());
        dob.setText("1980-04-12");
        // payment() then checks that the review accepted a date in year-month-day form.
        review.findViewById(R.id.btnReviewInsuranceContinue).performClick();
        EngagementInfo engagement = payment(review);
        assertEquals("Lily Tester", engagement.getDependent().getFullName(false));
        // The dependent's visit costs 49.0 even with the member's plan chosen.
        assertEquals(49.0, engagement.getEngagementCost(), 0.001);
    }
}

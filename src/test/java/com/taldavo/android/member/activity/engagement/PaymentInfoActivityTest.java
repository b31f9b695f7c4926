/*
 * Robolectric tests of the payment screen, reached through the talk-now and review helpers of
 * ReviewInsuranceActivityTest after each test's own sign-in. The setup grants camera, audio and
 * phone-state permissions before any activity is built. openPayment stores the controller and
 * activity that type, waitForError and the tests then use. The tests follow the card on file
 * through the waiting room to the video console, refuse and apply coupons and mark a wrong
 * security code, and check a new card both on the device and on the server, across a recreate.
 */
package com.taldavo.android.member.activity.engagement;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.TestBackend;
import com.taldavo.android.member.activity.participant.VideoConsoleActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.UpdateBillingResponderFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.taldavo.android.member.activity.engagement.MatchmakerActivityTest.dialog;
import static com.taldavo.android.member.activity.engagement.MatchmakerActivityTest.next;
import static com.taldavo.android.member.activity.engagement.MatchmakerActivityTest.waitForView;
import static com.taldavo.android.member.activity.engagement.ReviewInsuranceActivityTest.pickPlan;
import static com.taldavo.android.member.activity.engagement.ReviewInsuranceActivityTest.talkNow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentInfoActivityTest {

    private BackendServer server;
    /**
     * Kept so a test can recreate the activity; payment is then replaced by the new instance.
     */
    private ActivityController<PaymentInfoActivity> controller;
    private PaymentInfoActivity payment;

    @Before
    public void setUp() {
        server = TestBackend.start();
        // Granted for the application before any activity exists, so the flow that reaches the
        // video console already holds these permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Talk now on Dr. Moreno and through the review (keeping the plan the member has, or none). */
    private void openPayment(String email) throws Exception {
        // The accounts differ in whether the member has a plan, and the branch below handles both
        // kinds.
        TestBackend.signIn(server, email, "Passw0rd!");
        ReviewInsuranceActivity review = talkNow(server, null, 0).get();
        // A member with a plan keeps it by pressing Continue; otherwise pickPlan selects the
        // no-plan entry with an empty ID and continues.
        if (MemberAppData.getInstance().getMemberInfo().isHP()) {
            review.findViewById(R.id.btnReviewInsuranceContinue).performClick();
        } else {
            pickPlan(review, null, "");
        }
        Intent intent = TestBackend.finished(review);
        // Fails early if the review went anywhere but payment.
        assertEquals(PaymentInfoActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(PaymentInfoActivity.class, intent).setup();
        payment = controller.get();
    }

    private void type(int id, String text) {
        ((EditText) payment.findViewById(id)).setText(text);
    }

    private void waitForError(final int id) throws Exception {
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Field validation shows up as an error on the EditText, so a non-null error is
                // what the wait looks for.
                return ((EditText) payment.findViewById(id)).getError() != null;
            }
        });
    }

    @Test
    public void theCardOnFileWithItsSecurityCodeStartsTheVisitAndTheWaitingRoomOpensTheConsole() throws Exception {
        openPayment("test@example.com");
        type(R.id.ccSecCodeVerifyText, "123");
        payment.findViewById(R.id.btnContinue).performClick();
        // next() checks that paying opened the waiting room and builds it.
        WaitingRoomActivity room = next(TestBackend.finished(payment), WaitingRoomActivity.class);
        // the provider comes into the room on the second poll, 5 s after the first
        Thread.sleep(300);
        // The sleep lets the first poll's answer arrive; moving the clock 5 s then runs the second
        // poll, which finishes the room.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent console = TestBackend.finished(room);
        assertEquals(VideoConsoleActivity.class.getName(), console.getComponent().getClassName());
        // The console intent must carry the participant that the console joins with.
        assertNotNull(console.getExtras().get("videoParticipant"));
    }

    @Test
    public void anUnknownCouponIsRefusedAKnownOneLowersTheCostAndAWrongSecurityCodeIsMarked() throws Exception {
        openPayment("test@example.com");
        type(R.id.couponTextField, "NOPE");
        payment.findViewById(R.id.btnApplyCoupon).performClick();
        // An unknown code must bring up couponErrorDialog; dialog() waits for it.
        dialog(payment, "couponErrorDialog");

        type(R.id.couponTextField, "SAVE20");
        payment.findViewById(R.id.btnApplyCoupon).performClick();
        waitForView(payment, R.id.couponAppliedLabel);
        // The review test shows this member's cost as 20.0, and with the coupon applied the copay
        // reads 16.00.
        assertTrue(((TextView) payment.findViewById(R.id.coPayTextField)).getText().toString().contains("16.00"));

        type(R.id.ccSecCodeVerifyText, "999");
        payment.findViewById(R.id.btnContinue).performClick();
        // A wrong code is marked on the security-code field.
        waitForError(R.id.ccSecCodeVerifyText);
    }

    @Test
    public void aNewCardIsCheckedHereAndOnTheServerAndAGoodOneIsStored() throws Exception {
        openPayment("nohp@example.com");
        // a rotation: the retained fragment makes the new-card form again, with each state once
        payment = controller.recreate().get();
        List<State> states = MemberAppData.getInstance().getInstallationConfiguration().getStates();
        // The state spinner has two entries before the states. For example, with 50 states it
        // holds 52 entries, and the state at list index i is selected at i + 2, as the loop below
        // does.
        assertEquals(states.size() + 2, ((Spinner) payment.findViewById(R.id.ccStateFilter)).getCount());
        type(R.id.creditCardNumber, "1234");
        payment.findViewById(R.id.btnContinue).performClick();
        // A four-digit number is refused on the field itself.
        waitForError(R.id.creditCardNumber);

        // a number of the right form that the server does not accept
        type(R.id.creditCardNumber, "4111111111111112");
        type(R.id.ccAddress1, "5 Broadway");
        type(R.id.ccCity, "New York");
        type(R.id.ccZipCode, "10004");
        type(R.id.ccSecCode, "321");
        ((Spinner) payment.findViewById(R.id.ccMonthSpinner)).setSelection(12);
        ((Spinner) payment.findViewById(R.id.ccYearSpinner)).setSelection(2);
        for (int i = 0; i < states.size(); i++) {
            // Finds NY by its code and applies the same offset of two.
            if ("NY".equals(states.get(i).getCode())) {
                ((Spinner) payment.findViewById(R.id.ccStateFilter)).setSelection(i + 2);
            }
        }
        // Lets the spinners' selection work run before Continue reads the form.
        shadowOf(Looper.getMainLooper()).idle();
        payment.findViewById(R.id.btnContinue).performClick();
        // The server refuses this well-formed number, which shows as creditcard_number_error.
        dialog(payment, "creditcard_number_error");
        // a refusal whose body is no JSON (a proxy's page) shows the same alert
        ((DialogFragment) payment.getSupportFragmentManager().findFragmentByTag("creditcard_number_error")).dismiss();
        ((UpdateBillingResponderFragment) payment.getSupportFragmentManager()
                .findFragmentByTag("UpdateBillingResponderFragment")).handleRestClientResult(400, "<html>Bad Request</html>");
        // After the first alert is dismissed, a 400 whose body is HTML is handed to the billing
        // responder, and the same alert must come back.
        dialog(payment, "creditcard_number_error");

        type(R.id.creditCardNumber, "4111111111111111");
        payment.findViewById(R.id.btnContinue).performClick();
        EngagementInfo engagement = TestBackend.finished(payment).getParcelableExtra("engagementInfo");
        // The stored method reports the last four digits of the number that was accepted.
        assertEquals("1111", engagement.getPaymentMethod().getLastDigits());
    }
}

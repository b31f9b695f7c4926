/*
 * Drives the sign-up form through Robolectric against a test backend that is started before, and
 * stopped after, each test. setUp reaches the form the way a user does, through the sign-in
 * screen's sign-up link, and then waits until the group-key fields have been built. fill puts
 * valid values into every field, including a date chosen in the picker dialog. done taps the Done
 * button and drains the main looper. The tests then check which activity starts next, the errors
 * shown on fields, the dialogs that carry the server's answers, and the health-plan path through
 * the eligibility check screen.
 */
package com.taldavo.android.member.activity.setup;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.taldavo.android.member.R;
import com.taldavo.android.member.TestBackend;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.appointments.CheckForAppointmentActivity;
import com.taldavo.android.member.entities.MemberAppData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TellUsAboutYourselfActivityTest {

    /**
     * Started fresh in setUp and stopped in tearDown, so it lives for exactly one test.
     */
    private BackendServer server;
    /**
     * Kept beside the activity because the health-plan test has to pause and resume the form after
     * handing it a result.
     */
    private ActivityController<TellUsAboutYourselfActivity> controller;
    private TellUsAboutYourselfActivity activity;

    @Before
    public void setUp() throws Exception {
        // The backend must be running before the sign-in screen is built, because that screen's
        // sign-up link only becomes enabled after its configuration arrives.
        server = TestBackend.start();
        // The sign-up link of the sign-in screen opens the form once the configuration is loaded.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Clicking the link before it is enabled would not open the form, so the test waits for
        // that condition first.
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.findViewById(R.id.login_sign_up).isEnabled();
            }
        });
        login.findViewById(R.id.login_sign_up).performClick();
        // The intent that the click started is passed to buildActivity, so the form receives
        // whatever extras the sign-in screen put in it. setup() then runs the form up to resumed.
        controller = Robolectric.buildActivity(TellUsAboutYourselfActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        activity = controller.get();
        // The form is built once the address fetch is over.
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A child in the group-key container means the address fetch has finished and the
                // form has been laid out.
                return groupKey().getChildCount() > 0;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every id passed here must belong to an EditText, or the cast fails.
     */
    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private ViewGroup groupKey() {
        return (ViewGroup) activity.findViewById(R.id.tell_us_about_yourself_group_keys);
    }

    /**
     * Fills every field with valid values. The same email goes into both the email and the
     * re-entry field, so the two match unless a test changes one of them. An empty groupKey leaves
     * the first key field blank.
     */
    private void fill(String email, String password, String groupKey) {
        field(R.id.tell_us_about_yourself_first_name).setText("Nora");
        field(R.id.tell_us_about_yourself_last_name).setText("Newman");
        field(R.id.tell_us_about_yourself_email).setText(email);
        field(R.id.tell_us_about_yourself_email_reentry).setText(email);
        field(R.id.tell_us_about_yourself_password).setText(password);
        field(R.id.tell_us_about_yourself_address1).setText("5 Elm Street");
        field(R.id.tell_us_about_yourself_city).setText("Salem");
        field(R.id.tell_us_about_yourself_zip_code).setText("01970");
        ((EditText) groupKey().getChildAt(0)).setText(groupKey);
        ((RadioButton) activity.findViewById(R.id.tell_us_about_yourself_femaleRadioButton)).setChecked(true);
        // Row 2 is the first legal residence (MA); it seeds the address state too.
        ((Spinner) activity.findViewById(R.id.tell_us_about_yourself_location_view_filter)).setSelection(2);
        ((CheckBox) activity.findViewById(R.id.tell_us_about_yourself_checkbox_TOU)).setChecked(true);
        // The date of birth comes from the picker that focusing the field opens.
        field(R.id.tell_us_about_yourself_dob).requestFocus();
        // Focusing the field only posts the work that shows the picker, so the looper is idled
        // before the fragment is looked up by its tag.
        shadowOf(activity.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("datePickerDialog")).getDialog();
        // Android date pickers count months from zero, so month 4 makes the date 17 May 1990.
        picker.updateDate(1990, 4, 17);
        // The positive button hands the chosen date back to the form. The idle that follows lets
        // the form write it into the field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * Idling after the click lets validation, any dialog and any activity start run before the
     * caller asserts.
     */
    private void done() {
        activity.findViewById(R.id.tell_us_about_yourself_btnDone).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void aNewMemberSignsUpAndReachesTheCheckForAnExistingVisit() throws Exception {
        fill("nora@example.com", "Secret123", "ACME100");
        done();
        // The first activity started after a successful Done must be the check for an existing
        // appointment.
        assertEquals(CheckForAppointmentActivity.class.getName(),
                TestBackend.nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // An account key in the shared app data shows that the enrollment response was stored.
        assertNotNull(MemberAppData.getInstance().getAccountKey());
        // The new account signs in with what was entered.
        assertTrue(TestBackend.call(server, "POST", "/restws/mem/commands/authenticate",
                "email=nora%40example.com&password=Secret123", null, null).contains("accountKey"));
    }

    @Test
    public void aMistypedEmailAMismatchedReentryAndAnEmptyNameAreMarkedOnTheirFields() throws Exception {
        // The email has no "@", so the first Done stops at the email field. The re-entry field
        // still holds the bad address, so once the email is fixed the second Done stops at the
        // mismatch.
        fill("nora.example.com", "Secret123", "");
        done();
        assertEquals(activity.getString(R.string.enrollment_validation_email),
                field(R.id.tell_us_about_yourself_email).getError());
        field(R.id.tell_us_about_yourself_email).setText("nora@example.com");
        done();
        assertEquals(activity.getString(R.string.tell_us_about_yourself_email_reentry_error),
                field(R.id.tell_us_about_yourself_email_reentry).getError());
        field(R.id.tell_us_about_yourself_email_reentry).setText("nora@example.com");
        // A single space must count as an empty first name.
        field(R.id.tell_us_about_yourself_first_name).setText(" ");
        done();
        assertEquals(activity.getString(R.string.enrollment_validation_firstName),
                field(R.id.tell_us_about_yourself_first_name).getError());
        // No responder fragment means that none of the three invalid submissions was sent to the
        // server.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MemberEnrollmentResponderFragment"));
    }

    @Test
    public void anEmailInUseAWeakPasswordAndABadGroupKeyShowTheServersAnswers() throws Exception {
        // The backend answers this address as already in use, and the answer comes back in a
        // dialog tagged EmailInUseDialog.
        fill("test@example.com", "Secret123", "");
        done();
        assertEquals(activity.getString(R.string.enrollment_validation_emailInUse),
                TestBackend.dialogMessage(activity, "EmailInUseDialog"));

        field(R.id.tell_us_about_yourself_email).setText("nora@example.com");
        field(R.id.tell_us_about_yourself_email_reentry).setText("nora@example.com");
        // Six characters is below the "at least 8 characters" rule quoted in the server's message.
        field(R.id.tell_us_about_yourself_password).setText("secret");
        done();
        assertTrue(TestBackend.dialogMessage(activity, "BadPasswordDialog").contains("at least 8 characters"));

        field(R.id.tell_us_about_yourself_password).setText("Secret123");
        final EditText key = (EditText) groupKey().getChildAt(0);
        key.setText("NOPE");
        done();
        // Unlike the two dialogs, the group-key error appears only after a later response, so the
        // test polls for it.
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return key.getError() != null;
            }
        });
        // getError returns a CharSequence, so it is converted to a String before the comparison.
        assertEquals(activity.getString(R.string.group_key_errorText), key.getError().toString());
    }

    @Test
    public void aHealthPlanShowsItsCardAndEnrollsAfterTheEligibilityCheck() throws Exception {
        fill("nora@example.com", "Secret123", "");
        // Acme Health Plus checks eligibility in real time.
        ((Spinner) activity.findViewById(R.id.health_plan_spinner)).setSelection(2);
        field(R.id.health_plan_subscriber_id).setText("AC123456");
        activity.findViewById(R.id.health_plan_card_link).performClick();
        HealthPlanCardImageActivity card = Robolectric.buildActivity(HealthPlanCardImageActivity.class,
                TestBackend.nextStarted(activity)).setup().get();
        // A bitmap 8 pixels wide shows that the card screen decoded an image and displayed it.
        assertEquals(8, ((BitmapDrawable) ((ImageView) card.findViewById(R.id.health_plan_card_image)).getDrawable())
                .getBitmap().getWidth());

        done();
        // With a plan that checks eligibility, Done opens the eligibility check screen instead of
        // going straight on.
        Intent check = TestBackend.nextStarted(activity);
        assertEquals(EDICheckActivity.class.getName(), check.getComponent().getClassName());
        EDICheckActivity checkScreen = Robolectric.buildActivity(EDICheckActivity.class, check).setup().get();
        checkScreen.findViewById(R.id.plain_message_continue).performClick();
        // The two activities were built separately, so the check screen's result code and intent
        // are handed to the form by hand.
        shadowOf(activity).receiveResult(check, shadowOf(checkScreen).getResultCode(),
                shadowOf(checkScreen).getResultIntent());
        // The form is paused and resumed after receiving the result, and only then does it start
        // the appointment check.
        controller.pause().resume();
        assertEquals(CheckForAppointmentActivity.class.getName(),
                TestBackend.nextStarted(activity).getComponent().getClassName());
    }
}

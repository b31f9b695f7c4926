/*
 * Tests of the complete-enrollment form run for a member who has not finished enrolling, against a
 * local test backend. setUp loads the backend's installation configuration into the shared app
 * data, because the form lists legal residences from it. It then builds the screen with a
 * username, a temporary password, a flag and the unenrolled member's details. submit fills the
 * form and presses done. pickStateAndTerms chooses a state and accepts the terms. One test
 * completes enrollment. The other walks the form's own checks first and then the server's
 * refusals.
 */
package com.taldavo.android.member.activity.setup;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taldavo.android.member.R;
import com.taldavo.android.member.TestBackend;
import com.taldavo.android.member.activity.AfterLoginActivity;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.UnenrolledMember;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompleteEnrollmentActivityTest {

    private BackendServer server;
    private CompleteEnrollmentActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        // The configuration the sign-in screen loads; the form reads its legal residences.
        MemberAppData.getInstance().setInstallationConfiguration(new Gson().fromJson(TestBackend.call(server, "GET",
                "/restws/mem/entities/installation/configuration", null, null, null), InstallationConfiguration.class));
        // The seeded member who has not completed enrollment: no email, no legal residence yet.
        UnenrolledMember jane = new Gson().fromJson(
                "{\"firstName\":\"Jane\",\"middleInitial\":\"A\",\"lastName\":\"Doe\",\"dob\":\"1975-09-30\"}",
                UnenrolledMember.class);
        // setup runs the full start-up lifecycle, so the form is filled in from the passed member
        // before any test reads it.
        activity = Robolectric.buildActivity(CompleteEnrollmentActivity.class, CompleteEnrollmentActivity.makeIntent(
                RuntimeEnvironment.getApplication(), "jane.doe", "Temp1234", true, jane)).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * Both email fields get the same text, so a mismatch between them is never what a check fails
     * on.
     */
    private void submit(String email, String password, String groupKey) {
        field(R.id.complete_enrollment_email).setText(email);
        field(R.id.complete_enrollment_confirm_email).setText(email);
        field(R.id.complete_enrollment_password).setText(password);
        ((EditText) ((ViewGroup) activity.findViewById(R.id.complete_enrollment_group_keys)).getChildAt(0))
                .setText(groupKey);
        activity.findViewById(R.id.complete_enrollment_done_btn).performClick();
        // Idling lets dialogs and fragments posted by the click appear before the asserts.
        shadowOf(activity.getMainLooper()).idle();
    }

    private void pickStateAndTerms() {
        // Row 1 is the first legal residence (MA).
        ((Spinner) activity.findViewById(R.id.choose_location_view_filter)).setSelection(1);
        ((CheckBox) activity.findViewById(R.id.complete_enrollment_checkbox_TOU)).setChecked(true);
        // Idling lets the posted spinner selection reach the form.
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void anUnenrolledMemberCompletesEnrollmentAndReachesTheScreensAfterLogin() throws Exception {
        // The full name is built from the member's first name, middle initial with a period, and
        // last name.
        assertEquals("Jane A. Doe", ((TextView) activity.findViewById(R.id.complete_enrollment_fullname)).getText());
        pickStateAndTerms();
        submit("jane@example.com", "Newpass123", "GLOBEX");
        // Success finishes the form and starts the after-login screen, and stores the new email
        // and the picked state's code.
        assertEquals(AfterLoginActivity.class.getName(), TestBackend.finished(activity).getComponent().getClassName());
        assertEquals("jane@example.com", MemberAppData.getInstance().getMemberInfo().getEmail());
        assertEquals("MA", MemberAppData.getInstance().getStateCode());
    }

    @Test
    public void theFormsRulesAndTheServersRefusalsShowTheirAnswers() throws Exception {
        // An email without '@' fails the form's own check, and the error is set on the email
        // field.
        submit("jane.example.com", "Newpass123", "");
        assertEquals(activity.getString(R.string.enrollment_validation_email),
                field(R.id.complete_enrollment_email).getError());
        // A missing password is marked and focused, not the valid email above it.
        submit("jane@example.com", "", "");
        assertEquals(activity.getString(R.string.enrollment_validation_password),
                field(R.id.complete_enrollment_password).getError());
        assertTrue(field(R.id.complete_enrollment_password).isFocused());
        // With a valid email and password but no state, the form shows the state dialog. No update
        // request fragment is added, so nothing is sent to the server.
        submit("jane@example.com", "Newpass123", "");
        assertEquals(activity.getString(R.string.state_alertdialog),
                TestBackend.dialogMessage(activity, "StateCodeDialog"));
        assertNull(activity.getSupportFragmentManager()
                .findFragmentByTag("UpdateMemberAuthenticationResponderFragment"));

        pickStateAndTerms();
        // From here the form passes its own checks. An email the backend already holds brings its
        // email-in-use dialog.
        submit("test@example.com", "Newpass123", "");
        assertEquals(activity.getString(R.string.enrollment_validation_emailInUse),
                TestBackend.dialogMessage(activity, "EmailInUseDialog"));
        // The server refuses a short password, and its dialog explains the minimum length.
        submit("jane@example.com", "short", "");
        assertTrue(TestBackend.dialogMessage(activity, "BadPasswordDialog").contains("at least 8 characters"));
        submit("jane@example.com", "Newpass123", "NOPE");
        final EditText key = (EditText) ((ViewGroup) activity.findViewById(R.id.complete_enrollment_group_keys))
                .getChildAt(0);
        // The group key error arrives after an asynchronous server answer, so the test waits for
        // it.
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return key.getError() != null;
            }
        });
        assertEquals(activity.getString(R.string.group_key_errorText), key.getError().toString());

        // Back leaves for the sign-in screen.
        activity.onBackPressed();
        // Back starts the sign-in screen explicitly.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

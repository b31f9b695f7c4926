/*
 * Tests LoginActivity against a local backend; setUp builds the activity and returns only once the
 * sign-in button is enabled, so each test starts from a ready screen. signIn fills both fields and
 * clicks the button, and each test then checks where the activity sends the member and what
 * MemberAppData holds. The cases are a good sign-in that reaches AfterLoginActivity and sets the
 * analytics user id, empty fields and a wrong password that store no account key, and unenrolled
 * or access-less accounts that go to their own setup screens.
 */
package com.taldavo.android.member.activity;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.taldavo.android.member.R;
import com.taldavo.android.member.TestBackend;
import com.taldavo.android.member.activity.setup.AccessNotEnabledActivity;
import com.taldavo.android.member.activity.setup.CompleteEnrollmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.UnenrolledMember;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private BackendServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The condition is polled until true; the enabled button marks the point where
                // sign-in can begin.
                return activity.findViewById(R.id.login_sign_in).isEnabled();
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_sign_in).performClick();
    }

    @Test
    public void aSeededMemberSignsInAndReachesTheLocationCheck() throws Exception {
        assertNotNull(MemberAppData.getInstance().getInstallationConfiguration().getState("MA"));
        // The last registered tracker is taken as the one the login screen uses; its screen name
        // is set before any sign-in.
        List<Tracker> trackers = GoogleAnalytics.getInstance(activity).trackers;
        Tracker ga = trackers.get(trackers.size() - 1);
        assertEquals(activity.getString(R.string.ga_login_screen_name), ga.screenName);
        signIn("test@example.com", "Passw0rd!");
        // A good sign-in stores the account key, member info and state code before moving on to
        // AfterLoginActivity.
        assertEquals(AfterLoginActivity.class.getName(), TestBackend.finished(activity).getComponent().getClassName());
        assertNotNull(MemberAppData.getInstance().getAccountKey());
        assertEquals("test@example.com", MemberAppData.getInstance().getMemberInfo().getEmail());
        assertEquals("MA", MemberAppData.getInstance().getStateCode());
        // After sign-in the tracker's "&uid" field carries the member's marketing id.
        assertEquals(MemberAppData.getInstance().getMemberInfo().getId().getMarketingId(), ga.fields.get("&uid"));
    }

    @Test
    public void aWrongPasswordShowsTheBackendsErrorAndEmptyFieldsAreMarked() throws Exception {
        // Empty fields are marked on the form itself; the following checks show both inputs get an
        // error.
        signIn("", "");
        assertNotNull(((EditText) activity.findViewById(R.id.login_email)).getError());
        assertNotNull(((EditText) activity.findViewById(R.id.login_password)).getError());

        signIn("test@example.com", "wrong");
        // The dialog shows the backend's own wording for bad credentials, and no account key is
        // stored.
        assertEquals("The email address or password you entered is incorrect.",
                TestBackend.dialogMessage(activity, "LoginErrorDialog"));
        assertNull(MemberAppData.getInstance().getAccountKey());
    }

    @Test
    public void aMemberNotEnrolledYetOrWithoutAccessIsSentToItsScreen() throws Exception {
        // The backend reports this account as not yet enrolled, so the next screen receives the
        // username, the unenrolled member and the missingLegalResidency flag as extras.
        signIn("jane.doe", "Temp1234");
        Intent next = TestBackend.nextStarted(activity);
        assertEquals(CompleteEnrollmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("jane.doe", next.getStringExtra("username"));
        assertEquals("Doe", next.<UnenrolledMember>getParcelableExtra("unenrolledMember").getLastName());
        assertTrue(next.getBooleanExtra("missingLegalResidency", false));

        signIn("noaccess@example.com", "Passw0rd!");
        assertEquals(AccessNotEnabledActivity.class.getName(),
                TestBackend.nextStarted(activity).getComponent().getClassName());
        // An account without access is sent to AccessNotEnabledActivity and leaves no account key
        // behind.
        assertNull(MemberAppData.getInstance().getAccountKey());
    }
}

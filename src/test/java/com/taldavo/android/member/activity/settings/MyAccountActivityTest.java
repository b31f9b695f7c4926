/*
 * Tests of the my-account screen run against a local test backend. The first test signs in and
 * opens the screen from settings. It recreates the screen and checks each profile field. It then
 * waits for the background poller's unread total, and expects back to finish the screen and start
 * settings. The second test builds the screen with no sign-in. It expects the screen to start the
 * login screen in enrollment mode and finish.
 */
package com.taldavo.android.member.activity.settings;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.TestBackend;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.entities.MemberAppData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyAccountActivityTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(MyAccountActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheMembersProfileFromSettingsAndBackReturnsThere() throws Exception {
        TestBackend.signIn(server, "test@example.com", "Passw0rd!");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_my_account).performClick();
        // The intent is the one settings started; recreate stands for the rotation.
        ActivityController<MyAccountActivity> controller = Robolectric.buildActivity(MyAccountActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        // a rotation: the restored profile shows in the layout again
        final MyAccountActivity activity = controller.recreate().get();

        assertEquals("Pat Q. Tester", text(activity, R.id.myAccount_name_text));
        assertEquals("test@example.com", text(activity, R.id.myAccount_email_text));
        // Gender shows as a localized string resource, not the server's raw value.
        assertEquals(activity.getString(R.string.misc_sex_female), text(activity, R.id.myAccount_gender_text));
        // The address joins the street and the city, state and postal code on two lines.
        assertEquals("1 Main Street\nBoston, MA 02108", text(activity, R.id.myAccount_address_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myAccount_address_label).getVisibility());
        // The username field is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.myAccount_username_text).getVisibility());
        // The web address shown is the backend's base URL, the one the app was signed in against.
        assertEquals(server.getBaseUrl(), text(activity, R.id.myAccount_web_address_text));
        // The expected text uses the activity's own date format, so the assert holds under any
        // locale; GregorianCalendar's month argument counts from zero.
        assertEquals(DateFormat.getDateFormat(activity).format(new GregorianCalendar(1980, 3, 12).getTime()),
                text(activity, R.id.myAccount_dob_text));
        // The headless poller keeps the member's updates.
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Comparing from the boxed constant stays false, rather than throwing, while the
                // total is still null.
                return Integer.valueOf(2).equals(MemberAppData.getInstance().getUnreadMsgTotal());
            }
        });

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back both finishes the screen and starts settings explicitly.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAnAccountItAsksForTheLogin() {
        // No sign-in happens first, so the screen has no member account.
        MyAccountActivity activity = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent asks for enrollment mode through its boolean extra.
        assertTrue(login.getBooleanExtra("enrollment", false));
        assertTrue(activity.isFinishing());
    }
}

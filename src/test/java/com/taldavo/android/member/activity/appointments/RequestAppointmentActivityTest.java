/*
 * Tests RequestAppointmentActivity against a local backend with a signed-in member. setUp fetches
 * the practices and providers through the member API, picks a practice, its first available
 * provider and a 9:30 slot on the second weekday ahead, builds the activity from makeIntent, and
 * waits until the submit button exists. One test checks the form's defaults, the phone rule and a
 * successful request, confirmed by the slot vanishing from the provider's availability. The other
 * adds a dependent through AddDependentActivity's result, then books the slot from outside first
 * so the submit fails, and feeds a proxy error straight to the responder fragment. The server is
 * stopped after each test.
 */
package com.taldavo.android.member.activity.appointments;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taldavo.android.member.R;
import com.taldavo.android.member.TestBackend;
import com.taldavo.android.member.activity.dependent.AddDependentActivity;
import com.taldavo.android.member.activity.providers.ShowProviderDetailActivityTest;
import com.taldavo.android.member.entities.ReminderOption;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.practices.Practices;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.RequestAppointmentResponderFragment;
import com.taldavo.android.member.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestAppointmentActivityTest {

    private BackendServer server;
    private Practice practice;
    private Provider provider;
    private Calendar slot;
    private RequestAppointmentActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.signIn(server, "test@example.com", "Passw0rd!");
        Gson gson = new Gson();
        // Index 1 is the second practice in the list, so the seeded data must hold at least two.
        practice = gson.fromJson(get("/restws/mem/entities/practices"), Practices.class).getPractices()[1];
        // The provider id is sent in its encrypted form, as the API paths here expect.
        provider = gson.fromJson(get("/restws/mem/entities/providers/practice/" + practice.getId().getEncryptedId()),
                PracticeProviders.class).getAvailableProviders()[0];
        // the second weekday from now: more than a day ahead at any hour, so "1 day" is offered
        slot = ShowProviderDetailActivityTest.nextWeekday(ShowProviderDetailActivityTest.nextWeekday());
        slot.set(Calendar.HOUR_OF_DAY, 9);
        slot.set(Calendar.MINUTE, 30);
        activity = Robolectric.buildActivity(RequestAppointmentActivity.class, RequestAppointmentActivity.makeIntent(
                RuntimeEnvironment.getApplication(), practice, provider, slot)).setup().get();
        // The submit button only exists once the form is shown, so tests wait for it before
        // touching any view.
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.request_appointment_submit) != null;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String get(String path) throws Exception {
        return TestBackend.callAsMember(server, "GET", path, null);
    }

    private String iso(Calendar date) throws Exception {
        // The slot as an ISO date-time in the default time zone, URL-encoded because it goes into
        // a query string or form body; the same zone lets it match the time the app sends.
        return URLEncoder.encode(Utils.formatISODateTime(date.getTime(), TimeZone.getDefault()), "UTF-8");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aPhoneIsNeededThenTheRequestIsStoredAndConfirmed() throws Exception {
        // The date label uses this pattern in the default locale, so a change in the activity's
        // format breaks this check.
        assertEquals(new SimpleDateFormat("EEEE, MMMM d 'at' h:mm a").format(slot.getTime()),
                text(R.id.request_appointment_date));
        assertEquals("Dana Whitfield, Primary Care", text(R.id.request_appointment_provider));
        ListView who = (ListView) activity.findViewById(R.id.request_appointment_dependentsView);
        // The member is always the first row and is checked by default, so position 0 is the
        // preselected person.
        assertEquals(3, who.getCount()); // me, Sam, Lily
        assertEquals(0, who.getCheckedItemPosition());
        assertEquals("1 day", ((ReminderOption) ((Spinner) activity.findViewById(
                R.id.request_appointment_reminder_spinner)).getSelectedItem()).getLabel());

        EditText phone = (EditText) activity.findViewById(R.id.request_appointment_phone_number);
        // With an empty phone the click only sets an error; the missing responder fragment shows
        // no request was sent.
        phone.setText("");
        activity.findViewById(R.id.request_appointment_submit).performClick();
        assertEquals("Please enter a phone number.", phone.getError().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RequestAppointmentResponderFragment"));

        phone.setText("6175550100");
        activity.findViewById(R.id.request_appointment_submit).performClick();
        // Success replaces the activity's content with AppointmentConfirmedFragment, so the test
        // waits for that fragment.
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                        instanceof AppointmentConfirmedFragment;
            }
        });
        assertEquals(5, shadowOf(activity).getResultCode());
        // the stand-in has stored it: the time is no longer offered
        ProviderInfo info = new Gson().fromJson(get("/restws/mem/entities/provider/" + provider.getId().getEncryptedId()
                + "/info?includeAppointmentAvailability=true&appointmentDate=" + iso(slot)), ProviderInfo.class);
        // The booked time is compared in the same ISO form the server lists.
        assertFalse(Arrays.asList(info.getAvailableAppointmentTimeSlots())
                .contains(Utils.formatISODateTime(slot.getTime(), TimeZone.getDefault())));
        assertEquals(15, info.getAvailableAppointmentTimeSlots().length);
    }

    @Test
    public void anAddedDependentIsChosenAndATakenTimeShowsTheSchedulingError() throws Exception {
        activity.findViewById(R.id.request_appointment_addDependent).performClick();
        // The add-dependent screen is started for a result, and its intent is what builds
        // AddDependentActivity here.
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        AddDependentActivity addDependent = Robolectric.buildActivity(AddDependentActivity.class, add.intent)
                .setup().get();
        addDependent.addDependent("Zoe", "Tester", "2019-05-01");
        TestBackend.finished(addDependent);
        assertEquals(Activity.RESULT_OK, shadowOf(addDependent).getResultCode());
        // Handing the result back makes the list grow by one; the new dependent is appended at
        // position 3 and becomes the checked row.
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(addDependent).getResultIntent());
        ListView who = (ListView) activity.findViewById(R.id.request_appointment_dependentsView);
        assertEquals(4, who.getCount());
        assertEquals(3, who.getCheckedItemPosition());
        assertEquals("Zoe Tester", ((Dependent) who.getItemAtPosition(3)).getFullName(false));

        // the time is booked by another request first
        TestBackend.callAsMember(server, "POST", "/restws/mem/entities/selfSchedule/createAppointment", "providerId="
                + provider.getId().getEncryptedId() + "&phoneNumber=6175550199&appointmentDate=" + iso(slot));
        activity.findViewById(R.id.request_appointment_submit).performClick();
        // The backend's scheduling message reaches the user through the REST error dialog.
        assertTrue(TestBackend.dialogMessage(activity, "restClientErrorDialog").contains("has just been taken"));
        // a proxy's error page is no scheduling error: the general error
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("restClientErrorDialog")).dismiss();
        ((RequestAppointmentResponderFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("RequestAppointmentResponderFragment"))
                .handleRestClientResult(502, "<html><body>Bad Gateway</body></html>");
        assertEquals(activity.getString(R.string.error_general_message),
                TestBackend.dialogMessage(activity, "restClientErrorDialog"));
        // After any of these errors the form stays; no confirmation fragment replaces it.
        assertFalse(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof AppointmentConfirmedFragment);
    }
}

/*
 * Robolectric tests of the provider detail screen run against a local test backend, signed in
 * before each test. open() builds the screen's intent the way the practices screen does. It
 * fetches the practices, then the second practice's available providers, then the first provider's
 * info with availability for the given date, and sets the screen up from that intent. The tests
 * check the shown details and time grid, launching the request form from a time, passing its
 * result back, and changing to a date with no times after a recreation. nextWeekday gives a
 * weekday at midnight, since the tests expect times on weekdays and none on a Saturday.
 */
package com.taldavo.android.member.activity.providers;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taldavo.android.member.R;
import com.taldavo.android.member.TestBackend;
import com.taldavo.android.member.activity.appointments.RequestAppointmentActivity;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.practices.Practices;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowProviderDetailActivityTest {

    private BackendServer server;
    private ActivityController<ShowProviderDetailActivity> controller;
    private ShowProviderDetailActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.signIn(server, "test@example.com", "Passw0rd!");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String get(String path) throws Exception {
        return TestBackend.callAsMember(server, "GET", path, null);
    }

    /** The next day from Monday to Friday, at midnight. */
    public static Calendar nextWeekday() {
        return nextWeekday(Calendar.getInstance());
    }

    /** The next day from Monday to Friday after the given day, at midnight. */
    public static Calendar nextWeekday(Calendar after) {
        // Cloned so the caller's calendar is left untouched.
        Calendar day = (Calendar) after.clone();
        // Clearing the time fields to midnight lets a later hour-and-minute change give an exact
        // instant to compare.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // The do-while always moves at least one day, so today is never returned. From a Friday:
        // Saturday and Sunday are skipped, giving Monday.
        do {
            day.add(Calendar.DATE, 1);
        } while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        return day;
    }

    /** Opens the schedule of Dana Whitfield (Family Medicine Group) as the practices screen does. */
    private void open(Calendar scheduleDate) throws Exception {
        Gson gson = new Gson();
        // Index 1 is the backend's second practice, the one the practices screen test picks; the
        // provider is its first available one.
        Practice practice = gson.fromJson(get("/restws/mem/entities/practices"), Practices.class).getPractices()[1];
        Provider provider = gson.fromJson(get("/restws/mem/entities/providers/practice/"
                + practice.getId().getEncryptedId()), PracticeProviders.class).getAvailableProviders()[0];
        // The date is formatted as an ISO date-time in the default zone and URL-encoded, since
        // that text holds characters such as ':'.
        ProviderInfo info = gson.fromJson(get("/restws/mem/entities/provider/" + provider.getId().getEncryptedId()
                + "/info?includeAppointmentAvailability=true&appointmentDate="
                + URLEncoder.encode(Utils.formatISODateTime(scheduleDate.getTime(), TimeZone.getDefault()), "UTF-8")),
                ProviderInfo.class);
        // setup runs the full start-up lifecycle before the activity is read.
        controller = Robolectric.buildActivity(ShowProviderDetailActivity.class, ShowProviderDetailActivity.makeIntent(
                RuntimeEnvironment.getApplication(), practice, provider, info, true, true, scheduleDate, true)).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aProvidersTimesOnADateShowAndATimeOpensTheRequestForm() throws Exception {
        Calendar day = nextWeekday();
        open(day);
        assertEquals("Dana Whitfield", text(R.id.provider_details_first_name_last_name));
        assertEquals("Primary Care", text(R.id.provider_details_specialty));
        assertEquals(Utils.formatAppointmentDate(day.getTime()), text(R.id.provider_details_appointment_date_selector));
        assertEquals(View.GONE, activity.findViewById(R.id.provider_details_btnTalkNow).getVisibility());
        GridView times = (GridView) activity.findViewById(R.id.provider_details_availability_grid);
        assertEquals(16, times.getAdapter().getCount()); // 9:00 to 16:30, every 30 minutes

        // Position 1 is the second slot: 9:00 plus 30 minutes, so 9:30.
        times.getAdapter().getView(1, null, times).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The request form is started for a result with request code 100, so its answer comes back
        // to this screen.
        assertEquals(100, request.requestCode);
        assertEquals(RequestAppointmentActivity.class.getName(), request.intent.getComponent().getClassName());
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 30);
        // The midnight day set to 9:30 must equal the parsed extra, so the extra is the slot's
        // start time in the default zone.
        assertEquals(day.getTime(), Utils.parseISODateTime(request.intent.getStringExtra("appointmentDate")));

        // the confirmed appointment (result 5) is passed on to the practices screen
        shadowOf(activity).receiveResult(request.intent, 5, null);
        // The screen sets the same code as its own result and finishes.
        assertEquals(5, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDateWithoutTimesPickedFromTheDropdownAfterARotationShowsNoAvailability() throws Exception {
        open(nextWeekday());
        // after a rotation the restored details take the new date's times
        activity = controller.recreate().get();
        View selector = activity.findViewById(R.id.provider_details_appointment_date_selector);
        // A raw touch down and up opens the date picker on the selector.
        selector.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        selector.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("datePickerDialog")).getDialog();
        Calendar saturday = nextWeekday();
        // Moves forward to the Saturday of that week: from Monday (2) it adds 7 - 2 = 5 days; from
        // Friday (6) it adds 1.
        saturday.add(Calendar.DATE, Calendar.SATURDAY - saturday.get(Calendar.DAY_OF_WEEK));
        // Calendar and the picker both count months from zero, so the values pass straight
        // through.
        picker.updateDate(saturday.get(Calendar.YEAR), saturday.get(Calendar.MONTH), saturday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final GridView times = (GridView) activity.findViewById(R.id.provider_details_availability_grid);
        // The times reload for the new date asynchronously, so the test waits for the grid to
        // empty before checking the message.
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return times.getAdapter().getCount() == 0;
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.provider_details_no_availability_text).getVisibility());
        assertEquals(Utils.formatAppointmentDate(saturday.getTime()), text(R.id.provider_details_appointment_date_selector));
    }
}

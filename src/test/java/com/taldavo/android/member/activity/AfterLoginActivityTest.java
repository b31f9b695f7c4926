/*
 * Drives AfterLoginActivity under Robolectric against a local backend that each test starts and
 * signs a member into. When permission and a last known location exist, the activity starts
 * FetchAddressIntentService with that location and, once an admin area comes back, may ask in a
 * dialog whether to switch the member's state before moving on to CheckForAppointmentActivity. The
 * helpers set up the device location, answer the service through its own ResultReceiver, and press
 * dialog buttons, idling the main looper after each so posted work runs before any assertion.
 * backendState reads the stored state back from the server, so a Yes can be checked end to end.
 * tearDown resets the shared MemberAppData launch type and stops the server.
 */
package com.taldavo.android.member.activity;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taldavo.android.member.R;
import com.taldavo.android.member.TestBackend;
import com.taldavo.android.member.activity.appointments.CheckForAppointmentActivity;
import com.taldavo.android.member.activity.appointments.StartAppointmentActivity;
import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.UriType;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.location.FetchAddressIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AfterLoginActivityTest {

    /**
     * Tag under which the state-change dialog is looked up; a mismatch with the activity's tag
     * makes every lookup return null and answer() throw.
     */
    private static final String ALERT = "current_location_changed_alert";

    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The signed-in member's own state is MA, which is what the No test expects to stay
        // unchanged.
        server = TestBackend.start();
        TestBackend.signIn(server, "test@example.com", "Passw0rd!");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // MemberAppData is a singleton that outlives each test, so a launch type set by one test
        // would otherwise route the next test's activity.
        MemberAppData.getInstance().setLaunchedUriType(new UriType(0));
        server.stop();
    }

    /** The device has a last known location and the app may read it. */
    private void deviceLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.71);
        location.setLongitude(-74.0);
        // Both the granted permission and the enabled provider are needed; the last test shows
        // that without the permission no address service is started at all.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The latitude 40.71 set here is what the first test reads back from the service's extra,
        // within a tolerance of 0.001.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * The geocoder's answer for the started service. Robolectric's ShadowGeocoder is set per
     * Geocoder instance, and the service makes its own, so the service's success answer is sent.
     */
    private static void geocoded(Intent service, String adminArea) {
        Address address = new Address(Locale.US);
        address.setAdminArea(adminArea);
        Bundle result = new Bundle();
        result.putParcelable(FetchAddressIntentService.RESULT_ADDRESS_KEY, address);
        ((ResultReceiver) service.getParcelableExtra(FetchAddressIntentService.RECEIVER))
                .send(FetchAddressIntentService.SUCCESS_RESULT, result);
        // Idling runs anything the receiver posted to the main thread, so the dialog (or the move
        // on) exists before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent startedService() {
        // Each call takes one recorded service off the queue, so every activity build is followed
        // by exactly one call; with none started the next line fails.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    private static void answer(AfterLoginActivity activity, int button) {
        // Returns null when no dialog was shown, so this helper is only used where a dialog is
        // expected.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ALERT);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String backendState() throws Exception {
        // Reads the account info as JSON through Gson, so the state checked is what the server
        // stored, not the app's cached copy.
        return new Gson().fromJson(TestBackend.callAsMember(server, "GET", "/restws/mem/entities/member/accountInfo",
                null), Member.class).getState().getCode();
    }

    @Test
    public void aDeviceInAnotherStateAsksAndYesStoresTheNewStateThenChecksForAVisit() throws Exception {
        deviceLocation();
        // setup() runs the activity through create, start and resume, which is where it starts the
        // address service.
        AfterLoginActivity activity = Robolectric.buildActivity(AfterLoginActivity.class).setup().get();
        Intent service = startedService();
        assertEquals(40.71, ((Location) service.getParcelableExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA))
                .getLatitude(), 0.001);
        // New York differs from the member's state, which is what makes the activity ask.
        geocoded(service, "New York");

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ALERT);
        assertTrue(((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString()
                .contains("New York"));
        answer(activity, DialogInterface.BUTTON_POSITIVE);

        // The returned intent names the screen the activity moved on to after the dialog was
        // answered.
        Intent next = TestBackend.finished(activity);
        assertEquals(CheckForAppointmentActivity.class.getName(), next.getComponent().getClassName());
        // Yes updates all three places: the app's state code, the cached member info and, below,
        // the server.
        assertEquals("NY", MemberAppData.getInstance().getStateCode());
        assertEquals("NY", MemberAppData.getInstance().getMemberInfo().getState().getCode());
        assertEquals("NY", backendState());

        // The check for an existing visit leads on to the practices.
        CheckForAppointmentActivity check = Robolectric.buildActivity(CheckForAppointmentActivity.class, next).setup().get();
        assertEquals(ShowPracticeProvidersActivity.class.getName(),
                shadowOf(check).getNextStartedActivity().getComponent().getClassName());
        assertTrue(check.isFinishing());
    }

    @Test
    public void noGoesOnUnchangedAndTheMembersOwnStateOrNoAddressAsksNothing() throws Exception {
        deviceLocation();
        AfterLoginActivity activity = Robolectric.buildActivity(AfterLoginActivity.class).setup().get();
        geocoded(startedService(), "New York");
        answer(activity, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(CheckForAppointmentActivity.class.getName(),
                TestBackend.finished(activity).getComponent().getClassName());
        // No leaves MA in both the app and the server.
        assertEquals("MA", MemberAppData.getInstance().getStateCode());
        assertEquals("MA", backendState());

        activity = Robolectric.buildActivity(AfterLoginActivity.class).setup().get();
        // A lowercase name of the member's own state asks nothing, so the comparison does not
        // depend on case.
        geocoded(startedService(), "massachusetts");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ALERT));
        assertEquals(CheckForAppointmentActivity.class.getName(),
                TestBackend.finished(activity).getComponent().getClassName());

        // The service itself: the host's geocoder finds no address for the location.
        activity = Robolectric.buildActivity(AfterLoginActivity.class).setup().get();
        // handleIntent runs the service's work in the test thread with the very intent the
        // activity started; the idle then delivers its result.
        Robolectric.buildIntentService(FetchAddressIntentService.class, startedService()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // With no address found nothing is stored, no dialog appears, and the activity still moves
        // on.
        assertNull(MemberAppData.getInstance().getGeoLocationAddress());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ALERT));
        assertEquals(CheckForAppointmentActivity.class.getName(),
                TestBackend.finished(activity).getComponent().getClassName());
    }

    @Test
    public void withoutPermissionOrLocationItGoesOnByTheLaunchType() throws Exception {
        MemberAppData data = MemberAppData.getInstance();
        data.setLaunchedUriType(new UriType(2));
        AfterLoginActivity activity = Robolectric.buildActivity(AfterLoginActivity.class).setup().get();
        // No permission was granted here, so no service was started and the launch type alone
        // picks the next screen.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(InboxActivity.class.getName(), TestBackend.finished(activity).getComponent().getClassName());
        // The launch type is reset to 0 after it is used, so it routes only one launch.
        assertEquals(0, data.getLaunchedUriType().getLaunchedURI());

        // With the permission but no last known location it goes on too.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        UriType appointment = new UriType(1);
        // The engagementId parameter is handed on as an extra and shows up in
        // StartAppointmentActivity's message text.
        appointment.getParams().put("engagementId", "eng-42");
        data.setLaunchedUriType(appointment);
        activity = Robolectric.buildActivity(AfterLoginActivity.class).setup().get();
        assertNull(shadowOf(app).getNextStartedService());
        Intent next = TestBackend.finished(activity);
        assertEquals(StartAppointmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("eng-42", next.getStringExtra("engagementId"));
        assertEquals(0, data.getLaunchedUriType().getLaunchedURI());
        assertTrue(((TextView) Robolectric.buildActivity(StartAppointmentActivity.class, next).setup().get()
                .findViewById(R.id.plain_message_text)).getText().toString().contains("eng-42"));
    }
}

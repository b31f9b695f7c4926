/*
 * Tests of the change-location screen run against a local test backend, signed in before each test
 * as a member whose stored state is Massachusetts (code MA). The first test opens the screen from
 * settings and recreates it. It then picks another state and saves. It checks the return to
 * settings, the toast, the local member data and the server's account info. The second test saves
 * with no matching state and expects a dialog. It then starts the screen for a result with a state
 * name, which answers RESULT_OK instead of opening settings.
 */
package com.taldavo.android.member.activity.settings;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v4.app.DialogFragment;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taldavo.android.member.R;
import com.taldavo.android.member.TestBackend;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Member;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeLocationActivityTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.signIn(server, "test@example.com", "Passw0rd!");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aPickedStateIsSavedOnTheServerAndLeadsBackToSettings() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_change_location).performClick();
        // a rotation: the restored form shows in the layout again, under the home button
        ChangeLocationActivity activity = Robolectric.buildActivity(ChangeLocationActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().recreate().get();
        // The home-as-up bit must be set in the action bar's display options.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Spinner spinner = (Spinner) activity.findViewById(R.id.choose_location_view_filter);
        assertEquals("Massachusetts", spinner.getSelectedItem());

        // Position 2 is the state saved as NY, as the asserts below show.
        spinner.setSelection(2);
        // Idling lets the posted selection callback run before Save reads the pick.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_Save).performClick();
        Intent next = TestBackend.finished(activity);
        // Saving goes back to settings with CLEAR_TOP, so a settings screen already in the stack
        // is reused.
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(activity.getString(R.string.reset_location_success_message), ShadowToast.getTextOfLatestToast());
        MemberAppData data = MemberAppData.getInstance();
        // The new state code must reach three places: the app-wide code, the cached member info
        // and the server's account record.
        assertEquals("NY", data.getStateCode());
        assertEquals("NY", data.getMemberInfo().getState().getCode());
        assertEquals("NY", new Gson().fromJson(TestBackend.callAsMember(server, "GET",
                "/restws/mem/entities/member/accountInfo", null), Member.class).getState().getCode());
    }

    @Test
    public void anEmptyPickAsksForAStateAndAScreenStartedForAResultAnswersOk() throws Exception {
        // The name matches no state, so nothing is preselected and Save has no state to send.
        ChangeLocationActivity activity = Robolectric.buildActivity(ChangeLocationActivity.class,
                ChangeLocationActivity.makeIntent(RuntimeEnvironment.getApplication(), "Atlantis")).setup().get();
        activity.findViewById(R.id.btn_Save).performClick();
        // Idling lets the dialog fragment commit before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("must_select_state");
        assertEquals(activity.getString(R.string.state_alertdialog),
                ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        // Save ends in the dialog, so the screen stays open and the stored state keeps its MA
        // code.
        assertEquals("MA", MemberAppData.getInstance().getStateCode());

        // Started for a result with a given state name: it is preselected, saved and answered.
        ActivityController<ChangeLocationActivity> controller = Robolectric.buildActivity(ChangeLocationActivity.class,
                ChangeLocationActivity.makeIntent(activity, "connecticut"));
        activity = controller.get();
        // The calling activity is set before setup so that the screen sees during creation that it
        // was started for a result.
        shadowOf(activity).setCallingActivity(new ComponentName(activity, SettingsActivity.class));
        controller.setup();
        // The lower-case name still preselects the matching state.
        assertEquals("Connecticut", ((Spinner) activity.findViewById(R.id.choose_location_view_filter)).getSelectedItem());
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_Save).performClick();
        // Nothing is started on finishing; the caller gets RESULT_OK instead.
        assertNull(TestBackend.finished(activity));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("CT", MemberAppData.getInstance().getStateCode());
    }
}

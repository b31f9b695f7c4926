/*
 * Runs right after login and checks whether the member's current location matches their legal
 * residence state. It adds a headless fetch-address fragment. When that fragment calls back, it
 * compares the geolocated state, matched by name against the installation's state list, with the
 * member's stored state. If they differ, a yes/no dialog appears: yes adds a fragment that updates
 * legal residence and reports back through onStateUpdated, and no goes straight on. Every path
 * ends in startNextActivity, which routes by the launched URI type and finishes this activity.
 * geoLocationStateCode carries the matched code across these steps and across recreation.
 */
package com.taldavo.android.member.activity;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.appointments.CheckForAppointmentActivity;
import com.taldavo.android.member.activity.appointments.StartAppointmentActivity;
import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.UriType;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.fragment.UpdateLegalResidenceResponderFragment;
import com.taldavo.android.member.location.FetchAddressResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;

import java.util.List;

/**
 * This class simply is the root view to set up fragments that will handle getting
 * current location and alerting user if current location matches current residence or not.
 */
public class AfterLoginActivity extends AppCompatActivity implements FetchAddressResponderFragment.FetchAddressListener,
        UpdateLegalResidenceResponderFragment.OnStateUpdatedListener {

    private static final String FETCH_ADDRESS_RESPONDER_TAG = "FetchAddressResponder";
    private static final String ALERT_DIALOG_TAG = "current_location_changed_alert";
    private static final String GEOLOCATION_STATE_CODE = "geoLocationStateCode";
    private static final String UPDATE_LEGAL_RESIDENCE_RESPONDER_TAG = "LegalResidenceResponder";

    /**
     * Code of the installation state whose name matched the geolocated admin area; stays null when
     * nothing matched, which skips both the dialog and the update.
     */
    private String geoLocationStateCode;

    private static final String LOG_TAG = AfterLoginActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            // Removes 'Home' as back button which causes onOptionsItemSelected to be called.
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        setContentView(R.layout.after_login);

        // Only on first creation; after recreation the fragment manager restores the responder
        // already added, so adding here again would create a second one under the same tag.
        if (savedInstanceState == null) {
            // Bring up fragment to fetch current address.
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            FetchAddressResponderFragment responder = new FetchAddressResponderFragment();
            ft.add(responder, FETCH_ADDRESS_RESPONDER_TAG);
            ft.commit();
        } else {
            // restore listener
            CustomAlertDialogFragment alertDialogFragment = (CustomAlertDialogFragment) getSupportFragmentManager().findFragmentByTag(ALERT_DIALOG_TAG);
            if (alertDialogFragment != null) {
                alertDialogFragment.setListener(listener);
            }
        }

    }

    @Override
    public void onFetchAddressDone() {

        LogUtil.d(LOG_TAG, "GeoLocation address fetched");

        MemberAppData memAppData = MemberAppData.getInstance();

        // check state of Android current location against legal state
        Address geoLocationAddress = memAppData.getGeoLocationAddress();

        // Each lookup is null-guarded, so a missing member, state or geolocated address leaves the
        // matching code null rather than throwing.
        State currentState = memAppData.getMemberInfo() != null ? memAppData.getMemberInfo().getState() : null;
        String currentStateCode = (currentState != null) ? currentState.getCode() : null;
        String geoLocationState = (geoLocationAddress != null) ? geoLocationAddress.getAdminArea() : null;

        List<State> states = memAppData.getInstallationConfiguration().getStates();
        // Names are compared case-insensitively to the admin area; a null geoLocationState never
        // matches because equalsIgnoreCase(null) is false, and if several names match, the last
        // one wins.
        for (State state : states) {
            if (state.getName().equalsIgnoreCase(geoLocationState)) {
                geoLocationStateCode = state.getCode();
            }
        }

        // states don't match, ask user if want to update their profile.
        if (geoLocationStateCode != null && !geoLocationStateCode.equals(currentStateCode)) {
            LogUtil.d(LOG_TAG, "GeoLocation address does not match current legal residency");
            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            // The message is filled with the admin-area name as geocoded, not the state code.
            String message = getString(R.string.current_location_changed, geoLocationState);
            params.buildTwoButtonDialog(message, R.string.misc_yes, R.string.misc_no, true);
            CustomAlertDialogFragment.showDialog(AfterLoginActivity.this, ALERT_DIALOG_TAG, params, listener);
        } else {
            startNextActivity();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that a Yes tapped on a dialog that survived rotation still has a code for
        // updateLocation.
        outState.putString(GEOLOCATION_STATE_CODE, geoLocationStateCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored here because onCreate does not read this key; the value is null if nothing was
        // saved.
        geoLocationStateCode = savedInstanceState.getString(GEOLOCATION_STATE_CODE);
    }

    @Override
    public void onStateUpdated(String stateCode) {

        // A null code means no update result to apply, but the flow still continues to the next
        // screen.
        if (stateCode != null) {
            MemberAppData memberAppData = MemberAppData.getInstance();
            InstallationConfiguration installationConfig = memberAppData.getInstallationConfiguration();
            memberAppData.setStateCode(stateCode);
            // The State object is resolved from the code just stored in app data, so the member
            // info and the state code stay consistent.
            State state = installationConfig.getState(memberAppData.getStateCode());
            if (memberAppData.getMemberInfo() != null) {
                memberAppData.getMemberInfo().setState(state);
            }
        }
        startNextActivity();
    }

    /**
     * User has chosen to update profile so fire off fragment to handle the call.
     */
    private void updateLocation() {
        LogUtil.d(LOG_TAG, "updateLocation");

        // Guard for a dialog answered after the code was lost; without a code there is nothing to
        // submit, so the flow simply moves on.
        if (geoLocationStateCode != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            UpdateLegalResidenceResponderFragment updateLegalResidenceResponder = UpdateLegalResidenceResponderFragment.newInstance(geoLocationStateCode);
            ft.add(updateLegalResidenceResponder, UPDATE_LEGAL_RESIDENCE_RESPONDER_TAG);
            ft.commit();
        } else {
            startNextActivity();
        }
    }

    /**
     * kick off next activity to pick up appointment or inbox
     */
    private void startNextActivity() {
        LogUtil.d(LOG_TAG, "Continue to next activity");

        MemberAppData memAppData = MemberAppData.getInstance();
        UriType uriType = memAppData.getLaunchedUriType();

        // launching next screen
        if (uriType.getLaunchedURI() == 2) {
            // jump to inbox screen
            Intent intent = new Intent(AfterLoginActivity.this, InboxActivity.class);
            startActivity(intent);
        } else if (uriType.getLaunchedURI() == 1) {
            // The cast assumes the engagementId param is a String; if the key is absent, null is
            // passed to makeIntent.
            String engagementId = (String) uriType.getParams().get("engagementId");

            // jump to appointment screen
            Intent intent = StartAppointmentActivity.makeIntent(AfterLoginActivity.this, engagementId, true);
            startActivity(intent);
        } else {
            // check for existing visit before starting new visit
            Intent intent = new Intent(this, CheckForAppointmentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }

        // reset the appdata for launching a specific workflow
        uriType.resetAppLaunch();

        // close this activity
        finish();
    }

    /**
     * Created per activity instance; both buttons lead to startNextActivity, Yes possibly after a
     * residence update. The button id is ignored.
     */
    private final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
        @Override
        public void onPositiveClick(int id) {
            LogUtil.d(LOG_TAG, "listener - onPositiveClick");

            // update user's current location
            updateLocation();
        }

        @Override
        public void onNegativeClick(int id) {
            LogUtil.d(LOG_TAG, "listener - onNegativeClick");

            // dismiss and continue
            startNextActivity();
        }
    };

}

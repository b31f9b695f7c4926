/*
 * Runs the launch and sign-in flow. On first creation it adds a headless responder fragment that
 * loads the installation configuration, and only when that arrives are sign-in and sign-up
 * enabled. A valid sign-in adds an authenticate responder. By HTTP status, that responder hands
 * off to onAuthenticated, onAuthenticationRefused or onEnrollmentIncomplete. onAuthenticated
 * stores the account key in the MemberAppData singleton and adds an account-info responder, whose
 * callback ends the flow. That callback answers RESULT_OK when a caller started this screen for a
 * result, and otherwise opens AfterLoginActivity.
 */
package com.taldavo.android.member.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.setup.AccessNotEnabledActivity;
import com.taldavo.android.member.activity.setup.CompleteEnrollmentActivity;
import com.taldavo.android.member.activity.setup.TellUsAboutYourselfActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.authenticate.AuthInfo;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.member.UnenrolledMember;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.RestClientResponderFragment;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.Constants;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * The launcher screen: loads the installation configuration and signs the member in. Started for
 * a result (Constants.LOGIN_REQUEST) it answers RESULT_OK once signed in; otherwise it opens
 * {@link AfterLoginActivity}.
 */
public class LoginActivity extends BaseApplicationFragmentActivity implements GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener {

    /**
     * Hides the inherited LOG_TAG, so this class's log lines carry LoginActivity's own name.
     */
    private static final String LOG_TAG = LoginActivity.class.getName();

    /**
     * Tags under which the headless responders and the error dialog are registered; signIn looks
     * up the authenticate tag to replace an earlier responder.
     */
    private static final String CONFIGURATION_RESPONDER_TAG = "InstallationConfigurationResponder";
    private static final String AUTHENTICATE_RESPONDER_TAG = "AuthenticateResponder";
    private static final String ACCOUNT_INFO_RESPONDER_TAG = "AccountInfoResponder";
    private static final String LOGIN_ERROR_DIALOG_TAG = "LoginErrorDialog";

    /**
     * Bound once in onCreate; the sign-in button and sign-up link stay disabled until
     * onConfigurationLoaded enables them.
     */
    private EditText emailText;
    private EditText passwordText;
    private Button signInButton;
    private TextView signUpLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Restore what MyApplication saved in the preferences.
        final MyApplication app = (MyApplication) getApplication();
        // Device id and token are set up here, before any responder below is queued.
        app.setDeviceId();
        app.setDeviceToken();
        final SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
        // With no saved language key, the language falls back to LANGUAGE_SYSTEM_SETTINGS.
        MemberAppData.getInstance().setLanguageKey(
                settings.getString(Constants.LANGUAGE_KEY, MemberAppData.LANGUAGE_SYSTEM_SETTINGS));

        emailText = (EditText) findViewById(R.id.login_email);
        passwordText = (EditText) findViewById(R.id.login_password);
        signInButton = (Button) findViewById(R.id.login_sign_in);
        signUpLink = (TextView) findViewById(R.id.login_sign_up);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        signUpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, TellUsAboutYourselfActivity.class));
            }
        });

        // Only on first creation: after recreation the fragment manager restores the tagged
        // responders itself, so adding another here would start a second configuration request and
        // count the launch twice.
        if (savedInstanceState == null) {
            MemberAppData.getInstance().getEventTrackerCollection().trackAppLaunchFromSplash(this, getIntent());
            // Signing in and up wait for the configuration, which the next screens read.
            signInButton.setEnabled(false);
            signUpLink.setEnabled(false);
            // The responder has no container; it is only a holder for the request and is found by
            // its tag.
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(new InstallationConfigurationResponderFragment(), CONFIGURATION_RESPONDER_TAG);
            ft.commit();
        }
    }

    private void signIn() {
        // Only the email is trimmed: an email of "  " becomes empty and is flagged, while spaces
        // in a password count as characters.
        final String email = emailText.getText().toString().trim();
        final String password = passwordText.getText().toString();
        // A flag instead of an early return, so both errors show at once when both fields are
        // empty.
        boolean valid = true;
        if (TextUtils.isEmpty(email)) {
            emailText.setError(getString(R.string.login_email_error));
            valid = false;
        }
        if (TextUtils.isEmpty(password)) {
            passwordText.setError(getString(R.string.login_password_error));
            valid = false;
        }
        if (valid) {
            // A responder sends once, so a retry after a refused sign-in replaces the old one.
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final Fragment prev = fm.findFragmentByTag(AUTHENTICATE_RESPONDER_TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            // The credentials travel in the fragment's arguments, which the responder reads when
            // it sends and again on a 403 answer.
            ft.add(AuthenticateResponderFragment.newInstance(email, password), AUTHENTICATE_RESPONDER_TAG);
            ft.commit();
        }
    }

    /**
     * Called by the configuration responder on a 200 answer. The configuration goes into
     * MemberAppData for later screens; for example, the dependents list reads
     * isShowMiddleInitialOnEnrollment from it.
     */
    void onConfigurationLoaded(InstallationConfiguration configuration) {
        MemberAppData.getInstance().setInstallationConfiguration(configuration);
        signInButton.setEnabled(true);
        signUpLink.setEnabled(true);
    }

    /**
     * The account key is stored in MemberAppData before the account-info request is queued with
     * that same key. That stored key is what the base onResume checks for a session.
     */
    void onAuthenticated(AuthInfo authInfo) {
        LogUtil.d(LOG_TAG, "Signed in");
        ((MyApplication) getApplication()).saveDeviceToken(authInfo.getDeviceToken());
        MemberAppData.getInstance().setAccountKey(authInfo.getAccountKey());
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(GetAccountInfoResponderFragment.newInstance(authInfo.getAccountKey()), ACCOUNT_INFO_RESPONDER_TAG);
        ft.commit();
    }

    /**
     * AUTH_DTC_NOT_ALLOWED opens a separate screen. Any other refusal shows the server's message
     * in a dialog, and the member stays here to try again.
     */
    void onAuthenticationRefused(RestClientError error) {
        if (error.getOlcError() == RestClientErrorReason.AUTH_DTC_NOT_ALLOWED) {
            startActivity(new Intent(this, AccessNotEnabledActivity.class));
        } else {
            CustomAlertDialogFragment.showSimpleDialog(this, LOGIN_ERROR_DIALOG_TAG, error.getMessage());
        }
    }

    /**
     * A member the backend knows who has not completed enrollment signed in with the temporary
     * credentials: the enrollment is completed first.
     */
    void onEnrollmentIncomplete(String username, String password, UnenrolledMember unenrolledMember) {
        // The boolean passed is whether the unenrolled member's state is null; the email and
        // password entered are passed on with it.
        startActivity(CompleteEnrollmentActivity.makeIntent(this, username, password,
                unenrolledMember.getState() == null, unenrolledMember));
    }

    @Override
    public void onAccountInfoRetrieved(Member member) {
        final EventTrackerCollection trackers = MemberAppData.getInstance().getEventTrackerCollection();
        trackers.trackSuccessfulLogin();
        trackers.setUserId(member);
        // getCallingActivity is non-null only when this screen was started with
        // startActivityForResult, as requestLogin(true) does.
        if (getCallingActivity() != null) {
            // Started by requestLogin: the caller goes on.
            setResult(RESULT_OK);
        } else {
            startActivity(new Intent(this, AfterLoginActivity.class));
        }
        finish();
    }

    /**
     * Loads the installation configuration.
     */
    public static class InstallationConfigurationResponderFragment extends RestClientResponderFragment {

        /**
         * Appended to the base URL from Utils.getOnlineCareBaseUrl.
         */
        private static final String CONFIGURATION_PATH = "/restws/mem/entities/installation/configuration";

        @Override
        public void handleRestClientResult(int statusCode, String responseJSON) {
            // Only a 200 answer with a body is parsed; any other status, or a 200 with a null
            // body, goes to handleRestClientError.
            if (statusCode == 200 && responseJSON != null) {
                ((LoginActivity) getActivity()).onConfigurationLoaded(
                        new Gson().fromJson(responseJSON, InstallationConfiguration.class));
            } else {
                handleRestClientError(statusCode, responseJSON);
            }
        }

        @Override
        public void sendRequest() {
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), CONFIGURATION_PATH, 1, null, null, null);
        }
    }

    /**
     * Signs the member in with email and password.
     */
    public static class AuthenticateResponderFragment extends RestClientResponderFragment {

        private static final String AUTHENTICATE_PATH = "/restws/mem/commands/authenticate";
        private static final String EMAIL = "email";
        private static final String PASSWORD = "password";

        /**
         * Keeping the credentials in arguments lets them survive recreation with the fragment.
         */
        public static AuthenticateResponderFragment newInstance(String email, String password) {
            final AuthenticateResponderFragment fragment = new AuthenticateResponderFragment();
            final Bundle args = new Bundle();
            args.putString(EMAIL, email);
            args.putString(PASSWORD, password);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void handleRestClientResult(int statusCode, String responseJSON) {
            final LoginActivity activity = (LoginActivity) getActivity();
            // Status routing: 200 parses AuthInfo, 401 parses RestClientError and 403 parses
            // UnenrolledMember. Each of these needs a body; a 401 with a null body, for example,
            // falls through to handleRestClientError like any other status.
            if (statusCode == 200 && responseJSON != null) {
                activity.onAuthenticated(new Gson().fromJson(responseJSON, AuthInfo.class));
            } else if (statusCode == 401 && responseJSON != null) {
                activity.onAuthenticationRefused(new Gson().fromJson(responseJSON, RestClientError.class));
            } else if (statusCode == 403 && responseJSON != null) {
                activity.onEnrollmentIncomplete(getArguments().getString(EMAIL), getArguments().getString(PASSWORD),
                        new Gson().fromJson(responseJSON, UnenrolledMember.class));
            } else {
                handleRestClientError(statusCode, responseJSON);
            }
        }

        @Override
        public void sendRequest() {
            // A copy of the arguments, so adding deviceId leaves the fragment's own arguments
            // unchanged; the request carries email, password and deviceId.
            final Bundle params = new Bundle(getArguments());
            params.putString("deviceId", MemberAppData.getInstance().getDeviceId());
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), AUTHENTICATE_PATH, 2, null, null, params);
        }
    }
}

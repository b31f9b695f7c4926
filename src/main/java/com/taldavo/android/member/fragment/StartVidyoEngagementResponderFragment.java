/*
 * Sends the request that starts a video engagement and turns the server's reply into callbacks on
 * the hosting activity. newInstance stores the engagement info and a progress flag as fragment
 * arguments, and onCreate copies the flag into a field. sendRequest builds the path from the
 * engagement's encrypted id, uses the stored account key and device token as credentials, and adds
 * engagement options plus an optional location taken from the geocoded address.
 * handleRestClientResult reads the same engagement argument back and either reports success or a
 * mapped error reason to the listener, or falls back to handleRestClientError. The fragment also
 * declares camera, audio and phone-state permissions, and when one is denied it offers a dialog
 * that opens the app's settings screen.
 */
package com.taldavo.android.member.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.Constants;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * Responder for the start vidyo engagement request.
 */
public class StartVidyoEngagementResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = StartVidyoEngagementResponderFragment.class.getName();
    /**
     * getRequiredPermissions returns this array, and onPermissionsDenied has title and message
     * texts for each of these three permissions.
     */
    private static final String[] REQUIRED_PERMISSIONS =
            new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE };
    /**
     * Argument key for the progress flag; SHARE_HEALTH_SUMMARY through INVITE_EMAILS, CVV_CODE and
     * MATCHMAKER_CONVERSATION are request parameter names, while ENGAGEMENT_INFO is an argument
     * key.
     */
    private static final String SHOW_PROGRESS_DIALOG = "showProgressDialog"; //$NON-NLS-1$
    private static final String SHARE_HEALTH_SUMMARY = "shareHealthSummary"; //$NON-NLS-1$
    private static final String OTHER_PROVIDERS_AVAILABLE = "isOtherProvidersAvailable"; //$NON-NLS-1$
    private static final String INVITE_EMAILS = "inviteEmails"; //$NON-NLS-1$
    private static final String CVV_CODE = "cvvCode"; //$NON-NLS-1$
    private static final String ENGAGEMENT_INFO = "engagementInfo"; //$NON-NLS-1$
    private static final String MATCHMAKER_CONVERSATION = "matchmakerConversation"; //$NON-NLS-1$
    /**
     * The path is VIDYO_ENGAGEMENT_PATH + encrypted id + this suffix, so id "abc" gives
     * "/restws/mem/entities/vidyoEngagement/abc/startEngagement".
     */
    private static final String START_ENGAGEMENT_PATH = "/startEngagement"; //$NON-NLS-1$
    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/"; //$NON-NLS-1$
    /**
     * Copied from the arguments in onCreate; stays false when the fragment has no arguments.
     */
    private boolean showProgressDialog;
    OnStartVidyoEngagementListener listener;

    /**
     * Gets a new instance of this fragment.
     *
     * @param startVidyoEngagementInfo the start engagement info.
     * @param showProgress whether we should show the progress dialog when this RestClientResponderFragment submits its
     *            request.
     *
     * @return a new instance of this fragment.
     */
    public static StartVidyoEngagementResponderFragment newInstance(EngagementInfo startVidyoEngagementInfo,
            boolean showProgress) {
        // The inputs go into the arguments bundle rather than fields, so they are still there when
        // Android recreates the fragment from its saved state.
        StartVidyoEngagementResponderFragment fragment = new StartVidyoEngagementResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, startVidyoEngagementInfo);
        args.putBoolean(SHOW_PROGRESS_DIALOG, showProgress);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads whether the progress dialog should be shown from the fragment arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.showProgressDialog = args.getBoolean(SHOW_PROGRESS_DIALOG);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // validate that the parent activity implements this fragment's listener interface
        super.onActivityCreated(savedInstanceState);
        // The cast in getListener throws ClassCastException here if the activity lacks
        // OnStartVidyoEngagementListener, so the mismatch shows up at attach time and not at the
        // first response.
        getListener();
    }

    public OnStartVidyoEngagementListener getListener() {
        return (OnStartVidyoEngagementListener) getActivity();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleRestClientResult(int statusCode, String responseBody) {
        // The same engagement info is passed back in every listener callback, so the activity can
        // tell which engagement the result belongs to.
        EngagementInfo startVidyoEngagementInfo =
                this.getArguments().getParcelable(ENGAGEMENT_INFO);
        // A 204 has no body, so success is reported with null analytics data.
        if (statusCode == 204) {
            // success
            getListener().onStartVidyoEngagement(startVidyoEngagementInfo, null);
        } else if (statusCode == 200) {
            // Gson returns null for a null or empty body, so the listener can also get null
            // analytics data on a 200.
            Gson gson = new Gson();
            AnalyticsData analyticsData = gson.fromJson(responseBody, AnalyticsData.class);
            getListener().onStartVidyoEngagement(startVidyoEngagementInfo, analyticsData);
        } else if (statusCode == 400 && responseBody != null) {
            // A null result from parseErrorBody sends the response to handleRestClientError, like
            // any reason not matched below.
            RestClientError error = parseErrorBody(responseBody, RestClientError.class);
            if (error != null) {
                RestClientErrorReason olcError = error.getOlcError();
                // These four card reasons are forwarded unchanged; a generic failure whose message
                // names DeclinedBillingTransactionException is reported as
                // CREDIT_CARD_DECLINED_ERROR instead.
                if ((RestClientErrorReason.CREDIT_CARD_INCORRECT_CVV == olcError)
                        || (RestClientErrorReason.CREDIT_CARD_DECLINED_ERROR == olcError)
                        || (RestClientErrorReason.CREDIT_CARD_VALIDATION_ERROR == olcError)
                        || (RestClientErrorReason.CREDIT_CARD_RESIDENCY_CHECK_FAILED == olcError)) {
                    // credit card error
                    getListener().onStartVidyoEngagementError(startVidyoEngagementInfo, olcError);
                } else if (RestClientErrorReason.ENG_GENERIC_FAILURE == olcError &&
                        error.getMessage().contains("DeclinedBillingTransactionException")) {
                    // the genericError message contained within the HTTP message body
                    // is a DeclinedBillingTransactionException. The error will be
                    // translated into a credit card declined error reason
                    // handle the error as a credit card error
                    getListener().onStartVidyoEngagementError(startVidyoEngagementInfo,
                            RestClientErrorReason.CREDIT_CARD_DECLINED_ERROR);
                } else if (RestClientErrorReason.PROVIDER_OFFLINE == olcError) {
                    // provider is now offline
                    getListener().onStartVidyoEngagementError(startVidyoEngagementInfo, olcError);
                } else {
                    // validation error
                    handleRestClientError(statusCode, responseBody);
                }
            } else {
                // Reached when the 400 body could not be parsed into a RestClientError.
                handleRestClientError(statusCode, responseBody);
            }
        } else if (statusCode == 410 && responseBody != null) {
            RestClientError error = parseErrorBody(responseBody, RestClientError.class);
            if (error != null) {
                // Only these three reasons reach onStartVidyoEngagementError. Any other reason, like
                // an unparseable body, goes to handleRestClientError instead.
                if ((RestClientErrorReason.ENG_EXPIRED == error.getOlcError())
                        || (RestClientErrorReason.ENG_INVALID_DISPOSITION == error
                                .getOlcError())
                        || (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE == error
                                .getOlcError())) {
                    // engagement has expired or can no longer be started
                    getListener().onStartVidyoEngagementError(startVidyoEngagementInfo, error.getOlcError());
                } else {
                    handleRestClientError(statusCode, responseBody);
                }
            } else {
                handleRestClientError(statusCode, responseBody);
            }
        } else if (statusCode == 409 && responseBody != null) {
            // PROVIDER_OFFLINE is forwarded for both 400 and 409, so the listener sees the same
            // reason whichever status carries it.
            RestClientError error = parseErrorBody(responseBody, RestClientError.class);
            if (error != null) {
                RestClientErrorReason olcError = error.getOlcError();
                // These five reasons mean the provider cannot take the visit now. Each is passed
                // through unchanged to onStartVidyoEngagementError; any other goes to
                // handleRestClientError.
                if ((RestClientErrorReason.PROVIDER_BUSY == olcError)
                        || (RestClientErrorReason.PROVIDER_NOT_AVAILABLE == olcError)
                        || (RestClientErrorReason.PROVIDER_OFFLINE == olcError)
                        || (RestClientErrorReason.PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE == olcError)
                        || (RestClientErrorReason.WAITING_ROOM_ACCESS_DENIED == olcError)) {
                    // provider not available
                    getListener().onStartVidyoEngagementError(startVidyoEngagementInfo, olcError);
                } else {
                    handleRestClientError(statusCode, responseBody);
                }
            } else {
                handleRestClientError(statusCode, responseBody);
            }
        } else {
            // Any other status ends here, and so do 400, 409 and 410 when the body is null.
            handleRestClientError(statusCode, responseBody);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendRequest() {
        // put together the start engagement request at /restws/mem/entities/vidyoEngagement/{consumerEngagementId}/startEngagement
        EngagementInfo startVidyoEngagementInfo =
                getArguments().getParcelable(ENGAGEMENT_INFO);
        // The account key and device token act as user and password for requestData.
        MemberAppData memberAppData = MemberAppData.getInstance();
        String user = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();
        String engagementId = startVidyoEngagementInfo.getEngagementId().getEncryptedId();
        List<String> inviteList = startVidyoEngagementInfo.getInviteEmails();
        // The array is allocated only for a non-null list, so a null list sends null while an
        // empty list sends a zero-length array.
        String[] inviteEmail = null;
        if (inviteList != null) {
            inviteEmail = new String[inviteList.size()];
        }
        // With two invite emails toArray fills the presized array of length 2; with an empty list
        // the ternary returns that same zero-length array unchanged.
        String[] invites = (inviteList != null && !inviteList.isEmpty()) ? inviteList.toArray(inviteEmail) : inviteEmail;

        String path = VIDYO_ENGAGEMENT_PATH + engagementId + START_ENGAGEMENT_PATH;
        android.os.Bundle params = new android.os.Bundle();
        params.putBoolean(SHARE_HEALTH_SUMMARY, startVidyoEngagementInfo.isShareHealthSummary());
        params.putString(CVV_CODE, startVidyoEngagementInfo.getCvvCode());
        params.putBoolean(OTHER_PROVIDERS_AVAILABLE, startVidyoEngagementInfo.isOtherProvidersAvailable());
        params.putStringArray(INVITE_EMAILS, invites);
        params.putBoolean(MATCHMAKER_CONVERSATION, startVidyoEngagementInfo.isMatchmakerConversation());
        // Location is optional: it is added only when an address exists and its admin area maps to
        // a code in Utils.getStates; an unmapped area adds no location fields at all.
        final Address address = memberAppData.getGeoLocationAddress();
        Map<String, String> states = Utils.getStates();
        if (address != null) {
            final String stateCode = states.get(address.getAdminArea());
            // address line1 and/or address line2, city, & zip may be null from the address object
            if (stateCode != null) {
                if (address.getMaxAddressLineIndex() >= 0) {
                    params.putString(Constants.LOCATION_ADDRESS1, address.getAddressLine(0));
                    if (address.getMaxAddressLineIndex() > 0) {
                        params.putString(Constants.LOCATION_ADDRESS2, address.getAddressLine(1));
                    }
                }
                // City and zip are put even when the address returns null for them.
                params.putString(Constants.LOCATION_CITY, address.getLocality());
                params.putString(Constants.LOCATION_STATE, stateCode);
                params.putString(Constants.LOCATION_ZIP_CODE, address.getPostalCode());
            }
        }
        // Sends the assembled path, credentials and parameters to the base URL returned for the
        // current activity.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 3, user, password, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String[] getRequiredPermissions() {
        // Returns the shared static array, so callers get the same instance each time.
        return REQUIRED_PERMISSIONS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPermissionsDenied(final String permission) {
        final Activity activity = this.getActivity();
        // No dialog is shown once the activity is gone or finishing, since showing one then would
        // need a live activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String title = null;
        String message = null;
        if (Manifest.permission.CAMERA.equals(permission)) {
            title = this.getString(R.string.camera_permission_denied_title);
            message = this.getString(R.string.camera_permission_denied_text);
        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            title = this.getString(R.string.audio_permission_denied_title);
            message = this.getString(R.string.audio_permission_denied_text);
        } else if (Manifest.permission.READ_PHONE_STATE.equals(permission) || Manifest.permission.CALL_PHONE.equals(permission)) {
            title = this.getString(R.string.phone_permission_denied_title);
            message = this.getString(R.string.phone_permission_denied_text);
        }

        // A permission outside the checked ones leaves message null, so nothing is shown.
        if (message != null) {
            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            // One button, labelled as the settings button, with the dialog's cancelable flag set
            // to true.
            params.buildOneButtonDialog(message, R.string.permissions_settings_button, true);
            if (title != null) {
                params.setTitleText(title);
            }
            CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                /**
                 * Go to the application details settings screen.
                 */
                @Override
                public void onPositiveClick(int requestCode) {
                    try {
                        // A "package:" URI with this app's package name makes
                        // ACTION_APPLICATION_DETAILS_SETTINGS open this app's own details page.
                        final Uri packageUri = Uri.parse("package:" + activity.getPackageName()); // getting uri of current package.
                        final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                packageUri);
                        StartVidyoEngagementResponderFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // If no activity handles the details screen, the general application list
                        // is opened instead.
                        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        StartVidyoEngagementResponderFragment.this.startActivity(intent);
                    }

                    // Runs only after one of the two startActivity calls returns without throwing.
                    clearDeniedPermission();
                }

                // Dismissing the dialog does nothing, so clearDeniedPermission is not called on
                // this path.
                @Override
                public void onNegativeClick(int requestCode) {
                    // no-op
                }
            };
            // The dialog is shown with this fragment as host under the tag
            // "permissions_denied_dialog".
            CustomAlertDialogFragment.showDialog(this, "permissions_denied_dialog", params, listener);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean showProgressDialog() {
        // Returns the flag that onCreate copied from the arguments, false if none were given.
        return this.showProgressDialog;
    }

    /**
     * The callback for delivering responses back to the activity to which this fragment is attached.
     */
    public interface OnStartVidyoEngagementListener {

        /**
         * Alert the parent activity that the start engagement tasks have been executed.
         *
         * @param startVidyoEngagementInfo the engagement information.
         * @param analyticsData the analytics data, may be null.
         */
        void onStartVidyoEngagement(EngagementInfo startVidyoEngagementInfo, AnalyticsData analyticsData);

        /**
         * Alert the parent activity that the start engagement tasks encountered an error.
         *
         * @param startVidyoEngagementInfo the engagement information.
         * @param errorReason the reason for the error
         */
        void onStartVidyoEngagementError(EngagementInfo startVidyoEngagementInfo, @NonNull RestClientErrorReason errorReason);

    }
}

/*
 * Runs a provider-matching search screen. It adds headless responder fragments that create, poll,
 * cancel and answer matchmaker requests and create the engagement, and it receives their results
 * through the listener callbacks it implements. Visible fragments (search, providers exhausted,
 * request gone) are placed over the content view. The flow is: the search fragment starts a
 * search, the create request succeeds, polling begins, and polling reports either a provider
 * available, a provider accepted, or an exhausted list; continuing creates the engagement and
 * moves on to the next activity. The search flags, lastProvider and engagementResource are shared
 * by all callbacks. A provider reported as available is shown through a delayed handler message
 * only after matchMakerMaxDelay has passed since the search began, and this pending state is saved
 * and re-armed across recreation.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.MatchmakerCancelRequestResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerCreateRequestResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerPollingResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerProcessPermissionFeedbackRequestResponderFragment;
import com.taldavo.android.member.fragment.VidyoEngagementResponderFragment;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;

import java.lang.ref.WeakReference;

public class MatchmakerActivity extends BaseApplicationFragmentActivity
        implements MatchmakerCreateRequestResponderFragment.OnMatchmakerCreateRequestListener,
                MatchmakerPollingResponderFragment.OnMatchmakerPollingListener,
                MatchmakerCancelRequestResponderFragment.OnMatchmakerCancelRequestListener,
                MatchmakerProcessPermissionFeedbackRequestResponderFragment.OnMatchmakerProcessPermissionFeedbackRequestListener,
                VidyoEngagementResponderFragment.OnVidyoEngagementCreatedListener,
                MatchmakerSearchFragment.OnMatchmakerSearchListener,
                MatchmakerProvidersExhaustedFragment.OnMatchmakerProvidersExhaustedListener,
                MatchmakerRequestGoneFragment.OnMatchmakerRequestRestartListener {
    private static final String LOG_TAG = MatchmakerActivity.class.getName();

    /**
     * The two contact policy values passed to the search, create-request and exhausted fragments;
     * the activity starts with AUTOMATIC until a search supplies a mode.
     */
    public static final String CONTACT_POLICY_AUTOMATIC = "AUTOMATIC";
    public static final String CONTACT_POLICY_APPROVAL_REQUIRED = "APPROVAL_REQUIRED";
    private static final String CONTACT_POLICY = "contactPolicy";
    public static final String ENGAGEMENT = "engagement";
    private static final String IS_CURRENTLY_SEARCHING = "isCurrentlySearching";
    private static final String IS_PROVIDER_SHOWING = "isProviderShowing";
    private static final String LAST_PROVIDER = "lastProvider";
    private static final String TASK_EXISTS_DIALOG = "taskExistsDialog";
    public static final String AVAILABLE_PROVIDER = "availableProvider";
    public static final String AVAILABLE_PROVIDER_INFO = "availableProviderInfo";
    /**
     * Minimum time in milliseconds between starting a request and revealing an available provider.
     * For example, a provider reported 1500 ms after the start is revealed 2500 ms later, at the
     * 4000 ms mark.
     */
    private static long matchMakerMaxDelay = 4000;
    public static final String INITIAL_TIME = "initialTime";
    private static final String VERIFY_CANCEL_TAG = "verifyCancelTag";
    private static final String ENGAGEMENT_INFO = "engagementInfo";

    /**
     * The only message code MatchmakerHandler acts on; any other code is ignored.
     */
    public static final int MESSAGE_PROVIDER_AVAILABLE = 0;


    private String contactPolicy = CONTACT_POLICY_AUTOMATIC;
    private Provider lastProvider = null;
    /**
     * True from server confirmation of the request until killPollingTimer runs. Together with
     * hasBeenShownAProvider, it decides whether back asks for confirmation.
     */
    private boolean isCurrentlySearching = false;
    private boolean hasBeenShownAProvider = false;
    private MatchmakerSearchFragment searchFragment = null;
    private MatchmakerPollingResponderFragment matchmakerPollingResponderFragment = null;
    /**
     * SystemClock.uptimeMillis() taken when the latest request was started; getRemainingTime
     * measures against it, and it is saved so the delay survives recreation.
     */
    private long initialTime;

    private EngagementResource engagementResource;
    MatchmakerHandler mMatchMakerHandler;
    /**
     * Provider waiting out the reveal delay, with its info below; both are non-null only between
     * onProviderAvailable and showAvailableProvider.
     */
    private Provider availableProvider;
    private ProviderInfo availableProviderInfo;

    /**
     * Handler target for the delayed reveal: it shows the pending provider, makes it lastProvider
     * for createEngagement, and clears the pending pair so a later save does not reschedule the
     * reveal.
     */
    private void showAvailableProvider() {
        searchFragment.showProviderAccepted(availableProvider, availableProviderInfo);
        lastProvider = availableProvider;
        availableProvider = null;
        availableProviderInfo = null;
    }

    /**
     * A static class holding only a weak reference, so a queued delayed message does not keep the
     * activity reachable; if the activity has been collected, the message is dropped.
     */
    private static class MatchmakerHandler extends Handler {
        private WeakReference<MatchmakerActivity> mActivity;

        public MatchmakerHandler(MatchmakerActivity activity) {
            mActivity = new WeakReference<MatchmakerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MatchmakerActivity activity = mActivity.get();
            if (activity != null) {
                if (msg.what == MESSAGE_PROVIDER_AVAILABLE) {
                    activity.showAvailableProvider();
                }
            }
        }
    }

    /**
     * The engagement extra is required, because onCreate reads it back and most request methods
     * dereference engagementResource.
     */
    public static Intent makeIntent(Context context, EngagementResource engagementResource) {
        final Intent intent = new Intent(context, MatchmakerActivity.class);
        intent.putExtra(ENGAGEMENT, engagementResource);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate called");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // Read from the intent on every creation, recreation included, so it is not part of the
        // saved state.
        engagementResource = getIntent().getParcelableExtra(ENGAGEMENT);
        mMatchMakerHandler = new MatchmakerHandler(this);

        // On a fresh start the search fragment is added. On recreation the fragment manager
        // restores fragments itself, so existing ones are looked up by tag rather than added a
        // second time.
        if (savedInstanceState == null) {
            showSearchingFragment();
        } else {
            isCurrentlySearching = savedInstanceState.getBoolean(IS_CURRENTLY_SEARCHING);
            hasBeenShownAProvider = savedInstanceState.getBoolean(IS_PROVIDER_SHOWING);
            lastProvider = savedInstanceState.getParcelable(LAST_PROVIDER);
            contactPolicy = savedInstanceState.getString(CONTACT_POLICY);
            initialTime = savedInstanceState.getLong(INITIAL_TIME);
            availableProvider = savedInstanceState.getParcelable(AVAILABLE_PROVIDER);
            availableProviderInfo = savedInstanceState.getParcelable(AVAILABLE_PROVIDER_INFO);
            // Handler messages do not survive recreation, so a pending reveal is rescheduled with
            // whatever delay remains. For example, initialTime 10000 and now 12500 give 1500 ms.
            if (availableProvider!=null && availableProviderInfo!=null && mMatchMakerHandler !=null) {
                mMatchMakerHandler.removeMessages(MESSAGE_PROVIDER_AVAILABLE);
                mMatchMakerHandler.sendEmptyMessageDelayed(MESSAGE_PROVIDER_AVAILABLE, getRemainingTime());
            }
            final FragmentManager fm = getSupportFragmentManager();
            searchFragment = (MatchmakerSearchFragment)
                fm.findFragmentByTag("MatchmakerSearchFragment");
            matchmakerPollingResponderFragment = (MatchmakerPollingResponderFragment) fm.findFragmentByTag(MatchmakerPollingResponderFragment.MATCHMAKER_POLLING_RESPONDER_TAG);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putString(CONTACT_POLICY, contactPolicy);
            outState.putParcelable(LAST_PROVIDER, lastProvider);
            outState.putBoolean(IS_CURRENTLY_SEARCHING, isCurrentlySearching);
            outState.putBoolean(IS_PROVIDER_SHOWING, hasBeenShownAProvider);
            outState.putLong(INITIAL_TIME, initialTime);
            outState.putParcelable(AVAILABLE_PROVIDER, availableProvider);
            outState.putParcelable(AVAILABLE_PROVIDER_INFO, availableProviderInfo);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "matchmaker activity back pressed");
        // Back leaves directly only when no request is running and no provider has been shown;
        // otherwise the confirm dialog cancels the request and finishes on confirmation.
        if (!isCurrentlySearching && !hasBeenShownAProvider) {
            super.onBackPressed();
        } else {
            Log.d(LOG_TAG, "cancel search");
            confirmAndCancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "matchmaker activity ondestroy");

        // Stops polling and drops any queued reveal, so showAvailableProvider does not run after
        // the activity is destroyed.
        killPollingTimer();
        hasBeenShownAProvider = false;
        if (mMatchMakerHandler != null) {
            mMatchMakerHandler.removeMessages(MESSAGE_PROVIDER_AVAILABLE);
        }
        super.onDestroy();
    }

    /**
     * Clamps to zero, so an overdue reveal fires at once. For example, an elapsed time of 5200
     * gives 4000 - 5200 = -1200, which is returned as 0.
     */
    private long getRemainingTime() {
        long currentTime = SystemClock.uptimeMillis();
        long elapsedTime = currentTime - initialTime;
        long remainingTime = matchMakerMaxDelay - elapsedTime;
        if (remainingTime < 0) {
            remainingTime = 0;
        }
        return remainingTime;
    }

    /**
     * Starts the matchmaker search process.
     */
    public void startSearching(String contactPolicy) {
        this.contactPolicy = contactPolicy;
        startSearching();
    }

    /**
     * Clears lastProvider and replaces any earlier create-request responder under the same tag, so
     * only one exists. It then resets initialTime so the reveal delay counts from this request.
     */
    public void startSearching() {
        lastProvider = null;
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment fragment = fm.findFragmentByTag(MatchmakerCreateRequestResponderFragment.MATCHMAKER_CREATE_REQUEST_RESPONDER_TAG);
        if (fragment != null) {
            ft.remove(fragment);
        }
        final Fragment responderFragment = MatchmakerCreateRequestResponderFragment.newInstance(
                this.contactPolicy, engagementResource);
        ft.add(responderFragment, MatchmakerCreateRequestResponderFragment.MATCHMAKER_CREATE_REQUEST_RESPONDER_TAG);
        ft.commit();
        initialTime = SystemClock.uptimeMillis();
    }

    @Override
    public void onMatchmakerRequestCreated() {
        Log.i(LOG_TAG, "matchmaker request created");
        isCurrentlySearching = true;
        startPolling();
    }

    @Override
    public void onMatchmakerRequestCreateError(int status) {
        // Only status 409 produces a dialog; any other status leaves the screen and flags
        // unchanged.
        if (status == 409) {
            CustomAlertDialogFragment.showSimpleDialog(this, TASK_EXISTS_DIALOG, getString(R.string.matchmaker_create_error_task_exists));
        }

    }

    @Override
    public void onProviderAvailable(final Provider provider, ProviderInfo providerInfo ,String provType) {

        Log.d(LOG_TAG, "Provider available - " + provider.fullName());
        engagementResource.setPrivacyDisclaimer(providerInfo.getPrivacyDisclaimer());
        engagementResource.setLegalEntity(providerInfo.getLegalEntity());
        engagementResource.setMatchmakerConversation(false);
        engagementResource.setProviderSearchType(provType);
        availableProvider = provider;
        availableProviderInfo = providerInfo;
        hasBeenShownAProvider = true;
        if (mMatchMakerHandler != null) {
            // Removing first keeps a single queued reveal, so a repeated report only reschedules
            // it and the latest provider is the one shown.
            mMatchMakerHandler.removeMessages(MESSAGE_PROVIDER_AVAILABLE);
            mMatchMakerHandler.sendEmptyMessageDelayed(MESSAGE_PROVIDER_AVAILABLE, getRemainingTime());
        }
    }

    /**
     * Replaces any earlier polling fragment and keeps a reference to it, which killPollingTimer
     * and onMatchmakerProcessPermissionFeedbackRequested use.
     */
    private void startPolling() {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment fragment = fm.findFragmentByTag(MatchmakerPollingResponderFragment.MATCHMAKER_POLLING_RESPONDER_TAG);
        if (fragment != null) {
            ft.remove(fragment);
        }
        matchmakerPollingResponderFragment = MatchmakerPollingResponderFragment.newInstance(engagementResource.getDependent(), engagementResource.getOnDemandSpecialty());
        ft.add(matchmakerPollingResponderFragment, MatchmakerPollingResponderFragment.MATCHMAKER_POLLING_RESPONDER_TAG);
        ft.commit();
    }

    private void showSearchingFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // Added under the tag that onCreate uses to find it again after recreation.
        searchFragment = MatchmakerSearchFragment.newInstance(contactPolicy, engagementResource.getOnDemandSpecialty());
        ft.add(android.R.id.content, searchFragment, "MatchmakerSearchFragment");
        ft.commit();
    }

    @Override
    public void onProviderListExhausted() {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        killPollingTimer();
        Fragment fragment = MatchmakerProvidersExhaustedFragment
                .newInstance(contactPolicy, hasBeenShownAProvider);
        ft.add(android.R.id.content, fragment, "MatchmakerProvidersExhaustedFragment");
        ft.commit();
    }

    @Override
    public void onCreated() {
        Log.i(LOG_TAG, "matchmaker request created");
    }

    @Override
    public void onTicketAcquired() {
        Log.i(LOG_TAG, "ticket acquired");
    }

    @Override
    public void onAwaitingContactPermission(Provider requestedProvider, ProviderInfo providerInfo) {

    }

    @Override
    public void onContactingProvider(Provider requestedProvider, ProviderInfo providerInfo) {

    }

    @Override
    public void onProviderAccepted(final Provider provider, ProviderInfo providerInfo, String provType) {
        Log.d(LOG_TAG, "Provider accepted - " + provider.fullName());
        killPollingTimer();
        engagementResource.setPrivacyDisclaimer(providerInfo.getPrivacyDisclaimer());
        engagementResource.setLegalEntity(providerInfo.getLegalEntity());
        engagementResource.setMatchmakerConversation(true);
        engagementResource.setProviderSearchType(provType);

        searchFragment.showProviderAccepted(provider ,providerInfo);
        hasBeenShownAProvider = true;
        lastProvider = provider;
    }

    /**
     * Cancels the matchmaker search process.
     */
    public void cancelSearching(boolean bFinishAfterCancel) {
        Log.i(LOG_TAG,"canceling matchmaker request");
        killPollingTimer();
        hasBeenShownAProvider = false;
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment fragment = fm.findFragmentByTag("matchmakerCancelRequestResponder");
        if (fragment != null) {
            ft.remove(fragment);
        }
        final Fragment responderFragment =
                MatchmakerCancelRequestResponderFragment.newInstance(engagementResource.getDependent(), bFinishAfterCancel);
        ft.add(responderFragment, "matchmakerCancelRequestResponder");
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onMatchmakerRequestCanceled(boolean bFinishAfterCancel) {
        Log.i(LOG_TAG,"matchmaker request canceled");
        // With false the activity stays open after a cancel.
        if (bFinishAfterCancel) {
            finish();
        }
    }

    /**
     * Clears the searching flag even when no polling fragment exists, for example before the
     * request was confirmed.
     */
    private void killPollingTimer() {
        isCurrentlySearching = false;
        if (matchmakerPollingResponderFragment!=null) {
            matchmakerPollingResponderFragment.killPollingTimer();
        }
    }

    public void processPermissionFeedback(boolean approved, Provider provider) {
        // A rejected provider stops being lastProvider, so createEngagement will not use it.
        if (!approved) {
            lastProvider = null;
        }
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment fragment = fm.findFragmentByTag("matchmakerProcessPermissionFeedbackRequestResponder");
        if (fragment != null) {
            ft.remove(fragment);
        }
        // The feedback is sent through a fresh responder fragment, replacing any earlier one with
        // the same tag.
        final Fragment responderFragment =
                MatchmakerProcessPermissionFeedbackRequestResponderFragment.newInstance(engagementResource.getDependent(), approved, provider);
        ft.add(responderFragment, "matchmakerProcessPermissionFeedbackRequestResponder");
        ft.commit();
    }

    @Override
    public void onMatchmakerProcessPermissionFeedbackRequested() {
        Log.i(LOG_TAG,"matchmaker permission feedback requested");
        // After the server records the feedback, the polling fragment is asked to send a request
        // so the outcome is picked up.
        matchmakerPollingResponderFragment.sendRequest();
    }

    public void createEngagement() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Engages lastProvider, which was set by showAvailableProvider or onProviderAccepted.
        Fragment responderFragment = VidyoEngagementResponderFragment.newInstance(lastProvider, engagementResource);
        ft.add(responderFragment, "VidyoEngagementResponderFragment");
        ft.commit();
    }

    @Override
    public void onVidyoEngagementCreated(EngagementInfo engagementInfo) {
        // On success the flow moves to the insurance review and this activity finishes, so back
        // does not return to the search.
        Intent intent = ReviewInsuranceActivity.makeIntent(this, engagementInfo,null,true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onVidyoEngagementCreatedError(EngagementInfo engagementInfo, RestClientErrorReason errorReason) {
        Log.d(LOG_TAG,"onVidyoEngagementCreatedError - reason = " + errorReason);
        // A provider that went offline leads to the visit-ended screen. A missing ticket shows the
        // request-gone screen, from which a restart is possible; any other reason is only logged.
        if (errorReason == RestClientErrorReason.PROVIDER_OFFLINE) {
            Log.e(LOG_TAG,"handling vidyoengagementcreatederror - showing VisitEndedActivity");
            Intent intent = new Intent(this, VisitEndedActivity.class);
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(intent);
            finish();
        } else if (errorReason == RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE ) {
            Log.e(LOG_TAG,"handling vidyoengagementcreatederror - ticket expired");
            onRequestGone();
        }
    }

    @Override
    public void onMatchmakerSearchContinueClick() {
        createEngagement();
    }



    @Override
    public void onPermissionFeedbackClick(boolean approved, Provider provider) {
        processPermissionFeedback(approved, provider);
    }

    @Override
    public void onMatchmakerCancelClick() {
        confirmAndCancel(true);
    }



    @Override
    public void onExhaustedFinishClick() {
        finish();
    }

    @Override
    public void onExhaustedRestartClick() {
        startSearching();
    }

    @Override
    public void onMatchMakerSearchStart(String mode) {
        startSearching(mode);
    }

    @Override
    public void onRequestGone() {
        Log.d(LOG_TAG,"on request gone - showing fragment");
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = MatchmakerRequestGoneFragment
                .newInstance();
        ft.add(android.R.id.content, fragment, "MatchmakerRequestGoneFragment");
        ft.commit();
    }

    @Override
    public void onMatchmakerRequestRestart() {
        startSearching();
    }

    /**
     * Builds an uncommitted transaction that removes any fragment under the tag and is added to
     * the back stack; the caller must commit it.
     */
    private FragmentTransaction getFragmentTransaction(String fragTag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(fragTag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        return ft;
    }

    /**
     * Shows a two-button confirmation. The positive button cancels the request with the given
     * finish flag; the negative button does nothing, so the search keeps running.
     */
    private void confirmAndCancel(final boolean bFinishAfterCancel) {
        getFragmentTransaction(VERIFY_CANCEL_TAG);

        //Create and show the dialog.
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(
                getString(R.string.matchmaker_search_cancel_verify),
                R.string.matchmaker_search_cancel_button,
                R.string.matchmaker_search_goback_button,
                true
        );

        CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int buttonResId) {
                cancelSearching(bFinishAfterCancel);
            }

            @Override
            public void onNegativeClick(int buttonResId) {


            }
        };

        CustomAlertDialogFragment.showDialog(this, VERIFY_CANCEL_TAG, params, listener);
    }
}

/*
 * Runs the screen that comes before a video visit. It checks that the member is logged in, reviews
 * or updates the member's insurance, and fetches the visit cost through a headless responder
 * fragment. Depending on the cost status and any eligibility error, it then sends the member to a
 * cost check screen, to an eligibility warning, to payment entry, or straight to the waiting room.
 * The engagementInfo field holds the visit data: it comes from the intent and is replaced by each
 * cost response. Results from the cost check screen are stored in onActivityResult and only acted
 * on in onPostResume.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.healthplan.HealthPlanFragment;
import com.taldavo.android.member.activity.setup.EDIHealthPlanFeedControlledActivity;
import com.taldavo.android.member.activity.setup.HealthPlanCardImageActivity;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.billing.EligibilityExceptionType;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.GetEngagementCostResponderFragment;
import com.taldavo.android.member.fragment.HealthPlanCardImageResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerCancelRequestResponderFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.fragment.UpdateHealthPlanResponderFragment;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.text.MessageFormat;

/**
 * Allows the member to review/update his or her insurance information.  Members with a HealthPlan go straight to the
 * cost check; other members update their health plan first.
 */
public class ReviewInsuranceActivity extends BaseApplicationFragmentActivity
        implements ReviewInsuranceFragment.ReviewInsuranceListener,
        HealthPlanCardImageResponderFragment.OnHealthPlanCardImageRetrievedListener,
        UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener, HealthPlanFragment.OnHealthPlanListener,
        GetEngagementCostResponderFragment.OnGetEngagementCostListener, StartVidyoEngagementResponderFragment.
        OnStartVidyoEngagementListener, CustomAlertDialogFragment.CustomAlertDialogListener,
        MatchmakerCancelRequestResponderFragment.OnMatchmakerCancelRequestListener {

    /**
     * Fragment and dialog tags let the FragmentManager find an earlier responder or dialog, so it
     * can be removed or shown once. The string keys name the intent extras written by makeIntent
     * and read in onCreate.
     */
    private static final String HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG = "HealthPlanCardImageResponderFragment";
    private static final String ENGAGEMENT_ERROR_DIALOG_TAG = "EngagementErrorDialog";
    private static final String INSURANCE_ERROR_DIALOG_TAG = "EnrollmentErrorDialog";
    private static final String ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG = "EngagementInvalidDispositionDialog";
    private static final String ELIGIBILITY_INFO_ERROR_DIALOG_TAG = "EligibilityInfoErrorDialog";
    private static final String APPOINTMENT = "appointment";
    private static final String MATCH_MAKER_FLOW = "matchMakerFlow";
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    /**
     * Kept as an Integer so that CHECK_COST_STATUS.equals(activityResult) is simply false while
     * activityResult is null, rather than failing on unboxing; it is also the request code given
     * to startActivityForResult.
     */
    private static final Integer CHECK_COST_STATUS = 100;
    /**
     * onPositiveClick finishes the activity for dialog ids equal to these two values and ignores
     * every other id.
     */
    private static final int ENGAGEMENT_EXPIRED_DIALOG = 0;
    private static final int ENGAGEMENT_INVALID_DISPOSITION_DIALOG = 1;

    private EngagementInfo engagementInfo;
    private Appointment appointment;
    private boolean matchMakerFlow;

    /**
     * A successful result from another activity is parked here until onPostResume, which clears
     * both fields every time it runs, whether or not it used them.
     */
    private Integer activityResult;
    private Intent activityResultData;

    /**
     * The appointment extra is written only when non-null, so onCreate reads null for it in that
     * case. matchMakerFlow is always written; onCreate falls back to false only when the extra is
     * absent.
     */
    public static Intent makeIntent(Context context, EngagementInfo engagementInfo, Appointment appointment,
                                    boolean matchMakerFlow) {
        Intent result = new Intent(context, ReviewInsuranceActivity.class);
        result.putExtra(ENGAGEMENT_INFO, engagementInfo);
        if (appointment != null) {
            result.putExtra(APPOINTMENT, appointment);
        }
        result.putExtra(MATCH_MAKER_FLOW, matchMakerFlow);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // set attributes based on whether we are connected or not
        final MemberAppData memberAppData = MemberAppData.getInstance();
        // Without a device token and account key the user is sent to log in, and the return skips
        // reading the extras, so every field keeps its default value.
        if (memberAppData.getDeviceToken() == null || memberAppData.getAccountKey() == null) {
            requestLogin(false);
            return;
        }

        final Intent i = getIntent();
        engagementInfo = i.getParcelableExtra(ENGAGEMENT_INFO);
        appointment = i.getParcelableExtra(APPOINTMENT);
        matchMakerFlow = i.getBooleanExtra(MATCH_MAKER_FLOW, false);
        // With health plan info hidden, the review screen is skipped and the intent's
        // EngagementInfo is treated as if it were already the cost response. A HealthPlan member
        // in the matchmaker flow also skips review and fetches the cost. Either is done on first
        // creation only: a recreated screen gets the answer of what it started then.
        if (savedInstanceState == null && !memberAppData.getInstallationConfiguration().isShowHealthPlanInfo()) {
            onGetEngagementCost(engagementInfo);
        } else if (savedInstanceState == null && matchMakerFlow && memberAppData.getMemberInfo().isHP()) {
            // savedInstanceState is null only on first creation, so none of these branches reruns
            // on a configuration change; the review fragment added below survives recreation
            // through the FragmentManager.
            getEngagementCost();
        } else if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Subscription subscription;
            boolean dependent = false;
            Member member = MemberAppData.getInstance().getMemberInfo();

            // When a dependent has no health plan, the member's plan, if the member has one, is
            // copied into the dependent's subscription object before it is handed to the review
            // fragment. For example, a dependent with a null plan and a member on plan P is shown
            // P.
            if (engagementInfo.getDependent() != null) {
                dependent = true;
                subscription = engagementInfo.getDependent().getSubscription();
                // if the dependent does not have any subscription info, use the Subscription information from the
                // Member.  This should handle the case were the member now has a subscription
                if (subscription.getHealthPlan() == null) {
                    if (member.getSubscription() != null && member.getSubscription().getHealthPlan() != null) {
                        subscription.setHealthPlan(member.getSubscription().getHealthPlan());
                    }
                }
            } else {
                subscription = member.getSubscription();
            }

            ReviewInsuranceFragment fragment = ReviewInsuranceFragment.newInstance(subscription, dependent,
                    matchMakerFlow);
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }
    }

    /*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For any request code, a RESULT_OK result is only recorded here. Acting on it waits for
        // onPostResume, because fragment transactions and dialogs committed after the state has
        // been saved would throw IllegalStateException.
        if (resultCode == RESULT_OK) {
            LogUtil.d(LOG_TAG, "on activity result called");
            activityResult = requestCode;
            activityResultData = data;
        } else if (CHECK_COST_STATUS.equals(requestCode) && resultCode == RESULT_CANCELED) {
            // cancel the whole activity on cancel
            finish();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        LogUtil.d(LOG_TAG, "onPostResume called");
        // The local engagementInfo comes from the cost check result and is passed on directly; the
        // engagementInfo field keeps the value of the last cost response.
        if (CHECK_COST_STATUS.equals(activityResult)) {
            LogUtil.d(LOG_TAG, "handling check eligibility result");
            final EngagementInfo engagementInfo = activityResultData.getParcelableExtra(ENGAGEMENT_INFO);
            // The same test as in onGetEngagementCost: the flow goes on unless the error equals
            // the name of one of the two inaccurate subscriber info types. A null error therefore
            // proceeds to payment or to starting the engagement.
            if (!(EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals
                    (engagementInfo.getEligRequestError())) && !(EligibilityExceptionType
                    .INACCURATE_DEPENDENT_SUBSCRIBER_INFO
                    .toString().equals(engagementInfo.getEligRequestError()))) {
                showPaymentOrStartEngagement(engagementInfo);
            } else {
                showEligibilityDataErrorDialog(engagementInfo);
            }
        }
        activityResult = null;
        activityResultData = null;
    }

    /*
	 * (non-Javadoc)
	 * @see com.taldavo.android.member.activity.healthplan.HealthPlanFragment.OnHealthPlanListener
	 * #onHealthPlanInfoClicked(java.lang.String)
	 */
    @Override
    public void onHealthPlanInfoClicked(String healthPlanId) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any earlier card image responder with the same tag is removed in this same transaction,
        // so at most one request for the card image is attached. The new one is added without a
        // container, so it has no view.
        Fragment prev = fm.findFragmentByTag(HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);

        // if an imageResponder is already around (eg. a config change),
        // remove it
        if (prev != null) {
            ft.remove(prev);
        }

        HealthPlanCardImageResponderFragment healthPlanCardImageResponderFragment = HealthPlanCardImageResponderFragment
                .newInstance
                        (healthPlanId);

        ft.add(healthPlanCardImageResponderFragment, HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);
        ft.commit();
    }

    /*
	 * (non-Javadoc)
	 * @see com.taldavo.android.member.activity.engagement.ReviewInsuranceFragment
	 * .ReviewInsuranceListener#onReviewInsuranceContinue(com.taldavo.android.member.entities.Subscription)
	 */
    @Override
    public void onReviewInsuranceContinue(Subscription subscription) {
        final MemberAppData memberAppData = MemberAppData.getInstance();
        // For HealthPlan members the edited subscription is not sent; only the cost is fetched.
        // Other members first have their plan saved by a headless responder, whose callbacks
        // (updated, not modified, error, eligibility check) arrive on the methods below.
        if (memberAppData.getMemberInfo().isHP()) {
            // members with HealthPlan do not need to update their plan, so just get the engagement cost
            getEngagementCost();
        } else {
            // update the subscription
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();



            // create a new responder
            final UpdateHealthPlanResponderFragment fragment = UpdateHealthPlanResponderFragment
                    .newInstance(subscription, engagementInfo.getDependent(), true);
            ft.add(fragment, "UpdateHealthPlanResponder");
            ft.commit();
        }
    }

    /*
         * (non-Javadoc)
         * @see HealthPlanCardImageResponderFragment.OnHealthPlanCardImageRetrievedListener#onHealthPlanCardImageRetrieved
         *(java.lang.String)
         */
    @Override
    public void onHealthPlanCardImageRetrieved(String cardImage) {
        LogUtil.d(LOG_TAG, "onHealthPlanCardImageRetrieved Called");
        // And show the image in the image viewer
        Intent i = HealthPlanCardImageActivity.makeIntent(this, cardImage);
        startActivity(i);
    }

    /*
     * (non-Javadoc)
     * @see
     * UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener#onHealthPlanUpdated
     * (com.taldavo.android.member.entities.Subscription)
     */
    @Override
    public void onHealthPlanUpdated(Subscription subscription) {
        // Whether the plan was saved or left unchanged, the flow goes on to the cost request with
        // the current engagementInfo field.
        getEngagementCost();
    }

    /*
     * (non-Javadoc)
     * @see
     * UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener#onHealthPlanNotModified
     */
    @Override
    public void onHealthPlanNotModified() {
        getEngagementCost();
    }

    /*
             * (non-Javadoc)
             * @see
             * UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener#onHealthPlanUpdatedError
    (com.taldavo
             * .android.member.entities.Subscription, com.taldavo.android.member.restws.RestClientEnrollmentError)
             */
    @Override
    public void onHealthPlanUpdatedError(Subscription subscription, RestClientEnrollmentError error) {
        LogUtil.d(LOG_TAG, "onHealthPlanUpdatedError Called");
        // on failure, show the registration error and stay in the subscription activity
        final RestClientErrorReason reason = error.getOlcError();
        // Only these two reasons get a response: a feed controlled plan opens its own screen, and
        // an enrollment error shows the server message, or a default text when the message is
        // empty. Any other reason produces no visible reaction here.
        if (reason == RestClientErrorReason.VALIDATION_HP_FEED_CONTROLLED) {
            // health plan error due to feed being controlled by the client
            Intent i = new Intent(this, EDIHealthPlanFeedControlledActivity.class);
            startActivity(i);
        } else if (reason == RestClientErrorReason.VALIDATION_ENROLLMENT_ERROR) {
            // health plan error, show the info to the user
            CustomAlertDialogFragment.showSimpleDialog(this, INSURANCE_ERROR_DIALOG_TAG,
                    TextUtils.isEmpty(error.getMessage()) ? getString(R.string.health_plan_update_error) : error
                            .getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener#
     * onHealthPlanUpdatedPerformEligibilityCheck
     * (com.taldavo.android.member.entities.Subscription,
     * com.taldavo.android.member.entities.member.EligibilityRequest)
     */
    @Override
    public void onHealthPlanUpdatedPerformEligibilityCheck(Subscription subscription,
                                                           EligibilityRequest eligibilityRequest) {

        // Both arguments are ignored; the member sees the generic health plan update error.
        CustomAlertDialogFragment.showSimpleDialog(this, INSURANCE_ERROR_DIALOG_TAG, R.string
                .health_plan_update_error);
    }

    /*
     * (non-Javadoc)
     * @see
     * GetEngagementCostResponderFragment.OnGetEngagementCostListener#
     * onGetEngagementCost(com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo)
     */
    @Override
    public void onGetEngagementCost(EngagementInfo engagementInfo) {
        // If the cost check is in processing we need to show the messaging that let's the member know that we're
        // checking.
        this.engagementInfo = engagementInfo;
        // The status is compared against the literal strings "FAILED" and "PROCESSING". A null or
        // any other status falls through to the eligibility check. FAILED shows an error that
        // includes the CSR phone number. PROCESSING opens the cost check screen, whose answer
        // comes back through onActivityResult and onPostResume.
        if (engagementInfo.getCostCalculationStatus() != null && engagementInfo
                .getCostCalculationStatus().equals("FAILED")) {
            final InstallationConfiguration installationConfiguration = MemberAppData.getInstance()
                    .getInstallationConfiguration();
            final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
            final String messageText = getString(R.string.retrieving_costs_error,
                    csrPhoneNumber);
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, messageText);
        } else if (engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus().equals
                ("PROCESSING")) {
            Intent i = CostCheckBeforeEngagementActivity.makeIntent(this, engagementInfo);
            startActivityForResult(i, CHECK_COST_STATUS);
        } else {
            if (!(EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals
                    (engagementInfo.getEligRequestError())) && !(EligibilityExceptionType
                    .INACCURATE_DEPENDENT_SUBSCRIBER_INFO
                    .toString().equals(engagementInfo.getEligRequestError()))) {
                showPaymentOrStartEngagement(engagementInfo);
            } else {
                showEligibilityDataErrorDialog(engagementInfo);
            }
        }
    }

    private void showEligibilityDataErrorDialog(final EngagementInfo engagementInfo) {
        final InstallationConfiguration installationConfiguration = MemberAppData.getInstance()
                .getInstallationConfiguration();
        final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
        String messageText;
        // A non-null dependent id chooses the dependent wording; both texts carry the CSR phone
        // number.
        if (engagementInfo.getDependentId() != null) {
            messageText = getString(R.string.edi_error_dependent_eligibility_info,
                    csrPhoneNumber);
        } else {
            messageText = getString(R.string.edi_error_eligibility_info,
                    csrPhoneNumber);
        }

        // The resource text may contain HTML. fromHtml followed by toString turns it into plain
        // text for the dialog, dropping the markup.
        messageText = Html.fromHtml(messageText).toString();

        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        // The positive button (confirm info) does nothing in the listener below; only the negative
        // button (skip) carries on the flow, proceeding with the same engagementInfo despite the
        // inaccurate data.
        params.buildTwoButtonDialog(messageText, R.string.misc_confirm_info, R.string.misc_skip, false);

        CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment
                .CustomAlertDialogListener() {

            @Override
            public void onPositiveClick(int id) {
                //Eligibility info is inaccurate and needs to be updated by user
            }

            @Override
            public void onNegativeClick(int id) {
                showPaymentOrStartEngagement(engagementInfo);
            }
        };

        CustomAlertDialogFragment.showDialog(this, ELIGIBILITY_INFO_ERROR_DIALOG_TAG, params, listener);
    }

    /*
    * (non-Javadoc)
    * @see
    * GetEngagementCostResponderFragment.OnGetEngagementCostListener#
    * onGetEngagementCostError
    * (com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo,
    *  com.taldavo.android.member.restws.RestClientErrorReason)
    */
    @Override
    public void onGetEngagementCostError(EngagementInfo engagementInfo, RestClientErrorReason reason) {
        // the provider went offline, so the visit has ended
        if (reason == RestClientErrorReason.PROVIDER_OFFLINE) {
            // The engagement info is passed to the visit ended screen, and this activity finishes
            // so that going back does not return to the cost flow.
            Intent i = new Intent(this, VisitEndedActivity.class);
            i.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(i);
            finish();
        } else {
            // any other reason: the cost could not be had, as when its calculation failed
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, getString(
                    R.string.retrieving_costs_error, MemberAppData.getInstance().getInstallationConfiguration()
                    .getCsrPhoneNumber()));
        }
    }

    @Override
    public void onStartVidyoEngagement(EngagementInfo engagementInfo, AnalyticsData data) {
        // track the visit
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();
        // Tracking is skipped when either the tracker collection or the engagement info is null;
        // navigating to the waiting room happens either way.
        if (eventTrackers != null && engagementInfo != null) {
            eventTrackers.trackVisit(engagementInfo, data);
        }

        // go to the waiting room
        Intent i = WaitingRoomActivity.makeIntent(this, engagementInfo, true);
        startActivity(i);
        // Finishing here removes the insurance review from the back stack once the member is in
        // the waiting room.
        finish();
    }

    @Override
    public void onStartVidyoEngagementError(EngagementInfo engagementInfo, RestClientErrorReason reason) {
        // handle engagement start errors.
        if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(reason)) {
            // let the user know that they cannot start this appointment.
            Appointment appointment = getIntent().getParcelableExtra(APPOINTMENT);
            String phoneNumber;
            if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
                phoneNumber = appointment.getPracticePhoneNumber();
            } else {
                phoneNumber = MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber();
            }
            final String messageText = getString(R.string.appointment_error_invalid, phoneNumber);
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG, Html
                    .fromHtml(messageText));
        } else if (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE.equals(reason)
                || RestClientErrorReason.PROVIDER_BUSY.equals(reason)
                || RestClientErrorReason.PROVIDER_NOT_AVAILABLE.equals(reason)
                || RestClientErrorReason.PROVIDER_OFFLINE.equals(reason)
                || RestClientErrorReason.PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE.equals(reason)
                || RestClientErrorReason.WAITING_ROOM_ACCESS_DENIED.equals(reason)) {
            // These six reasons all show the same message, built from the provider's first and
            // last name joined by a space, in a one-button dialog whose listener does nothing.
            final Provider provider = engagementInfo.getProvider();
            final String providerName = provider.getFirstName() + " " + provider.getLastName();
            final String messageText = getString(R.string.provider_not_available, providerName);
            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            params.buildOneButtonDialog(Html.fromHtml(messageText), R.string.misc_ok, false);
            CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment
                    .CustomAlertDialogListener() {

                @Override
                public void onPositiveClick(int id) {
                    //Nothing required
                }

                @Override
                public void onNegativeClick(int id) {
                    //Nothing required
                }
            };

            CustomAlertDialogFragment.showDialog(this, "provider_not_available", params, listener);
        } else {
            // Other errors (network, timeout, not logged in, etc.)
            final String messageText = MessageFormat.format(getResources().getString(R.string
                            .error_network_other),
                    getResources().getString(R.string.app_name));
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, messageText);
        }
    }

    @Override
    public void onPositiveClick(int id) {
        switch (id) {
            case ENGAGEMENT_EXPIRED_DIALOG:
            case ENGAGEMENT_INVALID_DISPOSITION_DIALOG:
                finish();
                break;
        }
    }

    @Override
    public void onNegativeClick(int id) {
        //Nothing required
    }

    /*
     * This function creates/replaces the GetEngagementCostResponder fragment
     * that gets the cost of an engagement.
     */
    private void getEngagementCost() {
        // The responder is added without a container and sends its answer to onGetEngagementCost
        // or onGetEngagementCostError. It reads the engagementInfo field, so the field must
        // already hold the intended engagement.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        final Fragment responderFragment = GetEngagementCostResponderFragment
                .newInstance(engagementInfo);

        fragmentTransaction.add(responderFragment, "GetEngagementCostResponderFragment");
        fragmentTransaction.commit();
    }

    /**
     * This method will either show the activity in which the user  will enter payment information or will hit the
     * waiting room.
     *
     * @param engagementInfo engagement info
     */
    private void showPaymentOrStartEngagement(EngagementInfo engagementInfo) {
        // Starting directly requires both a zero cost and no residency check. For example, a
        // zero-cost visit that still needs a residency check goes to the payment screen.
        if (engagementInfo.isZeroCostEngagement() && !engagementInfo.isResidencyCheckRequired()) {
            // no payment is needed, so start the engagement.

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            final StartVidyoEngagementResponderFragment responderFragment = StartVidyoEngagementResponderFragment
                    .newInstance(engagementInfo, true);
            ft.add(responderFragment, "StartVidyoEngagementResponderFragment");
            // commitAllowingStateLoss lets this run from onPostResume or from a dialog click
            // without throwing if the state has already been saved.
            ft.commitAllowingStateLoss();
        } else {
            // The payment screen receives the appointment and flow flag from the intent, and this
            // activity finishes.
            Intent i = PaymentInfoActivity.makeIntent(this, engagementInfo, appointment, matchMakerFlow);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // In a matchmaker conversation, pressing back sends a cancel request instead of leaving.
        // Any earlier cancel responder is replaced, and the activity closes later from
        // onMatchmakerRequestCanceled, depending on its flag. Otherwise the activity simply
        // finishes.
        if (engagementInfo.isMatchmakerConversation()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentByTag("matchmakerCancelRequestResponder");
            if (fragment != null) {
                fragmentTransaction.remove(fragment);
            }
            final Fragment cancelRequestResponderFragment = MatchmakerCancelRequestResponderFragment
                    .newInstance(engagementInfo.getDependent(), true);
            fragmentTransaction.add(android.R.id.content, cancelRequestResponderFragment,
                    "matchmakerCancelRequestResponder");
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            finish();
        }
    }

    @Override
    public void onMatchmakerRequestCanceled(boolean bFinishAfterCancel) {
        Log.i(LOG_TAG, "matchmaker request canceled");
        // The flag comes from the cancel responder's callback. When it is false, the member stays
        // on this screen.
        if (bFinishAfterCancel) {
            finish();
        }
    }
}

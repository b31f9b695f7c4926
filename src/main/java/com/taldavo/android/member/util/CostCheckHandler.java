package com.taldavo.android.member.util;

import android.os.Handler;
import android.os.Message;

import com.taldavo.android.member.entities.billing.X12EligibilityStatus;
import com.taldavo.android.member.entities.member.EDIStatusResponse;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is responsible for pinging the back-end server to assess the cost, etc., of a scheduled engagement.
 */
public class CostCheckHandler {

    /** The log tag */
    public static final String LOG_TAG = CostCheckHandler.class.getSimpleName();

    /**
     * Message codes for MessageHandler. It ignores any other value of msg.what.
     */
    public static final int GET_COST_STATUS = 0;
    public static final int CANCEL_COST_POLLING = 1;

    /**
     * 1000 * 10 ms = 10 s between status requests.
     */
    final long pollingInterval = 1000 * 10;
    private final Handler messageHandler;
    private Timer costPollingTimer;
    private final CostCheckListener listener;
    private final EngagementInfo engagementInfo;

    /**
     * Interface definition for a callback to be invoked from within the class when cost check success and failure events occur.
     */
    public interface CostCheckListener {

        void requestCostStatus(EngagementInfo engagementInfo);

        void sendCancelCostCheck(EngagementInfo engagementInfo);

        void onCheckCostSuccess(EngagementInfo updatedEngagementInfo);

        void onCheckCostFailed(FailureReason reason);
    }

    /**
     * The possible reasons a failure has occurred during a cost check.
     */
    public enum FailureReason {
        PRACTICE_NOT_AVAILABLE,
        CALCULATION_FAILED,
        UNKNOWN
    }

    /**
     * This class is a static member instance that has a weak reference to a listener to prevent leaking an activity.
     */
    private static class MessageHandler extends Handler {
        /** Weak reference to the activity's listener */
        private final WeakReference<CostCheckListener> listenerReference;
        /** The engagement info that contains all the data to check cost */
        private final EngagementInfo engagementInfo;

        /**
         * Constructor for the message handler, sets the listener to the reference.
         * 
         * @param listener
         *            The activity's listener to check on the cost status
         * @param engagementInfo
         *            The engagement info to pull all the data for the request from
         */
        public MessageHandler(CostCheckListener listener, EngagementInfo engagementInfo) {
            // Only a weak reference is held here, so queued timer messages do not keep the
            // listener reachable.
            listenerReference = new WeakReference<CostCheckHandler.CostCheckListener>(listener);
            this.engagementInfo = engagementInfo;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(final Message msg) {
            // Read once per message. If the listener has been collected, the message is dropped.
            final CostCheckListener listener = listenerReference.get();
            switch (msg.what) {
            case GET_COST_STATUS:
                if (listener != null) {
                    listener.requestCostStatus(engagementInfo);
                }
                break;
            case CANCEL_COST_POLLING:
                if (listener != null) {
                    listener.sendCancelCostCheck(engagementInfo);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * The constructor for the cost check handler, will provide the hand message loop to receive cost check messages.
     * 
     * @param engagementInfo
     *            The information used to make a cost check request to the service
     * @param listener
     *            The activity listener for the cost check handler to call back with success or failure
     */
    public CostCheckHandler(final EngagementInfo engagementInfo, final CostCheckListener listener) {
        this.engagementInfo = engagementInfo;
        this.listener = listener;
        // Handler's no-argument constructor binds to the calling thread's Looper. Listener
        // callbacks therefore run on that thread, and building this on a thread without a Looper
        // throws.
        this.messageHandler = new MessageHandler(listener, engagementInfo);
    }

    /**
     * This method indicates the start of cost polling.
     */
    public void startPolling() {
        startCostPollingTimer();
    }

    /**
     * This method will stop the cost check from continuing to happen.
     */
    public void stopPolling() {
        killCostPollingTimer();
    }

    /**
     * Manually send a cancel cost check message.
     */
    public void cancelCostCheck() {
        // This only posts the message. A running poll timer keeps firing until stopPolling is
        // called.
        messageHandler.sendEmptyMessage(CANCEL_COST_POLLING);
    }

    /**
     * Indicates that the EDI status check has returned and notifies the listener of success or failure once the calculation is done.
     * 
     * @param ediStatus
     *            The EDI Status
     */
    public void onEDIStatusCheck(final EDIStatusResponse ediStatus) {
        // FINISHED stops polling and reports either success or PRACTICE_NOT_AVAILABLE. PROCESSING
        // leaves the timer running. FAILED stops and reports CALCULATION_FAILED. Any other value,
        // including null, stops and reports UNKNOWN.
        final String costCalculationStatus = ediStatus.getCostCalculationStatus();
        final String engagementCost = ediStatus.getEngagementCost();
        final boolean zeroCostEngagement = ediStatus.isZeroCostEngagement();
        final boolean transferCostChanged = ediStatus.isTransferCostChanged();
        final String couponCode = ediStatus.getCouponCode();

        LogUtil.d(LOG_TAG, "Cost calculation status returned as '" + costCalculationStatus + "'");
        if (costCalculationStatus != null && costCalculationStatus.equals("FINISHED")) {
            // The timer is stopped before the outcome is examined, so no further requests are
            // posted whatever the result.
            killCostPollingTimer();

            if (ediStatus.isPracticeNotAvailable()) {
                listener.onCheckCostFailed(FailureReason.PRACTICE_NOT_AVAILABLE);
            } else {
                LogUtil.d(LOG_TAG, "Engagement cost is '" + engagementCost + "'");
                // A null or non-numeric cost throws here. The timer is already stopped, so neither
                // listener callback fires in that case.
                engagementInfo.setEngagementCost(Double.parseDouble(engagementCost));
                engagementInfo.setZeroCostEngagement(zeroCostEngagement);
                // A null coupon keeps whatever coupon code the engagement already had.
                if (couponCode != null) {
                    engagementInfo.setCouponCode(couponCode);
                }
                engagementInfo.setTransferCostChanged(transferCostChanged);

                final String eligRequestStatus = ediStatus.getEligRequestStatus();
                // A null or empty status leaves the earlier eligibility status and error on
                // engagementInfo untouched.
                if (eligRequestStatus != null && !eligRequestStatus.equals("")) {
                    engagementInfo.setEligRequestStatus(eligRequestStatus);
                    // The error is copied only for REQUEST_VALIDATION_RESPONSE, but the log line
                    // below prints it for every status.
                    if (eligRequestStatus.equals(X12EligibilityStatus.REQUEST_VALIDATION_RESPONSE.toString())) {
                        engagementInfo.setEligRequestError(ediStatus.getEligRequestError());
                    }
                    LogUtil.d(LOG_TAG, "EDI returned status of '" + eligRequestStatus + " with an error of " + ediStatus.getEligRequestError());
                }

                listener.onCheckCostSuccess(engagementInfo);
            }
        } else if (costCalculationStatus != null && costCalculationStatus.equals("PROCESSING")) {
            // still processing, keep polling
        } else if ("FAILED".equals(costCalculationStatus)) {
            killCostPollingTimer();
            listener.onCheckCostFailed(FailureReason.CALCULATION_FAILED);
        } else {
            killCostPollingTimer();
            listener.onCheckCostFailed(FailureReason.UNKNOWN);
        }
    }

    /**
     * Start a timer to check the cost of an engagement, as scheduled.
     */
    private void startCostPollingTimer() {
        // Any earlier timer is cancelled first, so only one timer thread posts requests at a time.
        if (costPollingTimer != null) {
            // schedule a new one
            killCostPollingTimer();
        }

        LogUtil.i(LOG_TAG, "Starting the EDI Polling Timer.");
        costPollingTimer = new Timer();
        // The delay is 0, so the first request is posted at once and then every 10 s. Because the
        // rate is fixed, late runs catch up in quick succession. The task runs on the Timer thread
        // and only posts to the handler.
        costPollingTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                messageHandler.sendEmptyMessage(GET_COST_STATUS);
            }
        }, 0, pollingInterval);
    }

    /**
     * Stop and remove the cost polling timer.
     */
    private void killCostPollingTimer() {
        LogUtil.i(LOG_TAG, "Killing the EDI Polling Timer.");
        if (costPollingTimer != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared and
            // startCostPollingTimer builds a new one. Messages already queued in the handler are
            // not removed by this.
            costPollingTimer.cancel();
            costPollingTimer.purge();
            costPollingTimer = null;
        }
    }

}

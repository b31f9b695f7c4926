/*
 * Feeds status responses parsed by Gson into a CostCheckHandler and records what its listener is
 * told. A FINISHED status copies the cost and eligibility fields into the engagement the handler
 * was given and reports that same object. Other statuses either report a failure reason or report
 * nothing.
 */
package com.taldavo.android.member.util;

import com.google.gson.Gson;
import com.taldavo.android.member.entities.member.EDIStatusResponse;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CostCheckHandlerTest {

    /**
     * The request and cancel callbacks do nothing, because these tests call onEDIStatusCheck
     * directly.
     */
    private static class Recorder implements CostCheckHandler.CostCheckListener {
        final List<Object> outcomes = new ArrayList<>();

        @Override
        public void requestCostStatus(EngagementInfo efi) {
        }

        @Override
        public void sendCancelCostCheck(EngagementInfo efi) {
        }

        @Override
        public void onCheckCostSuccess(EngagementInfo updatedEngagementInfo) {
            outcomes.add(updatedEngagementInfo);
        }

        @Override
        public void onCheckCostFailed(CostCheckHandler.FailureReason reason) {
            outcomes.add(reason);
        }
    }

    private static EDIStatusResponse status(String json) {
        return new Gson().fromJson(json, EDIStatusResponse.class);
    }

    @Test
    public void finishedStatusCopiesTheCostAndEligibilityIntoTheEngagement() {
        EngagementInfo info = new EngagementInfo();
        info.setCouponCode("KEEP");
        Recorder recorder = new Recorder();
        CostCheckHandler handler = new CostCheckHandler(info, recorder);

        handler.onEDIStatusCheck(status("{costCalculationStatus:'FINISHED',engagementCost:'25.50',zeroCostEngagement:false,"
                + "transferCostChanged:false,eligRequestStatus:'REQUEST_VALIDATION_RESPONSE',eligRequestError:'Bad member id'}"));

        assertEquals(1, recorder.outcomes.size());
        // Identity shows that the handler updates the engagement it was given in place and passes
        // that object on.
        assertTrue(recorder.outcomes.get(0) == info);
        // The cost arrives as the string "25.50" and is read as 25.5, within the 0.001 tolerance.
        assertEquals(25.5, info.getEngagementCost(), 0.001);
        // The response has no coupon field, so the coupon already on the engagement is kept.
        assertEquals("KEEP", info.getCouponCode());
        assertFalse(info.isTransferCostChanged());
        assertEquals("REQUEST_VALIDATION_RESPONSE", info.getEligRequestStatus());
        assertEquals("Bad member id", info.getEligRequestError());
    }

    @Test
    public void otherStatusesReportTheirFailureOrKeepPolling() {
        Recorder recorder = new Recorder();
        CostCheckHandler handler = new CostCheckHandler(new EngagementInfo(), recorder);

        handler.onEDIStatusCheck(status("{costCalculationStatus:'PROCESSING'}"));
        // PROCESSING reports nothing, leaving the handler to wait for a later status.
        assertTrue(recorder.outcomes.isEmpty());

        // FINISHED with practiceNotAvailable set is reported as a failure rather than a success.
        handler.onEDIStatusCheck(status("{costCalculationStatus:'FINISHED',practiceNotAvailable:true}"));
        handler.onEDIStatusCheck(status("{costCalculationStatus:'FAILED'}"));
        // An empty response with no status at all maps to UNKNOWN.
        handler.onEDIStatusCheck(status("{}"));
        // Three failures are reported, in the order their statuses were given.
        assertEquals(3, recorder.outcomes.size());
        assertEquals(CostCheckHandler.FailureReason.PRACTICE_NOT_AVAILABLE, recorder.outcomes.get(0));
        assertEquals(CostCheckHandler.FailureReason.CALCULATION_FAILED, recorder.outcomes.get(1));
        assertEquals(CostCheckHandler.FailureReason.UNKNOWN, recorder.outcomes.get(2));
    }
}

/*
 * Applies a coupon code to one engagement and hands the updated engagement and the returned Coupon
 * to the host activity. newInstance stores the engagement, the code and whether to show a progress
 * dialog. sendRequest sends the code to the engagement's applyCoupon path. handleRestClientResult
 * then records the accepted code on the engagement, shows an invalid-code dialog, or passes other
 * failures to the base error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.billing.Coupon;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Headless fragment that applies a coupon code to an engagement and returns the new costs.
 */
public class CouponResponderFragment extends RestClientResponderFragment {

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String COUPON_CODE = "couponCode";
    private static final String SHOW_PROGRESS_DIALOG = "showProgressDialog";
    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String APPLY_COUPON = "/applyCoupon";
    private static final String COUPON_ERROR_DIALOG_TAG = "couponErrorDialog";

    public static CouponResponderFragment newInstance(EngagementInfo engagementInfo, String couponCode,
            boolean showProgressDialog) {
        CouponResponderFragment fragment = new CouponResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        args.putString(COUPON_CODE, couponCode);
        args.putBoolean(SHOW_PROGRESS_DIALOG, showProgressDialog);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Callback for the host activity.
     */
    public interface OnCouponAppliedListener {
        void onCouponApplied(EngagementInfo engagementInfo, Coupon coupon);
    }

    public OnCouponAppliedListener getListener() {
        return (OnCouponAppliedListener) getActivity();
    }

    @Override
    public boolean showProgressDialog() {
        // Read from the arguments each time, so the value given to newInstance still holds after
        // the fragment is recreated.
        return getArguments().getBoolean(SHOW_PROGRESS_DIALOG);
    }

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        // Only a 200 with a body counts as applied. A 200 with no body falls through to
        // handleRestClientError.
        if (statusCode == 200 && response != null) {
            Coupon coupon = new Gson().fromJson(response, Coupon.class);
            EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
            // Uses the code from the server's Coupon rather than the one typed, so the engagement
            // carries the code the server applied.
            engagementInfo.setCouponCode(coupon.getCouponCode());
            getListener().onCouponApplied(engagementInfo, coupon);
        } else if (statusCode == 400) {
            // the server does not accept the code
            CustomAlertDialogFragment.showSimpleDialog(getActivity(), COUPON_ERROR_DIALOG_TAG,
                    R.string.coupon_invalid_error);
        } else {
            handleRestClientError(statusCode, response);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        EngagementInfo engagementInfo = args.getParcelable(ENGAGEMENT_INFO);
        // With encrypted id abc the path is /restws/mem/entities/vidyoEngagement/abc/applyCoupon.
        String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + APPLY_COUPON;
        Bundle params = new Bundle();
        // The parameters carry only the coupon code, under the same key as the argument, while the
        // path identifies the engagement.
        params.putString(COUPON_CODE, args.getString(COUPON_CODE));
        // 3 = PUT request
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 3,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params);
    }
}

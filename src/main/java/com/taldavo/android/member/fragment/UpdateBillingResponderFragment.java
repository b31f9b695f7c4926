package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.billing.CreditCard;
import com.taldavo.android.member.entities.billing.PaymentMethod;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Responder for the Update Billing request.
 */
public class UpdateBillingResponderFragment extends RestClientResponderFragment {

    /**
     * Each key below names both a fragment argument and the request parameter that sendRequest
     * copies it into.
     */
    private static final String UPDATE_MEMBER_BILLING_PATH = "/updateMemberBilling"; //$NON-NLS-1$
    private static final String ENGAGEMENT_PATH = "/restws/mem/entities/engagement/"; //$NON-NLS-1$
    private static final String CREDIT_CARD_MONTH = "creditCardMonth"; //$NON-NLS-1$
    private static final String CREDIT_CARD_YEAR = "creditCardYear"; //$NON-NLS-1$
    private static final String CREDIT_CARD_ZIP = "creditCardZip"; //$NON-NLS-1$
    private static final String CREDIT_CARD_NUMBER = "creditCardNumber"; //$NON-NLS-1$
    private static final String CREDIT_CARD_RESOURCE = "creditCardResource"; //$NON-NLS-1$
    private static final String ENGAGEMENT_INFO = "engagementInfo"; //$NON-NLS-1$
    private static final String CVV_CODE = "cvvCode"; //$NON-NLS-1$
    private static final String ADDRESS_1 = "address1"; //$NON-NLS-1$
    private static final String ADDRESS_2 = "address2"; //$NON-NLS-1$
    private static final String CITY = "city"; //$NON-NLS-1$
    private static final String STATE = "state"; //$NON-NLS-1$

    /**
     * Get an instance of this fragment.
     * 
     * @param engInfo the engagement info.
     * @param creditCardType the credit card type.
     * @param creditCardNumber the credit card number.
     * @param expMonth the expiration month.
     * @param expYear the expiration year.
     * @param creditCardZip the credit card zip code.
     * @param cvvCode the CVV code.
     * @param address1 the credit card billing address.
     * @param address2 the credit card billing address 2.
     * @param city the credit card city.
     * @param state the credit card state or province.
     * 
     * @return an instance of this fragment.
     */
    public static UpdateBillingResponderFragment newInstance(EngagementInfo engInfo, CreditCard creditCardType,
            String creditCardNumber, int expMonth, String expYear, String creditCardZip, String cvvCode, String address1,
            String address2, String city, String state) {
        UpdateBillingResponderFragment fragment = new UpdateBillingResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engInfo);
        // creditCardType must not be null. Only its resource name is kept.
        args.putString(CREDIT_CARD_RESOURCE, creditCardType.getResourceName());
        args.putString(CREDIT_CARD_NUMBER, creditCardNumber);
        args.putInt(CREDIT_CARD_MONTH, expMonth);
        // The year is parsed once here, so a non-numeric or null expYear throws
        // NumberFormatException before any request. For example "07" is stored as 7.
        args.putInt(CREDIT_CARD_YEAR, Integer.parseInt(expYear));
        args.putString(CREDIT_CARD_ZIP, creditCardZip);
        args.putString(CVV_CODE, cvvCode);
        args.putString(ADDRESS_1, address1);
        args.putString(ADDRESS_2, address2);
        args.putString(CITY, city);
        args.putString(STATE, state);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // validate that the parent activity implements this fragment's listener interface
        super.onActivityCreated(savedInstanceState);
        // The cast in getListener throws ClassCastException if the activity does not implement
        // OnUpdatedBillingListener. Calling it here makes that fail on attach.
        getListener();
    }

    public OnUpdatedBillingListener getListener() {
        return (OnUpdatedBillingListener) getActivity();
    }

    /**
     * Interface to be implemented by the parent activity in order to receive the financial payment method returned from
     * the
     * Update Billing REST request.
     */
    public interface OnUpdatedBillingListener {
        /**
         * Alert the parent activity that updated payment method has been retrieved.
         * 
         * @param engInfo the engagement info.
         */
        void onUpdatedBilling(EngagementInfo engInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleRestClientResult(int statusCode, String responseJSON) {
        // The returned PaymentMethod and the CVV from the arguments are both set on the engagement
        // info before the listener is told.
        if (statusCode == 200 && responseJSON != null) {
            Gson gson = new Gson();
            PaymentMethod pm = gson.fromJson(responseJSON, PaymentMethod.class);
            final Bundle args = getArguments();
            EngagementInfo engInfo = args.getParcelable(ENGAGEMENT_INFO);
            final String cvvCode = args.getString(CVV_CODE);
            engInfo.setPaymentMethod(pm);
            engInfo.setCvvCode(cvvCode);
            getListener().onUpdatedBilling(engInfo);
        } else if (statusCode == 400 && responseJSON != null) {
            // Only CREDIT_CARD_INVALID_ZIP picks the zip alert. Every other 400, including one
            // whose body cannot be parsed, shows the card-number alert.
            RestClientErrorReason errorReason = null;
            RestClientError error = parseErrorBody(responseJSON, RestClientError.class);
            if (error != null) {
                errorReason = error.getOlcError();
            }
            if (errorReason == RestClientErrorReason.CREDIT_CARD_INVALID_ZIP) {
                this.invalidCCZipAlert(this.getActivity());
            } else {
                invalidCreditCardAlert(this.getActivity());
            }
        } else {
            this.handleRestClientError(statusCode, responseJSON);
        }
    }

    /**
     * On OK, this clears the field with id creditCardNumber. The activity's layout must contain
     * that view for this to work.
     */
    private void invalidCreditCardAlert(final Activity activity) {
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(R.string.credit_card_number_error, R.string.misc_ok, true);

        CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            /**
             * Make sure the credit card number field is empty and wait for a new credit card number to be entered.
             */
            @Override
            public void onPositiveClick(int requestCode) {
                final TextView textView = (TextView) activity.findViewById(R.id.creditCardNumber);
                textView.setText("");
            }

            @Override
            public void onNegativeClick(int requestCode) {
                // no-op
            }
        };
        CustomAlertDialogFragment.showDialog(this.getActivity(), "creditcard_number_error", params, listener);
    }

    /**
     * On OK, this clears the field with id ccZipCode. The activity's layout must contain that view
     * for this to work.
     */
    private void invalidCCZipAlert(final Activity activity) {
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(R.string.credit_card_zipCode_error, R.string.misc_ok, true);

        CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            /**
             * Make sure the zip code field is empty and wait for a new zip code to be entered.
             */
            @Override
            public void onPositiveClick(int requestCode) {
                final TextView textView = (TextView) activity.findViewById(R.id.ccZipCode);
                textView.setText("");
            }

            @Override
            public void onNegativeClick(int requestCode) {
                // no-op
            }
        };
        CustomAlertDialogFragment.showDialog(this.getActivity(), "creditcard_zipcode_error", params, listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendRequest() {
        // Every argument is forwarded unchanged under its own key. A month or year that is absent
        // reads as 0.
        MemberAppData memberAppData = MemberAppData.getInstance();
        android.os.Bundle params = null;
        final Bundle args = getArguments();
        EngagementInfo engInfo = args.getParcelable(ENGAGEMENT_INFO);
        String cvvCode = args.getString(CVV_CODE);
        String creditCardResource = args.getString(CREDIT_CARD_RESOURCE);
        String creditCardNumber = args.getString(CREDIT_CARD_NUMBER);
        int creditCardMonth = args.getInt(CREDIT_CARD_MONTH);
        int creditCardYear = args.getInt(CREDIT_CARD_YEAR);
        String creditCardZip = args.getString(CREDIT_CARD_ZIP);
        String address1 = args.getString(ADDRESS_1);
        String address2 = args.getString(ADDRESS_2);
        String city = args.getString(CITY);
        String state = args.getString(STATE);
        String engagementId = engInfo.getEngagementId().getEncryptedId();
        String path = ENGAGEMENT_PATH + engagementId + UPDATE_MEMBER_BILLING_PATH;
        // The member's account key and device token are sent as the user and password.
        String user = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();
        params = new android.os.Bundle();
        params.putString(CREDIT_CARD_RESOURCE, creditCardResource);
        params.putString(CREDIT_CARD_NUMBER, creditCardNumber);
        params.putInt(CREDIT_CARD_MONTH, creditCardMonth);
        params.putInt(CREDIT_CARD_YEAR, creditCardYear);
        params.putString(CREDIT_CARD_ZIP, creditCardZip);
        params.putString(CVV_CODE, cvvCode);
        params.putString(ADDRESS_1, address1);
        params.putString(ADDRESS_2, address2);
        params.putString(CITY, city);
        params.putString(STATE, state);
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 3, user, password, params);
    }
}

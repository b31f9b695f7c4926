/*
 * Collects payment details before an engagement starts. The activity hosts a PaymentInfoFragment
 * that shows the copay, any eligibility error and a coupon form. It also shows either a security
 * code check for the card on file or a full new-card form. Continue picks one of three paths, and
 * each hands work to a headless responder fragment. Each responder's result comes back through the
 * listener methods the activity implements, which pass coupon results to the fragment, chain a
 * billing update into the engagement start, and open the waiting room or mark fields on failure.
 * Static fields hold the state onBackPressed uses to rebuild the form.
 */
package com.taldavo.android.member.activity.engagement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.appointments.ShowAppointmentsActivity;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.billing.Coupon;
import com.taldavo.android.member.entities.billing.CreditCard;
import com.taldavo.android.member.entities.billing.EligibilityExceptionType;
import com.taldavo.android.member.entities.billing.PaymentMethod;
import com.taldavo.android.member.entities.billing.X12EligibilityStatus;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.CouponResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerCancelRequestResponderFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.fragment.UpdateBillingResponderFragment;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.CustomSpinnerAdapter;
import com.taldavo.android.member.util.EngagementUtils;
import com.taldavo.android.member.util.Utils;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Handles payment information for the user, requires an EngagementInfo parcel.
 */
public class PaymentInfoActivity extends BaseApplicationFragmentActivity implements
        CouponResponderFragment.OnCouponAppliedListener,
        UpdateBillingResponderFragment.OnUpdatedBillingListener,
        StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener,
        MatchmakerCancelRequestResponderFragment.OnMatchmakerCancelRequestListener {

    /**
     * Keys shared by makeIntent's extras and newInstance's arguments. The activity hands its
     * intent extras straight to the fragment as arguments, so both sides must use these same
     * names.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String APPOINTMENT = "appointment";
    private static final String MATCH_MAKER_FLOW = "matchMakerFlow";
    /**
     * Tag for the expiration date alert that the fragment's ccExpValid shows when the chosen month
     * and year are not acceptable.
     */
    private static final String INVALID_EXP_DIALOG_TAG = "invalidExpirationDateDialog";

    /**
     * Set when the user leaves the card-on-file view for the full card form. It is static, so
     * every activity instance shares it. onBackPressed reads it and resets it, rebuilding the
     * fragment instead of leaving the screen.
     */
    private static boolean currentlyShowingStackedCCView = false;

    /**
     * Builds and validates the payment form. It is retained across configuration changes, so
     * onCreate runs once per instance while onCreateView runs again for every new view.
     */
    public static class PaymentInfoFragment extends TrackingFragment {
        private static final String STATE_ERROR_DIALOG_TAG = "StateErrorDialog";
        private static final String COUPON_DIALOG = "couponDialog";

        /**
         * Static so the activity's onBackPressed can rebuild the fragment from it. Coupon results
         * write new costs into this same object, and every responder fragment is handed it.
         */
        private static EngagementInfo engagementInfo;
        /**
         * Holds the current inflated layout. Every helper looks its views up through it, so none
         * of them may run before onCreateView has set it.
         */
        View rootView;
        private static boolean matchMakerFlow;

        /**
         * Code of the state chosen in the spinner. It stays null until a real state is picked, and
         * stateValid fails while it is null or empty.
         */
        private String addressStateCode = null;
        /**
         * States from the installation configuration. The spinner list below is built from this
         * list with two extra leading entries, so index n here is spinner position n + 2.
         */
        private List<State> allStates = new ArrayList<State>();
        private List<String> allStatesListData = new ArrayList<String>();

        /**
         * Packs the same two keys the activity's intent carries, so a fragment from here and one
         * built from the intent read the same arguments. onBackPressed uses this to rebuild the
         * form.
         */
        public static PaymentInfoFragment newInstance(EngagementInfo engagementInfo, boolean matchMakerFlow) {
            PaymentInfoFragment pif = new PaymentInfoFragment();
            Bundle args = new Bundle();
            args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
            args.putBoolean(MATCH_MAKER_FLOW, matchMakerFlow);
            pif.setArguments(args);
            return pif;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // retain this fragment
            setRetainInstance(true);
            // retrieve engagementInfo details
            engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
            // A coupon code already on the engagement is sent to the server at once, before any
            // view exists. The result arrives later through the activity's onCouponApplied, which
            // calls afterCouponApplied here. Because the fragment is retained, this does not run
            // again on rotation.
            if (engagementInfo.getCouponCode() != null && engagementInfo.isAllowCouponCode()) {
                String couponCode = engagementInfo.getCouponCode();
                applyCoupon(couponCode);
            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.payment_info_fragment, container, false);
            // Read on each view creation and kept in the static field that onBackPressed passes to
            // newInstance.
            matchMakerFlow = getArguments().getBoolean(MATCH_MAKER_FLOW);

            /*
             * in the matchmaker flow the timeline has one more step,
             * so a different timeline image is shown
             */
            if (matchMakerFlow) {
                ImageView engagementTimeLineImage = (ImageView) rootView.findViewById(R.id.engagement_timeline_image);
                engagementTimeLineImage.setImageResource(R.drawable.img_intaketimeline_oncall_step5);
            }

            // EDI ERROR TEXT
            final String eligRequestStatus = engagementInfo.getEligRequestStatus();
            TextView ediErrorView = (TextView) rootView.findViewById(R.id.ediErrorLabel);
            String messageText;
            // FAILED or CANCELLED shows the unable message, in its dependent form when a dependent
            // id is set. REQUEST_VALIDATION_RESPONSE picks a message from the error type. Any
            // other status leaves the label as the layout defines it.
            if (X12EligibilityStatus.FAILED.toString().equals(eligRequestStatus)
                    || X12EligibilityStatus.CANCELLED.toString().equals(eligRequestStatus)) {
                if (engagementInfo.getDependentId() != null) {
                    ediErrorView.setText(getString(R.string.edicost_error_message_dependent_unable));
                } else {
                    ediErrorView.setText(getString(R.string.edicost_error_message_unable));
                }
                ediErrorView.setVisibility(View.VISIBLE);
            } else if (X12EligibilityStatus.REQUEST_VALIDATION_RESPONSE.toString().equals(eligRequestStatus)) {
                final String eligRequestError = engagementInfo.getEligRequestError();
                // Only the two inaccurate subscriber errors add the questions line with the
                // support number and use the error wording. Every other validation error falls
                // back to the unable wording, again chosen by whether a dependent id is set.
                if (EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(eligRequestError)
                        || EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(
                        eligRequestError)) {
                    addQuestionsText();

                    if (engagementInfo.getDependentId() != null) {
                        messageText = getString(R.string.edicost_error_message_dependent_error);
                    } else {
                        messageText = getString(R.string.edicost_error_message_error);
                    }

                } else {
                    if (engagementInfo.getDependentId() != null) {
                        messageText = getString(R.string.edicost_error_message_dependent_unable);
                    } else {
                        messageText = getString(R.string.edicost_error_message_unable);
                    }
                }
                ediErrorView.setText(messageText);
                ediErrorView.setVisibility(View.VISIBLE);
            }

            // hide the coupon form if coupons are not allowed
            if (!engagementInfo.isAllowCouponCode()) {
                View couponFormView = rootView.findViewById(R.id.couponFormSection);
                couponFormView.setVisibility(View.GONE);
            }

            String creditCardLabel;
            // The engagement is free but an extension would cost money, so the label says a card
            // is still needed for the extension. This branch and the residency branch below never
            // both run: this one needs an extension cost above zero, the other one needs exactly
            // zero.
            if (engagementInfo.getEngagementCost() <= 0 && engagementInfo.getEngagementExtensionCost() > 0) {
                TextView creditCardLabelView = (TextView) rootView.findViewById(R.id.ccEditCreditCardLabel);
                TextView creditCardLabelViewExtensionOption = (TextView) rootView
                        .findViewById(R.id.ccEditCreditCardLabelExtensionOption);
                creditCardLabel = getString(R.string.valid_credit_card_alert_for_extension);
                creditCardLabelView.setText(creditCardLabel);
                creditCardLabelView.setVisibility(View.VISIBLE);
                creditCardLabelViewExtensionOption.setVisibility(View.VISIBLE);
            }

            // With residency checking required and nothing to charge, the card form still appears
            // so the address can be checked, and the label says so. For example, costs of 0.00 and
            // 0.00 with the check required show the verify-address wording.
            if (engagementInfo.isResidencyCheckRequired() && engagementInfo.getEngagementCost() == 0.00
                    && engagementInfo.getEngagementExtensionCost() == 0.00) {
                TextView creditCardLabelView = (TextView) rootView.findViewById(R.id.ccEditCreditCardLabel);
                creditCardLabel = getString(R.string.credit_card_verify_address);
                creditCardLabelView.setText(creditCardLabel);
                creditCardLabelView.setVisibility(View.VISIBLE);
            }

            // get engagement cost info
            NumberFormat format = NumberFormat.getCurrencyInstance();
            MemberAppData memberAppData = MemberAppData.getInstance();
            String currencyCode = memberAppData.getInstallationConfiguration().getCurrencyCode();
            // The default locale decides symbol placement and separators, while the installation's
            // currency code decides the currency. An unknown code makes Currency.getInstance throw
            // IllegalArgumentException. For example, a US default locale with code USD formats
            // 25.0 as $25.00.
            format.setCurrency(Currency.getInstance(currencyCode));

            // finally load text into coPayTextField
            TextView coPayTextView = (TextView) rootView.findViewById(R.id.coPayTextField);
            // Label and amount are joined as HTML so that only the amount is green.
            // afterCouponApplied later rewrites this same view with the discounted cost.
            coPayTextView.setText((Html
                    .fromHtml(getString(R.string.conversation_copay_label) + "&nbsp;&nbsp;<font color='green'>"
                            + format.format(engagementInfo.getEngagementCost()) + "</font>")));

            // choose between credit card info and sec code section
            PaymentMethod paymentMethod = engagementInfo.getPaymentMethod();
            // A payment method on file means only its security code is asked for. Without one, the
            // full new-card form is shown and its spinners and focus validators are built. The
            // choice made here decides which branch startEngagement later takes.
            if (paymentMethod != null) {
                // has credit card info replace w/textual info, hide ccNotOnFile
                // views
                hideCreditCardSection(true);
                displaySecCodeVerifySection(paymentMethod);
            } else {
                // no credit card info, hide cvv field section and display ccNotOnFile fields
                hideCreditCardSection(false);
                hideSecCodeVerifySection();

                // generate spinners for credit card data entry and handle
                // partial validations
                generateCreditCardSection();
            }

            // security code description trigger
            ImageView imgSecCodeInfo0 = (ImageView) rootView.findViewById(R.id.paymentInfo_secCode_img0);
            // Both info icons open the same security code explanation screen, one in each of the
            // two card sections.
            imgSecCodeInfo0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    showSecCodeInfo();
                }
            });

            ImageView imgSecCodeInfo = (ImageView) rootView.findViewById(R.id.paymentInfo_secCode_img);
            imgSecCodeInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    showSecCodeInfo();
                }
            });

            // apply coupon
            Button btnApplyCoupon = (Button) rootView.findViewById(R.id.btnApplyCoupon);

            btnApplyCoupon.setOnClickListener(new View.OnClickListener() {
                // used to trigger Request Responder fragment and apply the
                // coupon
                @Override
                public void onClick(View clickedView) {
                    TextView couponTextView = (TextView) rootView.findViewById(R.id.couponTextField);
                    String couponCode = couponTextView.getText().toString();
                    // Sends the code exactly as typed, without trimming, while the yes answer of
                    // the coupon dialog trims it first.
                    applyCoupon(couponCode);
                }
            });

            Button btnContinue = (Button) rootView.findViewById(R.id.btnContinue);
            btnContinue.setOnClickListener(new View.OnClickListener() {
                // Looked up once, when the listener is built inside onCreateView, so it always
                // refers to the field of this view.
                final EditText couponTextView = (EditText) rootView.findViewById(R.id.couponTextField);
                @Override
                public void onClick(View clickedView) {
                    // isShown is false when the coupon section is gone, so with coupons not
                    // allowed any text there is ignored. Non-blank text means a code was typed but
                    // never applied, so the user is asked about it before moving on.
                    if (couponTextView.isShown() && !couponTextView.getText().toString().trim().isEmpty()) {
                        showAddCouponYesNoDialog();
                    } else {
                        startEngagement();
                    }
                }
            });

            return rootView;
        }

        /**
         * Show coupon code dialog
         */
        private void showAddCouponYesNoDialog() {
            // Puts the trimmed code into the question. couponListener handles the answer: yes
            // applies the coupon, no continues to the engagement without it.
            EditText couponTextView = (EditText) rootView.findViewById(R.id.couponTextField);
            String messageText = getString(R.string.payment_info_apply_coupon_dialog_msg,
                    couponTextView.getText().toString().trim());

            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            params.buildTwoButtonDialog(messageText, R.string.misc_yes, R.string.misc_no, true);

            CustomAlertDialogFragment.showDialog(getActivity(), COUPON_DIALOG, params, couponListener);
        }

        /**
         * Chooses the payment path from the fields on screen. isShown also checks every ancestor,
         * so after afterCouponApplied hides ccInfoLayout both card fields report false and the
         * engagement starts with no card at all.
         */
        private void startEngagement() {
            EditText creditCardNumberET = (EditText) rootView.findViewById(R.id.creditCardNumber);
            EditText creditCardSecCodeVerifyET = (EditText) rootView.findViewById(R.id.ccSecCodeVerifyText);
            EditText couponTextView = (EditText) rootView.findViewById(R.id.couponTextField);

            // Moving focus to the coupon field takes it away from whichever field had it. That can
            // fire that field's focus-change validator before the checks below run.
            couponTextView.requestFocus();

            // decide which action to take re: credit card information and validation
            if (creditCardNumberET.isShown()) {
                // charge credit card if valid
                startVidyoEngagementWithUpdatedCC();
            } else if (creditCardSecCodeVerifyET.isShown()) {
                // charge credit card on file if valid
                startVidyoEngagementWithCCOnFile();
            } else {
                // no credit card is required
                startVidyoEngagement();
            }
        }

        /**
         * Add questions text for edi error
         */
        private void addQuestionsText() {
            // Shows a questions line with the support number from the installation configuration,
            // under the eligibility error.
            TextView ediErrorQuestions = (TextView) rootView.findViewById(R.id.ediErrorQuestions);
            InstallationConfiguration installationConfiguration = MemberAppData.getInstance()
                    .getInstallationConfiguration();

            // On phones the number is wrapped in the underline string and the whole line becomes
            // tappable. On tablets it is plain text with no listener.
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
            String phoneText = csrPhoneNumber;
            if (!isTablet) {
                phoneText = getString(R.string.misc_underline, csrPhoneNumber);
            }
            String questionsText = getString(R.string.edicost_error_message_questions,
                    phoneText);
            ediErrorQuestions.setText(Html.fromHtml(questionsText));
            ediErrorQuestions.setVisibility(View.VISIBLE);

            if (!isTablet) {
                ediErrorQuestions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still places the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + csrPhoneNumber));
                        startActivity(intent);
                    }
                });
            }
        }

        /**
         * Populate the spinners related to generate a new credit card entry
         * window
         */
        private void generateCreditCardSection() {
            // Runs when the new-card form is first shown, and again when the user switches from
            // the card-on-file view. Each step therefore sets a fresh adapter or replaces a
            // listener rather than adding to one, and the state list is cleared before it is
            // rebuilt.
            generateCCMonthSpinner();
            generateCCYearSpinner();
            handleCCNumberValidation();
            handleSecurityCodeValidation();
            handleZipCodeValidation();
            generateCCStateSpinner();
        }

        /**
         * Displays the sec code verify section where the user can enter their
         * sec code to validate info on file
         *
         * @param paymentMethod rest collected data including last 4 of credit card on file
         */
        private void displaySecCodeVerifySection(PaymentMethod paymentMethod) {
            // turn on ccInfoLayout to hold sec code verify section
            LinearLayout ccInfoLayout = (LinearLayout) rootView.findViewById(R.id.ccInfoLayout);
            ccInfoLayout.setVisibility(View.VISIBLE);

            // ensure ccNotOnFile section is hidden
            hideCreditCardSection(true);

            // turn on label text
            TextView ccInfoLabel = (TextView) rootView.findViewById(R.id.ccInfoLabel);
            ccInfoLabel.setText(R.string.credit_card_onfile_label);

            // turn on sec verify section
            LinearLayout ccSecCodeVerifySection = (LinearLayout) rootView.findViewById(R.id.ccSecCodeVerifySection);
            ccSecCodeVerifySection.setVisibility(View.VISIBLE);

            // set text for sec code section labels/text fields
            TextView ccSecCodeVerifyLabel = (TextView) rootView.findViewById(R.id.ccSecCodeVerifyLabel);
            TextView ccSecCodeVerifyExtensionLabel = (TextView) rootView
                    .findViewById(R.id.ccSecCodeVerifyExtensionLabel);
            final EditText ccSecCodeVerifyText = (EditText) rootView.findViewById(R.id.ccSecCodeVerifyText);

            // label that switches to editing the credit card info
            TextView editSecCodeLabel = (TextView) rootView.findViewById(R.id.editSecCodeLabel);

            // if we have no charge for our current appointment & an extension cost, present info
            if (engagementInfo.getEngagementCost() == 0 && engagementInfo.getEngagementExtensionCost() != 0) {
                // A free engagement with a paid extension gets the extension wording plus the
                // extra extension label. Both wordings include the last digits of the card on
                // file.
                ccSecCodeVerifyLabel.setText(getString(R.string.verify_security_code_for_extension_label,
                        paymentMethod.getLastDigits()));
                ccSecCodeVerifyExtensionLabel.setVisibility(View.VISIBLE);
            } else {
                ccSecCodeVerifyLabel.setText(getString(R.string.verify_security_code_label,
                        paymentMethod.getLastDigits()));
            }
            // Leaving the field empty marks it at once. The full length check against the card
            // type runs only when Continue reaches ccSecCodeValid.
            ccSecCodeVerifyText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus && ccSecCodeVerifyText.getText().toString().length() == 0) {
                        ccSecCodeVerifyText.setError(getString(R.string.credit_card_secCode_error));
                    }
                }
            });

            editSecCodeLabel.setOnClickListener(new View.OnClickListener() {
                /**
                 * switch display from secCodeVerifySection view to
                 * ccNewCreditCardSection w/extra information
                 */
                @Override
                public void onClick(View clickedView) {
                    // we've stacked the views, set variable for over-ridden
                    // onBackPressed here
                    currentlyShowingStackedCCView = true;

                    // reset title and swap layout sections
                    getActivity().setTitle(R.string.payment_edit_info_title);
                    // These steps leave only the new-card form visible. The verify section is
                    // hidden, the spinners and validators are built, and then
                    // hideCreditCardSection(false) shows ccInfoLayout and the new form. The
                    // stacked flag set above makes back rebuild the original view.
                    hideSecCodeVerifySection();
                    generateCreditCardSection();
                    hideCreditCardSection(false);
                }
            });
        }

        /**
         * Validates the security code for the credit card on file and starts
         * the engagement with it.
         */
        private void startVidyoEngagementWithCCOnFile() {
            // The new-card number field is hidden in this view, so ccSecCodeValid looks the card
            // type up from the payment method's card resource. It checks the code's length against
            // that type.
            EditText cvvCode = (EditText) rootView.findViewById(R.id.ccSecCodeVerifyText);

            if (ccSecCodeValid(cvvCode)) {
                // The code reaches the server inside engagementInfo, with no separate billing
                // update.
                engagementInfo.setCvvCode(cvvCode.getText().toString());
                startVidyoEngagement();
            } else {
                cvvCode.requestFocus();
            }
        }

        /**
         * Adds a headless StartVidyoEngagementResponderFragment to the activity's fragment
         * manager. Its success or error goes to the activity's onStartVidyoEngagement or
         * onStartVidyoEngagementError, not back to this fragment.
         */
        private void startVidyoEngagement() {
            // get fragment manager, transaction
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // call ResponderFragment code here
            StartVidyoEngagementResponderFragment startEngagementResponder
                    = StartVidyoEngagementResponderFragment.newInstance(engagementInfo, true);
            ft.add(startEngagementResponder, "StartVidyoEngagementResponderFragment");
            ft.commit();
        }

        /**
         * Called by the activity after the coupon responder succeeds. It reads its views through
         * getView, so the fragment's view has to exist by then.
         */
        public void afterCouponApplied(Coupon coupon) {
            // fill in text for couponTextField, modify couponTextField and
            // couponApplyButton to grey disabled text
            // and no clicking/entry, and display field properly
            TextView couponTextView = (TextView) getView().findViewById(R.id.couponTextField);
            Button applyCouponBtn = (Button) getView().findViewById(R.id.btnApplyCoupon);
            // The field is emptied and the applied code shown as its hint. The Continue check then
            // finds no pending text and goes straight to startEngagement.
            couponTextView.setText("");
            couponTextView.setHint(coupon.getCouponCode());
            couponTextView.setEnabled(false);
            applyCouponBtn.setEnabled(false);
            applyCouponBtn.setBackgroundColor(Color.GRAY);

            // The new costs are written into the shared engagementInfo. Later steps, the
            // responders and any fragment rebuilt by onBackPressed then see the discounted values.
            engagementInfo.setEngagementCost(coupon.getNewCost());
            engagementInfo.setEngagementExtensionCost(coupon.getNewExtensionCopay());
            engagementInfo.setZeroCostEngagement(coupon.isNewZeroCostEngagement());
            // if copay and extension copay are zero, then hide the credit card section
            if (((coupon.getDiscountValue() == 1.0) && coupon.getNewExtensionCopay() <= 0.00
                    && !engagementInfo.isResidencyCheckRequired())
                    || ((coupon.getDiscountValue() == 1.0)
                    && coupon.getNewExtensionCopay() <= 0.00
                    && engagementInfo.isResidencyCheckRequired() && coupon.isResidencyOverride())) {
                // The card area is hidden only when the discount value is exactly 1.0 and the new
                // extension copay is zero or less. It also needs either no residency check or a
                // coupon with residency override. Example: discount 1.0, extension copay 0,
                // residency check required and no override keeps the card form so the address can
                // still be verified.
                LinearLayout ccInfoLayout = (LinearLayout) rootView.findViewById(R.id.ccInfoLayout);
                ccInfoLayout.setVisibility(View.GONE);
            }
            // now rewrite copayTextField w/zero or discounted amount
            TextView coPayTextView = (TextView) getView().findViewById(R.id.coPayTextField);
            // Uses the same currency setup as onCreateView, so the new amount is formatted like
            // the original one.
            NumberFormat format = NumberFormat.getCurrencyInstance();
            MemberAppData memberAppData = MemberAppData.getInstance();
            String currencyCode = memberAppData.getInstallationConfiguration().getCurrencyCode();
            format.setCurrency(Currency.getInstance(currencyCode));

            String costString = format.format(coupon.getNewCost());

            coPayTextView.setText((Html.fromHtml(getString(R.string.conversation_copay_label)
                    + "&nbsp;<font color='green'>" + costString)));

            // finally turn on couponAppliedLabel for this person

            TextView couponAppliedLabel = (TextView) getView().findViewById(R.id.couponAppliedLabel);
            couponAppliedLabel.setVisibility(View.VISIBLE);
        }

        /**
         * Add list of months to ccMonthSpinner
         */
        private void generateCCMonthSpinner() {
            // getMonths returns thirteen entries for the Gregorian calendar, the last one empty,
            // so only the first twelve are added.
            DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
            String months[] = dfs.getMonths();
            // new spinner for credit card expiration month
            CustomSpinnerAdapter monthArrayAdapter = new CustomSpinnerAdapter(getActivity());
            // The prompt takes position 0, so each month's position equals its number from 1 to
            // 12. ccExpValid and startVidyoEngagementWithUpdatedCC both rely on this.
            monthArrayAdapter.addItem(getResources().getString(R.string.credit_card_spinner_month_prompt));
            // cycle through months
            for (int i = 0; i < 12; i++) {
                monthArrayAdapter.addItem(months[i]);
            }
            final Spinner ccMonthSpinner = (Spinner) rootView.findViewById(R.id.ccMonthSpinner);
            ccMonthSpinner.setAdapter(monthArrayAdapter);
            ccMonthSpinner.setSelection(0);
            // Hides the keyboard, opens the spinner itself with performClick, and returns true so
            // the spinner's own touch handling does not also run.
            ccMonthSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideKeyboard(getActivity(), v);
                    ccMonthSpinner.performClick();
                    return true;
                }
            });
        }

        /**
         * Add list of years to ccYearSpinner
         */
        private void generateCCYearSpinner() {
            /*
             * get the current year so we use it to dynamically
			 * change the year range
			 */
            final Calendar date = Calendar.getInstance();
            date.setTime(new Date());

            // Gets the format for the year
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());

            // new array for credit card expiration year
            CustomSpinnerAdapter yearArrayAdapter = new CustomSpinnerAdapter(getActivity());
            // first spot is hint object
            yearArrayAdapter.addItem(getResources().getString(R.string.credit_card_spinner_year_prompt));
            // next spots are 20 years starting with the current one
            for (int i = 0; i < 20; i++) {
                // Item 1 is the current year and item 20 is nineteen years later. For a current
                // year Y the list holds Y through Y+19, so ccExpValid only has to reject months of
                // Y that have passed.
                yearArrayAdapter.addItem(sdf.format(date.getTime()));
                // increase year by one
                date.add(Calendar.YEAR, 1);
            }
            final Spinner ccYearSpinner = (Spinner) rootView.findViewById(R.id.ccYearSpinner);
            ccYearSpinner.setAdapter(yearArrayAdapter);
            ccYearSpinner.setSelection(0);
            ccYearSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideKeyboard(getActivity(), v);
                    ccYearSpinner.performClick();
                    return true;
                }
            });
        }

        /**
         * Add list of states to ccState spinner
         */
        private void generateCCStateSpinner() {
            MemberAppData memAppData = MemberAppData.getInstance();
            InstallationConfiguration installationConfig = memAppData.getInstallationConfiguration();
            // Replaces the list reference with the configuration's list on every build.
            // onItemSelected indexes into it, so it must stay in the same order as the names added
            // below.
            allStates = installationConfig.getStates();

            // The order must stay hint first, then the empty entry, then the states. The pos - 2
            // offset and SpinnerAdapter.isEnabled both rely on it. The list is rebuilt from empty,
            // since the retained fragment makes its view (and this section) again.
            allStatesListData.clear();
            allStatesListData.add(getResources().getString(R.string.credit_card_state_hint));
            allStatesListData.add("");
            // add the states from the installation configuration after the
            // hint and the empty entry
            for (State state : allStates) {
                allStatesListData.add(state.getName());
            }

            // set up our spinner to bind to the list of state names
            final Spinner addressStateSpinner = (Spinner) rootView.findViewById(R.id.ccStateFilter);

            // bind our array adapter using the custom filter spinner object
            addressStateSpinner.setAdapter(new SpinnerAdapter(getActivity(), allStatesListData));

            // hide the keyboard when the spinner is touched
            addressStateSpinner.setOnTouchListener(new View.OnTouchListener() {
                // Returning false lets the spinner's own touch handling open the list once the
                // keyboard is hidden. The month and year spinners instead open themselves and
                // consume the touch.
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideKeyboard(getActivity(), v);
                    return false;
                }
            });

            // create the onItemSelected listener required by the spinner,
            // performing our business logic
            addressStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // get object position of state and offset 2 for the hint
                    // and empty entries, and save the state code
                    int myStateIndex = pos - 2;
                    // Worked example: position 4 gives index 2, the third entry of allStates.
                    // Position 1, the empty entry, gives -1, which resets the spinner to the hint
                    // and clears the code. Position 0, the hint, gives -2 and leaves any saved
                    // code as it is.
                    if (myStateIndex > -1) {
                        addressStateCode = allStates.get(myStateIndex).getCode();
                    } else if (myStateIndex == -1) {
                        // then they back clicked to prompt, null out value
                        addressStateSpinner.setSelection(0);
                        addressStateCode = null;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // nothing to do
                }
            });
        }

        /**
         * Configure ccNumber text field for validation
         */
        private void handleCCNumberValidation() {
            // Validates when focus leaves the field. The same check runs again when Continue takes
            // the new-card path.
            EditText ccNumberEditText = (EditText) rootView.findViewById(R.id.creditCardNumber);
            ccNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        ccNumValid();
                    }
                }
            });
        }

        /**
         * Validate credit card number entered by user, matches against master
         * list
         *
         * @return true if valid, false if invalid
         */
        private boolean ccNumValid() {
            // A number passes only when EngagementUtils finds one of the engagement's accepted
            // cards for it. The error is set on failure and cleared on success.
            // startVidyoEngagementWithUpdatedCC later requires this field's error to be null.
            boolean infoValid = true;
            EditText ccNumberEditText = (EditText) rootView.findViewById(R.id.creditCardNumber);

            if (ccNumberEditText.getText() == null || ccNumberEditText.getText().toString().length() == 0) {
                // fail out, set error text
                infoValid = false;
                ccNumberEditText.setError(getString(R.string.credit_card_number_error));
            } else {
                // look up the card type for the number, fail or pass appropriately
                CreditCard cc = EngagementUtils.getCreditCardByNumber(engagementInfo.getCreditCards(),
                        ccNumberEditText.getText().toString());

                if (cc != null) {
                    infoValid = true;
                } else {
                    infoValid = false;
                }
                if (!infoValid) {
                    ccNumberEditText.setError(getString(R.string.credit_card_number_error));
                } else {
                    ccNumberEditText.setError(null);
                }
            }

            return (infoValid);
        }


        /**
         * Configure ccSecCode text field for validation
         */
        private void handleSecurityCodeValidation() {
            // Validates the new card's security code when focus leaves the field, using the card
            // type found from the typed number.
            final EditText ccSecCodeEditText = (EditText) rootView.findViewById(R.id.ccSecCode);
            ccSecCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        ccSecCodeValid(ccSecCodeEditText);
                    }
                }
            });
        }

        /**
         * Validate security code, check its length against the card type
         *
         * @return true if pass, false if fail
         */
        private boolean ccSecCodeValid(EditText cvvCode) {
            // Serves both the new-card code field and the card-on-file code field. The card type
            // comes from the typed number when the number field is on screen, and otherwise from
            // the payment method's card resource.
            boolean valid = true;
            CreditCard ccType = null;
            EditText ccNumberEditText = (EditText) rootView.findViewById(R.id.creditCardNumber);

            String cvvCodeString = cvvCode.getText().toString().trim();
            // Clearing the error first means a passing code leaves no earlier error behind.
            cvvCode.setError(null);
            // find the card type for the entered number or the card on file
            if (ccNumberEditText.isShown()) {
                // If the typed number matches no card, no type is found and the code fails too,
                // with the generic message.
                ccType = EngagementUtils.getCreditCardByNumber(engagementInfo.getCreditCards(),
                        ccNumberEditText.getText().toString());
            } else {
                ccType = EngagementUtils.getCreditCardByResourceName(engagementInfo.getCreditCards(),
                        engagementInfo.getPaymentMethod().getCreditCardResource());
            }
            if (ccType != null) {
                // verify length of string against the card type
                int cvvLength = ccType.getCvvLength();
                // Example: a card type with cvv length 3 and the input " 12 " trims to two
                // characters and fails. The message is then built from the card's name and the
                // number 3.
                if (cvvCodeString.length() != cvvLength) {
                    valid = false;
                    cvvCode.setError(String.format(getString(R.string.credit_card_secCode_type_error),
                            ccType.getName(), cvvLength));
                }
            } else {
                // we failed, we have no validation for the provided string
                valid = false;
                cvvCode.setError(getString(R.string.credit_card_secCode_error));
            }

            return (valid);
        }

        /**
         * Configure ccZipCode text field for validation
         */
        private void handleZipCodeValidation() {
            EditText ccZipCodeEditText = (EditText) rootView.findViewById(R.id.ccZipCode);
            ccZipCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        ccZipCodeValid();
                    }
                }
            });
        }

        /**
         * Validate zipcode, check for exactly five characters
         *
         * @return true if pass, false if fail
         */
        private boolean ccZipCodeValid() {
            // Passes on length alone, exactly five characters. For example "12345" passes while
            // "1234" or an empty field fails. A failure sets the zip error message.
            boolean infoValid = true;
            EditText ccZipCodeEditText = (EditText) rootView.findViewById(R.id.ccZipCode);

            if (ccZipCodeEditText.getText() == null || ccZipCodeEditText.getText().toString().length() == 0
                    || ccZipCodeEditText.getText().toString().length() != 5) {
                // fail out
                infoValid = false;
                ccZipCodeEditText.setError(getString(R.string.credit_card_zipCode_error));
            }

            return (infoValid);
        }

        /**
         * Returns false and shows the expiration alert itself, so callers only need to react to
         * the result.
         */
        private boolean ccExpValid() {
            boolean valid = true;

            Spinner ccMonthSpinner = (Spinner) rootView.findViewById(R.id.ccMonthSpinner);
            // account for non-string content item 0 of spinner
            int expMonth = ccMonthSpinner.getSelectedItemPosition();

            Spinner ccYearSpinner = (Spinner) rootView.findViewById(R.id.ccYearSpinner);
            String expYear = (String) ccYearSpinner.getSelectedItem();

            // Position 0 is the month prompt. The year prompt is not numeric and fails the parse,
            // so either prompt left selected shows the dialog, as does a month of this year that
            // has passed (month n is at position n, Calendar counts from 0).
            Calendar now = Calendar.getInstance();
            // Example: in March Calendar.MONTH is 2. With the current year chosen, January at
            // position 1 and February at position 2 fail, and March at position 3 passes. With any
            // later year every month passes.
            if (!isNumeric(expYear) || !(expMonth != 0)
                    || (Integer.parseInt(expYear) == now.get(Calendar.YEAR) && expMonth <= now.get(Calendar.MONTH))) {
                showInvalidExpirationDateAlertDialog();
                valid = false;
            }

            return (valid);
        }

        /**
         * Writes the trimmed text back into the field before validating, so billing later receives
         * the trimmed value. The last argument to Utils.validateAddress is true here and false for
         * the second address line.
         */
        private boolean address1Valid() {
            final EditText et = (EditText) rootView.findViewById(R.id.ccAddress1);
            String trimmed = et.getText().toString().trim();
            et.setText(trimmed);
            return Utils.validateAddress(
                    getActivity(),
                    et,
                    R.string.enrollment_validation_address, true);
        }

        /**
         * Same trimming as the first address line, validated with the last argument false.
         */
        private boolean address2Valid() {
            final EditText et = (EditText) rootView.findViewById(R.id.ccAddress2);
            String trimmed = et.getText().toString().trim();
            et.setText(trimmed);
            return Utils.validateAddress(
                    getActivity(),
                    et,
                    R.string.enrollment_validation_address, false);
        }

        /**
         * Also writes the trimmed text back, then checks it with Utils.validateHasText and the
         * value 1.
         */
        private boolean cityValid() {
            final EditText et = (EditText) rootView.findViewById(R.id.ccCity);
            String trimmed = et.getText().toString().trim();
            et.setText(trimmed);
            return Utils.validateHasText(getActivity(), et, R.string.enrollment_validation_city,
                    1);
        }

        /**
         * True only once a real state has been picked. Choosing the empty entry sets the code back
         * to null.
         */
        private boolean stateValid() {
            return (!TextUtils.isEmpty(addressStateCode));
        }

        /**
         * Show alert dialog about an invalid expiration date
         */
        private void showInvalidExpirationDateAlertDialog() {
            // Shown by ccExpValid with a fixed message; the tag is INVALID_EXP_DIALOG_TAG.
            CustomAlertDialogFragment.showSimpleDialog(getActivity(), INVALID_EXP_DIALOG_TAG,
                    R.string.credit_card_expDate_info);
        }

        /**
         * Each call adds a new headless CouponResponderFragment under the same tag, handing it the
         * shared engagementInfo and the code. The result comes back through the activity's
         * onCouponApplied.
         */
        private void applyCoupon(String couponCode) {
            // get fragment manager, transaction
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // call ResponderFragment code here
            CouponResponderFragment couponResponder = CouponResponderFragment.newInstance(engagementInfo, couponCode,
                    true);
            ft.add(couponResponder, "CouponResponderFragment");
            ft.commit();
        }

        /**
         * Checks if string is numeric
         *
         * @param value string to check
         * @return true if integer, false otherwise
         */
        private boolean isNumeric(String value) {
            // A null value or a prompt text makes parseInt throw, so the method returns false. Any
            // Exception is caught. A four-digit year string returns true.
            boolean numeric = false;
            try {
                Integer.parseInt(value);
                numeric = true;
            } catch (Exception e) {
            }
            return numeric;
        }

        /**
         * Validates the entered credit card info, updates billing with it and
         * then starts the Vidyo engagement
         */
        private void startVidyoEngagementWithUpdatedCC() {
            // gather up various credit card and address fields
            TextView ccNumberTextView = (TextView) rootView.findViewById(R.id.creditCardNumber);
            TextView ccZipTextView = (TextView) rootView.findViewById(R.id.ccZipCode);
            EditText ccSecCodeEditText = (EditText) rootView.findViewById(R.id.ccSecCode);
            final EditText address1EditText = (EditText) rootView.findViewById(R.id.ccAddress1);
            final EditText address2EditText = (EditText) rootView.findViewById(R.id.ccAddress2);
            final EditText cityEditText = (EditText) rootView.findViewById(R.id.ccCity);

            // The && chain stops at the first failing check, so later validators neither run nor
            // mark their fields. The expiration check comes last, so its alert appears only when
            // every text field and the state pass.
            if (ccNumValid()
                    && address1Valid()
                    && address2Valid()
                    && cityValid()
                    && stateValid()
                    && ccZipCodeValid()
                    && ccSecCodeValid(ccSecCodeEditText)
                    && ccExpValid()) {
                // get fragment manager, transaction, ask UpdateBilling responder fragment to handle
                // the update
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // retrieve the card type for use in credit card update
                CreditCard creditCardType = EngagementUtils.getCreditCardByNumber(engagementInfo.getCreditCards(),
                        ccNumberTextView.getText().toString());
                String creditCardNumber = ccNumberTextView.getText().toString();
                // send month as integers, adjusted to correct for spinner non
                // string input
                Spinner ccMonthSpinner = (Spinner) rootView.findViewById(R.id.ccMonthSpinner);
                int expMonthPos = ccMonthSpinner.getSelectedItemPosition();
                // The prompt is at position 0, so January at position 1 is sent as 0 and December
                // at position 12 as 11.
                int expMonth = expMonthPos - 1;
                // write string value from dropdown into expYear
                Spinner ccYearSpinner = (Spinner) rootView.findViewById(R.id.ccYearSpinner);
                String expYear = (String) ccYearSpinner.getSelectedItem();
                String creditCardZip = ccZipTextView.getText().toString();
                String cvvCode = ccSecCodeEditText.getText().toString();
                String address1 = address1EditText.getText().toString();
                String address2 = address2EditText.getText().toString();
                String city = cityEditText.getText().toString();

                // Even after all checks pass, nothing is sent while one of these three fields
                // still shows an error message.
                if (ccNumberTextView.getError() == null && ccZipTextView.getError() == null
                        && ccSecCodeEditText.getError() == null) {
                    // the responder updates billing info; the activity then starts
                    // the vidyo engagement in onUpdatedBilling
                    UpdateBillingResponderFragment paymentResponder = UpdateBillingResponderFragment.newInstance(
                            engagementInfo, creditCardType, creditCardNumber, expMonth, expYear, creditCardZip,
                            cvvCode, address1, address2, city, addressStateCode);
                    // The responder's result goes to the activity's onUpdatedBilling, which then
                    // starts the engagement.
                    ft.add(paymentResponder, "UpdateBillingResponderFragment");
                    ft.commit();
                }
            } else {
                // Runs the checks again, in a different order, to move focus to the first bad
                // field. Zip and security code come before the state here, so the state dialog
                // appears only when every text field is valid. Expiration is not repeated; if it
                // alone failed, ccExpValid has already shown its alert. Each repeated check sets
                // its error message again.
                if (!ccNumValid()) {
                    ccNumberTextView.requestFocus();
                } else if (!address1Valid()) {
                    address1EditText.requestFocus();
                } else if (!address2Valid()) {
                    address2EditText.requestFocus();
                } else if (!cityValid()) {
                    cityEditText.requestFocus();
                } else if (!ccZipCodeValid()) {
                    ccZipTextView.requestFocus();
                } else if (!ccSecCodeValid(ccSecCodeEditText)) {
                    ccSecCodeEditText.requestFocus();
                } else if (!stateValid()) {
					CustomAlertDialogFragment.showSimpleDialog(getActivity(),
							STATE_ERROR_DIALOG_TAG, R.string.address_state_alertdialog);
                }
            }
        }

        /**
         * show/hide credit card information section
         *
         * @param hideMe true to hide the new credit card section, false to show it
         */
        private void hideCreditCardSection(boolean hideMe) {
            // Hiding changes only the new-card form. Showing it also makes ccInfoLayout visible
            // and hides the security code section, so this method never leaves both sections
            // visible.
            LinearLayout ccNewCreditCardSection = (LinearLayout) rootView
                    .findViewById(R.id.ccNewCreditCardSection);
            if (hideMe) {
                ccNewCreditCardSection.setVisibility(View.GONE);
            } else {
                // hide sec cod verify section layout, show credit card section
                LinearLayout ccInfoLayout = (LinearLayout) rootView.findViewById(R.id.ccInfoLayout);
                ccInfoLayout.setVisibility(View.VISIBLE);
                hideSecCodeVerifySection();
                ccNewCreditCardSection.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Hides the last 4 sec code section
         */
        private void hideSecCodeVerifySection() {
            LinearLayout ccSecCodeVerifySection = (LinearLayout) rootView
                    .findViewById(R.id.ccSecCodeVerifySection);
            // Used on both paths so that the card-on-file section is gone whenever the new-card
            // form is used.
            ccSecCodeVerifySection.setVisibility(View.GONE);
        }

        /**
         * Show info related to security codes screen
         */
        private void showSecCodeInfo() {
            // Opens the security code help screen as a separate activity, leaving this form
            // underneath.
            Intent intent = new Intent(getActivity(), SecurityCodesActivity.class);
            startActivity(intent);
        }

        /**
         * Custom adapter that works with our list of filter values, ensuring we
         * don't allow the user to click on the hint
         */
        public class SpinnerAdapter extends ArrayAdapter<String> {
            /**
             * Keeps its own reference to the list so getDropDownView can read the text for each
             * position.
             */
            private final List<String> spinnerData;

            public SpinnerAdapter(Context context, List<String> spinnerData) {
                super(context, R.layout.form_filter_spinner, spinnerData);
                this.spinnerData = spinnerData;
            }

            @Override
            public boolean isEnabled(int position) {
                // Position 0, the hint, cannot be picked. Position 1, the empty entry, can be
                // picked, and selecting it resets the spinner to the hint.
                return !(position < 1);
            }

            @Override
            public boolean areAllItemsEnabled() {
                // Returning false makes the list ask isEnabled for each row, which is what keeps
                // the hint from being picked.
                return false;
            }

            // This is what the dropdown view looks like
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                // if on hint case, return horizontal line object
                if (position == 0) {
                    // The hint row uses the empty row layout instead of text, so the prompt does
                    // not appear as a choice in the open list.
                    view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
                } else {
                    // otherwise show the entry's text
                    view = vi.inflate(R.layout.form_filter_dropdown, parent, false);
                    TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
                    spinnerLine.setText(spinnerData.get(position));
                }

                return view;
            }
        }

        /**
         * Yes applies the trimmed code and does not start the engagement, so the user presses
         * Continue again. By then afterCouponApplied has emptied the field, so that press goes
         * straight to startEngagement. No continues without the coupon.
         */
        private CustomAlertDialogFragment.CustomAlertDialogListener couponListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int id) {
                EditText couponTextView = (EditText) rootView.findViewById(R.id.couponTextField);
                applyCoupon(couponTextView.getText().toString().trim());
            }

            @Override
            public void onNegativeClick(int id) {
                startEngagement();
            }
        };

    }

    /**
     * Builds the intent that starts this activity
     */
    public static Intent makeIntent(Context context, EngagementInfo engagementInfo, Appointment appointment,
            boolean matchMakerFlow) {
        // The appointment is optional. Only onStartVidyoEngagementError reads it back, for the
        // expired and invalid disposition messages.
        Intent myIntent;
        myIntent = new Intent(context, PaymentInfoActivity.class);

        // add parcelable for EngagementInfo object
        myIntent.putExtra(ENGAGEMENT_INFO, engagementInfo);

        if (appointment != null) {
            myIntent.putExtra(APPOINTMENT, appointment);
        }

        myIntent.putExtra(MATCH_MAKER_FLOW, matchMakerFlow);

        return myIntent;
    }

    /**
     * If we are in stacked view mode, back returns us to the non-stacked view.
     * Otherwise, in a matchmaker conversation back cancels the request, else the activity finishes
     */
    @Override
    public void onBackPressed() {
        // A new fragment replaces the current one in the content container, so the form starts
        // over. With a payment method on file it shows the security code view again. Typed card
        // data and the chosen state are not carried over, but coupon costs already written to
        // engagementInfo are.
        if (currentlyShowingStackedCCView) {
            // re-generate the view without stacked credit card section
            currentlyShowingStackedCCView = false;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment pif = PaymentInfoFragment.newInstance(PaymentInfoFragment.engagementInfo,
                    PaymentInfoFragment.matchMakerFlow);
            ft.replace(android.R.id.content, pif);
            ft.commit();

        } else if (PaymentInfoFragment.engagementInfo.isMatchmakerConversation()) {
            // In a matchmaker conversation, back asks the server to cancel the request instead of
            // leaving. The responder reports to onMatchmakerRequestCanceled.
            // commitAllowingStateLoss lets the commit run even after the activity has saved its
            // state.
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // first thing's first, remove MatchmakerCancelRequestResponder so it starts up clean
            Fragment frag = fm.findFragmentByTag("matchmakerCancelRequestResponder");
            if (frag != null) {
                ft.remove(frag);
            }
            // call ResponderFragment code here, hand it the dependent info
            Fragment matchmakerCancelRequestResponder = MatchmakerCancelRequestResponderFragment
                    .newInstance(PaymentInfoFragment.engagementInfo.getDependent(), true);
            ft.add(android.R.id.content, matchmakerCancelRequestResponder);
            ft.commitAllowingStateLoss();
        } else {
            finish();
        }
    }

    @Override
    public void onMatchmakerRequestCanceled(boolean bFinishAfterCancel) {
        Log.i(LOG_TAG, "matchmaker request canceled");
        // The activity finishes only when the responder passes true. Otherwise the user stays on
        // the payment form.
        if (bFinishAfterCancel) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar may be absent, hence the null check before hiding the home icon.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        Intent intent = getIntent();

        // Runs only on a fresh start. After recreation the fragment manager restores the retained
        // fragment, and adding another would put a second form in the container. The intent extras
        // become the fragment's arguments, so makeIntent's keys are what the fragment reads.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // create the fragment with the intent extras and add it to the view
            Fragment fragment = new PaymentInfoFragment();
            fragment.setArguments(intent.getExtras());
            ft.add(android.R.id.content, fragment);

            // Commit the transaction
            ft.commit();
        }
    }

    /**
     * Lets the payment fragment update its views for the applied coupon
     */
    @Override
    public void onCouponApplied(EngagementInfo engagementInfo, Coupon coupon) {
        // Finds the fragment by container id and casts it, so this relies on the payment fragment
        // being the one in android.R.id.content when the coupon result arrives.
        PaymentInfoFragment paymentInfoFragment = (PaymentInfoFragment) getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        paymentInfoFragment.afterCouponApplied(coupon);
    }

    /**
     * Attempts to start the Vidyo engagement using the updated CC info
     */
    @Override
    public void onUpdatedBilling(EngagementInfo engagementInfo) {
        // get fragment manager, transaction
        FragmentManager fm = getSupportFragmentManager();
        // Billing succeeded, so the engagement is started with the engagementInfo the billing
        // responder returned. commitAllowingStateLoss allows the commit even if the result arrives
        // after the activity saved its state.
        FragmentTransaction ft = fm.beginTransaction();
        // call ResponderFragment code here
        StartVidyoEngagementResponderFragment startEngagementResponder = StartVidyoEngagementResponderFragment
                .newInstance(engagementInfo, true);
        ft.add(startEngagementResponder, "StartVidyoEngagementResponderFragment");
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onStartVidyoEngagement(EngagementInfo engagementInfo, AnalyticsData data) {
        // The visit is tracked only when a tracker collection exists and the info is not null. The
        // waiting room then takes over, and finish keeps back from returning to this form.
        MemberAppData memberAppData = MemberAppData.getInstance();
        EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();
        if (eventTrackers != null && engagementInfo != null) {
            eventTrackers.trackVisit(engagementInfo, data);
        }

        // start vidyo intent with proper parcels
        Intent intent = WaitingRoomActivity.makeIntent(this, engagementInfo, true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onStartVidyoEngagementError(EngagementInfo engagementInfo, RestClientErrorReason reason) {
        // findViewById on the activity reaches the fragment's fields because the fragment lives in
        // the content container. Each card error is shown on whichever card field is on screen.
        // Reasons not listed in this chain produce no feedback.
        if (RestClientErrorReason.CREDIT_CARD_INCORRECT_CVV.equals(reason)) {
            EditText cvvCode = (EditText) findViewById(R.id.ccSecCode);
            EditText cvvCodeVerify = (EditText) findViewById(R.id.ccSecCodeVerifyText);
            // A wrong security code is marked on the card-on-file field when it is visible, and
            // otherwise on the new card's code field.
            if (cvvCodeVerify.isShown()) {
                cvvCodeVerify.setError(getString(R.string.credit_card_secCode_error));
                cvvCodeVerify.requestFocus();
            } else {
                cvvCode.setError(getString(R.string.credit_card_secCode_error));
                cvvCode.requestFocus();
            }
        } else if (RestClientErrorReason.CREDIT_CARD_DECLINED_ERROR.equals(reason)) {
            EditText creditCardNumberET = (EditText) findViewById(R.id.creditCardNumber);
            EditText cvvCodeVerify = (EditText) findViewById(R.id.ccSecCodeVerifyText);
            // Declined and validation errors both use the declined message. They go on the card
            // number when the new-card form is visible, and otherwise on the card-on-file code
            // field.
            if (creditCardNumberET.isShown()) {
                creditCardNumberET.setError(getString(R.string.credit_card_declined_error));
                creditCardNumberET.requestFocus();
            } else {
                cvvCodeVerify.setError(getString(R.string.credit_card_declined_error));
                cvvCodeVerify.requestFocus();
            }
        } else if (RestClientErrorReason.CREDIT_CARD_VALIDATION_ERROR.equals(reason)) {
            EditText creditCardNumberET = (EditText) findViewById(R.id.creditCardNumber);
            EditText cvvCodeVerify = (EditText) findViewById(R.id.ccSecCodeVerifyText);
            if (creditCardNumberET.isShown()) {
                creditCardNumberET.setError(getString(R.string.credit_card_declined_error));
                creditCardNumberET.requestFocus();
            } else {
                cvvCodeVerify.setError(getString(R.string.credit_card_declined_error));
                cvvCodeVerify.requestFocus();
            }
        } else if (RestClientErrorReason.CREDIT_CARD_RESIDENCY_CHECK_FAILED.equals(reason)) {
            EditText creditCardZipCode = (EditText) findViewById(R.id.ccZipCode);
            MemberAppData memAppData = MemberAppData.getInstance();
            // The message names the current residence state from MemberAppData and is placed on
            // the zip field.
            State state = memAppData.getCurrentResidence();
            creditCardZipCode.setError(getString(R.string.credit_card_residency_check_error, state.getName()));
            creditCardZipCode.requestFocus();
        } else if (RestClientErrorReason.ENG_EXPIRED.equals(reason)) {
            // The appointment comes from the intent that started this activity. When it is absent
            // or has no practice phone, the message without a phone number is used.
            Appointment appointment = this.getIntent().getParcelableExtra(APPOINTMENT);
            String messageText;
            if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
                messageText = getString(R.string.appointment_error_expired_call, appointment.getPracticePhoneNumber());
            } else {
                messageText = getString(R.string.appointment_error_expired);
            }

            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            params.buildOneButtonDialog(Html.fromHtml(messageText), R.string.misc_ok, false);

            CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                    Intent intent = new Intent(PaymentInfoActivity.this, ShowAppointmentsActivity.class);
                    // CLEAR_TOP brings an existing appointments screen forward and removes the
                    // activities above it, and this one then finishes.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onNegativeClick(int id) {
                }
            };

            CustomAlertDialogFragment.showDialog(this, "eng_expired", params, listener);
        } else if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(reason)) {
            Appointment appointment = this.getIntent().getParcelableExtra(APPOINTMENT);

            String phoneNumber;

            // The practice phone is preferred, with the installation's support number as the
            // fallback, so the message always has a number to show.
            if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
                phoneNumber = appointment.getPracticePhoneNumber();
            } else {
                phoneNumber = MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber();
            }

            String messageText = getString(R.string.appointment_error_invalid, phoneNumber);

            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            params.buildOneButtonDialog(Html.fromHtml(messageText), R.string.misc_ok, false);

            CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                    Intent intent = new Intent(PaymentInfoActivity.this, ShowAppointmentsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onNegativeClick(int id) {
                }
            };

            CustomAlertDialogFragment.showDialog(this, "invalid_disposition", params, listener);
        }  else if (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE.equals(reason)
                || RestClientErrorReason.PROVIDER_BUSY.equals(reason)
                || RestClientErrorReason.PROVIDER_NOT_AVAILABLE.equals(reason)
                || RestClientErrorReason.PROVIDER_OFFLINE.equals(reason)
                || RestClientErrorReason.PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE.equals(reason)
                || RestClientErrorReason.WAITING_ROOM_ACCESS_DENIED.equals(reason)) {

            // All provider and ticket availability errors share one message naming the provider.
            // The dialog's listener does nothing, so the user stays on this screen and can try
            // again.
            Provider p = engagementInfo.getProvider();
            String providerName = p.getFirstName() + " " + p.getLastName();
            String messageText = getString(R.string.provider_not_available, providerName);

            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            params.buildOneButtonDialog(Html.fromHtml(messageText), R.string.misc_ok, false);

            CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {

                }

                @Override
                public void onNegativeClick(int id) {
                }
            };

            CustomAlertDialogFragment.showDialog(this, "provider_not_available", params, listener);
        }
    }
}

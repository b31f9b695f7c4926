/*
 * Collects a new member's enrollment details and drives the enrollment request and its outcomes.
 * The activity first adds a headless address-fetching responder. When that responder reports done,
 * the activity attaches the form fragment and a HealthPlanFragment, and the form fragment wires
 * its listeners onto views in the activity's own layout. Pressing Done runs the validations in a
 * fixed order; only when all pass does it build a NewAccount and hand it to a
 * MemberEnrollmentResponderFragment, whose callbacks on the activity lead to dialogs, follow-up
 * screens or the success path. Results from the eligibility-check and best-effort screens are
 * stored in onActivityResult and acted on later in onPostResume.
 */
package com.taldavo.android.member.activity.setup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.appointments.CheckForAppointmentActivity;
import com.taldavo.android.member.activity.engagement.ShowDisclaimerDialogFragment;
import com.taldavo.android.member.activity.healthplan.HealthPlanFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.enrollment.EnrolledAccount;
import com.taldavo.android.member.entities.enrollment.NewAccount;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.fragment.HealthPlanCardImageResponderFragment;
import com.taldavo.android.member.fragment.MemberDisclaimerResponderFragment;
import com.taldavo.android.member.fragment.MemberEnrollmentResponderFragment;
import com.taldavo.android.member.location.FetchAddressResponderFragment;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.GroupKeyHelper;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Activity in which a new member enters their details and enrolls for a new account.
 */
public class TellUsAboutYourselfActivity extends BaseApplicationFragmentActivity
        implements FetchAddressResponderFragment.FetchAddressListener, HealthPlanCardImageResponderFragment.OnHealthPlanCardImageRetrievedListener,
        HealthPlanFragment.OnHealthPlanListener,
        MemberEnrollmentResponderFragment.OnMemberEnrollmentListener, MemberDisclaimerResponderFragment.GetDisclaimerListener {

    /**
     * Tags under which each dialog is shown. Some tags serve more than one path: the email-in-use
     * tag is used by both the matched and error callbacks, and the state tag by both the
     * residence-state and address-state checks.
     */
    private static final String ENROLLMENT_ERROR_DIALOG_TAG = "EnrollmentErrorDialog";

    private static final String STATE_ERROR_DIALOG_TAG = "StateErrorDialog";

    private static final String GENDER_ERROR_DIALOG_TAG = "GenderErrorDialog";

    private static final String MEMBER_UNDERAGE_DEPENDENT_FEATURE_DIALOG_TAG = "MemberUnderageDependentFeatureDialog";

    private static final String EMAIL_IN_USE_DIALOG_TAG = "EmailInUseDialog";

    private static final String ELIGIBILITY_INFO_ERROR_DIALOG_TAG = "EligibilityInfoErrorDialog";

    private static final String TERMS_OF_USE_DIALOG_TAG = "TermsOfUseDialog";

    private static final String BAD_PASSWORD_DIALOG_TAG = "BadPasswordDialog";

    private static final String GROUP_KEYS_DIALOG_TAG = "GroupKeysDialog";

    /**
     * Tag used to find and remove any earlier card image responder before adding a new one, so
     * repeated taps replace the request rather than stacking responders.
     */
    private static final String HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG = "HealthPlanCardImageResponderFragment";

    private static final String LOG_TAG = TellUsAboutYourselfActivity.class.getName();

    /**
     * Shared tag for the enrollment responder. createAccount adds under it, and onPostResume and
     * the eligibility-error dialog first remove any fragment already under it before adding a
     * fresh one.
     */
    private static final String MEMBER_ENROLLMENT_RESPONDER_TAG = "MemberEnrollmentResponderFragment";

    /**
     * Intent extra key for the account, shared with the eligibility-check and best-effort screens;
     * onPostResume reads the account back from the returned data under the same key, as it does
     * with ELIGIBILITY_REQUEST.
     */
    private static final String NEW_ACCOUNT = "newAccount";

    /**
     * Bundle keys for the fragment's transient state: a date scrolled to in an open picker but not
     * yet confirmed, the entered group keys, and the index of the group key field that had focus.
     */
    private static final String TEMP_DOB = "tempDob";

    private static final String TEMP_SERVICEKEY = "tempServiceKey";

    private static final String TEMP_SERVICEKEYINDEX = "tempServiceKeyIndex";

    private static final String ELIGIBILITY_REQUEST = "eligibilityRequest";

    /**
     * Request codes passed to startActivityForResult. onActivityResult stores the code and
     * onPostResume compares it with equals, so a null or reset value of 0 matches neither code.
     */
    private static final Integer CHECK_ELIGIBILITY = 1;
    private static final Integer ERROR_BEST_EFFORT = 2;

    /**
     * Pending result recorded by onActivityResult. It is null before any result arrives and is
     * reset to 0, with the data set to null, after onPostResume handles it, so each result is
     * acted on only once.
     */
    private Integer activityResult;
    private Intent activityResultData;

    /**
     * Retained fragment holding the form logic. It inflates no layout of its own and works on
     * views found in the activity's layout, so it needs tell_us_about_yourself to be the
     * activity's content.
     */
    public static class TellUsAboutYourselfFragment extends TrackingFragment {

        /**
         * Factory method for the fragment.
         * 
         * @return a new instance of the {@link TellUsAboutYourselfFragment}
         */
        static TellUsAboutYourselfFragment newInstance() {
            return new TellUsAboutYourselfFragment();
        }

        private EditText address1Text;
        private EditText address2Text;
        private LinearLayout addressForm;
        private Spinner addressStateSpinner;
        /**
         * Intrinsic height of the banner image. When first name gains focus the scroll view
         * scrolls down by this amount so the banner moves off screen; the value stays 0 if the
         * layout has no banner view.
         */
        private int bannerHeight;
        private EditText cityText;
        /**
         * Confirmed date of birth, set only by the picker's onDateSet. The separate tempDob holds
         * a date that is still changing in an open picker, so it can be restored across
         * recreation.
         */
        private Calendar dateOfBirth;
        private EditText dateOfBirthText;
        private Button doneBtn;
        private EditText emailConfirmText;
        private EditText emailText;
        private EditText firstNameText;

        private RadioGroup genderRadioGroup;
        private LinearLayout groupKeys;
        private ImageView groupKeysIcon;
        private RelativeLayout groupKeysLayout;
        private View healthPlanView;
        private EditText hiddenFieldText;
        private InstallationConfiguration installationConfig;
        private EditText lastNameText;

        private Spinner locationSpinner;
        private EditText middleInitialText;
        private NewAccount newAccount;
        private LinearLayout optionalForm;
        private LinearLayout optionalHeaderLayout;
        private EditText passwordText;
        private ScrollView scrollView;
        private CheckBox touCheckBox;
        private ImageView touInfoIcon;
        private EditText zipCodeText;

        /**
         * HealthPlanFragment whose subscriber checks and subscription feed the Done handler and
         * createAccount; it is looked up by id again in onStart.
         */
        private HealthPlanFragment fragment;

        /**
         * Locale-dependent date format from the device settings, used only for the text shown in
         * the DOB field; createAccount sends the date in a fixed yyyy-MM-dd form instead.
         */
        private DateFormat dobFormat = null;
        /**
         * Codes of the chosen residence and address states. null means nothing is chosen, and the
         * Done handler blocks submission on that.
         */
        private String stateCode = null;
        private String addressStateCode = null;
        /**
         * Spinner backing lists. Each name list holds a placeholder at 0, a blank at 1, and then
         * the state names in the same order as the State list, so spinner position p maps to State
         * index p - 2.
         */
        private List<State> states = new ArrayList<State>();
        private List<State> allStates = new ArrayList<State>();
        private List<String> statesListData = new ArrayList<String>();
        private List<String> allStatesListData = new ArrayList<String>();
        private Calendar tempDob = null;

        /**
         * Group keys and focused-field index kept across recreation; -1 means no group key field
         * had focus.
         */
        private String[] userGroupKeys = null;
        private int groupKeyIndex = -1;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Retaining the instance keeps this fragment across configuration changes, so onCreate
            // runs only once and the list data is not appended a second time. buildListData runs
            // before super.onCreate; it can call getResources because the fragment is already
            // attached at this point.
            setRetainInstance(true);
            newAccount = new NewAccount();
            final MemberAppData memAppData = MemberAppData.getInstance();
            installationConfig = memAppData.getInstallationConfiguration();
            buildListData();

            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // A tempDob exists only while the picker has been scrolled but not confirmed, so the
            // key is absent otherwise and restoration skips it.
            if (tempDob != null) {
                outState.putLong(TEMP_DOB, tempDob.getTimeInMillis());
            }

            // Reads the current texts of the group key fields so they can be rebuilt after
            // recreation.
            userGroupKeys = GroupKeyHelper.getGroupKeys(groupKeys);

            if (userGroupKeys != null && userGroupKeys.length > 0) {
                outState.putStringArray(TEMP_SERVICEKEY, userGroupKeys);
                // Only the first userGroupKeys.length children are checked for focus. If none has
                // focus, groupKeyIndex keeps whatever value it already held.
                for (int i = 0; i < userGroupKeys.length; i++) {
                    if (groupKeys.getChildAt(i).isFocused()) {
                        groupKeyIndex = i;
                        break;
                    }
                }
                outState.putInt(TEMP_SERVICEKEYINDEX, groupKeyIndex);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
        		Bundle savedInstanceState) {
            // The fragment is added without a container, so every view is looked up on the
            // activity rather than inflated here, and getView() is returned in place of a new
            // layout.
            final FragmentManager fm = getFragmentManager();

            fragment = (HealthPlanFragment) fm.findFragmentById(R.id.health_plan_fragment);

            scrollView = (ScrollView) getActivity().findViewById(R.id.tell_us_about_yourself_scrollview);
            final ImageView bannerView = (ImageView) getActivity().findViewById(R.id.tell_us_about_yourself_banner);
            if (bannerView != null) {
                bannerHeight = bannerView.getDrawable().getIntrinsicHeight();
            }
            healthPlanView = getActivity().findViewById(R.id.health_plan_fragment);

            optionalForm = (LinearLayout) getActivity().findViewById(R.id.tell_us_about_yourself_optional_form);
            optionalHeaderLayout = (LinearLayout) getActivity()
                    .findViewById(R.id.tell_us_about_yourself_optional_header_layout);
            hiddenFieldText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_hidden_field);
            firstNameText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_first_name);
            middleInitialText = (EditText) getActivity()
                    .findViewById(R.id.tell_us_about_yourself_middle_initial);
            lastNameText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_last_name);
            emailText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_email);
            emailConfirmText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_email_reentry);
            passwordText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_password);
            dateOfBirthText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_dob);
            genderRadioGroup = (RadioGroup) getActivity().findViewById(
                    R.id.tell_us_about_yourself_genderRadioGroup);
            locationSpinner = (Spinner) getActivity().findViewById(
                    R.id.tell_us_about_yourself_location_view_filter);
            doneBtn = (Button) getActivity().findViewById(R.id.tell_us_about_yourself_btnDone);
            addressForm = (LinearLayout) getActivity().findViewById(R.id.tell_us_about_yourself_address_form);
            address1Text = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_address1);
            address2Text = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_address2);
            cityText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_city);
            addressStateSpinner = (Spinner) getActivity().findViewById(
                    R.id.tell_us_about_yourself_address_state_filter);
            zipCodeText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_zip_code);
            touCheckBox = (CheckBox) getActivity().findViewById(R.id.tell_us_about_yourself_checkbox_TOU);
            touInfoIcon = (ImageView) getActivity().findViewById(R.id.tell_us_about_yourself_image_TOU);
            dobFormat = android.text.format.DateFormat.getDateFormat(getActivity());
            groupKeysLayout = (RelativeLayout) getActivity().findViewById(
                    R.id.tell_us_about_yourself_group_keys_layout);
            groupKeys = (LinearLayout) getActivity().findViewById(R.id.tell_us_about_yourself_group_keys);
            groupKeysIcon = (ImageView) getActivity().findViewById(R.id.tell_us_about_yourself_image_group_key);

            // Restores state after recreation. The focused index is read only when group keys were
            // saved too, because onSaveInstanceState writes it only in that case.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(TEMP_DOB)) {
                    tempDob = Calendar.getInstance();
                    tempDob.setTimeInMillis(savedInstanceState.getLong(TEMP_DOB));
                }
                if (savedInstanceState.containsKey(TEMP_SERVICEKEY)) {
                    userGroupKeys = savedInstanceState.getStringArray(TEMP_SERVICEKEY);
                    if (savedInstanceState.containsKey(TEMP_SERVICEKEYINDEX)) {
                        groupKeyIndex = savedInstanceState.getInt(TEMP_SERVICEKEYINDEX);
                    }
                }
            }

            // Order matters. The optional fields, including the rebuilt group key fields and their
            // restored focus, are laid out before buildListeners, which skips focusing first name
            // when a group key index was restored.
            displayOptionalEnrollmentFields();
            buildListeners();

            return getView();
        }

        @Override
        public void onStart() {
            super.onStart();
            final FragmentManager fm = getFragmentManager();

            // Looked up again on each start so that the Done checks and createAccount use the
            // HealthPlanFragment attached at that point, instead of a reference taken during
            // onCreateView.
            fragment = (HealthPlanFragment) fm.findFragmentById(R.id.health_plan_fragment);
        }

        // Capture the state names and group them into the lists
        // used to populate the spinners
        private void buildListData() {
            // Legal residences feed the location spinner; the full state list is loaded only when
            // the address form is used.
            states = installationConfig.getLegalResidences();

            // The two leading rows are a prompt and a blank. The offset of 2 in both item-selected
            // listeners depends on exactly these rows.
            statesListData.add(getResources().getString(R.string.tell_us_about_yourself_location_placeholderText));
            statesListData.add("");

            for (final State state : states) {
                statesListData.add(state.getName());
            }

            // Address spinner list data only required when address is required
            if (useAddress()) {
                allStates = installationConfig.getStates();
                allStatesListData.add(getResources().getString(
                        R.string.tell_us_about_yourself_state_placeholderText));
                allStatesListData.add("");

                for (final State state : allStates) {
                    allStatesListData.add(state.getName());
                }
            }
        }

        // Display the optional enrollment fields when admin defined settings are
        // on
        // Hide various optional fields from the enrollment screen according to
        // admin settings.
        private void displayOptionalEnrollmentFields() {

            // Shows the group key section and rebuilds its text fields whenever the installation
            // enables employer codes.
            if (installationConfig.isShowEmployerCode()) {
                optionalForm.setVisibility(View.VISIBLE);
                optionalHeaderLayout.setVisibility(View.VISIBLE);
                groupKeysLayout.setVisibility(View.VISIBLE);
                groupKeys.setVisibility(View.VISIBLE);
                groupKeysIcon.setVisibility(View.VISIBLE);

                // Rebuilds the fields from scratch. For example, with two saved keys it adds two
                // filled fields and then one empty field, giving three, and an index of 1 puts
                // focus back on the second one.
                groupKeys.removeAllViews();

                if (userGroupKeys != null && userGroupKeys.length > 0) {
                    for (int i = 0; i < userGroupKeys.length; i++) {
                        GroupKeyHelper.addGroupKeyEditText(getActivity(), groupKeys,
                                userGroupKeys[i]);
                    }
                }
                // An empty field is always appended after any restored ones so that another key
                // can be entered.
                GroupKeyHelper.addGroupKeyEditText(getActivity(), groupKeys);
                if (groupKeyIndex != -1) {
                    groupKeys.getChildAt(groupKeyIndex).requestFocus();
                }
            }

            // The optional header is shown when either group keys or health plan info is enabled.
            // The health plan container is hidden when health plan info is disabled, but the Done
            // handler still calls the fragment's validators.
            if (installationConfig.isShowHealthPlanInfo()) {
                optionalForm.setVisibility(View.VISIBLE);
                optionalHeaderLayout.setVisibility(View.VISIBLE);
                healthPlanView.setVisibility(View.VISIBLE);
            } else {
                healthPlanView.setVisibility(View.GONE);
            }

            if (useMiddleInitial()) {
                middleInitialText.setVisibility(View.VISIBLE);
            }

            if (useAddress()) {
                addressForm.setVisibility(View.VISIBLE);
                address1Text.setVisibility(View.VISIBLE);
                address2Text.setVisibility(View.VISIBLE);
                cityText.setVisibility(View.VISIBLE);
                addressStateSpinner.setVisibility(View.VISIBLE);
                zipCodeText.setVisibility(View.VISIBLE);
            }
        }

        // Validate confirmation text field against the original entry. Return
        // true if the strings match
        private boolean confirmTextMatch(EditText text1, EditText text2) {
            final String s1Text = text1.getText().toString().toLowerCase(Locale.getDefault());
            final String s2Text = text2.getText().toString().toLowerCase(Locale.getDefault());

            return s1Text.equals(s2Text);
        }

        // Set the focus and individual listeners for each text field
        private void buildListeners() {

            // Show the soft keyboard and put the initial focus on the first name
            // field unless a group key field had the focus
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // A restored group key focus from displayOptionalEnrollmentFields takes priority over
            // the default first-name focus.
            if (groupKeyIndex == -1) {
                firstNameText.requestFocus();
            }
            // Trim and validate entry for first name field if the field
            // loses focus
            firstNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On blur, the field is trimmed in place and then validated, so the validator
                    // always sees the trimmed text.
                    if (!hasFocus) {
                        final String trimmed = firstNameText.getText().toString().trim();
                        firstNameText.setText(trimmed);
                        Utils.validateFirstName(getActivity(), (EditText) v,
                                R.string.enrollment_validation_firstName);
                    } else {
                        // On focus, the view scrolls past the banner so the name fields sit at the
                        // top.
                        scrollView.scrollTo(0, bannerHeight);
                    }
                }
            });

            // Trim and validate entry for last name field if the field
            // loses focus
            lastNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        final String trimmed = lastNameText.getText().toString().trim();
                        lastNameText.setText(trimmed);
                        Utils.validateLastName(getActivity(), (EditText) v,
                                R.string.enrollment_validation_lastName);
                    }
                }
            });

            // Trim and validate entry for middle name field if the field is set and
            // loses focus
            if (useMiddleInitial()) {
                middleInitialText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            final String trimmed = middleInitialText.getText().toString().trim();
                            middleInitialText.setText(trimmed);
                            Utils.validateMiddleInitial(getActivity(), (EditText) v,
                                    R.string.enrollment_validation_middleInitial);
                        }
                    }
                });
            }

            // Trim and validate entry for email field if the field
            // loses focus
            emailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // The email is trimmed and lowercased on blur; the confirmation field is
                        // normalised the same way, so the two compare consistently.
                        String trimmed = emailText.getText().toString().trim().toLowerCase(
                                Locale.getDefault());
                        emailText.setText(trimmed);
                        Utils.validateEmail(getActivity(), (EditText) v,
                                R.string.enrollment_validation_email);
                    }
                }
            });

            // Trim and validate entry for email confirmation field if the field
            // loses focus
            emailConfirmText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String trimmed = emailConfirmText.getText().toString().trim().toLowerCase(
                                Locale.getDefault());
                        emailConfirmText.setText(trimmed);
                        // A mismatch marks only the confirmation field. A match clears the errors
                        // on both fields, including any error that validateEmail set on the email
                        // field.
                        if (!confirmTextMatch(emailText, emailConfirmText)) {
                            emailConfirmText
                                    .setError(getString(R.string.tell_us_about_yourself_email_reentry_error));
                        } else {
                            emailText.setError(null);
                            emailConfirmText.setError(null);
                        }
                    }
                }
            });

            // Trim and validate entry for Password field if the field
            // loses focus
            passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        final String trimmed = passwordText.getText().toString().trim();
                        passwordText.setText(trimmed);
                        // The trailing 1 passed to validateHasText is the same argument used for
                        // the city check in validateAddressEmailAndPassword.
                        Utils.validateHasText(getActivity(), passwordText,
                                R.string.tell_us_about_yourself_password_error, 1);
                    }
                }
            });

            // Listener for date of birth field which prevents users having the
            // ability to manually enter a value.
            // If touched or focused, DatePickerDialogFragment will be
            // displayed for date selection.
            dateOfBirthText.setFocusable(true);
            // Setting the key listener to null blocks typing, and the hidden cursor keeps the
            // field looking read-only. The field still takes focus, so the focus listener can open
            // the picker.
            dateOfBirthText.setFocusableInTouchMode(true);
            dateOfBirthText.setKeyListener(null);
            dateOfBirthText.setCursorVisible(false);
            dateOfBirthText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The keyboard is hidden on every touch event, but the picker opens only on
                    // ACTION_UP.
                    Utils.hideKeyboard(getActivity(), v);

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        showDatePickerDialog();
                        v.performClick();
                    }
                    // Returning false lets the EditText's default touch handling run, which can
                    // give it focus and trigger the focus listener as well. showDatePickerDialog
                    // removes any existing picker first, so both paths together still leave one
                    // dialog.
                    return false;
                }
            });

            dateOfBirthText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Skips all work when the fragment is detached or the activity is finishing,
                    // because getActivity() would be null or the dialog could not be shown.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Utils.hideKeyboard(getActivity(), v);
                        if (hasFocus) {
                            // Keeps the keyboard hidden while the picker is up.
                            getActivity().getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                            showDatePickerDialog();
                        } else {
                            // Validation runs on blur against the confirmed dateOfBirth, not
                            // against the text in the field.
                            Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText,
                                    R.string.enrollment_validation_dob);
                        }
                    }
                }
            });

            locationSpinner.setAdapter(new SpinnerAdapter(getActivity(),statesListData));

            // Preselects the residence from the geocoded address when one is known; otherwise the
            // spinner stays on the placeholder.
            final Address geoLocationAddress = MemberAppData.getInstance().getGeoLocationAddress();
            if (geoLocationAddress != null) {

                int position = 0;

                final String stateString = geoLocationAddress.getAdminArea();

                // Position counts every row, including the two leading ones. For example, with
                // ["prompt", "", "Ohio", "Texas"] and an admin area of "texas", the match is at
                // position 3. With no match, or a null admin area, the selection is unchanged.
                for (final String stateName : statesListData) {
                    if (stateName != null && stateName.equalsIgnoreCase(stateString)) {
                        locationSpinner.setSelection(position);
                        break;
                    }
                    position++;
                }
            }

            locationSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    // Hides the keyboard when the spinner is touched; returning false still lets
                    // the spinner open.
                    Utils.hideKeyboard(getActivity(), v);
                    return false;
                }
            });

            // String selected from spinner will be compared to the states list
            // and used to set the code variable
            locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                    // Maps position to State index. Position 2 gives states[0]. Position 1, the
                    // blank row, gives -1, which resets the spinner to the placeholder and clears
                    // the state. Position 0 gives -2 and changes nothing, so the reset to 0 does
                    // not loop.
                    final int myStateIndex = pos - 2;
                    if (myStateIndex > -1) {
                        // Slight offset from spinner because of the blank
                        // row and select prompt row
                        final State selected = states.get(myStateIndex);
                        stateCode = selected.getCode();
                        newAccount.setState(selected.getCode());

                        // Copies the chosen residence into the address-state spinner using the
                        // same two-row offset, but only while that spinner is still on its
                        // placeholder, so an address state the user already picked is not
                        // overwritten.
                        if (useAddress() && addressStateSpinner.getSelectedItemPosition() == 0) {
                            addressStateSpinner.setSelection(allStates.indexOf(selected) + 2);
                            addressStateCode = selected.getCode();
                            newAccount.setAddressState(addressStateCode);
                        }
                        return;
                    } else if (myStateIndex == -1) {
                        locationSpinner.setSelection(0);
                        newAccount.setState(null);
                        stateCode = null;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Sets the account's state to an empty string but leaves stateCode as it was;
                    // createAccount later overwrites the account's state with stateCode.
                    newAccount.setState("");
                }
            });

            // Address spinner and individual field functionality is required
            // when address is a required allocation field
            if (useAddress()) {
                // The address-state spinner uses the same row layout as the location spinner:
                // prompt, blank, then every state from the installation configuration.
                addressStateSpinner.setAdapter(new SpinnerAdapter(getActivity(),
                        allStatesListData));

                addressStateSpinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    @SuppressLint("ClickableViewAccessibility")
                    public boolean onTouch(View v, MotionEvent event) {
                        Utils.hideKeyboard(getActivity(), v);
                        return false;
                    }
                });

                // String selected from spinner will be compared to the states
                // list and used to set the code variable
                addressStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                            long id) {

                        // Same mapping as the location spinner, but over allStates. For example,
                        // position 4 picks allStates[2].
                        final int myStateIndex = pos - 2;
                        if (myStateIndex > -1) {
                            // Slight offset from spinner because of the
                            // blank row and select prompt row
                            addressStateCode = allStates.get(myStateIndex).getCode();
                            newAccount.setAddressState(allStates.get(myStateIndex).getCode());
                            return;
                        } else if (myStateIndex == -1) {
                            addressStateSpinner.setSelection(0);
                            newAccount.setAddressState(null);
                            addressStateCode = null;
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // As with the location spinner, only the account field is set, and
                        // createAccount later overwrites it with addressStateCode.
                        newAccount.setAddressState("");
                    }
                });

                address1Text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            final String trimmed = address1Text.getText().toString().trim();
                            address1Text.setText(trimmed);
                            Utils.validateAddress(getActivity(), (EditText) v,
                                    R.string.enrollment_validation_address, true);
                        }
                    }
                });

                address2Text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            final String trimmed = address2Text.getText().toString().trim();
                            address2Text.setText(trimmed);
                            Utils.validateAddress(getActivity(), (EditText) v,
                                    R.string.enrollment_validation_address, false);
                        }
                    }
                });

                cityText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            final String trimmed = cityText.getText().toString().trim();
                            cityText.setText(trimmed);
                            // The blur check uses validateCity, while the Done path checks the
                            // city with validateHasText.
                            Utils.validateCity(getActivity(), cityText,
                                    R.string.enrollment_validation_city);
                        }
                    }
                });

                zipCodeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            final String trimmed = zipCodeText.getText().toString().trim();
                            zipCodeText.setText(trimmed);
                            Utils.validateZipCode(getActivity(), zipCodeText,
                                    R.string.enrollment_validation_zip_code);
                        }
                    }
                });
            }

            // Terms of use info icon initiates API request to retrieve and
            // display terms of use
            touInfoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap adds a new headless disclaimer responder. commitAllowingStateLoss
                    // lets the tap go through even if it arrives after the state has been saved.
                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                    final MemberDisclaimerResponderFragment frag = new MemberDisclaimerResponderFragment();
                    ft.add(frag, "MEMBER_DISCLAIMER_RESPONDER_FRAGMENT");
                    ft.commitAllowingStateLoss();
                }
            });

            // Advise user of the nature of a group key ID with a dialog
            // screen
            groupKeysIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Explains group keys in a simple dialog; the tag keeps this dialog separate
                    // from the others.
                    CustomAlertDialogFragment.showSimpleDialog(getActivity(),
                            GROUP_KEYS_DIALOG_TAG, R.string.group_key_hintText);
                }
            });

            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moving focus to the hidden field blurs whichever field is active, so its
                    // trim-and-validate listener runs before the checks below.
                    hiddenFieldText.requestFocus();

                    // Validate and display error messages for name and DOB
                    // fields
                    if (validateNewAccountInfo()) {

                        // Member is required to select a gender
                        if (genderRadioGroup.getCheckedRadioButtonId() == -1) {
                            // A checked id of -1 means no gender button is selected.
                            CustomAlertDialogFragment.showSimpleDialog(getActivity(),
                                    GENDER_ERROR_DIALOG_TAG, R.string.tell_us_about_yourself_gender_error_text);
                        }

                        // Member is required to select a state
                        else if (stateCode == null) {
                            // A null stateCode means the residence spinner is on its placeholder
                            // or was cleared through the blank row.
                            CustomAlertDialogFragment.showSimpleDialog(getActivity(),
                                    STATE_ERROR_DIALOG_TAG, R.string.state_alertdialog);
                        } else if (useAddress() && addressStateCode == null) {
                            CustomAlertDialogFragment.showSimpleDialog(getActivity(),
                                    STATE_ERROR_DIALOG_TAG,
                                    R.string.address_state_alertdialog);
                        } else {

                            // If all address, email, password and health plan
                            // information is valid proceed with the API call
                            if (validateAddressEmailAndPassword()
                                    && fragment.validateSubscriberId()
                                    && fragment.validateSubscriberSuffix()
                                    && fragment.validatePrimarySubscriberDob()) {

                                // Display health plan input errors
                                if (!fragment.isHealthPlanInfoValid()) {
                                    // The subscriber checks above short-circuit in order, so this
                                    // overall health plan check runs only after all three pass.
                                    fragment.displayHealthPlanInfoErrors();
                                } else if (!touCheckBox.isChecked()) {
                                    CustomAlertDialogFragment.showSimpleDialog(getActivity(),
                                            TERMS_OF_USE_DIALOG_TAG, R.string.tell_us_about_yourself_tou_error);
                                } else {
                                    // Reached only after every check passes and the terms-of-use
                                    // box is ticked.
                                    createAccount();
                                }
                            }
                        }
                    }
                }
            });
        }

        // Validate first, middle and last names and DOB
        // Return true if all fields are valid
        private boolean validateNewAccountInfo() {
            // The else-if chain stops at the first invalid field. infoValid is still true when
            // each branch runs, so the failing field always receives focus, and later fields are
            // not validated, which avoids showing several errors at once.
            boolean infoValid = true;

            if (!Utils.validateFirstName(getActivity(), firstNameText,
                    R.string.enrollment_validation_firstName)) {
                infoValid = false;
                firstNameText.requestFocus();
            } else if (useMiddleInitial()
                    && !Utils.validateMiddleInitial(getActivity(), middleInitialText,
                            R.string.enrollment_validation_middleInitial)) {
                if (infoValid) {
                    middleInitialText.requestFocus();
                }
                infoValid = false;
            } else if (!Utils.validateLastName(getActivity(), lastNameText,
                    R.string.enrollment_validation_lastName)) {
                if (infoValid) {
                    lastNameText.requestFocus();
                }
                infoValid = false;
            } else if (!Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText,
                    R.string.enrollment_validation_dob)) {
                if (infoValid) {
                    dateOfBirthText.requestFocus();
                }
                infoValid = false;
            }

            return infoValid;
        }

        // Validate fields are filled with valid data, return false if
        // invalid data is found
        private boolean validateAddressEmailAndPassword() {
            // Address fields, when used, return false right away at the first failure. Email,
            // confirmation and password then form an else-if chain that stops at the first
            // failure, so at most one field gets focus.
            boolean infoValid = true;

            if (useAddress()) {
                if (!Utils.validateAddress(getActivity(), address1Text,
                        R.string.enrollment_validation_address, true)) {
                    if (infoValid) {
                        address1Text.requestFocus();
                    }
                    return false;
                }

                if (!Utils.validateAddress(getActivity(), address2Text,
                        R.string.enrollment_validation_address, false)) {
                    if (infoValid) {
                        address2Text.requestFocus();
                    }
                    return false;
                }

                if (!Utils.validateHasText(getActivity(), cityText, R.string.enrollment_validation_city,
                        1)) {
                    if (infoValid) {
                        cityText.requestFocus();
                    }
                    return false;
                }

                if (!Utils.validateZipCode(getActivity(), zipCodeText,
                        R.string.enrollment_validation_zip_code)) {
                    if (infoValid) {
                        zipCodeText.requestFocus();
                    }
                    return false;
                }
            }

            if (!Utils.validateEmail(getActivity(), emailText, R.string.enrollment_validation_email)) {
                if (infoValid) {
                    emailText.requestFocus();
                }
                infoValid = false;
            } else if (!confirmTextMatch(emailText, emailConfirmText)) {
                // An explicit error is set here because confirmTextMatch only compares the two
                // texts and marks nothing.
                emailConfirmText.setError(getString(R.string.tell_us_about_yourself_email_reentry_error));
                emailConfirmText.requestFocus();
                infoValid = false;
            } else if (!Utils.validateHasText(getActivity(), passwordText,
                    R.string.tell_us_about_yourself_password_error, 1)) {
                if (infoValid) {
                    passwordText.requestFocus();
                }
                infoValid = false;
            }

            return infoValid;
        }

        // Display and manage the dialog fragment used to collect the Dob data
        // from the user
        private void showDatePickerDialog() {
            // Removes any picker already under the tag before showing a new one, so the touch and
            // focus paths cannot stack two dialogs.
            final FragmentManager fm = getFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            final Fragment prev = fm.findFragmentByTag("datePickerDialog");

            if (prev != null) {
                ft.remove(prev);
            }

            final DatePickerDialogFragment datePickerFragment = DatePickerDialogFragment
                    .newInstance();

            // Future dates are disallowed because the picker sets a date of birth.
            datePickerFragment.setAllowFutureDates(false);

            Calendar initialDate = null;
            // An unconfirmed date from before recreation takes priority over the confirmed one;
            // with neither, the picker opens on its own default date.
            if (this.tempDob != null) {
                initialDate = this.tempDob;
            } else if (dateOfBirth != null) {
                initialDate = dateOfBirth;
            }

            if (initialDate != null) {
                datePickerFragment.setInitialDate(initialDate);
            }

            datePickerFragment
                    .setListener(new DatePickerDialogFragment.DatePickerDialogFragmentListener() {
                        @Override
                        public void onDateSet(DatePicker view, Calendar date) {
                            // Confirming clears tempDob so a later reopening starts from the
                            // confirmed date, then shows the date in the device's date format.
                            TellUsAboutYourselfFragment.this.tempDob = null;
                            dateOfBirth = date;
                            final String dobText = dobFormat.format(date.getTime());
                            dateOfBirthText.setText(dobText);
                        }

                        @Override
                        public void onDateChanged(Calendar date) {
                            // Tracks the date as it changes so onSaveInstanceState can keep it if
                            // the activity is recreated while the picker is open.
                            TellUsAboutYourselfFragment.this.tempDob = date;
                        }
                    });

            datePickerFragment.show(ft, "datePickerDialog");
            // Runs the show transaction right away, so the picker is findable by its tag if
            // showDatePickerDialog is called again in the same event.
            fm.executePendingTransactions();
        }

        // Assign the entered values to the new account and start the
        // enrollment request
        private void createAccount() {
            // Set value pairs for all local field entries.
            newAccount.setIgnoreExisting("false");
            // Text is read as it stands; the blur listeners have already trimmed it, because Done
            // moved focus away first.
            newAccount.setFirstName(firstNameText.getText().toString());
            newAccount.setLastName(lastNameText.getText().toString());
            newAccount.setEmail(emailText.getText().toString());
            newAccount.setPassword(passwordText.getText().toString());
            // Group keys are read from the current fields at submit time, not from the copy saved
            // for recreation.
            newAccount.setGroupKeys(GroupKeyHelper.getGroupKeys(groupKeys));
            // Set again here from stateCode, replacing any value the spinner callbacks stored,
            // including the empty string set by onNothingSelected.
            newAccount.setState(stateCode);

            // Transform the date of birth format for serialization into an
            // acceptable STRING format
            // switch format to yyyy-MM-dd
            String dobISO = (String) android.text.format.DateFormat.format("yyyy-MM-dd", dateOfBirth);
            // Sends a fixed ISO-style date whatever the display locale. For example, 5 March 1990
            // becomes "1990-03-05".
            newAccount.setDob(dobISO);

            // Assign the correct string value to the gender code
            final int checkedGenderRadioButton = genderRadioGroup
                    .getCheckedRadioButtonId();

            final String gender;
            // Maps the checked radio id to the gender string; any other id becomes "UNKNOWN",
            // though the Done handler has already required that a button be checked.
            if (checkedGenderRadioButton == R.id.tell_us_about_yourself_maleRadioButton) {
                gender = "MALE";
            } else if (checkedGenderRadioButton == R.id.tell_us_about_yourself_femaleRadioButton) {
                gender = "FEMALE";
            } else {
                gender = "UNKNOWN";
            }

            newAccount.setGender(gender);

            newAccount.setSubscription(fragment.getSubscription());

            // Middle initial and address fields are sent only when the installation enables them,
            // so disabled fields never reach the account.
            if (useMiddleInitial()) {
                newAccount.setMiddleInitial(middleInitialText.getText().toString());
            }

            if (useAddress()) {
                newAccount.setAddress1(address1Text.getText().toString());
                newAccount.setAddress2(address2Text.getText().toString());
                newAccount.setCity(cityText.getText().toString());
                newAccount.setAddressState(addressStateCode);
                newAccount.setZipCode(zipCodeText.getText().toString());
            }

            // The headless responder performs the request and reports back through the activity's
            // OnMemberEnrollmentListener methods; committing with allowed state loss lets the
            // submission proceed even after the state has been saved.
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            final Fragment responderFragment = MemberEnrollmentResponderFragment.newInstance(newAccount);
            ft.add(responderFragment, MEMBER_ENROLLMENT_RESPONDER_TAG);
            ft.commitAllowingStateLoss();
        }

        // Allocation field visibility is dependent on the admin settings for the
        // installation.
        // Returns whether the middle initial field is used.
        private boolean useMiddleInitial() {
            // Reads the installation setting on each call, so every caller sees the configuration
            // loaded in onCreate.
            return installationConfig.isShowMiddleInitialOnEnrollment();
        }

        // Allocation field visibility is dependent on the admin settings for the
        // installation.
        // Returns whether the address and address related fields are used.
        private boolean useAddress() {
            return installationConfig.isShowAddressOnEnrollment();
        }

        /**
         * A SpinnerAdapter used to populate this fragment's Spinner.
         */
        public class SpinnerAdapter extends ArrayAdapter<String> {

            /**
             * The data to be used to populate the spinner.
             */
            private final List<String> spinnerData;

            /**
             * The list is kept so getDropDownView can look up row text by position; the same list
             * also backs the ArrayAdapter.
             */
            public SpinnerAdapter(Context context, List<String> spinnerData) {
                super(context, R.layout.form_filter_spinner, spinnerData);
                this.spinnerData = spinnerData;
            }

            @Override
            public boolean isEnabled(int position) {
                // Row 0, the prompt, cannot be chosen from the dropdown. Row 1, the blank, can,
                // and the item-selected listeners treat it as clearing the choice.
                return position >= 1;
            }

            /**
             * Returns false, indicating that not all of the items in the list are enabled and/or clickable.
             *
             * @return Whether or not all items are enabled.
             */
            @Override
            public boolean areAllItemsEnabled() {
                // Returning false makes the list consult isEnabled for each row, which is what
                // keeps the prompt row from being chosen.
                return false;
            }

            @Override
            @SuppressWarnings("ConstantConditions")
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                View view;
                // The prompt row appears as an empty row in the dropdown, while the closed spinner
                // still shows it through the default view. A new view is inflated for every row
                // and convertView is not reused.
                if (position == 0) {
                    view = layoutInflater.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
                } else {
                    view = layoutInflater.inflate(R.layout.form_filter_dropdown, parent, false);

                    final TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
                    spinnerLine.setText(spinnerData.get(position));
                }
                return view;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate returned");

        isReauthenticationRequired = false;
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        
        setContentView(R.layout.tell_us_about_yourself);

        // The address responder is added only on first creation; after recreation the fragment
        // manager restores the fragments already added.
        if (savedInstanceState == null) {
            // Add the responder fragment that fetches the current address
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
     
            final Fragment fragment = new FetchAddressResponderFragment();
            ft.add(fragment, "FetchAdressResponder");
            ft.commit();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        LogUtil.d(LOG_TAG, "onPostResume called");

        // Results are acted on here rather than in onActivityResult so that the fragment
        // transaction is committed once the activity has resumed, when a plain commit is allowed.
        if (CHECK_ELIGIBILITY.equals(activityResult)) {
            final EligibilityRequest eligibilityRequest = activityResultData
                    .getParcelableExtra(ELIGIBILITY_REQUEST);
            final NewAccount newAccount = activityResultData.getParcelableExtra(NEW_ACCOUNT);
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            // Replaces any earlier enrollment responder so only one exists under the tag.
            Fragment responderFragment = fm.findFragmentByTag(MEMBER_ENROLLMENT_RESPONDER_TAG);
            if (responderFragment != null) {
                ft.remove(responderFragment);
            }
            // Resubmits the same account along with the eligibility request id returned by the
            // check screen.
            responderFragment = MemberEnrollmentResponderFragment.newInstance(newAccount,
                    eligibilityRequest.getEligibilityRequestId());
            ft.add(responderFragment, MEMBER_ENROLLMENT_RESPONDER_TAG);
            ft.commit();
        } else if (ERROR_BEST_EFFORT.equals(activityResult)) {
            // The best-effort screen returned RESULT_OK, so the flow moves on to the success path.
            startNextActivity();
        }
        activityResult = 0;
        activityResultData = null;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is recorded; any other result leaves nothing pending, and the member
        // stays on the form.
        if (resultCode == RESULT_OK) {
            LogUtil.d(LOG_TAG, "on activity result called");
            activityResult = requestCode;
            activityResultData = data;
        }
    }

    // Member wants to view an image of their health plan card
    @Override
    public void onHealthPlanInfoClicked(String healthPlanId) {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        // Removes any earlier card image responder before adding a new one for the requested plan.
        final Fragment prev = fm.findFragmentByTag(HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        final HealthPlanCardImageResponderFragment responder = HealthPlanCardImageResponderFragment.newInstance(healthPlanId);
        ft.add(responder, HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);
        ft.commit();
    }

    @Override
    public void onFetchAddressDone() {
        final FragmentManager fm = getSupportFragmentManager();
        // Both fragments are looked up first and added only when missing, so a repeated callback
        // does not create duplicates.
        Fragment aboutYouFragment = fm.findFragmentByTag("AboutYouFragment");
        Fragment healthPlanFragment = fm.findFragmentById(R.id.health_plan_fragment);
        
        final FragmentTransaction ft = fm.beginTransaction();
        if (aboutYouFragment == null) {
            aboutYouFragment = TellUsAboutYourselfFragment.newInstance();
            ft.add(aboutYouFragment, "AboutYouFragment");
        }
        
        if (healthPlanFragment == null) {
            healthPlanFragment = HealthPlanFragment.newInstance(null, false);
            ft.add(R.id.health_plan_fragment, healthPlanFragment);
        }
        ft.commit();
    }
    
    // New account has been created successfully.
    @Override
    public void onMemberEnrollmentCreated(NewAccount newAccount,
    		EnrolledAccount enrolledAccount) {
        LogUtil.d(LOG_TAG, "onMemberEnrollmentCreated Called");
        
        RestClientErrorReason reason = null;
        
        // The error name is converted to the enum; a name that is not an enum constant makes
        // valueOf throw IllegalArgumentException.
        if (enrolledAccount.getEligibilityError() != null) {
            reason = RestClientErrorReason.valueOf(enrolledAccount
            		.getEligibilityError());
        }

        if (reason == RestClientErrorReason.VALIDATION_ELIG_EXCEPTION) {
            // Eligibility error reported for the new account.
        	// Launch the Error Best Effort activity screen and pass the new account.
            final Intent intent = new Intent(this, EDIHealthPlanErrorBestEffortActivity.class);
            // On the eligibility exception, the best-effort screen is opened for a result. When it
            // returns RESULT_OK, onPostResume calls startNextActivity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(NEW_ACCOUNT, newAccount);
            // Display the Best Effort activity screen and 
            // handle display of next screen onPostResume
            startActivityForResult(intent, ERROR_BEST_EFFORT);
            
        } else {
            // Launch the next Activity screen
            startNextActivity();
        }
    }
    
    // Handle an account matching situation which does not qualify as a true 
    // error during a new account enrollment attempt.
    @Override
    public void onMemberEnrollmentAccountMatched(RestClientEnrollmentError error) {
        LogUtil.d(LOG_TAG, "onMemberEnrollmentAccountMatched Called");
        // Any reason not handled in the branches below, including VALIDATION_MEMBER_ENROLLED with
        // a level other than "MOBILE_ENROLLED", leads to the web-enrolled screen. In every case
        // except email in use, the form stays on the back stack beneath the new screen.
        final RestClientErrorReason reason = error.getOlcError();
        final String membershipLevel = error.getMembershipLevel();
        
        if (reason == RestClientErrorReason.VALIDATION_EMAIL_IN_USE) {
            // Email already in use, tell the member with a dialog
            CustomAlertDialogFragment.showSimpleDialog(this,
                    EMAIL_IN_USE_DIALOG_TAG, R.string.enrollment_validation_emailInUse);

        } else {
            final Intent intent;
            if (reason == RestClientErrorReason.VALIDATION_PARTIAL_MATCH_FOUND) {
                // The new account partially matches an existing account
                intent = new Intent(this, PartialMatchActivity.class);
            } else if (reason == RestClientErrorReason.VALIDATION_MULTIPLE_MATCHES_FOUND) {
                // The new account matches several existing accounts
                intent = new Intent(this, MultipleMatchActivity.class);
            } else if (reason == RestClientErrorReason.VALIDATION_MEMBER_ENROLLED
                    && membershipLevel.equals("MOBILE_ENROLLED")) {
            	// The member is already enrolled through mobile
                intent = new Intent(this, ExistingAccountMobileEnrolledActivity.class);
            } else {
                intent = new Intent(this, ExistingAccountWebEnrolledActivity.class);
            }
            
            // Display the appropriate activity screen.
            startActivity(intent);
        }
    }

    @Override
    public void onMemberEnrollmentError(NewAccount newAccount, RestClientEnrollmentError error) {
        LogUtil.d(LOG_TAG, "onMemberEnrollmentError Called");

        // Maps each enrollment error to one response: the eligibility-data dialog, a dedicated
        // screen, a message dialog, highlighting the bad group keys in the activity's group key
        // container, or the generic enrollment error dialog for any other reason.
        final RestClientErrorReason reason = error.getOlcError();
        Intent intent;
        
        // Handle enrollment error
        if (reason == RestClientErrorReason.VALIDATION_BAD_ELIG_INFO) {
            // Show an error if the eligibility data was malformed in some way
        	// and let the member confirm the data or skip.
            showEligibilityDataErrorDialog(newAccount);
        } else if (reason == RestClientErrorReason.AUTH_DTC_NOT_ALLOWED) {
        	// Direct to consumer enrollment is not allowed.
        	// Display a static screen handler.
            intent = new Intent(this, AccountNotFoundBecauseNoDTCActivity.class);
            startActivity(intent);
       } else if (reason == RestClientErrorReason.VALIDATION_HP_FEED_CONTROLLED){
            // Health plan feed is controlled.  Display an error screen. 
            intent = new Intent(this, EDIHealthPlanFeedControlledActivity.class);
            startActivity(intent);
        } else if (reason == RestClientErrorReason.VALIDATION_MEMBER_UNDERAGE) {
            // Pull out member’s age from error message and build underage string
            final String age = error.getMessage();
            // The age string from the error message is passed as the first MessageFormat argument
            // to the underage message pattern.
            final String message = MessageFormat.format(getResources()
                            .getString(R.string.tell_us_about_yourself_dob_under_age_error_dependents_text),
                            age);
            CustomAlertDialogFragment.showSimpleDialog(this,
                    MEMBER_UNDERAGE_DEPENDENT_FEATURE_DIALOG_TAG,
                    message);
        } else if (reason == RestClientErrorReason.VALIDATION_EMAIL_IN_USE) {
            CustomAlertDialogFragment.showSimpleDialog(this,
                    EMAIL_IN_USE_DIALOG_TAG, R.string.enrollment_validation_emailInUse);
        } else if (reason == RestClientErrorReason.VALIDATION_ENROLLMENT_ERROR) {
            // Display dialog screen
            CustomAlertDialogFragment.showSimpleDialog(this,
                    ENROLLMENT_ERROR_DIALOG_TAG, TextUtils.isEmpty(error.getMessage())
                            ? getString(R.string.tell_us_about_yourself_enrollment_error)
                            : error.getMessage());
        } else if (error.getOlcError() == RestClientErrorReason.VALIDATION_BAD_PASSWORD) {
            // Password error.  Build custom message from rule violations contained in string array
            final String[] errors = error.getPasswordErrors();
            // Joins the rule violations with HTML line breaks so Html.fromHtml shows one per line.
            // For example, ["too short", "needs a digit"] becomes "too short<br/>needs a
            // digit<br/>".
            final StringBuilder content = new StringBuilder();
            for (final String item : errors) {
                content.append(item).append("<br/>");
            }
            final Spanned message = Html.fromHtml(getString(
                    R.string.tell_us_about_yourself_bad_password_error, content.toString()));
            CustomAlertDialogFragment.showSimpleDialog(this,
                    BAD_PASSWORD_DIALOG_TAG, message);
        } else if (error.getOlcError() == RestClientErrorReason.VALIDATION_BAD_GROUP_KEY) {
        	// Bad group key - use a global utility to handle the error
            GroupKeyHelper.handleBadGroupKeys(this, (ViewGroup) findViewById(
                    R.id.tell_us_about_yourself_group_keys), error.getBadGroupKeys());
        } else {
            // Any other error code still gets a generic enrollment error response.
            CustomAlertDialogFragment.showSimpleDialog(this,
                    ENROLLMENT_ERROR_DIALOG_TAG, R.string.tell_us_about_yourself_enrollment_error);
        }
    }

    @Override
    public void onMemberEnrollmentPerformEligibilityCheck(NewAccount newAccount, EligibilityRequest eligibilityRequest) {
        LogUtil.d(LOG_TAG, "onMemberEnrollmentPerformEligibilityCheck Called");
        // Hands the account and request to the check screen. A RESULT_OK return comes back through
        // onActivityResult, and onPostResume then resubmits the account with the request id.
        final Intent intent = new Intent(this, EDICheckActivity.class);
        intent.putExtra(ELIGIBILITY_REQUEST, eligibilityRequest);
        intent.putExtra(NEW_ACCOUNT, newAccount);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, CHECK_ELIGIBILITY);
    }

    @Override
    public void onHealthPlanCardImageRetrieved(String cardImage) {
        LogUtil.d(LOG_TAG, "onHealthPlanCardImageRetrieved Called");
        // Opens a screen showing the retrieved card image.
        Intent intent = HealthPlanCardImageActivity.makeIntent(this, cardImage);
        startActivity(intent);
    }

 // Advance the app flow to the success path

    private void startNextActivity() {
        // CLEAR_TOP together with finish removes this form, so pressing back from the next screen
        // does not return to enrollment.
        final Intent intent = new Intent(this, CheckForAppointmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    // Display an error dialog
    private void showEligibilityDataErrorDialog(final NewAccount newAccount) {
        final InstallationConfiguration installationConfiguration = MemberAppData.getInstance()
                .getInstallationConfiguration();
        // The customer service phone number from the installation configuration is inserted into
        // the HTML message.
        final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
        final String messageText = getString(R.string.edi_error_eligibility_info, csrPhoneNumber);

        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        // Confirm is the positive button and Skip the negative. The positive handler does nothing,
        // which leaves the member on the form to correct their data.
        params.buildTwoButtonDialog(Html.fromHtml(messageText),
                R.string.misc_confirm_info, R.string.misc_skip, false);
        
        CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
        	@Override
            public void onPositiveClick(int id) {}

            @Override
            public void onNegativeClick(int id) {
            // Restart the enrollment request with a new responder fragment.
            FragmentManager fm = getSupportFragmentManager();
            // Skip resubmits the same account through a fresh responder created with the true
            // flag, after removing any responder already under the shared tag.
            FragmentTransaction ft = fm.beginTransaction();
        	Fragment responderFragment = fm.findFragmentByTag(MEMBER_ENROLLMENT_RESPONDER_TAG);
        	if (responderFragment != null) {
        		ft.remove(responderFragment);
        	}
            responderFragment = MemberEnrollmentResponderFragment.newInstance(newAccount, true);
            ft.add(responderFragment, MEMBER_ENROLLMENT_RESPONDER_TAG);
            ft.commit();
            }
        };
        CustomAlertDialogFragment.showDialog(this, ELIGIBILITY_INFO_ERROR_DIALOG_TAG, 
        		params, listener);
    }
    
	@Override
	public void handle(Disclaimer disclaimer) {
		// Listener callback for MemberDisclaimerResponderFragment; shows the received disclaimer
		// in a dialog under the terms-of-use tag.
		FragmentManager fm = getSupportFragmentManager();
		ShowDisclaimerDialogFragment.newInstance(disclaimer).show(fm, TERMS_OF_USE_DIALOG_TAG);
	}
    
}

/*
 * Collects the details needed to finish enrolling an UnenrolledMember: email, new password, legal
 * residence, optional group keys and acceptance of the terms. The member's name and date of birth
 * are shown on the form. The activity only hosts a retained fragment that holds the form. The
 * fragment's Done button adds a headless CompleteEnrollmentResponderFragment, and its outcome
 * returns to the activity through the listener interfaces it implements. On success the activity
 * adds a GetAccountInfoResponderFragment; when the account info arrives, it either returns
 * RESULT_OK to its caller or starts the next screen, and then finishes. Enrollment errors come
 * back to onEnrollmentCompletedError, which shows a dialog or marks bad group keys inside the
 * fragment's layout.
 */
package com.taldavo.android.member.activity.setup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.AfterLoginActivity;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.appointments.StartAppointmentActivity;
import com.taldavo.android.member.activity.engagement.ShowDisclaimerDialogFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.UriType;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.member.UnenrolledMember;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.fragment.CompleteEnrollmentResponderFragment;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.MemberDisclaimerResponderFragment;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.GroupKeyHelper;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Each of the three listener callbacks is invoked by a headless fragment added to this activity's
 * fragment manager, so the activity is the one place that decides what follows each request step.
 */
public class CompleteEnrollmentActivity extends BaseApplicationFragmentActivity implements
        CompleteEnrollmentResponderFragment.OnEnrollmentCompletedListener,
        GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener,
        MemberDisclaimerResponderFragment.GetDisclaimerListener {

    private static final String LOG_TAG = CompleteEnrollmentActivity.class.getName();

    /**
     * Tags under which dialogs and headless responder fragments are added to the fragment manager.
     */
    private static final String TERMS_OF_USE_DIALOG_TAG = "TermsOfUseDialog";
    private static final String EMAIL_IN_USE_DIALOG_TAG = "EmailInUseDialog";
    private static final String BAD_PASSWORD_DIALOG_TAG = "BadPasswordDialog";
    private static final String COMPLETE_ENROLLMENT_ERROR_DIALOG_TAG = "CompleteEnrollmentErrorDialog";
    private static final String ACCOUNT_INFO_RESPONDER_TAG = "AccountInfoResponder";
    private static final String UPDATE_MEMBER_AUTH_RESPONDER_TAG = "UpdateMemberAuthenticationResponderFragment";
    private static final String GROUP_KEYS_DIALOG_TAG = "GroupKeysDialog";

    /**
     * Keys for extras and bundles. The first two are shared by the activity intent and the
     * fragment arguments. The TEMP keys are used only in the fragment's saved state. USERNAME and
     * OLD_PASSWORD are read straight from the intent by the Done button.
     */
    private static final String MISSING_LEGAL_RESIDENCY = "missingLegalResidency";
    private static final String UNENROLLED_MEMBER = "unenrolledMember";
    private static final String TEMP_SERVICEKEY = "tempServiceKey";
    private static final String TEMP_SERVICEKEYINDEX = "tempServiceKeyIndex";
    private static final String USERNAME = "username";
    private static final String OLD_PASSWORD = "oldPassword";

    /**
     * Builds the intent this screen reads. The UnenrolledMember travels as a Parcelable and must
     * be non-null, because the fragment dereferences it while building its view.
     */
    public static Intent makeIntent(Context context,
                                    String username,
                                    String oldPassword,
                                    boolean missingLegalResidency,
                                    UnenrolledMember um) {
        Intent intent = new Intent(context, CompleteEnrollmentActivity.class);
        intent.putExtra(CompleteEnrollmentActivity.USERNAME, username);
        intent.putExtra(CompleteEnrollmentActivity.OLD_PASSWORD, oldPassword);
        intent.putExtra(CompleteEnrollmentActivity.MISSING_LEGAL_RESIDENCY, missingLegalResidency);
        intent.putExtra(CompleteEnrollmentActivity.UNENROLLED_MEMBER, um);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(LOG_TAG, "onCreate Called");

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // Both values are forwarded unchanged into the fragment's arguments, so the fragment reads
        // them from its own bundle rather than from the intent.
        final boolean missingLegalResidency = this.getIntent().getBooleanExtra(MISSING_LEGAL_RESIDENCY, false);
        final UnenrolledMember unenrolledMember = this.getIntent().getParcelableExtra(UNENROLLED_MEMBER);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing fragment, and adding another would stack a second form over
        // android.R.id.content.
        if (savedInstanceState == null) {
            final FragmentManager fm = this.getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final Fragment fragment = CompleteEnrollmentActivityFragment.newInstance(missingLegalResidency,
                    unenrolledMember);
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }
    }

    /**
     * Back does not run the default behaviour; it calls the inherited requestLogin with false
     * instead.
     */
    @Override
    public void onBackPressed() {
        LogUtil.d(LOG_TAG, "onBackPressed Called");

        this.requestLogin(false);
    }

    /**
     * Called once enrollment succeeds. Adds a headless GetAccountInfoResponderFragment for the
     * stored account key, and its result arrives in onAccountInfoRetrieved.
     */
    @Override
    public void onEnrollmentCompleted() {
        final MemberAppData memAppData = MemberAppData.getInstance();
        final String accountKey = memAppData.getAccountKey();
        final FragmentManager fm = this.getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        fm.findFragmentByTag(CompleteEnrollmentActivity.ACCOUNT_INFO_RESPONDER_TAG);
        final Fragment responder = GetAccountInfoResponderFragment.newInstance(accountKey);
        ft.add(responder, CompleteEnrollmentActivity.ACCOUNT_INFO_RESPONDER_TAG);
        ft.commit();
    }

    /**
     * Last step of the success path. When this activity was started for a result, only RESULT_OK
     * is set; otherwise the launched URI type picks the next screen. In both cases the activity
     * finishes, so this screen leaves the back stack.
     */
    @Override
    public void onAccountInfoRetrieved(Member member) {
        Log.d(LOG_TAG, "onAccountInfoRetrieved Called");

        if (this.getCallingActivity() != null) {
            this.setResult(RESULT_OK);
        } else {
            Intent intent;
            // determine if this is a user launching from engagement link and route them properly
            final MemberAppData memAppData = MemberAppData.getInstance();
            final UriType uriType = memAppData.getLaunchedUriType();

            // A launched URI type of 1 goes straight to StartAppointmentActivity with the
            // engagementId parameter; any other value goes to AfterLoginActivity. The parameter is
            // cast to String, so it must have been stored as one.
            if (uriType.getLaunchedURI() == 1) {
                final String engagementId = (String) uriType.getParams().get("engagementId");
                intent = StartAppointmentActivity.makeIntent(this, engagementId, true);

            } else {
                intent = new Intent(this, AfterLoginActivity.class);

            }
            this.startActivity(intent);
        }
        this.finish();
    }

    /**
     * Receives the disclaimer fetched by the MemberDisclaimerResponderFragment that the
     * terms-of-use info icon adds, and shows it in a dialog.
     */
    @Override
    public void handle(Disclaimer disclaimer) {
        final FragmentManager fm = this.getSupportFragmentManager();
        ShowDisclaimerDialogFragment.newInstance(disclaimer).show(fm, CompleteEnrollmentActivity.TERMS_OF_USE_DIALOG_TAG);
    }

    /**
     * Turns the error reason into feedback. Email in use and unrecognised reasons show a simple
     * dialog, a bad password lists every password error, and bad group keys are marked in the
     * fragment's group key container.
     */
    @Override
    public void onEnrollmentCompletedError(RestClientEnrollmentError enrollmentError) {

        final RestClientErrorReason olcError = enrollmentError.getOlcError();

        if (olcError == RestClientErrorReason.VALIDATION_EMAIL_IN_USE) {

            CustomAlertDialogFragment.showSimpleDialog(this, CompleteEnrollmentActivity.EMAIL_IN_USE_DIALOG_TAG,
                    this.getString(R.string.enrollment_validation_emailInUse));

        } else if (olcError == RestClientErrorReason.VALIDATION_BAD_PASSWORD) {

            final String[] errors = enrollmentError.getPasswordErrors();

            // Each message is followed by an HTML line break, so ["too short", "needs a digit"]
            // becomes "too short<br/>needs a digit<br/>". Html.fromHtml renders that as separate
            // lines inside the formatted string resource.
            final StringBuilder content = new StringBuilder();

            for (String item : errors) {
                content.append(item).append("<br/>");
            }

            final Spanned message = Html.fromHtml(this.getString(R.string.tell_us_about_yourself_bad_password_error,
                    content.toString()));
            CustomAlertDialogFragment.showSimpleDialog(this, CompleteEnrollmentActivity.BAD_PASSWORD_DIALOG_TAG, message);

        } else if (olcError == RestClientErrorReason.VALIDATION_BAD_GROUP_KEY) {

            // The container is found through the activity because the fragment's view sits inside
            // the activity's content view.
            GroupKeyHelper.handleBadGroupKeys(this,
                    (ViewGroup) this.findViewById(R.id.complete_enrollment_group_keys),
                    enrollmentError.getBadGroupKeys());

        } else {
            CustomAlertDialogFragment.showSimpleDialog(this, CompleteEnrollmentActivity.COMPLETE_ENROLLMENT_ERROR_DIALOG_TAG,
                    this.getString(R.string.complete_enrollment_error));
        }
    }

    /**
     * Retained fragment that holds the enrollment form. Its fields keep the widgets, the chosen
     * state code, the residence list and the group key values captured on save. userGroupKeys and
     * groupKeyIndex also pass through the saved-state bundle.
     */
    public static class CompleteEnrollmentActivityFragment extends TrackingFragment {

        private static final String STATE_CODE_DIALOG_TAG = "StateCodeDialog";
        private static final String TERMS_OF_USE_DIALOG_TAG = "TermsOfUseDialog";
        /**
         * Stays null until the user picks a real entry in the location spinner; the Done button
         * will not submit while it is null.
         */
        String stateCode = null;
        boolean missingLegalResidency = false;
        /**
         * Set only when the email text watcher sees an edit that changes the text length. While it
         * is false, validateEmailAndPasswords skips the confirmation check.
         */
        boolean confirmEmailEnabled = false;
        EditText emailText;
        EditText confirmEmailText;
        EditText passwordText;
        CheckBox touCheckBox;
        ImageView groupKeysIcon;
        LinearLayout groupKeys;

        ImageView touInfoIcon;
        List<State> states;

        UnenrolledMember unenrolledMember;
        /**
         * Group key values captured on save and rebuilt into edit texts in onCreateView.
         * groupKeyIndex is the key child that had focus, or -1 for none.
         */
        private String[] userGroupKeys;
        private int groupKeyIndex = -1;

        /**
         * The arguments are read back in onCreateView, not in onCreate.
         */
        static CompleteEnrollmentActivityFragment newInstance(boolean missingLegalResidency,
                                                              UnenrolledMember unenrolledMember) {
            final CompleteEnrollmentActivityFragment fragment = new CompleteEnrollmentActivityFragment();
            final Bundle bundle = new Bundle();
            bundle.putBoolean(CompleteEnrollmentActivity.MISSING_LEGAL_RESIDENCY, missingLegalResidency);
            bundle.putParcelable(CompleteEnrollmentActivity.UNENROLLED_MEMBER, unenrolledMember);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // A retained instance keeps its fields across configuration changes; the saved-state
            // bundle restored below covers the case where the fragment is created anew.
            this.setRetainInstance(true);

            final MemberAppData memAppData = MemberAppData.getInstance();
            // This list backs both the spinner entries and the index mapping, so spinner position
            // p maps to states.get(p - 1).
            this.states = memAppData.getInstallationConfiguration().getLegalResidences();

            if (savedInstanceState != null) {
                // The focus index is restored only together with the keys, which matches how
                // onSaveInstanceState writes them.
                if (savedInstanceState.containsKey(CompleteEnrollmentActivity.TEMP_SERVICEKEY)) {
                    this.userGroupKeys = savedInstanceState.getStringArray(CompleteEnrollmentActivity.TEMP_SERVICEKEY);
                    if (savedInstanceState.containsKey(CompleteEnrollmentActivity.TEMP_SERVICEKEYINDEX)) {
                        this.groupKeyIndex = savedInstanceState.getInt(CompleteEnrollmentActivity.TEMP_SERVICEKEYINDEX);
                    }
                }
            }

            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // Keys are read from the current edit texts. Nothing is written to the bundle when
            // there are none.
            this.userGroupKeys = GroupKeyHelper.getGroupKeys(this.groupKeys);

            if (this.userGroupKeys != null && this.userGroupKeys.length > 0) {
                outState.putStringArray(CompleteEnrollmentActivity.TEMP_SERVICEKEY, this.userGroupKeys);
                // Checks one child per key to find the focused one. If none has focus, the
                // previous groupKeyIndex is saved unchanged.
                for (int i = 0; i < this.userGroupKeys.length; i++) {
                    if (this.groupKeys.getChildAt(i).isFocused()) {
                        this.groupKeyIndex = i;
                        break;
                    }
                }
                outState.putInt(CompleteEnrollmentActivity.TEMP_SERVICEKEYINDEX, this.groupKeyIndex);
            }
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The arguments are read again each time the view is built, so the values stay correct
            // however often the view is recreated.
            if (this.getArguments() != null) {
                this.missingLegalResidency = this.getArguments().getBoolean(CompleteEnrollmentActivity.MISSING_LEGAL_RESIDENCY,
                        false);
                this.unenrolledMember = this.getArguments().getParcelable(CompleteEnrollmentActivity.UNENROLLED_MEMBER);
            }

            final View view = inflater.inflate(R.layout.complete_enrollment, container, false);

            final TextView fullNameText = (TextView) view.findViewById(R.id.complete_enrollment_fullname);
            final TextView dobText = (TextView) view.findViewById(R.id.complete_enrollment_dob);
            // unenrolledMember comes from the arguments and is used directly, so the intent must
            // always carry one.
            final String fullName = Utils.getFullName(this.getActivity(), this.unenrolledMember.getFirstName(),
                    this.unenrolledMember.getMiddleInitial(), this.unenrolledMember.getLastName());
            fullNameText.setText(fullName);

            // The date string is parsed into a Date and passed as the single argument to the
            // resource's MessageFormat pattern, which decides how it is printed.
            final Date dob = Utils.convertDateString(this.unenrolledMember.getDob());
            final String dateFormatString = this.getString(R.string.complete_enrollment_dob);
            final String dateOfBirthText = MessageFormat.format(dateFormatString, dob);
            dobText.setText(dateOfBirthText);

            this.emailText = (EditText) view.findViewById(R.id.complete_enrollment_email);
            this.confirmEmailText = (EditText) view.findViewById(R.id.complete_enrollment_confirm_email);
            this.passwordText = (EditText) view.findViewById(R.id.complete_enrollment_password);
            this.groupKeysIcon = (ImageView) view.findViewById(R.id.complete_enrollment_image_group_key);
            this.groupKeys = (LinearLayout) view.findViewById(R.id.complete_enrollment_group_keys);
            this.touCheckBox = (CheckBox) view.findViewById(R.id.complete_enrollment_checkbox_TOU);
            this.touInfoIcon = (ImageView) view.findViewById(R.id.complete_enrollment_image_TOU);

            // When the employer code feature is off, the whole group section is hidden. Otherwise
            // each saved key is recreated as a filled edit text, followed by one empty edit text
            // for a new key. For example, two saved keys give three children, and a saved focus
            // index of 1 puts focus back on the second key.
            if (!MemberAppData.getInstance().getInstallationConfiguration().isShowEmployerCode()) {
                final View groupCodeSection = view.findViewById(R.id.complete_enrollment_group_code_section);
                groupCodeSection.setVisibility(View.GONE);
            } else {
                if (this.userGroupKeys != null && this.userGroupKeys.length > 0) {
                    for (int i = 0; i < this.userGroupKeys.length; i++) {
                        GroupKeyHelper.addGroupKeyEditText(this.getActivity(), this.groupKeys, this.userGroupKeys[i]);
                    }
                }
                GroupKeyHelper.addGroupKeyEditText(this.getActivity(), this.groupKeys);
                if (this.groupKeyIndex != -1) {
                    this.groupKeys.getChildAt(this.groupKeyIndex).requestFocus();
                }
            }

            final Button doneBtn = (Button) view.findViewById(R.id.complete_enrollment_done_btn);
            final Spinner spinner = (Spinner) view.findViewById(R.id.choose_location_view_filter);

            // A known email is pre-filled and the confirmation field is hidden. This runs before
            // the text watcher is attached, so the pre-fill itself does not reveal the
            // confirmation field.
            if (!Utils.isBlank(this.unenrolledMember.getEmail())) {
                this.emailText.setText(this.unenrolledMember.getEmail());
                this.confirmEmailText.setVisibility(View.GONE);
                this.confirmEmailEnabled = false;
            }

            this.emailText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // Shows and enables the confirmation field only when an edit changes the text
                // length (before differs from count). Replacing one character with one other
                // character does not trigger it.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (before != count) {
                        CompleteEnrollmentActivityFragment.this.confirmEmailText.setVisibility(View.VISIBLE);
                        CompleteEnrollmentActivityFragment.this.confirmEmailEnabled = true;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            this.emailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        final String trimmed = CompleteEnrollmentActivityFragment.this.emailText.getText().toString().trim()
                                .toLowerCase(Locale.getDefault());
                        CompleteEnrollmentActivityFragment.this.emailText.setText(trimmed);
                        Utils.validateEmail(CompleteEnrollmentActivityFragment.this.getActivity(), (EditText) v,
                                R.string.enrollment_validation_email);
                    }
                }
            });

            // Normalises the confirmation the same way, then flags a mismatch; the comparison
            // ignores case through confirmTextMatch.
            this.confirmEmailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        final String trimmed = CompleteEnrollmentActivityFragment.this.confirmEmailText.getText().toString()
                                .trim().toLowerCase(Locale.getDefault());
                        CompleteEnrollmentActivityFragment.this.confirmEmailText.setText(trimmed);
                        if (!CompleteEnrollmentActivityFragment.this.confirmTextMatch(CompleteEnrollmentActivityFragment.this.emailText
                                        .getText().toString(),
                                CompleteEnrollmentActivityFragment.this.confirmEmailText.getText().toString())) {
                            CompleteEnrollmentActivityFragment.this.confirmEmailText
                                    .setError(CompleteEnrollmentActivityFragment.this
                                            .getString(R.string.enrollment_validation_email_mismatch));
                        }
                    }
                }
            });

            // Entry 0 is a hint and entries 1..n are the state names in the order of states. The
            // offsets used by the spinner code depend on this layout.
            final List<String> listData = new ArrayList<String>();
            listData.add(this.getResources().getString(R.string.complete_enrollment_location_hint));

            for (State state : this.states) {
                listData.add(state.getName());
            }

            final SpinnerAdapterLocations adapter = new SpinnerAdapterLocations(this.getActivity(), listData);
            spinner.setAdapter(adapter);

            // set current location selection if it is available
            if (!this.missingLegalResidency) {
                if (this.unenrolledMember.getState() != null) {
                    final String stateCode = this.unenrolledMember.getState().getCode();
                    // The +1 skips the hint. With states [A, B, C] and code B, getIndexOfStateCode
                    // returns 1 and position 2 is selected; an unknown code gives -1 and position
                    // 0, the hint.
                    spinner.setSelection(this.getIndexOfStateCode(stateCode) + 1);
                }
            }

            //hide the keyboard when the spinner is touched
            spinner.setOnTouchListener(new View.OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideKeyboard(CompleteEnrollmentActivityFragment.this.getActivity(), v);
                    // Returning false leaves the touch unconsumed, so the spinner still opens
                    // after the keyboard is hidden.
                    return false;
                }
            });

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // offset by 1 to account for the hint entry
                    final int myStateIndex = pos - 1;
                    // Position 0, the hint, leaves stateCode as it was; any other position stores
                    // that state's code. This listener is the only place stateCode is set.
                    if (myStateIndex > -1) {
                        final State state = CompleteEnrollmentActivityFragment.this.states.get(myStateIndex);
                        CompleteEnrollmentActivityFragment.this.stateCode = state.getCode();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });

            // Adds a headless MemberDisclaimerResponderFragment, whose result reaches the
            // activity's handle method. Committing while allowing state loss lets the transaction
            // go through even after state has been saved.
            this.touInfoIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    final FragmentTransaction ft = CompleteEnrollmentActivityFragment.this.getFragmentManager()
                            .beginTransaction();
                    final MemberDisclaimerResponderFragment frag = new MemberDisclaimerResponderFragment();
                    ft.add(frag, "MEMBER_DISCLAIMER_RESPONDER_FRAGMENT");
                    ft.commitAllowingStateLoss();
                }
            });

            this.groupKeysIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    CustomAlertDialogFragment.showSimpleDialog(CompleteEnrollmentActivityFragment.this.getActivity(),
                            CompleteEnrollmentActivity.GROUP_KEYS_DIALOG_TAG, R.string.group_key_hintText);
                }
            });

            // Username and old password come from the activity intent built by makeIntent, not
            // from the form. Email and new password are trimmed before submission.
            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String username = CompleteEnrollmentActivityFragment.this.getActivity().getIntent()
                            .getStringExtra(CompleteEnrollmentActivity.USERNAME);
                    final String email = CompleteEnrollmentActivityFragment.this.emailText.getText().toString().trim();
                    final String oldPassword = CompleteEnrollmentActivityFragment.this.getActivity().getIntent()
                            .getStringExtra(CompleteEnrollmentActivity.OLD_PASSWORD);
                    final String newPassword = CompleteEnrollmentActivityFragment.this.passwordText.getText().toString().trim();

                    // At most one dialog follows validation. The state prompt appears when the
                    // fields pass but no state is chosen; otherwise the terms prompt appears
                    // whenever the box is unchecked, even if the field checks already failed. Only
                    // when everything passes is a CompleteEnrollmentResponderFragment added, and
                    // its outcome reaches the activity's listener methods.
                    boolean validData = CompleteEnrollmentActivityFragment.this.validateEmailAndPasswords();
                    if (validData && CompleteEnrollmentActivityFragment.this.stateCode == null) {
                        CustomAlertDialogFragment.showSimpleDialog(CompleteEnrollmentActivityFragment.this.getActivity(),
                                CompleteEnrollmentActivityFragment.STATE_CODE_DIALOG_TAG, R.string.state_alertdialog);
                        validData = false;
                    } else if (!CompleteEnrollmentActivityFragment.this.touCheckBox.isChecked()) {
                        CustomAlertDialogFragment.showSimpleDialog(CompleteEnrollmentActivityFragment.this.getActivity(),
                                CompleteEnrollmentActivityFragment.TERMS_OF_USE_DIALOG_TAG,
                                R.string.tell_us_about_yourself_tou_error);
                        validData = false;
                    }
                    if (validData) {
                        final FragmentManager fm = CompleteEnrollmentActivityFragment.this.getFragmentManager();
                        final FragmentTransaction ft = fm.beginTransaction();
                        // Group keys are read fresh from the edit texts at submission, not from
                        // userGroupKeys.
                        final Fragment responder = CompleteEnrollmentResponderFragment
                                .newInstance(username, email, oldPassword, newPassword,
                                        CompleteEnrollmentActivityFragment.this.stateCode,
                                        GroupKeyHelper.getGroupKeys(CompleteEnrollmentActivityFragment.this.groupKeys));
                        ft.add(responder, CompleteEnrollmentActivity.UPDATE_MEMBER_AUTH_RESPONDER_TAG);
                        ft.commit();
                    }
                }
            });
            return view;
        }

        // return index of state matching the passed state code in state list
        private int getIndexOfStateCode(String code) {
            State selectedState = null;
            // There is no early exit, so with duplicate codes the last match wins. With no match,
            // indexOf(null) returns -1.
            for (State state : this.states) {
                if (state.getCode().equals(code)) {
                    selectedState = state;
                }
            }
            return this.states.indexOf(selectedState);
        }

        /**
         * Runs all three checks without stopping at the first failure, so every invalid field
         * shows its error. A failed email check and a confirmation mismatch each request focus.
         * The password field takes focus only when the earlier checks passed and no group key had
         * focus.
         */
        private boolean validateEmailAndPasswords() {
            boolean infoValid = true;
            // email
            if (!Utils.validateEmail(this.getActivity(), this.emailText, R.string.enrollment_validation_email)) {

                if (infoValid) {
                    this.emailText.requestFocus();
                }
                infoValid = false;
            }
            // confirm email
            if (this.confirmEmailEnabled) {
                final boolean emailTextMatchResult = this.confirmTextMatch(this.emailText.getText().toString(),
                        this.confirmEmailText.getText().toString());
                // Clearing the error on a match also removes a mismatch flag left by the focus
                // listener.
                if (emailTextMatchResult) {
                    this.confirmEmailText.setError(null);
                } else {
                    this.confirmEmailText.setError(this.getString(R.string.enrollment_validation_email_mismatch));
                    this.confirmEmailText.requestFocus();

                    infoValid = false;
                }
            }
            // password
            if (!Utils.validateHasText(this.getActivity(), this.passwordText, R.string.enrollment_validation_password,
                    1)) {
                if (infoValid && this.groupKeyIndex == -1) {
                    this.passwordText.requestFocus();
                }
                infoValid = false;
            }
            return infoValid;
        }

        private boolean confirmTextMatch(String s1, String s2) {
            final String s1Text = s1.toLowerCase(Locale.getDefault());
            final String s2Text = s2.toLowerCase(Locale.getDefault());
            return s1Text.equals(s2Text);
        }

        /**
         * Adapter for the location spinner, whose first item is a hint that cannot be selected.
         */
        public class SpinnerAdapterLocations extends ArrayAdapter<String> {
            private final List<String> spinnerData;

            public SpinnerAdapterLocations(Context context, List<String> dataList) {
                super(context, R.layout.choose_location_spinner, dataList);
                this.spinnerData = dataList;
            }

            /**
             * Position 0 is disabled so the hint cannot be chosen from the drop-down.
             * areAllItemsEnabled returning false makes the list check isEnabled row by row.
             */
            @Override
            public boolean isEnabled(int position) {
                // offset by 1 to account for hint entry
                return position < 1 ? false : true;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            /**
             * Inflates a new row on every call rather than reusing convertView. Position 0 uses an
             * empty row layout so the hint does not show as a choice; every other row shows the
             * spinnerData entry at the same position.
             */
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                View view;
                if (position == 0) {
                    view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
                } else {
                    view = vi.inflate(R.layout.choose_location_dropdown, parent, false);
                    final TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
                    spinnerLine.setText(this.spinnerData.get(position));
                }
                return view;
            }
        }
    }
}

/*
 * Shows one provider's details and routes the member's next step: starting a visit now, picking an
 * appointment slot, or writing a message. The activity checks for a device token and account key,
 * then hands its intent extras unchanged to an embedded ProviderInfoFragment as its arguments, so
 * makeIntent and newInstance share one set of keys. The fragment builds its views from those
 * arguments and sends button clicks back through OnProviderInfoButtonClickedListener, which the
 * activity implements. Background responder fragments report dependents and refreshed provider
 * info to the activity, which either starts the visit or forwards the new info to the fragment.
 * Appointment dates cross intents and bundles as ISO date-time strings in the default time zone.
 */
package com.taldavo.android.member.activity.providers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.appointments.RequestAppointmentActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.provider.info.Language;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.ProviderInfoResponderFragment;
import com.taldavo.android.member.util.Constants;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.EngagementUtils;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.widget.ExpandableTextView;

import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * An activity representing a single Provider detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than a {@link ProviderInfoFragment}.
 */
public class ShowProviderDetailActivity extends BaseApplicationFragmentActivity
        implements OnProviderInfoButtonClickedListener, MemberDependentResponderFragment.OnExistingDependentListener,
        ProviderInfoResponderFragment.OnProviderInfoUpdatedListener {

    /**
     * Extra and argument keys read by onCreate and onCreateView and written by makeIntent and
     * newInstance. The activity passes its whole extras bundle to the fragment, so a key renamed
     * in one place but not the others makes the reader get null or false instead of the value.
     */
    private static final String PRACTICE = "practice";
    private static final String PROVIDER = "provider";
    private static final String APPOINTMENT_DATE = "appointmentDate";
    private static final String OTHER_PROVIDERS_AVAILABLE = "otherProvidersAvailable";
    private static final String SCHEDULE_MODE = "scheduleMode";
    private static final String SHOW_APPOINTMENT_DATE_DROPDOWN = "showAppointmentDateDropdown";

    /**
     * Fragment tags used to find the current provider-info responder and date picker, so each new
     * one replaces the old one under the same tag.
     */
    private static final String PROVIDER_INFO_RESPONDER_TAG = "ProviderInfoResponder";
    private static final String DATE_PICKER_TAG = "datePickerDialog";
    /**
     * Key for the full ProviderInfo, separate from PROVIDER because the fragment needs both and
     * builds no view when either is missing; onMessageClicked reuses both keys for the message
     * intent.
     */
    private static final String PROVIDER_INFO = "providerInfo";

    /**
     * Copied from the launching intent in onCreate and used by onExistingDependentsRetrieved,
     * which starts the visit without going through the fragment's own copy.
     */
    private Provider provider;
    private boolean otherProvidersAvailable;
    /**
     * Parsed from the ISO string extra; stays null when the extra is absent, when it cannot be
     * parsed, or when onCreate takes the login branch.
     */
    private Calendar appointmentDate;
    /**
     * Set to the newly added fragment on first creation, or to the one found in the content
     * container after recreation; null after the login branch, which onProviderInfoUpdated checks
     * for.
     */
    protected ProviderInfoFragment providerInfoFragment;

    /**
     * Helper method to create an Intent to show an individual provider's detail.
     *
     * @param context                       the context.
     * @param practice                      the practice for which provider information is desired.
     * @param provider                      the provider
     * @param providerInfo                  the full providerInfo
     * @param otherProvidersAvailable       true if alternate providers are available, false otherwise.
     * @param scheduleMode                  true if allow scheduling, false for "start visit".
     * @param appointmentDate               appointment date
     * @param showAppointmentDateDropdown   true if should show date drop down selector.
     * @return the intent.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    public static Intent makeIntent(Context context, Practice practice,
                                    Provider provider,
                                    ProviderInfo providerInfo,
                                    boolean otherProvidersAvailable,
                                    boolean scheduleMode,
                                    Calendar appointmentDate,
                                    boolean showAppointmentDateDropdown) {
        // Extras go under the same keys newInstance uses for arguments, because onCreate forwards
        // this bundle directly as the fragment's arguments.
        final Intent intent = new Intent(context, ShowProviderDetailActivity.class);
        intent.putExtra(PRACTICE, practice);
        intent.putExtra(PROVIDER, provider);
        intent.putExtra(PROVIDER_INFO, providerInfo);
        intent.putExtra(OTHER_PROVIDERS_AVAILABLE, otherProvidersAvailable);
        intent.putExtra(SCHEDULE_MODE, scheduleMode);
        // The Calendar itself is not stored; its instant is formatted as an ISO date-time string
        // in the default zone and parsed back in onCreate and onCreateView. A null date leaves the
        // key absent, which both readers treat as no date.
        if (appointmentDate != null) {
            intent.putExtra(APPOINTMENT_DATE,
                    Utils.formatISODateTime(appointmentDate.getTime(), TimeZone.getDefault()));
        }
        intent.putExtra(SHOW_APPOINTMENT_DATE_DROPDOWN, showAppointmentDateDropdown);
        return intent;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MemberAppData memberAppData = MemberAppData.getInstance();

        // Without both a device token and an account key the member is sent to log in, and no
        // layout or fragment is created, so provider and providerInfoFragment stay null.
        if (memberAppData.getDeviceToken() == null || memberAppData.getAccountKey() == null) {
            requestLogin(false);
        } else {
            // Process intent that started us
            final Intent intent = getIntent();
            // A missing boolean extra reads as false, so a caller that omits it gets no alternate
            // providers.
            provider = intent.getParcelableExtra(PROVIDER);
            otherProvidersAvailable = intent.getBooleanExtra(OTHER_PROVIDERS_AVAILABLE, false);
            final String appointmentDateString = intent.getStringExtra(APPOINTMENT_DATE);
            if (appointmentDateString != null) {
                // A string that parseISODateTime cannot turn into a Date leaves appointmentDate
                // null rather than throwing. Setting the default time zone after setTime keeps the
                // same instant and only changes how its fields are read.
                final Date tempDate = Utils.parseISODateTime(appointmentDateString);
                if (tempDate != null) {
                    appointmentDate = Calendar.getInstance();
                    appointmentDate.setTime(tempDate);
                    appointmentDate.setTimeZone(TimeZone.getDefault());
                } else {
                    appointmentDate = null;
                }
            }
            // On recreation the fragment manager restores the fragments it already holds, so they
            // are only added on first creation; adding them again would duplicate them. After
            // recreation providerInfoFragment is the restored one.
            setContentView(R.layout.provider_details);
            if (savedInstanceState == null) {
                // During initial setup, plug in the details fragment.
                providerInfoFragment = new ProviderInfoFragment();
                // The fragment receives the intent's extras bundle as its arguments. That bundle
                // has no index entry, so getShownIndex returns its default of 0 for this fragment.
                providerInfoFragment.setArguments(getIntent().getExtras());
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.provider_details_content, providerInfoFragment);

                // A view-less polling responder is added in the same transaction under a tag, so
                // it is attached to the screen together with the details fragment and, like it,
                // only on first creation.
                MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment =
                        new MemberUpdatesPollingResponderFragment();
                ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");
                ft.commit();
            } else {
                // The cast expects the content container to still hold the ProviderInfoFragment
                // added on first creation; findFragmentById returns null when nothing is there.
                providerInfoFragment = (ProviderInfoFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.provider_details_content);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100: request appointment; result 5: finished scheduling the appointment
        if (requestCode == RequestAppointmentActivity.REQUEST_CODE_APPOINTMENT_STATUS) {
            // Any result for the appointment request closes this screen. Only a confirmed
            // appointment is passed on through setResult, so otherwise the caller receives the
            // default canceled result.
            if (resultCode == RequestAppointmentActivity.RESULT_CODE_APPOINTMENT_CONFIRMED) {
                setResult(RequestAppointmentActivity.RESULT_CODE_APPOINTMENT_CONFIRMED);
            }
            finish();
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled like Back, and the item still goes to super afterwards, whose return value
        // is what this method returns.
        switch (item.getItemId()) {
            // Respond to clicks on the actions in the menu bar
            case android.R.id.home:
                // This ID represents the Home or Up button. Call our onBackPressed method.
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The user clicked the "Message" button. Open a new message to the provider.
     */
    @Override
    public void onMessageClicked(Provider provider, ProviderInfo providerInfo) {
        LogUtil.d(LOG_TAG, "onMessageClicked called");
        // Opens a message composer for the given provider in single-pane mode. Unlike the visit
        // paths, this screen is not finished, so it stays underneath the composer.
        final Intent intent = new Intent(this, NewMessageActivity.class);
        intent.putExtra(PROVIDER, provider);
        intent.putExtra(PROVIDER_INFO, providerInfo);
        intent.putExtra(Constants.DUAL_PANE, false);
        startActivity(intent);
    }

    /* (non-Javadoc)
     * @see com.taldavo.android.member.fragment.MemberDependentResponderFragment.OnExistingDependentListener#onExistingDependentsRetrieved(com.taldavo.android.member.entities.member.Dependents)
     */
    @Override
    public void onExistingDependentsRetrieved(Dependents dependents) {
        // Runs once the dependents responder added by the fragment reports back. The visit starts
        // with the activity's own provider and otherProvidersAvailable from the intent plus the
        // retrieved dependents, and onTalkNowClicked then closes this screen.
        LogUtil.d(LOG_TAG, "onExistingDependentsRetrieved called");

        // Launch Vidyo call
        final Intent intent = StartVisitActivity.makeIntent(this, provider, dependents, otherProvidersAvailable);
        startActivity(intent);
        onTalkNowClicked();
    }

    /**
     * Clean up when the talk now button is clicked
     */
    @Override
    public void onTalkNowClicked() {
        // Finishing keeps the detail screen off the back stack once a visit has been launched,
        // whether directly or after the dependents lookup.
        finish();
    }

    @Override
    public void onProviderInfoUpdated(ProviderInfo providerInfo) {
        // Forwards refreshed info from a provider-info responder to the fragment. The null check
        // covers the login branch of onCreate, where no fragment exists.
        LogUtil.d(LOG_TAG, "provider info updated");
        if (providerInfoFragment != null) {
            providerInfoFragment.onProviderInfoUpdated(providerInfo);
        }
    }

    /**
     * The fragment portion of this activity.
     */
    public static class ProviderInfoFragment
            extends TrackingFragment
            implements ProviderInfoResponderFragment.OnProviderInfoUpdatedListener {

        /**
         * Set in onAttach to the hosting activity and cleared in onDetach; the message click
         * checks it for null before calling back.
         */
        OnProviderInfoButtonClickedListener listener;
        /**
         * These values are read from the arguments on every onCreateView, so they always reflect
         * what makeIntent or newInstance stored.
         */
        Practice practice;
        Provider provider;
        ProviderInfo providerInfo;
        boolean otherProvidersAvailable;
        /**
         * Changed later by the date picker and by onProviderInfoUpdated; its formatted value is
         * what the selector displays.
         */
        Calendar appointmentDate;
        boolean showAppointmentDateDropdown;
        boolean scheduleMode;
        /**
         * The adapter, selector and no-availability view are kept as fields so
         * onProviderInfoUpdated can change them later. The adapter is only created in schedule
         * mode, so that update depends on onCreateView having built the schedule-mode view.
         */
        AppointmentTimeAdapter appointmentTimeAdapter;
        TextView appointmentTimeSelector;
        TextView noAvailabilityText;

        /**
         * Helper method to create a new instance of the Fragment.
         *
         * @param index                       A zero based index of the current fragment (used as an argument).
         * @param practice                    the practice for which provider information is desired.
         * @param provider                    the provider to display.
         * @param providerInfo                the full providerInfo
         * @param otherProvidersAvailable     true if alternate providers are available, false otherwise.
         * @param scheduleMode                true if allow scheduling, false for "start visit"
         * @param appointmentDate             initial appointment date.
         * @param showAppointmentDateDropdown true if should show the appointment date selector dropdown.
         * @return A new instance of fragment ProviderInfoFragment.
         */
        public static ProviderInfoFragment newInstance(final int index,
                                                       final Practice practice,
                                                       final Provider provider,
                                                       final ProviderInfo providerInfo,
                                                       final boolean otherProvidersAvailable,
                                                       final boolean scheduleMode,
                                                       final Calendar appointmentDate,
                                                       final boolean showAppointmentDateDropdown) {

            // Create the fragment
            final ProviderInfoFragment fragment = new ProviderInfoFragment();

            // Supply index input as an argument.
            final Bundle args = new Bundle();
            // Arguments mirror the activity's extras key for key, plus an index, so both ways of
            // creating the fragment are read by the same onCreateView code.
            args.putInt("index", index);
            args.putParcelable(PRACTICE, practice);
            args.putParcelable(PROVIDER, provider);
            args.putParcelable(PROVIDER_INFO, providerInfo);
            args.putBoolean(OTHER_PROVIDERS_AVAILABLE, otherProvidersAvailable);
            args.putBoolean(SCHEDULE_MODE, scheduleMode);
            if (appointmentDate != null) {
                args.putString(APPOINTMENT_DATE,
                        Utils.formatISODateTime(appointmentDate.getTime(), TimeZone.getDefault()));
            }
            args.putBoolean(SHOW_APPOINTMENT_DATE_DROPDOWN, showAppointmentDateDropdown);
            fragment.setArguments(args);

            return fragment;
        }

        /* (non-Javadoc)
         * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
         */
        @Override
        public void onAttach(final Activity activity) {
            super.onAttach(activity);

            // The host must implement OnProviderInfoButtonClickedListener. Otherwise the cast
            // fails and is rethrown naming the host, so the problem shows at attach time rather
            // than at the first click.
            try {
                listener = (OnProviderInfoButtonClickedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnProviderInfoButtonClickedListener");
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see android.support.v4.app.Fragment#onDetach()
         */
        @Override
        public void onDetach() {
            super.onDetach();

            // Dropping the reference means later clicks do not call back into an activity that is
            // no longer attached.
            listener = null;
        }

        /**
         * @return the zero based index of the fragment.
         */
        public int getShownIndex() {
            // Returns 0 when the key is absent, as it is for the fragment built in the activity's
            // onCreate.
            return getArguments().getInt("index", 0);
        }

        @Override
        @SuppressWarnings({"StatementWithEmptyBody", "deprecation"})
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            if (container == null) {
                // No containing frame, so there is no view hierarchy to create.
                return null;
            } else {
                final MemberAppData memAppData = MemberAppData.getInstance();
                // The layout is inflated with attachToRoot false because the fragment manager
                // attaches the returned view itself.
                final View providerDetailsView = inflater.inflate(R.layout.provider_details_fragment, container, false);

                // Grab parcelables from arguments
                practice = getArguments().getParcelable(PRACTICE);
                provider = getArguments().getParcelable(PROVIDER);
                providerInfo = getArguments().getParcelable(PROVIDER_INFO);
                otherProvidersAvailable = getArguments().getBoolean(OTHER_PROVIDERS_AVAILABLE);
                showAppointmentDateDropdown = getArguments().getBoolean(SHOW_APPOINTMENT_DATE_DROPDOWN);
                scheduleMode = getArguments().getBoolean(SCHEDULE_MODE);
                final String appointmentDateString = getArguments().getString(APPOINTMENT_DATE);
                if (appointmentDateString != null) {
                    final Date tempDate = Utils.parseISODateTime(appointmentDateString);
                    if (tempDate != null) {
                        appointmentDate = Calendar.getInstance();
                        appointmentDate.setTime(tempDate);
                        appointmentDate.setTimeZone(TimeZone.getDefault());
                    } else {
                        appointmentDate = null;
                    }
                }

                // Provider and providerInfo are both required. Without either, the method returns
                // null after reading the arguments, and the content container shows nothing.
                if (provider == null || providerInfo == null) {
                    return null;
                }

                // Image
                final ImageView imageView = (ImageView) providerDetailsView.findViewById(R.id.provider_details_image);
                // The large image is a Base64 string decoded to bytes and then to a bitmap. If the
                // bytes are not a decodable image, decodeByteArray returns null and the view shows
                // no picture; malformed Base64 makes Base64.decode throw IllegalArgumentException.
                if (providerInfo.getLargeImage() != null) {
                    byte[] decodedString = Base64.decode(providerInfo.getLargeImage(), Base64.DEFAULT);
                    Bitmap providerImageBitMap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    imageView.setImageBitmap(providerImageBitMap);
                }

                // Name
                final TextView nameTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_first_name_last_name);
                nameTextView.setText(getString(R.string.providerDetails_details_name, provider.getFirstName(), provider.getLastName()));
                // Selecting the TextView lets it scroll a long name when the layout uses marquee
                // ellipsizing, because marquee only runs on selected views.
                nameTextView.setSelected(true);

                // Specialty
                final TextView specialtyTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_specialty);
                specialtyTextView.setText(provider.getSpecialty().getTitle());

                // Rating
                final RatingBar ratingBar = (RatingBar) providerDetailsView.findViewById(R.id.provider_details_ratingBar);
                // The bar is fixed at five stars whatever the layout says, and providerInfo's
                // rating is drawn on that five-star scale.
                ratingBar.setNumStars(5);
                ratingBar.setRating(providerInfo.getRating());

                // All views are looked up once here. Only the selector and the no-availability
                // text are kept in fields, because onProviderInfoUpdated changes them later.
                final View scheduleAppointmentView = providerDetailsView.findViewById(R.id.provider_details_appointment_info_section);
                final TextView scheduleAppointmentText = (TextView) providerDetailsView.findViewById(R.id.provider_details_appointment_date);
                appointmentTimeSelector = (TextView) providerDetailsView.findViewById(R.id.provider_details_appointment_date_selector);
                final GridView availabilityGrid = (GridView) providerDetailsView.findViewById(R.id.provider_details_availability_grid);
                noAvailabilityText = (TextView) providerDetailsView.findViewById(R.id.provider_details_no_availability_text);
                final View cannotPrescribeView = providerDetailsView.findViewById(R.id.provider_details_cannot_prescribe_section);
                final View cannotPrescribeDivider = providerDetailsView.findViewById(R.id.provider_details_cannot_prescribe_divider);
                final TextView availableNowText = (TextView) providerDetailsView.findViewById(R.id.provider_details_available_now);
                final TextView warningTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_warning);
                final TextView costTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_cost);
                final TextView languagesTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_languages);
                final TextView educationTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_education);
                final TextView yearsExperienceTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_yearsExperience);
                final Button talkNowButton = (Button) providerDetailsView.findViewById(R.id.provider_details_btnTalkNow);
                final View messageSection = providerDetailsView.findViewById(R.id.provider_details_btnMessage_section);
                final Button messageButton = (Button) providerDetailsView.findViewById(R.id.provider_details_btnMessage_button);
                final ExpandableTextView textGreetingView = (ExpandableTextView) providerDetailsView.findViewById(R.id.provider_details_text_greeting);
                final View certificationsSection = providerDetailsView.findViewById(R.id.provider_details_certifications_section);
                final TextView certificationsTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_certifications);

                // Schedule mode hides the talk-now path entirely and shows the appointment
                // section. Otherwise the talk button's text, color and enabled state follow the
                // provider's live availability.
                if (scheduleMode) {
                    availableNowText.setVisibility(View.INVISIBLE);
                    talkNowButton.setOnClickListener(null);
                    talkNowButton.setEnabled(false);
                    talkNowButton.setVisibility(View.GONE);

                    scheduleAppointmentView.setVisibility(View.VISIBLE);

                    // With the dropdown, the date appears in a tappable selector that can trigger
                    // a new availability lookup; without it, the date is fixed text. Both branches
                    // format appointmentDate, so schedule mode expects a parsed date in the
                    // arguments.
                    if (showAppointmentDateDropdown) {
                        String dateText = Utils.formatAppointmentDate(appointmentDate.getTime());
                        appointmentTimeSelector.setText(dateText);
                        appointmentTimeSelector.setVisibility(View.VISIBLE);
                        // A touch listener is used rather than a click listener. It acts only on
                        // ACTION_UP and returns false, so the touch is not consumed and the view's
                        // own handling still runs.
                        appointmentTimeSelector.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    Calendar initialDate = null;
                                    // The picker opens on the date currently displayed, which is
                                    // parsed back from the selector text; blank text falls through
                                    // to the current time below.
                                    String dateText = appointmentTimeSelector.getText().toString();
                                    if (!"".equals(dateText.trim())) {
                                        Date date = Utils.parseAppointmentDate(dateText);
                                        initialDate = Calendar.getInstance();
                                        initialDate.setTime(date);
                                        initialDate.setTimeZone(TimeZone.getDefault());
                                    }

                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    // Any earlier picker found by tag is removed in the same
                                    // transaction that show() commits, so each tap replaces the
                                    // previous picker instead of stacking another one.
                                    Fragment prev = getFragmentManager().findFragmentByTag(DATE_PICKER_TAG);
                                    if (prev != null) {
                                        ft.remove(prev);
                                    }

                                    DatePickerDialogFragment datePickerFragment = DatePickerDialogFragment.newInstance();
                                    if (initialDate == null) {
                                        initialDate = Calendar.getInstance();
                                        initialDate.setTimeZone(TimeZone.getDefault());
                                    }
                                    // The fallback to the current time in the default zone covers
                                    // a blank selector, and the initial date is handed over before
                                    // show() so the dialog opens on it.
                                    datePickerFragment.setInitialDate(initialDate);
                                    datePickerFragment.setAllowPastDates(false);

                                    datePickerFragment.setListener(new DatePickerDialogFragment.DatePickerDialogFragmentListener() {
                                        @Override
                                        public void onDateSet(DatePicker view, Calendar date) {
                                            // Choosing a date stores it, updates the selector text
                                            // and swaps in a new ProviderInfoResponderFragment for
                                            // that date. The new info comes back through the
                                            // activity's onProviderInfoUpdated, which forwards it
                                            // to this fragment's onProviderInfoUpdated to refresh
                                            // the slot grid.
                                            appointmentDate = date;
                                            String dateText = Utils.formatAppointmentDate(date.getTime());
                                            appointmentTimeSelector.setText(dateText);

                                            FragmentManager fm = getFragmentManager();
                                            FragmentTransaction ft = fm.beginTransaction();

                                            // An older responder under the same tag is removed in
                                            // the same transaction, so only one provider-info
                                            // responder is attached at a time.
                                            ProviderInfoResponderFragment responder =
                                                    (ProviderInfoResponderFragment) fm.findFragmentByTag(PROVIDER_INFO_RESPONDER_TAG);
                                            if (responder != null) {
                                                ft.remove(responder);
                                            }

                                            // The chosen date is sent as an ISO date-time string
                                            // in the default zone, the same format the slot
                                            // strings are later parsed from.
                                            final String s = appointmentDate != null ? Utils.formatISODateTime(appointmentDate.getTime(), TimeZone.getDefault()) : "";
                                            responder = ProviderInfoResponderFragment.newInstance(provider, true, s, true);
                                            ft.add(responder, PROVIDER_INFO_RESPONDER_TAG);
                                            // commitAllowingStateLoss lets the swap go through
                                            // even if the date arrives after the host has saved
                                            // its state, where commit would throw
                                            // IllegalStateException; the cost is that this
                                            // transaction may be lost if the activity is
                                            // recreated.
                                            ft.commitAllowingStateLoss();
                                        }

                                        @Override
                                        public void onDateChanged(Calendar date) {
                                            // Don't care
                                        }
                                    });
                                    // show() commits the transaction, and
                                    // executePendingTransactions runs it at once, so the new
                                    // picker is already findable by DATE_PICKER_TAG when the next
                                    // tap arrives.
                                    datePickerFragment.show(ft, DATE_PICKER_TAG);
                                    getFragmentManager().executePendingTransactions();
                                }
                                return false;
                            }
                        });
                    } else {
                        // The first character of the formatted date is upper-cased before it goes
                        // into the resource text. For example, a formatted date beginning with
                        // tuesday becomes Tuesday. This needs the formatted string to be
                        // non-empty.
                        final String dateText = Utils.formatAppointmentDate(appointmentDate.getTime());
                        scheduleAppointmentText.setText(
                                String.format(getString(R.string.providerDetails_schedule_appointment_text),
                                        dateText.substring(0, 1).toUpperCase() + dateText.substring(1)));
                        scheduleAppointmentText.setVisibility(View.VISIBLE);
                    }

                    // A null and an empty slot array both show the no-availability text. The
                    // adapter is still built with that array, so the grid exists and can be
                    // refilled later.
                    String[] availableAppointmentTimeSlots = providerInfo.getAvailableAppointmentTimeSlots();
                    if (availableAppointmentTimeSlots == null || availableAppointmentTimeSlots.length == 0) {
                        noAvailabilityText.setVisibility(View.VISIBLE);
                    } else {
                        noAvailabilityText.setVisibility(View.GONE);
                    }

                    // The adapter gets the raw slot strings together with their display forms and
                    // the request click listener, which only acts on views that are
                    // AppointmentTimeButton instances carrying practice, provider and time.
                    appointmentTimeAdapter = new AppointmentTimeAdapter(getContext(),
                            practice,
                            provider,
                            availableAppointmentTimeSlots,
                            providerInfo.getFormattedAvailableAppointmentTimeSlots(),
                            requestAppointmentClickListener);
                    availabilityGrid.setAdapter(appointmentTimeAdapter);
                    appointmentTimeAdapter.notifyDataSetChanged();
                    availabilityGrid.setVisibility(View.VISIBLE);
                } else {
                    // Talk now
                    talkNowButton.setOnClickListener(talkClickListener);
                    talkNowButton.setEnabled(true);
                    final MobileAvailability availability = providerInfo.getAvailability();
                    int patientsWaiting = providerInfo.getPatientsWaiting();

                    // Calling equals on the constant means a null availability falls through to
                    // the unavailable branch instead of throwing.
                    if (MobileAvailability.WEB_AVAILABLE.equals(availability)) {
                        // Provider is available
                        availableNowText.setText(R.string.home_provider_available);
                        availableNowText.setTextColor(getResources().getColor(R.color.provider_available));
                        talkNowButton.setText(R.string.home_providerButtons_talk);
                    } else if (MobileAvailability.WEB_BUSY.equals(availability)) {
                        // Provider is busy
                        if (patientsWaiting == 1 || patientsWaiting == 0) {
                            String patientWaitingTxt = getString(R.string.home_provider_patients_waiting_one);
                            availableNowText.setText(patientWaitingTxt);
                            availableNowText.setTextColor(getResources().getColor(R.color.provider_busy));
                            talkNowButton.setText(R.string.home_providerButtons_wait);

                        } else if (patientsWaiting > 1) {
                            String patientsWaitingFormatted = getString(R.string.home_provider_patients_waiting_many, patientsWaiting);
                            availableNowText.setText(patientsWaitingFormatted);
                            availableNowText.setTextColor(getResources().getColor(R.color.provider_busy));
                            talkNowButton.setText(R.string.home_providerButtons_wait);
                        }
                        // Both busy cases switch the button to the orange background.
                        talkNowButton.setBackgroundResource(R.drawable.btn_orange);
                    } else {
                        // Provider is unavailable
                        availableNowText.setText(R.string.home_provider_unavailable);
                        availableNowText.setTextColor(getResources().getColor(R.color.provider_unavilable));
                        talkNowButton.setText(R.string.home_providerButtons_talk);
                        talkNowButton.setOnClickListener(null);
                        talkNowButton.setEnabled(false);
                    }
                }

                // Message button
                if (providerInfo.isAcceptsSecureMessages()) {
                    messageSection.setOnClickListener(messageClickListener);
                    messageButton.setOnClickListener(messageClickListener);
                    messageButton.setEnabled(true);
                    messageSection.setVisibility(View.VISIBLE);
                } else {
                    messageSection.setOnClickListener(null);
                    messageButton.setOnClickListener(null);
                    messageButton.setEnabled(false);
                    messageSection.setVisibility(View.GONE);
                }

                // Block reasons are checked before warnings in one else-if chain, so a block
                // reason suppresses any warning text. Each block reason disables the talk button,
                // while warnings leave it enabled. poolConstrained as a block reason shows the
                // generic block text, but as a warning it shows its own text; unknown values show
                // nothing.
                String warningText = null;
                if (providerInfo.getAdmittance() != null) {
                    String blockReason = providerInfo.getAdmittance().getBlockReason();
                    String warning = providerInfo.getAdmittance().getWarning();
                    if ("noRelationship".equals(blockReason)) {
                        talkNowButton.setEnabled(false);
                        warningText = getString(R.string.providerDetails_block_noRelationship);
                    } else if ("poolConstrained".equals(blockReason)) {
                        talkNowButton.setEnabled(false);
                        warningText = getString(R.string.providerDetails_block_other);
                    } else if ("other".equals(blockReason)) {
                        talkNowButton.setEnabled(false);
                        warningText = getString(R.string.providerDetails_block_other);
                    } else if ("confirmRelationship".equals(warning)) {
                        warningText = getString(R.string.providerDetails_warning_confirmRelationship);
                    } else if ("poolConstrained".equals(warning)) {
                        warningText = getString(R.string.providerDetails_warning_poolConstrained);
                    }
                }
                // The warning line is shown only when one of those cases matched, and hidden
                // otherwise so no stale text remains.
                if (warningText != null) {
                    warningTextView.setText(warningText);
                    warningTextView.setVisibility(View.VISIBLE);
                } else {
                    warningTextView.setVisibility(View.GONE);
                }

                // With no residence on record, the cannot-prescribe section is shown and an error
                // is logged with an exception attached for its stack trace; the divider keeps its
                // layout visibility. Otherwise section and divider appear when the label resource
                // is not blank and either the provider cannot prescribe or the residence has
                // prescriptions disabled.
                State currentResidence = memAppData.getCurrentResidence();
                String cannotPrescribeLabel = getString(R.string.providerDetails_cannot_prescribe_label);
                if (currentResidence == null) {
                    cannotPrescribeView.setVisibility(View.VISIBLE);
                    String msg = "Member does not have active residence information";
                    LogUtil.e(getTag(), msg, new InvalidParameterException(msg));
                } else if (!Utils.isBlank(cannotPrescribeLabel) &&
                        (!provider.isCanPrescribe() || currentResidence.isRxDisabled())) {
                    cannotPrescribeView.setVisibility(View.VISIBLE);
                    cannotPrescribeDivider.setVisibility(View.VISIBLE);
                } else {
                    cannotPrescribeView.setVisibility(View.GONE);
                    cannotPrescribeDivider.setVisibility(View.GONE);
                }

                // Starts true and is cleared by any optional detail that is shown: cost, practice
                // name, languages, greeting, or education and experience. Certifications never
                // clear it, so certifications on their own do not keep the info section visible.
                boolean hasNoDetailInfo = true;
                View infoSectionView;

                // Cost
                if (providerInfo.isCostIsZero()) {
                    View costSectionView = providerDetailsView.findViewById(R.id.provider_details_cost_section);
                    costSectionView.setVisibility(View.GONE);
                    View costDividerView = providerDetailsView.findViewById(R.id.provider_details_cost_divider);
                    costDividerView.setVisibility(View.GONE);
                } else {
                    costTextView.setText(getString(R.string.providerDetails_cost, providerInfo.getMemberCost()));
                    hasNoDetailInfo = false;
                }

                // Practice
                if (providerInfo.getPracticeName() != null && providerInfo.getPracticeName().length() > 0) {
                    hasNoDetailInfo = false;
                }

                // Languages
                if (providerInfo.getLanguages() != null && providerInfo.getLanguages().length > 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    final String delimiter = getString(R.string.format_list_delimiter);
                    Language[] languages = providerInfo.getLanguages();
                    stringBuilder.append(languages[0].getDisplayName());
                    for (int i = 1; i < languages.length; i++) {
                        stringBuilder.append(delimiter).append(" ").append(languages[i].getDisplayName());
                    }
                    languagesTextView.setText(stringBuilder.toString());
                    hasNoDetailInfo = false;
                } else {
                    languagesTextView.setVisibility(View.GONE);
                    View languagesLabelView = providerDetailsView.findViewById(R.id.provider_details_languages_label);
                    languagesLabelView.setVisibility(View.GONE);
                    View languagesDividerView = providerDetailsView.findViewById(R.id.provider_details_languages_divider);
                    languagesDividerView.setVisibility(View.GONE);
                }

                // Text Greeting
                if (providerInfo.getTextGreeting() != null && providerInfo.getTextGreeting().length() > 0) {
                    textGreetingView.setText(providerInfo.getTextGreeting());
                    hasNoDetailInfo = false;
                } else {
                    textGreetingView.setVisibility(View.GONE);
                    View textGreetingDividerView = providerDetailsView.findViewById(R.id.provider_details_text_greeting_divider);
                    textGreetingDividerView.setVisibility(View.GONE);
                }

                // Education and years experience
                if (providerInfo.getEducation() != null) {
                    if (providerInfo.getEducation().getGradYear() != null) {
                        // Show both education and years experience
                        final Date graduationDate = new Date(providerInfo.getEducation().getGradYear());
                        if (providerInfo.getEducation().getSchoolName() != null && providerInfo.getEducation().getSchoolName().length() > 0) {
                            String educationFormat = getString(R.string.providerDetails_details_value_education);
                            // MessageFormat fills the resource pattern's first argument with the
                            // school name and its second with the graduation Date, formatted as
                            // that pattern specifies.
                            educationTextView.setText(MessageFormat.format(educationFormat, providerInfo.getEducation().getSchoolName(), graduationDate));
                        } else {
                            educationTextView.setVisibility(View.GONE);
                            View educationLabelView = providerDetailsView.findViewById(R.id.provider_details_education_label);
                            educationLabelView.setVisibility(View.GONE);
                            View educationDividerView = providerDetailsView.findViewById(R.id.provider_details_education_divider);
                            educationDividerView.setVisibility(View.GONE);
                        }
                        // Experience is a difference of calendar years only: the graduation year
                        // is read in the default zone and subtracted from the current year, so a
                        // graduation ten calendar years back shows 10 whatever the month. This row
                        // is shown even when the school name is missing.
                        String yearsExperienceFormat = getString(R.string.providerDetails_details_value_yearsExperience);
                        Calendar graduationCal = Calendar.getInstance();
                        graduationCal.setTime(graduationDate);
                        int graduationYear = graduationCal.get(Calendar.YEAR);
                        int yearsExperience = Calendar.getInstance().get(Calendar.YEAR) - graduationYear;
                        yearsExperienceTextView.setText(MessageFormat.format(yearsExperienceFormat, yearsExperience));

                        hasNoDetailInfo = false;
                    } else {
                        // Show education only
                        if (providerInfo.getEducation().getSchoolName() != null && providerInfo.getEducation().getSchoolName().length() > 0) {
                            educationTextView.setText(providerInfo.getEducation().getSchoolName());
                            hasNoDetailInfo = false;
                        } else {
                            educationTextView.setVisibility(View.GONE);
                            View educationLabelView = providerDetailsView.findViewById(R.id.provider_details_education_label);
                            educationLabelView.setVisibility(View.GONE);
                            View educationDividerView = providerDetailsView.findViewById(R.id.provider_details_education_divider);
                            educationDividerView.setVisibility(View.GONE);
                        }

                        yearsExperienceTextView.setVisibility(View.GONE);
                        View yearsExperienceLabelView = providerDetailsView.findViewById(R.id.provider_details_yearsExperience_label);
                        yearsExperienceLabelView.setVisibility(View.GONE);
                    }
                } else {
                    educationTextView.setVisibility(View.GONE);
                    View educationLabelView = providerDetailsView.findViewById(R.id.provider_details_education_label);
                    educationLabelView.setVisibility(View.GONE);
                    View educationDividerView = providerDetailsView.findViewById(R.id.provider_details_education_divider);
                    educationDividerView.setVisibility(View.GONE);
                    yearsExperienceTextView.setVisibility(View.GONE);
                    View yearsExperienceLabelView = providerDetailsView.findViewById(R.id.provider_details_yearsExperience_label);
                    yearsExperienceLabelView.setVisibility(View.GONE);
                }

                // Certifications
                if (providerInfo.getBoardCertificates() != null && providerInfo.getBoardCertificates().length > 0) {
                    certificationsSection.setVisibility(View.VISIBLE);
                    certificationsTextView.setText(TextUtils.join(", ", providerInfo.getBoardCertificates()));
                } else {
                    certificationsSection.setVisibility(View.GONE);
                }

                // If we didn't show any of the optional fields, then hide the section header as well.
                if (hasNoDetailInfo) {
                    infoSectionView = providerDetailsView.findViewById(R.id.provider_details_info_section);
                    infoSectionView.setVisibility(View.GONE);
                }

                return providerDetailsView;
            }
        }

        /**
         * Receives a new lookup result from the activity after a date is picked. It replaces
         * providerInfo and refreshes only the appointment parts of the view: the date, the
         * no-availability text and the slot grid.
         */
        @Override
        public void onProviderInfoUpdated(ProviderInfo providerInfo) {
            LogUtil.d(ShowProviderDetailActivity.LOG_TAG, "provider info updated");
            this.providerInfo = providerInfo;

            String[] appointmentTimeSlots = providerInfo.getAvailableAppointmentTimeSlots();
            // The displayed date moves to the first available slot when there is one, and
            // otherwise to the requested appointment date in the response. With neither, the
            // previous appointmentDate is kept. Both values are parsed as ISO date-times.
            if (appointmentTimeSlots != null && appointmentTimeSlots.length > 0) {
                appointmentDate = Calendar.getInstance();
                appointmentDate.setTime(Utils.parseISODateTime(appointmentTimeSlots[0]));
                appointmentDate.setTimeZone(TimeZone.getDefault());
            } else if (providerInfo.getRequestedAppointmentDate() != null) {
                appointmentDate = Calendar.getInstance();
                appointmentDate.setTime(Utils.parseISODateTime(providerInfo.getRequestedAppointmentDate()));
                appointmentDate.setTimeZone(TimeZone.getDefault());
            }

            String[] availableAppointmentTimeSlots = providerInfo.getAvailableAppointmentTimeSlots();
            if (availableAppointmentTimeSlots == null || availableAppointmentTimeSlots.length == 0) {
                noAvailabilityText.setVisibility(View.VISIBLE);
            } else {
                noAvailabilityText.setVisibility(View.GONE);
            }

            String dateText = Utils.formatAppointmentDate(appointmentDate.getTime());
            appointmentTimeSelector.setText(dateText);
            // The existing adapter is given the new raw and formatted slots instead of being
            // replaced, and notifyDataSetChanged makes the grid redraw them.
            appointmentTimeAdapter.updateAppointmentData(availableAppointmentTimeSlots,
                    providerInfo.getFormattedAvailableAppointmentTimeSlots());
            appointmentTimeAdapter.notifyDataSetChanged();
        }

        /**
         * Create and plumb a click listener for the Talk button.
         */
        private final View.OnClickListener talkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Now fire off the Vidyo call
                final Activity activity = getActivity();

                // The activity is checked because a click can arrive after the fragment has been
                // detached, in which case nothing happens.
                if (activity != null) {
                    // On Wi-Fi the visit starts directly. Off Wi-Fi, EngagementUtils decides
                    // whether limited-bandwidth video is allowed. If it is, a two-button dialog
                    // lets the member start anyway with the positive button or back out with the
                    // negative one. If not, a one-button dialog says Wi-Fi is required and no
                    // visit starts.
                    final boolean allowLimitedBandwidthVideo = EngagementUtils.isAllowLimitedBandwidthVideo();

                    final boolean wifiConnected = Utils.isWifiConnected(getActivity());
                    if (!wifiConnected) {
                        if (allowLimitedBandwidthVideo) {
                            final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
                            params.buildTwoButtonDialog(
                                    getString(R.string.provider_details_forceWifiVidyoConnectivity_description),
                                    R.string.provider_details_wifi_connect,
                                    R.string.provider_details_wifi_try_later,
                                    true);
                            params.setPositiveButtonTextStyleId(R.style.TextAppearance_TaldaVo_Nano);
                            params.setNegativeButtonTextStyleId(R.style.TextAppearance_TaldaVo_Nano);

                            CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                                @Override
                                public void onPositiveClick(int id) {
                                    // Start the visit without wifi
                                    startVidyoActivity();
                                }

                                @Override
                                public void onNegativeClick(int id) {
                                    // Do nothing
                                }
                            };
                            CustomAlertDialogFragment.showDialog(getActivity(), "wants_wifi", params, listener);
                        } else {
                            final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
                            params.buildOneButtonDialog(
                                    R.string.provider_details_wifi_required,
                                    R.string.misc_ok,
                                    true);
                            CustomAlertDialogFragment.showDialog(getActivity(), "needs_wifi", params, null);
                        }
                    } else {
                        startVidyoActivity();
                    }
                }
            }
        };

        /**
         * Starts the visit for this fragment's provider. When the member's info asks for the
         * dependents section, the visit waits: a MemberDependentResponderFragment is added, and
         * the activity, as its OnExistingDependentListener, starts the visit with the dependents
         * and finishes. Otherwise the visit intent is started at once and onTalkNowClicked closes
         * the screen.
         */
        private void startVidyoActivity() {
            final MemberAppData memAppData = MemberAppData.getInstance();
            final Member memInfo = memAppData.getMemberInfo();
            if (memInfo.isShowDependentsSection()) {
                // Before firing off Vidyo, query for a list of existing dependents
                final FragmentManager fm = getFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                final MemberDependentResponderFragment responder = MemberDependentResponderFragment.newInstance();
                ft.add(responder, "ExistingDependentResponderFragment");
                ft.commit();
            } else {
                // Initiate Vidyo call right away
                final Intent intent = StartVisitActivity.makeIntent(getActivity(), provider, otherProvidersAvailable);
                startActivity(intent);
                listener.onTalkNowClicked();
            }
        }

        /**
         * Create and plumb a click listener for the Request Appointment item.
         * <p>
         * Launch Request Appointment screen.
         */
        private final View.OnClickListener requestAppointmentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = getActivity();
                // Only AppointmentTimeButton views carry the practice, provider and time the
                // request needs. Other views, and clicks that arrive after detach, are ignored.
                if (activity != null && v instanceof AppointmentTimeButton) {
                    AppointmentTimeButton button = (AppointmentTimeButton) v;

                    // Launch Request Appointment screen
                    final Intent intent =
                            RequestAppointmentActivity.makeIntent(activity, button.getPractice(), button.getProvider(), button.getAppointmentTime());
                    // The request is started from the activity rather than the fragment, so the
                    // result reaches the activity's onActivityResult with
                    // REQUEST_CODE_APPOINTMENT_STATUS unchanged; a fragment-started request would
                    // arrive with a modified request code.
                    activity.startActivityForResult(intent, RequestAppointmentActivity.REQUEST_CODE_APPOINTMENT_STATUS);
                }
            }
        };

        /**
         * Create and plumb a click listener for the Message button.
         * <p>
         * Fire off an event to our owner.
         */
        private final View.OnClickListener messageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The listener is null after detach, so late clicks do nothing. Otherwise the
                // current provider and providerInfo go to the activity; providerInfo may have been
                // replaced by onProviderInfoUpdated.
                if (listener != null) {
                    listener.onMessageClicked(provider, providerInfo);
                }
            }
        };
    }
}

/*
 * Shows a form to request an appointment. A banner gives the date and provider, and below it are a
 * single-choice list of who the appointment is for, a phone field and a reminder spinner. Its
 * inputs come from the argument bundle built by newInstance. Row 0 of the list is always the
 * member, and the rows after it are existing dependents, then ones added in this session via
 * AddDependentActivity. Those session additions and the checked row are saved across recreation.
 * On submit the phone number is checked, and the host activity, as AppointmentRequestListener, is
 * sent the choices. A null patient means the member.
 */
package com.taldavo.android.member.activity.appointments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.dependent.AddDependentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.ReminderOption;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.Constants;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.util.ViewUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragment to add a phone number and submit request to a practice.
 */
public class RequestAppointmentFragment extends TrackingFragment {

  /**
   * Argument and saved-state keys. The first four carry newInstance inputs, and the last two carry
   * per-session list state.
   */
  private static final String KEY_PRACTICE = "Appointments:Practice";
  private static final String KEY_DEPENDENTS = "Appointments:Dependents";
  private static final String KEY_PROVIDER = "Appointments:Provider";
  private static final String KEY_APPOINTMENT_DATES = "Appointments:Dates";

  private static final String KEY_CHECKED_DEPENDENT = "Appointments:CheckedDependent";
  private static final String KEY_RECENTLY_ADDED_DEPENDENTS = "Appointments:RecentlyAddedDependents";

  private Provider provider;
  private Dependents dependents;
  private Calendar appointmentDate;

  /**
   * Dependents added through AddDependentActivity during this screen. The argument Dependents does
   * not hold them, so they are saved separately and appended again after recreation.
   */
  private ArrayList<Dependent> recentlyAddedDependents;
  private DependentsAdapter dependentsAdapter;
  private AppointmentViewHolder holder;

  /**
   * Responsible for returning a new instance of this fragment.
   * @param practice the practice this request appointment will go to
   * @param provider the provider that was chosen for this appointment
   * @param appointmentDate the date this appointment is for
   * @param dependents the set of dependents who might be attending the appointment
   * @return the new fragment.
   */
  public static RequestAppointmentFragment newInstance(Practice practice, Provider provider, Calendar appointmentDate, Dependents dependents) {

    final RequestAppointmentFragment fragment = new RequestAppointmentFragment();
    final Bundle args = new Bundle();

    args.putParcelable(KEY_PRACTICE, practice);
    args.putParcelable(KEY_PROVIDER, provider);
    args.putParcelable(KEY_DEPENDENTS, dependents);
    // Stored as a Serializable Calendar, and it may be null. setupTopBanner and
    // setupReminderSpinner both call methods on it.
    args.putSerializable(KEY_APPOINTMENT_DATES, appointmentDate);

    fragment.setArguments(args);
    return fragment;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.request_appointment, container, false);

    holder = new AppointmentViewHolder(rootView);

    Bundle arguments = getArguments();
    // Kept as a final local rather than a field, because only the submit click listener uses it.
    final Practice practice = getArguments().getParcelable(KEY_PRACTICE);
    provider = arguments.getParcelable(KEY_PROVIDER);
    dependents = arguments.getParcelable(KEY_DEPENDENTS);
    appointmentDate = (Calendar) arguments.getSerializable(KEY_APPOINTMENT_DATES);

    setupTopBanner();

    setUpDependentsLayout(rootView, savedInstanceState);

    // Formats digits as the user types. The same watcher also reformats the prefilled number set
    // just below.
    holder.phoneNumberView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    // Prefilled only on first creation, so text the user edited and the view restored is not
    // overwritten.
    if (savedInstanceState == null) {
      MemberAppData memberAppData = MemberAppData.getInstance();
      holder.phoneNumberView.setText(memberAppData.getMemberInfo().getPhoneNumber());
    }

    holder.submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        final String phoneNumber = holder.phoneNumberView.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
          holder.phoneNumberView.setError(getString(R.string.appointment_error_phone_text));
        } else {

          AppointmentRequestListener listener = getActivityListener();
          if (listener != null) {

            // Row 0 is the member, so a position of 0 leaves patient null, and the listener reads
            // null as the member. Any position above 0 is a dependent from the adapter.
            int selected = holder.dependentsContainer.getCheckedItemPosition();

            Dependent patient = null;
            if (selected > 0) { // not picking me
              patient = dependentsAdapter.getItem(selected);
            }
            // The spinner's current option gives the reminder minutes sent with the request.
            ReminderOption reminderOption = (ReminderOption) holder.reminderSpinner.getSelectedItem();
            listener.sendAppointmentRequest(practice, patient, appointmentDate, provider, phoneNumber, reminderOption.getMinutes());
          } else {
            // Shown when the fragment is detached or its activity does not implement
            // AppointmentRequestListener.
            showErrorDialog(R.string.appointment_error_unknown_text);
          }
        }
      }
    });

    setupReminderSpinner();

    return rootView;
  }

  private void setupTopBanner() {
    Date startTime = appointmentDate.getTime();
    // The first character is upper-cased after formatting, whatever the formatted date text begins
    // with.
    String startingDateLabel = MessageFormat.format(getString(R.string.appointment_details_startDate_banner), startTime);
    // Must start with capital letter
    startingDateLabel = startingDateLabel.substring(0, 1).toUpperCase() + startingDateLabel.substring(1);
    String startingTimeLabel = MessageFormat.format(getString(R.string.appointment_details_startTime), startTime);
    String at = getString(R.string.request_appointment_banner_at);
    String startingDate = startingDateLabel + at + startingTimeLabel;
    final SpannableString styleAt = new SpannableString(startingDate);
    // The span covers just the connector text. For example, a date label of length 10 and a
    // connector of length 4 give the range 10 to 14.
    final int start = startingDateLabel.length();
    final int end = start + at.length();
    final int flags = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
    // Forces the connector to normal weight and style, then shrinks it to 80 percent size, while
    // the date and time keep the view's own style.
    styleAt.setSpan(new StyleSpan(Typeface.NORMAL), start, end, flags);
    // Make "at" text a little bit smaller
    styleAt.setSpan(new RelativeSizeSpan(0.8f), start, end, flags);
    holder.appointmentDateView.setText(styleAt);
    // Produces "full name, specialty title" from the provider.
    holder.providerView.setText(String.format("%s, %s", provider.fullName(), provider.getSpecialty().getTitle()));
  }

  private void setUpDependentsLayout(View container, @Nullable Bundle savedInstanceState) {

    // Reset on every view creation, then refilled from saved state if any exists.
    recentlyAddedDependents = null;
    // Defaults to 0, the member, when there is no saved state.
    int checkedDependentPosition = 0;
    if (savedInstanceState != null) {
      checkedDependentPosition = savedInstanceState.getInt(KEY_CHECKED_DEPENDENT, 0);
      recentlyAddedDependents = savedInstanceState.getParcelableArrayList(KEY_RECENTLY_ADDED_DEPENDENTS);
    }
    boolean hasOthers = false;
    List<Dependent> dependentList = new ArrayList<>();
    // The member is always added first, which keeps the rule that position 0 is the member.
    dependentList.add(dependents.getMember());
    if (!dependents.getExisting().isEmpty()) {
      dependentList.addAll(dependents.getExisting());
      hasOthers = true;
    }

    if (recentlyAddedDependents != null) {
      dependentList.addAll(recentlyAddedDependents);
      hasOthers = true;
    }

    // With any other person in the list, the link text changes to the add-another wording.
    if (hasOthers) {
      holder.addDependentsView.setText(R.string.appointment_request_addAnotherDependent);
    }

    dependentsAdapter = new DependentsAdapter(container.getContext(), dependentList);

    holder.dependentsContainer.setAdapter(dependentsAdapter);
    // Restores the saved checked row, or 0 on first creation.
    holder.dependentsContainer.setItemChecked(checkedDependentPosition, true);
    dependentsAdapter.notifyDataSetChanged();

    // The add link shows only when the Dependents set allows adding.
    ViewUtils.setVisibleOrGone(holder.addDependentsView, dependents.isCanAddDependents());

    // Clicking a row just checks it. The choice is read only when the request is submitted.
    holder.dependentsContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        holder.dependentsContainer.setItemChecked(position, true);
      }
    });

    holder.addDependentsView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The new dependent comes back through onActivityResult under CHOOSE_WHO_REQUEST.
        Intent intent = AddDependentActivity.makeIntent(getActivity(), true);
        startActivityForResult(intent, Constants.CHOOSE_WHO_REQUEST);
      }
    });
  }

  private void setupReminderSpinner() {
    List<ReminderOption> reminderOptions = MemberAppData.getInstance().getInstallationConfiguration().getReminderOptions();
    long appointmentTime = appointmentDate.getTimeInMillis();
    long diff = appointmentTime - System.currentTimeMillis();
    // Integer division truncates toward zero. For example, an appointment 90 minutes 30 seconds
    // away gives 90, so a 60-minute option is kept, a 120-minute option is dropped, and a 0-minute
    // option is always kept.
    long diffInMinutes = diff / DateUtils.MINUTE_IN_MILLIS;
    List<ReminderOption> filteredOptions = new ArrayList<>();
    int defaultPosition = -1;
    for (ReminderOption reminderOption : reminderOptions) {
      int minutes = reminderOption.getMinutes();
      if (minutes <= diffInMinutes || 0 == minutes) {
        // The one-day default is found by comparing each label with the localized one_day string.
        // Its index is taken before the add, so it points at this option.
        if (reminderOption.getLabel().equals(getString(R.string.one_day))) {
          // Select one day by default
          defaultPosition = filteredOptions.size();
        }
        filteredOptions.add(reminderOption);
      }
    }
    ReminderSpinnerAdapter reminderAdapter = new ReminderSpinnerAdapter(getActivity(), filteredOptions);
    holder.reminderSpinner.setAdapter(reminderAdapter);
    // Falls back to the last kept option when no one-day option passed the filter.
    if (defaultPosition >= 0) {
      holder.reminderSpinner.setSelection(defaultPosition);
    } else {
      holder.reminderSpinner.setSelection(filteredOptions.size() - 1);
    }

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelableArrayList(KEY_RECENTLY_ADDED_DEPENDENTS, recentlyAddedDependents);
    // Saves which row is checked, so setUpDependentsLayout can check it again after recreation.
    outState.putInt(KEY_CHECKED_DEPENDENT, holder.dependentsContainer.getCheckedItemPosition());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful return from the add-dependent screen is handled. Other request codes and
    // cancellations are ignored.
    if (requestCode == Constants.CHOOSE_WHO_REQUEST && resultCode == Activity.RESULT_OK) {
      Dependent newDependent = data.getParcelableExtra("dependent");
      if (newDependent != null) {
        // ArrayAdapter.add appends to the list given to its constructor. The new person becomes
        // the last row and is checked.
        dependentsAdapter.add(newDependent);
        holder.dependentsContainer.setItemChecked(dependentsAdapter.getCount() - 1, true);
        dependentsAdapter.notifyDataSetChanged();
        // The list is created lazily on the first addition, so it stays null until someone is
        // added.
        if (recentlyAddedDependents == null) {
          recentlyAddedDependents = new ArrayList<>();
        }
        recentlyAddedDependents.add(newDependent);
        // After any addition there are others in the list, so the link switches to the add-another
        // wording.
        holder.addDependentsView.setText(R.string.appointment_request_addAnotherDependent);
      }
    }
  }

  /**
   * Shows a one-button OK dialog with the given message resource, under a fixed dialog tag.
   */
  private void showErrorDialog(int message) {
    CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
    params.buildOneButtonDialog(message, R.string.misc_ok, true);
    CustomAlertDialogFragment.showDialog(getActivity(), "appointment_time_error", params, null);
  }

  private AppointmentRequestListener getActivityListener() {
    FragmentActivity activity = getActivity();
    // Returns null when the fragment is detached or the host activity does not implement the
    // listener, and callers check for this.
    return null != activity && activity instanceof AppointmentRequestListener ? (AppointmentRequestListener) activity : null;
  }

  /**
   * Implemented by the container Activity to receive the user selection of a member and date/time.
   */
  public interface AppointmentRequestListener {

    /**
     * Event generated when a request appointment has been triggered.
     * @param practice the practice we're requesting the appointment with
     * @param patient the patient to whom the appointment applies (might be the member)
     * @param date the date/time that is being requested
     * @param provider the provider the appointment is with
     * @param phoneNumber the phone number to use in reaching the member
     * @param minutesBeforeReminder the minutes before reminder for this appointment
     */
    void sendAppointmentRequest(Practice practice, @Nullable Dependent patient, Calendar date, Provider provider, String phoneNumber,
        int minutesBeforeReminder);
  }

  /**
   * Renders the people list. Row 0 is the member, and other rows are dependents with an optional
   * date of birth.
   */
  private static class DependentsAdapter extends ArrayAdapter<Dependent> {

    public DependentsAdapter(Context context, List<Dependent> data) {
      super(context, R.layout.dependents_menu_item, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      View itemView = convertView;
      ViewHolder holder;
      // Recycled rows reuse the ViewHolder stored in their tag, so views are looked up only once
      // per inflated row.
      if (convertView == null) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemView = vi.inflate(R.layout.choose_who_menu_item, parent, false);
        holder = new ViewHolder(itemView);
        itemView.setTag(holder);
      } else {
        holder = (ViewHolder) itemView.getTag();
      }

      final Dependent dependent = getItem(position);

      // An entry with a null id is drawn as an add-dependent prompt without a check mark. At
      // position 1 it uses the add-dependent text, and further down the add-another text.
      if (position == 1 && dependent.getId() == null) {
        holder.check.setVisibility(View.GONE);
        holder.name.setText(R.string.choose_who_add_dependent);
        holder.dateOfBirth.setText(""); // so the name vertically centered
      } else if (position > 1 && dependent.getId() == null) {
        holder.check.setVisibility(View.GONE);
        holder.name.setText(R.string.choose_who_add_another);
        holder.dateOfBirth.setText(""); // so the name vertically centered
      } else {
        // real dependent
        holder.check.setVisibility(View.VISIBLE);
        // Row 0 shows the "me" label instead of the member's name.
        if (position == 0) {
          holder.name.setText(R.string.choose_who_me);
        } else {
          MemberAppData memberAppData = MemberAppData.getInstance();
          // Whether a middle initial appears in the name depends on the installation
          // configuration.
          holder.name.setText(dependent.getFullName(memberAppData.getInstallationConfiguration().isShowMiddleInitialOnEnrollment()));
        }

        RelativeLayout.LayoutParams namelp = (RelativeLayout.LayoutParams) holder.name.getLayoutParams();

        // The date-of-birth line must be GONE rather than just empty, so the name can recenter.
        // Row 0 and dependents without a date of birth hide it.
        if (position != 0 && dependent.getDob() != null) {
          // textView's VISIBILITY need to be set to "GONE" (not just setting the text to empty) to allow layout adjustment when Dependent
          // without DOB
          Date dobDate = Utils.convertDateString(dependent.getDob());
          String date = DateFormat.getDateFormat(holder.check.getContext()).format(dobDate);
          String dob = holder.check.getContext().getString(R.string.choose_who_dob, date);
          holder.dateOfBirth.setText(dob);
          holder.dateOfBirth.setVisibility(View.VISIBLE);
          // Passing 0 removes the vertical-centering rule, so the name sits above the
          // date-of-birth line.
          namelp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        } else {
          holder.dateOfBirth.setVisibility(View.GONE);
          // With the date-of-birth line gone, the name is centered vertically in the row.
          namelp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        }
      }

      return itemView;

    }

    /**
     * Holder to optimize performance of ListView.
     */
    private class ViewHolder {
      /**
       * The check mark and two text views of one row, looked up once per inflated row.
       */
      final View check;
      final TextView name;
      final TextView dateOfBirth;

      public ViewHolder(View base) {
        check = base.findViewById(R.id.choose_who_name_check);
        name = (TextView) base.findViewById(R.id.choose_who_name_text);
        dateOfBirth = (TextView) base.findViewById(R.id.choose_who_dob_text);
      }
    }
  }

  /**
   * Caches the form's views once in onCreateView, so the setup helpers and listeners share them
   * without repeated lookups.
   */
  private static class AppointmentViewHolder {
    final TextView appointmentDateView;
    final TextView providerView;
    final ListView dependentsContainer;
    final TextView addDependentsView;
    final EditText phoneNumberView;
    final View submitButton;
    final Spinner reminderSpinner;

    public AppointmentViewHolder(View base) {
      appointmentDateView = (TextView) base.findViewById(R.id.request_appointment_date);
      providerView = (TextView) base.findViewById(R.id.request_appointment_provider);
      dependentsContainer = (ListView) base.findViewById(R.id.request_appointment_dependentsView);
      addDependentsView = (TextView) base.findViewById(R.id.request_appointment_addDependent);
      phoneNumberView = (EditText) base.findViewById(R.id.request_appointment_phone_number);
      submitButton = base.findViewById(R.id.request_appointment_submit);
      reminderSpinner = (Spinner) base.findViewById(R.id.request_appointment_reminder_spinner);
    }
  }

  /**
   * Shows each ReminderOption by its label, both in the closed spinner and in its dropdown.
   */
  private static class ReminderSpinnerAdapter extends ArrayAdapter<ReminderOption> {

    public ReminderSpinnerAdapter(Context context, List<ReminderOption> reminderOptions) {
      super(context, android.R.layout.simple_spinner_dropdown_item, reminderOptions);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      // The platform dropdown layout supplies the text1 view, and only its text is replaced here.
      View dropDownView = super.getDropDownView(position, convertView, parent);
      TextView textView = (TextView) dropDownView.findViewById(android.R.id.text1);
      bindPositionToView(position, textView);
      return dropDownView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        // The closed spinner uses request_appointment_reminder, whose root is cast directly to a
        // TextView.
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.request_appointment_reminder, parent, false);
      }
      TextView textView = (TextView) convertView;
      bindPositionToView(position, textView);
      return convertView;
    }

    private void bindPositionToView(int position, TextView textView) {
      ReminderOption reminderOption = getItem(position);
      // Both views show the option's label, and its minutes are read only when the request is
      // submitted.
      textView.setText(reminderOption.getLabel());
    }
  }
}

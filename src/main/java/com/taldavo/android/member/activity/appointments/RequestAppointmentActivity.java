/*
 * Runs the appointment request flow, using the practice, provider and optional date passed in the
 * intent. On first creation it needs the member's dependents for the form. It either adds a
 * headless MemberDependentResponderFragment to fetch them, or builds a member-only set itself. In
 * both cases it then adds RequestAppointmentFragment. When that form submits, a headless
 * RequestAppointmentResponderFragment sends the request. When the request completes, the form is
 * replaced by AppointmentConfirmedFragment and RESULT_CODE_APPOINTMENT_CONFIRMED is set for the
 * caller. The three fields read in onCreate are shared by every later fragment factory call.
 */
package com.taldavo.android.member.activity.appointments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.WindowManager;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;
import com.taldavo.android.member.fragment.RequestAppointmentResponderFragment;
import com.taldavo.android.member.util.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Responsible for hosting Request Appointment Fragment and the AppointmentConfirmedFragment.
 */
public class RequestAppointmentActivity extends BaseApplicationFragmentActivity implements
    RequestAppointmentFragment.AppointmentRequestListener, MemberDependentResponderFragment.OnExistingDependentListener,
    RequestAppointmentResponderFragment.OnRequestAppointmentListener {
  protected static final String LOG_TAG = RequestAppointmentActivity.class.getName();
  public static final int REQUEST_CODE_APPOINTMENT_STATUS = 100;
  private static final String PRACTICE = "practice";
  private static final String PROVIDER = "provider";
  private static final String APPOINTMENT_DATE = "appointmentDate";

  // Second return code is not a part of standard ones
  // so need to define our own
  public static final int RESULT_CODE_APPOINTMENT_CONFIRMED = Activity.RESULT_FIRST_USER + 4;

  /**
   * Read once from the intent in onCreate and passed unchanged to each RequestAppointmentFragment
   * this activity creates.
   */
  private Practice practice;
  private Provider provider;
  private Calendar appointmentDate;

  /**
   * Generates an intent to lunch the appointments request flow.
   * @param context is the context
   * @param provider is the professional request object
   * @return the resulting intent
   */
  public static Intent makeIntent(Context context, Practice practice, Provider provider, @Nullable Calendar appointmentDate) {
    Intent data = new Intent(context, RequestAppointmentActivity.class);
    data.putExtra(PRACTICE, practice);
    data.putExtra(PROVIDER, provider);
    if (appointmentDate != null) {
      // The date travels as an ISO string in the default time zone, and onCreate parses it back. A
      // null date simply leaves the extra out.
      data.putExtra(APPOINTMENT_DATE, Utils.formatISODateTime(appointmentDate.getTime(), TimeZone.getDefault()));
    }
    return data;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The keyboard stays hidden when the screen opens, even though the form has a phone field.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(false);
    }

    final Intent data = getIntent();
    practice = data.getParcelableExtra(PRACTICE);
    provider = data.getParcelableExtra(PROVIDER);
    String date = data.getStringExtra(APPOINTMENT_DATE);
    // A missing, blank or unparseable date leaves appointmentDate null.
    if (!Utils.isBlank(date)) {
      Date theDate = Utils.parseISODateTime(date);
      if (theDate != null) {
        appointmentDate = Calendar.getInstance();
        appointmentDate.setTime(theDate);
        // Setting the zone after setTime keeps the same instant and only changes how its fields
        // are read.
        appointmentDate.setTimeZone(TimeZone.getDefault());
      }
    }

    MemberAppData appData = MemberAppData.getInstance();
    Member memberInfo = appData.getMemberInfo();
    // Fragments are added only on first creation. After recreation the fragment manager restores
    // them, so adding them again would stack duplicates.
    if (savedInstanceState == null) {
      if (memberInfo.isShowDependentsSection()) {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        MemberDependentResponderFragment fragment = MemberDependentResponderFragment.newInstance();
        // Added without a container view, so it has no UI. The dependents it fetches come back
        // through onExistingDependentsRetrieved.
        ft.add(fragment, "ExistingDependentResponderFragment");
        ft.commit();
      } else {
        // Without a dependents section the list holds only the member, and adding dependents is
        // switched off. The form then hides its add-dependent link.
        Dependents memberOnly = new Dependents();
        memberOnly.setCanAddDependents(false);
        Dependent member = new Dependent(memberInfo);
        memberOnly.setMember(member);

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = RequestAppointmentFragment.newInstance(practice, provider, appointmentDate, memberOnly);
        ft.add(android.R.id.content, fragment);
        ft.commit();
      }
    }

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A result code of 1 from the started activity closes this one
    if (resultCode == Activity.RESULT_FIRST_USER) {
      finish();
    }
  }

  @Override
  public void onExistingDependentsRetrieved(Dependents dependents) {
    // Runs once the headless fragment delivers the member's dependents, and builds the form with
    // them and the intent data.
    final FragmentManager fm = getSupportFragmentManager();
    final FragmentTransaction ft = fm.beginTransaction();
    Fragment fragment = RequestAppointmentFragment.newInstance(practice, provider, appointmentDate, dependents);
    ft.add(android.R.id.content, fragment);
    ft.commit();
  }

  @Override
  public void sendAppointmentRequest(Practice practice, Dependent dependent, Calendar date, Provider provider, String mobilePhone,
      int minutesBeforeReminder) {

    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();

    RequestAppointmentResponderFragment respFragment = RequestAppointmentResponderFragment.newInstance(practice, provider,
        dependent, mobilePhone, date, minutesBeforeReminder);
    // Tagged but given no container, so it only performs the request. It reports back through
    // onAppointmentRequestComplete.
    ft.add(respFragment, RequestAppointmentResponderFragment.TAG);
    ft.commit();
  }

  @Override
  public void onAppointmentRequestComplete() {
    AppointmentConfirmedFragment confirmedFragment = AppointmentConfirmedFragment.newInstance();
    final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // A replace rather than an add, so the request form is removed from the content area.
    ft.replace(android.R.id.content, confirmedFragment);
    ft.commit();
    // The caller sees this code instead of RESULT_OK and can tell that the appointment was
    // confirmed.
    setResult(RESULT_CODE_APPOINTMENT_CONFIRMED);
  }

}

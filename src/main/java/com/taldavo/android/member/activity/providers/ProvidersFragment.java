/*
 * Shows the providers of one practice on two tabs, switched in place by showing and hiding views.
 * The available tab is a child ProvidersAvailableListFragment, swapped for a
 * MatchmakerIntroFragment when nobody is free but on-demand specialties exist; the schedule tab is
 * a ListView of scheduled providers under a date label. The host activity implements
 * OnProviderListInteractionListener: tab changes, the refresh button and the date picker ask it to
 * reload, and it pushes results back through updatePracticeProviders or clear. Each of these ends
 * in updateViews, which derives every visibility from scheduleTabSelected and the current
 * PracticeProviders.
 */
package com.taldavo.android.member.activity.providers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.util.ViewUtils;

import java.util.Calendar;

/**
 * The providers of the chosen practice on two tabs: those available now (with the first available
 * rows, or the matchmaker intro when nobody is free) and those with appointments on a date.
 */
public class ProvidersFragment extends Fragment {

    /**
     * Bundle key under which the selected tab survives recreation.
     */
    private static final String SCHEDULE_TAB_SELECTED = "scheduleTabSelected";
    /**
     * Tag given to the child list fragment when it is added; getAvailableListFragment finds it
     * again by this tag, so both must stay the same.
     */
    private static final String AVAILABLE_LIST_TAG = "ProvidersAvailableListFragment";
    /**
     * Tag for the date picker dialog shown on the fragment's own FragmentManager.
     */
    private static final String DATE_PICKER_TAG = "providersDatePickerDialog";

    /**
     * Implemented by the host activity.
     */
    public interface OnProviderListInteractionListener {
        /** Loads the providers again, for a search text and/or an appointment date (both may be null). */
        void refreshProviderList(String searchText, Calendar appointmentDate);

        /** @return the appointment date the lists are for, or null */
        Calendar getAppointmentDate();

        /**
         * Called from selectTab only when the tab really changes, with true for the schedule tab.
         */
        void trackScheduleTabSelection(boolean isOnScheduleTab);

        /**
         * Rows of the schedule list always pass true, the listener's appointment date and true;
         * SearchedProviderListFragment passes its saved tab flag for the booleans and a date only
         * on the schedule tab.
         */
        void showProviderDetails(Provider provider, boolean includeAvailability, Calendar appointmentDate,
                                 boolean showAppointmentDateDropdown);

        /** Shows the default details without clearing the selection. */
        void clearProviderDetails();
    }

    /**
     * Null before the first updatePracticeProviders and again after clear; every getter below
     * checks for null before reading it.
     */
    private PracticeProviders practiceProviders;
    /**
     * False, the available tab, unless restored in onCreate; written only by selectTab.
     */
    private boolean scheduleTabSelected;

    private View availableTab;
    private View scheduleTab;
    private TextView scheduleDate;
    private View availableList;
    private View matchmakerIntro;
    private ListView scheduleList;
    /**
     * Reuses the available list's adapter class; created empty in onCreateView, so
     * updatePracticeProviders and clear need the view to exist first.
     */
    private ProvidersAvailableListFragment.PracticeProvidersAdapter scheduleAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called and the search item does not
        // appear.
        setHasOptionsMenu(true);
        // Restored in onCreate, before onCreateView runs, so the first updateViews already shows
        // the saved tab.
        if (savedInstanceState != null) {
            scheduleTabSelected = savedInstanceState.getBoolean(SCHEDULE_TAB_SELECTED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.providers_fragment, container, false);
        availableTab = view.findViewById(R.id.providers_tab_available);
        scheduleTab = view.findViewById(R.id.providers_tab_schedule);
        scheduleDate = (TextView) view.findViewById(R.id.providers_schedule_date);
        availableList = view.findViewById(R.id.providers_available_list);
        matchmakerIntro = view.findViewById(R.id.providers_matchmaker_intro);
        scheduleList = (ListView) view.findViewById(R.id.providers_schedule_list);

        availableTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(false);
            }
        });
        scheduleTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(true);
            }
        });
        view.findViewById(R.id.providers_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The available tab refreshes with a null date; the schedule tab keeps the date it
                // is showing.
                getListener().refreshProviderList(null,
                        scheduleTabSelected ? getListener().getAppointmentDate() : null);
            }
        });
        scheduleDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        // Starts with null data, so the schedule list is empty until updatePracticeProviders.
        scheduleAdapter = new ProvidersAvailableListFragment.PracticeProvidersAdapter(getActivity(), null);
        scheduleList.setAdapter(scheduleAdapter);
        scheduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Checking the row lets getSelectedItemPosition report it on this tab.
                scheduleList.setItemChecked(position, true);
                getListener().showProviderDetails((Provider) scheduleAdapter.getItem(position), true,
                        getListener().getAppointmentDate(), true);
            }
        });

        // On recreation the child fragment manager restores both child fragments itself, so adding
        // them again would put a second copy into each container.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.providers_available_list, new ProvidersAvailableListFragment(), AVAILABLE_LIST_TAG)
                    .add(R.id.providers_matchmaker_intro, new MatchmakerIntroFragment())
                    .commit();
        }
        // Sets the tab and list visibility from the possibly restored scheduleTabSelected.
        updateViews();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate.
        outState.putBoolean(SCHEDULE_TAB_SELECTED, scheduleTabSelected);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.providers_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search result reaches the activity, not this fragment.
        if (item.getItemId() == R.id.providers_search) {
            // the search dialog sends ACTION_SEARCH back to the activity
            getActivity().onSearchRequested();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the providers of a practice.
     */
    public void updatePracticeProviders(PracticeProviders practiceProviders) {
        // Must not be null: its scheduled providers are read two lines below; use clear to empty
        // the lists.
        this.practiceProviders = practiceProviders;
        getAvailableListFragment().setPracticeProviders(practiceProviders);
        // Only the schedule list is filled here; the available list gets the whole object through
        // its fragment.
        scheduleAdapter.setData(null, practiceProviders.getScheduledProviders());
        // Needed because the matchmaker choice depends on the new available providers.
        updateViews();
    }

    /**
     * Empties both lists.
     */
    public void clear() {
        // Nulling this makes the matchmaker check false, so the available tab shows the empty
        // list.
        practiceProviders = null;
        getAvailableListFragment().setPracticeProviders(null);
        scheduleAdapter.setData(null, null);
        updateViews();
    }

    public boolean isScheduleTabSelected() {
        return scheduleTabSelected;
    }

    /**
     * @return true if the available tab shows the providers of this practice
     */
    public boolean isAvailableTabSelected(Practice practice) {
        // Compares the practice by reference, so an equal but different Practice object gives
        // false.
        return !scheduleTabSelected && practiceProviders != null && practiceProviders.getPractice() == practice;
    }

    /**
     * A null array and an empty one both count as none found.
     */
    public boolean isFoundAvailableProviders() {
        return practiceProviders != null && practiceProviders.getAvailableProviders() != null
                && practiceProviders.getAvailableProviders().length > 0;
    }

    public boolean hasScheduledProvidersAvailable() {
        return practiceProviders != null && practiceProviders.getScheduledProviders() != null
                && practiceProviders.getScheduledProviders().length > 0;
    }

    /**
     * @return the position of the selected row on the current tab
     */
    public int getSelectedItemPosition() {
        // On the schedule tab this is the ListView's checked position, ListView.INVALID_POSITION
        // when no row is checked.
        return scheduleTabSelected ? scheduleList.getCheckedItemPosition()
                : getAvailableListFragment().getSelectedItemPosition();
    }

    /**
     * @return true if the member could be seen by someone else than the chosen provider: another
     * available provider or a first available specialty
     */
    public boolean isOtherProvidersAvailable() {
        // For example 1 available provider and 0 specialties gives false, 2 providers give true,
        // and 0 providers with 1 specialty also give true.
        return practiceProviders != null && (practiceProviders.getOnDemandSpecialtiesCount() > 0
                || (practiceProviders.getAvailableProviders() != null
                && practiceProviders.getAvailableProviders().length > 1));
    }

    public void clearCurrentSelection() {
        // clearChoices does not redraw the rows, so requestLayout refreshes their checked look.
        scheduleList.clearChoices();
        scheduleList.requestLayout();
        getAvailableListFragment().clearSelection();
    }

    private OnProviderListInteractionListener getListener() {
        // Assumes the host activity implements the interface; any other host makes this cast throw
        // ClassCastException.
        return (OnProviderListInteractionListener) getActivity();
    }

    private ProvidersAvailableListFragment getAvailableListFragment() {
        // Null until the child transaction from onCreateView has run, since commit is
        // asynchronous.
        return (ProvidersAvailableListFragment) getChildFragmentManager().findFragmentByTag(AVAILABLE_LIST_TAG);
    }

    private void selectTab(boolean schedule) {
        // Tapping the tab already selected does nothing: no tracking and no reload.
        if (schedule != scheduleTabSelected) {
            scheduleTabSelected = schedule;
            getListener().trackScheduleTabSelection(schedule);
            // Views switch at once, before the reload the listener starts.
            updateViews();
            // the server answers the scheduling context with the providers for the date
            getListener().refreshProviderList(null, schedule ? getListener().getAppointmentDate() : null);
        }
    }

    private void updateViews() {
        // For example, on the available tab with no available providers and 2 on-demand
        // specialties this is true; with a null practiceProviders it is false whatever the tab.
        boolean matchmaker = !scheduleTabSelected && !isFoundAvailableProviders() && practiceProviders != null
                && practiceProviders.getOnDemandSpecialtiesCount() > 0;
        // the selected tab is shown disabled
        availableTab.setEnabled(scheduleTabSelected);
        scheduleTab.setEnabled(!scheduleTabSelected);
        // Of the three content views exactly one is visible: the available list, the matchmaker
        // intro or the schedule list.
        ViewUtils.setVisibleOrGone(availableList, !scheduleTabSelected && !matchmaker);
        ViewUtils.setVisibleOrGone(matchmakerIntro, matchmaker);
        ViewUtils.setVisibleOrGone(scheduleList, scheduleTabSelected);
        // INVISIBLE rather than GONE keeps the label's space on the available tab.
        scheduleDate.setVisibility(scheduleTabSelected ? View.VISIBLE : View.INVISIBLE);
        if (scheduleTabSelected) {
            Calendar date = getListener().getAppointmentDate();
            // With no appointment date the label shows today.
            scheduleDate.setText(Utils.formatAppointmentDate((date != null ? date : Calendar.getInstance()).getTime()));
        }
    }

    private void showDatePicker() {
        Calendar initialDate = getListener().getAppointmentDate();
        DatePickerDialogFragment datePicker = DatePickerDialogFragment.newInstance();
        // The picker gets a clone, so changes it makes to its date leave the listener's Calendar
        // as it was.
        datePicker.setInitialDate(initialDate != null ? (Calendar) initialDate.clone() : Calendar.getInstance());
        // Dates before today cannot be picked.
        datePicker.setAllowPastDates(false);
        datePicker.setListener(new DatePickerDialogFragment.DatePickerDialogFragmentListener() {
            @Override
            public void onDateSet(DatePicker view, Calendar date) {
                // The picked date goes only to the listener's reload; this fragment does not store
                // it.
                getListener().refreshProviderList(null, date);
            }

            @Override
            public void onDateChanged(Calendar date) {
                // only the date set counts
            }
        });
        // Shown on the fragment's own FragmentManager, not the child manager that holds the list
        // fragments.
        datePicker.show(getFragmentManager(), DATE_PICKER_TAG);
    }
}

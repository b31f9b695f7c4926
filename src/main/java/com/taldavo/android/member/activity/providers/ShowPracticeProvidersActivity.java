/*
 * Runs the member's practice → provider → provider-details flow by adding headless responder
 * fragments (added by tag, with no view) and reacting in the listener methods this activity
 * implements. Each step shows or hides the practice list, provider list and search-result list,
 * and fills the details pane when the layout has one. With no practice, init requests practices
 * and onPracticesUpdated either shows them or, for exactly one, requests account info.
 * onAccountInfoRetrieved then starts the provider request, whose result arrives in
 * onPracticeProvidersUpdated. Selecting a provider starts a provider-info request that leads to
 * details, and the matchmaker path goes through a dependents request to StartVisitActivity. Fields
 * such as practice, provider, appointmentDate, state and showingSearchResults carry state between
 * these callbacks.
 */
package com.taldavo.android.member.activity.providers;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.appointments.RequestAppointmentActivity;
import com.taldavo.android.member.activity.dependent.MyDependentsActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.menudrawer.AbsMenuDrawerActivity;
import com.taldavo.android.member.activity.menudrawer.AbsSimpleTextMenuDrawerItem;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.practices.Practices;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.PracticeProvidersResponderFragment;
import com.taldavo.android.member.fragment.PracticesResponderFragment;
import com.taldavo.android.member.fragment.ProviderInfoResponderFragment;
import com.taldavo.android.member.fragment.ShareDependentResponderFragment;
import com.taldavo.android.member.tracking.EventTracker;
import com.taldavo.android.member.util.Constants;
import com.taldavo.android.member.util.CustomIndeterminate;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * <p> Shows a list of the practices that this member belongs to and offers the ability to peruse the list of
 * providers within those practices to select a provider and start a visit. If only one practice is found,
 * the practice list will not be shown first.
 * </p>
 * <br>
 * <p>
 * This list is shown within an {@code Activity} container for handsets and a larger-screen {@code Fragment}-based UI
 * container for tablets.
 * </p>
 */
public class ShowPracticeProvidersActivity extends AbsMenuDrawerActivity
        implements PracticesResponderFragment.OnPracticesUpdatedListener,
        PracticeProvidersResponderFragment.OnPracticeProvidersUpdatedListener,
        ProviderInfoResponderFragment.OnProviderInfoUpdatedListener, OnProviderInfoButtonClickedListener,
        MemberDependentResponderFragment.OnExistingDependentListener,
        GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener,
        MatchmakerIntroFragment.MatchmakerStarterListener,
        ProvidersFragment.OnProviderListInteractionListener,
        ProvidersAvailableListFragment.PracticeProvidersAdapter.OnFirstAvailableSpecialtyListener,
        ShareDependentResponderFragment.OnShareDependentListener {

    /**
     * TAG for logging.
     */
    protected static final String LOG_TAG = ShowPracticeProvidersActivity.class.getName();

    /**
     * Bundle key under which showNoDetails passes the chosen layout resource to
     * DefaultProviderDetailsFragment, which also writes it to its saved state so the same layout
     * comes back after recreation.
     */
    private static final String DEFAULT_LAYOUT_ID = "defaultLayoutID";

    /**
     * Key for the selected Practice, both as an intent extra (makeIntent, onCreate, handleIntent)
     * and in the saved instance state, where the restored value replaces the one read from the
     * intent.
     */
    static final String PRACTICE = "practice";

    static final String SHOWING_SEARCH_RESULTS = "showingSearchResults";
    /**
     * Responder tags let a later transaction find the previous responder of a kind and remove it
     * before adding a new one under the same tag, keeping one live request of each kind.
     */
    static final String PRACTICES_RESPONDER_TAG = "PracticesResponder";
    static final String PRACTICE_PROVIDERS_RESPONDER_TAG = "PracticeProvidersResponder";
    static final String PROVIDER_INFO_RESPONDER_TAG = "ProviderInfoResponder";
    static final String ACCOUNT_INFO_RESPONDER_TAG = "accountInfoResponder";
    static final String IN_SCHEDULING_CONTEXT = "inSchedulingContext";
    static final String SHARE_DEPENDENT_REQUEST = "shareDependentRequest";
    public static final String SHARE_DEPENDENT_RESPONDER_TAG = "ShareDependentResponderFragment";

    /**
     * True when the inflated layout contains an R.id.details container; decides whether provider
     * details open in that pane or in a separate activity, and whether showNoDetails installs a
     * default details fragment.
     */
    boolean dualPane;
    /**
     * Set only when provider info is placed in the details pane; handleProviderListTimeout arms
     * the timeout only while it is true, and showNoDetails resets it.
     */
    boolean showingDetails;
    boolean showingMatchmakerIntro;
    /**
     * True while the searched-providers list replaces the normal list; the back key and
     * onResumeFragments read it to decide which list to show and whether the menu drawer is
     * enabled.
     */
    boolean showingSearchResults;
    /**
     * Mirrors the schedule-tab selection reported through trackScheduleTabSelection; it is sent
     * with each provider request and picks scheduled rather than searched providers from a search
     * result.
     */
    boolean inSchedulingContext;
    /**
     * Specialty for the first-available path; when provider is null and this is set,
     * onExistingDependentsRetrieved starts the visit by specialty instead of by provider.
     */
    OnDemandSpecialty onDemandSpecialty;
    /**
     * Shared appointment date, set by list refreshes, provider selection and dates found in server
     * responses, then handed to detail screens and reused for the refresh after a confirmed
     * appointment.
     */
    Calendar appointmentDate;
    Practice practice;
    Provider provider;
    ProviderInfo providerInfo;  // Comes from Responder
    /**
     * state and languageKey hold the values the current lists were loaded with; onResumeFragments
     * compares them with MemberAppData to decide whether to reload.
     */
    String state;
    String languageKey;
    MyDependentsActivity.MyDependentsFragment.DependentsAdapter dependentsAdapter;

    /**
     * Created by handleProviderListTimeout; onPause removes the pending runnable so the details
     * timeout does not fire while the activity is paused.
     */
    Handler timeoutHandler;
    /**
     * False while the menu drawer is open; title changes are then stored in lastTitle instead of
     * applied.
     */
    private boolean bOkToSetTitle = true;
    // keeps track of the last activities result params
    private int lastRequestCode;
    /**
     * Both codes are set in onActivityResult and consumed and reset to zero in onPostResume, so
     * each result triggers at most one refresh.
     */
    private int lastResultCode;

    /**
     * timers
     */
    static final Integer DEFAULT_PROVIDER_TIMEOUT = 10000;

    // handles provider timeouts
    private final Runnable providerListRunnable = new Runnable() {

        // Posted by handleProviderListTimeout; when it runs, showNoDetails() clears both list
        // selections and, in dual pane, swaps the details for a default fragment.
        @Override
        public void run() {
            LogUtil.d(LOG_TAG, "Provider List Timeout has been reached: Clearing Details");
            showNoDetails();
        }

    };

    // keeps track of whether the appointment date dropdown is shown
    boolean showAppointmentDateDropdown;

    // menu drawer item of this activity
    private AbsSimpleTextMenuDrawerItem myDrawerItem = null;
    /**
     * Read once in onCreate; its multi-parent-dependents flag gates the dependent-linking
     * notification after practice and provider updates.
     */
    private InstallationConfiguration installationConfig;

    /**
     * Standard way to create an intent to show this activity
     *
     * @param context         Intent context
     * @param selectedPractice selected practices, or null if none
     * @return the intent constructed
     */
    public static Intent makeIntent(final Context context, final Practice selectedPractice) {
        // A null practice makes init start from the practice list; a non-null one skips it and
        // begins with the account-info request that leads to that practice's providers.
        Intent intent = new Intent(context, ShowPracticeProvidersActivity.class);
        intent.putExtra(PRACTICE, selectedPractice);
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "on create called");

        isReauthenticationRequired = true;

        // retrieve previous configuration parameters if any
        practice = getIntent().getParcelableExtra(PRACTICE);
        // Captures state and language now so onResumeFragments can tell whether either changed
        // while the activity was in the background.
        MemberAppData memberAppData = MemberAppData.getInstance();
        installationConfig = memberAppData.getInstallationConfiguration();
        state = memberAppData.getStateCode();
        languageKey = memberAppData.getLanguageKey(true);

        setContentView(R.layout.show_providers);

        // set the title explicitly
        setTitle(R.string.practice_providers_title);

        // dual pane details
        View providerInfoFrame = findViewById(R.id.details);
        // The details container exists only in the large-screen layout, so its presence is the
        // dual-pane test.
        dualPane = providerInfoFrame != null;

        // init if necessary
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the fragments, so init is only run on
            // first creation, avoiding a second set of requests.
            init();

            // register to receive member updates
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment memberUpdatesResponder = new MemberUpdatesPollingResponderFragment();
            // Added without a container; nothing in this class removes it, so member updates keep
            // being polled alongside the other responders.
            ft.add(memberUpdatesResponder, "memberUpdatesPollingResponder");
            ft.commit();
        } else {
            // recreating, clean up old retained fragments that may not have been needed or stopped in the last
            // state
            LogUtil.d(LOG_TAG, "Cleaning up old fragments");
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // cleanup
            Fragment f = fm.findFragmentByTag(PROVIDER_INFO_RESPONDER_TAG);
            // Provider-info and existing-dependent responders restored from the last state are
            // dropped; a later selection or matchmaker start adds fresh ones.
            if (f != null) {
                ft.remove(f);
            }
            f = fm.findFragmentByTag("ExistingDependentResponderFragment");
            if (f != null) {
                ft.remove(f);
            }

            // hide any fragments that may be displayed before we can show them again incorrectly
            Fragment providersSearch = fm.findFragmentById(R.id.searchedProviders);
            // Hidden here; onResumeFragments shows it again when a practice is set and
            // showingSearchResults was restored as true.
            if (providersSearch != null) {
                ft.hide(providersSearch);
            }

            ft.commit();

        }

    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A new intent arriving at the running activity is routed through the same search or
        // practice handling as a fresh start.
        handleIntent(intent);
    }

    private void handleIntent(final Intent intent) {
        // A search intent reloads the current practice's providers with the query; any other
        // intent replaces the practice and restarts from init.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Passing a null date clears appointmentDate inside refreshProviderList, so search
            // results are not tied to an earlier date.
            refreshProviderList(query, null);
        } else {
            practice = intent.getParcelableExtra(PRACTICE);
            init();
        }
    }

    /*
     * Called at activity startup and from onNewIntent
     */
    private void init() {
        // start the appropriate responder(s)
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // These lookups assume the layout declares all three list fragments; the calls below use
        // them without null checks.
        PracticeListFragment practiceListFragment = (PracticeListFragment) fm.findFragmentById(R.id.practices);
        ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
        SearchedProviderListFragment searchedProvidersListFragment = (SearchedProviderListFragment) fm
                .findFragmentById(R.id.searchedProviders);

        // Show the practice list and hide the provider lists
        ft.show(practiceListFragment);
        ft.hide(providersFragment);
        ft.hide(searchedProvidersListFragment);

        // enable menu drawer
        enableMenuDrawer();

        // Init our dialog and show it
        CustomIndeterminate.initInstance(this, practiceListFragment);
        // The progress dialog shown here is destroyed in onPracticesUpdated when zero or several
        // practices come back, or in onPracticeProvidersUpdated once providers load.
        CustomIndeterminate.showDialog();

        // No practice means fetching the practice list; with a practice, account info is fetched
        // first and onAccountInfoRetrieved then starts the provider request with the refreshed
        // state code.
        if (practice == null) {
            PracticesResponderFragment practicesResponder = PracticesResponderFragment.newInstance();
            ft.add(practicesResponder, PRACTICES_RESPONDER_TAG);
        } else {
            String accountKey = MemberAppData.getInstance().getAccountKey();
            GetAccountInfoResponderFragment accountInfoResponder = GetAccountInfoResponderFragment.newInstance(accountKey);
            ft.add(accountInfoResponder, ACCOUNT_INFO_RESPONDER_TAG);
        }
        ft.commit();
    }

    @Override
    protected void updateMenuDrawerItemViews() {
        // The drawer label depends on whether the member has several practices; it is skipped
        // while the menu list is null or empty.
        if (mMenuList != null && !mMenuList.isEmpty()) {
            final int titleTextId = MemberAppData.getInstance().hasMultiplePractices() ? R.string.practices_title
                    : R.string.menu_practices_display;
            getMyDrawerItem().setMenuTextId(titleTextId);
        }
        super.updateMenuDrawerItemViews();
    }

    private AbsSimpleTextMenuDrawerItem getMyDrawerItem() {
        if (myDrawerItem == null) {
            // Looked up once and cached, since later label updates reuse the same drawer item.
            myDrawerItem = getMenuDrawerItemForActivityClass(getClass());
        }
        return myDrawerItem;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Search mode, scheduling tab and selected practice are saved so onRestoreInstanceState
        // and onResumeFragments can rebuild the same list view.
        outState.putBoolean(SHOWING_SEARCH_RESULTS, showingSearchResults);
        outState.putBoolean(IN_SCHEDULING_CONTEXT, inSchedulingContext);
        outState.putParcelable(PRACTICE, practice);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        showingSearchResults = savedInstanceState.getBoolean(SHOWING_SEARCH_RESULTS);
        inSchedulingContext = savedInstanceState.getBoolean(IN_SCHEDULING_CONTEXT);
        // the practice picked here, not the one the intent came with
        practice = savedInstanceState.getParcelable(PRACTICE);

    }

    /**
     * called after onCreate or onNewIntent
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        LogUtil.d(LOG_TAG, "on resume fragments called");

        MemberAppData memberAppData = MemberAppData.getInstance();
        String newLanguageKey = memberAppData.getLanguageKey(true);
        String newState = memberAppData.getStateCode();

        // Null-aware inequality: both null counts as unchanged, while one null and one non-null
        // counts as changed.
        boolean languageIsDifferent = (newLanguageKey != null ? !newLanguageKey.equals(languageKey) :
                languageKey != null);
        boolean stateIsDifferent = (newState != null ? !newState.equals(state) : state != null);

        // if we have no selected practice
        if (practice == null) {
            // if the state is different, refresh the practice list
            if (stateIsDifferent) {
                // With no practice selected only a state change reloads the practice list; a
                // language change alone does nothing here.
                refreshPracticeList();
            }
        }
        // if we do have a selected practice
        else {
            // Re-arms the details timeout, which only happens if provider details are currently
            // shown.
            handleProviderListTimeout();

            // if either the language or state are different, refresh provider list
            if (stateIsDifferent || languageIsDifferent) {
                // Both arguments null means a plain reload with no query and no date.
                refreshProviderList(null, null);
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
            SearchedProviderListFragment searchedProvidersListFragment = (SearchedProviderListFragment) fm
                    .findFragmentById(R.id.searchedProviders);

            // Re-applies which provider list is visible, since onCreate hides the search list on
            // recreation; the drawer is disabled while search results show so back returns to the
            // normal list first.
            if (showingSearchResults) {
                disableMenuDrawer();
                ft.hide(providersFragment);
                ft.show(searchedProvidersListFragment);
            } else {
                enableMenuDrawer();
                ft.show(providersFragment);
                ft.hide(searchedProvidersListFragment);
            }
            ft.commit();
            // Rebuilds the options menu for the list now visible.
            supportInvalidateOptionsMenu();
        }
    }

    /*
     * Refreshes the practice list
     */
    private void refreshPracticeList() {
        // the list is for this state now, so a resume in it does not load it again
        state = MemberAppData.getInstance().getStateCode();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // just retry the practices call
        PracticesResponderFragment practicesResponder = PracticesResponderFragment.newInstance();
        ft.add(practicesResponder, PRACTICES_RESPONDER_TAG);
        ft.commit();
    }

    /*
     * Refreshes the provider list in the main list pane, for use with both refreshing the list and with searching
     */
    @Override
    public void refreshProviderList(final String searchText, final Calendar appointmentDate) {
        LogUtil.d(LOG_TAG, "refreshing provider list");
        MemberAppData memberAppData = MemberAppData.getInstance();
        // Records the state and language used for this load so onResumeFragments does not reload
        // again for the same values.
        state = memberAppData.getStateCode();
        languageKey = memberAppData.getLanguageKey(true);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // lose the details just in case
        Fragment detailsFragment = fm.findFragmentById(R.id.details);
        // Any provider details are removed in the same transaction, so no stale details remain
        // over a new list.
        if (detailsFragment != null) {
            ft.remove(detailsFragment);
        }

        String appointmentDateString = null;
        // A null date clears the stored one and no date string is sent.
        this.appointmentDate = appointmentDate;
        if (appointmentDate != null) {
            // The date is sent as an ISO date-time string in the device's default time zone.
            appointmentDateString = Utils.formatISODateTime(appointmentDate.getTime(), TimeZone.getDefault());
        }

        // lose the old provider loader since it may be stale
        Fragment providerListResponder = fm.findFragmentByTag(PRACTICE_PROVIDERS_RESPONDER_TAG);
        // Removal and the new add share one transaction, so at most one provider responder holds
        // this tag afterwards and a stale result cannot replace the new one.
        if (providerListResponder != null) {
            ft.remove(providerListResponder);
        }

        // start the new provider loader
        PracticeProvidersResponderFragment practiceProvidersResponder = PracticeProvidersResponderFragment
                .newInstance(practice, state, searchText, appointmentDateString, inSchedulingContext);
        // The result arrives in onPracticeProvidersUpdated, which picks the normal list or search
        // results by whether the search text is empty.
        ft.add(practiceProvidersResponder, PRACTICE_PROVIDERS_RESPONDER_TAG);
        ft.commit();

        // Clears the list selections and, in dual pane, installs a default details fragment while
        // the new list loads.
        showNoDetails();
    }

    @Override
    public void startFirstAvailable(final OnDemandSpecialty onDemandSpecialty) {
        LogUtil.d(LOG_TAG, "Start FirstAvailable");
        EventTracker eventTracker = MemberAppData.getInstance().getEventTrackerCollection();
        eventTracker.trackFirstAvailable(practice);
        // Clearing provider makes onExistingDependentsRetrieved take the specialty branch for this
        // first-available start.
        this.provider = null;
        this.onDemandSpecialty = onDemandSpecialty;
        startMatchmaker();
    }

    @Override
    public Calendar getAppointmentDate() {
        return appointmentDate;
    }

    @Override
    public void trackScheduleTabSelection(final boolean isOnScheduleTab) {
        // Only records the tab; the value takes effect on the next provider request or search
        // result.
        inSchedulingContext = isOnScheduleTab;
    }

    @Override
    protected void onPause() {
        // The handler exists only after handleProviderListTimeout has run, hence the null check.
        if (timeoutHandler != null) {
            LogUtil.d(LOG_TAG, "Removing callback from handler");
            timeoutHandler.removeCallbacks(providerListRunnable);
        }
        super.onPause();
    }

    @Override
    public boolean allowSuperOnBackPressed() {
        return false;
    }

    @Override
    public void onBackPressedWithMenuDrawer() {
        LogUtil.d(LOG_TAG, "onBackPressed Called");
        FragmentManager fm = getSupportFragmentManager();

        SearchedProviderListFragment searchedProvidersListFragment = (SearchedProviderListFragment) fm
                .findFragmentById(R.id.searchedProviders);

        //We may have an actionBar search in progress
        LogUtil.d(LOG_TAG, "is searchedProvidersListFragment visible " + searchedProvidersListFragment.isVisible());
        // Back goes from search results to the normal provider list (reloaded without a query),
        // from the provider list to the practice list, and otherwise to showLogOut().
        if (showingSearchResults) {
            // get rid of searched results and show the default set
            showingSearchResults = false;
            // The search selection is cleared before the reload so no searched provider stays
            // highlighted once the normal list returns.
            searchedProvidersListFragment.clearSelection();
            refreshProviderList(null, null);
            return;
        }

        ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
        LogUtil.d(LOG_TAG, "is providersFragment visible " + providersFragment.isVisible());
        // Visibility of the normal provider list tells whether the user is below the practice
        // list.
        if (providersFragment.isVisible()) {
            // Clearing practice first makes onResumeFragments treat the screen as the practice
            // list from now on.
            practice = null;
            // go back to the practice list
            showPracticeList();
        } else {
            showLogOut();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the codes are stored; the reaction waits for onPostResume, when the fragments have
        // resumed and a transaction can be committed.
        lastRequestCode = requestCode;
        lastResultCode = resultCode;
    }

    // handle the onActivityResult if it was called before hand
    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Only a confirmed appointment from the detail screen started with
        // REQUEST_CODE_APPOINTMENT_STATUS triggers a provider reload for the stored
        // appointmentDate.
        if (lastRequestCode == RequestAppointmentActivity.REQUEST_CODE_APPOINTMENT_STATUS && lastResultCode == RequestAppointmentActivity.RESULT_CODE_APPOINTMENT_CONFIRMED) {
            refreshProviderList(null, appointmentDate);
        }

        // Reset so a later resume with no new result does not reload again.
        lastRequestCode = 0;
        lastResultCode = 0;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Practices list management
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onPracticesUpdated(final Practices practices, final boolean showDialogForLinkingDependent) {
        LogUtil.d(LOG_TAG, "updating practices");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
        PracticeListFragment practiceListFragment = (PracticeListFragment) fm.findFragmentById(R.id.practices);
        SearchedProviderListFragment searchedProvidersListFragment = (SearchedProviderListFragment) fm
                .findFragmentById(R.id.searchedProviders);
        boolean practicesAvailable = false;
        int practicesSize = 0;

        // A null practices array is treated as zero practices.
        if (practices.getPractices() != null) {

            practicesSize = practices.getPractices().length;
            practicesAvailable = practicesSize > 0;
        }

        // The old practice's providers are cleared so they cannot show before the next practice's
        // providers load.
        providersFragment.clear();

        // shortcut and go directly to the providers if there's only one practice
        if (practicesSize == 1) {
            // Exactly one practice skips the list: it becomes the selected practice, the list is
            // emptied, the practices responder is removed, and an account-info request leads
            // through onAccountInfoRetrieved to its providers; the progress dialog stays until
            // then.
            practice = practices.getPractices()[0];

            MemberAppData memberAppData = MemberAppData.getInstance();
            String accountKey = memberAppData.getAccountKey();

            // Clear out the practices list, the one practice case will be handled in the responder
            // in another fragment, but this will go wrong if we don't clear this out
            practiceListFragment.updatePractices(null);

            //Remove the PracticesResponder
            Fragment practicesResponder = fm.findFragmentByTag(PRACTICES_RESPONDER_TAG);
            // The practices responder is no longer needed once the single practice is chosen.
            if (practicesResponder != null) {
                ft.remove(practicesResponder);
            }

            GetAccountInfoResponderFragment accountInfoResponder = GetAccountInfoResponderFragment
                    .newInstance(accountKey);
            ft.add(accountInfoResponder, ACCOUNT_INFO_RESPONDER_TAG);

        } else {
            // The dependent-linking notification appears only when the response asks for it and
            // the installation enables multi-parent dependents.
            if (showDialogForLinkingDependent) {
                if (installationConfig.isEnableMultiParentDependents()) {
                    showNotificationForLinkingDependent();
                }
            }
            // Zero or several practices: no practice is selected and the list is shown for the
            // user to choose.
            practice = null;
            // While the drawer is open the title is stored in lastTitle instead.
            if (bOkToSetTitle) {
                setTitle(R.string.practices_title);
            } else {
                lastTitle = getString(R.string.practices_title);
            }
            practiceListFragment.updatePractices(practices);
            // in dual pane, show the default practice details
            if (findViewById(R.id.details) != null) {
                // In dual pane the details area shows a practice placeholder; with zero practices
                // (practicesAvailable false) it shows the no-practices text instead of the
                // select-a-practice text.
                Fragment defaultPracticeDetailsFragment = DefaultPracticeDetailsFragment
                        .newInstance(practicesAvailable);
                ft.replace(R.id.details, defaultPracticeDetailsFragment, DefaultPracticeDetailsFragment.TAG);
            }
            // Destroy our dialog so it cannot leak
            CustomIndeterminate.destroyInstance(LOG_TAG);
        }

        // Both branches end with the practice list visible; in the one-practice case it is
        // replaced once the providers arrive.
        ft.hide(providersFragment);
        ft.show(practiceListFragment);
        ft.hide(searchedProvidersListFragment);

        // The drawer is re-enabled here because search mode, which disables it, does not apply to
        // the practice list.
        enableMenuDrawer();

        ft.commit();
        invalidateOptionsMenu();

    }

    ///////////////////////////////////////////////////////////////////////////
    // Provider list management
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onPracticeProvidersUpdated(final PracticeProviders practiceProviders,
                                           final String searchText,
                                           final boolean showDialogForLinkingDependent) {
        LogUtil.d(LOG_TAG, "updating providers");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The practice is taken from the response, so title and later requests follow what the
        // server returned.
        practice = practiceProviders.getPractice();
        // Same gate as in onPracticesUpdated: the response must ask for it and multi-parent
        // dependents must be enabled.
        if (showDialogForLinkingDependent) {
            if (installationConfig.isEnableMultiParentDependents()) {
                showNotificationForLinkingDependent();
            }
        }
        // skip setting the title while the menu drawer is open
        if (bOkToSetTitle) {
            setTitle(practice.getName());
        } else {
            lastTitle = practice.getName();
        }
        // remember the first on demand specialty, if any
        if (practiceProviders.getOnDemandSpecialtiesCount() > 0) {
            // Only the first on-demand specialty is kept; with none, the previous value stays.
            onDemandSpecialty = practiceProviders.getOnDemandSpecialties()[0];
        }

        String appointmentDateString = practiceProviders.getAppointmentDate();
        // A blank date string leaves the previous appointmentDate unchanged.
        if (!Utils.isBlank(appointmentDateString)) {
            appointmentDate = Calendar.getInstance();
            appointmentDate.setTime(Utils.parseISODateTime(appointmentDateString));
            // setTimeZone keeps the parsed instant and only changes the zone the Calendar fields
            // are read in.
            appointmentDate.setTimeZone(TimeZone.getDefault());
        }

        PracticeListFragment practiceListFragment = (PracticeListFragment) fm.findFragmentById(R.id.practices);
        ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
        SearchedProviderListFragment searchedProvidersFragment = (SearchedProviderListFragment) fm
                .findFragmentById(R.id.searchedProviders);

        // The practice selection is cleared since the practice list is hidden next in both
        // branches.
        practiceListFragment.clearSelection();

        // Null or empty search text shows the normal provider list; any other text shows the
        // search-result list and disables the drawer until back is pressed.
        if (TextUtils.isEmpty(searchText)) {
            providersFragment.updatePracticeProviders(practiceProviders);
            ft.hide(practiceListFragment);
            ft.show(providersFragment);
            ft.hide(searchedProvidersFragment);
            showingSearchResults = false;
            enableMenuDrawer();
        } else {
            Provider[] result;

            // In scheduling context the scheduled providers are shown as results; otherwise the
            // searched providers.
            if (inSchedulingContext) {
                result = practiceProviders.getScheduledProviders();
            } else {
                result = practiceProviders.getSearchedProviders();
            }

            // A null result becomes an empty array so the search list shows an empty result rather
            // than receiving null.
            if (result == null) {
                result = new Provider[0];
            }
            // The schedule-tab state is passed along so the search list matches the tab the search
            // came from.
            searchedProvidersFragment.setProviders(result,
                    searchText, providersFragment.isScheduleTabSelected());
            ft.hide(practiceListFragment);
            ft.hide(providersFragment);
            ft.show(searchedProvidersFragment);
            // Set so back and onResumeFragments know search results are on screen.
            showingSearchResults = true;
            disableMenuDrawer();
        }
        ft.commit();
        // Destroy our dialog so it cannot leak
        CustomIndeterminate.destroyInstance(LOG_TAG);

    }

    // Called on back pressed
    public void showPracticeList() {
        LogUtil.d(LOG_TAG, "show Practice list");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        //Remove the initial practices fragment
        Fragment practicesResponder = fm.findFragmentByTag(PRACTICES_RESPONDER_TAG);
        // Removal and re-add share one transaction, so a fresh practices request replaces any
        // earlier one and its result arrives in onPracticesUpdated.
        if (practicesResponder != null) {
            ft.remove(practicesResponder);
        }
        //And start a new one
        PracticesResponderFragment practicesFragment = PracticesResponderFragment.newInstance();
        ft.add(practicesFragment, PRACTICES_RESPONDER_TAG);

        // clear the practice list
        PracticeListFragment practiceListFragment = (PracticeListFragment) fm.findFragmentById(R.id.practices);
        // The adapter is emptied right away so old practices do not show until the new list
        // arrives.
        PracticeListFragment.PracticesArrayAdapter practiceAdapter =
                (PracticeListFragment.PracticesArrayAdapter) practiceListFragment.getListAdapter();
        practiceAdapter.clear();

        // and make sure our lower level fragements get told to clear up
        PracticeProvidersResponderFragment practiceProvidersResponder = (PracticeProvidersResponderFragment) fm
                .findFragmentByTag(PRACTICE_PROVIDERS_RESPONDER_TAG);
        // The provider responder is told to clear its cache so the next practice does not get
        // cached providers of this one.
        if (practiceProvidersResponder != null) {
            practiceProvidersResponder.clearCache();
        }

        ft.commit();

    }

    // Loads the providers of the given practice
    public void showPracticeProvidersList(final Practice selectedPractice) {
        LogUtil.d(LOG_TAG, "show Practice provider list");
        // The provider request is not started here; a fresh account-info request leads to
        // onAccountInfoRetrieved, which starts it with the current state code.
        practice = selectedPractice;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        //Remove the initial practices fragment
        Fragment practicesResponder = fm.findFragmentByTag(PRACTICES_RESPONDER_TAG);
        if (practicesResponder != null) {
            ft.remove(practicesResponder);
        }
        // Any earlier account-info responder is removed so only the new request can deliver a
        // result.
        Fragment accountInfoResponder = fm.findFragmentByTag(ACCOUNT_INFO_RESPONDER_TAG);
        if (accountInfoResponder != null) {
            ft.remove(accountInfoResponder);
        }

        MemberAppData memberAppData = MemberAppData.getInstance();
        String accountKey = memberAppData.getAccountKey();
        accountInfoResponder = GetAccountInfoResponderFragment.newInstance(accountKey);
        // Both removals and the add are in one transaction, so the old responders go before the
        // new request starts.
        ft.add(accountInfoResponder, ACCOUNT_INFO_RESPONDER_TAG);

        ft.commit();
    }

    @Override
    public void showProviderDetails(final Provider selectedProvider, final boolean includeAvailability,
                                    final Calendar appointmentDate, final boolean showAppointmentDateDropdown) {
        LogUtil.d(LOG_TAG, "Show details for provider=" + selectedProvider.getId().getEncryptedId());
        // Provider, date and dropdown flag are stored for onProviderInfoUpdated, which hands them
        // to the details fragment or activity.
        provider = selectedProvider;
        this.appointmentDate = appointmentDate;
        this.showAppointmentDateDropdown = showAppointmentDateDropdown;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // lose the provider info loader just in case
        ProviderInfoResponderFragment providerInfoResponder = (ProviderInfoResponderFragment) fm
                .findFragmentByTag(PROVIDER_INFO_RESPONDER_TAG);

        // A pending info request for a previously selected provider is dropped so its result
        // cannot replace this one.
        if (providerInfoResponder != null) {
            ft.remove(providerInfoResponder);
        }

        String appointmentDateString = null;
        if (appointmentDate != null) {
            appointmentDateString = Utils.formatISODateTime(appointmentDate.getTime(), TimeZone.getDefault());
        }
        // A null date is sent as an empty string.
        providerInfoResponder = ProviderInfoResponderFragment.newInstance(selectedProvider, includeAvailability,
                appointmentDateString != null ? appointmentDateString : "", true);
        ft.add(providerInfoResponder, PROVIDER_INFO_RESPONDER_TAG);

        // commitAllowingStateLoss lets this run even after the state is saved, at the cost of the
        // transaction being lost if the activity is then recreated.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void clearProviderDetails() {
        // Passing false keeps the list selections while the details pane is reset.
        showNoDetails(false);
    }

    // Called by lower level fragments primarily on back pressed
    public void showNoDetails() {
        // Passing true also clears the selections in the provider and search lists.
        showNoDetails(true);
    }

    private void showNoDetails(final boolean clearSelection) {
        LogUtil.d(LOG_TAG, "Show no details");
        // Both flags are reset so the timeout is not re-armed and no matchmaker intro counts as
        // shown.
        showingDetails = false;
        showingMatchmakerIntro = false;
        FragmentManager fm = getSupportFragmentManager();

        ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);

        SearchedProviderListFragment searchedList = (SearchedProviderListFragment) fm
                .findFragmentById(R.id.searchedProviders);

        // clear the selection in the provider lists
        if (clearSelection) {
            providersFragment.clearCurrentSelection();
            searchedList.clearSelection();
        }

        // Single-pane layouts have no details container, so only the flags and selections change
        // there.
        if (dualPane) {
            // put in the default details fragment
            int layoutId;

            // this is trying to show the most relevant default based on system state
            // e.g. if there's no provider list to select, for example just says so, but if the provider
            // list is present it just says to select a provider (or on demand)
            if (practice != null) {
                // Layout choice: available tab with no available providers → available-empty;
                // schedule tab → default details if scheduled providers exist, else
                // schedule-empty; any other case, or no practice → default details. Example:
                // schedule tab selected with no scheduled providers gives
                // provider_schedule_list_empty.
                boolean availableTabSelected = providersFragment
                        .isAvailableTabSelected(practice);
                boolean scheduleTabSelected = providersFragment
                        .isScheduleTabSelected();
                if (availableTabSelected && !providersFragment.isFoundAvailableProviders()) {
                    layoutId = R.layout.provider_available_list_empty;
                } else if (scheduleTabSelected) {
                    if (providersFragment.hasScheduledProvidersAvailable()) {
                        layoutId = R.layout.provider_default_details;
                    } else {
                        layoutId = R.layout.provider_schedule_list_empty;
                    }
                } else {
                    layoutId = R.layout.provider_default_details;
                }
            } else {
                layoutId = R.layout.provider_default_details;
            }

            // A new fragment is built each time with the layout id in its arguments under
            // DEFAULT_LAYOUT_ID.
            Fragment defaultDetailsFragment = new DefaultProviderDetailsFragment();
            Bundle b = new Bundle();
            b.putInt(DEFAULT_LAYOUT_ID, layoutId);
            defaultDetailsFragment.setArguments(b);

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.details, defaultDetailsFragment, "DefaultProviderDetailsFragment");
            // Committed allowing state loss, as in showProviderDetails, since this can run from
            // the timeout runnable or back handling.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void startMatchmaker() {
        LogUtil.d(LOG_TAG, "Start matchmaker");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // lose the existing dependent loader just in case
        Fragment existingDependentResponder = fm.findFragmentByTag("ExistingDependentResponderFragment");
        // This tag string is also used by the onCreate cleanup; both must match for that removal
        // to find the responder.
        if (existingDependentResponder != null) {
            ft.remove(existingDependentResponder);
        }

        // Its result arrives in onExistingDependentsRetrieved, which starts the visit with the
        // dependents list.
        MemberDependentResponderFragment memberDependentResponder = MemberDependentResponderFragment
                .newInstance();
        ft.add(memberDependentResponder, "ExistingDependentResponderFragment");

        ft.commit();
    }

    // handles restarting provider list timeout if needed
    public void handleProviderListTimeout() {
        LogUtil.d(LOG_TAG, "adding provider list timeout handler");
        // The timeout is only armed while provider details are shown.
        if (showingDetails) {
            if (timeoutHandler != null) {
                LogUtil.d(LOG_TAG, "Removing callback from handler");
                // The pending runnable is removed from the old handler before a new one is
                // created; otherwise the earlier timeout would still fire.
                timeoutHandler.removeCallbacks(providerListRunnable);
            }
            // A new Handler is bound to the current thread's looper, so the runnable runs on the
            // UI thread.
            timeoutHandler = new Handler();
            // set to the configured timeout in seconds or the default
            MemberAppData memAppData = MemberAppData.getInstance();
            InstallationConfiguration config = memAppData.getInstallationConfiguration();
            // The configured value is in seconds: 30 gives 30 × 1000 = 30000 ms; zero or less
            // falls back to DEFAULT_PROVIDER_TIMEOUT, 10000 ms.
            if (config.getProvidersListTimeout() > 0) {
                timeoutHandler.postDelayed(providerListRunnable, config
                        .getProvidersListTimeout() * 1000);
            } else {
                timeoutHandler.postDelayed(providerListRunnable, DEFAULT_PROVIDER_TIMEOUT);
            }
        }
    }

    @Override
    public void onProviderInfoUpdated(final ProviderInfo providerInfoRecord) {
        LogUtil.d(LOG_TAG, "provider info updated");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);

        // Stored for the details fragment or activity built below.
        providerInfo = providerInfoRecord;
        // if earliest instant times are specified, we show the first one
        String[] appointmentTimes = providerInfoRecord.getAvailableAppointmentTimeSlots();
        // Date priority: first available time slot, else the requested appointment date, else the
        // existing appointmentDate stays.
        if (appointmentTimes != null && appointmentTimes.length > 0) {
            appointmentDate = Calendar.getInstance();
            appointmentDate.setTime(Utils.parseISODateTime(appointmentTimes[0]));
            appointmentDate.setTimeZone(TimeZone.getDefault());
        }
        else if (providerInfoRecord.getRequestedAppointmentDate() != null) {
            // if we have an appointment requested already for scheduling use it
            appointmentDate = Calendar.getInstance();
            appointmentDate.setTime(Utils.parseISODateTime(providerInfoRecord.getRequestedAppointmentDate()));
            appointmentDate.setTimeZone(TimeZone.getDefault());
        }

        if (dualPane) {
            // Set before handleProviderListTimeout, which only arms the timeout when this flag is
            // true.
            showingDetails = true;
            // restart the provider list timeout handler
            handleProviderListTimeout();
            // The details pane gets the selected row position, practice, provider, info,
            // other-providers and schedule-tab state, date and dropdown flag.
            Fragment details = ShowProviderDetailActivity.ProviderInfoFragment.newInstance(providersFragment
                            .getSelectedItemPosition(), practice, provider, providerInfo,
                    providersFragment.isOtherProvidersAvailable(), providersFragment.isScheduleTabSelected(),
                    appointmentDate, showAppointmentDateDropdown);
            ft.replace(R.id.details, details, "ProviderInfoFragment");
            ft.commitAllowingStateLoss();

        } else {
            // show the provider into in a separate activity
            Intent intent = ShowProviderDetailActivity.makeIntent(this, practice,
                    provider, providerInfo, providersFragment.isOtherProvidersAvailable(), providersFragment
                            .isScheduleTabSelected(), appointmentDate, showAppointmentDateDropdown);
            // Started with REQUEST_CODE_APPOINTMENT_STATUS so onActivityResult and onPostResume
            // can reload providers after a confirmed appointment.
            startActivityForResult(intent, RequestAppointmentActivity.REQUEST_CODE_APPOINTMENT_STATUS);

            // go ahead and clear out the selection
            providersFragment.clearCurrentSelection();
        }

    }

    @Override
    public void onExistingDependentsRetrieved(final Dependents dependents) {
        LogUtil.d(LOG_TAG, "onExistingDependentsRetrieved called");
        // Ignored when neither a provider nor an on-demand specialty is set, since there is
        // nothing to start a visit with.
        if (this.provider != null || this.onDemandSpecialty != null) {
            FragmentManager fm = getSupportFragmentManager();
            ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);

            Intent intent;

            // The specialty branch runs only when provider is null; if both are set, the provider
            // wins.
            if (this.provider == null && this.onDemandSpecialty != null) {
                intent = StartVisitActivity.makeIntent(this, onDemandSpecialty, dependents, true);
            } else {
                intent = StartVisitActivity.makeIntent(this, provider, dependents, providersFragment
                        .isOtherProvidersAvailable());

            }
            // FLAG_ACTIVITY_SINGLE_TOP makes an existing top instance of StartVisitActivity
            // receive the intent instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            // fire off the talk now method for cleanup
            onTalkNowClicked();
        }
    }

    @Override
    public void onAccountInfoRetrieved(final Member memberInfo) {
        LogUtil.d(LOG_TAG, "account info retrieved");
        MemberAppData memberAppData = MemberAppData.getInstance();
        // The state code is re-read after account info loads so the provider request below uses
        // the current value.
        state = memberAppData.getStateCode();
        // With no practice selected the account info only refreshes state; no provider request
        // starts.
        if (practice != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // lose the current provider loader since it may be stale
            Fragment providerListResponder = fm.findFragmentByTag(PRACTICE_PROVIDERS_RESPONDER_TAG);
            // A provider responder left from an earlier load is removed in the same transaction as
            // the new add.
            if (providerListResponder != null) {
                ft.remove(providerListResponder);
            }

            // start the new provider loader
            PracticeProvidersResponderFragment practiceProvidersResponder = PracticeProvidersResponderFragment
                    .newInstance(practice, state);
            ft.add(practiceProvidersResponder, PRACTICE_PROVIDERS_RESPONDER_TAG);
            // Committed allowing state loss because the responder callback may arrive after the
            // state was saved.
            ft.commitAllowingStateLoss();

        }
    }

    @Override
    public void onMessageClicked(final Provider selectedProvider, final ProviderInfo selectedProviderInfo) {
        Intent intent = new Intent(this, NewMessageActivity.class);

        intent.putExtra("provider", selectedProvider);
        intent.putExtra("providerInfo", selectedProviderInfo);
        intent.putExtra(Constants.DUAL_PANE, true);

        startActivity(intent);
    }

    @Override
    protected void onMenuDrawerOpened() {
        super.onMenuDrawerOpened();
        // Titles set while the drawer is open go to lastTitle instead; onMenuDrawerClosed
        // re-enables direct setting.
        bOkToSetTitle = false;
    }

    @Override
    protected void onMenuDrawerClosed() {
        super.onMenuDrawerClosed();
        bOkToSetTitle = true;
    }

    // OnProviderInfoButtonClickedListener Methods
    @Override
    public void onTalkNowClicked() {
        showNoDetails();
    }

    /**
     * Placeholder for the details pane, inflating whichever layout showNoDetails chose.
     */
    public static class DefaultProviderDetailsFragment extends Fragment {

        private int layoutId;

        @Override
        public void setArguments(final Bundle args) {
            super.setArguments(args);
            // The layout id is read as arguments are set, so args must be non-null here.
            layoutId = args.getInt(DEFAULT_LAYOUT_ID);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

            // restore the layout id if needed
            if (savedInstanceState != null) {
                // A saved layout id, when present, overrides the value from the arguments.
                layoutId = savedInstanceState.getInt(DEFAULT_LAYOUT_ID);
            }

            // Inflated without attaching; the fragment manager adds the view to the container.
            return inflater.inflate(layoutId, container, false);
        }

        @Override
        public void onSaveInstanceState(final Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(DEFAULT_LAYOUT_ID, layoutId);
        }

    }

    /**
     * Placeholder for the details pane while the practice list is shown in dual pane.
     */
    public static class DefaultPracticeDetailsFragment extends Fragment {

        /**
         * Argument key for whether any practices exist.
         */
        private static final String PRACTICES_AVAILABLE = "practicesAvailable";
        private static final String TAG = "DefaultPracticeDetailsFragment";

        /**
         * The flag goes into the arguments so it is kept when the fragment is recreated.
         */
        public static DefaultPracticeDetailsFragment newInstance(final boolean practicesAvailable) {
            DefaultPracticeDetailsFragment f = new DefaultPracticeDetailsFragment();

            Bundle bundle = new Bundle();
            bundle.putBoolean(PRACTICES_AVAILABLE, practicesAvailable);
            f.setArguments(bundle);

            return f;
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.practice_default_details, container, false);

            Bundle args = getArguments();
            // Missing arguments count as no practices available.
            boolean practicesAvailable = args != null && args.getBoolean(PRACTICES_AVAILABLE);

            // With no practices, the no-practices text replaces both select-a-practice texts.
            if (!practicesAvailable) {
                View noPracticesAvailableText = v.findViewById(R.id.no_practices_available_text);
                View noPracticeSelectedText1 = v.findViewById(R.id.no_practice_selected_text1);
                View noPracticeSelectedText2 = v.findViewById(R.id.no_practice_selected_text2);

                noPracticesAvailableText.setVisibility(View.VISIBLE);
                noPracticeSelectedText1.setVisibility(View.GONE);
                noPracticeSelectedText2.setVisibility(View.GONE);
            }

            return v;
        }
    }

    // ShareDependentResponder

    @Override
    public void onShareDependentsGrantOrDeny() {
    }

    @Override
    public void onUnsharedDependentsReceived(final String requestorId, final String requestorName, final String requestorGender,
                                             final Dependents dependents,
                                             final String invitationNotificationId) {
        LogUtil.d(LOG_TAG, "On Dependents list received");

        // The share screen opens only when the response lists at least one existing dependent;
        // dualPane is passed on to it.
        if (dependents.getExisting().size() > 0) {
            Intent intent = ShareDependentsActivity.makeIntent(this, dualPane,
                    requestorId, requestorName, requestorGender, dependents, invitationNotificationId);
            startActivity(intent);
        }
    }

    /**
     * Restarts the share-dependent request; this activity receives its results as
     * ShareDependentResponderFragment.OnShareDependentListener.
     */
    public void showNotificationForLinkingDependent() {
        LogUtil.d(LOG_TAG, "show Sharing the Dependents list");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // A previous share responder is removed first so only one request of this kind is active.
        Fragment responderFragment = fm.findFragmentByTag(SHARE_DEPENDENT_RESPONDER_TAG);
        if (responderFragment != null) {
            ft.remove(responderFragment);
        }
        // The flag passed to newInstance is always true here.
        responderFragment = ShareDependentResponderFragment.newInstance(true);
        ft.add(responderFragment, SHARE_DEPENDENT_RESPONDER_TAG);
        ft.commit();
    }

}

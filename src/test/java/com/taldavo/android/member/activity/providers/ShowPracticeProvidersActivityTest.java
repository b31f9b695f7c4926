/*
 * Robolectric tests drive the practices-and-providers screen against a local test backend, which
 * is started and signed into before each test and stopped after it. The helpers find a list
 * fragment by its container id, wait until that list is visible with an exact row count, then read
 * each row's first text line or click a row through the list view. The tests walk several paths.
 * One goes from the practices list to a practice's providers, then through a search and a
 * provider's details, and back. Another has a single practice that opens by itself. A third, on a
 * large screen, shows details beside the list until a timeout clears them.
 */
package com.taldavo.android.member.activity.providers;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldavo.android.member.R;
import com.taldavo.android.member.TestBackend;
import com.taldavo.android.member.entities.practices.Practices;
import com.taldavo.android.member.entities.providers.Provider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowPracticeProvidersActivityTest {

    /**
     * Started fresh in setUp and stopped in tearDown, so no test sees another test's backend
     * changes.
     */
    private BackendServer server;
    /**
     * Only built in setUp, not set up, so a test can change configuration qualifiers before
     * creation, as the large-screen test does.
     */
    private ActivityController<ShowPracticeProvidersActivity> controller;
    private ShowPracticeProvidersActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        // a member with no share invitation, so no share screen comes between
        TestBackend.signIn(server, "nohp@example.com", "Passw0rd!");
        // The intent names no practice (null), which is what the rotation check later tells apart
        // from a restored pick.
        controller = Robolectric.buildActivity(ShowPracticeProvidersActivity.class,
                ShowPracticeProvidersActivity.makeIntent(RuntimeEnvironment.getApplication(), null));
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The providers container holds its list in its child fragment manager under a tag; for any
     * other id the found fragment is the list itself.
     */
    private ListFragment list(int id) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(id);
        return (ListFragment) (id != R.id.providers ? fragment
                : fragment.getChildFragmentManager().findFragmentByTag("ProvidersAvailableListFragment"));
    }

    /** Waits until the list shows that many rows; answers their first lines. */
    private List<String> waitForRows(final int id, final int count) throws Exception {
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both visibility and the exact count are required, so a hidden list with stale
                // rows, or one still filling, does not end the wait.
                return list(id).isVisible() && list(id).getListAdapter().getCount() == count;
            }
        });
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            // Each row gets a new view from the adapter with no view to reuse, and the list is
            // looked up again each time, so the text reflects the current adapter.
            rows.add(((TextView) list(id).getListAdapter().getView(i, null, list(id).getListView())
                    .findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    private void click(int id, int position) {
        ListView view = list(id).getListView();
        // The row id argument is the position, so a listener that reads the id sees the position.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    @Test
    public void practicesThenAPracticesProvidersThenASearchNarrowsThemAndAProviderOpens() throws Exception {
        // setup runs the whole start-up lifecycle; the practices then load from the backend
        // asynchronously, hence the wait.
        controller.setup();
        assertEquals(Arrays.asList("Anytime Urgent Care", "Family Medicine Group"), waitForRows(R.id.practices, 2));
        assertEquals("Practices", activity.getTitle().toString());

        // Position 1 is the second practice shown; picking it swaps the list to its providers and
        // sets the title to the practice name.
        click(R.id.practices, 1);
        assertEquals(Arrays.asList("Dana Whitfield"), waitForRows(R.id.providers, 1));
        assertEquals("Family Medicine Group", activity.getTitle().toString());

        // a rotation keeps the practice picked, not the intent's none (before the providers reload)
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The second activity is created, started and restored but never resumed, and its practice
        // field is read directly from the restored state.
        assertEquals("Family Medicine Group", Robolectric.buildActivity(ShowPracticeProvidersActivity.class,
                activity.getIntent()).create(state).start().restoreInstanceState(state).get().practice.getName());

        // A search intent delivered to the running activity fills the searched list, and the
        // providers list is hidden while it shows.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cho"));
        assertEquals(Arrays.asList("Evan Cho"), waitForRows(R.id.searchedProviders, 1));
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.providers).isVisible());

        click(R.id.searchedProviders, 0);
        Intent details = TestBackend.nextStarted(activity);
        assertEquals(ShowProviderDetailActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries the picked provider as a parcelable under "provider".
        assertEquals("Evan Cho", ((Provider) details.getParcelableExtra("provider")).fullName());

        // Back from search must both show the providers list and hide the searched one; either
        // alone would not end the wait.
        activity.onBackPressed();
        TestBackend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(R.id.providers).isVisible() && !list(R.id.searchedProviders).isVisible();
            }
        });
    }

    @Test
    public void aSinglePracticeOpensByItselfAndBackLeadsToThePracticesThenToLogOut() throws Exception {
        controller.setup();
        waitForRows(R.id.practices, 2);
        // The test takes the backend's practices JSON and removes the first entry, so one practice
        // remains to feed the activity.
        JsonObject practices = new JsonParser().parse(TestBackend.callAsMember(server, "GET",
                "/restws/mem/entities/practices", null)).getAsJsonObject();
        practices.getAsJsonArray("practices").remove(0);
        activity.onPracticesUpdated(new Gson().fromJson(practices, Practices.class), false);
        waitForRows(R.id.providers, 1);
        assertEquals("Family Medicine Group", activity.getTitle().toString());
        // With a single practice the providers open directly and the practices list stays hidden.
        assertFalse(list(R.id.practices).isVisible());

        activity.onBackPressed();
        // The first back returns to the practices list with both rows again.
        waitForRows(R.id.practices, 2);
        activity.onBackPressed();
        // Idling the main looper lets the dialog fragment's commit run before it is looked up.
        shadowOf(activity.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("logOutDialog"));
    }

    @Test
    public void onALargeScreenDetailsShowBesideTheListUntilTheTimeout() throws Exception {
        // Applied before setup so the large-screen layout, with a details pane, is the one
        // inflated.
        RuntimeEnvironment.setQualifiers("+large");
        controller.setup();
        waitForRows(R.id.practices, 2);
        // Before any pick the details pane holds the default practice details fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.details)
                instanceof ShowPracticeProvidersActivity.DefaultPracticeDetailsFragment);
        click(R.id.practices, 1);
        waitForRows(R.id.providers, 1);
        click(R.id.providers, 0);
        TestBackend.waitForTag(activity, "ProviderInfoFragment");
        assertEquals("Dana Whitfield",
                ((TextView) activity.findViewById(R.id.provider_details_first_name_last_name)).getText().toString());

        // the configured providers list timeout (30 s) clears the details and the selection
        shadowOf(activity.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.details)
                instanceof ShowPracticeProvidersActivity.DefaultProviderDetailsFragment);
        assertEquals(ListView.INVALID_POSITION, list(R.id.providers).getListView().getCheckedItemPosition());
    }
}

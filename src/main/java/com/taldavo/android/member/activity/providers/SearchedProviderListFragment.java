/*
 * Lists the providers returned by a search in a single-choice ListFragment, reusing the adapter
 * class of the available list. The host calls setProviders with the results and the tab the search
 * was made on; a tapped row is checked and its provider sent to the host activity, which must
 * implement OnProviderListInteractionListener, with schedule details only when that tab was the
 * schedule tab.
 */
package com.taldavo.android.member.activity.providers;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.providers.Provider;

/**
 * The providers found by a search from the action bar.
 */
public class SearchedProviderListFragment extends ListFragment {

    private ProvidersAvailableListFragment.PracticeProvidersAdapter adapter;
    /**
     * Tab of the last setProviders call; false until then.
     */
    private boolean scheduleTabSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so setProviders has an adapter to fill, starting with null data.
        adapter = new ProvidersAvailableListFragment.PracticeProvidersAdapter(getActivity(), null);
        setListAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here because getListView needs the view; single choice makes setItemChecked keep the
        // tapped row checked.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Shows the providers found.
     *
     * @param providers           the providers found
     * @param searchText          what was searched for
     * @param scheduleTabSelected true if the search was made on the schedule tab
     */
    public void setProviders(Provider[] providers, String searchText, boolean scheduleTabSelected) {
        this.scheduleTabSelected = scheduleTabSelected;
        adapter.setData(null, providers);
        // Shown only when the result is empty, and names the text that was searched.
        setEmptyText(getString(R.string.providers_search_no_results, searchText));
    }

    public void clearSelection() {
        getListView().clearChoices();
        getListView().requestLayout();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        l.setItemChecked(position, true);
        ProvidersFragment.OnProviderListInteractionListener listener =
                (ProvidersFragment.OnProviderListInteractionListener) getActivity();
        // On the available tab this sends the provider with false, a null date and false; on the
        // schedule tab with true, the listener's date and true.
        listener.showProviderDetails((Provider) adapter.getItem(position), scheduleTabSelected,
                scheduleTabSelected ? listener.getAppointmentDate() : null, scheduleTabSelected);
    }
}

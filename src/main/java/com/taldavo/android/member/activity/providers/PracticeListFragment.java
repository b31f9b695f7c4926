/*
 * A single-choice list of the member's practices, filled through updatePractices and shown by
 * name. Tapping a row checks it and passes the Practice to the host activity. The host must be a
 * ShowPracticeProvidersActivity, or the cast fails. clearSelection removes the check, and each
 * resume reports the screen to the app's event trackers.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.practices.Practices;

import java.util.Arrays;

/**
 * The list of the member's practices. Picking one shows its providers in
 * {@link ShowPracticeProvidersActivity}.
 */
public class PracticeListFragment extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts empty and is set here, before any updatePractices call. That method
        // casts getListAdapter() and would fail on null.
        setListAdapter(new PracticesArrayAdapter(getActivity()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Choice mode needs the list view, which exists only once the view is created, so it is
        // set here rather than in onCreate.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        MemberAppData.getInstance().getEventTrackerCollection().trackScreen(this);
    }

    /**
     * Shows these practices.
     *
     * @param practices the practices, or null to empty the list
     */
    public void updatePractices(Practices practices) {
        PracticesArrayAdapter adapter = (PracticesArrayAdapter) getListAdapter();
        // ArrayAdapter notifies its observers on clear and addAll by default, so the list redraws
        // without a separate call.
        adapter.clear();
        if (practices != null && practices.getPractices() != null) {
            adapter.addAll(Arrays.asList(practices.getPractices()));
        }
    }

    public void clearSelection() {
        getListView().clearChoices();
        // clearChoices does not redraw the rows, so a layout pass is requested to drop the
        // activated highlight.
        getListView().requestLayout();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Checking the row keeps it highlighted through the activated row layout while that
        // practice's providers are shown.
        l.setItemChecked(position, true);
        Practice practice = (Practice) getListAdapter().getItem(position);
        ((ShowPracticeProvidersActivity) getActivity()).showPracticeProvidersList(practice);
    }

    /**
     * Shows each practice by its name.
     */
    public static class PracticesArrayAdapter extends ArrayAdapter<Practice> {

        public PracticesArrayAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_activated_1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) super.getView(position, convertView, parent);
            // The super call inflates or reuses the row, and its text is then replaced with the
            // practice name instead of the item's toString.
            textView.setText(getItem(position).getName());
            return textView;
        }
    }
}

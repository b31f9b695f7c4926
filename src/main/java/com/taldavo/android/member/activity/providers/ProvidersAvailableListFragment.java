package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.entities.providers.Provider;

/**
 * The providers of a practice who can be seen now, after a "first available" row for each of the
 * practice's on-demand specialties. Lives in {@link ProvidersFragment}.
 */
public class ProvidersAvailableListFragment extends ListFragment {

    private PracticeProvidersAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new PracticeProvidersAdapter(getActivity(),
                (PracticeProvidersAdapter.OnFirstAvailableSpecialtyListener) getActivity());
        setListAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        MemberAppData.getInstance().getEventTrackerCollection().trackScreen(this);
    }

    /**
     * @param practiceProviders the providers to show, or null to empty the list
     */
    public void setPracticeProviders(PracticeProviders practiceProviders) {
        if (practiceProviders == null) {
            adapter.setData(null, null);
        } else {
            adapter.setData(practiceProviders.getOnDemandSpecialties(), practiceProviders.getAvailableProviders());
        }
    }

    public int getSelectedItemPosition() {
        return getListView().getCheckedItemPosition();
    }

    public void clearSelection() {
        getListView().clearChoices();
        getListView().requestLayout();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // first available rows handle their own clicks, so this is a provider
        l.setItemChecked(position, true);
        ((ProvidersFragment.OnProviderListInteractionListener) getActivity())
                .showProviderDetails((Provider) adapter.getItem(position), false, null, false);
    }

    /**
     * Rows for on-demand specialties ("first available") followed by rows for providers.
     */
    public static class PracticeProvidersAdapter extends BaseAdapter {

        /**
         * Called when the member wants the first available provider of a specialty.
         */
        public interface OnFirstAvailableSpecialtyListener {
            void startFirstAvailable(OnDemandSpecialty onDemandSpecialty);
        }

        private final Context context;
        private final OnFirstAvailableSpecialtyListener listener;
        private OnDemandSpecialty[] specialties = new OnDemandSpecialty[0];
        private Provider[] providers = new Provider[0];

        /**
         * @param listener hears the first available rows; not needed when there are none
         */
        public PracticeProvidersAdapter(Context context, OnFirstAvailableSpecialtyListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Replaces the rows; either array may be null.
         */
        public void setData(OnDemandSpecialty[] specialties, Provider[] providers) {
            this.specialties = specialties != null ? specialties : new OnDemandSpecialty[0];
            this.providers = providers != null ? providers : new Provider[0];
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return specialties.length + providers.length;
        }

        @Override
        public Object getItem(int position) {
            return position < specialties.length ? specialties[position] : providers[position - specialties.length];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView : LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_list_item_activated_2, parent, false);
            TextView text1 = (TextView) row.findViewById(android.R.id.text1);
            TextView text2 = (TextView) row.findViewById(android.R.id.text2);
            if (position < specialties.length) {
                final OnDemandSpecialty specialty = specialties[position];
                text1.setText(context.getString(R.string.providers_first_available, specialty.getTitle()));
                text2.setText("");
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.startFirstAvailable(specialty);
                    }
                });
            } else {
                Provider provider = providers[position - specialties.length];
                text1.setText(provider.fullName());
                text2.setText(provider.getSpecialty() != null ? provider.getSpecialty().getTitle() : "");
                // a recycled first available row must hand its clicks back to the list
                row.setOnClickListener(null);
                row.setClickable(false);
            }
            return row;
        }
    }
}

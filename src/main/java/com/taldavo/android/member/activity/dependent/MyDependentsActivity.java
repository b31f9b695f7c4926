/*
 * Lists the member's dependents and needs a signed-in member. On first creation it adds the list
 * fragment and a dependent responder. The responder's callback finds the list fragment by tag and
 * fills its adapter. The add button, shown only when the server allows it, opens
 * AddDependentActivity for a result; a RESULT_OK result reloads the list through a fresh
 * responder.
 */
package com.taldavo.android.member.activity.dependent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;
import com.taldavo.android.member.util.Constants;
import com.taldavo.android.member.util.ViewUtils;

/**
 * The member's dependents, with a way to add one.
 */
public class MyDependentsActivity extends BaseApplicationFragmentActivity
        implements MemberDependentResponderFragment.OnExistingDependentListener {

    /**
     * Tags used to find the list fragment from the callback and to replace the responder on a
     * reload.
     */
    private static final String MY_DEPENDENTS_FRAGMENT_TAG = "MyDependentsFragment";
    private static final String DEPENDENT_RESPONDER_TAG = "ExistingDependentResponderFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the first onResume, so the base onResume's check that sends the member to
        // sign in applies to this screen.
        isReauthenticationRequired = true;
        setTitle(R.string.my_dependents_title);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MyDependentsFragment(), MY_DEPENDENTS_FRAGMENT_TAG)
                    .commit();
            // Queued after the list fragment's commit; the fragment manager runs commits in order.
            loadDependents();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result from AddDependentActivity reloads the list; a cancelled add
        // leaves it as it is.
        if (requestCode == Constants.ADD_DEPENDENT_REQUEST && resultCode == RESULT_OK) {
            loadDependents();
        }
    }

    private void loadDependents() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any earlier responder is removed in the same transaction, so at most one stays
        // registered under DEPENDENT_RESPONDER_TAG.
        Fragment oldResponder = fm.findFragmentByTag(DEPENDENT_RESPONDER_TAG);
        if (oldResponder != null) {
            ft.remove(oldResponder);
        }
        ft.add(MemberDependentResponderFragment.newInstance(), DEPENDENT_RESPONDER_TAG);
        ft.commit();
    }

    @Override
    public void onExistingDependentsRetrieved(Dependents dependents) {
        // Relies on the list fragment registered under MY_DEPENDENTS_FRAGMENT_TAG having built its
        // view, since setDependents uses the adapter and button made in onCreateView.
        MyDependentsFragment fragment =
                (MyDependentsFragment) getSupportFragmentManager().findFragmentByTag(MY_DEPENDENTS_FRAGMENT_TAG);
        fragment.setDependents(dependents);
    }

    /**
     * Lists the dependents.
     */
    public static class MyDependentsFragment extends TrackingFragment {

        private DependentsAdapter adapter;
        private View addButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.my_dependents, container, false);
            adapter = new DependentsAdapter(getActivity());
            ((ListView) view.findViewById(R.id.my_dependents_list)).setAdapter(adapter);
            addButton = view.findViewById(R.id.my_dependents_add);
            // Hidden until setDependents learns from the server whether dependents may be added.
            addButton.setVisibility(View.GONE);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Started from the activity, so the result reaches
                    // MyDependentsActivity.onActivityResult. No dependent is asked back, because
                    // the list reloads from the server.
                    getActivity().startActivityForResult(AddDependentActivity.makeIntent(getActivity(), false),
                            Constants.ADD_DEPENDENT_REQUEST);
                }
            });
            return view;
        }

        void setDependents(Dependents dependents) {
            // Clear then addAll replaces the list instead of appending, so a reload after an add
            // shows no duplicates.
            adapter.clear();
            adapter.addAll(dependents.getExisting());
            ViewUtils.setVisibleOrGone(addButton, dependents.isCanAddDependents());
        }

        /**
         * Shows each dependent by full name.
         */
        public static class DependentsAdapter extends ArrayAdapter<Dependent> {

            public DependentsAdapter(Context context) {
                super(context, android.R.layout.simple_list_item_1);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The simple_list_item_1 row is a TextView. Its default text is replaced by the
                // full name, with the middle initial included as the installation configuration
                // stored at login says.
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setText(getItem(position).getFullName(
                        MemberAppData.getInstance().getInstallationConfiguration().isShowMiddleInitialOnEnrollment()));
                return textView;
            }
        }
    }
}

package com.taldavo.android.member.activity.healthplan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.enrollment.HealthPlan;
import com.taldavo.android.member.util.ViewUtils;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The health plan part of a form: the plan, the subscriber id and suffix and, for a dependent,
 * the primary subscriber's date of birth. The plan is optional; once one is picked, the
 * subscriber id (and for a dependent the primary subscriber's date of birth) is required.
 */
public class HealthPlanFragment extends Fragment {

    private static final String SUBSCRIPTION = "subscription";
    private static final String DEPENDENT = "dependent";
    private static final String ALPHANUMERIC = "[A-Za-z0-9]*";
    private static final String DOB_PATTERN = "yyyy-MM-dd";

    /** The callback to the activity to which this fragment is attached. */
    public interface OnHealthPlanListener {
        /**
         * The member wants to see the card image of a health plan.
         *
         * @param healthPlanId the encrypted id of the health plan.
         */
        void onHealthPlanInfoClicked(String healthPlanId);
    }

    private List<HealthPlan> healthPlans;
    private boolean dependent;
    private Spinner healthPlanSpinner;
    private EditText subscriberIdText;
    private EditText subscriberSuffixText;
    private EditText primarySubscriberDobText;

    /**
     * Get an instance of this fragment.
     *
     * @param subscription the subscription to show, or null for an empty form.
     * @param dependent    true when the subscription is a dependent's.
     * @return a new instance of this fragment.
     */
    public static HealthPlanFragment newInstance(Subscription subscription, boolean dependent) {
        HealthPlanFragment fragment = new HealthPlanFragment();
        Bundle args = new Bundle();
        args.putString(SUBSCRIPTION, new Gson().toJson(subscription));
        args.putBoolean(DEPENDENT, dependent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        healthPlans = MemberAppData.getInstance().getInstallationConfiguration().getHealthPlans();
        dependent = getArguments().getBoolean(DEPENDENT);
        final Subscription subscription = new Gson().fromJson(getArguments().getString(SUBSCRIPTION), Subscription.class);

        final View view = inflater.inflate(R.layout.health_plan, container, false);
        healthPlanSpinner = (Spinner) view.findViewById(R.id.health_plan_spinner);
        subscriberIdText = (EditText) view.findViewById(R.id.health_plan_subscriber_id);
        subscriberSuffixText = (EditText) view.findViewById(R.id.health_plan_subscriber_suffix);
        primarySubscriberDobText = (EditText) view.findViewById(R.id.health_plan_primary_subscriber_dob);
        final TextView cardLink = (TextView) view.findViewById(R.id.health_plan_card_link);

        // Row 0 is the "no health plan" row; plan i sits at row i + 1.
        final List<String> names = new ArrayList<String>();
        names.add(getString(R.string.health_plan_placeholder));
        for (HealthPlan healthPlan : healthPlans) {
            names.add(healthPlan.getName());
        }
        healthPlanSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.form_filter_spinner, names));
        ViewUtils.setVisibleOrGone(primarySubscriberDobText, dependent);

        if (subscription != null) {
            if (subscription.getHealthPlan() != null) {
                final String planId = subscription.getHealthPlan().getId().getPersistentId();
                for (int i = 0; i < healthPlans.size(); i++) {
                    if (healthPlans.get(i).getId().getPersistentId().equals(planId)) {
                        healthPlanSpinner.setSelection(i + 1);
                    }
                }
            }
            subscriberIdText.setText(subscription.getSubscriberId());
            subscriberSuffixText.setText(subscription.getSubscriberSuffix());
            primarySubscriberDobText.setText(subscription.getPrimarySubscriberDob());
        }

        cardLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final HealthPlan healthPlan = getSelectedHealthPlan();
                if (healthPlan != null) {
                    ((OnHealthPlanListener) getActivity()).onHealthPlanInfoClicked(healthPlan.getId().getEncryptedId());
                }
            }
        });
        return view;
    }

    private HealthPlan getSelectedHealthPlan() {
        final int position = healthPlanSpinner.getSelectedItemPosition();
        return position > 0 ? healthPlans.get(position - 1) : null;
    }

    private static String text(EditText editText) {
        return editText.getText().toString().trim();
    }

    /** The subscriber id, if entered, holds letters and digits only. */
    public boolean validateSubscriberId() {
        if (!text(subscriberIdText).matches(ALPHANUMERIC)) {
            subscriberIdText.setError(getString(R.string.health_plan_subscriber_id_error));
            subscriberIdText.requestFocus();
            return false;
        }
        return true;
    }

    /** The subscriber suffix, if entered, holds letters and digits only. */
    public boolean validateSubscriberSuffix() {
        if (!text(subscriberSuffixText).matches(ALPHANUMERIC)) {
            subscriberSuffixText.setError(getString(R.string.health_plan_subscriber_suffix_error));
            subscriberSuffixText.requestFocus();
            return false;
        }
        return true;
    }

    /** The primary subscriber's date of birth, if asked for and entered, is a yyyy-MM-dd date. */
    public boolean validatePrimarySubscriberDob() {
        final String dob = text(primarySubscriberDobText);
        if (dependent && dob.length() > 0) {
            final SimpleDateFormat format = new SimpleDateFormat(DOB_PATTERN, Locale.US);
            format.setLenient(false);
            try {
                format.parse(dob);
            } catch (ParseException e) {
                primarySubscriberDobText.setError(getString(R.string.health_plan_primary_subscriber_dob_error));
                primarySubscriberDobText.requestFocus();
                return false;
            }
        }
        return true;
    }

    /** Without a plan the info is complete; with one, the required fields are filled in. */
    public boolean isHealthPlanInfoValid() {
        return getSelectedHealthPlan() == null
                || (text(subscriberIdText).length() > 0 && (!dependent || text(primarySubscriberDobText).length() > 0));
    }

    /** Marks the required fields that are empty. */
    public void displayHealthPlanInfoErrors() {
        if (text(subscriberIdText).length() == 0) {
            subscriberIdText.setError(getString(R.string.health_plan_required_error));
        }
        if (dependent && text(primarySubscriberDobText).length() == 0) {
            primarySubscriberDobText.setError(getString(R.string.health_plan_required_error));
        }
    }

    /** The subscription entered, or null when no plan is picked. */
    public Subscription getSubscription() {
        final HealthPlan healthPlan = getSelectedHealthPlan();
        if (healthPlan == null) {
            return null;
        }
        final Subscription subscription = new Subscription();
        subscription.setHealthPlan(healthPlan);
        subscription.setSubscriberId(text(subscriberIdText));
        subscription.setSubscriberSuffix(text(subscriberSuffixText));
        if (dependent) {
            subscription.setPrimarySubscriberDob(text(primarySubscriberDobText));
        }
        return subscription;
    }
}

/*
 * Shows the given subscription inside a child HealthPlanFragment, with the title and timeline
 * image chosen by the dependent and matchmaker flags. The subscription travels in the arguments as
 * JSON and is rebuilt only when the child is first added. When continue is pressed, the child's
 * checks run and its edited subscription goes to the host, which must implement
 * ReviewInsuranceListener.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.healthplan.HealthPlanFragment;
import com.taldavo.android.member.entities.Subscription;
import com.google.gson.Gson;

/**
 * Shows the health plan the visit will be billed to, for the member to check or change before the
 * cost is calculated.
 */
public class ReviewInsuranceFragment extends TrackingFragment {

    private static final String SUBSCRIPTION = "subscription";
    private static final String DEPENDENT = "dependent";
    private static final String MATCH_MAKER_FLOW = "matchMakerFlow";

    /**
     * Callback for the host activity.
     */
    public interface ReviewInsuranceListener {
        /**
         * The subscription may be null, since the health plan form returns null when no plan is
         * picked.
         */
        void onReviewInsuranceContinue(Subscription subscription);
    }

    public static ReviewInsuranceFragment newInstance(Subscription subscription, boolean dependent,
            boolean matchMakerFlow) {
        ReviewInsuranceFragment fragment = new ReviewInsuranceFragment();
        Bundle args = new Bundle();
        // Subscription is not Parcelable: kept as JSON
        args.putString(SUBSCRIPTION, new Gson().toJson(subscription));
        args.putBoolean(DEPENDENT, dependent);
        args.putBoolean(MATCH_MAKER_FLOW, matchMakerFlow);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.review_insurance_fragment, container, false);
        final Bundle args = getArguments();

        // in the matchmaker flow the timeline has one more step
        if (args.getBoolean(MATCH_MAKER_FLOW)) {
            ImageView timelineImage = (ImageView) rootView.findViewById(R.id.engagement_timeline_image);
            timelineImage.setImageResource(R.drawable.img_intaketimeline_oncall_step4);
        }
        if (args.getBoolean(DEPENDENT)) {
            TextView title = (TextView) rootView.findViewById(R.id.reviewInsuranceTitle);
            title.setText(R.string.review_insurance_dependent_title);
        }

        // The child is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would stack a second form in the same container.
        if (savedInstanceState == null) {
            Subscription subscription = new Gson().fromJson(args.getString(SUBSCRIPTION), Subscription.class);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.health_plan_fragment, HealthPlanFragment.newInstance(subscription, args.getBoolean(DEPENDENT)))
                    .commit();
        }

        Button btnContinue = (Button) rootView.findViewById(R.id.btnReviewInsuranceContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The child is looked up by container id at click time, so the restored instance
                // is found after recreation.
                HealthPlanFragment healthPlanFragment = (HealthPlanFragment) getChildFragmentManager()
                        .findFragmentById(R.id.health_plan_fragment);
                // Checks stop at the first failure. Empty required fields are marked first, and
                // only when all are filled are the id, suffix and date formats checked in turn.
                // For example, with a plan picked and id "AB-1", the required check passes, the id
                // check fails, and the host is not called.
                if (!healthPlanFragment.isHealthPlanInfoValid()) {
                    healthPlanFragment.displayHealthPlanInfoErrors();
                } else if (healthPlanFragment.validateSubscriberId() && healthPlanFragment.validateSubscriberSuffix()
                        && healthPlanFragment.validatePrimarySubscriberDob()) {
                    ((ReviewInsuranceListener) getActivity())
                            .onReviewInsuranceContinue(healthPlanFragment.getSubscription());
                }
            }
        });
        return rootView;
    }
}

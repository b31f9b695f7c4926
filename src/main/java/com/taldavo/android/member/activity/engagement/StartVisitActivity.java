/*
 * Builds an EngagementResource for a visit and hands it on. When the intent carries dependents,
 * the member picks from a list of themself plus each dependent; otherwise the visit starts at once
 * for the member. With an on-demand specialty, the resource goes to MatchmakerActivity. With a
 * provider, a ProviderInfoResponderFragment loads the provider's info, and its callback adds a
 * VidyoEngagementResponderFragment. That fragment's callbacks lead to the insurance review, the
 * visit-ended screen or an error dialog. The resource is shared across these steps and saved with
 * the instance state.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.ProviderInfoResponderFragment;
import com.taldavo.android.member.fragment.VidyoEngagementResponderFragment;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts a visit from the provider screens. The visit is for the member unless one of the
 * member's dependents is picked. With an on-demand specialty the matchmaker finds the provider;
 * with a provider the engagement is created here and the member goes on to the insurance review.
 */
public class StartVisitActivity extends BaseApplicationFragmentActivity implements
        ProviderInfoResponderFragment.OnProviderInfoUpdatedListener,
        VidyoEngagementResponderFragment.OnVidyoEngagementCreatedListener {

    /**
     * Intent extra and saved-state keys; ENGAGEMENT_INFO matches the key VisitEndedActivity reads.
     */
    private static final String PROVIDER = "provider";
    private static final String ON_DEMAND_SPECIALTY = "onDemandSpecialty";
    private static final String DEPENDENTS = "dependents";
    private static final String OTHER_PROVIDERS_AVAILABLE = "otherProvidersAvailable";
    private static final String ENGAGEMENT = "engagement";
    private static final String ENGAGEMENT_INFO = "engagementInfo";

    /**
     * Null when the intent was built from an on-demand specialty.
     */
    private Provider provider;
    /**
     * Null until startVisit runs; the responder callbacks depend on it being set.
     */
    private EngagementResource engagementResource;

    public static Intent makeIntent(Context context, Provider provider, boolean otherProvidersAvailable) {
        // Without dependents there is nothing to choose, so the visit starts straight away for the
        // member.
        return makeIntent(context, provider, null, otherProvidersAvailable);
    }

    public static Intent makeIntent(Context context, Provider provider, Dependents dependents,
            boolean otherProvidersAvailable) {
        Intent intent = new Intent(context, StartVisitActivity.class);
        intent.putExtra(PROVIDER, provider);
        intent.putExtra(DEPENDENTS, dependents);
        intent.putExtra(OTHER_PROVIDERS_AVAILABLE, otherProvidersAvailable);
        return intent;
    }

    /**
     * No provider extra is set here, so startVisit takes the matchmaker branch.
     */
    public static Intent makeIntent(Context context, OnDemandSpecialty onDemandSpecialty, Dependents dependents,
            boolean otherProvidersAvailable) {
        Intent intent = new Intent(context, StartVisitActivity.class);
        intent.putExtra(ON_DEMAND_SPECIALTY, onDemandSpecialty);
        intent.putExtra(DEPENDENTS, dependents);
        intent.putExtra(OTHER_PROVIDERS_AVAILABLE, otherProvidersAvailable);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        provider = getIntent().getParcelableExtra(PROVIDER);
        // After recreation, the resource built earlier is restored so that later responder
        // callbacks still have it.
        if (savedInstanceState != null) {
            engagementResource = savedInstanceState.getParcelable(ENGAGEMENT);
        }

        final Dependents dependents = getIntent().getParcelableExtra(DEPENDENTS);
        // With no existing dependents there is no choice to offer. On first creation the visit
        // starts for the member. On recreation startVisit is not called again, so no second
        // request is added. No layout is set in this branch.
        if (dependents == null || dependents.getExisting() == null || dependents.getExisting().isEmpty()) {
            if (savedInstanceState == null) {
                startVisit(null);
            }
            return;
        }

        // ask who the visit is for: the member first, then the dependents
        setContentView(R.layout.start_visit_activity);
        // Row 0 is the member and dependent i sits at row i + 1; the click handler undoes this
        // with position - 1.
        List<String> names = new ArrayList<String>();
        names.add(getString(R.string.start_visit_myself));
        for (Dependent dependent : dependents.getExisting()) {
            names.add(dependent.getFullName(false));
        }
        final ListView whoList = (ListView) findViewById(R.id.startVisitWhoList);
        whoList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        whoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Disabling the list stops a second tap from starting a second visit. For example,
                // tapping row 2 starts the visit for getExisting().get(1).
                whoList.setEnabled(false);
                startVisit(position == 0 ? null : dependents.getExisting().get(position - 1));
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ENGAGEMENT, engagementResource);
    }

    private void startVisit(Dependent dependent) {
        // A fresh resource replaces any earlier one. A null dependent means the visit is for the
        // member, and then no dependent id is set.
        engagementResource = new EngagementResource();
        engagementResource.setDependent(dependent);
        if (dependent != null) {
            engagementResource.setDependentId(dependent.getId().getEncryptedId());
        }
        engagementResource.setOtherProvidersAvailable(getIntent().getBooleanExtra(OTHER_PROVIDERS_AVAILABLE, false));
        OnDemandSpecialty onDemandSpecialty = getIntent().getParcelableExtra(ON_DEMAND_SPECIALTY);
        // This branch finishes the activity right away, so the provider callbacks below are only
        // reached from the provider branch.
        if (onDemandSpecialty != null) {
            engagementResource.setOnDemandSpecialty(onDemandSpecialty);
            startActivity(MatchmakerActivity.makeIntent(this, engagementResource));
            finish();
        } else {
            // the provider's info carries the disclaimer (or legal entity) the engagement needs
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(ProviderInfoResponderFragment.newInstance(provider, false, null, true), "ProviderInfoResponderFragment");
            // commitAllowingStateLoss lets the transaction run even after the state has been
            // saved, without throwing.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onProviderInfoUpdated(ProviderInfo providerInfo) {
        // Both values must be in the resource before it is handed to
        // VidyoEngagementResponderFragment below.
        engagementResource.setPrivacyDisclaimer(providerInfo.getPrivacyDisclaimer());
        engagementResource.setLegalEntity(providerInfo.getLegalEntity());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(VidyoEngagementResponderFragment.newInstance(provider, engagementResource),
                "VidyoEngagementResponderFragment");
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onVidyoEngagementCreated(EngagementInfo engagementInfo) {
        // Success moves on to the insurance review and closes this screen, so back does not return
        // here.
        startActivity(ReviewInsuranceActivity.makeIntent(this, engagementInfo, null, false));
        finish();
    }

    @Override
    public void onVidyoEngagementCreatedError(EngagementInfo engagementInfo, RestClientErrorReason olcError) {
        // Only PROVIDER_OFFLINE leads to the visit-ended screen, which reads the provider from the
        // engagement info. Every other error shows a dialog naming the provider.
        if (olcError == RestClientErrorReason.PROVIDER_OFFLINE) {
            Intent intent = new Intent(this, VisitEndedActivity.class);
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(intent);
            finish();
        } else {
            // The string is formatted with the provider's name, then its HTML markup is turned
            // into plain text by Html.fromHtml(...).toString().
            String message = Html.fromHtml(getString(R.string.provider_not_available, provider.fullName())).toString();
            CustomAlertDialogFragment.showSimpleDialog(this, "provider_not_available", message,
                    new CustomAlertDialogFragment.CustomAlertDialogListener() {
                        @Override
                        public void onPositiveClick(int id) {
                            // The positive button closes the activity; the negative one does
                            // nothing and leaves the member here.
                            finish();
                        }

                        @Override
                        public void onNegativeClick(int id) {
                        }
                    });
        }
    }
}

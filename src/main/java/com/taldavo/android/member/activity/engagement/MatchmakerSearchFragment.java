/*
 * Drives the matchmaker screen through three sections, chosen from two flags and the provider
 * field. The start section shows before a search, the searching section shows while a search is on
 * and no provider is held, and the provider section shows while one is held. Clicks change these
 * fields, redraw through updateViews and report to the host activity. The host must implement
 * OnMatchmakerSearchListener and sends a found provider back through showProviderAccepted. The
 * mode decides whether the provider section asks for approval or offers continue. The instance is
 * retained so the fields survive a configuration change.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.ViewUtils;

/**
 * The matchmaker screen: the member starts a search for the first available provider, waits, and
 * then continues with the provider found (or approves / declines it first in approval mode).
 */
public class MatchmakerSearchFragment extends Fragment {

    /**
     * Argument keys written in newInstance and read in onCreate and onCreateView.
     */
    private static final String CONTACT_POLICY = "contactPolicy";
    private static final String ON_DEMAND_SPECIALTY = "onDemandSpecialty";

    /**
     * Callbacks for the host activity.
     */
    public interface OnMatchmakerSearchListener {
        void onMatchmakerSearchContinueClick();

        void onPermissionFeedbackClick(boolean approved, Provider provider);

        void onMatchmakerCancelClick();

        /**
         * Receives the mode chosen at start, either the approval-required or the automatic contact
         * policy constant of MatchmakerActivity.
         */
        void onMatchMakerSearchStart(String mode);
    }

    private View rootView;
    /**
     * Starts as the contactPolicy argument and is replaced by the checkbox choice on each start
     * click.
     */
    private String mode;
    /**
     * Set by a start click or by showProviderAccepted; nothing in this class sets it back to
     * false.
     */
    private boolean searchStarted = false;
    /**
     * When true, a provider shown in approval mode offers continue instead of approve and decline.
     * sendFeedback sets it to the member's decision, and each start click clears it.
     */
    private boolean approvalSent = false;
    /**
     * Null before a result and again after the member acts on one, which puts the screen back on
     * the searching section while searchStarted holds.
     */
    private Provider provider;

    public static MatchmakerSearchFragment newInstance(String contactPolicy, OnDemandSpecialty onDemandSpecialty) {
        MatchmakerSearchFragment fragment = new MatchmakerSearchFragment();
        Bundle args = new Bundle();
        args.putString(CONTACT_POLICY, contactPolicy);
        args.putParcelable(ON_DEMAND_SPECIALTY, onDemandSpecialty);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the search state lives in the fields, so keep them over a configuration change
        setRetainInstance(true);
        // A retained fragment does not run onCreate again on rotation, so a mode picked later by
        // the member is not overwritten by the argument.
        mode = getArguments().getString(CONTACT_POLICY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.matchmaker_search_fragment, container, false);
        // The specialty argument must be present; a null value makes getTitle throw.
        OnDemandSpecialty onDemandSpecialty = getArguments().getParcelable(ON_DEMAND_SPECIALTY);
        TextView specialtyTitle = (TextView) rootView.findViewById(R.id.matchmakerSpecialtyTitle);
        specialtyTitle.setText(onDemandSpecialty.getTitle());

        final CheckBox approvalCheckBox = (CheckBox) rootView.findViewById(R.id.matchmakerApprovalCheckBox);
        // Reads the field rather than the argument, so after rotation the checkbox shows the mode
        // last started with.
        approvalCheckBox.setChecked(MatchmakerActivity.CONTACT_POLICY_APPROVAL_REQUIRED.equals(mode));

        Button btnStart = (Button) rootView.findViewById(R.id.btnMatchmakerStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox state at click time decides the mode sent to the host, so the
                // member can switch policy before starting.
                mode = approvalCheckBox.isChecked() ? MatchmakerActivity.CONTACT_POLICY_APPROVAL_REQUIRED
                        : MatchmakerActivity.CONTACT_POLICY_AUTOMATIC;
                // Clearing approvalSent and provider begins a fresh search. For example, after a
                // decline the next start shows the searching section, not the old provider.
                searchStarted = true;
                approvalSent = false;
                provider = null;
                updateViews();
                getListener().onMatchMakerSearchStart(mode);
            }
        });

        Button btnContinue = (Button) rootView.findViewById(R.id.btnMatchmakerContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the provider returns the screen to the searching section, because
                // searchStarted stays true, while the host moves on.
                provider = null;
                updateViews();
                getListener().onMatchmakerSearchContinueClick();
            }
        });

        Button btnApprove = (Button) rootView.findViewById(R.id.btnMatchmakerApprove);
        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback(true);
            }
        });

        Button btnDecline = (Button) rootView.findViewById(R.id.btnMatchmakerDecline);
        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback(false);
            }
        });

        Button btnCancel = (Button) rootView.findViewById(R.id.btnMatchmakerCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only notifies the host; the search fields are left unchanged.
                getListener().onMatchmakerCancelClick();
            }
        });

        updateViews();
        return rootView;
    }

    /**
     * Shows the provider the matchmaker found. In approval mode the member approves or declines
     * the provider first; once approved (or in automatic mode) the member can continue.
     */
    public void showProviderAccepted(Provider provider, ProviderInfo providerInfo) {
        // Also sets searchStarted, so the provider section and cancel button show even if the host
        // calls this before any start click.
        this.provider = provider;
        searchStarted = true;
        updateViews();
    }

    private void sendFeedback(boolean approved) {
        // The provider is kept in a local before the field is cleared, so the host still receives
        // it. A decline leaves approvalSent false and returns to searching. An approval sets it
        // true, so a provider shown next in approval mode offers continue directly.
        Provider shownProvider = provider;
        approvalSent = approved;
        provider = null;
        updateViews();
        getListener().onPermissionFeedbackClick(approved, shownProvider);
    }

    private void updateViews() {
        // showProviderAccepted may run before the view exists; the state is then drawn by the
        // updateViews call at the end of onCreateView.
        if (rootView == null) {
            return;
        }
        ViewUtils.setVisibleOrGone(rootView.findViewById(R.id.matchmakerStartSection), !searchStarted);
        ViewUtils.setVisibleOrGone(rootView.findViewById(R.id.matchmakerSearchingSection), searchStarted && provider == null);
        ViewUtils.setVisibleOrGone(rootView.findViewById(R.id.matchmakerProviderSection), provider != null);
        ViewUtils.setVisibleOrGone(rootView.findViewById(R.id.btnMatchmakerCancel), searchStarted);
        // The name and buttons are only updated while a provider is shown; otherwise they keep
        // their last state inside the hidden section.
        if (provider != null) {
            TextView providerName = (TextView) rootView.findViewById(R.id.matchmakerProviderName);
            providerName.setText(provider.fullName());
            // Example: in approval-required mode with approvalSent false, approve and decline show
            // and continue hides. With approvalSent true, or in automatic mode, only continue
            // shows.
            boolean askApproval = MatchmakerActivity.CONTACT_POLICY_APPROVAL_REQUIRED.equals(mode) && !approvalSent;
            ViewUtils.setVisibleOrGone(rootView.findViewById(R.id.btnMatchmakerContinue), !askApproval);
            ViewUtils.setVisibleOrGone(rootView.findViewById(R.id.btnMatchmakerApprove), askApproval);
            ViewUtils.setVisibleOrGone(rootView.findViewById(R.id.btnMatchmakerDecline), askApproval);
        }
    }

    private OnMatchmakerSearchListener getListener() {
        // The host must implement the interface, or this cast throws at the first callback.
        return (OnMatchmakerSearchListener) getActivity();
    }
}

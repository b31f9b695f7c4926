/*
 * Covers the matchmaker search once no providers are left. newInstance stores the contact policy
 * and whether any provider was shown, and onCreateView picks one of three messages from them. Both
 * buttons call back to the host, which must implement OnMatchmakerProvidersExhaustedListener
 * because it is cast to it. Restart first queues this fragment's removal and then tells the host
 * to search again.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;

/**
 * Shown over the search when the matchmaker has run out of providers; the member finishes or
 * searches again.
 */
public class MatchmakerProvidersExhaustedFragment extends Fragment {

    /**
     * Argument keys read back in onCreateView.
     */
    private static final String CONTACT_POLICY = "contactPolicy";
    private static final String HAS_BEEN_SHOWN_A_PROVIDER = "hasBeenShownAProvider";

    /**
     * Callbacks for the host activity.
     */
    public interface OnMatchmakerProvidersExhaustedListener {
        void onExhaustedFinishClick();

        void onExhaustedRestartClick();
    }

    /**
     * Both values go into the arguments, so they survive recreation of the fragment.
     */
    public static Fragment newInstance(String contactPolicy, boolean hasBeenShownAProvider) {
        MatchmakerProvidersExhaustedFragment fragment = new MatchmakerProvidersExhaustedFragment();
        Bundle args = new Bundle();
        args.putString(CONTACT_POLICY, contactPolicy);
        args.putBoolean(HAS_BEEN_SHOWN_A_PROVIDER, hasBeenShownAProvider);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.matchmaker_providers_exhausted_fragment, container, false);
        Bundle args = getArguments();
        TextView message = (TextView) rootView.findViewById(R.id.matchmakerExhaustedMessage);
        // Order matters. With no provider shown, the "none" text wins whatever the policy.
        // Otherwise an approval-required policy gives the "declined" text and anything else gives
        // "no more". For example, a provider shown with a null policy gives "no more", and calling
        // equals on the constant avoids a null dereference.
        if (!args.getBoolean(HAS_BEEN_SHOWN_A_PROVIDER)) {
            message.setText(R.string.matchmaker_exhausted_none_message);
        } else if (MatchmakerActivity.CONTACT_POLICY_APPROVAL_REQUIRED.equals(args.getString(CONTACT_POLICY))) {
            message.setText(R.string.matchmaker_exhausted_declined_message);
        } else {
            message.setText(R.string.matchmaker_exhausted_no_more_message);
        }

        // Finish leaves the decision to the host; this fragment stays in place.
        Button btnFinish = (Button) rootView.findViewById(R.id.btnMatchmakerExhaustedFinish);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnMatchmakerProvidersExhaustedListener) getActivity()).onExhaustedFinishClick();
            }
        });

        Button btnRestart = (Button) rootView.findViewById(R.id.btnMatchmakerExhaustedRestart);
        btnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is taken as listener before the fragment's removal is queued, then told
                // to restart.
                OnMatchmakerProvidersExhaustedListener listener = (OnMatchmakerProvidersExhaustedListener) getActivity();
                // uncover the search again
                getFragmentManager().beginTransaction().remove(MatchmakerProvidersExhaustedFragment.this).commit();
                listener.onExhaustedRestartClick();
            }
        });
        return rootView;
    }
}

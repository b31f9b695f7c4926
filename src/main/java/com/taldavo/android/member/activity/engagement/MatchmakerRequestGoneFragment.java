/*
 * Shows a single restart button over the search. Pressing it removes this fragment and then asks
 * the host activity, which must implement OnMatchmakerRequestRestartListener, to restart the
 * matchmaker request. The fragment keeps no state and takes no arguments.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.taldavo.android.member.R;

/**
 * Shown over the search when the matchmaker request has expired; the member can search again.
 */
public class MatchmakerRequestGoneFragment extends Fragment {

    /**
     * Callback for the host activity.
     */
    public interface OnMatchmakerRequestRestartListener {
        void onMatchmakerRequestRestart();
    }

    public static Fragment newInstance() {
        return new MatchmakerRequestGoneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.matchmaker_request_gone_fragment, container, false);
        Button btnRestart = (Button) rootView.findViewById(R.id.btnMatchmakerRequestRestart);
        btnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is cast on every press, so a host that does not implement the
                // listener fails only when the button is pressed, not when the fragment is
                // attached.
                OnMatchmakerRequestRestartListener listener = (OnMatchmakerRequestRestartListener) getActivity();
                // uncover the search again
                getFragmentManager().beginTransaction().remove(MatchmakerRequestGoneFragment.this).commit();
                // The removal is only scheduled by commit(), so the host is called while this
                // fragment is still attached.
                listener.onMatchmakerRequestRestart();
            }
        });
        return rootView;
    }
}

package com.taldavo.android.member.activity.providers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldavo.android.member.R;

/**
 * Offered when no provider of the practice is free: the matchmaker finds the first provider who is.
 */
public class MatchmakerIntroFragment extends Fragment {

    /**
     * Implemented by the host activity to start the matchmaker.
     */
    public interface MatchmakerStarterListener {
        void startMatchmaker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.matchmaker_intro, container, false);
        view.findViewById(R.id.matchmaker_intro_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MatchmakerStarterListener) getActivity()).startMatchmaker();
            }
        });
        return view;
    }
}

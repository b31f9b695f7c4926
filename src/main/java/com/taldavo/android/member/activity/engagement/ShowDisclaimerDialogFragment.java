package com.taldavo.android.member.activity.engagement;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.google.gson.Gson;

/**
 * Shows the text of a disclaimer (such as the terms of use) in a dialog.
 */
public class ShowDisclaimerDialogFragment extends DialogFragment {

    private static final String DISCLAIMER = "disclaimer";

    /**
     * Get an instance of this fragment.
     *
     * @param disclaimer the disclaimer to show.
     * @return a new instance of this fragment.
     */
    public static ShowDisclaimerDialogFragment newInstance(Disclaimer disclaimer) {
        ShowDisclaimerDialogFragment fragment = new ShowDisclaimerDialogFragment();
        Bundle args = new Bundle();
        // The disclaimer is kept as JSON, so it survives the fragment being recreated.
        args.putString(DISCLAIMER, new Gson().toJson(disclaimer));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Disclaimer disclaimer = new Gson().fromJson(getArguments().getString(DISCLAIMER), Disclaimer.class);
        String legalText = disclaimer.getLegalText() != null ? disclaimer.getLegalText() : "";
        return new AlertDialog.Builder(getActivity())
                .setMessage(Html.fromHtml(legalText))
                .setPositiveButton(R.string.misc_ok, null)
                .create();
    }
}

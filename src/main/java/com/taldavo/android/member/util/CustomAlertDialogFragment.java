/*
 * Shows a one- or two-button alert dialog whose content travels as serialized params in the
 * fragment's arguments. The static helpers build those params, create the fragment through
 * newInstance, attach an optional listener and show it under a tag. onCreateDialog reads the
 * params back to set the message, the title and the buttons. onStart then applies the button text
 * styles. The listener lives only in a field, so getListener decides at click time whether clicks
 * go to that listener or to the host activity.
 */
package com.taldavo.android.member.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.widget.Button;

import com.taldavo.android.member.R;

/**
 * An alert dialog built from {@link CustomAlertDialogBuilderParams}. The button clicks go to the
 * listener that was set, or, when none is (e.g. after re-creation), to the host activity if it
 * implements {@link CustomAlertDialogListener}. The int handed to the listener is the string
 * resource id of the clicked button's text.
 */
public class CustomAlertDialogFragment extends DialogFragment {

    /**
     * Arguments key for the params; newInstance writes it, and both onCreateDialog and onStart
     * read it back.
     */
    private static final String PARAMS = "params";

    /**
     * Not saved in the arguments, so a re-created fragment has null here until setListener is
     * called again.
     */
    private CustomAlertDialogListener listener;

    /**
     * Button callbacks of the dialog.
     */
    public interface CustomAlertDialogListener {
        void onPositiveClick(int requestCode);

        void onNegativeClick(int requestCode);
    }

    /**
     * Params must not be null, since onCreateDialog and onStart dereference them without a check.
     */
    public static CustomAlertDialogFragment newInstance(CustomAlertDialogBuilderParams params) {
        CustomAlertDialogFragment fragment = new CustomAlertDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAMS, params);
        fragment.setArguments(args);
        return fragment;
    }

    public static void showDialog(FragmentActivity activity, String tag, CustomAlertDialogBuilderParams params,
            CustomAlertDialogListener listener) {
        show(activity.getSupportFragmentManager(), tag, params, listener);
    }

    public static void showDialog(Fragment fragment, String tag, CustomAlertDialogBuilderParams params,
            CustomAlertDialogListener listener) {
        // Uses the manager the given fragment is attached to, so that fragment must already be
        // added.
        show(fragment.getFragmentManager(), tag, params, listener);
    }

    /**
     * A one-button (OK) dialog with the given message resource.
     */
    public static void showSimpleDialog(FragmentActivity activity, String tag, int messageId) {
        // A null listener leaves the clicks to the activity, and only if it implements the
        // listener interface.
        showSimpleDialog(activity, tag, messageId, null);
    }

    public static void showSimpleDialog(FragmentActivity activity, String tag, CharSequence message) {
        showSimpleDialog(activity, tag, message, null);
    }

    public static void showSimpleDialog(FragmentActivity activity, String tag, int messageId,
            CustomAlertDialogListener listener) {
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        // Negative id stays 0, so the dialog gets only the OK button and can be cancelled.
        params.buildOneButtonDialog(messageId, R.string.misc_ok, true);
        showDialog(activity, tag, params, listener);
    }

    public static void showSimpleDialog(FragmentActivity activity, String tag, CharSequence message,
            CustomAlertDialogListener listener) {
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(message, R.string.misc_ok, true);
        showDialog(activity, tag, params, listener);
    }

    private static void show(FragmentManager fm, String tag, CustomAlertDialogBuilderParams params,
            CustomAlertDialogListener listener) {
        CustomAlertDialogFragment fragment = newInstance(params);
        fragment.setListener(listener);
        // The listener is set before show, so it is in place before any click can arrive.
        fragment.show(fm, tag);
    }

    public void setListener(CustomAlertDialogListener listener) {
        this.listener = listener;
    }

    private CustomAlertDialogListener getListener() {
        // Checked per click, not cached, so after re-creation a listening activity still receives
        // the callbacks.
        if (listener == null && getActivity() instanceof CustomAlertDialogListener) {
            return (CustomAlertDialogListener) getActivity();
        }
        return listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CustomAlertDialogBuilderParams params =
                (CustomAlertDialogBuilderParams) getArguments().getSerializable(PARAMS);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A non-zero resource id wins; buildTwoButtonDialog sets it to 0 whenever text is given
        // instead.
        if (params.messageId != 0) {
            builder.setMessage(params.messageId);
        } else {
            // Html.fromHtml turns back the Html.toHtml the params applied to a Spanned message,
            // restoring its styling.
            builder.setMessage(params.messageIsHtml ? Html.fromHtml(params.message) : params.message);
        }
        if (params.titleText != null) {
            builder.setTitle(params.titleText);
        }
        builder.setPositiveButton(params.positiveButtonTextId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CustomAlertDialogListener l = getListener();
                if (l != null) {
                    // Passes the button's text id, so two dialogs using the same OK text report
                    // the same value.
                    l.onPositiveClick(params.positiveButtonTextId);
                }
            }
        });
        // A zero id means the params were built as a one-button dialog, so no negative button is
        // added.
        if (params.negativeButtonTextId != 0) {
            builder.setNegativeButton(params.negativeButtonTextId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CustomAlertDialogListener l = getListener();
                    if (l != null) {
                        l.onNegativeClick(params.negativeButtonTextId);
                    }
                }
            });
        }
        // Set on the fragment, whose cancelable flag governs back-press and outside-touch
        // cancelling of its dialog.
        setCancelable(params.cancelable);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist only once the dialog is shown, which super.onStart does, so styling
        // cannot happen in onCreateDialog.
        CustomAlertDialogBuilderParams params = (CustomAlertDialogBuilderParams) getArguments().getSerializable(PARAMS);
        AlertDialog dialog = (AlertDialog) getDialog();
        // getButton answers null for the negative button of a one-button dialog, and
        // setButtonStyle skips it.
        setButtonStyle(dialog.getButton(DialogInterface.BUTTON_POSITIVE), params.positiveButtonTextStyleId);
        setButtonStyle(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), params.negativeButtonTextStyleId);
    }

    @SuppressWarnings("deprecation")
    private void setButtonStyle(Button button, int styleId) {
        if (button != null && styleId != 0) {
            // The Context overload is deprecated, hence the suppression; a style id of 0 keeps the
            // default look.
            button.setTextAppearance(getActivity(), styleId);
        }
    }
}

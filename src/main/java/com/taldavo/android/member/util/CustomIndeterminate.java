package com.taldavo.android.member.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

import com.taldavo.android.member.R;

/**
 * One app-wide indeterminate progress dialog, shown over a screen while its list loads.
 */
public class CustomIndeterminate {

    private static CustomIndeterminate instance;

    private final ProgressDialog dialog;

    private CustomIndeterminate(Activity activity) {
        dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setMessage(activity.getString(R.string.progress_loading));
    }

    /**
     * Creates the dialog for the activity, replacing (and dismissing) a previous one.
     *
     * @param activity the activity the dialog shows over
     * @param fragment the fragment whose content is loading
     */
    public static void initInstance(Activity activity, Fragment fragment) {
        destroyInstance(fragment.getClass().getName());
        instance = new CustomIndeterminate(activity);
    }

    public static void showDialog() {
        if (instance != null) {
            instance.dialog.show();
        }
    }

    /**
     * Dismisses and drops the dialog.
     *
     * @param tag the log tag of the caller
     */
    public static void destroyInstance(String tag) {
        if (instance != null) {
            LogUtil.d(tag, "destroying the progress dialog");
            if (instance.dialog.isShowing()) {
                instance.dialog.dismiss();
            }
            instance = null;
        }
    }
}

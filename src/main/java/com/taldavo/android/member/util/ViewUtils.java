package com.taldavo.android.member.util;

import android.view.View;

/**
 * View helpers.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Shows the view when visible is true, otherwise removes it from the layout (GONE).
     */
    public static void setVisibleOrGone(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

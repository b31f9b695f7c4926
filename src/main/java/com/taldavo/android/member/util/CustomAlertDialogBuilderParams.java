package com.taldavo.android.member.util;

import android.text.Html;
import android.text.Spanned;

import java.io.Serializable;

/**
 * What a {@link CustomAlertDialogFragment} shows: message, optional title, one or two buttons
 * (by string resource) and whether it can be cancelled. Serializable, so it travels in the
 * fragment's arguments and the dialog survives re-creation. A styled (Spanned) message is kept as
 * HTML.
 */
public class CustomAlertDialogBuilderParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Message string resource, or 0 when {@link #message} is set. */
    int messageId;
    String message;
    boolean messageIsHtml;
    String titleText;
    int positiveButtonTextId;
    /** 0 for a one-button dialog. */
    int negativeButtonTextId;
    boolean cancelable;
    int positiveButtonTextStyleId;
    int negativeButtonTextStyleId;

    public CustomAlertDialogBuilderParams() {
    }

    public void buildOneButtonDialog(int messageId, int buttonTextId, boolean cancelable) {
        this.messageId = messageId;
        this.message = null;
        this.positiveButtonTextId = buttonTextId;
        this.negativeButtonTextId = 0;
        this.cancelable = cancelable;
    }

    public void buildOneButtonDialog(CharSequence message, int buttonTextId, boolean cancelable) {
        buildTwoButtonDialog(message, buttonTextId, 0, cancelable);
    }

    public void buildTwoButtonDialog(CharSequence message, int positiveButtonTextId, int negativeButtonTextId,
            boolean cancelable) {
        this.messageId = 0;
        this.messageIsHtml = message instanceof Spanned;
        this.message = messageIsHtml ? Html.toHtml((Spanned) message) : String.valueOf(message);
        this.positiveButtonTextId = positiveButtonTextId;
        this.negativeButtonTextId = negativeButtonTextId;
        this.cancelable = cancelable;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setPositiveButtonTextStyleId(int positiveButtonTextStyleId) {
        this.positiveButtonTextStyleId = positiveButtonTextStyleId;
    }

    public void setNegativeButtonTextStyleId(int negativeButtonTextStyleId) {
        this.negativeButtonTextStyleId = negativeButtonTextStyleId;
    }
}

package com.taldavo.android.member.activity.messages;

/**
 * Shows one secure message of the sent items.
 */
public class MessageDetailSentActivity extends AbstractMessageDetailActivity {

    public static class MessageDetailSentFragment extends AbstractMessageDetailActivity.MessageDetailFragment {
    }
}

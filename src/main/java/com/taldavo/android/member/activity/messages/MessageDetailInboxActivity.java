package com.taldavo.android.member.activity.messages;

/**
 * Shows one secure message of the inbox.
 */
public class MessageDetailInboxActivity extends AbstractMessageDetailActivity {

    public static class MessageDetailInboxFragment extends AbstractMessageDetailActivity.MessageDetailFragment {
    }
}

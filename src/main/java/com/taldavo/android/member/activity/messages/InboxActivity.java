package com.taldavo.android.member.activity.messages;

import android.os.Bundle;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;

/**
 * The member's message inbox.
 */
public class InboxActivity extends BaseApplicationFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_message);
        TextView messageText = (TextView) findViewById(R.id.plain_message_text);
        // The unread total is null until the member updates have been polled once.
        Integer unread = MemberAppData.getInstance().getUnreadMsgTotal();
        messageText.setText(getString(R.string.inbox_unread_text, unread != null ? unread : 0));
    }
}

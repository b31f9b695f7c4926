package com.taldavo.android.member.activity.messages;

import android.os.Bundle;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.util.MessageConstants;
import com.taldavo.android.member.util.MessageUtils;

/**
 * The screen for writing a new secure message. It shows to whom the message goes: the provider
 * passed under "provider", or for a reply or forward of "srcMsg" the other side of that message
 * (its sender for an inbox message, its recipients for a sent one).
 */
public class NewMessageActivity extends BaseApplicationFragmentActivity {

    private static final String PROVIDER = "provider";
    private static final String SRC_MSG = "srcMsg";
    private static final String MAILBOX_TYPE = "mailboxType";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_message);

        String recipient = "";
        Provider provider = getIntent().getParcelableExtra(PROVIDER);
        SecureMessage srcMsg = getIntent().getParcelableExtra(SRC_MSG);
        if (provider != null) {
            recipient = String.format(getString(R.string.format_name_withoutMiddleInitial), provider.getFirstName(),
                    provider.getLastName());
        } else if (srcMsg != null) {
            if (MessageConstants.MailboxType.INBOX.toString().equals(getIntent().getStringExtra(MAILBOX_TYPE))) {
                recipient = MessageUtils.getSenderNameFormattedForMailbox(this, srcMsg);
            } else {
                recipient = MessageUtils.getRecipientNamesFormattedForMailbox(this, srcMsg);
            }
        }
        ((TextView) findViewById(R.id.new_message_recipient)).setText(getString(R.string.message_detail_to, recipient));
    }
}

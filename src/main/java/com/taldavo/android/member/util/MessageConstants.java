package com.taldavo.android.member.util;

/**
 * Constants shared by the secure message screens.
 */
public class MessageConstants {

    /** The mailbox a message is viewed from. */
    public enum MailboxType {
        INBOX, SENT
    }
}

package com.taldavo.android.member.activity.messages;

/**
 * Told when the status of a secure message changes, so a mailbox can update its list and count.
 */
public interface OnMessageStatusChangedListener {

    /** The change made to a message. */
    enum MessageStatusChange {
        READ
    }

    void onMessageStatusChanged(String persistentId, MessageStatusChange change, boolean updateCount);
}

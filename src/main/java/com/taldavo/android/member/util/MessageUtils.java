package com.taldavo.android.member.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.messages.AbstractMessageDetailActivity;
import com.taldavo.android.member.activity.messages.MessageDetailInboxActivity;
import com.taldavo.android.member.activity.messages.MessageDetailSentActivity;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.activity.messages.OnMessageStatusChangedListener;
import com.taldavo.android.member.entities.contacts.Contact;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.fragment.MessageReadResponderFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility methods for secure messages.
 *
 */
public class MessageUtils {
    private static final String LOG_TAG = MessageUtils.class.getName();

    /**
     * Convenience method to get the formatted name of the message's sender, for use in a mailbox list.
     *
     * @param context
     *            The context in which to access formatting strings
     *
     * @param message
     *            The message whose sender should be formatted for use on a message summary in the mailbox
     *
     * @return sender name for message, possibly formatted for the mailbox display
     */
    public static String getSenderNameFormattedForMailbox(final Context context, final SecureMessage message) {
        // System notifications always show the fixed sender string and ignore getSender.
        if (message.isSystemNotification()) {
            return context.getString(R.string.secureMessage_systemMessageSenderName);
        } else {
            return getNameFormattedForMailbox(context, message.getSender());
        }
    }

    /**
     * Convenience method to get a formatted string representing the names of the contacts from the message's recipient list, for use in the mailbox.
     *
     * @param context
     *            The context in which to access formatting resources
     * @param message
     *            The message whose recipient contact names should be formatted for use on a message summary in the mailbox
     *
     * @return The formatted list of recipient names for the given message
     */
    public static String getRecipientNamesFormattedForMailbox(final Context context, final SecureMessage message) {
        return getNamesFormattedForMailbox(context, message.getRecipients());
    }

    /**
     * Returns a formatted string representing a list of the contacts' names.
     *
     * @param context
     *            the context to access format strings
     * @param contacts
     *            the contacts to format
     *
     * @return the string containing the concatenated list of contact names
     */
    private static String getNamesFormattedForMailbox(final Context context, final Contact[] contacts) {
        final StringBuilder sb = new StringBuilder();
        // A null first entry is skipped, but later nulls still add a separator. For example, [A,
        // null, B] gives "A; ; B" and [null, B] gives "; B". An empty array gives "".
        if (contacts.length > 0 && contacts[0] != null) {
            sb.append(getNameFormattedForMailbox(context, contacts[0]));
        }
        for (int i = 1; i < contacts.length; i++) {
            sb.append("; ");
            sb.append(getNameFormattedForMailbox(context, contacts[i]));
        }
        return sb.toString();
    }

    /**
     * Returns the formatted name of a contact, to be shown in the mailbox.
     *
     * @param context
     *            the context to access format strings
     * @param contact
     *            the contact whose name is to be formatted
     *
     * @return the formatted name of the contact, or a blank string if no contact is passed
     */
    private static String getNameFormattedForMailbox(final Context context, final Contact contact) {
        final String nameFormat = context.getString(R.string.format_name_withoutMiddleInitial);
        // Arguments are passed first name then last name. The format resource decides the
        // displayed order.
        return contact != null ? String.format(nameFormat, contact.getFirstName(), contact.getLastName()) : "";
    }

    /**
     * Creates an attachment file object on external storage.
     *
     * @param attachment
     *            The attachment from the SecureMessage
     */
    public static void createAttachmentFile(final SecureMessage.Attachment attachment) {
        createAttachmentFile(attachment.getAttachmentContents(), attachment.getName());
    }

	/**
	 * Creates an attachment file object on external storage. When writing it fails, no file is
	 * left.
	 * 
	 * @param contents
	 *            The attachment content
	 * @param attachmentFileName
	 *            The file name
	 */
    public static void createAttachmentFile(byte[] contents, String attachmentFileName) {
        // If the name resolves outside external storage (for example "../x"), nothing is written.
        final File file = resolveAttachmentFile(attachmentFileName);
        if (file == null) {
            LogUtil.d(LOG_TAG, "attachment file name not usable: " + attachmentFileName);
            return;
        }
        try {
            // createNewFile returns false when the file exists. The stream below then truncates
            // and overwrites it.
            file.createNewFile();
            if (file.exists()) {
                final FileOutputStream fOut = new FileOutputStream(file);
                try {
                    fOut.write(contents);
                    fOut.flush();
                } finally {
                    fOut.close();
                }
                LogUtil.d(LOG_TAG, "file created: " + file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // a part written is no attachment: with no file, viewAttachment opens nothing
            file.delete();
        }
    }

    /**
     * Starts an activity to display the attachment.
     *
     * @param context
     *            The current Context
     * @param attachment
     *            The Attachment.
     */
    public static void viewAttachment(final Context context, final SecureMessage.Attachment attachment) {
        if (attachment != null) {

            final String type = attachment.getType();
            final File attachmentFile = resolveAttachmentFile(attachment.getName());

            // If the file was never written or the name does not resolve, nothing happens and no
            // dialog is shown.
            if (attachmentFile != null && attachmentFile.exists()) {
                final Uri path = Uri.fromFile(attachmentFile);
                final Intent viewFileIntent = new Intent(Intent.ACTION_VIEW);
                viewFileIntent.setDataAndType(path, type);
                viewFileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    context.startActivity(viewFileIntent);
                } catch (ActivityNotFoundException e) {
                    // This path requires context to be a FragmentActivity, or the cast throws.
                    CustomAlertDialogFragment.showSimpleDialog((FragmentActivity) context, "error_messages",
                            R.string.readMessage_unsupportedAttachment_text);
                }
            }
        }
    }

    /**
     * Resolves an attachment file name to a file within external storage.
     *
     * @param attachmentFileName
     *            The file name
     *
     * @return the file, or null if the name does not resolve to a location within external storage
     */
    private static File resolveAttachmentFile(final String attachmentFileName) {
        final File baseDir = Environment.getExternalStorageDirectory();
        // The name is joined to the base path by plain string concatenation before
        // canonicalisation.
        final File file = new File(baseDir + File.separator + attachmentFileName);
        try {
            // Canonical paths resolve ".", ".." and symlinks. The trailing separator keeps a
            // sibling such as "/sdcard2" from passing a prefix check against "/sdcard". An empty
            // name resolves to the base directory itself, which lacks the trailing separator, so
            // it yields null.
            String basePath = baseDir.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Creates a fragment to view message details.
     *
     * @param containerViewId
     *            - The frame to replace with the Details fragment.
     * @param message
     *            - The messages whose details are to be viewed.
     * @param mailboxType
     *            - The mailbox currently being viewed.
     */
    public static void showMessageDetails(FragmentManager fm, int containerViewId, SecureMessage message, MessageConstants.MailboxType mailboxType) {
        // Initialize the details fragment.
        final Bundle args = new Bundle();
        args.putParcelable("message", message);
        final AbstractMessageDetailActivity.MessageDetailFragment details = getMessageDetailFragment(mailboxType, args);
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(containerViewId, details);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // commit() throws IllegalStateException if called after the activity has saved its state.
        ft.commit();
    }

    /**
     * This method will determine which type of Message detail fragment we should retrieve based on the mailbox type.
     *
     * @param mailboxType
     *            the mailbox type
     * @param args
     *            the fragment arguments
     *
     * @return the fragment
     */
    public static AbstractMessageDetailActivity.MessageDetailFragment getMessageDetailFragment(final MessageConstants.MailboxType mailboxType,
            final Bundle args) {
        AbstractMessageDetailActivity.MessageDetailFragment fragment;
        // Every mailbox type other than INBOX, including null, gets the sent-message fragment.
        if (mailboxType == MessageConstants.MailboxType.INBOX) {
            fragment = new MessageDetailInboxActivity.MessageDetailInboxFragment();
        } else {
            fragment = new MessageDetailSentActivity.MessageDetailSentFragment();
        }
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Marks the message as read on back end.
     *
     * @param message The secure messages object
     */
    public static void markMessageAsRead(final FragmentManager fm, final SecureMessage message, final OnMessageStatusChangedListener listener, final boolean updateCount) {

        // Read messages trigger neither a request nor a listener callback.
        if (message.isUnread()) {
            FragmentTransaction ft = fm.beginTransaction();
            // Any earlier responder under this tag is removed in the same transaction, so only one
            // stays attached.
            MessageReadResponderFragment responder = (MessageReadResponderFragment) fm.findFragmentByTag("MessageReadResponder");
            if (responder != null) {
                ft.remove(responder);
            }
            responder = MessageReadResponderFragment.newInstance(message);
            ft.add(responder, "MessageReadResponder");
            final String persistentId = message.getId().getPersistentId();
            // The listener is told the message is READ before the transaction commits, without
            // waiting for the responder's result.
            listener.onMessageStatusChanged(persistentId, OnMessageStatusChangedListener.MessageStatusChange.READ, updateCount);
            // This commit is allowed after state saving, but it may be lost if the activity is
            // later restored.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Responsible for building the intent to send to the new message activity for a reply or a forward.
     *
     * @param context
     *            the activity context
     * @param message
     *            the message to reply to or forward
     * @param actionType
     *            the action type, reply or forward
     * @param mailboxType
     *            the mailbox type
     *
     * @return the intent for the new message activity for a reply or forward
     */
    public static Intent getNewMessageIntentForReplyOrForward(final Context context, final SecureMessage message, final Parcelable actionType,
            final MessageConstants.MailboxType mailboxType) {
        // Callers must check for null before starting an activity with the result.
        if (message == null) {
            return null;
        }

        final Intent intent = new Intent(context, NewMessageActivity.class);
        intent.putExtra("srcMsg", message);
        intent.putExtra("actionType", actionType);
        intent.putExtra(Constants.DUAL_PANE, false);
        // The mailbox type travels as its toString value. A null mailboxType throws here.
        intent.putExtra("mailboxType", mailboxType.toString());

        return intent;
    }

}

/*
 * Model of a secure message, with its identity, sender, recipients, topic type and read and
 * notification flags, plus a nested Attachment type for a file's name, MIME type and bytes. The
 * message crosses components as a Parcel holding one Gson JSON string, which writeToParcel writes
 * and CREATOR parses back.
 */
package com.taldavo.android.member.entities.secureMessages;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.contacts.Contact;

/**
 * Holds a secure message between the member and providers, with its attachments.
 */
public class SecureMessage implements Parcelable {

    private Identity  id;
    private Contact   sender;
    /**
     * Null if the JSON has no recipients field, and an empty array if it lists none.
     */
    private Contact[] recipients;
    private String    topicType;
    private boolean   systemNotification;
    /**
     * Like systemNotification, this is false when the JSON omits it.
     */
    private boolean   unread;

    public Identity getId() {
        return id;
    }

    public Contact getSender() {
        return sender;
    }

    public Contact[] getRecipients() {
        return recipients;
    }

    public String getTopicType() {
        return topicType;
    }

    public boolean isSystemNotification() {
        return systemNotification;
    }

    public boolean isUnread() {
        return unread;
    }

    /**
     * Holds a file attached to a message: its name, MIME type and contents.
     */
    public static class Attachment {

        private String name;
        private String type;
        private byte[] attachmentContents;

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        /**
         * Returns the array itself, so a caller that changes its bytes also changes this
         * attachment's contents.
         */
        public byte[] getAttachmentContents() {
            return attachmentContents;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // Every non-transient field goes into the JSON, including the recipients array with each
        // Contact in it.
        dest.writeString( new Gson().toJson( this ) );
    }

    public static final Creator<SecureMessage> CREATOR = new Creator<SecureMessage>() {

        @Override
        public SecureMessage createFromParcel( Parcel source ) {
            return new Gson().fromJson( source.readString(), SecureMessage.class );
        }

        @Override
        public SecureMessage[] newArray( int size ) {
            return new SecureMessage[size];
        }
    };
}

package com.taldavo.android.member.entities.member;

import com.taldavo.android.member.entities.Identity;

/**
 * Holds a reminder of a scheduled appointment: its engagement and start time (epoch ms).
 */
public class AppointmentReminder {

    private Identity engagementId;
    private long     scheduledStartTimestamp;

    public Identity getEngagementId() {
        return engagementId;
    }

    public long getScheduledStartTimestamp() {
        return scheduledStartTimestamp;
    }
}

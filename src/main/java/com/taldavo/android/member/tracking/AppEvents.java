/*
 * String names for trackable app events such as registration, visits, messages, invites and
 * enrollments. Every value except REGISTRATION starts with mobile_, and each is a compile-time
 * constant that callers can use as an event name.
 */
package com.taldavo.android.member.tracking;

/**
 * Holds application constants for event tracking
 * 
 */
public class AppEvents {
	
	/*
	 * Simple Strings to represent events.
	 */
    public static final String REGISTRATION = "registration";
    public static final String VISIT_COMPLETE = "mobile_visitcomplete";
    public static final String ADULT_VISIT = "mobile_adultvisit";
    public static final String CHILD_VISIT = "mobile_childvisit";
    public static final String MESSAGE_SENT = "mobile_messagesent";
    public static final String TELEHEALTH_INVITE = "mobile_telehealthinvite";
    public static final String MAIN_ENROLLMENT = "mobile_mainenrollment";
    public static final String CHILD_ENROLLMENT = "mobile_childenrollment";

}

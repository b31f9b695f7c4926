/*
 * Holds the signed-in member's account data, filled by deserialization; afterwards only
 * phoneNumber and state can be changed, through setters. Unlike Dependent, it is not Parcelable.
 * The Dependent(Member) constructor copies id, names, dob and subscription from its getters, so a
 * visit for the member himself reuses the same Identity and Subscription objects.
 */
package com.taldavo.android.member.entities.member;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.states.State;

/**
 * Holds the signed-in member's account information.
 */
public class Member {

    private Identity     id;
    private String       username;
    private String       firstName;
    private String       middleInitial;
    private String       lastName;
    private String       email;
    private String       dob;
    /** "M", "F" or "U" */
    private String       gender;
    private String       phoneNumber;
    /**
     * A State object, as is addressState below; setState replaces only this one and leaves
     * addressState untouched.
     */
    private State        state;
    private String       address1;
    private String       address2;
    private String       city;
    private State        addressState;
    private String       zipCode;
    /**
     * Handed by reference to Dependent(Member), so setter calls on it show through the dependent
     * made from this member.
     */
    private Subscription subscription;
    /** true when the member is covered by a health plan */
    private boolean      hp;
    /**
     * Only a getter reads it and nothing here sets it, so it keeps the deserialized value, or
     * false.
     */
    private boolean      showDependentsSection;

    public Identity getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleInitial() {
        return middleInitial;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getDob() {
        return dob;
    }

    public String getGender() {
        return gender;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber( String phoneNumber ) {
        this.phoneNumber = phoneNumber;
    }

    public State getState() {
        return state;
    }

    public void setState( State state ) {
        this.state = state;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public State getAddressState() {
        return addressState;
    }

    public String getZipCode() {
        return zipCode;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public boolean isHP() {
        return hp;
    }

    public boolean isShowDependentsSection() {
        return showDependentsSection;
    }
}

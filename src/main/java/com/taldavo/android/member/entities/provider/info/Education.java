package com.taldavo.android.member.entities.provider.info;

/**
 * Holds a provider's education: school and graduation date (epoch ms).
 */
public class Education {

    private String schoolName;
    private Long   gradYear;

    public String getSchoolName() {
        return schoolName;
    }

    public Long getGradYear() {
        return gradYear;
    }
}

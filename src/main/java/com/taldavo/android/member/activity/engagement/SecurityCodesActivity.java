package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

/**
 * Explains where the security code (CVV) is found on a credit card.
 */
public class SecurityCodesActivity extends BaseApplicationFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_codes_activity);
    }
}

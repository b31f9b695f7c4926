/*
 * Settings menu with two entries, each starting another activity when tapped. My account starts
 * MyAccountActivity with a plain intent; Change location builds its intent through
 * ChangeLocationActivity.makeIntent. The screen keeps no state of its own.
 */
package com.taldavo.android.member.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

/**
 * Settings: opens My account and Change location.
 */
public class SettingsActivity extends BaseApplicationFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        findViewById(R.id.settings_my_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is passed along; the started screen loads what it needs.
                startActivity(new Intent(SettingsActivity.this, MyAccountActivity.class));
            }
        });
        findViewById(R.id.settings_change_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument is passed as null.
                startActivity(ChangeLocationActivity.makeIntent(SettingsActivity.this, null));
            }
        });
    }
}

/*
 * A test sets an installation configuration holding only a support phone number and builds the
 * access-not-enabled screen without a backend. It checks that the heading includes the app name
 * and the subheading includes the number. Clicking the number must start a dial intent with a tel:
 * URI for it and finish the screen.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccessNotEnabledActivityTest {

    @Test
    public void showsTheSupportNumberAndDialsIt() {
        // Set before the screen is built, since the screen reads the number while it is set up.
        MemberAppData.getInstance().setInstallationConfiguration(
                new Gson().fromJson("{\"csrPhoneNumber\": \"8005550100\"}", InstallationConfiguration.class));
        AccessNotEnabledActivity activity = Robolectric.buildActivity(AccessNotEnabledActivity.class).setup().get();
        String heading = ((TextView) activity.findViewById(R.id.access_not_enabled_heading_txt)).getText().toString();
        // The heading text is the failure message, so a failed check shows what was displayed.
        assertTrue(heading, heading.contains(activity.getString(R.string.app_name)));
        TextView number = (TextView) activity.findViewById(R.id.access_not_enabled_subheading_txt);
        assertTrue(number.getText().toString(), number.getText().toString().contains("8005550100"));

        number.performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:8005550100", dial.getDataString());
        // The screen finishes once the dialer is started.
        assertTrue(activity.isFinishing());
    }
}

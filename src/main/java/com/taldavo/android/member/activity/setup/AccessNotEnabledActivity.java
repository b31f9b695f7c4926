/*
 * Tells the member that their access is not enabled. It reads the installation configuration from
 * the shared MemberAppData instance and fills the heading with the app name and the subheading
 * with the support phone number. On devices where the isTablet resource is false, the subheading
 * becomes an HTML-formatted, tappable number that opens the dialer and then closes this screen.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.util.LogUtil;

import java.text.MessageFormat;

/**
 * This class implements Activity which shows that member's access is not enabled.
 */
public class AccessNotEnabledActivity extends BaseApplicationFragmentActivity {

    private static final String LOG_TAG = AccessNotEnabledActivity.class.getName();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(LOG_TAG, "onCreate Called");

        if (getSupportActionBar() != null) {
            // The support action bar can be absent, so the icon is only hidden when it exists.
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        // Set view layout
        setContentView(R.layout.access_not_enabled);
        // Get member app data object
        final MemberAppData memAppData = MemberAppData.getInstance();
        // The configuration must already be loaded, because its phone number is read below with no
        // null check.
        final InstallationConfiguration config = memAppData.getInstallationConfiguration();
        // Set text by installation configuration
        final TextView headerText = (TextView) findViewById(R.id.access_not_enabled_heading_txt);
        final TextView csrPhoneNumberText = (TextView) findViewById(R.id.access_not_enabled_subheading_txt);
        String headerTxt = getString(R.string.access_not_enabled_heading);
        headerTxt = MessageFormat.format(headerTxt, getString(R.string.app_name));
        headerText.setText(headerTxt);
        String csrPhoneTxt = getString(R.string.access_not_enabled_subheading_nonunderlined);
        csrPhoneTxt = MessageFormat.format(csrPhoneTxt, config.getCsrPhoneNumber());
        // This plain text is what tablets keep, and it has no click handler.
        csrPhoneNumberText.setText(csrPhoneTxt);
        final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            csrPhoneTxt = getString(R.string.access_not_enabled_subheading_underlined);
            // Html.fromHtml parses the formatted string, so the underlined resource can carry
            // markup.
            csrPhoneNumberText.setText(Html.fromHtml(MessageFormat.format(csrPhoneTxt, config.getCsrPhoneNumber())));
            csrPhoneNumberText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + config.getCsrPhoneNumber()));
                    startActivity(intent);
                    // Closing here means backing out of the dialer does not return to this screen.
                    finish();
                }
            });
        }
    }

}

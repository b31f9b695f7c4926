/*
 * Sends the install-referrer broadcast to this app's package and drains the main looper. It then
 * checks that all four tracking receivers saw the very same Intent object, with its referrer extra
 * intact.
 */
package com.taldavo.android.member.tracking;

import android.content.Intent;
import android.os.Looper;

import com.fiksu.asotracking.InstallTracking;
import com.google.ads.conversiontracking.InstallReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.mobileapptracker.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MultipleInstallReferrerCatcherTest {

    @Test
    public void theInstallReferrerBroadcastReachesEveryTrackersReceiver() {
        // setPackage limits delivery to this app's receivers.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "utm_source=test");
        RuntimeEnvironment.getApplication().sendBroadcast(referrer);
        // Broadcasts are delivered on the main looper, so it is idled before the receivers are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent received = InstallTracking.lastIntent;
        // assertSame checks identity, so each receiver must have been handed the original intent
        // rather than a rebuilt one.
        assertSame(received, Tracker.lastIntent);
        assertSame(received, InstallReceiver.lastIntent);
        assertSame(received, CampaignTrackingReceiver.lastIntent);
        assertEquals("utm_source=test", received.getStringExtra("referrer"));
    }
}

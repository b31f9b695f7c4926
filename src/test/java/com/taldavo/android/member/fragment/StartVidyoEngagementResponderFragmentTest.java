/*
 * Runs the engagement-start fragment inside a minimal host activity that records whether its
 * success callback fired. The first test points the app's base URL at a local HTTP server, grants
 * the camera, microphone and phone permissions, and sets a device address. It then decodes the
 * captured request body and checks that the address lines and the state code went with the start.
 * The second test grants nothing and feeds three error responses straight into
 * handleRestClientResult. It then counts the general error dialogs that the fragment adds.
 */
package com.taldavo.android.member.fragment;

import android.Manifest;
import android.location.Address;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taldavo.android.member.TestBackend;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartVidyoEngagementResponderFragmentTest {

    /**
     * Public and static so that Robolectric can create it as an activity. Only the success
     * callback changes any state.
     */
    public static class Host extends FragmentActivity
            implements StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener {
        /**
         * Polled by the first test to know that the start request has completed.
         */
        boolean started;

        @Override
        public void onStartVidyoEngagement(EngagementInfo info, AnalyticsData analyticsData) {
            started = true;
        }

        @Override
        public void onStartVidyoEngagementError(EngagementInfo info, RestClientErrorReason errorReason) {
        }
    }

    @Test
    public void theDevicesTwoAddressLinesAndStateGoWithTheStart() throws Exception {
        final StringBuilder form = new StringBuilder();
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                // Reads the body one byte at a time until the end of the stream. Treating each
                // byte as a char is enough for a form-encoded ASCII body.
                for (int c; (c = in.read()) >= 0; ) {
                    form.append((char) c);
                }
                // Status 204 with length -1 sends no response body.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            // The base URL in the preferences sends the fragment's request to this local server.
            RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, 0).edit()
                    .putString(Constants.ONLINE_CARE_BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main St");
            address.setAddressLine(1, "Apt 2");
            // The state is given by its full name here, and the assertion below expects the
            // two-letter code in the request.
            address.setAdminArea("Massachusetts");
            MemberAppData.getInstance().setGeoLocationAddress(address);
            MemberAppData.getInstance().setAccountKey("member");

            final Host host = Robolectric.buildActivity(Host.class).setup().get();
            EngagementInfo info = new Gson().fromJson("{engagementId:{encryptedId:'e1'}}", EngagementInfo.class);
            host.getSupportFragmentManager().beginTransaction()
                    .add(StartVidyoEngagementResponderFragment.newInstance(info, false), "start").commit();
            TestBackend.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return host.started;
                }
            });

            // Form encoding turns spaces into "+" and escapes other characters, so the body is
            // decoded before it is searched. Each assertion prints the whole body if it fails.
            String sent = URLDecoder.decode(form.toString(), "UTF-8");
            assertTrue(sent, sent.contains("locationAddress1=1 Main St"));
            assertTrue(sent, sent.contains("locationAddress2=Apt 2"));
            assertTrue(sent, sent.contains("locationAddressState=MA"));
        } finally {
            // The address is set on the shared singleton, so it is cleared here so that it does
            // not carry into later tests.
            MemberAppData.getInstance().setGeoLocationAddress(null);
            server.stop(0);
        }
    }

    @Test
    public void answersThatAreNoListenersErrorGetTheGeneralErrorDialog() {
        // without the camera, microphone and phone permissions the start is not sent
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        StartVidyoEngagementResponderFragment start = StartVidyoEngagementResponderFragment.newInstance(
                new Gson().fromJson("{engagementId:{encryptedId:'e1'}}", EngagementInfo.class), false);
        // commitNow attaches the fragment synchronously, before any results are fed to it.
        host.getSupportFragmentManager().beginTransaction().add(start, "start").commitNow();
        // Two conflict-style answers and one HTML body that is not JSON. Each must end in the
        // general error dialog rather than the listener's error callback.
        start.handleRestClientResult(409, "{olcError:'ENG_GENERIC_FAILURE'}");
        start.handleRestClientResult(410, "{olcError:'ENG_GENERIC_FAILURE'}");
        start.handleRestClientResult(400, "<html><body>Bad Request</body></html>");
        // The dialogs are added through posted transactions, so the looper is idled before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        int dialogs = 0;
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            dialogs += "restClientErrorDialog".equals(fragment.getTag()) ? 1 : 0;
        }
        // Three dialogs with the same tag show that each answer added its own dialog and none
        // replaced another.
        assertEquals(3, dialogs);
    }
}

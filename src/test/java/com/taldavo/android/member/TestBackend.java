package com.taldavo.android.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.authenticate.AuthInfo;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.util.Constants;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the backend stand-in on a free loopback port and points the app's base-URL
 * setting at it; waits for answers that arrive from the app's background threads and for what
 * they lead to (a finished screen, a started screen, a dialog).
 */
public final class TestBackend {

    private TestBackend() {
    }

    public static BackendServer start() {
        // MemberAppData is process-wide and outlives the Application each test boots.
        MemberAppData.getInstance().clearAccount();
        BackendServer server = BackendServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, 0).edit()
                .putString(Constants.ONLINE_CARE_BASE_URL, server.getBaseUrl()).commit();
        return server;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the activity finishes; answers the screen it started (null if none). */
    public static Intent finished(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits until the activity starts a screen; answers it. */
    public static Intent nextStarted(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits until the activity holds a fragment with the tag; answers it. */
    public static Fragment waitForTag(final FragmentActivity activity, final String tag) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits for the dialog fragment with the tag; answers the message its dialog shows. */
    public static String dialogMessage(FragmentActivity activity, String tag) throws Exception {
        return ((TextView) ((DialogFragment) waitForTag(activity, tag)).getDialog().findViewById(android.R.id.message))
                .getText().toString();
    }

    /**
     * Signs a seeded member in the way the launcher leaves the app: configuration, account key,
     * device token and member in MemberAppData.
     */
    public static Member signIn(BackendServer server, String email, String password) throws Exception {
        Gson gson = new Gson();
        MemberAppData data = MemberAppData.getInstance();
        data.setInstallationConfiguration(gson.fromJson(
                call(server, "GET", "/restws/mem/entities/installation/configuration", null, null, null),
                InstallationConfiguration.class));
        AuthInfo auth = gson.fromJson(call(server, "POST", "/restws/mem/commands/authenticate",
                "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"),
                null, null), AuthInfo.class);
        data.setAccountKey(auth.getAccountKey());
        data.setDeviceToken(auth.getDeviceToken());
        Member member = gson.fromJson(call(server, "GET", "/restws/mem/entities/member/accountInfo", null,
                auth.getAccountKey(), auth.getDeviceToken()), Member.class);
        data.setMemberInfo(member);
        data.setStateCode(member.getState().getCode());
        return member;
    }

    /** One call to the stand-in as the member signed in (MemberAppData's account key and device token). */
    public static String callAsMember(BackendServer server, String method, String path, String form) throws Exception {
        MemberAppData data = MemberAppData.getInstance();
        return call(server, method, path, form, data.getAccountKey(), data.getDeviceToken());
    }

    /** One plain HTTP call to the stand-in; answers the body. */
    public static String call(BackendServer server, String method, String path, String form, String user,
            String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (user != null) {
            connection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes("UTF-8")));
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }
}

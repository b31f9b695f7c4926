package com.taldavo.android.member;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, outside the test run (README): starts the backend stand-in, boots the
 * application and the manifest's launcher activity under Robolectric and prints the visible
 * screen. With -Demail=... -Dpassword=... it signs in there and prints the screen that opens,
 * the error dialog, or the sign-in screen with its field errors.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer server = TestBackend.start();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Takes the first MAIN/LAUNCHER match in this package; an empty result throws here.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
            // setup() drives the activity through create, start and resume; asSubclass throws when
            // the launcher is not a FragmentActivity.
            final FragmentActivity activity = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(FragmentActivity.class), launcher).setup().get();
            final View signIn = activity.findViewById(R.id.login_sign_in);
            // Idles the main looper until sign-in is enabled, failing after ten seconds.
            TestBackend.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return signIn.isEnabled();
                }
            });
            print(activity);

            String email = System.getProperty("email");
            if (email != null) {
                final EditText emailField = (EditText) activity.findViewById(R.id.login_email);
                final EditText passwordField = (EditText) activity.findViewById(R.id.login_password);
                emailField.setText(email);
                // A missing password property becomes an empty string.
                passwordField.setText(System.getProperty("password", ""));
                signIn.performClick();
                TestBackend.waitFor(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        // Ends at the first of five outcomes; peek leaves the intent in place so
                        // getNextStartedActivity below still returns it.
                        return activity.isFinishing() || shadowOf(activity).peekNextStartedActivity() != null
                                || emailField.getError() != null || passwordField.getError() != null
                                || activity.getSupportFragmentManager().findFragmentByTag("LoginErrorDialog") != null;
                    }
                });
                // Consumes the started intent; null when the app stayed on the sign-in screen.
                Intent next = shadowOf(activity).getNextStartedActivity();
                DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                        .findFragmentByTag("LoginErrorDialog");
                // A started screen takes precedence over the dialog.
                if (next == null && dialog != null) {
                    System.out.println("== dialog");
                    printTexts(dialog.getDialog().getWindow().getDecorView(), "  ");
                } else if (next == null) {
                    print(activity);
                } else {
                    // Robolectric only records started intents, so the new screen is built from
                    // that intent here.
                    Activity opened = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    // Runs the work the new screen posted to the main looper before its views are
                    // printed.
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    print(opened);
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        printTexts(activity.getWindow().getDecorView(), "  ");
    }

    private static void printTexts(View view, String indent) {
        // A hidden view's whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint in brackets, e.g. an empty EditText hinted
            // "Email" prints "EditText: [Email]".
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
            // A field error is printed even when nothing else is shown for the view.
            if (text.getError() != null) {
                System.out.println(indent + "  error: " + text.getError());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The indent never deepens, so the output is a flat list in layout order.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}

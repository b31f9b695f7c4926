package com.taldavo.android.member.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.Constants;

/**
 * Base of the app's screens: reports the screen to the trackers and sends the member to sign in
 * when the session is missing.
 */
public class BaseApplicationFragmentActivity extends AppCompatActivity {

    protected static final String LOG_TAG = BaseApplicationFragmentActivity.class.getName();

    /**
     * When true, the screen needs a signed-in member: coming back to it without a session asks
     * the member to sign in again (see {@link #requestLogin(boolean)}).
     */
    protected boolean isReauthenticationRequired;

    @Override
    protected void onResume() {
        super.onResume();
        MemberAppData memberAppData = MemberAppData.getInstance();
        memberAppData.getEventTrackerCollection().trackAppLaunchFromBase(this);
        if (isReauthenticationRequired && !isFinishing() && memberAppData.getAccountKey() == null) {
            requestLogin(true);
        }
    }

    /**
     * Sends the member to {@link LoginActivity}.
     *
     * @param reauthenticate true: sign in again and come back to this screen, which goes on when
     *                       the login answers RESULT_OK (Constants.LOGIN_REQUEST) and closes
     *                       otherwise. false: this screen cannot go on; the app starts over from
     *                       the login, which then leads to the screens after login.
     */
    public void requestLogin(boolean reauthenticate) {
        requestLogin(reauthenticate, null);
    }

    /**
     * @param extras extras for the login screen, or null
     * @see #requestLogin(boolean)
     */
    public void requestLogin(boolean reauthenticate, Bundle extras) {
        Intent intent = new Intent(this, LoginActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (reauthenticate) {
            startActivityForResult(intent, Constants.LOGIN_REQUEST);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.LOGIN_REQUEST && resultCode != RESULT_OK) {
            // the member did not sign in again
            finish();
        }
    }
}

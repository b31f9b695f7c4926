/*
 * Declares a setup activity that adds nothing to BaseApplicationFragmentActivity, so all its
 * behaviour is inherited.
 */
package com.taldavo.android.member.activity.setup;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

public class LoginAssistanceActivity extends BaseApplicationFragmentActivity {
}

/*
 * An activity that adds nothing to BaseApplicationFragmentActivity, which it extends.
 */
package com.taldavo.android.member.activity.messages;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

public class SentItemsActivity extends BaseApplicationFragmentActivity {
}

/*
 * Declares a BaseApplicationFragmentActivity subclass that adds no behaviour of its own.
 */
package com.taldavo.android.member.activity.engagement;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

public class ShowHealthSummaryActivity extends BaseApplicationFragmentActivity {
}

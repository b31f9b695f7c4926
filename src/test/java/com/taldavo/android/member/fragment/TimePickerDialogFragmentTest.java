/*
 * Shows the time-picker fragment over a bare FragmentActivity, starting at 14:05, with a listener
 * that records every callback as text. It checks that the dialog opens at the initial time, then
 * sets 9:30 and presses OK. The expected order is two change callbacks followed by one set
 * callback.
 */
package com.taldavo.android.member.fragment;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimePickerDialogFragmentTest {

    @Test
    public void showsTheInitialTimeAndHandsTheChosenTimeToItsListener() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        final List<String> heard = new ArrayList<String>();
        TimePickerDialogFragment picker = TimePickerDialogFragment.newInstance();
        Calendar initial = Calendar.getInstance();
        initial.set(Calendar.HOUR_OF_DAY, 14);
        initial.set(Calendar.MINUTE, 5);
        // Set before show, so the dialog is created with this time.
        picker.setInitialTime(initial);
        picker.setListener(new TimePickerDialogFragment.TimePickerDialogFragmentListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                heard.add("set " + hour + ":" + minute);
            }

            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                heard.add("changed " + hour + ":" + minute);
            }
        });
        picker.show(activity.getSupportFragmentManager(), "timePicker");
        // Runs the show transaction now, so getDialog below returns the created dialog.
        activity.getSupportFragmentManager().executePendingTransactions();

        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        // The shadow reports the hour and minute the dialog was created with.
        ShadowTimePickerDialog shown = shadowOf(dialog);
        assertEquals(14, shown.getHourOfDay());
        assertEquals(5, shown.getMinute());

        // the picker turned to 9:30, hour then minute: each change is told, then OK sets the time
        dialog.updateTime(9, 30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The hour changes first while the minute is still 5, giving "9:5" without zero padding,
        // and the minute then gives "9:30". The set callback comes only after OK.
        assertEquals(Arrays.asList("changed 9:5", "changed 9:30", "set 9:30"), heard);
    }
}

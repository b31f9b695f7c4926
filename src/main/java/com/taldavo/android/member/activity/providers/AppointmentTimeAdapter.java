package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.Utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows the open appointment times of a provider as {@link AppointmentTimeButton}s.
 */
public class AppointmentTimeAdapter extends BaseAdapter {

    private final Context context;
    private final Practice practice;
    private final Provider provider;
    private final View.OnClickListener onClickListener;
    private String[] isoSlots;
    private String[] formattedSlots;

    /**
     * @param isoSlots        the times as ISO date-time strings
     * @param formattedSlots  the same times as shown to the member
     * @param onClickListener called when a time is tapped; the view is the {@link AppointmentTimeButton}
     */
    public AppointmentTimeAdapter(Context context, Practice practice, Provider provider, String[] isoSlots,
                                  String[] formattedSlots, View.OnClickListener onClickListener) {
        this.context = context;
        this.practice = practice;
        this.provider = provider;
        this.onClickListener = onClickListener;
        updateAppointmentData(isoSlots, formattedSlots);
    }

    /**
     * Replaces the times; call {@link #notifyDataSetChanged()} afterwards.
     */
    public void updateAppointmentData(String[] isoSlots, String[] formattedSlots) {
        this.isoSlots = isoSlots != null ? isoSlots : new String[0];
        this.formattedSlots = formattedSlots;
    }

    @Override
    public int getCount() {
        return isoSlots.length;
    }

    @Override
    public Object getItem(int position) {
        return isoSlots[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppointmentTimeButton button = convertView != null ? (AppointmentTimeButton) convertView
                : new AppointmentTimeButton(context);
        Calendar appointmentTime = null;
        Date date = Utils.parseISODateTime(isoSlots[position]);
        if (date != null) {
            appointmentTime = Calendar.getInstance();
            appointmentTime.setTime(date);
        }
        button.setAppointment(practice, provider, appointmentTime);
        button.setText(formattedSlots[position]);
        button.setOnClickListener(onClickListener);
        return button;
    }
}

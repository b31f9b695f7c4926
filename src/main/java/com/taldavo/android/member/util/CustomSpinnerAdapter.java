package com.taldavo.android.member.util;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A spinner adapter of plain strings; the selected item is the string itself.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

    public CustomSpinnerAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public void addItem(String item) {
        add(item);
    }
}

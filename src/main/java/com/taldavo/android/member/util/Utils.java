package com.taldavo.android.member.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.taldavo.android.member.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers: the backend base URL, date formats, device facts and form validation.
 */
public class Utils {

    /**
     * ISO 8601 date and time with milliseconds and a numeric offset, e.g.
     * "2026-12-17T09:30:00.000-0500". The backend sends and receives date-times in this form.
     */
    public static final String ISO_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /** RFC 822 date and time, e.g. "Thu, 17 Dec 2026 09:30:00 -0500". */
    private static final String RFC_DATE_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
    /** Appointment dates and dates of birth, e.g. "2026-12-17". */
    private static final String APPOINTMENT_DATE_FORMAT = "yyyy-MM-dd";
    /** Time of day shown for a time slot, e.g. "9:30 AM". */
    private static final String TIME_FORMAT = "h:mm a";

    private static final String NAME_PATTERN = "[\\p{L} .'-]+";
    private static final String ZIP_CODE_PATTERN = "\\d{5}(-\\d{4})?";

    private Utils() {
    }

    /**
     * The backend base URL: the preference Constants.ONLINE_CARE_BASE_URL in Constants.PREFS_NAME,
     * else the string resource online_care_base_url.
     */
    public static String getOnlineCareBaseUrl(Context context) {
        return context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(Constants.ONLINE_CARE_BASE_URL, context.getString(R.string.online_care_base_url));
    }

    /**
     * True when the string is null, empty or only white space.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String formatISODateTime(Date date, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(ISO_DATE_TIME_FORMAT, Locale.US);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /**
     * @return the date, or null when the text is not in {@link #ISO_DATE_TIME_FORMAT}
     */
    public static Date parseISODateTime(String text) {
        return parse(ISO_DATE_TIME_FORMAT, text);
    }

    public static String formatRFCDateTime(Date date) {
        return new SimpleDateFormat(RFC_DATE_TIME_FORMAT, Locale.US).format(date);
    }

    public static String formatAppointmentDate(Date date) {
        return new SimpleDateFormat(APPOINTMENT_DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * @return the date of a text made by {@link #formatAppointmentDate(Date)}, or null
     */
    public static Date parseAppointmentDate(String text) {
        return parse(APPOINTMENT_DATE_FORMAT, text);
    }

    public static String formatTime(Date date, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /**
     * Converts a date of birth as the backend sends it ("yyyy-MM-dd").
     *
     * @return the date, or null when unparseable
     */
    public static Date convertDateString(String dob) {
        return parse(APPOINTMENT_DATE_FORMAT, dob);
    }

    private static Date parse(String pattern, String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * "First M. Last", or "First Last" without a middle initial.
     */
    public static String getFullName(Context context, String firstName, String middleInitial, String lastName) {
        StringBuilder name = new StringBuilder();
        if (!isBlank(firstName)) {
            name.append(firstName.trim());
        }
        if (!isBlank(middleInitial)) {
            name.append(' ').append(middleInitial.trim()).append('.');
        }
        if (!isBlank(lastName)) {
            name.append(' ').append(lastName.trim());
        }
        return name.toString().trim();
    }

    public static String getAndroidInternalMemDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    public static boolean checkForFrontCamera(PackageManager packageManager) {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * US state (and DC) names, as a geocoder gives them for the admin area, mapped to their codes.
     */
    public static Map<String, String> getStates() {
        String[] pairs = {
                "Alabama", "AL", "Alaska", "AK", "Arizona", "AZ", "Arkansas", "AR", "California", "CA",
                "Colorado", "CO", "Connecticut", "CT", "Delaware", "DE", "District of Columbia", "DC",
                "Florida", "FL", "Georgia", "GA", "Hawaii", "HI", "Idaho", "ID", "Illinois", "IL",
                "Indiana", "IN", "Iowa", "IA", "Kansas", "KS", "Kentucky", "KY", "Louisiana", "LA",
                "Maine", "ME", "Maryland", "MD", "Massachusetts", "MA", "Michigan", "MI", "Minnesota", "MN",
                "Mississippi", "MS", "Missouri", "MO", "Montana", "MT", "Nebraska", "NE", "Nevada", "NV",
                "New Hampshire", "NH", "New Jersey", "NJ", "New Mexico", "NM", "New York", "NY",
                "North Carolina", "NC", "North Dakota", "ND", "Ohio", "OH", "Oklahoma", "OK", "Oregon", "OR",
                "Pennsylvania", "PA", "Rhode Island", "RI", "South Carolina", "SC", "South Dakota", "SD",
                "Tennessee", "TN", "Texas", "TX", "Utah", "UT", "Vermont", "VT", "Virginia", "VA",
                "Washington", "WA", "West Virginia", "WV", "Wisconsin", "WI", "Wyoming", "WY"};
        Map<String, String> states = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            states.put(pairs[i], pairs[i + 1]);
        }
        return states;
    }

    /**
     * @return the list's elements, or null for a null list
     */
    public static String[] stringArrayListToArray(ArrayList<String> list) {
        return list == null ? null : list.toArray(new String[list.size()]);
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceOS() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A required address needs text; an optional one may be empty.
     */
    public static boolean validateAddress(Context context, EditText editText, int messageId, boolean required) {
        return check(context, editText, messageId, !required || !isBlank(text(editText)));
    }

    /**
     * The trimmed text must have at least minLength characters.
     */
    public static boolean validateHasText(Context context, EditText editText, int messageId, int minLength) {
        return check(context, editText, messageId, text(editText).trim().length() >= minLength);
    }

    public static boolean validateFirstName(Context context, EditText editText, int messageId) {
        return check(context, editText, messageId, text(editText).trim().matches(NAME_PATTERN));
    }

    public static boolean validateLastName(Context context, EditText editText, int messageId) {
        return check(context, editText, messageId, text(editText).trim().matches(NAME_PATTERN));
    }

    /**
     * The middle initial is optional: empty or one letter.
     */
    public static boolean validateMiddleInitial(Context context, EditText editText, int messageId) {
        return check(context, editText, messageId, text(editText).trim().matches("\\p{L}?"));
    }

    public static boolean validateEmail(Context context, EditText editText, int messageId) {
        return check(context, editText, messageId, Patterns.EMAIL_ADDRESS.matcher(text(editText).trim()).matches());
    }

    public static boolean validateCity(Context context, EditText editText, int messageId) {
        return check(context, editText, messageId, text(editText).trim().matches(NAME_PATTERN));
    }

    /**
     * Five digits, optionally followed by a dash and four digits.
     */
    public static boolean validateZipCode(Context context, EditText editText, int messageId) {
        return check(context, editText, messageId, text(editText).trim().matches(ZIP_CODE_PATTERN));
    }

    /**
     * The date of birth must be set and not in the future.
     */
    public static boolean validateDOB(Context context, Calendar dob, EditText editText, int messageId) {
        return check(context, editText, messageId, dob != null && !dob.after(Calendar.getInstance()));
    }

    private static String text(EditText editText) {
        return TextUtils.isEmpty(editText.getText()) ? "" : editText.getText().toString();
    }

    /**
     * Sets the message as the field's error when invalid, clears the error otherwise.
     */
    private static boolean check(Context context, EditText editText, int messageId, boolean valid) {
        editText.setError(valid ? null : context.getString(messageId));
        return valid;
    }
}

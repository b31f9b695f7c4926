package com.taldavo.android.member.util;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.taldavo.android.member.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Utility class for handling Group Key related operations.
 */
public class GroupKeyHelper {

    /**
     * Retrieve Group Keys from the pre-defined ViewGroup Container.
     * 
     * @param groupKeys Container of group key views.
     * @return Array of group key strings, otherwise, null if no group keys exist.
     */
    public static String[] getGroupKeys(final ViewGroup groupKeys) {
        // Every child must be an EditText, or the cast throws. The length check happens before
        // trim, so a field holding only spaces adds an empty string.
        final List<String> keys = new ArrayList<String>();
        for (int i = 0; i < groupKeys.getChildCount(); i++) {
            final EditText child = (EditText) groupKeys.getChildAt(i);
            if (child.getText().length() > 0) {
                keys.add(child.getText().toString().trim());
            }
        }

        // An empty result gives null, not a zero-length array.
        return !keys.isEmpty() ? keys.toArray(new String[keys.size()]) : null;
    }

    /**
     * This will add a group key edit text field to the group key container layout.
     * 
     * @param context Context to work within.
     * @param groupKeys Layout container that will house the group keys.
     * @param key the Key to add
     */
    public static void addGroupKeyEditText(final Context context, final ViewGroup groupKeys, final String key) {
        final EditText et = new EditText(context);

        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.interline_margin_form);
        et.setLayoutParams(lp);
        et.setHint(R.string.group_key_placeholderText);
        // The text is set before the watcher is attached. A prefilled key therefore does not
        // trigger afterTextChanged, which would append another field, and bInitialized stays
        // false.
        et.setText(key);
        et.setMaxLines(1);
        et.setSingleLine();
        et.setTextAppearance(context, R.style.TextAppearance_TaldaVo_Medium);
        et.addTextChangedListener(new GroupKeyTextWatcher(context, groupKeys, et));
        et.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // add the new edittext item
        groupKeys.addView(et);
    }

    /**
     * This will add an empty group key edit text field to the group key container layout.
     * 
     * @param context Context to work within.
     * @param groupKeys Layout container that will house the group keys.
     */
    public static void addGroupKeyEditText(final Context context, final ViewGroup groupKeys) {
        // Same as the overload above, except that no text is set.
        final EditText et = new EditText(context);

        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.interline_margin_form);
        et.setLayoutParams(lp);
        et.setHint(R.string.group_key_placeholderText);
        et.setMaxLines(1);
        et.setSingleLine();
        et.setTextAppearance(context, R.style.TextAppearance_TaldaVo_Medium);
        et.addTextChangedListener(new GroupKeyTextWatcher(context, groupKeys, et));
        et.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // add the new edittext item
        groupKeys.addView(et);
    }

    /**
     * This will handle the display and setting of error messages for their respective offending Group Key strings.
     * 
     * @param context Context to access the error string.
     * @param groupKeys Where to place group keys.
     * @param badGroupKeys offending group keys.
     */
    public static void handleBadGroupKeys(final Context context, final ViewGroup groupKeys, final String[] badGroupKeys) {
        // Keys with no matching field are skipped. A null array throws.
        for (final String badGroupKey : badGroupKeys) {
            final EditText et = findBadGroupKeyViewByKey(groupKeys, badGroupKey);
            if (et != null) {
                et.setError(context.getString(R.string.group_key_errorText));
            }
        }
    }

    /**
     * Helper method that loops through the container, finds the EditText view, matches it to the badGroup key string.
     * 
     * @param groupKeys Container of group key views.
     * @param badGroupKey the offending group key.
     * @return the matching view, null if none found
     */
    private static final EditText findBadGroupKeyViewByKey(final ViewGroup groupKeys, final String badGroupKey) {
        EditText et;
        for (int i = 0; i < groupKeys.getChildCount(); i++) {
            et = (EditText) groupKeys.getChildAt(i);
            // The comparison is case-insensitive in the US locale ("abc" matches "ABC"). Field
            // text is not trimmed here, unlike in getGroupKeys, so surrounding spaces prevent a
            // match.
            if (et.getText().toString().toUpperCase(Locale.US).equals(badGroupKey.toUpperCase(Locale.US))) {
                return et;
            }
            if (i == 0) {
                et.requestFocus();
            }
        }
        return null;
    }

    /**
     * Default implementation of the TextWatcher. This is used as a listener to add/remove new editText fields for group keys.
     */
    private static class GroupKeyTextWatcher implements TextWatcher {

        /** This is a flag to determine whether we're initalized and received input */
        private boolean bInitialized = false;

        /** Layout view containing the group keys we're interested in. */
        private ViewGroup groupKeys;

        /** The view that this text watcher is attached to. */
        private EditText view;

        /**
         * Used to create the next field when the last one gets text.
         */
        private Context context;

        public GroupKeyTextWatcher(final Context context, final ViewGroup groupKeys, final EditText view) {
            this.context = context;
            this.groupKeys = groupKeys;
            this.view = view;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
         */
        @Override
        public void afterTextChanged(final Editable s) {
            // The count and the last child are read before any add or remove below.
            final int count = groupKeys.getChildCount();
            final EditText last = (EditText) groupKeys.getChildAt(count - 1);

            // Check for no characters. If no characters, check that the view is not the last item.
            // If it is not the last view item, we'll allow deletion. Otherwise, check if the edittext
            // contains any data. If it does, add another group key.
            if (s.length() > 0) {
                // A field is appended only while the last field has text. Typing in a middle field
                // adds nothing, so at most one empty field trails the list.
                if (last.getText().length() > 0) {
                    addGroupKeyEditText(context, groupKeys);
                }
            } else {
                /*
                 * If there is more than one child, there is more than one item. It is not a view we've typed something. Essentially, it is not the last item in the
                 * list, allow deletion of group key.
                 */
                if (count > 1 && bInitialized) {
                    // The index is taken before removal. The following sibling then moves into
                    // that slot and receives focus.
                    final int idx = groupKeys.indexOfChild(view);
                    groupKeys.removeView(view);
                    // set focus to the entry that took the removed one's place
                    groupKeys.getChildAt(idx).requestFocus();
                }
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
         */
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // do nothing
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
         */
        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            if (s.length() > 0) {
                // Once set, this flag is never cleared.
                bInitialized = true;
            }
        }
    }
}

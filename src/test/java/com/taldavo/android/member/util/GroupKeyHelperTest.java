/*
 * Tests GroupKeyHelper on a bare LinearLayout: fields grow as the last one is typed into, keys are
 * read back trimmed, and only fields whose key was rejected are marked with an error.
 */
package com.taldavo.android.member.util;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.taldavo.android.member.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class GroupKeyHelperTest {

    @Test
    public void typingInTheLastFieldAddsOneAndKeysAreReadTrimmed() {
        LinearLayout container = new LinearLayout(RuntimeEnvironment.getApplication());
        GroupKeyHelper.addGroupKeyEditText(container.getContext(), container);
        // A lone empty field reads as null, not as an empty array.
        assertNull(GroupKeyHelper.getGroupKeys(container));

        ((EditText) container.getChildAt(0)).setText(" abc1 ");
        assertEquals(2, container.getChildCount());
        ((EditText) container.getChildAt(1)).setText("XYZ9");
        assertEquals(3, container.getChildCount());
        // The trailing empty field is left out, and " abc1 " comes back as "abc1".
        assertArrayEquals(new String[] { "abc1", "XYZ9" }, GroupKeyHelper.getGroupKeys(container));

        // A prefilled field is appended no matter what was typed before, so the count goes from 3
        // to 4.
        GroupKeyHelper.addGroupKeyEditText(container.getContext(), container, "prefilled");
        assertEquals(4, container.getChildCount());
    }

    @Test
    public void badKeysMarkTheirFieldIgnoringCase() {
        LinearLayout container = new LinearLayout(RuntimeEnvironment.getApplication());
        GroupKeyHelper.addGroupKeyEditText(container.getContext(), container, "good");
        GroupKeyHelper.addGroupKeyEditText(container.getContext(), container, "Bad7");

        // "BAD7" matches the field holding "Bad7" despite the different case, while "unknown"
        // matches no field and changes nothing.
        GroupKeyHelper.handleBadGroupKeys(container.getContext(), container, new String[] { "BAD7", "unknown" });

        // The field whose key was not rejected keeps no error.
        assertNull(((EditText) container.getChildAt(0)).getError());
        assertEquals(container.getContext().getString(R.string.group_key_errorText),
                ((EditText) container.getChildAt(1)).getError().toString());
    }
}

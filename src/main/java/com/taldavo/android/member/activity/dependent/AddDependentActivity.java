/*
 * Adds a dependent. The hosted AddDependentFragment collects the fields and calls addDependent,
 * which adds a headless responder. The responder reports through onDependentAdded, which records
 * the enrollment, builds the result and finishes with RESULT_OK. Callers such as
 * MyDependentsActivity reload on that result.
 */
package com.taldavo.android.member.activity.dependent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.fragment.AddDependentResponderFragment;

/**
 * Adds a dependent to the member's account. Finishes with RESULT_OK once the server has added it.
 */
public class AddDependentActivity extends BaseApplicationFragmentActivity
        implements AddDependentResponderFragment.OnDependentAddedListener {

    /**
     * Intent and result extra keys, plus the responder's fragment tag.
     */
    private static final String RETURN_DEPENDENT = "returnDependent";
    private static final String DEPENDENT = "dependent";
    private static final String ADD_DEPENDENT_RESPONDER_TAG = "AddDependentResponderFragment";

    /**
     * @param returnDependent true to hand the added dependent back in the result extra "dependent"
     */
    public static Intent makeIntent(Context context, boolean returnDependent) {
        // The flag is read back in onDependentAdded to decide whether the result carries the
        // dependent.
        Intent intent = new Intent(context, AddDependentActivity.class);
        intent.putExtra(RETURN_DEPENDENT, returnDependent);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_dependent_title);
        // On recreation the fragment manager restores the form itself, so it is added only on
        // first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new AddDependentFragment())
                    .commit();
        }
    }

    /**
     * Sends the new dependent to the server.
     *
     * @param dob date of birth as yyyy-MM-dd
     */
    public void addDependent(String firstName, String lastName, String dob) {
        // The responder is added without a container; it sends the request and calls
        // onDependentAdded through the listener interface this activity implements.
        getSupportFragmentManager().beginTransaction()
                .add(AddDependentResponderFragment.newInstance(firstName, lastName, dob), ADD_DEPENDENT_RESPONDER_TAG)
                .commit();
    }

    @Override
    public void onDependentAdded(Dependent dependent) {
        MemberAppData.getInstance().getEventTrackerCollection().trackChildEnrollment();
        Intent data = new Intent();
        // The dependent is returned only when the starter asked for it; a missing extra reads as
        // false.
        if (getIntent().getBooleanExtra(RETURN_DEPENDENT, false)) {
            data.putExtra(DEPENDENT, dependent);
        }
        // A result intent is always set, even when it carries no dependent.
        setResult(RESULT_OK, data);
        finish();
    }
}

/*
 * Answers another parent's request to share a dependent with the member. makeIntent packs the
 * requestor id and name, the Dependents and the invitation notification id as extras; onCreate
 * lists the existing dependents by full name in a single-choice list and checks the first row.
 * Share or Decline adds a ShareDependentResponderFragment for the checked dependent with grant
 * true or false, and that fragment's callback onShareDependentsGrantOrDeny closes the screen.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.fragment.ShareDependentResponderFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Another parent asks to share a dependent with the member: the member picks the dependent and
 * accepts, or declines.
 */
public class ShareDependentsActivity extends BaseApplicationFragmentActivity
        implements ShareDependentResponderFragment.OnShareDependentListener {

    /**
     * Extra keys, written by makeIntent and read by onCreate and answer; the gender and pane flag
     * are not stored.
     */
    private static final String REQUESTOR_ID = "requestorId";
    private static final String REQUESTOR_NAME = "requestorName";
    private static final String DEPENDENTS = "dependents";
    private static final String INVITATION_NOTIFICATION_ID = "invitationNotificationId";

    /**
     * Existing dependents in list order, so a row position indexes this list.
     */
    private List<Dependent> dependents;
    private ListView dependentsList;

    public static Intent makeIntent(Context context, boolean dualPane, String requestorId, String requestorName,
                                    String requestorGender, Dependents dependents, String invitationNotificationId) {
        // the screen looks the same in both panes and does not address the requestor by gender
        Intent intent = new Intent(context, ShareDependentsActivity.class);
        intent.putExtra(REQUESTOR_ID, requestorId);
        intent.putExtra(REQUESTOR_NAME, requestorName);
        // Stored as a Parcelable and read back with getParcelableExtra in onCreate.
        intent.putExtra(DEPENDENTS, dependents);
        intent.putExtra(INVITATION_NOTIFICATION_ID, invitationNotificationId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_dependents);

        Intent intent = getIntent();
        // Only the existing dependents are offered for sharing.
        dependents = ((Dependents) intent.getParcelableExtra(DEPENDENTS)).getExisting();
        ((TextView) findViewById(R.id.share_dependents_text))
                .setText(getString(R.string.share_dependents_text, intent.getStringExtra(REQUESTOR_NAME)));

        // The installation configuration decides whether names carry a middle initial.
        boolean showMiddleInitial = MemberAppData.getInstance().getInstallationConfiguration()
                .isShowMiddleInitialOnEnrollment();
        List<String> names = new ArrayList<>();
        // Names are built in the same order as the dependents list, which answer relies on to map
        // the checked row back to a dependent.
        for (Dependent dependent : dependents) {
            names.add(dependent.getFullName(showMiddleInitial));
        }
        dependentsList = (ListView) findViewById(R.id.share_dependents_list);
        dependentsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // Only on first creation; after recreation the list's saved checked row is kept.
        if (savedInstanceState == null) {
            dependentsList.setItemChecked(0, true);
        }

        findViewById(R.id.share_dependents_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(true);
            }
        });
        findViewById(R.id.share_dependents_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });
    }

    private void answer(boolean grant) {
        Intent intent = getIntent();
        // The checked row position picks the dependent, by the order built in onCreate.
        Dependent dependent = dependents.get(dependentsList.getCheckedItemPosition());
        // Added without a container, under the tag ShowPracticeProvidersActivity defines for this
        // responder.
        getSupportFragmentManager().beginTransaction()
                .add(ShareDependentResponderFragment.newInstance(dependent, intent.getStringExtra(REQUESTOR_ID),
                        intent.getStringExtra(INVITATION_NOTIFICATION_ID), grant),
                        ShowPracticeProvidersActivity.SHARE_DEPENDENT_RESPONDER_TAG)
                .commit();
    }

    @Override
    public void onShareDependentsGrantOrDeny() {
        // The request has been answered, so the screen closes.
        finish();
    }

    @Override
    public void onUnsharedDependentsReceived(String requestorId, String requestorName, String requestorGender,
                                             Dependents dependents, String invitationNotificationId) {
        // this screen answers a request; it does not fetch one
    }
}

/*
 * Runs a cost check for an engagement before it starts and returns the outcome to the caller as an
 * activity result. makeIntent puts the EngagementInfo in the extras, and onCreate hands those
 * extras to a CostCheckBeforeEngagementFragment, which builds a CostCheckHandler and lets it poll
 * only while the fragment is started. When the handler asks for a status, the fragment adds a
 * headless EDICheckResponderFragment. Its result reaches this activity's onEDIStatusCheck, which
 * passes it back down through the fragment to the handler. The handler then reports success or a
 * failure reason, and the fragment finishes the activity, shows a dialog or moves to the practice
 * list.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.EDIStatusResponse;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.CancelEDICheckResponderFragment;
import com.taldavo.android.member.fragment.EDICheckResponderFragment;
import com.taldavo.android.member.util.CostCheckHandler;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;

/**
 * Implements the listeners of both responder fragments so their results arrive here; the status
 * result goes on to the fragment in android.R.id.content, while the cancel result is only logged.
 */
public class CostCheckBeforeEngagementActivity extends BaseApplicationFragmentActivity implements CancelEDICheckResponderFragment.OnCancelEDICheckListener,
                                                                                                  EDICheckResponderFragment.OnEDIStatusCheckListener {

    /**
     * Static nested with a public no-argument constructor so the framework can re-create it after
     * a configuration change; the handler and the engagement info belong to each instance.
     */
    public static class CostCheckBeforeEngagementFragment extends TrackingFragment implements CostCheckHandler.CostCheckListener {

        /**
         * Stores the info under the same ENGAGEMENT_INFO key that makeIntent uses, so onCreate
         * reads the arguments the same way whichever route built them.
         */
        public static CostCheckBeforeEngagementFragment newInstance( EngagementInfo engagementInfo ) {
            final CostCheckBeforeEngagementFragment fragment = new CostCheckBeforeEngagementFragment();

            final Bundle args = new Bundle();
            args.putParcelable( ENGAGEMENT_INFO, engagementInfo );
            fragment.setArguments( args );
            return fragment;
        }

        private EngagementInfo engagementInfo;
        private CostCheckHandler costCheckHandler;

        public CostCheckBeforeEngagementFragment() {
        }

        @Override
        public void onCreate( Bundle savedInstanceState ) {
            super.onCreate( savedInstanceState );
            // Needs arguments holding ENGAGEMENT_INFO; onCreate runs before onStart, so the
            // handler exists before polling begins.
            engagementInfo = getArguments().getParcelable( ENGAGEMENT_INFO );
            costCheckHandler = new CostCheckHandler( engagementInfo, this );
        }

        @Override
        public void onStart() {
            super.onStart();
            // Polling lasts only while the fragment is visible; onStop halts it, and a later
            // onStart resumes it on the same handler.
            costCheckHandler.startPolling();
        }

        @Override
        public void onStop() {
            costCheckHandler.stopPolling();
            super.onStop();
        }

        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
            final View v = inflater.inflate( R.layout.edi_check_fragment, container, false );
            TextView ediCheckTextView = (TextView) v.findViewById( R.id.ediCheckLabel );
            // Picks one of three messages in order: a quick transfer names its provider (for
            // example, "Jane" and "Doe" fill the two placeholders), a non-null dependent id gets
            // the dependent wording, and anything else gets the general costs message.
            if( engagementInfo.isQuickTransfer() ) {
                final Provider provider = engagementInfo.getProvider();
                ediCheckTextView.setText( getString( R.string.provider_now_transferring, provider.getFirstName(), provider.getLastName() ) );
            }
            else if( engagementInfo.getDependentId() != null ) {
                ediCheckTextView.setText( R.string.retrieving_costs_dependent_message );
            }
            else {
                ediCheckTextView.setText( R.string.retrieving_costs_message );
            }

            final ProgressBar progressBar = (ProgressBar) v.findViewById( R.id.progressBar1 );
            progressBar.setIndeterminate( true );

            final Button btnCancel = (Button) v.findViewById( R.id.btnEdiCheckCancel );
            btnCancel.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    // Disabled at once so a second tap cannot send a second cancel; the shown code
                    // never enables it again.
                    btnCancel.setEnabled( false );
                    costCheckHandler.cancelCostCheck();
                }
            } );
            return v;
        }

        /**
         * Not part of the listener interface; the activity calls it once it has found this
         * fragment by container id.
         */
        public void onEDIStatusCheck( EDIStatusResponse statusResponse ) {
            costCheckHandler.onEDIStatusCheck( statusResponse );
        }

        /**
         * Called by the handler each time it wants a status; each call adds a new view-less
         * responder fragment to the activity's manager, so the result comes back through the
         * activity.
         */
        @Override
        public void requestCostStatus( EngagementInfo engagementInfo ) {

            FragmentActivity activity = getActivity();
            if( activity == null ) {
                LogUtil.w( LOG_TAG, "Trying to request cost status but parent activity is null" );
            }
            else {
                final FragmentManager fm = activity.getSupportFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                final EDICheckResponderFragment responder = EDICheckResponderFragment.newInstance( engagementInfo );
                ft.add( responder, "EDICheckResponderFragment" );
                // Allows the commit even after state has been saved, so a poll that fires late
                // does not throw; a commit made that way can be lost if the activity is restored.
                ft.commitAllowingStateLoss();
            }
        }

        @Override
        public void sendCancelCostCheck( EngagementInfo engagementInfo ) {
            FragmentActivity activity = getActivity();
            if( activity == null ) {
                LogUtil.w( LOG_TAG, "Trying to cancel cost check but parent activity is null" );
            }
            else {
                final FragmentManager fm = activity.getSupportFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                final CancelEDICheckResponderFragment responder = CancelEDICheckResponderFragment.newInstance( engagementInfo );
                ft.add( responder, "CancelEDICheckResponderFragment" );
                // Plain commit(), which throws IllegalStateException if the activity has already
                // saved its state.
                ft.commit();
            }
        }

        /**
         * Hands the engagement info, as returned by the handler, back to the caller under
         * ENGAGEMENT_INFO with RESULT_OK; if the fragment is detached, the outcome is dropped.
         */
        @Override
        public void onCheckCostSuccess( EngagementInfo engagementInfo ) {
            final FragmentActivity activity = getActivity();
            if( activity != null ) {
                final Intent intent = new Intent();
                intent.putExtra( ENGAGEMENT_INFO, engagementInfo );
                activity.setResult( RESULT_OK, intent );
                activity.finish();
            }
        }

        @Override
        public void onCheckCostFailed( CostCheckHandler.FailureReason failureReason ) {
            final FragmentActivity activity = getActivity();
            if( activity == null ) {
                LogUtil.w( LOG_TAG, "Cost check failed and the parent activity is not available" );
                // Not much more we can do
            }
            else {
                // CALCULATION_FAILED cancels and waits for the member to dismiss the error dialog.
                // PRACTICE_NOT_AVAILABLE sets no result and sends the member to the practice list
                // instead. UNKNOWN cancels and finishes at once.
                switch( failureReason ) {
                case CALCULATION_FAILED:
                    activity.setResult( RESULT_CANCELED );
                    showCostErrorDialog( activity );
                    break;
                case PRACTICE_NOT_AVAILABLE:
                    LogUtil.w( LOG_TAG,
                            "Selected practice is no longer available.  Returning to practices list, refreshed" );

                    CustomAlertDialogFragment.CustomAlertDialogListener alertDialogListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                        @Override
                        public void onPositiveClick( int id ) {
                            // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
                            // practice-list activity, so the member goes back to it rather than to
                            // a new copy on top.
                            Intent intent = ShowPracticeProvidersActivity.makeIntent( activity, null );
                            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                            activity.startActivity( intent );
                            activity.finish();
                        }

                        @Override
                        public void onNegativeClick( int id ) {
                            // single button dialog. Won't happen
                        }
                    };
                    // Will use the current activity for the context of this alert
                    CustomAlertDialogFragment.showSimpleDialog( activity, "practiceNotAvailable",
                            R.string.edi_practice_not_available, alertDialogListener );
                    break;
                case UNKNOWN:
                    activity.setResult( RESULT_CANCELED );
                    activity.finish();
                    break;
                }
            }
        }

        /**
         * Builds the error text with the support phone number from the installation configuration;
         * it needs that configuration to be loaded, and the result must already be set, because
         * the dialog's button only finishes the activity.
         */
        private void showCostErrorDialog( @NonNull FragmentActivity activity ) {
            InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
            String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
            String messageText = getString( R.string.retrieving_costs_error, csrPhoneNumber );

            CustomAlertDialogFragment.CustomAlertDialogListener alertDialogListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

                @Override
                public void onPositiveClick( int id ) {
                    activity.finish();
                }

                @Override
                public void onNegativeClick( int id ) {
                    // single button dialog. Won't happen
                }
            };
            CustomAlertDialogFragment.showSimpleDialog( activity, ENGAGEMENT_ERROR_DIALOG_TAG, messageText, alertDialogListener );
        }

    }

    /**
     * Used by the nested fragment as well; the activity's class name serves as the log tag.
     */
    protected final static String LOG_TAG = CostCheckBeforeEngagementActivity.class.getName();
    private static final String ENGAGEMENT_ERROR_DIALOG_TAG = "EngagementErrorDialog";
    /**
     * One key shared by the intent extra, the fragment arguments and the result intent, which lets
     * onCreate pass the extras Bundle straight through as arguments.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";

    public static Intent makeIntent( Context context, EngagementInfo engagementInfo ) {
        final Intent i = new Intent( context, CostCheckBeforeEngagementActivity.class );
        i.putExtra( ENGAGEMENT_INFO, engagementInfo );
        return i;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // The action bar may be absent with some themes, so it is checked before use.
        if( getSupportActionBar() != null ) {
            getSupportActionBar().setDisplayShowHomeEnabled( false );
        }

        // We'll re-use the extras from our intent to start our fragment
        final Intent intent = getIntent();

        // Only on first creation; on re-creation the FragmentManager restores the fragment itself,
        // and adding it again would stack a second copy on android.R.id.content.
        if( savedInstanceState == null ) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            Fragment fragment = new CostCheckBeforeEngagementFragment();
            fragment.setArguments( intent.getExtras() );
            ft.add( android.R.id.content, fragment );
            ft.commit();
        }
    }

    @Override
    public void onEDIStatusCheck( EDIStatusResponse statusResponse ) {
        // The cast assumes the only fragment in android.R.id.content is the cost-check fragment;
        // the result is null if that fragment has not been attached yet, and then the status is
        // dropped.
        CostCheckBeforeEngagementFragment costCheckFragment = (CostCheckBeforeEngagementFragment) getSupportFragmentManager()
                .findFragmentById( android.R.id.content );
        if( costCheckFragment != null ) {
            costCheckFragment.onEDIStatusCheck( statusResponse );
        }
    }

    @Override
    public void onCancelEDICheck( boolean cancelled ) {
        // The server's response is not shown to the member; just log it.
        LogUtil.i( LOG_TAG, "EDI check cancelled by member on server." );
    }
}

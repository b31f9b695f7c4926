/*
 * Lets the member pick a legal-residence state from a spinner and save it. The activity hosts
 * ChangeLocationFragment in one of two ways: inside the settings layout with an up button, or
 * directly in the window content when started for a result. The fragment fills the spinner from
 * the installation configuration's legal residences, placed behind a prompt row. It keeps the
 * chosen state's code in stateCode, and on Save it adds a headless
 * UpdateLegalResidenceResponderFragment for that code. The activity implements that responder's
 * OnStateUpdatedListener. onStateUpdated writes the code and its State into the shared
 * MemberAppData, then either returns RESULT_OK or goes back to settings with a toast.
 */
package com.taldavo.android.member.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.fragment.UpdateLegalResidenceResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Change Location activity.
 */
public class ChangeLocationActivity extends BaseApplicationFragmentActivity implements UpdateLegalResidenceResponderFragment.OnStateUpdatedListener {

	/**
	 * Tag under which the Save button adds the headless responder fragment.
	 */
	private static final String UPDATE_LEGAL_RESIDENCE_RESPONDER_TAG = "LegalResidenceResponder";
	private static final String LOG_TAG = ChangeLocationActivity.class.getName();
	/**
	 * Key used both for the intent extra and for the fragment argument, so the preselected name
	 * flows from makeIntent through onCreate into newInstance.
	 */
	private static final String STATE_NAME = "stateName";

    /**
     * Makes an intent to start this activity.
     * @param context The context.
     * @param stateName The state name to preselect.
     * @return The intent.
     */
    public static Intent makeIntent(Context context, String stateName) {
        Intent intent = new Intent(context, ChangeLocationActivity.class);
        // A null stateName reaches the fragment as null, and the fragment then falls back to the
        // stored state code.
        intent.putExtra(STATE_NAME, stateName);
        return intent;
    }

    /**
     * Standard activity creation method.
     * <p/>
     * Sets up the action bar and adds the Change Location fragment.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate returned");

        String stateName = null;
        if (getIntent() != null) {
        	stateName = getIntent().getStringExtra(STATE_NAME);
		}

        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second copy. The screen opened from settings still sets its layout and home button.
        if (savedInstanceState == null || getCallingActivity() == null) {
            // This block runs on every first creation and on any recreation of the screen not
            // started for a result. A recreated for-result screen skips it and relies on the
            // fragment restored into android.R.id.content.
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ChangeLocationFragment fragment = ChangeLocationFragment.newInstance(stateName);

            // Not started for a result: show the home button and use the settings layout
            if(getCallingActivity() == null) {
            	if (getSupportActionBar() != null) {
            		getSupportActionBar().setDisplayShowHomeEnabled(true);
            		getSupportActionBar().setHomeButtonEnabled(true);
            		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            	}

            	// The layout is set before commit so that R.id.settings_content exists as the
            	// container. It is set again on recreation because an activity's content view is
            	// not restored.
            	setContentView(R.layout.settings_content);

            	// On recreation this commits an empty transaction, and the fragment built above is
            	// discarded.
            	if (savedInstanceState == null) {
            		ft.add(R.id.settings_content, fragment);
            	}
                ft.commit();
            }
            // Started for a result: hide the home button
            else {
            	if (getSupportActionBar() != null) {
            		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            		getSupportActionBar().setDisplayShowHomeEnabled(false);
            		getSupportActionBar().setHomeButtonEnabled(false);
            	}

                // With no layout of its own, the fragment goes straight into the window's content
                // view.
                ft.add(android.R.id.content, fragment);
                ft.commit();
            }
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

    	int itemId = item.getItemId();
		// Up is handled the same as the back key, and the event still goes on to the superclass.
		if (itemId == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * Stores the updated state and leaves this screen.
     *
     * @param stateCode The state code which was updated.
     */
    @Override
    public void onStateUpdated(String stateCode) {
    	// A null code leaves the stored data unchanged and keeps the screen open.
    	if (stateCode != null) {
    		MemberAppData memberAppData = MemberAppData.getInstance();

    		InstallationConfiguration installationConfig = memberAppData.getInstallationConfiguration();

    		memberAppData.setStateCode(stateCode);

    		// The State is looked up through the code just stored, so the member's state matches
    		// MemberAppData's state code.
    		State state = installationConfig.getState(memberAppData.getStateCode());

    		if (memberAppData.getMemberInfo() != null) {
    			memberAppData.getMemberInfo().setState(state);
    		}

    		// If this activity was started for a result, set the result and finish()
    		if (getCallingActivity() != null) {
    			setResult(RESULT_OK);

    		} else {
    			// Otherwise the toast is shown and SettingsActivity is started before finish()
    			// closes this screen.
    			startNextActivity();
    		}

            finish();
    	}
    }

    /**
     * Shows a success toast and returns to the settings screen.
     */
    public void startNextActivity() {
        Toast.makeText(this, R.string.reset_location_success_message, Toast.LENGTH_SHORT).show();

        Intent nextIntent = new Intent(this, SettingsActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing SettingsActivity in the
        // task instead of stacking another settings screen.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(nextIntent);
    }

    /**
     * Fragment to manage the Change Location operations.
     */
    public static class ChangeLocationFragment extends TrackingFragment {

    	/** A list of states data. */
		List<State> states;

		/** The selected state's code. */
		String stateCode = null;

		/**
		 * Make a Change Location fragment.
		 * @param stateName The state name.
		 * @return A Change Location fragment.
		 */
		public static ChangeLocationFragment newInstance(String stateName) {
			ChangeLocationFragment fragment = new ChangeLocationFragment();

			// Without a name no arguments are set, and onCreateView uses the stored state code
			// instead.
			if (stateName != null) {
				// Pass the state name as an argument
				Bundle args = new Bundle();
				args.putString(STATE_NAME, stateName);

				fragment.setArguments(args);
			}

			return fragment;
		}

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        	MemberAppData memAppData = MemberAppData.getInstance();

            // states is reloaded on every view creation and must stay index-aligned with the
            // spinner rows built below.
            states = memAppData.getInstallationConfiguration().getLegalResidences();

            // inflate the layout
            View v = inflater.inflate(R.layout.choose_location, container, false);

            final List<String> listData = new ArrayList<String>();

            // Row 0 is the prompt, so spinner position p maps to states index p - 1. For example,
            // with states [A, B, C], position 2 is B.
            listData.add(getResources().getString(R.string.myLocation_prompt));

            for (final State state: states) {
            	listData.add(state.getName());
            }

        	Spinner spinner = (Spinner) v.findViewById(R.id.choose_location_view_filter);
            spinner.setAdapter(new SpinnerAdapterLocations(getActivity(), listData));

            String stateName = null;
            if (getArguments() != null) {
            	stateName = getArguments().getString(STATE_NAME);
            }

            // Name matching ignores case and scans every row, including the prompt. With no match
            // the spinner stays at position 0.
            if (stateName != null) {
            	int position = 0;
				for (final String stateString : listData) {
	            	if (stateName.equalsIgnoreCase(stateString)) {
	            		spinner.setSelection(position);
	            		break;
	            	}

	            	position++;
	            }
            } else {
            	String storedStateCode = memAppData.getStateCode();
                if (storedStateCode != null) {
                	// getIndexOfStateCode gives -1 for an unknown code, so the +1 lands on the
                	// prompt at 0. A code at states index 2 selects position 3.
                	spinner.setSelection(getIndexOfStateCode(storedStateCode) + 1);
                }
            }

            // Remember the code of the selected state; position 0 is the prompt
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos,
                        long id) {

                	// Position 0 gives -1 and leaves stateCode as it was, so the prompt row never
                	// clears an earlier choice.
                	int myStateIndex = pos - 1;

                    if (myStateIndex > -1) {
                    	State state = states.get(myStateIndex);
                    	stateCode = state.getCode();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });

            // Save reads whatever stateCode the spinner listener last stored.
            addListenerOnButton(v);

            return v;
        }

        /**
         * Scans every state without stopping, so if codes repeat, the last match is used. With no
         * match, indexOf(null) gives -1.
         */
        private int getIndexOfStateCode(String code) {
        	State selectedState = null;
        	for (final State state : states) {
        		if (state.getCode().equals(code)) {
        			selectedState = state;
        		}
        	}
            return states.indexOf(selectedState);
        }

        /**
         *	Spinner adapter whose first item is a disabled prompt.
         */
    	public class SpinnerAdapterLocations extends ArrayAdapter<String> {

        		/**
        		 * The fragment's own list, with the prompt at index 0. getDropDownView reads row
        		 * text from it by position.
        		 */
        		private final List<String> spinnerData;

        		 public SpinnerAdapterLocations(Context context, List<String> spinnerData) {
        			super(context, R.layout.form_filter_spinner, spinnerData);
        			this.spinnerData = spinnerData;
        		}

        		@Override
                public boolean isEnabled(int position) {
                    // Disables the prompt row so it cannot be picked from the drop-down.
                    return position >= 1;
                }

        			@Override
             public boolean areAllItemsEnabled() {
                 // Returning false makes the list check isEnabled for each row.
                 return false;
        			}

        			@Override
        			public View getDropDownView(final int position, View convertView, ViewGroup parent) {

        				View view;

        				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        				// Row 0 gets an empty layout, so the prompt does not appear in the
        				// drop-down. The closed spinner still shows it through the base adapter's
        				// view.
        				if (position == 0) {
        					view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
        				} else {
        					view = vi.inflate(R.layout.form_filter_dropdown, parent, false);
        					final TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
        					spinnerLine.setText(spinnerData.get(position));
        				}

        				return view;
        			}
            }

    	/**
    	 * Add a listener to a button
    	 * @param v The view.
    	 */
    	 public void addListenerOnButton(View v) {
    	  final Button saveButton = (Button) v.findViewById(R.id.btn_Save);
    	  saveButton.setOnClickListener(new View.OnClickListener() {

    	   @Override
    	   public void onClick(View v) {
    		   // No state chosen yet, so the alert is shown instead of sending an update.
    		   if(stateCode == null) {
    			   mustSelectStateAlertDialog();
    		   } else {
    			   FragmentManager fm = getFragmentManager();
    			   FragmentTransaction ft = fm.beginTransaction();

    			   UpdateLegalResidenceResponderFragment updateLegalResidenceResponder = UpdateLegalResidenceResponderFragment.newInstance(stateCode);
    			   // Added without a container, so the responder has no view. Each Save tap with a
    			   // chosen state adds another instance under the same tag.
    			   ft.add(updateLegalResidenceResponder, UPDATE_LEGAL_RESIDENCE_RESPONDER_TAG);
    			   ft.commit();

    		   }
    	   }
    	  });
    	 }

        /**
         * Creates an alert dialog.
         */
        public void mustSelectStateAlertDialog() {
            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();

            params.buildOneButtonDialog(R.string.state_alertdialog, R.string.misc_ok, true);

            // The dialog is shown under its own tag, with OK as its single button.
            CustomAlertDialogFragment.showDialog(getActivity(), "must_select_state", params, null);
        }
    }
}

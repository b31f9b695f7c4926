/*
 * Shows the signed-in member's account details on a settings sub-screen. The activity sets the
 * settings layout and asks for login when MemberAppData holds no account key. On first creation it
 * adds MyAccountFragment and a headless MemberUpdatesPollingResponderFragment. MyAccountFragment
 * reads the Member from MemberAppData and fills the name, birth date, gender, email and web
 * address, plus the address and username rows when they apply. Back and the up button both leave
 * by starting SettingsActivity and finishing this screen.
 */
package com.taldavo.android.member.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.util.Constants;
import com.taldavo.android.member.util.Utils;

import java.util.Date;

/**
 * My Account activity.
 */
public class MyAccountActivity extends BaseApplicationFragmentActivity {

	public final String ACCOUNT_INFO = "accountInfo";

	/**
	 * Dual-pane flag read from the launching intent's extras and handed to the fragment through
	 * its arguments.
	 */
	boolean dualPane = false;

	/**
     * Standard activity creation method.
     * 
     * Assigns the standard content view, then adds the account fragment and
     * the member updates polling fragment.
     */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();

		if (b != null) {
			dualPane = b.getBoolean(Constants.DUAL_PANE);
		}

		if (getSupportActionBar() != null) {
    		getSupportActionBar().setDisplayShowHomeEnabled(true);
    		getSupportActionBar().setHomeButtonEnabled(true);
    		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.settings_content);

		// Fragments are added only on first creation. After recreation the fragment manager
		// restores them into the layout.
		if (savedInstanceState == null) {
			MemberAppData memAppData = MemberAppData.getInstance();

    		// The login request carries an enrollment flag, but the fragments below are still
    		// added. The account fragment shows nothing if no member info is loaded.
    		if (memAppData.getAccountKey() == null) {
    			Bundle bundle = new Bundle();
    			bundle.putBoolean("enrollment", true);
    			requestLogin(false, bundle);
    		}

    		FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			MyAccountFragment fragment = MyAccountFragment.newInstance(dualPane);

			ft.add(R.id.settings_content, fragment);

			MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
	        // Added by tag with no container, so it runs without a view alongside the account
	        // fragment.
	        ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");

			ft.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

    	int itemId = item.getItemId();
		// Goes to the overridden onBackPressed below, so up and back both open SettingsActivity.
		if (itemId == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Opens settings directly instead of relying on the back stack, then finishes so this
		// screen does not stay beneath it.
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * User Account fragment
	 */
	public static class MyAccountFragment extends TrackingFragment {

        /** The log tag. */
        protected static final String LOG_TAG = MyAccountFragment.class.getName();

		/**
		 * Set from the arguments in onCreateView, and stays false when no arguments exist.
		 */
		boolean dualPane = false;

		/**
		 * Factory method for the fragment
		 * @param dualPane Indicates whether this fragment is being displayed in a
		 *            dual-pane layout or not
		 * @return The new MyAccountFragment
		 */
		public static MyAccountFragment newInstance(final boolean dualPane) {
            MyAccountFragment f = new MyAccountFragment();
            Bundle args = new Bundle();
        	args.putBoolean(Constants.DUAL_PANE, dualPane);
            f.setArguments(args);
            return f;
        }

    	@Override
    	public void onAttach(Activity activity) {
    		super.onAttach(activity);
    	}

    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    		// A null container means there is nowhere to place the view, so none is inflated.
    		if (container == null) {
    			return null;
    		}

    		MemberAppData memAppData = MemberAppData.getInstance();

    		Member memberInfo = memAppData.getMemberInfo();

    		// Without member data there is nothing to show, so the fragment has no view.
    		if (memberInfo == null) {
   				return null;
    		}

   			Bundle b = this.getArguments();
   			if (b != null) {
   				dualPane = b.getBoolean(Constants.DUAL_PANE);
   			}

   			View myAccountView = inflater.inflate(R.layout.my_account, container, false);

   			TextView headerTxt = (TextView) myAccountView.findViewById(R.id.myAccount_header_text);
   			TextView nameTxt = (TextView) myAccountView.findViewById(R.id.myAccount_name_text);
   			TextView dateOfBirthTxt = (TextView) myAccountView.findViewById(R.id.myAccount_dob_text);
   			TextView genderTxt = (TextView) myAccountView.findViewById(R.id.myAccount_gender_text);
   			TextView emailTxt = (TextView) myAccountView.findViewById(R.id.myAccount_email_text);
   			TextView webAddressTxt = (TextView) myAccountView.findViewById(R.id.myAccount_web_address_text);


   			View addressDivider = myAccountView.findViewById(R.id.myAccount_address_divider);
   			TextView addressLabel = (TextView) myAccountView.findViewById(R.id.myAccount_address_label);
   			TextView addressTxt = (TextView) myAccountView.findViewById(R.id.myAccount_address_text);
   			View usernameDivider = myAccountView.findViewById(R.id.myAccount_username_divider);
   			TextView usernameLabel = (TextView) myAccountView.findViewById(R.id.myAccount_username_label);
   			TextView usernameTxt = (TextView) myAccountView.findViewById(R.id.myAccount_username_text);

   			final String GENDER_MALE = getString(R.string.misc_sex_male);
   			final String GENDER_FEMALE = getString(R.string.misc_sex_female);

			// Convert the date string to a date object
			Date dobDate = Utils.convertDateString(memberInfo.getDob());

			// Format the date object with the user's locale date format
			String formattedDob = DateFormat.getDateFormat(getActivity()).format(dobDate);
			String name = Utils.getFullName(getActivity(), memberInfo.getFirstName(),
					memberInfo.getMiddleInitial(), memberInfo.getLastName());

			// The same online-care base URL fills the header's format argument and the web address
			// row.
			String header = getString(R.string.myAccount_header_text, Utils.getOnlineCareBaseUrl(getActivity()));
			headerTxt.setText(header);
			nameTxt.setText(name);
			emailTxt.setText(memberInfo.getEmail());
			webAddressTxt.setText(Utils.getOnlineCareBaseUrl(getActivity()));
			dateOfBirthTxt.setText(formattedDob);

			// Only the exact code "M" shows male. Any other value, including lowercase "m", shows
			// female.
			if (memberInfo.getGender().equals("M")) {
				genderTxt.setText(GENDER_MALE);
			} else {
				genderTxt.setText(GENDER_FEMALE);
			}

			// The address block is shown if any one part is non-null. For example, address1 "A",
			// city "C", state code "S" and zip "Z" give "A\nC, S Z".
			if ((memberInfo.getAddress1() != null) || (memberInfo.getAddress2() != null)
					|| (memberInfo.getCity() != null) || (memberInfo.getAddressState() != null)
					|| (memberInfo.getZipCode() != null)) {
				addressLabel.setVisibility(View.VISIBLE);
				addressTxt.setVisibility(View.VISIBLE);
				addressDivider.setVisibility(View.VISIBLE);

				StringBuilder address = new StringBuilder();

				if (memberInfo.getAddress1() != null) {
					address.append(memberInfo.getAddress1());
					address.append("\n");
				}

				// An empty second line is skipped so no blank line appears. The first line is only
				// checked for null.
				if ((memberInfo.getAddress2() != null) && !memberInfo.getAddress2().equals("")) {
					address.append(memberInfo.getAddress2());
					address.append("\n");
				}

				if (memberInfo.getCity() != null) {
					address.append(memberInfo.getCity());
					address.append(", ");
				}

				if (memberInfo.getAddressState() != null) {
					// The state is shown by its code, not its name.
					address.append(memberInfo.getAddressState().getCode());
				}

				if (memberInfo.getZipCode() != null) {
					address.append(" ");
					address.append(memberInfo.getZipCode());
				}

				addressTxt.setText(address.toString());
			}

			// Show the username only when it differs from the email
			if (!memberInfo.getEmail().equalsIgnoreCase(memberInfo.getUsername())) {
				// The check ignores case, so a username that differs from the email only in case
				// stays hidden.
				usernameLabel.setVisibility(View.VISIBLE);
				usernameTxt.setVisibility(View.VISIBLE);
				usernameDivider.setVisibility(View.VISIBLE);
				usernameTxt.setText(memberInfo.getUsername());
			}

   			return myAccountView;
    	}
	}
}

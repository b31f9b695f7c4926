package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.matchmaker.MatchmakerStatus;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/** 
 * A headless (no UI) fragment to handle polling the Matchmaker
 * to fetch status updates.
 */
public class MatchmakerPollingResponderFragment extends RestClientResponderFragment {

	private static final String LOG_TAG = MatchmakerPollingResponderFragment.class.getName();

	public static final String MATCHMAKER_POLLING_RESPONDER_TAG = "matchmakerPollingResponder";
	private static final String MATCHMAKER_STATUS_PATH = "/restws/mem/commands/matchmakerCommand/matchmakerStatus";
	private static final String DEPENDENT = "dependent";
	private static final String DEPENDENT_ID = "dependentId";
	private static final String ONDEMANDSPECIALTY_ID = "onDemandSpecialtyId";
	private static final String ONDEMANDSPECIALTY = "onDemandSpecialty";
	private static final String LANGUAGE_SPOKEN = "languageSpoken";
	public static final int POLLING_REQUEST = 0;

	// polling timer
	Timer pollingTimer;
	
	/**
	 * Lower bound in milliseconds for the delay before the first poll after a start.
	 */
	final long minPollingDelay = 1000;
	/**
	 * Default polling interval in milliseconds. onCreate replaces it with the resource value.
	 */
	long pollingInterval = 10000;

	String baseUrl;

	Handler message_handler = new MessageHandler(this);
	/**
	 * TimerTask runs on the Timer's own thread. This handler moves each tick onto the thread that
	 * created the fragment, so sendRequest and the listener calls do not run on the Timer thread.
	 */
	public static class MessageHandler extends Handler {
		/**
		 * A weak reference lets a discarded fragment be collected while messages are still queued.
		 * Those messages are then ignored.
		 */
		private final WeakReference<MatchmakerPollingResponderFragment> fragmentReference;

		public MessageHandler(MatchmakerPollingResponderFragment fragment) {
			fragmentReference = new WeakReference<MatchmakerPollingResponderFragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			// allow the message to arrive maybe later than it's time,
			// but as soon as possible as long as there is something to poll for
			
			MatchmakerPollingResponderFragment fragment = fragmentReference.get();
			// Other message codes are ignored, as are ticks that arrive after the fragment is
			// gone.
			if (msg.what == POLLING_REQUEST && fragment != null) {
				fragment.sendRequest();
			}
		}
	}
	
	
	/*******************************************************
	 * fragment lifecycle management
	 *******************************************************/
	
	public static MatchmakerPollingResponderFragment newInstance(Dependent dependent,
			OnDemandSpecialty specialty) {
		MatchmakerPollingResponderFragment fragment = new MatchmakerPollingResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable(DEPENDENT, dependent);
		args.putParcelable(ONDEMANDSPECIALTY, specialty);
		
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// fetch the polling interval from the resources
		pollingInterval = getResources().getInteger(R.integer.matchmakerPollingInterval);
		baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
	}
	
	boolean started = false;
	
	@Override
	public void onResume() {
		super.onResume();
		resetRequestStatus();
	}

	@Override
	public void onStart() {
		LogUtil.d(LOG_TAG, "onStart called");
		super.onStart();
		// Each start reschedules polling relative to the last response, so a stop followed by a
		// start does not poll early.
		started = true;
		// fragment is visible - start querying (even if the UI shows an error dialog, polling continues)
		startPollingTimer();
	}
	
	@Override
	public void onStop() {
		LogUtil.d(LOG_TAG, "onStop called");
		super.onStop();
		started = false;
		// fragment is no longer visible, so kill the polling timer
		if (pollingTimer != null) {
			killPollingTimer();
		}
	}
	
	/*******************************************************
	 * OnMatchmakerPollingListener Methods
	 *******************************************************/

	/**
	 * Defines callbacks for the parent activity to implement in response to the
	 * matchmaker actions
	 * 
	 */
	public interface OnMatchmakerPollingListener {

		/**
		 * call when a request has been created BUT there is no available ticket yet
		 */
		void onCreated();
		void onTicketAcquired();
		void onProviderAvailable(Provider provider, ProviderInfo providerInfo, String providerSearchType);
		void onContactingProvider(Provider provider, ProviderInfo providerInfo);
		void onAwaitingContactPermission(Provider provider, ProviderInfo providerInfo);
		void onProviderAccepted(Provider provider, ProviderInfo providerInfo, String providerSearchType);
		void onProviderListExhausted();
		void onRequestGone();
	}

	/**
	 * Retrieves the OnMatchmakerPollingListener for the container activity.
	 * 
	 * @return OnMatchmakerPollingListener for this fragment
	 */
	public OnMatchmakerPollingListener getListener() {
		// Unlike the other responders, this returns null instead of throwing when the fragment is
		// detached or the activity lacks the interface.
		OnMatchmakerPollingListener listener = null;

		Activity activity = getActivity();
		if (activity != null) {
			try {
				listener = (OnMatchmakerPollingListener) activity;
			} catch (ClassCastException e) {
			}
		}

		return listener;
	}


	/*******************************************************
	 * Polling methods
	 *******************************************************/

	/**
	 * No progress dialog for polling
	 */
	@Override
	public boolean showProgressDialog() {
		return false;
	}

	/**
	 * Returns the matchmaker status path.
	 * 
	 * @return the matchmaker status path
	 */
	public String getPollingPath() {
		return MATCHMAKER_STATUS_PATH;
	}
	
	@Override
	public void sendRequest() {
		Activity activity = getActivity();
		if (activity != null) {
			MemberAppData memberAppData = MemberAppData.getInstance();
			String user = memberAppData.getAccountKey();
	
			// If users session is no longer valid then do not attempt to make a service call with a null user
			if (user != null) {
	
				String authToken = memberAppData.getDeviceToken();
				
				Dependent dependent = getArguments().getParcelable(DEPENDENT);
				OnDemandSpecialty specialty = getArguments().getParcelable(ONDEMANDSPECIALTY);
				String language = memberAppData.getLanguageKey(true);
				
				Bundle requestData = new Bundle();
				
				if (!TextUtils.isEmpty(language)) {

					requestData.putString(LANGUAGE_SPOKEN, language);
				}
				
				if (dependent != null) {
					requestData.putString(DEPENDENT_ID,
							dependent.getId().getEncryptedId());
				}
		
				// The specialty argument is required. Without it this line throws and no request
				// is sent.
				requestData.putString(ONDEMANDSPECIALTY_ID, specialty.getId().getEncryptedId());
				
				// request data from the matchmaker (1 = GET request)
				requestData(baseUrl, MATCHMAKER_STATUS_PATH, 1, user, authToken, requestData);
			}
		}
	}

	@Override
	public void processRestClientResult(int statusCode, String response) {
		// Runtime exceptions from parsing or from listener callbacks are logged and swallowed, so
		// resetRequestStatus still runs after a bad response.
		try {
			handleRestClientResult(statusCode, response);
		} catch (RuntimeException ex) {
			LogUtil.e(LOG_TAG, "runtime exception in processRestClientResult result=" + response, ex);	
		}
		resetRequestStatus();
	}
	
	@Override
	public void handleRestClientResult(int statusCode, String response) {
		if (statusCode == 200 && response != null) {
			handlePollingResponse(response);
		} else if (statusCode == 410) {
			// the Matchmaker service returned GONE, report that the request is gone
			LogUtil.i(LOG_TAG, "matchmaker service returned GONE");
			getListener().onRequestGone();	
		} else {
			super.handleRestClientError(statusCode, response);	
		}
	}

	public void handlePollingResponse(String response) {
		LogUtil.d(LOG_TAG, "handlingPollingResponse");

		MemberAppData memberAppData = MemberAppData.getInstance();

		// Stamped before parsing, so a response that fails to parse still counts as a poll.
		// startPollingTimer uses this time to place the next poll.
		memberAppData.setLastMatchmakerPollResponseTimeStamp(System.currentTimeMillis());

		Gson gson = new Gson();

		MatchmakerStatus result = gson.fromJson(response, MatchmakerStatus.class);

		OnMatchmakerPollingListener listener = getListener();
		if (listener != null) {
			LogUtil.i(LOG_TAG, "Matchmaker poll response: " + result.getMatchmakerStatus().toString());
			if (result.getProvider() != null) {
				LogUtil.i(LOG_TAG, "Matchmaker poll response provider: " + result.getProvider().getFirstName() + " " + result.getProvider().getLastName());
			}

			switch (result.getMatchmakerStatus()) {
			case CREATED:
				listener.onCreated();
				break;
			case PROVIDER_AVAILABLE:
				listener.onProviderAvailable(result.getProvider(), result.getProviderInfo(),result.getProviderSearchType());
				// PROVIDER_AVAILABLE triggers two callbacks, onProviderAvailable first and
				// onTicketAcquired second.
				listener.onTicketAcquired();
				break;
			case CONTACTING_PROVIDER:
				listener.onContactingProvider(result.getProvider(),result.getProviderInfo());
				break;
			case AWAITING_CONTACT_PERMISSION:
				listener.onAwaitingContactPermission(result.getProvider(),result.getProviderInfo());
				break;
			case PROVIDER_ACCEPTED:
				listener.onProviderAccepted(result.getProvider(),result.getProviderInfo(),result.getProviderSearchType());
				break;	
			case PROVIDER_LIST_EXHAUSTED:
				listener.onProviderListExhausted();
				break;	
			case TICKET_ACQUIRED:
				listener.onTicketAcquired();
				break;	
			}
		}
	}

	private void startPollingTimer() {

		// Any running timer is replaced, so at most one timer ever polls.
		if (pollingTimer != null) {
			killPollingTimer();
		}
		LogUtil.i(LOG_TAG, "Starting the MatchmakerStatus Polling Timer.");

		MemberAppData memberAppData = MemberAppData.getInstance();

		// NOTE: it is possible to have a skewed time offset from the server
		// while this algorithm is not reliant on the client/server time being in sync
		// it IS very important that the local time is not MOVED while polling timer is active

		long now = System.currentTimeMillis();
		// With pollingInterval 10000 and the last response 4000 ms ago, the delay is 6000. If the
		// last response was 12000 ms ago, the delay is -2000 and is raised to 1000 below.
		long delay = memberAppData.getLastMatchmakerPollResponseTimeStamp() - now + pollingInterval;

		// never start sooner than the minimum polling delay
		if (delay < minPollingDelay) {
			delay = minPollingDelay;
		}
		LogUtil.d(LOG_TAG, "Polling timer starts in " + delay + " ms repeating every " + pollingInterval + "ms.");

		pollingTimer = new Timer();

		// At a fixed rate, late ticks are made up with runs in quick succession. Each run only
		// posts a message, so the work itself stays on the handler's thread.
		pollingTimer.scheduleAtFixedRate(
				new TimerTask() {
					public void run() {
						message_handler.sendEmptyMessage(POLLING_REQUEST);
					}
				}
				, delay, pollingInterval);
	}

	public void killPollingTimer() {
		LogUtil.i(LOG_TAG, "Killing the MatchmakerStatus Timer.");
		if (pollingTimer != null) {
			// A cancelled Timer cannot be scheduled again. The field is cleared so the next start
			// creates a new Timer.
			pollingTimer.cancel();
			pollingTimer.purge();
			pollingTimer = null;
		}
	}

}

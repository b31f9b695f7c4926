/*
 * Fetches the cost of a video engagement and hands it to the host activity. sendRequest issues a
 * GET for the engagement's encrypted id, using the account key and device token as credentials. A
 * 200 body is parsed into a new EngagementInfo, and client-side fields are copied onto it from the
 * EngagementInfo stored in the arguments before the listener is called. A 400 whose body carries
 * an OLC error reports a merged, otherwise empty EngagementInfo with that reason. Every other
 * result goes to the shared error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

public class GetEngagementCostResponderFragment extends
		RestClientResponderFragment {
	
	private final static String ENGAGEMENT_INFO = "enagegementInfo";
	private final static String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
	private final static String CALCULATE_COST = "/calculateCost";
	
	protected static final String LOG_TAG = GetEngagementCostResponderFragment.class.getName();
	
	public static GetEngagementCostResponderFragment newInstance(EngagementInfo engagementInfo) {
		GetEngagementCostResponderFragment getCostResponder = new GetEngagementCostResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
		getCostResponder.setArguments(args);
		
		return getCostResponder;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//Ensure the container has implemented our listener
		getListener();
	}
	
	/**
	 * Casts the host activity, so it throws ClassCastException when the activity does not
	 * implement the listener; onActivityCreated calls this only to fail that way early.
	 */
	public OnGetEngagementCostListener getListener() {
		return (OnGetEngagementCostListener) getActivity();
	}

	
	@Override
	public void handleRestClientResult(int statusCode, String response) {
		if (statusCode == 200) {
			Gson gson = new Gson();
			EngagementInfo newEngInfo = gson.fromJson(response, EngagementInfo.class);
			// Merging before the callback lets the listener see practice, provider and the other
			// copied fields, which replace whatever the parsed body held for them.
			mergeEngagementInfo(newEngInfo);
			getListener().onGetEngagementCost(newEngInfo);
		} else if (statusCode == 400) {
			if (response != null) {
				RestClientError restClientError = parseErrorBody(response, RestClientError.class);
				if (restClientError != null && restClientError.getOlcError() != null) {
					// This blank object carries only the fields merged from the arguments.
					EngagementInfo newEngInfo = new EngagementInfo();
					RestClientErrorReason errorReason = restClientError.getOlcError();
					mergeEngagementInfo(newEngInfo);
					getListener().onGetEngagementCostError(newEngInfo, errorReason);
				} else {
					handleRestClientError(statusCode, response);
				}
			} else {
				handleRestClientError(statusCode, response);
			}
		} else {
			handleRestClientError(statusCode, response);
		}
	}

	@Override
	public void sendRequest() {
		EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
		MemberAppData memberAppData = MemberAppData.getInstance();
		String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
		String username = memberAppData.getAccountKey();
		String password = memberAppData.getDeviceToken();
		
		// The path becomes "/restws/mem/entities/vidyoEngagement/" + encrypted id +
		// "/calculateCost".
		String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + CALCULATE_COST;
		
		// 1 = GET request
		requestData(baseUrl, path, 1, username, password, null);	
	}
	
	/**
	 * Mutates newEngInfo in place, overwriting its seven fields with the values from the
	 * EngagementInfo passed to newInstance.
	 */
	private void mergeEngagementInfo(EngagementInfo newEngInfo) {
		EngagementInfo oldEngInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
		newEngInfo.setPractice(oldEngInfo.getPractice());
		newEngInfo.setProvider(oldEngInfo.getProvider());
		newEngInfo.setDependent(oldEngInfo.getDependent());
		newEngInfo.setShareHealthSummary(oldEngInfo.isShareHealthSummary());
		newEngInfo.setCallback(oldEngInfo.getCallback());
		newEngInfo.setOtherProvidersAvailable(oldEngInfo.isOtherProvidersAvailable());
		newEngInfo.setMatchmakerConversation(oldEngInfo.isMatchmakerConversation());
	}
	
	public interface OnGetEngagementCostListener {
		
		public void onGetEngagementCost(EngagementInfo engagementInfo);
		
		public void onGetEngagementCostError(EngagementInfo engagementInfo, RestClientErrorReason errorReason);
	}

}

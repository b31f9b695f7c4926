package com.taldavo.android.member.fragment;

import android.os.Handler;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A headless fragment that polls the member's updates (the unread message count) while it is
 * started. It reports to no listener: the result is kept in MemberAppData.
 */
public class MemberUpdatesPollingResponderFragment extends RestClientResponderFragment {

    private static final String MEMBER_UPDATES_PATH = "/restws/mem/entities/member/updates";

    private final Handler pollingHandler = new Handler();

    private final Runnable pollingTask = new Runnable() {
        @Override
        public void run() {
            sendRequest();
        }
    };

    @Override
    public void onResume() {
        // Each resume polls once more; the answer schedules the next poll.
        resetRequestStatus();
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        pollingHandler.removeCallbacks(pollingTask);
    }

    @Override
    public boolean showProgressDialog() {
        return false;
    }

    @Override
    public void handleRestClientResult(int statusCode, String responseJSON) {
        if (statusCode == 200 && responseJSON != null) {
            MemberAppData memberAppData = MemberAppData.getInstance();
            JsonElement unreadMessages = new Gson().fromJson(responseJSON, JsonObject.class).get("unreadMessages");
            if (unreadMessages != null) {
                memberAppData.setUnreadMsgTotal(unreadMessages.getAsString());
            }
            memberAppData.setLastPollResponseTimeStamp(System.currentTimeMillis());
        }
        // The next poll follows the configured interval in seconds while the fragment is resumed;
        // an interval of 0 means no polling.
        int pollingInterval = MemberAppData.getInstance().getInstallationConfiguration().getPollingInterval();
        pollingHandler.removeCallbacks(pollingTask);
        if (isResumed() && pollingInterval > 0) {
            pollingHandler.postDelayed(pollingTask, pollingInterval * 1000L);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        if (memberAppData.getAccountKey() != null) {
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), MEMBER_UPDATES_PATH, 1,
                    memberAppData.getAccountKey(), memberAppData.getDeviceToken(), null);
        }
    }
}

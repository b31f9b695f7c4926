package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code RestClientResponderFragment} for sharing dependents with another parent. Made with
 * {@link #newInstance(boolean)} it fetches the pending share request and the dependents that could
 * be shared; made with {@link #newInstance(Dependent, String, String, boolean)} it grants or denies
 * that request for one dependent.
 */
public class ShareDependentResponderFragment extends RestClientResponderFragment {

    private static final String LOG_TAG = ShareDependentResponderFragment.class.getName();

    private static final String SHARE_REQUEST_PATH = "/restws/mem/entities/member/dependents/shareRequest";
    private static final String DEPENDENTS_PATH = "/restws/mem/entities/member/dependents/";
    private static final String SHARE_PATH = "/share";

    private static final String SHOW_PROGRESS_DIALOG = "showProgressDialog";
    private static final String DEPENDENT = "dependent";
    private static final String REQUESTOR_ID = "requestorId";
    private static final String REQUESTOR_NAME = "requestorName";
    private static final String REQUESTOR_GENDER = "requestorGender";
    private static final String INVITATION_NOTIFICATION_ID = "invitationNotificationId";
    private static final String DEPENDENTS = "dependents";
    private static final String GRANT = "grant";

    /**
     * Called back on the host activity.
     */
    public interface OnShareDependentListener {
        /** The grant or deny answer has been taken by the server. */
        void onShareDependentsGrantOrDeny();

        /** Another parent asks the member to share one of these dependents. */
        void onUnsharedDependentsReceived(String requestorId, String requestorName, String requestorGender,
                                          Dependents dependents, String invitationNotificationId);
    }

    /**
     * Fetches the pending share request, if any.
     *
     * @param showProgressDialog true to show the progress dialog while loading
     */
    public static ShareDependentResponderFragment newInstance(boolean showProgressDialog) {
        ShareDependentResponderFragment fragment = new ShareDependentResponderFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_PROGRESS_DIALOG, showProgressDialog);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Answers a share request for one dependent.
     *
     * @param dependent                the dependent to share
     * @param requestorId              the parent asking
     * @param invitationNotificationId the invitation being answered
     * @param grant                    true to share, false to decline
     */
    public static ShareDependentResponderFragment newInstance(Dependent dependent, String requestorId,
                                                              String invitationNotificationId, boolean grant) {
        ShareDependentResponderFragment fragment = new ShareDependentResponderFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_PROGRESS_DIALOG, true);
        args.putParcelable(DEPENDENT, dependent);
        args.putString(REQUESTOR_ID, requestorId);
        args.putString(INVITATION_NOTIFICATION_ID, invitationNotificationId);
        args.putBoolean(GRANT, grant);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the host does not implement the listener
        getListener();
    }

    public OnShareDependentListener getListener() {
        return (OnShareDependentListener) getActivity();
    }

    @Override
    public boolean showProgressDialog() {
        return getArguments().getBoolean(SHOW_PROGRESS_DIALOG);
    }

    @Override
    public void handleRestClientResult(int statusCode, String responseJSON) {
        Dependent dependent = getArguments().getParcelable(DEPENDENT);
        if (dependent != null) {
            if (statusCode == 200) {
                getListener().onShareDependentsGrantOrDeny();
            } else {
                handleRestClientError(statusCode, responseJSON);
            }
        } else if (statusCode == 200 && responseJSON != null) {
            try {
                JSONObject request = new JSONObject(responseJSON);
                Dependents dependents = new Gson().fromJson(request.getJSONObject(DEPENDENTS).toString(),
                        Dependents.class);
                getListener().onUnsharedDependentsReceived(request.optString(REQUESTOR_ID),
                        request.optString(REQUESTOR_NAME), request.optString(REQUESTOR_GENDER), dependents,
                        request.optString(INVITATION_NOTIFICATION_ID));
            } catch (JSONException e) {
                LogUtil.d(LOG_TAG, "no share request in " + responseJSON);
            }
        } else if (statusCode != 204) {
            // 204: there is no pending share request
            handleRestClientError(statusCode, responseJSON);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String user = memberAppData.getAccountKey();
        if (user == null) {
            return;
        }
        String password = memberAppData.getDeviceToken();
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        Bundle args = getArguments();
        Dependent dependent = args.getParcelable(DEPENDENT);
        if (dependent == null) {
            requestData(baseUrl, SHARE_REQUEST_PATH, 1, user, password, null);
        } else {
            Bundle params = new Bundle();
            params.putString(REQUESTOR_ID, args.getString(REQUESTOR_ID));
            params.putString(INVITATION_NOTIFICATION_ID, args.getString(INVITATION_NOTIFICATION_ID));
            params.putBoolean(GRANT, args.getBoolean(GRANT));
            requestData(baseUrl, DEPENDENTS_PATH + dependent.getId().getEncryptedId() + SHARE_PATH, 3, user,
                    password, params);
        }
    }
}

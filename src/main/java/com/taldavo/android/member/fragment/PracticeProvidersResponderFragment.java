package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code RestClientResponderFragment} for handling practice providers. Notifies
 * Activity context once the practice providers have been retrieved.
 *
 */

public class PracticeProvidersResponderFragment extends RestClientResponderFragment {

    /**
     * Name of Bundle object for fragment arguments.
     */
    private static final String PRACTICE = "practice";

    /**
     * Fragment arguments
     */
    private static final String NOTIFY_LINK_DEPENDENT = "notifyLinkDependent";

    private static final String PRACTICE_PROVIDERS_PATH = "/restws/mem/entities/providers/practice/";

    private static final String STATE = "state";
    private static final String SEARCH_TEXT = "searchText";
    private static final String APPOINTMENT_DATE = "appointmentDate";
    private static final String LANGUAGE_SPOKEN = "languageSpoken";
    private static final String USE_IMAGE_URLS = "useImageURLs";
    private static final String USER_CURRENT_TIME = "currentTime";
    private static final String USER_TIME_ZONE = "timeZone";
    private static final String IN_SCHEDULING_CONTEXT = "inSchedulingContext";
    private static final String FILTER = "filter";

    /**
     * Simple listener interface that is called back when the practice providers
     * request has been answered.
     */
    public interface OnPracticeProvidersUpdatedListener {
        /**
         * If the get practice providers was successful and the response contains
         * the notifyLinkDependent flag, the practice providers are returned
         * together with the search text that was used.
         *
         * @param practiceProviders the practice providers
         * @param searchText search text or null
         * @param notifyLinkDependent notify link dependent boolean
         */
        void onPracticeProvidersUpdated(PracticeProviders practiceProviders, String searchText,
                                        boolean notifyLinkDependent);

    }

    /**
     * Constructs a new instance with the provided Practice and state. Useful
     * when initially sending the request.
     *
     * @param practice the practice
     * @param state the state
     */
    public static PracticeProvidersResponderFragment newInstance(Practice practice, String
            state) {
        PracticeProvidersResponderFragment practiceFragment = new
                PracticeProvidersResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(PRACTICE, practice);
        args.putString(STATE, state);
        practiceFragment.setArguments(args);
        return practiceFragment;
    }

    /**
     * Constructs a new instance with the provided Practice, state, search text, appointment date
     * and scheduling context flag. Useful when initially sending the request.
     *
     * @param practice the practice
     * @param state the state
     * @param appointmentDate optional used when doing first time check for availability
     */
    public static PracticeProvidersResponderFragment newInstance(Practice practice, String state, String searchText,
                                                                 String appointmentDate, boolean inSchedulingContext) {
        PracticeProvidersResponderFragment practiceFragment = new PracticeProvidersResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(PRACTICE, practice);
        args.putString(STATE, state);
        args.putString(SEARCH_TEXT, searchText);
        args.putString(APPOINTMENT_DATE, appointmentDate);
        args.putBoolean(IN_SCHEDULING_CONTEXT, inSchedulingContext);
        practiceFragment.setArguments(args);
        return practiceFragment;
    }

    /**
     * @see Fragment#onActivityCreated(Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener is fetched once here so that an activity that does not implement the
        // callback fails with a ClassCastException at attach time, not later when the response
        // arrives.
        getListener();
    }

    /**
     * Gets the listener
     *
     * @return the currently attached listener, or the activity, cast to the
     * callback interface type.
     */
    public PracticeProvidersResponderFragment.OnPracticeProvidersUpdatedListener
    getListener() {
        // The hosting activity itself is the listener. If the fragment is detached, getActivity()
        // is null and so is the returned listener.
        return (PracticeProvidersResponderFragment
                .OnPracticeProvidersUpdatedListener) getActivity();
    }

    /**
     * @see com.taldavo.android.member.fragment.RestClientResponderFragment#cacheResult(Integer)
     */
    @Override
    public boolean cacheResult(Integer resultCode) {
        // Only a 200 result is cached. A null result code counts as not cacheable rather than
        // throwing.
        return (resultCode != null && resultCode.equals(200));
    }

    /**
     * @see com.taldavo.android.member.fragment.RestClientResponderFragment#handleRestClientResult(int,
     * String)
     */
    @Override
    public void handleRestClientResult(int resultCode, String data) {
        // Parse practice providers if status code is success and data is not null
        if (resultCode == 200 && data != null) {
            Gson gson = new Gson();
            Bundle args = getArguments();
            Practice practice = args.getParcelable(PRACTICE);
            PracticeProviders practiceProviders = gson.fromJson(data, PracticeProviders.class);
            // Attaches the practice this request was made for, taken from the fragment arguments,
            // to the parsed result.
            practiceProviders.setPractice(practice);

            // read the "notifyLinkDependent" flag from the response; the listener is only
            // notified when the flag is present
            try {
                // The body is read a second time as plain JSON just to pick out the flag. The Gson
                // parse above does not expose it.
                JSONObject dataJson = new JSONObject(data);
                if (dataJson.has(NOTIFY_LINK_DEPENDENT)) {
                    boolean notifyLinkDependent = dataJson.getBoolean(NOTIFY_LINK_DEPENDENT);
                    // update the activity
                    getListener().onPracticeProvidersUpdated(practiceProviders,
                            args.getString(SEARCH_TEXT), notifyLinkDependent);
                }
            } catch (JSONException e) {
                LogUtil.d("Test", "failed to get dependent for json : " + data);
            }
        } else {
            handleRestClientError(resultCode, data);
        }
    }

    /**
     * @see RestClientResponderFragment#sendRequest() ()
     */
    @Override
    public void sendRequest() {
        Bundle args = getArguments();
        String state = args.getString(STATE);
        Practice practice = args.getParcelable(PRACTICE);
        // Requires arguments set by newInstance with a non-null practice; otherwise this line
        // throws.
        String practiceId = practice.getId().getEncryptedId();

        Bundle params = new Bundle();

        // get available app data variables
        MemberAppData memberAppData = MemberAppData.getInstance();
        String accountKey = memberAppData.getAccountKey();
        String deviceToken = memberAppData.getDeviceToken();

        params.putString(STATE, state);

        // The device check runs only when the boolean resource asks to limit calls to the front
        // camera.
        boolean limitVidyoConversationToFrontFacingCamera = getResources().getBoolean(R.bool.limitVidyoConversationToFrontFacingCamera);
        if (limitVidyoConversationToFrontFacingCamera && !Utils.checkForFrontCamera(getActivity().getPackageManager())) {
            // front-facing camera is required but the device has none
            params.putString(FILTER, "3");
        }

        // ask for providers speaking the user's language
        String languageKey = memberAppData.getLanguageKey(true);
        // An empty or null language key is left out entirely rather than sent as an empty value.
        if (!TextUtils.isEmpty(languageKey)) {
            params.putString(LANGUAGE_SPOKEN, languageKey);
        }

        String searchText = args.getString(SEARCH_TEXT);
        // The short newInstance overload never stores search text, so getString returns null here
        // and nothing is sent.
        if (!TextUtils.isEmpty(searchText)) {
            params.putString(SEARCH_TEXT, searchText);
        }

        boolean inSchedulingContext = args.getBoolean(IN_SCHEDULING_CONTEXT);
        // Always sent. getBoolean defaults to false when the short overload built the arguments.
        params.putBoolean(IN_SCHEDULING_CONTEXT, inSchedulingContext);

        // get an image URL
        params.putBoolean(USE_IMAGE_URLS, true);

        // include appointment date
        String appointmentDate = args.getString(APPOINTMENT_DATE);
        // Only the long newInstance overload can supply a date. It is forwarded unchanged.
        if (!TextUtils.isEmpty(appointmentDate)) {
            params.putString(APPOINTMENT_DATE, appointmentDate);
        }

        // let the server know the current client time and time zone
        params.putString(USER_CURRENT_TIME, Utils.formatISODateTime(Calendar.getInstance().getTime(), TimeZone.getDefault()));
        // The zone ID (for example "Europe/Berlin") accompanies the formatted local time, so the
        // server can interpret both.
        params.putString(USER_TIME_ZONE, TimeZone.getDefault().getID());

        // The practice's encrypted ID is appended directly to the path, which already ends in a
        // slash.
        String url = PRACTICE_PROVIDERS_PATH + practiceId;

        // Without an account key no request is made, and the listener is never called.
        if (accountKey != null) {
            // send the request
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), url, 1,
                    accountKey, deviceToken, params);
        }
    }
}

package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * {@code RestClientResponderFragment} for handling a provider detail request.
 * Notifies Activity context once the provider details have been retrieved.
 *
 */
public class ProviderInfoResponderFragment extends RestClientResponderFragment {

    /**
     * Interface for listening for replies. Callbacks are made using the parent
     * activity.
     */
    public interface OnProviderInfoUpdatedListener {
        /**
         * Called when provider info data is updated.
         *
         * @param providerInfo the provider's {@link ProviderInfo}
         */
        void onProviderInfoUpdated(ProviderInfo providerInfo);
    }

    /**
     * Name of Bundle object for fragment arguments.
     */
    private static final String PROVIDER = "provider";

    /**
     * Whether this fragment should show the loading progress dialog
     */
    private static final String SHOW_PROGRESS_DIALOG = "showProgressDialog";

    /**
     * Copied from the arguments in onCreate so that showProgressDialog() can answer without
     * reading the Bundle again.
     */
    private boolean showProgressDialog;

    private static final String APPOINTMENT_DATE = "appointmentDate";
    private static final String MEM_PROVIDER_PATH = "/restws/mem/entities/provider/";
    private static final String INFO_PATH = "/info";
    private static final String AVAILABILITY = "includeAppointmentAvailability";
    private static final String USER_CURRENT_TIME = "currentTime";
    private static final String USER_TIME_ZONE = "timeZone";

    /**
     * Constructs a new instance with the provided Provider. Useful
     * when initially sending the request.
     *
     * @param provider                    provider
     * @param includeAppointmentAvailable boolean
     * @param appointmentDate             appointment date
     */
    public static ProviderInfoResponderFragment newInstance(Provider provider,
            boolean
                    includeAppointmentAvailable, String appointmentDate, boolean
            showProgressDialog) {
        ProviderInfoResponderFragment providerInfoFragment = new
                ProviderInfoResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(PROVIDER, provider);
        args.putBoolean(AVAILABILITY, includeAppointmentAvailable);
        args.putString(APPOINTMENT_DATE, appointmentDate);
        args.putBoolean(SHOW_PROGRESS_DIALOG, showProgressDialog);
        providerInfoFragment.setArguments(args);
        return providerInfoFragment;
    }

    /**
     * @see Fragment#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false if the key is missing from the arguments.
        showProgressDialog = getArguments().getBoolean(SHOW_PROGRESS_DIALOG);
    }

    /**
     * @see Fragment#onActivityCreated(Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListener();
    }

    /**
     * Gets the listener
     *
     * @return the currently attached listener, or the activity, cast to the
     * callback interface type.
     */
    public ProviderInfoResponderFragment.OnProviderInfoUpdatedListener getListener() {
        return (ProviderInfoResponderFragment.OnProviderInfoUpdatedListener) getActivity();
    }

    /**
     * @see RestClientResponderFragment#handleRestClientResult(int, String)
     */
    @Override
    public void handleRestClientResult(int resultCode, String data) {
        // Parse provider info if status code is success and data is not null
        if (resultCode == 200 && data != null) {
            Gson gson = new Gson();
            // The parsed object goes straight to the listener.
            ProviderInfo providerInfo = gson.fromJson(data, ProviderInfo.class);
            // update the activity
            getListener().onProviderInfoUpdated(providerInfo);
        } else {
            handleRestClientError(resultCode, data);
        }
    }

    /**
     * @see RestClientResponderFragment#sendRequest() ()
     */
    @Override
    public void sendRequest() {
        // Fragment args
        Bundle args = getArguments();
        Provider provider = args.getParcelable(PROVIDER);
        String loadMoreId = getResources().getString(R.string.home_loadMore);
        // The placeholder "load more" entry has an ID equal to the string resource and is not a
        // real provider. For it, and for a null provider, no request is sent and no callback
        // follows.
        if (provider != null && !provider.getId().getEncryptedId().equals(loadMoreId)) {
            // get app data
            MemberAppData memberAppData = MemberAppData.getInstance();
            String providerId = provider.getId().getEncryptedId();
            String accountKey = memberAppData.getAccountKey();
            // No account key means no request and no callback.
            if (accountKey != null) {
                String path = MEM_PROVIDER_PATH + providerId +
                        INFO_PATH;
                String user = accountKey;
                String password = memberAppData.getDeviceToken();
                // Stays null unless availability is requested, so a plain info lookup sends only
                // the path.
                Bundle params = null;
                boolean includeAppointmentAvailability = args.getBoolean(AVAILABILITY);
                if (includeAppointmentAvailability) {
                    params = new Bundle();
                    // Always true inside this branch.
                    params.putBoolean(AVAILABILITY, args.getBoolean(AVAILABILITY));
                    // The date may be null when the caller passed none. It is sent as given.
                    params.putString(APPOINTMENT_DATE, args.getString(APPOINTMENT_DATE));

                    // let the server know the current client time and time
                    // zone
                    params.putString(USER_CURRENT_TIME, Utils.formatISODateTime(Calendar
                            .getInstance().getTime(), TimeZone.getDefault()));
                    params.putString(USER_TIME_ZONE, TimeZone.getDefault().getID());

                }

                // send the request
                requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 1,
                        user, password, params);
            }
        }
    }

    /**
     * The base class asks this to decide whether to show its loading dialog. The answer comes from
     * the creation argument.
     */
    @Override
    public boolean showProgressDialog() {
        return showProgressDialog;
    }
}

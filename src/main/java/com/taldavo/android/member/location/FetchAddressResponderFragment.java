package com.taldavo.android.member.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.LogUtil;

/**
 * A headless fragment that looks up the address of the device's last known location with
 * {@link FetchAddressIntentService}, keeps it in MemberAppData and then tells its activity.
 */
public class FetchAddressResponderFragment extends Fragment {

    private static final String LOG_TAG = FetchAddressResponderFragment.class.getName();

    /** The callback to the activity to which this fragment is attached. */
    public interface FetchAddressListener {
        /**
         * The address fetch is over, whether or not an address was found. The address, if any, is
         * in MemberAppData.getGeoLocationAddress().
         */
        void onFetchAddressDone();
    }

    private boolean fetchStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so an answer arriving after a configuration change reaches the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!fetchStarted) {
            fetchStarted = true;
            fetchAddress();
        }
    }

    private void fetchAddress() {
        final Context context = getActivity();
        final Location location = getLastKnownLocation(context);
        if (location == null) {
            LogUtil.d(LOG_TAG, "No location available");
            // Answered after this lifecycle call, like an answer of the service.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onAddressFetched(null);
                }
            });
            return;
        }
        final ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Address address = null;
                if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
                    address = resultData.getParcelable(FetchAddressIntentService.RESULT_ADDRESS_KEY);
                } else {
                    LogUtil.d(LOG_TAG, "No address: " + resultData.getString(FetchAddressIntentService.RESULT_ERROR_KEY));
                }
                onAddressFetched(address);
            }
        };
        context.startService(FetchAddressIntentService.makeIntent(context, receiver, location));
    }

    /**
     * The newest last known location of all enabled providers, or null without a location or
     * without the location permission.
     */
    private Location getLastKnownLocation(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            final Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    private void onAddressFetched(Address address) {
        MemberAppData.getInstance().setGeoLocationAddress(address);
        if (getActivity() != null) {
            ((FetchAddressListener) getActivity()).onFetchAddressDone();
        }
    }
}

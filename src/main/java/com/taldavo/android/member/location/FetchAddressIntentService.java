package com.taldavo.android.member.location;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.taldavo.android.member.util.LogUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Fetches an address via reverse lookup.
 */
public class FetchAddressIntentService extends IntentService {

    private static final String LOG_TAG = FetchAddressIntentService.class.getName();

    /**
     * This prefix keeps the extra and result keys below distinct from other extras in the same
     * intent or bundle.
     */
    private static final String PACKAGE_NAME = "com.taldavo.android.member.location";

    /**
     * These are the result codes passed to ResultReceiver.send. On SUCCESS_RESULT the bundle holds
     * RESULT_ADDRESS_KEY; on FAILURE_RESULT it holds RESULT_ERROR_KEY.
     */
    public static final int SUCCESS_RESULT = 0;

    public static final int FAILURE_RESULT = 1;

    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";

    public static final String RESULT_ADDRESS_KEY = PACKAGE_NAME + ".RESULT_ADDRESS_KEY";

    public static final String RESULT_ERROR_KEY = PACKAGE_NAME + ".RESULT_ERROR_KEY";

    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";

    /**
     * Make an intent to fetch an address.
     *
     * @param context  the context
     * @param receiver An optional receiver. If not provided, the result will not be delivered.
     * @param location A valid {@link android.location.Location} with a valid longitude/latitude.
     * @return the intent to pass to {@link android.content.Context#startService(Intent)} to get the address.
     */
    public static Intent makeIntent(Context context, ResultReceiver receiver, Location location) {
        Intent intent = new Intent(context, FetchAddressIntentService.class);
        intent.putExtra(RECEIVER, receiver);
        intent.putExtra(LOCATION_DATA_EXTRA, location);
        return intent;
    }

    /**
     * Required empty constructor
     */
    public FetchAddressIntentService() {
        // Use the TAG to name the worker thread.
        super(LOG_TAG);
    }

    /**
     * IntentService handles one intent at a time on its worker thread. This field is replaced at
     * the start of each intent, and the deliver helpers read it.
     */
    protected ResultReceiver mReceiver;

    /**
     * Called to handle the incoming intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String errorMessage = "";

        // Without a receiver no result can be delivered, so the lookup is not attempted.
        mReceiver = intent.getParcelableExtra(RECEIVER);
        if (mReceiver == null) {
            errorMessage = "No receiver received. There is nowhere to send the results.";
            LogUtil.e(LOG_TAG, errorMessage);
            deliverFailureToReceiver(errorMessage);
            return;
        }
        // Get the location passed to this service through an extra.
        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        // A missing location ends the work before the Geocoder is created.
        if (location == null) {
            errorMessage = "no location data provided";
            LogUtil.e(LOG_TAG, errorMessage);
            deliverFailureToReceiver(errorMessage);
            return;
        }
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        // Address found using the Geocoder.
        List<Address> addresses = null;

        // On either caught exception, addresses stays null and the no-address branch below handles
        // it the same way as an empty result, with the cause as the error.
        try {
            // Using getFromLocation() returns an array of Addresses for the area immediately
            // surrounding the given latitude and longitude. The results are a best guess and are
            // not guaranteed to be accurate.
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    // Get just a single address.
                    1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = "Geocoder IO Exception";
            LogUtil.e(LOG_TAG, errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = "Geocoder invalid args. Latitude = " + location.getLatitude() + ", Longitude = " + location.getLongitude();
            LogUtil.e(LOG_TAG, errorMessage, illegalArgumentException);
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            if (errorMessage.isEmpty()) {
                errorMessage = "no address found";
                LogUtil.e(LOG_TAG, errorMessage);
            }
            deliverFailureToReceiver(errorMessage);
        } else {
            // At most one result was requested, so the first entry is the only address.
            Address address = addresses.get(0);
            deliverAddressToReceiver(SUCCESS_RESULT, address);
        }
    }

    /**
     * Delivers error to the receiver. Helper method.
     *
     * @param errorMessage a valid string to suggest the error.
     */
    private void deliverFailureToReceiver(String errorMessage) {
        // This returns without sending when there is no receiver, which is also true on the path
        // where the receiver was absent.
        if (mReceiver == null) return;
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_ERROR_KEY, errorMessage);
        mReceiver.send(FAILURE_RESULT, bundle);
    }

    /**
     * Delivers an address to the receiver. Helper method.
     *
     * @param resultCode the result code to deliver.
     * @param address    a valid {@link Address} object.
     */
    private void deliverAddressToReceiver(int resultCode, Address address) {
        if (mReceiver == null) return;
        Bundle bundle = new Bundle();
        bundle.putParcelable(RESULT_ADDRESS_KEY, address);
        mReceiver.send(resultCode, bundle);
    }
}

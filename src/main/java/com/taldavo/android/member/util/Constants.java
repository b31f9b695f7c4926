/*
 * Gathers string keys and integer codes as static constants so callers share one spelling and
 * value for each; the class holds no state and no methods. MessageUtils reads DUAL_PANE as an
 * Intent extra key and puts false under it when it builds the reply-or-forward intent.
 */
package com.taldavo.android.member.util;

/**
 * Constants used throughout the application.
 */
public class Constants {
    public static final String PREFS_NAME = "MyPrefsFile";
    public static final String LANGUAGE_KEY = "language_key";
    public static final String USERNAME = "my_username";
    public static final String CHOSEN_PROVIDER_NAME = "my_provider_name";
    public static final String CHOSEN_PROVIDER_ID = "my_provider_id";
    public static final String CHOSEN_PROVIDER_IMAGE = "my_provider_image";
    public static final String CHOSEN_INSTALLATION_NAME = "my_installation_name";
    public static final String CHOSEN_INSTALLATION_BASE_URL = "my_installation_base_url";
    public static final String CHOSEN_PROVIDER_SPECIALTY = "my_provider_specialty";
    public static final String UMBRELLA_REST_WS_URL = "umbrella_restws_url";
    public static final String ONLINE_CARE_BASE_URL = "online_care_base_url";
    public static final String MY_DEVICE_TOKEN = "my_device_token";
    public static final String MY_DEVICE_ID = "my_device_id";
    public static final String STARTUP_QUICK_CONNECT = "QuickConnect";
    public static final String MATCHING_ACCOUNTS_FOUND = "matching_accounts_found";
    public static final String CONFLICTING_PAIRED_ACCOUNT = "conflictingPairedAccount";
    /**
     * These four are primitive ints from 100 to 103, so they never equal any of the 0 to 4 codes
     * declared below.
     */
    public static final int KILL_SELF = 100;
    public static final int LOGIN_REQUEST = 101;
    public static final int CHANGE_LOCATION_REQUEST = 102;
    public static final int UPDATED_TERMS_OF_USE_REQUEST = 103;
    /**
     * Unlike the codes above, these five are boxed Integer objects; using one where an int is
     * needed unboxes it.
     */
    public static final Integer ENROLLMENT_REQUEST = 0;
    public static final Integer ADD_DEPENDENT_REQUEST = 1;
    public static final Integer EDIT_DEPENDENT_REQUEST = 2;
    public static final Integer CHOOSE_WHO_REQUEST = 3;
    public static final Integer ADD_OR_LINK_DEPENDENT_REQUEST = 4;
    public static final String RESET = "reset";
    public static final String ACCOUNT_ID = "accountId";
    public static final String LOCATION_ADDRESS1 = "locationAddress1";
    public static final String LOCATION_ADDRESS2 = "locationAddress2";
    public static final String LOCATION_CITY = "locationCity";
    public static final String LOCATION_STATE = "locationAddressState";
    public static final String LOCATION_ZIP_CODE = "locationZipCode";
    /**
     * MessageUtils.getNewMessageIntentForReplyOrForward puts this key with the value false on the
     * intent it returns.
     */
    public static final String DUAL_PANE = "dualPane";
    /**
     * The mask holds ten # positions set between fixed parentheses, a space and a hyphen.
     */
    public final static String DEFAULT_PHONE_MASK = "(###) ###-####";
    public static final String MEMBER_APP_DATA = "member_app_data";

    /** The default state id */
    public static final int DEFAULT_STATE_ID = -1;

    /** Branding Attribute Names */
    public final static String BRANDING_LOGO = "logo";
    public final static String BRANDING_TILE = "tile";
    public final static String BRANDING_NUM_OF_TILES = "numOfTiles";
    /**
     * The localized header keys here and the single-text keys qcHeaderText and qcSubHeaderText are
     * separate attribute names, each with its own string.
     */
    public final static String BRANDING_LOCALIZED_QC_HEADER_TEXTS = "localizedQcHeaderTexts";
    public final static String BRANDING_LOCALIZED_QC_SUBHEADER_TEXTS = "localizedQcSubHeaderTexts";
    public final static String BRANDING_QC_HEADER_TEXT = "qcHeaderText";
    /**
     * The four numbered tile keys differ only in their last digit, 1 to 4.
     */
    public final static String BRANDING_QC_TILE_1 = "qcTile1";
    public final static String BRANDING_QC_TILE_2 = "qcTile2";
    public final static String BRANDING_QC_TILE_3 = "qcTile3";
    public final static String BRANDING_QC_TILE_4 = "qcTile4";
    public final static String BRANDING_QC_SUBHEADER_TEXT = "qcSubHeaderText";
    /**
     * Only the attribute name is defined here; CostCheckHandler's pollingInterval is its own final
     * field of 1000 * 10, not a value read under this key.
     */
    public final static String BRANDING_POLLING_INTERVAL = "pollingInterval";
    public final static String BRANDING_PROVIDERS_LIST_TIMEOUT = "providersListTimeout";
    public final static String BRANDING_ANON_WRAPUP_TIMEOUT = "anonWrapUpTimeout";
    public final static String BRANDING_OPEN_CONSUMER_ACCESS = "openConsumerAccess";
    public final static String BRANDING_LAST_UPDATED = "lastUpdated";
    public final static String BRANDING_STARTUP_VIEW = "startupView";
    public final static String BRANDING_FORCE_WIFI_VIDYO_CONNECTIVITY = "forceWifiVidyoConnectivity";
}

/*
 * Builds the arguments for a request to create a video engagement, sends that request to the
 * online-care service and reports the outcome to the host activity. newInstance copies the fields
 * it needs from a Provider and an EngagementResource into the fragment's arguments Bundle.
 * sendRequest later reads that Bundle, together with account, language and device data from the
 * MemberAppData singleton, to build the request parameters. handleRestClientResult turns a 201
 * reply, or specific 400 and 410 errors, into an EngagementInfo. It fills that object with the
 * same stored arguments and hands it to the activity, which must implement
 * OnVidyoEngagementCreatedListener.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.Intake;
import com.taldavo.android.member.entities.engagement.Topic;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that takes an {@link Provider} and {@link EngagementResource} and creates a {@link EngagementInfo} object with a REST request.
 * The {@link EngagementInfo} object is passed to the listener with the {@link OnVidyoEngagementCreatedListener#onVidyoEngagementCreated(EngagementInfo)} call.
 */
public class VidyoEngagementResponderFragment extends RestClientResponderFragment {

    /**
     * Sent as the connectionType parameter when Utils.isWifiConnected reports false;
     * CONNECTION_TYPE_WIFI is sent otherwise.
     */
    private static final String CONNECTION_TYPE_CELLULAR = "Cellular";

    private static final String CONNECTION_TYPE_WIFI = "WiFi";

    /**
     * Appended to the base URL from Utils.getOnlineCareBaseUrl in sendRequest.
     */
    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";

    private static final String PRACTICE = "practice";

    private static final String PROVIDER = "provider";

    private static final String DEPENDENT = "dependent";

    /**
     * Several of these keys serve both as argument Bundle keys and as request parameter names, so
     * renaming one changes what is sent to the server.
     */
    private static final String DEPENDENT_ID = "dependentId";

    private static final String PROVIDER_ID = "providerId";

    private static final String ACCOUNT_KEY = "accountKey";

    private static final String CALLBACK = "callback";

    private static final String SHARE_HEALTH_SUMMARY = "shareHealthSummary";

    private static final String DISCLAIMER_IDS = "disclaimerIds";

    /**
     * newInstance never stores this key, so sendRequest's getBoolean falls back to false unless
     * another caller adds it to the arguments.
     */
    private static final String CONFIRMED_RELATIONSHIP = "confirmedRelationship";

    private static final String ENGAGEMENT_LANGUAGE = "engagementLanguage";

    private static final String DEVICE_MODEL = "deviceModel";

    private static final String DEVICE_OS = "deviceOS";

    private static final String DEVICE_CONNECTION = "connectionType";

    private static final String MATCHMAKER_CONVERSATION = "matchmakerConversation";

    private static final String OTHER_PROVIDERS_AVAILABLE = "otherProvidersAvailable";

    private static final String PROVIDER_SEARCH_TYPE = "providerSearchType";

    protected static final String LOG_TAG = VidyoEngagementResponderFragment.class.getName();

    private static final String TRANSFER_FROM_ENGAGEMENT_ID = "transferFromEngagementId";

    private static final String ENGAGEMENT_TOPIC_IDS = "engagementTopicIds";

    private static final String ENGAGEMENT_TOPIC = "engagementTopic";

    private static final String TRIAGE_INTAKE_ID = "triageIntakeId";

    private static final String TRIAGE_INTAKE_ANSWERS = "triageIntakeAnswers";

    private static final String GUEST_EMAILS = "guestEmails";

    /**
     * A static creator method.
     *
     * @param provider         a {@link Provider}.
     * @param engagementResource {@link EngagementResource}.
     * @return a new {@link VidyoEngagementResponderFragment} instance.
     */
    public static VidyoEngagementResponderFragment newInstance(Provider provider, EngagementResource engagementResource) {
        VidyoEngagementResponderFragment frag = new VidyoEngagementResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(PRACTICE, engagementResource.getPractice());
        args.putString(DEPENDENT_ID, engagementResource.getDependentId());
        args.putParcelable(DEPENDENT, engagementResource.getDependent());
        args.putParcelable(PROVIDER, provider);
        args.putString(CALLBACK, engagementResource.getPhoneNumber());
        args.putBoolean(SHARE_HEALTH_SUMMARY, engagementResource.isShareHealthSummary());
        args.putBoolean(OTHER_PROVIDERS_AVAILABLE, engagementResource.isOtherProvidersAvailable());
        // The transfer id is stored only when an identity is present; otherwise sendRequest reads
        // null for it.
        if (engagementResource.getTransferFromEngagementIdentity() != null) {
            args.putString(TRANSFER_FROM_ENGAGEMENT_ID, engagementResource.getTransferFromEngagementIdentity().getEncryptedId());
        }

        // Only selected topics are kept, by encrypted id. For example, three topics with two
        // selected give a two-element list, and none selected gives an empty list. getTopics must
        // not return null, or the for-each loop throws.
        ArrayList<String> topicIds = new ArrayList<>();
        List<Topic> topicList = engagementResource.getTopics();
        for (Topic topic : topicList) {
            if (topic.isSelected())
                topicIds.add(topic.getId().getEncryptedId());
        }
        args.putStringArrayList(ENGAGEMENT_TOPIC_IDS, topicIds);

        Intake triageIntake = engagementResource.getTriageIntake();
        // The intake id and the answers are stored together, and sendRequest sends them only when
        // both are present.
        if (triageIntake != null && triageIntake.getId() != null) {
            args.putString(TRIAGE_INTAKE_ID, triageIntake.getId().getEncryptedId());
            args.putStringArrayList(TRIAGE_INTAKE_ANSWERS, engagementResource.getTriageAnswers());
        }

        args.putString(ENGAGEMENT_TOPIC, engagementResource.getOtherTopic());
        args.putBoolean(MATCHMAKER_CONVERSATION, engagementResource.isMatchmakerConversation());

        // A privacy disclaimer id is stored only when there is no legal entity, so
        // getPrivacyDisclaimer and its id must be non-null in that case. With a legal entity, no
        // disclaimer ids are stored and sendRequest sends none.
        if (engagementResource.getLegalEntity() == null) {
            String[] ids = new String[1];
            ids[0] = engagementResource.getPrivacyDisclaimer().getId().getEncryptedId();
            args.putStringArray(DISCLAIMER_IDS, ids);
        }

        args.putStringArrayList(GUEST_EMAILS, engagementResource.getInviteEmails());

        // A null search type falls back to DIRECT, so sendRequest always has a value to send.
        if (engagementResource.getProviderSearchType() != null) {
            args.putString(PROVIDER_SEARCH_TYPE, engagementResource.getProviderSearchType());
        }else{
            //no provider search type set, default to a direct search.
            args.putString(PROVIDER_SEARCH_TYPE, "DIRECT");
        }

        frag.setArguments(args);
        return frag;
    }

    /**
     * Casts the activity to the the listener interface.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Casting here makes a host activity that does not implement the listener throw
        // ClassCastException when the fragment is set up, not later when a reply arrives.
        getListener();
    }

    /**
     * returns the implementation's listener.
     *
     * @return the implementation's listener.
     */
    public OnVidyoEngagementCreatedListener getListener() {
        // The cast is repeated on each call, so the result follows whatever activity the fragment
        // is currently attached to.
        return (OnVidyoEngagementCreatedListener) getActivity();
    }

    /**
     * Handles an engagement resource.
     */
    @Override
    public void handleRestClientResult(int statusCode, String result) {

        // A 201 body is parsed as an EngagementInfo and then filled with the stored request data
        // before the listener sees it.
        if (statusCode == 201) {
            Gson gson = new Gson();
            EngagementInfo engagementInfo = gson.fromJson(result, EngagementInfo.class);
            addRequestDataToEngagementInfo(engagementInfo);
            getListener().onVidyoEngagementCreated(engagementInfo);
        } else if (statusCode == 400 && result != null) {
            RestClientError error = parseErrorBody(result, RestClientError.class);
            if ((error != null) && (error.getOlcError() != null)) {
                //construct an engagement info carrying the request data, such as the practice, for the error handling.
                EngagementInfo engagementInfo = new EngagementInfo();
                RestClientErrorReason reason = error.getOlcError();
                addRequestDataToEngagementInfo(engagementInfo);
                getListener().onVidyoEngagementCreatedError(engagementInfo, reason);
            } else {
                handleRestClientError(statusCode, result);
            }
        } else if (statusCode == 410 && result != null) {
            Gson gson = new Gson();
            RestClientError error = parseErrorBody(result, RestClientError.class);
            if (error != null) {
                if (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE == error.getOlcError()) {
                    EngagementInfo engagementInfo = gson.fromJson(result, EngagementInfo.class);
                    addRequestDataToEngagementInfo(engagementInfo);
                    getListener().onVidyoEngagementCreatedError(engagementInfo, error.getOlcError());
                } else {
                    handleRestClientError(statusCode, result);
                }
            } else {
                handleRestClientError(statusCode, result);
            }
        } else {
            // Every other status code, and any 400 or 410 with a null body, goes to the generic
            // error handler.
            handleRestClientError(statusCode, result);
        }
    }

    /**
     * Sends a request to create a vidyo engagement.
     */
    @Override
    public void sendRequest() {
        // Every value read here was stored by newInstance; a key it skipped reads as null or
        // false.
        Bundle args = getArguments();
        String dependentId = args.getString(DEPENDENT_ID);
        Provider provider = args.getParcelable(PROVIDER);
        String[] disclaimerIds = args.getStringArray(DISCLAIMER_IDS);
        boolean confirmedRelationship = args.getBoolean(CONFIRMED_RELATIONSHIP);
        String topic = args.getString(ENGAGEMENT_TOPIC);
        ArrayList<String> topicIds = args.getStringArrayList(ENGAGEMENT_TOPIC_IDS);

        String triageIntakeId = args.getString(TRIAGE_INTAKE_ID);
        ArrayList<String> triageIntakeAnswers = args.getStringArrayList(TRIAGE_INTAKE_ANSWERS);

        String callback = args.getString(CALLBACK);
        boolean shareHealthSummary = args.getBoolean(SHARE_HEALTH_SUMMARY);
        String transferFromEngagementId = args.getString(TRANSFER_FROM_ENGAGEMENT_ID);

        boolean matchmakerConversation = args.getBoolean(MATCHMAKER_CONVERSATION);
        String providerSearchType = args.getString(PROVIDER_SEARCH_TYPE);

        MemberAppData memberAppData = MemberAppData.getInstance();
        // The account key and device token are passed to requestData as the user and password
        // credentials.
        String user = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();
        Bundle params = new Bundle();
        // The dependent id is omitted when absent.
        if (dependentId != null) {
            params.putString(DEPENDENT_ID, dependentId);
        }
        // The provider and its id must be non-null, or building the parameters throws.
        params.putString(PROVIDER_ID, provider.getId().getEncryptedId());
        params.putString(ACCOUNT_KEY, memberAppData.getAccountKey());
        // An empty or missing disclaimer array is omitted, not sent as an empty array.
        if ((disclaimerIds != null) && (disclaimerIds.length > 0)) {
            params.putStringArray(DISCLAIMER_IDS, disclaimerIds);
        }


        params.putString(ENGAGEMENT_TOPIC, topic);
        // Topic ids are always sent, as an empty array when no topic was selected.
        params.putStringArray(ENGAGEMENT_TOPIC_IDS, Utils.stringArrayListToArray(topicIds));

        // Intake data is sent only when both the id and the answers list are present.
        if ((triageIntakeId != null) && (triageIntakeAnswers != null)) {
            params.putString(TRIAGE_INTAKE_ID, triageIntakeId);
            params.putStringArray(TRIAGE_INTAKE_ANSWERS, Utils.stringArrayListToArray(triageIntakeAnswers));
        }

        params.putBoolean(CONFIRMED_RELATIONSHIP, confirmedRelationship);
        params.putString(CALLBACK, callback);
        params.putBoolean(SHARE_HEALTH_SUMMARY, shareHealthSummary);
        // The stored language key starts with LANGUAGE_KEY_PREFIX. Cutting that length off leaves
        // the bare code, so prefix plus "es" is sent as "es". An empty or null key sends no
        // language at all.
        String language = memberAppData.getLanguageKey(true);
        if (!TextUtils.isEmpty(language)) {
            // strip off the language key prefix
            language = language.substring(MemberAppData.LANGUAGE_KEY_PREFIX.length());
            params.putString(ENGAGEMENT_LANGUAGE, language);
        }
        // The transfer id is sent even when null, unlike the dependent id.
        params.putString(TRANSFER_FROM_ENGAGEMENT_ID, transferFromEngagementId);

        params.putString(DEVICE_MODEL, Utils.getDeviceModel());
        params.putString(DEVICE_OS, Utils.getDeviceOS());
        // The connection type is read at send time, so it reflects the network when the request is
        // made, not when the fragment was created.
        params.putString(DEVICE_CONNECTION, Utils.isWifiConnected(getActivity()) ? CONNECTION_TYPE_WIFI : CONNECTION_TYPE_CELLULAR);
        params.putBoolean(MATCHMAKER_CONVERSATION, matchmakerConversation);
        params.putString(PROVIDER_SEARCH_TYPE, providerSearchType);

        // The base URL depends on the current activity, and the request carries the credentials
        // and the params Bundle built above.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), VIDYO_ENGAGEMENT_PATH, 2, user, password, params);
    }

    /**
     * Copies the stored request arguments onto the given EngagementInfo. The success path and both
     * error paths call it, so the listener always receives the practice, provider, dependent and
     * callback.
     */
    private void addRequestDataToEngagementInfo(EngagementInfo engagementInfo) {
        Bundle args = getArguments();
        Practice practice = args.getParcelable(PRACTICE);
        Provider provider = args.getParcelable(PROVIDER);
        boolean shareHealthSummary = args.getBoolean(SHARE_HEALTH_SUMMARY);
        String callback = args.getString(CALLBACK);
        Dependent dependent = args.getParcelable(DEPENDENT);
        boolean otherProvidersAvailable = args.getBoolean(OTHER_PROVIDERS_AVAILABLE);
        boolean isMatchmakerConversation = args.getBoolean(MATCHMAKER_CONVERSATION);
        ArrayList<String> guestEmails = args.getStringArrayList(GUEST_EMAILS);

        // A non-blank callback number also overwrites the phone number of the shared Member in
        // MemberAppData, on error paths as well as on success. getMemberInfo must then be
        // non-null.
        if (!Utils.isBlank(callback)) {
            MemberAppData memAppData = MemberAppData.getInstance();
            Member member = memAppData.getMemberInfo();
            member.setPhoneNumber(callback);
        }

        // These setters replace any matching values parsed from the response body with the values
        // from the arguments.
        engagementInfo.setPractice(practice);
        engagementInfo.setProvider(provider);
        engagementInfo.setDependent(dependent);
        engagementInfo.setShareHealthSummary(shareHealthSummary);
        engagementInfo.setCallback(callback);
        engagementInfo.setOtherProvidersAvailable(otherProvidersAvailable);
        engagementInfo.setInviteEmails(guestEmails);
        engagementInfo.setMatchmakerConversation(isMatchmakerConversation);
    }

    /**
     * interface for classes that want information about creation of an {@link EngagementInfo} object.
     */
    public interface OnVidyoEngagementCreatedListener {
        /**
         * Called when an engagement object is created.
         *
         * @param engagementInfo A {@link EngagementInfo}.
         */
        void onVidyoEngagementCreated(EngagementInfo engagementInfo);

        /**
         * Called when the creation of an engagement fails.
         *
         * @param engagementInfo A {@link EngagementInfo}
         * @param olcError      the error reason
         */
        void onVidyoEngagementCreatedError(EngagementInfo engagementInfo, RestClientErrorReason olcError);
    }
}

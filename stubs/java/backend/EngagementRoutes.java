/*
 * Stand-in for the app's backend REST service: the matchmaker, video engagements, their cost,
 * coupons, the eligibility (EDI) check, billing and the start of a visit.
 *
 * Paths (MEM = /restws/mem/entities, CMD = /restws/mem/commands/matchmakerCommand):
 *  POST CMD/createRequest                matchingMode, languageSpoken, onDemandSpecialtyId, dependentId
 *                                        -> 200 MatchmakerStatus CREATED; 409 one is running already
 *  GET  CMD/matchmakerStatus             dependentId -> 200 MatchmakerStatus; 410 no request
 *  PUT  CMD/cancelRequest                dependentId -> 200 (also when no search is left)
 *  PUT  CMD/processPermissionFeedback    approved, providerId, dependentId -> 200
 *  POST MEM/vidyoEngagement/             providerId, dependentId, matchmakerConversation, callback ...
 *                                        -> 201 EngagementInfo; 400/410 RestClientError
 *  GET  MEM/vidyoEngagement/{id}/calculateCost     -> 200 EngagementInfo (costCalculationStatus
 *                                        FINISHED or PROCESSING); 400 PROVIDER_OFFLINE
 *  PUT  MEM/vidyoEngagement/{id}/applyCoupon       couponCode -> 200 Coupon; 400 unknown code
 *  GET  MEM/vidyoEngagement/{id}/ediStatus         -> 200 EDIStatusResponse
 *  PUT  MEM/vidyoEngagement/{id}/cancelEdiCheck    -> 200
 *  PUT  MEM/engagement/{id}/updateMemberBilling    creditCardResource, creditCardNumber,
 *                                        creditCardMonth (0-based), creditCardYear, creditCardZip,
 *                                        cvvCode, address1, address2, city, state -> 200 PaymentMethod;
 *                                        400 CREDIT_CARD_INVALID_ZIP / CREDIT_CARD_VALIDATION_ERROR
 *  PUT  MEM/vidyoEngagement/{id}/startEngagement   cvvCode, locationAddressState ... -> 200
 *                                        AnalyticsData (a paid visit) or 204 (no cost); 400/409/410
 *                                        RestClientError
 *  GET  MEM/vidyoEngagement/{id}/videoParticipant  waiting room: 204 until the provider is in the
 *                                        room, then 200 VideoParticipant
 *
 * The matchmaker looks for an online, free provider of the specialty's practice who speaks the
 * language and is licensed in the member's state. AUTOMATIC: CREATED -> CONTACTING_PROVIDER ->
 * PROVIDER_ACCEPTED. APPROVAL_REQUIRED: CREATED -> PROVIDER_AVAILABLE, then the member's feedback:
 * approved -> PROVIDER_ACCEPTED, declined -> the next provider. None left -> PROVIDER_LIST_EXHAUSTED.
 * The eligibility check of a plan with real-time eligibility (or one whose check fails) answers
 * PROCESSING to the first ediStatus poll and ends on the second.
 */
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import backend.BackendServer.Request;
import backend.BackendServer.Response;
import backend.Store.Engagement;
import backend.Store.HealthPlan;
import backend.Store.MatchRequest;
import backend.Store.Member;
import backend.Store.Provider;

class EngagementRoutes implements BackendServer.Routes {

    private static final String DECLINED_TEST_CARD = "4000000000000002";
    private static final int EDI_POLLS = 2;
    private static final int WAITING_ROOM_POLLS = 2;

    private final Store store;

    EngagementRoutes(Store store) {
        this.store = store;
    }

    @Override
    public Response handle(String name, Request request) {
        switch (name) {
            case "createRequest": return createRequest(request);
            case "matchmakerStatus": return matchmakerStatus(request);
            case "cancelRequest": return cancelRequest(request);
            case "permissionFeedback": return permissionFeedback(request);
            case "createEngagement": return createEngagement(request);
            default: break;
        }
        Engagement engagement = store.engagement(request.member, request.var(0));
        if (engagement == null) {
            return BackendServer.error(410, "ENG_EXPIRED", "This visit is no longer available.");
        }
        switch (name) {
            case "calculateCost": return calculateCost(engagement);
            case "applyCoupon": return applyCoupon(engagement, request.get("couponCode"));
            case "ediStatus": return ediStatus(engagement);
            case "cancelEdiCheck": return cancelEdiCheck(engagement);
            case "updateBilling": return updateBilling(engagement, request);
            case "startEngagement": return startEngagement(engagement, request);
            case "waitingRoom": return waitingRoom(engagement);
            default: throw new IllegalArgumentException(name);
        }
    }

    // ---- matchmaker -------------------------------------------------------------------------

    private MatchRequest matchRequest(Request request) {
        for (MatchRequest match : store.matchRequests) {
            if (match.member == request.member && Objects.equals(match.dependentId, request.get("dependentId"))) {
                return match;
            }
        }
        return null;
    }

    private Response createRequest(Request request) {
        Store.OnDemandSpecialty specialty = store.onDemandSpecialty(request.get("onDemandSpecialtyId"));
        if (specialty == null) {
            return BackendServer.error(400, null, "Please choose what kind of visit you need.");
        }
        MatchRequest match = matchRequest(request);
        if (match != null && !"PROVIDER_LIST_EXHAUSTED".equals(match.status)) {
            return BackendServer.error(409, null, "A search for a provider is running already.");
        }
        store.matchRequests.remove(match);
        match = new MatchRequest();
        match.member = request.member;
        match.dependentId = request.get("dependentId");
        match.matchingMode = request.get("matchingMode");
        match.specialty = specialty;
        match.languageSpoken = request.get("languageSpoken");
        store.matchRequests.add(match);
        return BackendServer.json(200, status(match));
    }

    private Response matchmakerStatus(Request request) {
        MatchRequest match = matchRequest(request);
        if (match == null) {
            return BackendServer.error(410, "MATCHMAKER_NO_TICKET_AVAILABLE", "The search has ended.");
        }
        if ("CREATED".equals(match.status) || (match.provider != null && !isFree(match.provider))) {
            match.provider = findProvider(match);
            match.status = match.provider == null ? "PROVIDER_LIST_EXHAUSTED"
                    : "APPROVAL_REQUIRED".equals(match.matchingMode) ? "PROVIDER_AVAILABLE" : "CONTACTING_PROVIDER";
        } else if ("CONTACTING_PROVIDER".equals(match.status)) {
            match.status = "PROVIDER_ACCEPTED";
        }
        return BackendServer.json(200, status(match));
    }

    private Provider findProvider(MatchRequest match) {
        for (Provider provider : store.providers) {
            if (provider.practice.onDemandSpecialty != match.specialty || !isFree(provider)
                    || match.declined.contains(provider)
                    || (match.languageSpoken != null && !provider.languageKeys.contains(match.languageSpoken))
                    || match.member.state == null || !provider.licensedStates.contains(match.member.state.code)) {
                continue;
            }
            return provider;
        }
        return null;
    }

    private boolean isFree(Provider provider) {
        return "WEB_AVAILABLE".equals(provider.mobileAvailability);
    }

    private Map<String, Object> status(MatchRequest match) {
        Map<String, Object> status = new LinkedHashMap<String, Object>();
        status.put("matchmakerStatus", match.status);
        status.put("providerSearchType", "MATCHMAKER");
        if (match.provider != null && !"PROVIDER_LIST_EXHAUSTED".equals(match.status)) {
            status.put("provider", match.provider);
            status.put("providerInfo", ProviderRoutes.providerBasics(store, match.provider));
        }
        return status;
    }

    private Response cancelRequest(Request request) {
        // nothing left to cancel (the search ended, or its provider's visit was created): done too
        store.matchRequests.remove(matchRequest(request));
        return new Response(200, null);
    }

    private Response permissionFeedback(Request request) {
        MatchRequest match = matchRequest(request);
        if (match == null) {
            return BackendServer.error(410, "MATCHMAKER_NO_TICKET_AVAILABLE", "The search has ended.");
        }
        if (match.provider == null || !match.provider.id.is(String.valueOf(request.get("providerId")))
                || !"PROVIDER_AVAILABLE".equals(match.status)) {
            return BackendServer.error(400, null, "No provider is waiting for your answer.");
        }
        if (request.getBoolean("approved")) {
            match.status = "PROVIDER_ACCEPTED";
        } else {
            match.declined.add(match.provider);
            match.provider = null;
            match.status = "CREATED";
        }
        return new Response(200, null);
    }

    // ---- engagements ------------------------------------------------------------------------

    private Response createEngagement(Request request) {
        Provider provider = store.provider(request.get("providerId"));
        if (provider == null) {
            return BackendServer.error(400, "PROVIDER_NOT_AVAILABLE", "Please choose a provider.");
        }
        String dependentId = request.get("dependentId");
        if (dependentId != null && store.dependent(request.member, dependentId) == null) {
            return BackendServer.error(400, "ENG_GENERIC_FAILURE", "Please choose who the visit is for.");
        }
        boolean matchmaker = request.getBoolean("matchmakerConversation");
        if (matchmaker) {
            MatchRequest match = matchRequest(request);
            if (match == null || match.provider != provider || !"PROVIDER_ACCEPTED".equals(match.status)) {
                return BackendServer.error(410, "MATCHMAKER_NO_TICKET_AVAILABLE",
                        "The provider is no longer reserved for you.");
            }
            store.matchRequests.remove(match);
        }
        if (!provider.online) {
            return BackendServer.error(400, "PROVIDER_OFFLINE", provider.fullName() + " is offline.");
        }
        Engagement engagement = new Engagement();
        engagement.id = store.newId("eng");
        engagement.member = request.member;
        engagement.provider = provider;
        engagement.practice = provider.practice;
        engagement.dependentId = dependentId;
        engagement.matchmakerConversation = matchmaker;
        engagement.callback = request.get("callback");
        store.engagements.add(engagement);
        return BackendServer.json(201, engagementInfo(engagement));
    }

    private Map<String, Object> engagementInfo(Engagement engagement) {
        double cost = cost(engagement);
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("engagementId", engagement.id);
        info.put("provider", engagement.provider);
        info.put("practice", engagement.practice);
        info.put("dependentId", engagement.dependentId == null ? null
                : store.dependent(engagement.member, engagement.dependentId).id);
        info.put("isMatchmakerConversation", engagement.matchmakerConversation);
        info.put("callback", engagement.callback);
        info.put("allowCouponCode", true);
        info.put("engagementCost", cost);
        info.put("engagementExtensionCost", cost / 2);
        info.put("zeroCostEngagement", cost == 0);
        info.put("residencyCheckRequired", residencyCheckRequired(engagement));
        info.put("transferCostChanged", false);
        info.put("paymentMethod", engagement.member.card);
        info.put("creditCards", store.creditCards);
        info.put("costCalculationStatus", engagement.costCalculationStatus);
        info.put("eligRequestStatus", engagement.eligRequestStatus);
        info.put("eligRequestError", engagement.eligRequestError);
        info.put("couponCode", engagement.couponCode);
        return info;
    }

    /** The subscription that covers the visit: the dependent's or the member's. */
    private JsonObject subscription(Engagement engagement) {
        return engagement.dependentId == null ? engagement.member.subscription
                : store.dependent(engagement.member, engagement.dependentId).subscription;
    }

    /** The practice's fee, or the plan's copay once eligibility is confirmed; less any coupon. */
    private double cost(Engagement engagement) {
        double cost = engagement.practice.fee;
        if ("FINISHED".equals(engagement.costCalculationStatus) && engagement.eligRequestError == null
                && store.healthPlanOf(subscription(engagement)) != null) {
            cost = store.memberCost(engagement.member, engagement.dependentId, engagement.practice);
        }
        return Math.round(cost * (1 - engagement.couponDiscount) * 100) / 100.0;
    }

    /** Paying by card without a health plan: the card must be billed in the member's state. */
    private boolean residencyCheckRequired(Engagement engagement) {
        return store.healthPlanOf(subscription(engagement)) == null && engagement.couponDiscount < 1.0;
    }

    private Response calculateCost(Engagement engagement) {
        if (!engagement.provider.online) {
            return BackendServer.error(400, "PROVIDER_OFFLINE", engagement.provider.fullName() + " is offline.");
        }
        if (engagement.costCalculationStatus == null || "CANCELLED".equals(engagement.costCalculationStatus)) {
            HealthPlan plan = store.healthPlanOf(subscription(engagement));
            engagement.eligRequestError = null;
            engagement.eligRequestStatus = null;
            engagement.ediPolls = 0;
            engagement.costCalculationStatus = plan != null && (plan.realTimeEligibility || plan.ediFails)
                    ? "PROCESSING" : "FINISHED";
            if (plan != null && "FINISHED".equals(engagement.costCalculationStatus)) {
                checkEligibility(engagement, plan);
            }
        }
        return BackendServer.json(200, engagementInfo(engagement));
    }

    /** The eligibility answer: the subscriber ID must fit the plan. */
    private void checkEligibility(Engagement engagement, HealthPlan plan) {
        String subscriberId = Store.text(subscription(engagement).get("subscriberId"));
        if (subscriberId == null || !subscriberId.trim().toUpperCase().matches(plan.subscriberIdPattern)) {
            engagement.eligRequestStatus = "REQUEST_VALIDATION_RESPONSE";
            engagement.eligRequestError = engagement.dependentId == null ? "INACCURATE_PRIMARY_SUBSCRIBER_INFO"
                    : "INACCURATE_DEPENDENT_SUBSCRIBER_INFO";
        } else {
            engagement.eligRequestStatus = "COMPLETED";
        }
    }

    private Response ediStatus(Engagement engagement) {
        if ("PROCESSING".equals(engagement.costCalculationStatus) && ++engagement.ediPolls >= EDI_POLLS) {
            HealthPlan plan = store.healthPlanOf(subscription(engagement));
            if (plan == null || plan.ediFails) {
                engagement.costCalculationStatus = "FAILED";
                engagement.eligRequestStatus = "FAILED";
            } else {
                engagement.costCalculationStatus = "FINISHED";
                checkEligibility(engagement, plan);
            }
        }
        double cost = cost(engagement);
        Map<String, Object> status = new LinkedHashMap<String, Object>();
        status.put("costCalculationStatus", engagement.costCalculationStatus);
        status.put("engagementCost", Store.money(cost));
        status.put("zeroCostEngagement", cost == 0);
        status.put("transferCostChanged", false);
        status.put("couponCode", engagement.couponCode);
        status.put("eligRequestStatus", engagement.eligRequestStatus);
        status.put("eligRequestError", engagement.eligRequestError);
        status.put("practiceNotAvailable", !engagement.provider.online);
        return BackendServer.json(200, status);
    }

    private Response cancelEdiCheck(Engagement engagement) {
        if (!"PROCESSING".equals(engagement.costCalculationStatus)) {
            return BackendServer.error(400, null, "No eligibility check is running.");
        }
        engagement.costCalculationStatus = "CANCELLED";
        engagement.eligRequestStatus = "CANCELLED";
        return new Response(200, null);
    }

    private Response applyCoupon(Engagement engagement, String code) {
        String key = code == null ? "" : code.trim().toUpperCase();
        if (!store.coupons.containsKey(key)) {
            return BackendServer.error(400, null, "The coupon code " + code + " is not valid.");
        }
        if (!"CREATED".equals(engagement.status)) {
            return BackendServer.error(410, "ENG_INVALID_DISPOSITION", "The visit has started already.");
        }
        engagement.couponCode = key;
        engagement.couponDiscount = store.coupons.get(key);
        double cost = cost(engagement);
        Map<String, Object> coupon = new LinkedHashMap<String, Object>();
        coupon.put("couponCode", key);
        coupon.put("newCost", cost);
        coupon.put("newExtensionCopay", cost / 2);
        coupon.put("newZeroCostEngagement", cost == 0);
        coupon.put("discountValue", engagement.couponDiscount);
        coupon.put("residencyOverride", engagement.couponDiscount >= 1.0);
        return BackendServer.json(200, coupon);
    }

    // ---- billing and start ------------------------------------------------------------------

    private Response updateBilling(Engagement engagement, Request request) {
        String number = request.get("creditCardNumber") == null ? "" : request.get("creditCardNumber").replaceAll("[ -]", "");
        Store.CreditCard type = null;
        for (Store.CreditCard card : store.creditCards) {
            if (card.resourceName.equals(request.get("creditCardResource"))) {
                type = card;
            }
        }
        if (type == null || !number.matches(type.regex) || !luhn(number)) {
            return BackendServer.error(400, "CREDIT_CARD_VALIDATION_ERROR", "The card number is not valid.");
        }
        int month = request.getInt("creditCardMonth", -1) + 1;
        int year = request.getInt("creditCardYear", 0);
        Calendar now = Calendar.getInstance();
        if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            return BackendServer.error(400, "CREDIT_CARD_VALIDATION_ERROR", "The card has expired.");
        }
        String zip = request.get("creditCardZip") == null ? "" : request.get("creditCardZip").trim();
        if (!zip.matches("\\d{5}(-\\d{4})?")) {
            return BackendServer.error(400, "CREDIT_CARD_INVALID_ZIP", "The ZIP code " + zip + " is not valid.");
        }
        String cvv = request.get("cvvCode") == null ? "" : request.get("cvvCode").trim();
        if (!cvv.matches("\\d{" + type.cvvLength + "}")) {
            return BackendServer.error(400, "CREDIT_CARD_INCORRECT_CVV", "The security code is not valid.");
        }
        if (store.state(request.get("state")) == null || MemberRoutes.isBlank(request.get("address1"))
                || MemberRoutes.isBlank(request.get("city"))) {
            return BackendServer.error(400, "CREDIT_CARD_VALIDATION_ERROR", "The billing address is not complete.");
        }
        Store.Card card = new Store.Card();
        card.creditCardResource = type.resourceName;
        card.number = number;
        card.lastDigits = number.substring(number.length() - 4);
        card.cvv = cvv;
        card.state = store.state(request.get("state")).code;
        engagement.member.card = card;
        return BackendServer.json(200, card);
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return number.length() > 0 && sum % 10 == 0;
    }

    private Response startEngagement(Engagement engagement, Request request) {
        if (!"CREATED".equals(engagement.status)) {
            return BackendServer.error(410, "ENG_INVALID_DISPOSITION", "This visit has started already.");
        }
        Provider provider = engagement.provider;
        if (!provider.online) {
            return BackendServer.error(409, "PROVIDER_OFFLINE", provider.fullName() + " is offline.");
        }
        if (!isFree(provider)) {
            return BackendServer.error(409, "PROVIDER_BUSY", provider.fullName() + " is with another patient.");
        }
        Member member = engagement.member;
        String location = request.get("locationAddressState");
        String stateCode = location != null ? location : member.state == null ? null : member.state.code;
        if (!provider.licensedStates.contains(stateCode)) {
            return BackendServer.error(409, "PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE",
                    provider.fullName() + " cannot see patients in " + stateCode + ".");
        }
        double cost = cost(engagement);
        if (cost > 0) {
            Store.Card card = member.card;
            if (card == null) {
                return BackendServer.error(400, "CREDIT_CARD_VALIDATION_ERROR", "Please enter a credit card.");
            }
            if (!card.cvv.equals(request.get("cvvCode"))) {
                return BackendServer.error(400, "CREDIT_CARD_INCORRECT_CVV", "The security code is not correct.");
            }
            if (DECLINED_TEST_CARD.equals(card.number)) {
                return BackendServer.error(400, "CREDIT_CARD_DECLINED_ERROR", "The card was declined.");
            }
            if (residencyCheckRequired(engagement) && member.state != null && !member.state.code.equals(card.state)) {
                return BackendServer.error(400, "CREDIT_CARD_RESIDENCY_CHECK_FAILED",
                        "The card must be billed in " + member.state.name + ".");
            }
        }
        engagement.status = "WAITING";
        Store.Participant participant = new Store.Participant();
        participant.id = store.newId("vp");
        participant.engagement = engagement;
        participant.roomId = "room-" + engagement.id.encryptedId;
        participant.vidyoUsername = "member-" + member.id.encryptedId;
        participant.vidyoPassword = store.newId("pw").encryptedId;
        engagement.participant = participant;
        if (cost == 0) {
            return new Response(204, null);
        }
        Map<String, Object> event = new LinkedHashMap<String, Object>();
        event.put("action", engagement.dependentId == null ? "Adult Visit Started" : "Child Visit Started");
        event.put("label", engagement.practice.name);
        event.put("value", Math.round(cost));
        List<Object> events = new ArrayList<Object>();
        events.add(event);
        Map<String, Object> analytics = new LinkedHashMap<String, Object>();
        analytics.put("analyticsData", events);
        return BackendServer.json(200, analytics);
    }

    /** The waiting room: the provider comes into the room on the member's second poll. */
    private Response waitingRoom(Engagement engagement) {
        if ("CREATED".equals(engagement.status)) {
            return BackendServer.error(409, "WAITING_ROOM_ACCESS_DENIED", "This visit has not started.");
        }
        if ("ENDED".equals(engagement.status)) {
            return BackendServer.error(410, "ENG_EXPIRED", "This visit has ended.");
        }
        if ("WAITING".equals(engagement.status)) {
            if (!engagement.provider.online || ++engagement.waitingRoomPolls < WAITING_ROOM_POLLS) {
                return new Response(204, null);
            }
            engagement.status = "IN_PROGRESS";
            engagement.inRoomAt = System.currentTimeMillis();
        }
        return BackendServer.json(200, VideoRoutes.videoParticipant(engagement.participant));
    }
}

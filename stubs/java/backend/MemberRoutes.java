/*
 * Stand-in for the app's backend REST service: installation, sign-in, the member's account,
 * enrollment, health plans and dependents.
 *
 * Paths (MEM = /restws/mem/entities, CMD = /restws/mem/commands):
 *  GET  MEM/installation/configuration           InstallationConfiguration (no auth)
 *  POST CMD/authenticate                         email, password, deviceId -> 200 AuthInfo;
 *                                                401 RestClientError (message shown on login);
 *                                                403 Member for one not enrolled yet
 *  GET  MEM/member/accountInfo                   Member
 *  GET  MEM/member/updates                       {"unreadMessages": n}
 *  PUT  MEM/member/updateState                   state -> 200 Member; 400 not a legal residence
 *  POST MEM/member/enroll                        newAccount (NewAccount JSON), skipBadEligibilityInfo,
 *                                                eligibilityRequestId, deviceId (no auth) -> 201
 *                                                EnrolledAccount; 202 EligibilityRequest; 409/400
 *                                                RestClientEnrollmentError
 *  PUT  MEM/member/completeEnrollment            username, email, oldPassword, newPassword, state,
 *                                                groupKeys (no auth) -> 200 AuthInfo; 400 error
 *  GET  MEM/disclaimer/termsOfUse                Disclaimer (no auth)
 *  GET  MEM/healthPlan/{id}/cardImage            {"cardImage": base64 PNG} (no auth: used while enrolling)
 *  PUT  MEM/member/updateHealthPlan              subscription (JSON), dependentId -> 200 Subscription;
 *                                                304 unchanged; 400 RestClientEnrollmentError
 *  GET  MEM/member/dependents                    Dependents
 *  POST MEM/member/dependents                    firstName, lastName, dob -> 201 Dependent
 *  GET  MEM/member/dependents/shareRequest       an open invitation to share another member's
 *                                                dependents {requestorId, requestorName,
 *                                                requestorGender, dependents, invitationNotificationId}; 204 none
 *  PUT  MEM/member/dependents/{id}/share         requestorId, invitationNotificationId, grant -> 200
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer.Request;
import backend.BackendServer.Response;
import backend.Store.Dependent;
import backend.Store.HealthPlan;
import backend.Store.Member;

class MemberRoutes implements BackendServer.Routes {

    private static final int MINIMUM_AGE = 18;

    private final Store store;
    /** eligibility requests started by enroll, by id */
    private final List<String> eligibilityRequests = new ArrayList<String>();

    MemberRoutes(Store store) {
        this.store = store;
    }

    @Override
    public Response handle(String name, Request request) {
        switch (name) {
            case "configuration": return configuration();
            case "authenticate": return authenticate(request);
            case "accountInfo": return BackendServer.json(200, request.member);
            case "updates": return updates(request.member);
            case "updateState": return updateState(request);
            case "enroll": return enroll(request);
            case "completeEnrollment": return completeEnrollment(request);
            case "termsOfUse": return BackendServer.json(200, store.disclaimer);
            case "cardImage": return cardImage(request.var(0));
            case "updateHealthPlan": return updateHealthPlan(request);
            case "dependents": return dependents(request.member);
            case "addDependent": return addDependent(request);
            case "shareRequest": return shareRequest(request.member);
            case "share": return share(request);
            default: throw new IllegalArgumentException(name);
        }
    }

    private Response configuration() {
        Map<String, Object> config = new LinkedHashMap<String, Object>();
        config.put("companyName", "Taldavo Health");
        config.put("appName", "Taldavo");
        config.put("version", "1.0");
        config.put("csrPhoneNumber", "8005550100");
        config.put("supportedAndroidVersions", "4.0+");
        config.put("allowLimitedBandwidthVideo", true);
        config.put("openConsumerAccess", true);
        config.put("enableMultipleVideoParticipants", false);
        config.put("enableDependentSharing", true);
        config.put("showProviderRatings", true);
        config.put("allowsDTCAccess", store.allowsDTCAccess);
        config.put("showEmployerCode", true);
        config.put("showHealthPlanInfo", true);
        config.put("showAddressOnEnrollment", true);
        config.put("showMiddleInitialOnEnrollment", true);
        config.put("engagementRatingsOptional", true);
        config.put("electronicRxEnabled", true);
        config.put("attachmentMaxSize", 5 * 1024 * 1024);
        config.put("fileUploadMaxSize", 5 * 1024 * 1024);
        config.put("providersListTimeout", 30);
        config.put("pollingInterval", 30);
        config.put("maxVideoInvites", 2);
        config.put("healthPlans", store.healthPlans);
        config.put("states", store.states);
        config.put("primarySubRelationships", store.relationships);
        config.put("providerTypes", store.providerTypes);
        config.put("spokenLanguages", store.languages);
        config.put("currencyCode", "USD");
        config.put("reminderOptions", store.reminderOptions);
        return BackendServer.json(200, config);
    }

    private Response authenticate(Request request) {
        String login = request.get("email");
        String password = request.get("password");
        if (isBlank(login) || isBlank(password)) {
            return BackendServer.error(401, null, "Please enter your email address and password.");
        }
        Member member = store.memberByEmail(login);
        if (member == null) {
            for (Member candidate : store.members) {
                if (login.trim().equalsIgnoreCase(candidate.username)) {
                    member = candidate;
                }
            }
        }
        if (member == null || !password.equals(member.password)) {
            return BackendServer.error(401, null, "The email address or password you entered is incorrect.");
        }
        if (!member.accessEnabled) {
            return BackendServer.error(401, "AUTH_DTC_NOT_ALLOWED", "Your access to this service is not enabled.");
        }
        if (member.membershipLevel == null) {
            // Not enrolled yet: the app completes the enrollment with what is known of the member.
            return BackendServer.json(403, member);
        }
        return BackendServer.json(200, authInfo(member, null));
    }

    private Map<String, Object> authInfo(Member member, String eligibilityError) {
        Map<String, Object> auth = new LinkedHashMap<String, Object>();
        auth.put("accountKey", member.id.encryptedId);
        auth.put("deviceToken", store.issueDeviceToken(member));
        if (eligibilityError != null) {
            auth.put("eligibilityError", eligibilityError);
        }
        return auth;
    }

    private Response updates(Member member) {
        int unread = 0;
        for (Store.SecureMessage message : store.messages) {
            if (message.owner == member && message.unread) {
                unread++;
            }
        }
        Map<String, Object> updates = new LinkedHashMap<String, Object>();
        updates.put("unreadMessages", unread);
        return BackendServer.json(200, updates);
    }

    private Response updateState(Request request) {
        Store.State state = store.state(request.get("state"));
        if (state == null || !state.legalResidence) {
            return BackendServer.error(400, null, "Visits are not offered in " + request.get("state") + ".");
        }
        request.member.state = state;
        return BackendServer.json(200, request.member);
    }

    // ---- enrollment -------------------------------------------------------------------------

    private Response enroll(Request request) {
        JsonObject account;
        try {
            account = BackendServer.GSON.fromJson(request.get("newAccount"), JsonObject.class);
        } catch (JsonParseException e) {
            account = null;
        }
        if (account == null) {
            return enrollmentError(400, "VALIDATION_ENROLLMENT_ERROR", "The enrollment form is missing.", null, null);
        }
        String first = Store.text(account.get("firstName"));
        String last = Store.text(account.get("lastName"));
        String email = Store.text(account.get("email"));
        String password = Store.text(account.get("password"));
        String dob = Store.text(account.get("dob"));
        for (String[] field : new String[][] {{first, "first name"}, {last, "last name"}, {email, "email address"},
                {password, "password"}, {dob, "date of birth"}}) {
            if (isBlank(field[0])) {
                return enrollmentError(400, "VALIDATION_ENROLLMENT_ERROR", "Please enter your " + field[1] + ".",
                        null, null);
            }
        }
        if (store.memberByEmail(email) != null) {
            return enrollmentError(409, "VALIDATION_EMAIL_IN_USE", "The email address " + email + " is in use.",
                    null, null);
        }
        if (!"true".equalsIgnoreCase(Store.text(account.get("ignoreExisting")))) {
            List<Member> matches = new ArrayList<Member>();
            for (Member member : store.members) {
                if (first.trim().equalsIgnoreCase(member.firstName) && last.trim().equalsIgnoreCase(member.lastName)
                        && dob.equals(member.dob)) {
                    matches.add(member);
                }
            }
            if (matches.size() > 1) {
                return enrollmentError(409, "VALIDATION_MULTIPLE_MATCHES_FOUND",
                        "More than one account matches your details.", null, null);
            } else if (matches.size() == 1 && matches.get(0).membershipLevel == null) {
                return enrollmentError(409, "VALIDATION_PARTIAL_MATCH_FOUND",
                        "An account with your details is waiting to be completed.", null, null);
            } else if (matches.size() == 1) {
                return enrollmentError(409, "VALIDATION_MEMBER_ENROLLED", "You already have an account.",
                        matches.get(0).membershipLevel, null);
            }
        }
        Calendar born = parseDate(dob);
        if (born == null) {
            return enrollmentError(400, "VALIDATION_ENROLLMENT_ERROR", "The date of birth " + dob + " is not valid.",
                    null, null);
        }
        born.add(Calendar.YEAR, MINIMUM_AGE);
        if (born.after(Calendar.getInstance())) {
            return enrollmentError(400, "VALIDATION_MEMBER_UNDERAGE", String.valueOf(MINIMUM_AGE), null, null);
        }
        Store.State state = store.state(Store.text(account.get("state")));
        if (state == null || !state.legalResidence) {
            return enrollmentError(400, "VALIDATION_ENROLLMENT_ERROR",
                    "Visits are not offered in your state of residence yet.", null, null);
        }
        List<String> passwordErrors = passwordErrors(password, email);
        if (!passwordErrors.isEmpty()) {
            return enrollmentError(400, "VALIDATION_BAD_PASSWORD", "The password is too weak.", null,
                    passwordErrors.toArray(new String[0]));
        }
        List<String> groupKeys = new ArrayList<String>();
        if (account.has("groupKeys") && account.get("groupKeys").isJsonArray()) {
            for (com.google.gson.JsonElement key : account.getAsJsonArray("groupKeys")) {
                groupKeys.add(key.getAsString().trim());
            }
        }
        Response badKeys = checkGroupKeys(groupKeys);
        if (badKeys != null) {
            return badKeys;
        }
        JsonObject subscription = account.has("subscription") && account.get("subscription").isJsonObject()
                ? account.getAsJsonObject("subscription") : null;
        HealthPlan plan = store.healthPlanOf(subscription);
        if (plan == null && groupKeys.isEmpty() && !store.allowsDTCAccess) {
            return enrollmentError(400, "AUTH_DTC_NOT_ALLOWED", "Please enter a group key or your health plan.",
                    null, null);
        }
        String eligibilityError = null;
        if (plan != null) {
            if (plan.feedControlled) {
                return enrollmentError(400, "VALIDATION_HP_FEED_CONTROLLED",
                        plan.name + " enrolls its members itself.", null, null);
            }
            if (!subscriberIdValid(plan, subscription) && !request.getBoolean("skipBadEligibilityInfo")) {
                return enrollmentError(400, "VALIDATION_BAD_ELIG_INFO",
                        "The subscriber details do not match " + plan.name + ".", null, null);
            }
            if (plan.realTimeEligibility && !eligibilityRequests.contains(request.get("eligibilityRequestId"))) {
                String id = store.newId("elig").encryptedId;
                eligibilityRequests.add(id);
                Map<String, Object> eligibilityRequest = new LinkedHashMap<String, Object>();
                eligibilityRequest.put("eligibilityRequestId", id);
                return BackendServer.json(202, eligibilityRequest);
            }
            if (plan.ediFails) {
                eligibilityError = "VALIDATION_ELIG_EXCEPTION";
            }
        }
        eligibilityRequests.remove(request.get("eligibilityRequestId"));
        Member member = store.newMember(first.trim(), Store.text(account.get("middleInitial")), last.trim(), dob,
                gender(Store.text(account.get("gender"))), email.trim().toLowerCase(), password, state.code);
        member.address1 = Store.text(account.get("address1"));
        member.address2 = Store.text(account.get("address2"));
        member.city = Store.text(account.get("city"));
        member.addressState = store.state(Store.text(account.get("addressState")));
        member.zipCode = Store.text(account.get("zipCode"));
        member.subscription = subscription;
        member.hp = plan != null;
        member.showDependentsSection = true;
        return BackendServer.json(201, authInfo(member, eligibilityError));
    }

    private Response completeEnrollment(Request request) {
        Member member = null;
        for (Member candidate : store.members) {
            if (candidate.membershipLevel == null && candidate.username != null
                    && candidate.username.equalsIgnoreCase(request.get("username"))) {
                member = candidate;
            }
        }
        if (member == null || !member.password.equals(request.get("oldPassword"))) {
            return enrollmentError(400, "VALIDATION_ENROLLMENT_ERROR",
                    "No account is waiting for enrollment with this user name and password.", null, null);
        }
        String email = request.get("email");
        Member owner = store.memberByEmail(email);
        if (isBlank(email) || (owner != null && owner != member)) {
            return enrollmentError(400, "VALIDATION_EMAIL_IN_USE", "The email address " + email + " is in use.",
                    null, null);
        }
        String password = request.get("newPassword");
        List<String> passwordErrors = passwordErrors(password == null ? "" : password, email);
        if (!passwordErrors.isEmpty()) {
            return enrollmentError(400, "VALIDATION_BAD_PASSWORD", "The password is too weak.", null,
                    passwordErrors.toArray(new String[0]));
        }
        List<String> groupKeys = new ArrayList<String>();
        for (String key : request.getAll("groupKeys")) {
            groupKeys.add(key.trim());
        }
        Response badKeys = checkGroupKeys(groupKeys);
        if (badKeys != null) {
            return badKeys;
        }
        Store.State state = request.get("state") == null ? member.state : store.state(request.get("state"));
        if (state == null || !state.legalResidence) {
            return enrollmentError(400, "VALIDATION_ENROLLMENT_ERROR", "Please choose your state of residence.",
                    null, null);
        }
        member.email = email.trim().toLowerCase();
        member.password = password;
        member.state = state;
        member.membershipLevel = "MOBILE_ENROLLED";
        return BackendServer.json(200, authInfo(member, null));
    }

    private Response checkGroupKeys(List<String> groupKeys) {
        List<String> bad = new ArrayList<String>();
        for (String key : groupKeys) {
            boolean known = false;
            for (String valid : store.groupKeys) {
                known |= valid.equalsIgnoreCase(key);
            }
            if (!known) {
                bad.add(key);
            }
        }
        if (bad.isEmpty()) {
            return null;
        }
        Map<String, Object> error = enrollmentErrorBody("VALIDATION_BAD_GROUP_KEY", "Unknown group key.", null);
        error.put("badGroupKeys", bad);
        return BackendServer.json(400, error);
    }

    private static List<String> passwordErrors(String password, String email) {
        List<String> errors = new ArrayList<String>();
        if (password.length() < 8) {
            errors.add("at least 8 characters");
        }
        if (!password.matches(".*[0-9].*")) {
            errors.add("at least one digit");
        }
        if (!password.matches(".*[A-Z].*")) {
            errors.add("at least one upper-case letter");
        }
        if (!password.matches(".*[a-z].*")) {
            errors.add("at least one lower-case letter");
        }
        String local = email == null ? "" : email.trim().toLowerCase().replaceAll("@.*", "");
        if (local.length() > 2 && password.toLowerCase().contains(local)) {
            errors.add("not your email address");
        }
        return errors;
    }

    private static Map<String, Object> enrollmentErrorBody(String reason, String message, String membershipLevel) {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("olcError", reason);
        error.put("message", message);
        error.put("membershipLevel", membershipLevel);
        return error;
    }

    private static Response enrollmentError(int status, String reason, String message, String membershipLevel,
            String[] passwordErrors) {
        Map<String, Object> error = enrollmentErrorBody(reason, message, membershipLevel);
        if (passwordErrors != null) {
            error.put("passwordErrors", passwordErrors);
        }
        return BackendServer.json(status, error);
    }

    // ---- disclaimer, health plans, dependents -----------------------------------------------

    /** The plan's card image, base64-encoded. */
    private Response cardImage(String healthPlanId) {
        HealthPlan plan = store.healthPlan(healthPlanId);
        if (plan == null) {
            return BackendServer.error(404, null, "No health plan " + healthPlanId + ".");
        }
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("cardImage", Base64.getEncoder().encodeToString(plan.cardImage));
        return BackendServer.json(200, body);
    }

    private Response updateHealthPlan(Request request) {
        Member member = request.member;
        String dependentId = request.get("dependentId");
        Dependent dependent = dependentId == null ? null : store.dependent(member, dependentId);
        if (dependentId != null && dependent == null) {
            return BackendServer.error(404, null, "No dependent " + dependentId + ".");
        }
        JsonObject subscription;
        try {
            subscription = BackendServer.GSON.fromJson(request.get("subscription"), JsonObject.class);
        } catch (JsonParseException e) {
            subscription = null;
        }
        HealthPlan plan = store.healthPlanOf(subscription);
        if (subscription == null
                && store.healthPlanOf(dependent != null ? dependent.subscription : member.subscription) == null) {
            // no plan before and none picked: paying by card, nothing to change
            return new Response(304, null);
        }
        if (plan == null) {
            return enrollmentError(400, "VALIDATION_ENROLLMENT_ERROR", "Please choose a health plan.", null, null);
        }
        if (plan.feedControlled) {
            return enrollmentError(400, "VALIDATION_HP_FEED_CONTROLLED", plan.name + " enrolls its members itself.",
                    null, null);
        }
        if (!subscriberIdValid(plan, subscription)) {
            return enrollmentError(400, "VALIDATION_ENROLLMENT_ERROR",
                    "The subscriber ID does not match " + plan.name + ".", null, null);
        }
        JsonObject current = dependent != null ? dependent.subscription : member.subscription;
        subscription.add("healthPlan", BackendServer.GSON.toJsonTree(plan));
        if (subscription.equals(current)) {
            return new Response(304, null);
        }
        if (dependent != null) {
            dependent.subscription = subscription;
        } else {
            member.subscription = subscription;
            member.hp = true;
        }
        return BackendServer.json(200, subscription);
    }

    private static boolean subscriberIdValid(HealthPlan plan, JsonObject subscription) {
        String subscriberId = subscription == null ? null : Store.text(subscription.get("subscriberId"));
        return subscriberId != null && subscriberId.trim().toUpperCase().matches(plan.subscriberIdPattern);
    }

    private Response dependents(Member member) {
        Dependent self = new Dependent();
        self.id = member.id;
        self.firstName = member.firstName;
        self.middleInitial = member.middleInitial;
        self.lastName = member.lastName;
        self.dob = member.dob;
        self.subscription = member.subscription;
        Map<String, Object> dependents = new LinkedHashMap<String, Object>();
        dependents.put("member", self);
        dependents.put("existing", member.dependents);
        dependents.put("canAddDependents", true);
        return BackendServer.json(200, dependents);
    }

    private Response addDependent(Request request) {
        String first = request.get("firstName");
        String last = request.get("lastName");
        Calendar born = parseDate(request.get("dob"));
        if (isBlank(first) || isBlank(last) || born == null || born.after(Calendar.getInstance())) {
            return BackendServer.error(400, null, "Please enter the first name, last name and date of birth.");
        }
        born.add(Calendar.YEAR, MINIMUM_AGE);
        if (!born.after(Calendar.getInstance())) {
            return BackendServer.error(400, null, "A dependent must be younger than " + MINIMUM_AGE + ".");
        }
        for (Dependent existing : request.member.dependents) {
            if (existing.firstName.equalsIgnoreCase(first.trim()) && existing.lastName.equalsIgnoreCase(last.trim())
                    && existing.dob.equals(request.get("dob"))) {
                return BackendServer.error(409, null, first + " " + last + " is already one of your dependents.");
            }
        }
        Dependent dependent = store.newDependent(first.trim(), last.trim(), request.get("dob"), null);
        request.member.dependents.add(dependent);
        return BackendServer.json(201, dependent);
    }

    /** The first open invitation to share the care of another member's dependents; 204 if none. */
    private Response shareRequest(Member member) {
        Store.ShareInvitation invitation = store.shareInvitation(member);
        if (invitation == null) {
            return new Response(204, null);
        }
        Map<String, Object> dependents = new LinkedHashMap<String, Object>();
        dependents.put("existing", invitation.dependents);
        dependents.put("canAddDependents", false);
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("requestorId", invitation.requestor.id.encryptedId);
        body.put("requestorName", invitation.requestor.firstName + " " + invitation.requestor.lastName);
        body.put("requestorGender", invitation.requestor.gender);
        body.put("dependents", dependents);
        body.put("invitationNotificationId", invitation.id.encryptedId);
        return BackendServer.json(200, body);
    }

    /** Grants (the dependent joins the member's dependents) or denies one dependent of an invitation. */
    private Response share(Request request) {
        Store.ShareInvitation invitation = null;
        for (Store.ShareInvitation candidate : store.shareInvitations) {
            if (candidate.invitee == request.member && candidate.id.is(request.get("invitationNotificationId"))) {
                invitation = candidate;
            }
        }
        Dependent dependent = null;
        for (Dependent candidate : invitation == null ? new ArrayList<Dependent>() : invitation.dependents) {
            if (candidate.id.is(request.var(0))) {
                dependent = candidate;
            }
        }
        if (dependent == null) {
            return BackendServer.error(410, null, "This invitation is no longer open.");
        }
        invitation.dependents.remove(dependent);
        if (invitation.dependents.isEmpty()) {
            store.shareInvitations.remove(invitation);
        }
        if (request.getBoolean("grant") && !request.member.dependents.contains(dependent)) {
            request.member.dependents.add(dependent);
        }
        return BackendServer.json(200, request.member.dependents);
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static String gender(String gender) {
        return "MALE".equalsIgnoreCase(gender) ? "M" : "FEMALE".equalsIgnoreCase(gender) ? "F" : "U";
    }

    static Calendar parseDate(String text) {
        if (text == null || !text.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            return null;
        }
        Calendar date = Calendar.getInstance();
        date.clear();
        date.setLenient(false);
        date.set(Integer.parseInt(text.substring(0, 4)), Integer.parseInt(text.substring(5, 7)) - 1,
                Integer.parseInt(text.substring(8, 10)));
        try {
            date.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            return null;
        }
        return date;
    }

    static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}

/*
 * Stand-in for the app's backend REST service: the in-memory data store.
 *
 * The nested classes hold what the service keeps. Their non-transient fields carry the JSON
 * field names of the app's entity classes (com.taldavo.android.member.entities.**), so Gson can
 * send them as they are; transient fields are the service's own bookkeeping and are never sent.
 * The seed data is listed at the top of BackendServer.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class Store {

    // ---- entity-shaped classes -------------------------------------------------------------

    static class Identity {
        String encryptedId;
        String persistentId;
        String marketingId;

        Identity(String encryptedId, long persistentId) {
            this.encryptedId = encryptedId;
            this.persistentId = String.valueOf(persistentId);
            this.marketingId = "mkt-" + persistentId;
        }

        boolean is(String id) {
            return encryptedId.equals(id) || persistentId.equals(id);
        }
    }

    static class State {
        String name;
        String code;
        boolean legalResidence;
        boolean rxDisabled;

        State(String code, String name, boolean legalResidence, boolean rxDisabled) {
            this.code = code;
            this.name = name;
            this.legalResidence = legalResidence;
            this.rxDisabled = rxDisabled;
        }
    }

    static class Language {
        String key;
        String displayName;

        Language(String key, String displayName) {
            this.key = key;
            this.displayName = displayName;
        }
    }

    /** A plain card image every plan uses: an 8 x 5 PNG of one colour. */
    static final byte[] CARD_IMAGE = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 8, 0,
        0, 0, 5, 8, 2, 0, 0, 0, -9, -13, 58, 2, 0, 0, 0, 17, 73, 68, 65, 84, 120, -38, 99, -80, -54, 59, -127, 21, 49,
        -48, 65, 2, 0, -12, -48, 57, -127, 93, 95, 83, -86, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    static class HealthPlan {
        Identity id;
        String name;
        /** the member's copay with this plan; the subscriber id must match the pattern */
        transient double copay;
        transient String subscriberIdPattern;
        transient boolean feedControlled;
        transient boolean realTimeEligibility;
        transient boolean ediFails;
        /** the image of the plan's member card (PNG) */
        transient byte[] cardImage = CARD_IMAGE;

        HealthPlan(Identity id, String name, double copay, String subscriberIdPattern) {
            this.id = id;
            this.name = name;
            this.copay = copay;
            this.subscriberIdPattern = subscriberIdPattern;
        }
    }

    static class Relationship {
        Integer warehouseValue;

        Relationship(int warehouseValue) {
            this.warehouseValue = warehouseValue;
        }
    }

    static class ReminderOption {
        int minutes;
        String label;

        ReminderOption(int minutes, String label) {
            this.minutes = minutes;
            this.label = label;
        }
    }

    static class Specialty {
        String title;

        Specialty(String title) {
            this.title = title;
        }
    }

    static class OnDemandSpecialty {
        Identity id;
        String title;

        OnDemandSpecialty(Identity id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    static class Dependent {
        Identity id;
        String firstName;
        String middleInitial;
        String lastName;
        String dob;
        JsonObject subscription;
    }

    static class Member {
        Identity id;
        String username;
        String firstName;
        String middleInitial;
        String lastName;
        String email;
        String dob;
        String gender;
        String phoneNumber;
        State state;
        String address1;
        String address2;
        String city;
        State addressState;
        String zipCode;
        /** the Subscription as the app sends it (healthPlan and whatever else it holds) */
        JsonObject subscription;
        boolean hp;
        boolean showDependentsSection;
        transient String password;
        /** MOBILE_ENROLLED, WEB_ENROLLED or null for a member not enrolled yet */
        transient String membershipLevel = "MOBILE_ENROLLED";
        /** false for a member whose access to the service is not enabled */
        transient boolean accessEnabled = true;
        transient List<String> deviceTokens = new ArrayList<String>();
        transient List<Dependent> dependents = new ArrayList<Dependent>();
        transient Card card;
    }

    /** A credit card on file: what PaymentMethod shows plus what the card issuer would check. */
    static class Card {
        String creditCardResource;
        String lastDigits;
        transient String number;
        transient String cvv;
        transient String state;
    }

    static class CreditCard {
        String name;
        String resourceName;
        String regex;
        int cvvLength;

        CreditCard(String resourceName, String name, String regex, int cvvLength) {
            this.resourceName = resourceName;
            this.name = name;
            this.regex = regex;
            this.cvvLength = cvvLength;
        }
    }

    static class Practice {
        Identity id;
        String name;
        transient double fee;
        transient boolean onDemand;
        transient String phoneNumber;
        transient int visitMinutes = 15;
        transient OnDemandSpecialty onDemandSpecialty;
    }

    static class Provider {
        Identity id;
        String firstName;
        String lastName;
        Specialty specialty;
        /** WEB_AVAILABLE, WEB_BUSY, or OFFLINE (which the app shows as unavailable) */
        String mobileAvailability;
        boolean canPrescribe;
        transient boolean online;
        /** busy with a patient outside this service */
        transient boolean busy;
        transient Practice practice;
        transient List<String> languageKeys = new ArrayList<String>();
        transient List<String> licensedStates = new ArrayList<String>();
        transient int rating;
        transient String greeting;
        transient String schoolName;
        transient int gradYear;
        transient String[] boardCertificates;
        transient boolean acceptsSecureMessages = true;

        String fullName() {
            return "Dr. " + firstName + " " + lastName;
        }
    }

    static class Contact {
        String firstName;
        String lastName;

        Contact(String firstName, String lastName) {
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }

    static class Disclaimer {
        Identity id;
        String legalText;
    }

    static class SecureMessage {
        Identity id;
        Contact sender;
        Contact[] recipients;
        String topicType;
        boolean systemNotification;
        boolean unread = true;
        transient Member owner;
    }

    // ---- the service's own records ----------------------------------------------------------

    static class Appointment {
        Provider provider;
        Member member;
        Dependent dependent;
        long start;
    }

    /** A matchmaker request of a member (or of one of the member's dependents). */
    static class MatchRequest {
        Member member;
        String dependentId;
        String matchingMode;
        OnDemandSpecialty specialty;
        String languageSpoken;
        String status = "CREATED";
        Provider provider;
        List<Provider> declined = new ArrayList<Provider>();
    }

    /** A member (the requestor) asks another member to share the care of dependents. */
    static class ShareInvitation {
        Identity id;
        Member requestor;
        Member invitee;
        List<Dependent> dependents = new ArrayList<Dependent>();
    }

    static class Engagement {
        Identity id;
        Member member;
        Provider provider;
        Practice practice;
        String dependentId;
        boolean matchmakerConversation;
        String callback;
        String couponCode;
        double couponDiscount;
        String costCalculationStatus;
        String eligRequestStatus;
        String eligRequestError;
        int ediPolls;
        /** CREATED, WAITING (started, provider not in the room yet), IN_PROGRESS, ENDED */
        String status = "CREATED";
        long inRoomAt;
        int waitingRoomPolls;
        Participant participant;
    }

    /** The member's place in a video room. */
    static class Participant {
        Identity id;
        Engagement engagement;
        String roomId;
        String vidyoUsername;
        String vidyoPassword;
        boolean connected;
    }

    // ---- the data ---------------------------------------------------------------------------

    final List<State> states = new ArrayList<State>();
    final List<Language> languages = new ArrayList<Language>();
    final List<HealthPlan> healthPlans = new ArrayList<HealthPlan>();
    final List<Relationship> relationships = new ArrayList<Relationship>();
    final List<ReminderOption> reminderOptions = new ArrayList<ReminderOption>();
    final List<Specialty> providerTypes = new ArrayList<Specialty>();
    final List<CreditCard> creditCards = new ArrayList<CreditCard>();
    final List<Member> members = new ArrayList<Member>();
    final List<Practice> practices = new ArrayList<Practice>();
    final List<Provider> providers = new ArrayList<Provider>();
    final List<SecureMessage> messages = new ArrayList<SecureMessage>();
    final List<Appointment> appointments = new ArrayList<Appointment>();
    final List<MatchRequest> matchRequests = new ArrayList<MatchRequest>();
    final List<Engagement> engagements = new ArrayList<Engagement>();
    final List<ShareInvitation> shareInvitations = new ArrayList<ShareInvitation>();
    final List<String> groupKeys = new ArrayList<String>(Arrays.asList("ACME100", "GLOBEX"));
    /** coupon code -> discount (fraction of the cost, 1.0 = free) */
    final Map<String, Double> coupons = new LinkedHashMap<String, Double>();
    final Disclaimer disclaimer = new Disclaimer();
    final boolean allowsDTCAccess = true;

    private long nextId = 1000;

    Store() {
        disclaimer.id = newId("disc");
        disclaimer.legalText = "These terms of use govern your use of the video visit service. "
                + "The service does not replace emergency care: in an emergency call 911.";
        seed();
    }

    Identity newId(String prefix) {
        long n = nextId++;
        return new Identity(prefix + "-" + Long.toString(n * 7919, 36), n);
    }

    private void seed() {
        states.add(new State("MA", "Massachusetts", true, false));
        states.add(new State("NY", "New York", true, false));
        states.add(new State("NH", "New Hampshire", true, true));
        states.add(new State("CT", "Connecticut", true, false));
        states.add(new State("RI", "Rhode Island", true, false));
        states.add(new State("CA", "California", false, false));
        states.add(new State("TX", "Texas", false, false));
        languages.add(new Language("enum.lang.en", "English"));
        languages.add(new Language("enum.lang.es", "Spanish"));
        HealthPlan blueShield = new HealthPlan(newId("hp"), "Blue Shield Basic", 20.0, "BS\\d{7}");
        HealthPlan acme = new HealthPlan(newId("hp"), "Acme Health Plus", 0.0, "AC\\d{6}");
        acme.realTimeEligibility = true;
        HealthPlan stateFeed = new HealthPlan(newId("hp"), "State Employees Plan", 10.0, "SE\\d{6}");
        stateFeed.feedControlled = true;
        HealthPlan legacy = new HealthPlan(newId("hp"), "Legacy Health", 15.0, "LH\\d{6}");
        legacy.ediFails = true;
        healthPlans.addAll(Arrays.asList(blueShield, acme, stateFeed, legacy));
        relationships.add(new Relationship(1));
        relationships.add(new Relationship(2));
        relationships.add(new Relationship(3));
        reminderOptions.add(new ReminderOption(0, "None"));
        reminderOptions.add(new ReminderOption(15, "15 minutes"));
        reminderOptions.add(new ReminderOption(60, "1 hour"));
        reminderOptions.add(new ReminderOption(1440, "1 day"));
        providerTypes.add(new Specialty("Primary Care"));
        providerTypes.add(new Specialty("Pediatrics"));
        providerTypes.add(new Specialty("Dermatology"));
        creditCards.add(new CreditCard("visa", "Visa", "^4[0-9]{12}(?:[0-9]{3})?$", 3));
        creditCards.add(new CreditCard("mastercard", "MasterCard", "^5[1-5][0-9]{14}$", 3));
        creditCards.add(new CreditCard("amex", "American Express", "^3[47][0-9]{13}$", 4));
        creditCards.add(new CreditCard("discover", "Discover", "^6(?:011|5[0-9]{2})[0-9]{12}$", 3));
        coupons.put("SAVE20", 0.2);
        coupons.put("HALF", 0.5);
        coupons.put("FREEVISIT", 1.0);

        Member pat = newMember("Pat", "Q", "Tester", "1980-04-12", "F", "test@example.com", "Passw0rd!", "MA");
        pat.phoneNumber = "6175550100";
        pat.address1 = "1 Main Street";
        pat.city = "Boston";
        pat.addressState = state("MA");
        pat.zipCode = "02108";
        pat.subscription = subscription(blueShield, "BS1234567");
        pat.hp = true;
        pat.showDependentsSection = true;
        Card card = new Card();
        card.creditCardResource = "visa";
        card.number = "4111111111111111";
        card.lastDigits = "1111";
        card.cvv = "123";
        card.state = "MA";
        pat.card = card;
        pat.dependents.add(newDependent("Sam", "Tester", "2012-06-01", pat.subscription));
        pat.dependents.add(newDependent("Lily", "Tester", "2016-02-20", null));
        Member chris = newMember("Chris", null, "Cash", "1990-11-03", "M", "nohp@example.com", "Passw0rd!", "NY");
        chris.phoneNumber = "2125550199";
        Member jane = newMember("Jane", "A", "Doe", "1975-09-30", "F", null, "Temp1234", "MA");
        jane.username = "jane.doe";
        jane.membershipLevel = null;
        jane.state = null;
        Member morgan = newMember("Morgan", null, "Tester", "1979-08-08", "M", "morgan@example.com", "Passw0rd!",
                "MA");
        morgan.dependents.add(newDependent("Max", "Tester", "2019-03-14", null));
        ShareInvitation invitation = new ShareInvitation();
        invitation.id = newId("inv");
        invitation.requestor = morgan;
        invitation.invitee = pat;
        invitation.dependents.addAll(morgan.dependents);
        shareInvitations.add(invitation);
        Member web = newMember("Wendy", null, "Webb", "1985-01-15", "F", "web@example.com", "Passw0rd!", "CT");
        web.membershipLevel = "WEB_ENROLLED";
        Member ada = newMember("Ada", null, "Nolan", "1970-02-02", "F", "noaccess@example.com", "Passw0rd!", "RI");
        ada.accessEnabled = false;

        Practice urgent = newPractice("Anytime Urgent Care", 49.0, true, "8005550111");
        urgent.onDemandSpecialty = new OnDemandSpecialty(newId("ods"), "Urgent Care");
        Practice family = newPractice("Family Medicine Group", 79.0, false, "6175550122");
        family.visitMinutes = 30;
        newProvider(urgent, "Alice", "Moreno", "Primary Care", true, "MA,NY,NH,CT,RI", "en,es", 5);
        newProvider(urgent, "Ben", "Okafor", "Primary Care", true, "MA,NY", "en", 4).busy = true;
        newProvider(urgent, "Carla", "Diaz", "Pediatrics", false, "MA,CT", "en,es", 5);
        newProvider(family, "Dana", "Whitfield", "Primary Care", true, "MA,NY,NH,CT,RI", "en", 4);
        newProvider(family, "Evan", "Cho", "Dermatology", false, "MA,NY", "en", 5).canPrescribe = false;
        refreshAvailability();

        Provider alice = providers.get(0);
        newMessage(pat, new Contact(alice.firstName, alice.lastName), "MESSAGE", false);
        newMessage(pat, new Contact("Care", "Team"), "NOTIFICATION", true);
    }

    JsonObject subscription(HealthPlan plan, String subscriberId) {
        JsonObject subscription = new JsonObject();
        subscription.add("healthPlan", BackendServer.GSON.toJsonTree(plan));
        subscription.addProperty("subscriberId", subscriberId);
        return subscription;
    }

    Member newMember(String first, String middle, String last, String dob, String gender, String email,
            String password, String stateCode) {
        Member member = new Member();
        member.id = newId("mem");
        member.firstName = first;
        member.middleInitial = middle;
        member.lastName = last;
        member.dob = dob;
        member.gender = gender;
        member.email = email;
        member.username = email;
        member.password = password;
        member.state = state(stateCode);
        members.add(member);
        return member;
    }

    Dependent newDependent(String first, String last, String dob, JsonObject subscription) {
        Dependent dependent = new Dependent();
        dependent.id = newId("dep");
        dependent.firstName = first;
        dependent.lastName = last;
        dependent.dob = dob;
        // a dependent without a plan still has a subscription, with no health plan in it
        dependent.subscription = subscription != null ? subscription : new JsonObject();
        return dependent;
    }

    private Practice newPractice(String name, double fee, boolean onDemand, String phone) {
        Practice practice = new Practice();
        practice.id = newId("prac");
        practice.name = name;
        practice.fee = fee;
        practice.onDemand = onDemand;
        practice.phoneNumber = phone;
        practices.add(practice);
        return practice;
    }

    private Provider newProvider(Practice practice, String first, String last, String specialty,
            boolean online, String licensedStates, String languages, int rating) {
        Provider provider = new Provider();
        provider.id = newId("prov");
        provider.firstName = first;
        provider.lastName = last;
        provider.specialty = new Specialty(specialty);
        provider.online = online;
        provider.canPrescribe = true;
        provider.practice = practice;
        provider.licensedStates.addAll(Arrays.asList(licensedStates.split(",")));
        for (String language : languages.split(",")) {
            provider.languageKeys.add("enum.lang." + language);
        }
        provider.rating = rating;
        provider.greeting = "Hello, I am Dr. " + last + ". I look forward to seeing you.";
        provider.schoolName = "State University School of Medicine";
        provider.gradYear = 1995 + (int) (provider.id.persistentId.hashCode() % 15 + 15) % 15;
        provider.boardCertificates = new String[] {"American Board of " + specialty};
        providers.add(provider);
        return provider;
    }

    private void newMessage(Member owner, Contact sender, String topicType, boolean system) {
        SecureMessage message = new SecureMessage();
        message.id = newId("msg");
        message.sender = sender;
        message.recipients = new Contact[] {new Contact(owner.firstName, owner.lastName)};
        message.topicType = topicType;
        message.systemNotification = system;
        message.owner = owner;
        messages.add(message);
    }

    // ---- look-ups ---------------------------------------------------------------------------

    /** The member whose accountKey and deviceToken are in the basic-auth header, or null. */
    Member authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        Member member = memberByAccountKey(decoded.substring(0, colon));
        return member != null && member.deviceTokens.contains(decoded.substring(colon + 1)) ? member : null;
    }

    /** Signs a member in on one more device: a fresh device token. */
    String issueDeviceToken(Member member) {
        String token = UUID.randomUUID().toString();
        member.deviceTokens.add(token);
        return token;
    }

    Member memberByAccountKey(String accountKey) {
        for (Member member : members) {
            if (member.id.encryptedId.equals(accountKey)) {
                return member;
            }
        }
        return null;
    }

    Member memberByEmail(String email) {
        for (Member member : members) {
            if (member.email != null && email != null && member.email.equalsIgnoreCase(email.trim())) {
                return member;
            }
        }
        return null;
    }

    State state(String code) {
        for (State state : states) {
            if (state.code.equalsIgnoreCase(code == null ? "" : code.trim())) {
                return state;
            }
        }
        return null;
    }

    HealthPlan healthPlan(String id) {
        for (HealthPlan plan : healthPlans) {
            if (plan.id.is(id)) {
                return plan;
            }
        }
        return null;
    }

    /** The health plan a Subscription JSON names (by the id of its healthPlan), or null. */
    HealthPlan healthPlanOf(JsonObject subscription) {
        if (subscription == null || !subscription.has("healthPlan") || !subscription.get("healthPlan").isJsonObject()) {
            return null;
        }
        JsonObject id = subscription.getAsJsonObject("healthPlan").getAsJsonObject("id");
        if (id == null) {
            return null;
        }
        HealthPlan plan = id.has("encryptedId") ? healthPlan(text(id.get("encryptedId"))) : null;
        return plan != null || !id.has("persistentId") ? plan : healthPlan(text(id.get("persistentId")));
    }

    static String text(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    Practice practice(String id) {
        for (Practice practice : practices) {
            if (practice.id.is(id)) {
                return practice;
            }
        }
        return null;
    }

    Provider provider(String id) {
        for (Provider provider : providers) {
            if (provider.id.is(id)) {
                return provider;
            }
        }
        return null;
    }

    OnDemandSpecialty onDemandSpecialty(String id) {
        for (Practice practice : practices) {
            if (practice.onDemandSpecialty != null && practice.onDemandSpecialty.id.is(id)) {
                return practice.onDemandSpecialty;
            }
        }
        return null;
    }

    /** The member's own dependent or one shared with the member, or null. */
    Dependent dependent(Member member, String id) {
        for (Dependent dependent : member.dependents) {
            if (dependent.id.is(id)) {
                return dependent;
            }
        }
        return null;
    }

    Engagement engagement(Member member, String id) {
        for (Engagement engagement : engagements) {
            if (engagement.member == member && engagement.id.is(id)) {
                return engagement;
            }
        }
        return null;
    }

    /** Is the provider seeing someone right now (a started, not ended engagement)? */
    boolean isInVisit(Provider provider) {
        for (Engagement engagement : engagements) {
            if (engagement.provider == provider
                    && ("WAITING".equals(engagement.status) || "IN_PROGRESS".equals(engagement.status))) {
                return true;
            }
        }
        return false;
    }

    /** Sets each provider's mobileAvailability from who is online and who is in a visit. */
    void refreshAvailability() {
        for (Provider provider : providers) {
            provider.mobileAvailability = !provider.online ? "OFFLINE"
                    : provider.busy || isInVisit(provider) ? "WEB_BUSY" : "WEB_AVAILABLE";
        }
    }

    int patientsWaiting(Provider provider) {
        int waiting = 0;
        for (Engagement engagement : engagements) {
            if (engagement.provider == provider && "WAITING".equals(engagement.status)) {
                waiting++;
            }
        }
        return waiting;
    }

    /** The first open share invitation to the member, or null. */
    ShareInvitation shareInvitation(Member member) {
        for (ShareInvitation invitation : shareInvitations) {
            if (invitation.invitee == member) {
                return invitation;
            }
        }
        return null;
    }

    /** What the member (or the dependent) pays for a visit at the practice before any coupon. */
    double memberCost(Member member, String dependentId, Practice practice) {
        JsonObject subscription = member.subscription;
        Dependent dependent = dependentId == null ? null : dependent(member, dependentId);
        if (dependent != null) {
            subscription = dependent.subscription;
        }
        HealthPlan plan = healthPlanOf(subscription);
        return plan == null ? practice.fee : Math.min(plan.copay, practice.fee);
    }

    static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }
}

/*
 * Stand-in for the app's backend REST service: practices, providers, their availability and
 * appointment requests.
 *
 * Paths (MEM = /restws/mem/entities):
 *  GET  MEM/practices                           Practices + notifyLinkDependent (true once for each
 *                                               open share invitation)
 *  GET  MEM/providers/practice/{id}             state, languageSpoken, searchText, inSchedulingContext,
 *                                               appointmentDate, currentTime, timeZone -> PracticeProviders
 *                                               + notifyLinkDependent
 *  GET  MEM/provider/{id}/info                  includeAppointmentAvailability, appointmentDate,
 *                                               currentTime, timeZone -> ProviderInfo
 *  POST MEM/selfSchedule/createAppointment      practiceId, providerId, dependentId, appointmentDate,
 *                                               phoneNumber -> 201 Appointment;
 *                                               400/409 RequestAppointmentError {"schedError": "..."}
 *
 * Scheduling: providers of a practice that takes appointments work on weekdays from 9:00 to 17:00
 * (in the member's time zone) in slots of the practice's visit length; a slot is free when it lies
 * ahead of the member's current time and nobody has booked it.
 */
package backend;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import backend.BackendServer.Request;
import backend.BackendServer.Response;
import backend.Store.Member;
import backend.Store.Practice;
import backend.Store.Provider;

class ProviderRoutes implements BackendServer.Routes {

    /** The app's ISO format (Utils.ISO_DATE_TIME_FORMAT); requests may also come without millis. */
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    private static final DateTimeFormatter[] ISO_IN = {ISO,
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),
            DateTimeFormatter.ISO_OFFSET_DATE_TIME};
    private static final int DAY_START_MINUTE = 9 * 60;
    private static final int DAY_END_MINUTE = 17 * 60;

    private final Store store;
    /** the share invitations already announced with notifyLinkDependent */
    private final Set<Store.ShareInvitation> notified = new HashSet<Store.ShareInvitation>();

    ProviderRoutes(Store store) {
        this.store = store;
    }

    @Override
    public Response handle(String name, Request request) {
        switch (name) {
            case "practices": return practices(request.member);
            case "practiceProviders": return practiceProviders(request);
            case "providerInfo": return providerInfo(request);
            case "createAppointment": return createAppointment(request);
            default: throw new IllegalArgumentException(name);
        }
    }

    private Response practices(Member member) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("practices", store.practices);
        body.put("notifyLinkDependent", notifyLinkDependent(member));
        return BackendServer.json(200, body);
    }

    private Response practiceProviders(Request request) {
        Practice practice = store.practice(request.var(0));
        if (practice == null) {
            return BackendServer.error(404, null, "No practice " + request.var(0) + ".");
        }
        ZoneId zone = zone(request);
        LocalDate date = requestedDate(request, zone);
        String stateCode = request.get("state");
        String language = request.get("languageSpoken");
        String searchText = request.get("searchText");
        List<Provider> available = new ArrayList<Provider>();
        List<Provider> scheduled = new ArrayList<Provider>();
        List<Provider> searched = new ArrayList<Provider>();
        for (Provider provider : store.providers) {
            if (provider.practice != practice || (stateCode != null && !provider.licensedStates.contains(stateCode))
                    || (language != null && !provider.languageKeys.contains(language))) {
                continue;
            }
            boolean matches = MemberRoutes.isBlank(searchText) || matches(provider, searchText);
            if (matches && !"OFFLINE".equals(provider.mobileAvailability)) {
                available.add(provider);
            }
            if (matches && !freeSlots(provider, date, zone, now(request)).isEmpty()) {
                scheduled.add(provider);
            }
            if (matches && !MemberRoutes.isBlank(searchText)) {
                searched.add(provider);
            }
        }
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("practice", practice);
        body.put("onDemandSpecialties", practice.onDemandSpecialty == null
                ? new Object[0] : new Object[] {practice.onDemandSpecialty});
        body.put("appointmentDate", ISO.format(date.atStartOfDay(zone)));
        body.put("availableProviders", available);
        body.put("scheduledProviders", scheduled);
        body.put("searchedProviders", searched);
        body.put("notifyLinkDependent", notifyLinkDependent(request.member));
        return BackendServer.json(200, body);
    }

    /** True once for each open share invitation: the app opens the share screen whenever it is true. */
    private boolean notifyLinkDependent(Member member) {
        Store.ShareInvitation invitation = store.shareInvitation(member);
        return invitation != null && notified.add(invitation);
    }

    private static boolean matches(Provider provider, String searchText) {
        String text = searchText.trim().toLowerCase(Locale.US);
        return (provider.firstName + " " + provider.lastName).toLowerCase(Locale.US).contains(text)
                || provider.specialty.title.toLowerCase(Locale.US).contains(text);
    }

    private Response providerInfo(Request request) {
        Provider provider = store.provider(request.var(0));
        if (provider == null) {
            return BackendServer.error(404, null, "No provider " + request.var(0) + ".");
        }
        Member member = request.member;
        Practice practice = provider.practice;
        double cost = store.memberCost(member, null, practice);
        Map<String, Object> info = providerBasics(store, provider);
        info.put("currencyCode", "USD");
        info.put("memberCost", "$" + Store.money(cost));
        info.put("memberCostValue", cost);
        info.put("extCost", "$" + Store.money(cost / 2));
        info.put("extCostValue", cost / 2);
        info.put("costIsZero", cost == 0);
        info.put("acceptsSecureMessages", provider.acceptsSecureMessages);
        Map<String, Object> admittance = new LinkedHashMap<String, Object>();
        String stateCode = member.state == null ? null : member.state.code;
        admittance.put("blockReason", provider.licensedStates.contains(stateCode) ? null : "other");
        admittance.put("warning", null);
        info.put("admittance", admittance);
        List<Store.Language> languages = new ArrayList<Store.Language>();
        for (Store.Language language : store.languages) {
            if (provider.languageKeys.contains(language.key)) {
                languages.add(language);
            }
        }
        info.put("languages", languages);
        Map<String, Object> education = new LinkedHashMap<String, Object>();
        education.put("schoolName", provider.schoolName);
        education.put("gradYear", LocalDate.of(provider.gradYear, 6, 1).atStartOfDay(ZoneId.of("UTC"))
                .toInstant().toEpochMilli());
        info.put("education", education);
        info.put("patientsWaiting", store.patientsWaiting(provider));
        info.put("topicTypes", new Object[0]);
        info.put("boardCertificates", provider.boardCertificates);
        if (request.getBoolean("includeAppointmentAvailability")) {
            ZoneId zone = zone(request);
            LocalDate date = requestedDate(request, zone);
            info.put("requestedAppointmentDate", ISO.format(date.atStartOfDay(zone)));
            List<String> slots = new ArrayList<String>();
            for (ZonedDateTime slot : freeSlots(provider, date, zone, now(request))) {
                slots.add(ISO.format(slot));
            }
            info.put("availableAppointmentTimeSlots", slots);
        }
        return BackendServer.json(200, info);
    }

    /** The part of ProviderInfo that depends on the provider alone (the matchmaker sends just this). */
    static Map<String, Object> providerBasics(Store store, Provider provider) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("practiceName", provider.practice.name);
        info.put("availability", "OFFLINE".equals(provider.mobileAvailability) ? null : provider.mobileAvailability);
        info.put("rating", provider.rating);
        info.put("textGreeting", provider.greeting);
        info.put("privacyDisclaimer", store.disclaimer);
        info.put("legalEntity", new LinkedHashMap<String, Object>());
        return info;
    }

    private Response createAppointment(Request request) {
        Provider provider = store.provider(request.get("providerId"));
        Practice practice = request.get("practiceId") == null ? null : store.practice(request.get("practiceId"));
        if (provider == null || (practice != null && provider.practice != practice)) {
            return schedError(400, "Please choose a provider of the practice.");
        }
        Store.Dependent dependent = null;
        if (request.get("dependentId") != null) {
            dependent = store.dependent(request.member, request.get("dependentId"));
            if (dependent == null) {
                return schedError(400, "Please choose who the visit is for.");
            }
        }
        if (MemberRoutes.isBlank(request.get("phoneNumber"))) {
            return schedError(400, "Please enter a phone number.");
        }
        OffsetDateTime start = parseIso(request.get("appointmentDate"));
        if (start == null) {
            return schedError(400, "Please choose a time for the visit.");
        }
        ZonedDateTime slot = start.toZonedDateTime();
        if (!isWorkingSlot(provider, slot) || slot.toInstant().toEpochMilli() <= System.currentTimeMillis()) {
            return schedError(400, provider.fullName() + " does not see patients at that time.");
        }
        long when = slot.toInstant().toEpochMilli();
        for (Store.Appointment booked : store.appointments) {
            if (booked.start == when && (booked.provider == provider || (booked.member == request.member
                    && booked.dependent == dependent))) {
                return schedError(409, booked.provider == provider
                        ? "That time with " + provider.fullName() + " has just been taken. Please choose another time."
                        : "You already have a visit at that time.");
            }
        }
        Store.Appointment appointment = new Store.Appointment();
        appointment.provider = provider;
        appointment.member = request.member;
        appointment.dependent = dependent;
        appointment.start = when;
        store.appointments.add(appointment);
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("practicePhoneNumber", provider.practice.phoneNumber);
        return BackendServer.json(201, body);
    }

    private static Response schedError(int status, String message) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("schedError", message);
        return BackendServer.json(status, body);
    }

    // ---- slots ------------------------------------------------------------------------------

    /** The provider's bookable slots on the date, after the member's current time. */
    private List<ZonedDateTime> freeSlots(Provider provider, LocalDate date, ZoneId zone, long now) {
        List<ZonedDateTime> slots = new ArrayList<ZonedDateTime>();
        if (provider.practice.onDemand) {
            return slots;
        }
        for (int minute = DAY_START_MINUTE; minute < DAY_END_MINUTE; minute += provider.practice.visitMinutes) {
            ZonedDateTime slot = date.atStartOfDay(zone).plusMinutes(minute);
            long when = slot.toInstant().toEpochMilli();
            boolean taken = false;
            for (Store.Appointment booked : store.appointments) {
                taken |= booked.provider == provider && booked.start == when;
            }
            if (isWorkingSlot(provider, slot) && when > now && !taken) {
                slots.add(slot);
            }
        }
        return slots;
    }

    private static boolean isWorkingSlot(Provider provider, ZonedDateTime slot) {
        int minute = slot.getHour() * 60 + slot.getMinute();
        DayOfWeek day = slot.getDayOfWeek();
        return !provider.practice.onDemand && day != DayOfWeek.SATURDAY && day != DayOfWeek.SUNDAY
                && minute >= DAY_START_MINUTE && minute < DAY_END_MINUTE && slot.getSecond() == 0
                && (minute - DAY_START_MINUTE) % provider.practice.visitMinutes == 0;
    }

    static OffsetDateTime parseIso(String text) {
        if (text == null) {
            return null;
        }
        for (DateTimeFormatter format : ISO_IN) {
            try {
                return OffsetDateTime.parse(text.trim(), format);
            } catch (DateTimeParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /** The member's time zone: the timeZone param, else the offset of currentTime, else ours. */
    private static ZoneId zone(Request request) {
        try {
            return ZoneId.of(request.get("timeZone"));
        } catch (RuntimeException e) {
            OffsetDateTime now = parseIso(request.get("currentTime"));
            return now != null ? now.getOffset() : ZoneId.systemDefault();
        }
    }

    private static long now(Request request) {
        OffsetDateTime now = parseIso(request.get("currentTime"));
        return Math.max(System.currentTimeMillis(), now == null ? 0 : now.toInstant().toEpochMilli());
    }

    /** The date asked for (appointmentDate), else the member's today. */
    private static LocalDate requestedDate(Request request, ZoneId zone) {
        OffsetDateTime date = parseIso(request.get("appointmentDate"));
        return date != null ? date.atZoneSameInstant(zone).toLocalDate() : LocalDate.now(zone);
    }
}

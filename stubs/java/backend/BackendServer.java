/*
 * Stand-in for the app's backend REST service (the real service cannot be had here).
 *
 * One small HTTP server on loopback (127.0.0.1), built on the JDK's com.sun.net.httpserver, with
 * its data in memory (Store). Every answer is computed from the stored state and the request:
 * the paths that need a signed-in member check HTTP basic auth (user = the member's accountKey,
 * password = a deviceToken issued at sign-in) and answer 401 otherwise; what is created is stored;
 * statuses move along as the app polls; errors come as restws.RestClientError JSON
 * {"olcError": "<RestClientErrorReason>", "message": "..."} (enrollment errors add
 * membershipLevel, passwordErrors and badGroupKeys). Requests come as the app's
 * RestClientResponderFragment sends them: GET with a query string, POST and PUT with an
 * application/x-www-form-urlencoded body, String[] values as repeated keys.
 *
 * Seed data (see Store.seed):
 *  - member test@example.com / "Passw0rd!": Pat Tester, born 1980-04-12, legal residence MA,
 *    health plan "Blue Shield Basic" (subscriber id BS1234567, copay 20.00), a card on file
 *    (Visa ending 1111, security code 123), two dependents (Sam, Lily), two unread secure messages.
 *  - member nohp@example.com / "Passw0rd!": Chris Cash, legal residence NY, no health plan, no card.
 *  - member morgan@example.com / "Passw0rd!": Morgan Tester, MA, with a dependent Max whom he
 *    invites Pat to share (member/dependents/shareRequest, notifyLinkDependent).
 *  - unenrolled member: username "jane.doe", temporary password "Temp1234" (Jane A. Doe, born
 *    1975-09-30, no legal residence yet): signing in with these answers 403 with what is known of
 *    her, until member/completeEnrollment sets her email, password and state.
 *  - member noaccess@example.com / "Passw0rd!" (Ada Nolan, RI): her access is not enabled, so
 *    signing in answers 401 AUTH_DTC_NOT_ALLOWED.
 *  - enrolled on the web only: Wendy Webb, web@example.com, born 1985-01-15 (enrolling again with
 *    her name and date of birth answers VALIDATION_MEMBER_ENROLLED, membershipLevel WEB_ENROLLED).
 *  - health plans: Blue Shield Basic (subscriber ids BS + 7 digits, copay 20.00), Acme Health Plus
 *    (AC + 6 digits, copay 0, real-time eligibility check: enroll answers 202 first, the cost check
 *    answers PROCESSING to the first status poll), State Employees Plan (feed controlled), Legacy Health (its
 *    eligibility check fails).
 *  - group keys: ACME100, GLOBEX; coupons: SAVE20 (20 % off), HALF (50 %), FREEVISIT (100 %).
 *  - states MA, NY, NH, CT, RI (legal residences) and CA, TX (not); languages English, Spanish.
 *  - practices: "Anytime Urgent Care" (on demand, fee 49.00; Dr. Alice Moreno online,
 *    Dr. Ben Okafor busy, Dr. Carla Diaz offline) and "Family Medicine Group" (appointments,
 *    fee 79.00; Dr. Dana Whitfield online, Dr. Evan Cho offline; 30-minute slots 9:00-17:00 on weekdays).
 *  - test cards: any Luhn-valid number of the chosen type; 4000000000000002 is declined.
 *
 * Run: java -cp <classes>:<gson.jar> backend.BackendServer [port]   (default 8080)
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer server;
    private final Store store = new Store();
    private final List<Route> routes = new ArrayList<Route>();
    private final MemberRoutes memberRoutes = new MemberRoutes(store);
    private final ProviderRoutes providerRoutes = new ProviderRoutes(store);
    private final EngagementRoutes engagementRoutes = new EngagementRoutes(store);
    private final VideoRoutes videoRoutes = new VideoRoutes(store);

    /** One routed path: method, pattern (groups = path variables), auth needed, handler name. */
    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final String name;
        final Routes area;

        Route(String method, String pattern, boolean auth, String name, Routes area) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.auth = auth;
            this.name = name;
            this.area = area;
        }
    }

    /** The handlers of one area: a switch on the route name. */
    interface Routes {
        Response handle(String name, Request request);
    }

    /** What the app sent: params (repeated keys kept), path variables and the signed-in member. */
    static class Request {
        final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        final List<String> pathVars = new ArrayList<String>();
        Store.Member member;

        String get(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String[] getAll(String key) {
            List<String> values = params.get(key);
            return values == null ? new String[0] : values.toArray(new String[values.size()]);
        }

        boolean getBoolean(String key) {
            return "true".equalsIgnoreCase(get(key));
        }

        int getInt(String key, int defaultValue) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (RuntimeException e) {
                return defaultValue;
            }
        }

        String var(int index) {
            return pathVars.get(index);
        }
    }

    /** An answer: status and JSON body (null for none). */
    static class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    static Response json(int status, Object body) {
        return new Response(status, body == null ? null : GSON.toJson(body));
    }

    static Response error(int status, String olcError, String message) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("olcError", olcError);
        body.put("message", message);
        return json(status, body);
    }

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        addRoutes();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    private static final String MEM = "/restws/mem/entities/";
    private static final String CMD = "/restws/mem/commands/";
    private static final String ID = "([^/]+)";

    private void addRoutes() {
        // member area (MemberRoutes)
        route("GET", MEM + "installation/configuration", false, "configuration", memberRoutes);
        route("POST", CMD + "authenticate", false, "authenticate", memberRoutes);
        route("GET", MEM + "member/accountInfo", true, "accountInfo", memberRoutes);
        route("GET", MEM + "member/updates", true, "updates", memberRoutes);
        route("PUT", MEM + "member/updateState", true, "updateState", memberRoutes);
        route("POST", MEM + "member/enroll", false, "enroll", memberRoutes);
        route("PUT", MEM + "member/completeEnrollment", false, "completeEnrollment", memberRoutes);
        route("GET", MEM + "disclaimer/termsOfUse", false, "termsOfUse", memberRoutes);
        route("GET", MEM + "healthPlan/" + ID + "/cardImage", false, "cardImage", memberRoutes);
        route("PUT", MEM + "member/updateHealthPlan", true, "updateHealthPlan", memberRoutes);
        route("GET", MEM + "member/dependents", true, "dependents", memberRoutes);
        route("POST", MEM + "member/dependents", true, "addDependent", memberRoutes);
        route("GET", MEM + "member/dependents/shareRequest", true, "shareRequest", memberRoutes);
        route("PUT", MEM + "member/dependents/" + ID + "/share", true, "share", memberRoutes);
        // practices, providers, appointments (ProviderRoutes)
        route("GET", MEM + "practices", true, "practices", providerRoutes);
        route("GET", MEM + "providers/practice/" + ID, true, "practiceProviders", providerRoutes);
        route("GET", MEM + "provider/" + ID + "/info", true, "providerInfo", providerRoutes);
        route("POST", MEM + "selfSchedule/createAppointment", true, "createAppointment", providerRoutes);
        // matchmaker and engagement (EngagementRoutes)
        route("POST", CMD + "matchmakerCommand/createRequest", true, "createRequest", engagementRoutes);
        route("GET", CMD + "matchmakerCommand/matchmakerStatus", true, "matchmakerStatus", engagementRoutes);
        route("PUT", CMD + "matchmakerCommand/cancelRequest", true, "cancelRequest", engagementRoutes);
        route("PUT", CMD + "matchmakerCommand/processPermissionFeedback", true, "permissionFeedback",
                engagementRoutes);
        route("POST", MEM + "vidyoEngagement/?", true, "createEngagement", engagementRoutes);
        route("GET", MEM + "vidyoEngagement/" + ID + "/calculateCost", true, "calculateCost", engagementRoutes);
        route("PUT", MEM + "vidyoEngagement/" + ID + "/applyCoupon", true, "applyCoupon", engagementRoutes);
        route("GET", MEM + "vidyoEngagement/" + ID + "/ediStatus", true, "ediStatus", engagementRoutes);
        route("PUT", MEM + "vidyoEngagement/" + ID + "/cancelEdiCheck", true, "cancelEdiCheck", engagementRoutes);
        route("PUT", MEM + "engagement/" + ID + "/updateMemberBilling", true, "updateBilling", engagementRoutes);
        route("PUT", MEM + "vidyoEngagement/" + ID + "/startEngagement", true, "startEngagement", engagementRoutes);
        route("GET", MEM + "vidyoEngagement/" + ID + "/videoParticipant", true, "waitingRoom", engagementRoutes);
        // video visit and messages (VideoRoutes)
        route("GET", MEM + "videoParticipant/" + ID, true, "participant", videoRoutes);
        route("PUT", MEM + "videoParticipant/" + ID + "/connected", true, "connected", videoRoutes);
        route("GET", MEM + "vidyo/myAccount", true, "myAccount", videoRoutes);
        route("PUT", MEM + "vidyo/joinConference", true, "joinConference", videoRoutes);
        route("PUT", MEM + "secureMessage/" + ID + "/read", true, "messageRead", videoRoutes);
    }

    private void route(String method, String pattern, boolean auth, String name, Routes area) {
        routes.add(new Route(method, pattern, auth, name, area));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            response = dispatch(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            response = error(500, null, "Internal error: " + e);
        }
        byte[] bytes = response.body == null ? new byte[0] : response.body.getBytes(StandardCharsets.UTF_8);
        if (response.body != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        boolean noBody = response.status == 204 || response.status == 304 || bytes.length == 0;
        exchange.sendResponseHeaders(response.status, noBody ? -1 : bytes.length);
        if (!noBody) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }

    private Response dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request();
        String method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getPath();
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), request.params);

        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (!matcher.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(method)) {
                continue;
            }
            for (int i = 1; i <= matcher.groupCount(); i++) {
                request.pathVars.add(matcher.group(i));
            }
            synchronized (store) {
                if (route.auth) {
                    request.member = store.authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
                    if (request.member == null) {
                        return error(401, null, "Please sign in again.");
                    }
                }
                store.refreshAvailability();
                return route.area.handle(route.name, request);
            }
        }
        return pathKnown ? error(405, null, "Method not allowed: " + method)
                : error(404, null, "No such path: " + path);
    }

    private static void parseForm(String text, Map<String, List<String>> params) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            List<String> values = params.get(key);
            if (values == null) {
                values = new ArrayList<String>();
                params.put(key, values);
            }
            values.add(value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Starts a server on 127.0.0.1 at the given port (0 = any free port). */
    public static BackendServer start(int port) {
        try {
            BackendServer backend = new BackendServer(port);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the backend stand-in on port " + port, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer backend = start(port);
        System.out.println("Backend stand-in listening on " + backend.getBaseUrl());
    }
}

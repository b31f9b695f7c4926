/*
 * Stand-in for the app's backend REST service: the video visit (participant, video account,
 * joining the room) and secure messages.
 *
 * Paths (MEM = /restws/mem/entities):
 *  GET MEM/videoParticipant/{id}             -> 200 VideoParticipant with the minutes left
 *  PUT MEM/videoParticipant/{id}/connected   -> 200 VideoParticipant; 410 RestClientError when over
 *  GET MEM/vidyo/myAccount                   vidyoHost, vidyoUsername -> 200 VidyoResponse
 *                                            {requestEid, memberStatus "Online"/"Offline"}
 *  PUT MEM/vidyo/joinConference              roomId, vidyoHost, vidyoUsername -> 200; 400 not this room
 *  PUT MEM/secureMessage/{id}/read           -> 200 the message, now read
 *
 * A visit lasts the practice's visit length from the moment the provider came into the room; after
 * that the engagement has ended.
 */
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

import backend.BackendServer.Request;
import backend.BackendServer.Response;
import backend.Store.Engagement;
import backend.Store.Participant;

/**
 * Answers the video-visit and secure-message routes against the shared Store: handle maps a route
 * name to one handler and throws IllegalArgumentException on any other name, and each handler
 * scans the store for the requesting member's participant or message. minutesLeft reports the
 * minutes left and, once an in-progress visit has run its practice's visitMinutes since inRoomAt,
 * sets the engagement to ENDED, so handlers call it before checking status; 20 visit minutes with
 * 25 elapsed gives max(0, -5) = 0, so connected answers 410 and joinConference 400.
 */
class VideoRoutes implements BackendServer.Routes {

    static final String VIDYO_HOST = "vidyo.example.com";

    private final Store store;

    VideoRoutes(Store store) {
        this.store = store;
    }

    @Override
    public Response handle(String name, Request request) {
        switch (name) {
            case "participant": return participant(request, false);
            case "connected": return participant(request, true);
            case "myAccount": return myAccount(request);
            case "joinConference": return joinConference(request);
            case "messageRead": return messageRead(request);
            default: throw new IllegalArgumentException(name);
        }
    }

    /** The member's participant by its id or by its video user name, or null. */
    private Participant find(Request request, String id, String vidyoUsername) {
        for (Engagement engagement : store.engagements) {
            Participant participant = engagement.participant;
            if (engagement.member == request.member && participant != null
                    && (participant.id.is(String.valueOf(id)) || participant.vidyoUsername.equals(vidyoUsername))) {
                return participant;
            }
        }
        return null;
    }

    /** The visit is over once its time is up. */
    private static long minutesLeft(Engagement engagement) {
        if (!"IN_PROGRESS".equals(engagement.status)) {
            return "ENDED".equals(engagement.status) ? 0 : engagement.practice.visitMinutes;
        }
        long elapsed = (System.currentTimeMillis() - engagement.inRoomAt) / 60000;
        long left = Math.max(0, engagement.practice.visitMinutes - elapsed);
        if (left == 0) {
            engagement.status = "ENDED";
        }
        return left;
    }

    static Map<String, Object> videoParticipant(Participant participant) {
        Map<String, Object> vidyoInfo = new LinkedHashMap<String, Object>();
        vidyoInfo.put("vidyoHost", VIDYO_HOST);
        vidyoInfo.put("vidyoUsername", participant.vidyoUsername);
        vidyoInfo.put("vidyoPassword", participant.vidyoPassword);
        vidyoInfo.put("vidyoRoomId", participant.roomId);
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("id", participant.id);
        body.put("vidyoInfo", vidyoInfo);
        body.put("remainingMins", minutesLeft(participant.engagement));
        body.put("hidePatientTimer", false);
        body.put("connected", participant.connected);
        return body;
    }

    private Response participant(Request request, boolean connected) {
        Participant participant = find(request, request.var(0), null);
        if (participant == null) {
            return BackendServer.error(404, null, "No video participant " + request.var(0) + ".");
        }
        if (connected) {
            minutesLeft(participant.engagement);
            if (!"IN_PROGRESS".equals(participant.engagement.status)) {
                return BackendServer.error(410, "ENG_EXPIRED", "The visit is not in progress.");
            }
            participant.connected = true;
        }
        return BackendServer.json(200, videoParticipant(participant));
    }

    private Response myAccount(Request request) {
        Participant participant = find(request, null, request.get("vidyoUsername"));
        if (participant == null || !VIDYO_HOST.equals(request.get("vidyoHost"))) {
            return BackendServer.error(404, null, "No video account " + request.get("vidyoUsername") + ".");
        }
        minutesLeft(participant.engagement);
        Map<String, Object> account = new LinkedHashMap<String, Object>();
        account.put("requestEid", "eid-" + participant.id.encryptedId);
        account.put("memberStatus", "IN_PROGRESS".equals(participant.engagement.status) ? "Online" : "Offline");
        return BackendServer.json(200, account);
    }

    private Response joinConference(Request request) {
        Participant participant = find(request, null, request.get("vidyoUsername"));
        if (participant == null || !participant.roomId.equals(request.get("roomId"))) {
            return BackendServer.error(400, null, "You may not join room " + request.get("roomId") + ".");
        }
        minutesLeft(participant.engagement);
        if (!"IN_PROGRESS".equals(participant.engagement.status)) {
            return BackendServer.error(400, null, "The visit is not in progress.");
        }
        return new Response(200, null);
    }

    private Response messageRead(Request request) {
        for (Store.SecureMessage message : store.messages) {
            if (message.owner == request.member && message.id.is(request.var(0))) {
                message.unread = false;
                return BackendServer.json(200, message);
            }
        }
        return BackendServer.error(404, null, "No message " + request.var(0) + ".");
    }
}

/*
 * Stand-in for the call side of the app's servers (REST on SERVER_ACCOUNT_SYSTEM): the TURN list
 * (/signaling/Call/V2/TurnList/{user}), call invites (/signaling/Call/V3/invite/{user}: a room "caller-callee" with its
 * start time, and a type 5 push to the callee), the callee's incomingCallQuery, hang-up (/signaling/hangup: a call
 * that ends unanswered leaves the callee a missed-call remote control, type 200) and the call quality reports
 * (/letstalk/record/phone/quality). Rooms live in memory until hung up.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CallsArea implements StandInServer.Area {

    /** One call: its room id ("caller-callee"), start time and type. */
    public static final class Room {
        public final String msg;
        public final Users.User caller;
        public final Users.User callee;
        public final String callType;
        public final long startTime;
        public volatile boolean accepted;

        Room(Users.User caller, Users.User callee, String callType, long startTime) {
            this.msg = caller.name + "-" + callee.name;
            this.caller = caller;
            this.callee = callee;
            this.callType = callType;
            this.startTime = startTime;
        }

        JSONObject bean(int code) throws Exception {
            return new JSONObject().put("code", code).put("msg", msg).put("callType", callType)
                    .put("startTime", startTime).put("isForceRelay", false)
                    .put("peerConnectionIceServers", new JSONArray()).put("agoraToken", msg + ":" + startTime);
        }
    }

    /** Calls under way, by room id. */
    public final Map<String, Room> rooms = new ConcurrentHashMap<>();
    /** Quality reports received, oldest first. */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.route("GET", "/signaling/Call/V2/TurnList/([^/]+)", call -> {
            self(call);
            return Reply.json(new JSONObject().put("code", 1).put("turnList", new JSONArray()));
        });
        server.route("POST", "/signaling/Call/V3/invite/([^/]+)", call -> {
            Users.User caller = self(call);
            JSONObject body = call.json();
            Users.User callee = server.users.byName(body.optString("callee"));
            if (callee == null || callee == caller) {
                return Reply.json(new JSONObject().put("code", 0).put("msg", ""));
            }
            if (inCall(callee) != null || inCall(caller) != null) {
                return Reply.json(new JSONObject().put("code", 3).put("msg", ""));
            }
            Room room = new Room(caller, callee, body.optString("callType", "audio"), System.currentTimeMillis());
            rooms.put(room.msg, room);
            JSONObject invite = room.bean(1);
            server.area(PushArea.class).push(callee, new JSONObject().put("type", 5).put("payload", invite.toString()));
            return Reply.json(invite);
        });
        server.route("PUT", "/signaling/Call/V3/incomingCallQuery/([^/]+)", call -> {
            Users.User user = self(call);
            for (Room room : rooms.values()) {
                if (room.callee == user) {
                    return Reply.json(room.bean(1));
                }
            }
            return Reply.json(new JSONObject().put("code", 0).put("msg", ""));
        });
        server.route("DELETE", "/signaling/hangup", call -> {
            Users.User user = call.requireUser();
            Room room = rooms.get(call.param("roomId"));
            if (room == null || (room.caller != user && room.callee != user)) {
                throw Reply.fail(404, "no such call");
            }
            hangUp(room, user);
            return Reply.json(new JSONObject().put("code", 1));
        });
        server.route("POST", "/letstalk/record/phone/quality", call -> {
            call.requireUser();
            reports.add(call.json());
            return Reply.json(new JSONObject().put("status", 1));
        });
    }

    /** Ends the call as the given party hung up: a caller who hangs up before an answer leaves the callee a
     *  missed call. */
    public void hangUp(Room room, Users.User by) throws Exception {
        rooms.remove(room.msg);
        if (!room.accepted && by == room.caller) {
            server.area(PushArea.class).control(room.callee, 200, room.caller.name, -1, new JSONObject()
                    .put("room_id", room.msg).put("time", String.valueOf(room.startTime)).put("caller", room.caller.name));
        }
    }

    private Room inCall(Users.User user) {
        for (Room room : rooms.values()) {
            if (room.caller == user || room.callee == user) {
                return room;
            }
        }
        return null;
    }

    private static Users.User self(Call call) {
        Users.User user = call.requireUser();
        if (!user.name.equals(call.group(1))) {
            throw Reply.fail(403, "not this account");
        }
        return user;
    }
}

/*
 * Stand-in for the call side of the app's servers (REST on SERVER_ACCOUNT_SYSTEM): the TURN list
 * (/signaling/Call/V2/TurnList/{user}), call invites (/signaling/Call/V3/invite/{user}: a room "caller-callee" with its
 * start time, and a type 5 push to the callee), the callee's incomingCallQuery, hang-up (/signaling/hangup: a call
 * that ends unanswered leaves the callee a missed-call remote control, type 200) and the call quality reports
 * (/letstalk/record/phone/quality). Rooms live in memory until hung up.
 * Beside it, the call signalling at SIGNALING_ADDRESS: a socket.io server (netty-socketio, TLS with the same key) on
 * its own port. Each party joins its room with roomId, userId and character (0 caller, 1 callee) in the query; the
 * server tells the room who has joined (remoteMsg currentRoomType), the callee's answer (remoteMsg calleeAcceptCall,
 * with the Agora channel for audio calls) and call-type changes, relays sdp / candidate (as remoteRtcData) and
 * remotePeerInfo to the other party, and ends the call for both on hangup.
 */
package server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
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
        public volatile boolean callerJoined;
        public volatile boolean calleeJoined;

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
    private SocketIOServer signaling;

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
        startSignaling();
    }

    /** The signalling server's address (SIGNALING_ADDRESS). */
    public String signalingUrl() {
        return "https://localhost:" + signaling.getConfiguration().getPort();
    }

    private void startSignaling() {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        try (ServerSocket free = new ServerSocket(0)) {
            config.setPort(free.getLocalPort());
            config.setKeyStore(new FileInputStream(StandInServer.KEY_STORE));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStorePassword("standin");
        config.setSSLProtocol("TLSv1.2");
        config.setTransports(Transport.WEBSOCKET, Transport.POLLING);
        signaling = new SocketIOServer(config);
        signaling.addConnectListener(client -> {
            Room room = rooms.get(String.valueOf(client.getHandshakeData().getSingleUrlParam("roomId")));
            String user = client.getHandshakeData().getSingleUrlParam("userId");
            boolean caller = "0".equals(client.getHandshakeData().getSingleUrlParam("character"));
            if (room == null || !(caller ? room.caller : room.callee).name.equals(user)) {
                client.sendEvent("timeout", Map.of("type", "noOneJoin"));
                return;
            }
            client.joinRoom(room.msg);
            if (caller) {
                room.callerJoined = true;
            } else {
                room.calleeJoined = true;
            }
            toRoom(room, "remoteMsg", state(room, "currentRoomType", new LinkedHashMap<>()));
        });
        signaling.addEventListener("msg", Map.class, (client, message, ack) -> {
            Room room = roomOf(client);
            Object type = message.get("type");
            if (room == null) {
                return;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            if ("calleeAcceptCall".equals(type) && isCallee(client, room)) {
                room.accepted = true;
                data.put("uuid", String.valueOf(message.get("uuid")));
                data.put("channelName", Integer.valueOf(1).equals(message.get("isAgora")) ? room.msg : "");
                toRoom(room, "remoteMsg", state(room, "calleeAcceptCall", data));
            } else if ("changeCallType".equals(type)) {
                data.put("callType", String.valueOf(((Map<?, ?>) message.get("data")).get("callType")));
                toRoom(room, "remoteMsg", state(room, "changeCallType", data));
            }
        });
        for (String[] relay : new String[][]{{"sdp", "remoteRtcData"}, {"candidate", "remoteRtcData"}, {"remotePeerInfo", "remotePeerInfo"}}) {
            signaling.addEventListener(relay[0], Map.class, (client, message, ack) -> {
                Room room = roomOf(client);
                if (room != null) {
                    for (SocketIOClient other : signaling.getRoomOperations(room.msg).getClients()) {
                        if (other != client) {
                            other.sendEvent(relay[1], message);
                        }
                    }
                }
            });
        }
        signaling.addEventListener("hangup", String.class, (client, uid, ack) -> {
            Room room = roomOf(client);
            if (room != null) {
                toRoom(room, "hangup", uid);
                hangUp(room, isCallee(client, room) ? room.callee : room.caller);
            }
        });
        signaling.start();
    }

    private Room roomOf(SocketIOClient client) {
        for (String name : client.getAllRooms()) {
            Room room = rooms.get(name);
            if (room != null) {
                return room;
            }
        }
        return null;
    }

    private static boolean isCallee(SocketIOClient client, Room room) {
        return room.callee.name.equals(client.getHandshakeData().getSingleUrlParam("userId"));
    }

    private void toRoom(Room room, String event, Object data) {
        signaling.getRoomOperations(room.msg).sendEvent(event, data);
    }

    /** A remoteMsg: its type and the room's state (who has joined, the answer, the call type) with extra fields. */
    private static Map<String, Object> state(Room room, String type, Map<String, Object> data) {
        data.put("code", 0);
        data.put("callType", data.containsKey("callType") ? data.get("callType") : room.callType);
        data.put("isCallerJoinRoom", room.callerJoined);
        data.put("isCalleeJoinRoom", room.calleeJoined);
        data.put("isCalleeAcceptCall", room.accepted);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", type);
        message.put("data", data);
        return message;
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

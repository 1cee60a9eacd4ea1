/*
 * Part of the stand-in for the app's own servers (see StandInServer): the live channel at SERVER_WEBSOCKET, which
 * the app's WebSocketManager connects to (wss, the same localhost key; headers Authorization "Bearer
 * base64(token)", user, device, uuid). It sends each account the JSON frames WebSocketManager reads —
 * {"status":1,"event":"/user/topic"|"/user/read"|"/user/typing"|"/announcement","data":…} — and takes the
 * typing notices the app sends ({"path":"/user/typing","body":{"type","target"}}), handing them on to the
 * addressee or the room's members. The WebSocket protocol is Java-WebSocket's (org.java-websocket).
 */
package server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.CustomSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LiveChannel {

    private static LiveChannel running;

    private final StandInServer server;
    private final Socket socket;
    /** Open connections by account id. */
    private final Map<Long, List<WebSocket>> connections = new ConcurrentHashMap<>();
    /** Every frame sent, as "accountId frame", for a look at what went out. */
    public final List<String> sent = new CopyOnWriteArrayList<>();

    /** The live channel of this process, started on first use beside StandInServer.get(). */
    public static synchronized LiveChannel get() {
        if (running == null) {
            try {
                running = new LiveChannel(StandInServer.get());
            } catch (Exception e) {
                throw new IllegalStateException("live channel did not start", e);
            }
        }
        return running;
    }

    private LiveChannel(StandInServer server) throws Exception {
        this.server = server;
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(StandInServer.KEY_STORE)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        socket = new Socket();
        // TLS 1.2: the library's TLS 1.3 handshakes stall now and then.
        socket.setWebSocketFactory(new CustomSSLWebSocketServerFactory(tls, new String[]{"TLSv1.2"}, null));
        Thread thread = new Thread(socket, "live channel");
        thread.setDaemon(true);
        thread.start();
        if (!socket.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("live channel did not start in time");
        }
    }

    /** The address the app is pointed at (ServerConstant.SERVER_WEBSOCKET). */
    public String url() {
        return "wss://localhost:" + socket.getPort() + "/ws/api";
    }

    /** Whether the account has an open connection. */
    public boolean connected(long userId) {
        return !connections.getOrDefault(userId, List.of()).isEmpty();
    }

    /** New messages wait in the account's stream: it should ask have_new_message. */
    public void newMessage(long userId) {
        try {
            send(userId, "/user/topic", new JSONObject().put("type", 1).put("id", UUID.randomUUID().toString()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A read mark on a topic of the account: the read message (type 11 payload) as the reader sent it. */
    public void read(long userId, String topic, String payload) {
        try {
            send(userId, "/user/read", new JSONObject().put("topic", topic).put("payload", payload));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** `from` is typing to the account ("user", target = the account's id) or in a room ("chatroom", target =
     *  the room id). */
    public void typing(long userId, String type, long target, long from) {
        try {
            send(userId, "/user/typing", new JSONObject().put("type", type).put("target", target).put("from", from));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Something of a room (type "chatroom", target = room id) changed: the account should fetch it again. */
    public void announce(long userId, String type, long target) {
        try {
            send(userId, "/announcement", new JSONObject().put("type", type).put("target", target));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the account a frame of this event. */
    public void send(long userId, String event, JSONObject data) throws Exception {
        String frame = new JSONObject().put("status", 1).put("event", event).put("data", data).toString();
        sent.add(userId + " " + frame);
        for (WebSocket connection : connections.getOrDefault(userId, List.of())) {
            if (connection.isOpen()) {
                connection.send(frame);
            }
        }
    }

    /** A typing notice from the account: to the addressee, or to the room's other members. */
    private void received(Users.User from, String text) throws Exception {
        JSONObject message = new JSONObject(text);
        if (!"/user/typing".equals(message.optString("path"))) {
            return;
        }
        JSONObject body = message.getJSONObject("body");
        String type = body.getString("type");
        long target = body.getLong("target");
        List<Long> to = new ArrayList<>();
        if (type.equals("chatroom")) {
            Set<Long> members = server.roomMembers.get(target);
            if (members != null && members.contains(from.id)) {
                to.addAll(members);
                to.remove(from.id);
            }
        } else if (server.users.byId(target) != null) {
            to.add(target);
        }
        for (long user : to) {
            typing(user, type, target, from.id);
        }
    }

    private final class Socket extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Socket() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            Users.User user = null;
            String authorization = handshake.getFieldValue("Authorization");
            if (authorization.startsWith("Bearer ")) {
                try {
                    String token = new String(Base64.getMimeDecoder().decode(authorization.substring(7).trim()),
                            StandardCharsets.UTF_8);
                    user = server.users.byToken(token.trim());
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (user == null || !String.valueOf(user.id).equals(handshake.getFieldValue("user"))) {
                System.err.println("live channel: refused " + authorization + " user " + handshake.getFieldValue("user"));
                connection.close(1008, "unauthorized");
                return;
            }
            connection.setAttachment(user);
            connections.computeIfAbsent(user.id, id -> new CopyOnWriteArrayList<>()).add(connection);
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
            Users.User user = connection.getAttachment();
            if (user != null) {
                connections.getOrDefault(user.id, new ArrayList<>()).remove(connection);
            }
        }

        @Override
        public void onMessage(WebSocket connection, String text) {
            Users.User user = connection.getAttachment();
            try {
                if (user != null) {
                    received(user, text);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(WebSocket connection, Exception e) {
            e.printStackTrace();
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}

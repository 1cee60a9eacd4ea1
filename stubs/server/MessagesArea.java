/*
 * Part of the stand-in for the app's own servers (see StandInServer): the message service under /message. It
 * stands in for send_message (one-to-one boxes, business bots' boxes and their messages to accounts, the secret base, group and anonymous rooms
 * fanned out to StandInServer.roomMembers), the per-account message streams with sequence ids (have_new_message, get_message,
 * get_prev_message), read marks (set_read, get_personal_read, get_chatroom_read, sync_read) and the
 * multi-device removes under /message/v2/remove. Each account's stream holds what was sent to it (and its own
 * sends, for its other devices); every arrival is announced to the account on the live channel (LiveChannel).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MessagesArea implements StandInServer.Area {

    /** One message as one account's stream holds it. */
    public static final class Stored {
        public final String topic;
        public final long sequenceId;
        public final long globalId;
        public final long serverTime;
        public final String sender;
        public final int type;
        public final String payload;

        Stored(String topic, long sequenceId, long globalId, long serverTime, String sender, int type, String payload) {
            this.topic = topic;
            this.sequenceId = sequenceId;
            this.globalId = globalId;
            this.serverTime = serverTime;
            this.sender = sender;
            this.type = type;
            this.payload = payload;
        }

        JSONObject json() throws Exception {
            return new JSONObject(Map.of("topic", topic, "global_id", globalId, "sequence_id", sequenceId,
                    "server_time", serverTime, "sender", sender, "payload", payload));
        }
    }

    /** A removal one account recorded for its other devices: messages by global id, or a room up to a time. */
    private static final class Removal {
        final long id;
        final long globalId;
        final String chatroomName;
        final long time;

        Removal(long id, long globalId, String chatroomName, long time) {
            this.id = id;
            this.globalId = globalId;
            this.chatroomName = chatroomName;
            this.time = time;
        }
    }

    private static final Pattern PERSONAL = Pattern.compile("user/([^/]+)/MessageBox");
    private static final Pattern SECRET_BASE = Pattern.compile("user/([^/]+)/SecretBase");
    private static final Pattern BOT = Pattern.compile("bot/([^/]+)/MessageBox");
    private static final Pattern ROOM = Pattern.compile("(?:chatroom|anonymous)/(\\d+)/MessageBox");

    private StandInServer server;
    private final AtomicLong sequence = new AtomicLong(100);
    private final AtomicLong globalIds = new AtomicLong(5000);
    private final AtomicLong removalIds = new AtomicLong(1);
    private long lastServerTime;
    /** Each account's stream, by account id. */
    private final Map<Long, List<Stored>> streams = new ConcurrentHashMap<>();
    /** The sequence id an account's stream started at (what have_new_message reports before anything arrived). */
    private final Map<Long, Long> floors = new ConcurrentHashMap<>();
    /** Read marks: reader name → topic → read time. */
    private final Map<String, Map<String, Long>> reads = new ConcurrentHashMap<>();
    private final Map<Long, List<Removal>> removals = new ConcurrentHashMap<>();

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.route("POST", "/message/send_message/([^/]+)", this::sendMessage);
        server.route("GET", "/message/have_new_message/([^/]+)/sequence_id/(-?\\d+)", this::haveNewMessage);
        server.route("GET", "/message/get_message/([^/]+)/sequence_id/(-?\\d+)", this::getMessage);
        server.route("GET", "/message/get_prev_message/([^/]+)", this::getPrevMessage);
        server.route("PUT", "/message/set_read/([^/]+)", this::setRead);
        server.route("GET", "/message/get_personal_read/([^/]+)/reader/([^/]+)", this::getPersonalRead);
        server.route("GET", "/message/get_chatroom_read/([^/]+)", this::getChatroomRead);
        server.route("GET", "/message/sync_read/([^/]+)/server_time/(-?\\d+)", this::syncRead);
        server.route("POST", "/message/v2/remove/(\\d+)/chatroom/(-?\\d+)", this::removeChatrooms);
        server.route("POST", "/message/v2/remove/(\\d+)/clearAll", this::clearAll);
        server.route("POST", "/message/v2/remove/(\\d+)/([^/]+)/message", this::removeMessages);
        server.route("GET", "/message/v2/remove/(\\d+)/removelist/(-?\\d+)", this::removeList);
        server.route("GET", "/message/v2/remove/(\\d+)/chatroomlist/(-?\\d+)", this::chatroomList);
    }

    // ---- sending -------------------------------------------------------------------------------------------

    /** Sends as the account `from` (the stand-in's own accounts send this way): the payload goes to the topic's
     *  receivers as the app's send_message would deliver it. Returns the message's global id, or -1 when the
     *  topic has no receiver. */
    public long send(Users.User from, String topic, int type, String payload) {
        synchronized (this) {
            List<Users.User> receivers = receivers(from, topic);
            if (receivers.isEmpty()) {
                return -1;
            }
            long globalId = globalIds.incrementAndGet();
            long serverTime = Math.max(System.currentTimeMillis(), lastServerTime + 1);
            lastServerTime = serverTime;
            Matcher bot = BOT.matcher(topic);
            boolean toBox = PERSONAL.matcher(topic).matches() || bot.matches();
            for (Users.User receiver : receivers) {
                String boxTopic = toBox ? "user/" + receiver.name + "/MessageBox" : topic;
                stream(receiver.id).add(new Stored(boxTopic, sequence.incrementAndGet(), globalId, serverTime,
                        from.name, type, payload));
            }
            for (Users.User receiver : receivers) {
                LiveChannel.get().newMessage(receiver.id);
            }
            if (bot.matches()) {
                // a business bot's box: the bot's stream, by its account id
                stream(server.area(GroupsArea.class).botId(bot.group(1))).add(new Stored(topic, sequence.incrementAndGet(),
                        globalId, serverTime, from.name, type, payload));
            }
            return globalId;
        }
    }

    /** Sends as a business bot ("@…", no account of the stand-in): the payload goes to the account's box as the
     *  bot service delivers a bot's message. Returns the message's global id. */
    public long sendAsBot(String bot, Users.User to, int type, String payload) {
        synchronized (this) {
            long globalId = globalIds.incrementAndGet();
            long serverTime = Math.max(System.currentTimeMillis(), lastServerTime + 1);
            lastServerTime = serverTime;
            stream(to.id).add(new Stored("user/" + to.name + "/MessageBox", sequence.incrementAndGet(), globalId,
                    serverTime, bot, type, payload));
            LiveChannel.get().newMessage(to.id);
            return globalId;
        }
    }

    /** Who gets a message sent to this topic: the addressee and the sender (for its other devices), the
     *  sender alone for its secret base or (besides the bot) a business bot's box, every member of a group room
     *  the sender belongs to. */
    private List<Users.User> receivers(Users.User from, String topic) {
        Set<Users.User> receivers = new LinkedHashSet<>();
        Matcher personal = PERSONAL.matcher(topic);
        Matcher secret = SECRET_BASE.matcher(topic);
        Matcher room = ROOM.matcher(topic);
        Matcher bot = BOT.matcher(topic);
        if (personal.matches()) {
            Users.User addressee = server.users.byName(personal.group(1));
            if (addressee != null) {
                receivers.add(addressee);
                receivers.add(from);
            }
        } else if (secret.matches()) {
            if (secret.group(1).equals(from.name)) {
                receivers.add(from);
            }
        } else if (bot.matches()) {
            if (server.area(GroupsArea.class).business.containsKey(bot.group(1))) {
                receivers.add(from);
            }
        } else if (room.matches()) {
            Set<Long> members = server.roomMembers.get(Long.parseLong(room.group(1)));
            if (members != null && members.contains(from.id)) {
                for (long member : members) {
                    Users.User user = server.users.byId(member);
                    if (user != null) {
                        receivers.add(user);
                    }
                }
            }
        }
        return new ArrayList<>(receivers);
    }

    private Reply sendMessage(Call call) throws Exception {
        Users.User user = owner(call, call.group(1));
        JSONArray messages = call.json().optJSONArray("messages");
        JSONArray results = new JSONArray();
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            long globalId = send(user, message.optString("topic"), message.optInt("type"), message.optString("payload"));
            JSONObject result = new JSONObject().put("echo", message.optString("echo"));
            if (globalId < 0) {
                result.put("result", 2);
            } else {
                result.put("result", 1).put("global_id", globalId).put("server_time", find(user.id, globalId).serverTime);
            }
            results.put(result);
        }
        return Reply.json(new JSONObject().put("status", 1).put("results", results));
    }

    // ---- the streams ---------------------------------------------------------------------------------------

    /** What an account's stream holds, oldest first. */
    public List<Stored> stream(long userId) {
        return streams.computeIfAbsent(userId, id -> {
            floors.put(id, sequence.get());
            return new CopyOnWriteArrayList<>();
        });
    }

    private Stored find(long userId, long globalId) {
        for (Stored stored : stream(userId)) {
            if (stored.globalId == globalId) {
                return stored;
            }
        }
        return null;
    }

    private Reply haveNewMessage(Call call) throws Exception {
        Users.User user = owner(call, call.group(1));
        long after = call.groupLong(2);
        List<Stored> stream = stream(user.id);
        long current = floors.get(user.id);
        Map<String, Long> topics = new LinkedHashMap<>();
        for (Stored stored : stream) {
            current = Math.max(current, stored.sequenceId);
            if (stored.sequenceId > after) {
                topics.remove(stored.topic);
                topics.put(stored.topic, stored.sequenceId);
            }
        }
        JSONArray newMessages = new JSONArray();
        for (Map.Entry<String, Long> topic : topics.entrySet()) {
            newMessages.put(new JSONObject().put("topic", topic.getKey()).put("sequence_id", topic.getValue()));
        }
        return Reply.json(new JSONObject().put("status", 1).put("current_sequence_id", current)
                .put("new_messages", newMessages));
    }

    private Reply getMessage(Call call) throws Exception {
        Users.User user = owner(call, call.group(1));
        long after = call.groupLong(2);
        String topic = call.header("Topic");
        int count = call.query.containsKey("count") ? Integer.parseInt(call.query.get("count")) : 50;
        JSONArray messages = new JSONArray();
        for (Stored stored : stream(user.id)) {
            if (stored.topic.equals(topic) && stored.sequenceId > after && messages.length() < count) {
                messages.put(stored.json());
            }
        }
        return Reply.json(new JSONObject().put("status", 1).put("new_messages", messages));
    }

    /** The room's messages before server_time, newest first, at most 50. */
    private Reply getPrevMessage(Call call) throws Exception {
        Users.User user = owner(call, call.group(1));
        String topic = call.header("Topic");
        long before = call.paramLong("server_time");
        List<Stored> stream = new ArrayList<>(stream(user.id));
        Collections.reverse(stream);
        JSONArray messages = new JSONArray();
        for (Stored stored : stream) {
            if (stored.topic.equals(topic) && (before <= 0 || stored.serverTime < before) && messages.length() < 50) {
                messages.put(stored.json());
            }
        }
        return Reply.json(new JSONObject().put("status", 1).put("message", messages));
    }

    // ---- read marks ----------------------------------------------------------------------------------------

    /** Marks a topic read up to `time` by the reader, as the app's set_read does, and tells the other side. */
    public void setRead(Users.User reader, String topic, String receiver, long time, String payload) {
        reads.computeIfAbsent(reader.name, r -> new ConcurrentHashMap<>()).merge(topic, time, Math::max);
        Set<Long> told = new LinkedHashSet<>();
        Matcher room = ROOM.matcher(topic);
        if (room.matches()) {
            Set<Long> members = server.roomMembers.get(Long.parseLong(room.group(1)));
            if (members != null) {
                told.addAll(members);
            }
        } else {
            Users.User peer = server.users.byName(receiver);
            if (peer != null) {
                told.add(peer.id);
            }
            told.add(reader.id);
        }
        for (long id : told) {
            Users.User user = server.users.byId(id);
            String boxTopic = room.matches() || user == null ? topic : "user/" + user.name + "/MessageBox";
            LiveChannel.get().read(id, boxTopic, payload);
        }
    }

    /** The time up to which `reader` read this topic, 0 when never. */
    public long readTime(String reader, String topic) {
        return reads.getOrDefault(reader, Map.of()).getOrDefault(topic, 0L);
    }

    private Reply setRead(Call call) throws Exception {
        Users.User user = owner(call, call.group(1));
        JSONArray topics = call.json().optJSONArray("topics");
        for (int i = 0; topics != null && i < topics.length(); i++) {
            JSONObject topic = topics.getJSONObject(i);
            setRead(user, topic.getString("topic"), topic.optString("receiver"), topic.getLong("server_time"),
                    topic.optString("payload"));
        }
        return Reply.json(new JSONObject().put("status", 1));
    }

    /** How far the reader (path) read the messages of this account: the reader's mark on this account's box. */
    private Reply getPersonalRead(Call call) throws Exception {
        Users.User user = owner(call, call.group(1));
        return Reply.json(new JSONObject().put("status", 1)
                .put("server_time", readTime(call.group(2), "user/" + user.name + "/MessageBox")));
    }

    private Reply getChatroomRead(Call call) throws Exception {
        owner(call, call.group(1));
        String topic = call.header("Topic");
        JSONArray read = new JSONArray();
        for (Map.Entry<String, Map<String, Long>> marks : reads.entrySet()) {
            if (marks.getValue().containsKey(topic)) {
                read.put(new JSONObject().put("user_name", marks.getKey()).put("server_time", marks.getValue().get(topic)));
            }
        }
        return Reply.json(new JSONObject().put("status", 1).put("read", read));
    }

    /** The account's own read marks set after server_time (for its other devices). */
    private Reply syncRead(Call call) throws Exception {
        Users.User user = owner(call, call.group(1));
        long after = call.groupLong(2);
        JSONArray marks = new JSONArray();
        for (Map.Entry<String, Long> mark : reads.getOrDefault(user.name, Map.of()).entrySet()) {
            if (mark.getValue() > after) {
                marks.put(new JSONObject().put("topic", mark.getKey()).put("server_time", mark.getValue()));
            }
        }
        return Reply.json(new JSONObject().put("status", 1).put("reads", marks));
    }

    // ---- removes -------------------------------------------------------------------------------------------

    private List<Removal> removals(long userId) {
        return removals.computeIfAbsent(userId, id -> new CopyOnWriteArrayList<>());
    }

    /** A message the account deleted on one device, for its other devices to delete. */
    private void remove(Users.User user, long globalId) {
        removals(user.id).add(new Removal(removalIds.getAndIncrement(), globalId, null, System.currentTimeMillis()));
    }

    /** The global ids the account deleted on its devices. */
    public List<Long> removed(Users.User user) {
        List<Long> globalIds = new ArrayList<>();
        for (Removal removal : removals(user.id)) {
            if (removal.chatroomName == null) {
                globalIds.add(removal.globalId);
            }
        }
        return globalIds;
    }

    private Reply removeMessages(Call call) throws Exception {
        Users.User user = ownerId(call);
        JSONArray globalIds = call.json().optJSONArray("globalId");
        for (int i = 0; globalIds != null && i < globalIds.length(); i++) {
            remove(user, globalIds.getLong(i));
        }
        return Reply.json(new JSONObject().put("status", 1));
    }

    /** Rooms cleared for the account's other devices: messages older than the period (ms) go. */
    private Reply removeChatrooms(Call call) throws Exception {
        Users.User user = ownerId(call);
        long period = call.groupLong(2);
        JSONArray names = call.json().optJSONArray("chatroomName");
        for (int i = 0; names != null && i < names.length(); i++) {
            removals(user.id).add(new Removal(removalIds.getAndIncrement(), 0, names.getString(i),
                    System.currentTimeMillis() - period));
        }
        return Reply.json(new JSONObject().put("status", 1));
    }

    private Reply clearAll(Call call) throws Exception {
        Users.User user = ownerId(call);
        removals(user.id).add(new Removal(removalIds.getAndIncrement(), 0, "a-clear-history", System.currentTimeMillis()));
        return Reply.json(new JSONObject().put("status", 1));
    }

    private Reply removeList(Call call) throws Exception {
        Users.User user = ownerId(call);
        long after = call.groupLong(2);
        JSONArray list = new JSONArray();
        for (Removal removal : removals(user.id)) {
            if (removal.chatroomName == null && removal.id > after) {
                list.put(new JSONObject().put("id", removal.id).put("global_id", removal.globalId)
                        .put("server_time", removal.time));
            }
        }
        return Reply.json(new JSONObject().put("status", 1).put("removeMessageList", list));
    }

    private Reply chatroomList(Call call) throws Exception {
        Users.User user = ownerId(call);
        long after = call.groupLong(2);
        JSONArray list = new JSONArray();
        for (Removal removal : removals(user.id)) {
            if (removal.chatroomName != null && removal.id > after) {
                list.put(new JSONObject().put("id", removal.id).put("chatroom_name", removal.chatroomName)
                        .put("time_after", removal.time));
            }
        }
        return Reply.json(new JSONObject().put("status", 1).put("removeChatroomList", list));
    }

    // ---- who asks ------------------------------------------------------------------------------------------

    /** The account of the request, which must be the one the path names (by name). */
    private static Users.User owner(Call call, String name) {
        Users.User user = call.requireUser();
        if (!user.name.equals(name)) {
            throw Reply.fail(403, "not your messages");
        }
        return user;
    }

    /** The account of the request, which must be the one the path names (by id, group 1). */
    private static Users.User ownerId(Call call) {
        Users.User user = call.requireUser();
        if (user.id != call.groupLong(1)) {
            throw Reply.fail(403, "not your messages");
        }
        return user;
    }
}

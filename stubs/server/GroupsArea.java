/*
 * Stand-in for the group side of the app's servers: group chat rooms made by name, their data and members
 * (/letstalk/chatroom…, /AccountSystem/seccom/chatroom_service…), invitations and joining, QR / link tokens, kick,
 * leave and close, admin levels and positions, speakers (creator and admins), title and photo (/BiaFileServer/seccom/chatroom_service…),
 * announcements, broadcast to a tag, bots (recommended businesses' bots, a bot's info, chat key and menu, a bot's
 * message to an account, bots in a room), message survival limit, auto-reply, scheduled messages and abuse reports. Rooms live in memory; StandInServer.roomMembers is kept to each room's members.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class GroupsArea implements StandInServer.Area {

    /** Positions the app reads from a member entry (MemberInfoActivity). */
    public static final int MEMBER = 0, ADMIN = 9, CREATOR = 10;

    /** One member of a room: relation 1 joined, 0 invited and not yet joined. */
    public static final class Member {
        public final long userId;
        public volatile int position;
        public volatile int relation;
        public final String inviter;

        Member(long userId, int position, int relation, String inviter) {
            this.userId = userId;
            this.position = position;
            this.relation = relation;
            this.inviter = inviter;
        }
    }

    /** One group chat room. */
    public static final class Room {
        public final long id;
        public volatile String title;
        public volatile String photoKey = "";
        public volatile String backgroundImg = "";
        /** The room's invite link / QR token: made with the room, replaced on request. */
        public volatile String qrcodeToken = newToken();
        public volatile boolean qrcodeOn = true;
        public volatile long adminLevel;
        public volatile long survivalLimit = -1;
        public volatile long memberMtime = System.currentTimeMillis();
        public final Map<Long, Member> members = new LinkedHashMap<>();
        public final List<String> bots = new CopyOnWriteArrayList<>();
        public final List<JSONObject> announcements = new CopyOnWriteArrayList<>();

        Room(long id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    public final Map<Long, Room> rooms = new ConcurrentHashMap<>();
    /** Business (official) accounts' bots the stand-in recommends: name ("@…") → display name. */
    public final Map<String, String> business = new ConcurrentHashMap<>();
    /** A business bot's menu in its room: name ("@…") → its actions (type, label, and data or uri). */
    public final Map<String, JSONArray> menus = new ConcurrentHashMap<>();
    /** A business bot's account: its id and its chat key (key version 1), given when the bot is first asked for. */
    private final Map<String, Long> botIds = new ConcurrentHashMap<>();
    private final Map<Long, String> botKeys = new ConcurrentHashMap<>();
    private final AtomicLong nextBotId = new AtomicLong(900001);
    /** Abuse reports as sent: "user/type/content/reportType". */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    /** Scheduled messages not sent yet, by task id. */
    public final Map<String, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in schedule");
        t.setDaemon(true);
        return t;
    });
    private final AtomicLong nextRoomId = new AtomicLong(5001);
    private final AtomicLong nextId = new AtomicLong(1);
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.route("POST", "/letstalk/chatroom/(\\d+)/createByName", this::create);
        server.route("GET", "/letstalk/chatroom/data", call -> roomsOf(call.requireUser(),
                call.param("room") == null ? 0 : call.paramLong("room")));
        server.route("POST", "/letstalk/chatroom/multi/member", this::members);
        server.route("*", "/letstalk/chatroom/(\\d+)/(\\d+)/adminlevel", this::adminLevel);
        server.route("PUT", "/letstalk/chatroom/(\\d+)/(\\d+)/position", this::position);
        server.route("PUT", "/letstalk/chatroom/(\\d+)/(\\d+)/messageSurvivalLimit/(-?\\d+)", call -> {
            Room room = adminRoom(call.requireUser(), call.groupLong(2));
            room.survivalLimit = call.groupLong(3);
            changed(room);
            return ok();
        });
        server.route("GET", "/letstalk/chatroom/speaker", call -> {
            // the room's speakers: its creator and admins (highest position first), as account names
            Room room = room(call.paramLong("room"));
            member(room, call.requireUser().id);
            JSONArray speakers = new JSONArray();
            synchronized (room) {
                room.members.values().stream().filter(m -> m.position > MEMBER)
                        .sorted((a, b) -> b.position - a.position)
                        .forEach(m -> speakers.put(server.users.byId(m.userId).name));
            }
            return Reply.json(new JSONObject().put("status", 1).put("speakers", speakers));
        });
        server.route("GET", "/letstalk/chatroom/(\\d+)/(\\d*)", call -> roomsOf(call.requireUser(),
                call.group(2).isEmpty() ? 0 : call.groupLong(2)));
        server.route("POST", "/AccountSystem/seccom/chatroom_service/invite", this::invite);
        server.route("POST", "/AccountSystem/seccom/chatroom_service/get_announcement", this::roomAnnouncements);
        server.route("POST", "/AccountSystem/seccom/chatroom_service/kick", this::kick);
        server.route("POST", "/AccountSystem/seccom/chatroom_service/close", call -> {
            Room room = room(call.paramLong("chatroom_id"));
            if (member(room, call.requireUser().id).position != CREATOR) {
                return status(31, "no permission");
            }
            rooms.remove(room.id);
            server.roomMembers.remove(room.id);
            return ok();
        });
        server.route("POST", "/AccountSystem/seccom/chatroom_service/change_title", call -> {
            Room room = room(call.paramLong("chatroom_id"));
            if (member(room, call.requireUser().id).position == MEMBER && (room.adminLevel & 2) == 0) {
                return status(31, "members may not rename this group");
            }
            room.title = call.param("title");
            changed(room);
            return ok();
        });
        server.route("POST", "/BiaFileServer/seccom/chatroom_service/photo_upload", call -> {
            Room room = room(Long.parseLong(call.header("chatroom")));
            // off the gateway the app names the account in user_name / token headers
            Users.User named = server.users.byName(call.header("user_name"));
            member(room, named != null && named.token.equals(call.header("token")) ? named.id : call.requireUser().id);
            Call.Part part = call.part("upload_file");
            String key = "chatroom_photo/" + room.id + "/" + UUID.randomUUID();
            server.files.put(key, part.bytes);
            room.photoKey = key;
            changed(room);
            return Reply.json(new JSONObject().put("status", 1).put("message", "").put("key", key));
        });
        server.route("POST", "/BiaFileServer/seccom/chatroom_service/photo_delete", call -> {
            Room room = room(Long.parseLong(call.header("chatroom")));
            member(room, call.requireUser().id);
            server.files.remove(room.photoKey);
            room.photoKey = "";
            changed(room);
            return ok();
        });
        server.route("POST", "/letstalk/user/(\\d+)/friend", this::join);
        server.route("*", "/letstalk/qrcode/chatroom(/switch)?", this::qrcode);
        server.route("GET", "/letstalk/qrcode/info", call -> {
            call.requireUser();
            Room room = byToken(call.param("token"));
            if (room == null) {
                return null;
            }
            return Reply.json(new JSONObject().put("status", 1).put("data", new JSONObject().put("type", 1)
                    .put("creator", room.id).put("title", room.title).put("photoKey", room.photoKey)
                    .put("memberCount", joined(room))));
        });
        server.route("POST", "/letstalk/qrcode/action", call -> {
            Users.User user = call.requireUser();
            Room room = byToken(call.param("token"));
            if (room == null) {
                return null;
            }
            synchronized (room) {
                Member member = room.members.get(user.id);
                if (member == null) {
                    room.members.put(user.id, new Member(user.id, MEMBER, 1, ""));
                } else {
                    member.relation = 1;
                }
                changed(room);
            }
            return ok();
        });
        server.route("GET", "/letstalk/recommend/business", call -> {
            call.requireUser();
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> bot : business.entrySet()) {
                list.put(new JSONObject().put("name", bot.getKey()).put("displayName", bot.getValue()).put("photo", ""));
            }
            return Reply.json(new JSONObject().put("status", 1).put("list", list));
        });
        server.route("GET", "/user/([^/]+)/([^/]+)/get_info/?", call -> {
            // a business bot's card (AccountManager.getBotInfo: the bot's name without its "@")
            call.requireUser();
            String displayName = business.get("@" + call.group(2));
            if (displayName == null) {
                return status(51, "no such bot");
            }
            return Reply.json(new JSONObject().put("status", 1).put("displayName", displayName).put("photo", "")
                    .put("accountId", botId("@" + call.group(2))).put("keyVer", 1));
        });
        server.route("GET", "/user/([^/]+)/(\\d+)/get_chat_key/(\\d+)", call -> {
            // the bot's chat key encrypted for the asking account (the public key it sends, Base64 of its PEM form)
            call.requireUser();
            String key = botKeys.get(call.groupLong(2));
            if (key == null || call.groupLong(3) != 1) {
                return status(51, "no such bot key");
            }
            String pem = new String(Base64.getDecoder().decode(call.header("public_key")), StandardCharsets.UTF_8);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            return Reply.json(new JSONObject().put("status", 1).put("keyVer", 1).put("chatKey",
                    Base64.getEncoder().encodeToString(rsa.doFinal(key.getBytes(StandardCharsets.UTF_8)))));
        });
        server.route("GET", "/user/(\\d+)/(\\d+)/menu/?", call -> {
            // a business bot's menu in its room (AccountManager.getBotMenu: the bot's account id); none: an empty list
            call.requireUser();
            for (Map.Entry<String, Long> bot : botIds.entrySet()) {
                if (bot.getValue() == call.groupLong(2)) {
                    return Reply.json(new JSONObject().put("status", 1)
                            .put("actions", menus.getOrDefault(bot.getKey(), new JSONArray())));
                }
            }
            return status(51, "no such bot");
        });
        server.route("POST", "/letstalk/chatroom/(inviteBot|kickBot)", call -> {
            Room room = room(call.paramLong("room_id"));
            member(room, call.requireUser().id);
            String bot = call.param("bot_name");
            if (!business.containsKey("@" + bot)) {
                return status(51, "no such bot");
            }
            if (call.group(1).equals("inviteBot")) {
                room.bots.add(bot);
            } else {
                room.bots.remove(bot);
            }
            changed(room);
            return ok();
        });
        server.route("*", "/message/v2/notification/(\\d+)/autoReply(?:/(\\d+))?", this::autoReply);
        server.route("POST", "/message/v2/information/(\\d+)/broadcast", this::broadcast);
        server.route("POST", "/message/v2/schedule/(\\d+)", this::schedule);
        server.route("DELETE", "/message/v2/schedule/(\\d+)/task/([^/]+)", call -> {
            Users.User user = call.requireUser();
            ScheduledFuture<?> task = tasks.remove(call.group(2));
            if (user.id != call.groupLong(1) || task == null) {
                return status(51, "no such task");
            }
            task.cancel(false);
            return ok();
        });
        server.route("POST", "/letstalk/illegalReport/(\\d+)/(\\d+)/(\\d+)/(\\d+)", call -> {
            call.requireUser();
            boolean known = call.group(2).equals("1") ? rooms.containsKey(call.groupLong(3))
                    : server.users.byId(call.groupLong(3)) != null;
            if (!known) {
                return status(51, "no such room or account");
            }
            reports.add(call.group(1) + "/" + call.group(2) + "/" + call.group(3) + "/" + call.group(4));
            return ok();
        });
    }

    // ---- rooms and members

    private Reply create(Call call) throws Exception {
        JSONObject body = call.json();
        JSONArray names = body.optJSONArray("members");
        List<Users.User> invitees = new ArrayList<>();
        for (int i = 0; names != null && i < names.length(); i++) {
            Users.User invitee = server.users.byName(names.getString(i));
            if (invitee != null) {
                invitees.add(invitee);
            }
        }
        Room room = open(call.requireUser(), body.optString("name", ""), invitees.toArray(new Users.User[0]));
        return Reply.json(new JSONObject().put("status", 1).put("chatroom_id", room.id));
    }

    /** A new room of this creator with these accounts invited. */
    public Room open(Users.User creator, String title, Users.User... invitees) {
        Room room = new Room(nextRoomId.getAndIncrement(), title);
        synchronized (room) {
            room.members.put(creator.id, new Member(creator.id, CREATOR, 1, ""));
            rooms.put(room.id, room);
            invite(room, creator, invitees);
        }
        return room;
    }

    /** The account id of a business bot ("@…"); its chat key (64 hex digits, as the app makes AES keys) is made with it. */
    public long botId(String name) {
        return botIds.computeIfAbsent(name, n -> {
            long id = nextBotId.getAndIncrement();
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            botKeys.put(id, String.format("%064x", new BigInteger(1, key)));
            return id;
        });
    }

    /** A business bot ("@…") sends the account a message of this content (the JSON of the app's message bodies),
     *  encrypted with the bot's chat key (key version 1) as the app reads a bot's message (hash_type 5: AES/CBC, the
     *  IV the MD5 of hash_content_key). Returns the message's global id. */
    public long botSends(String bot, Users.User to, String content) throws Exception {
        String hashContentKey = UUID.randomUUID().toString().replace("-", "");
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(botKeys.get(botId(bot))), "AES"),
                new IvParameterSpec(MessageDigest.getInstance("MD5").digest(hashContentKey.getBytes(StandardCharsets.UTF_8))));
        long now = System.currentTimeMillis();
        JSONObject payload = new JSONObject().put("user_id", bot).put("display_name", business.get(bot)).put("id", now)
                .put("time", now).put("type", 0).put("hash_type", 5).put("hash_id", 1).put("hash_content_key", hashContentKey)
                .put("hash_content", Base64.getEncoder().encodeToString(aes.doFinal(content.getBytes(StandardCharsets.UTF_8))))
                .put("from", 0).put("send_time", now);
        return server.area(MessagesArea.class).sendAsBot(bot, to, 0, payload.toString());
    }

    /** The rooms this account is in (all, or the one asked for) as the app's chatroom data. */
    private Reply roomsOf(Users.User user, long only) throws Exception {
        JSONArray list = new JSONArray();
        for (Room room : rooms.values()) {
            Member member;
            synchronized (room) {
                member = room.members.get(user.id);
            }
            if (member == null || (only != 0 && room.id != only)) {
                continue;
            }
            list.put(new JSONObject().put("chatroomId", room.id).put("title", room.title)
                    .put("photoKey", room.photoKey).put("backgroundImg", room.backgroundImg)
                    .put("memberMtime", room.memberMtime).put("qrcodeToken", room.qrcodeToken)
                    .put("messageSurvivalLimit", room.survivalLimit).put("adminLevel", room.adminLevel)
                    .put("relation", member.relation).put("inviterDisplayname", member.inviter)
                    .put("memberCount", joined(room)));
        }
        return Reply.json(new JSONObject().put("status", 1).put("chatrooms", list));
    }

    private Reply members(Call call) throws Exception {
        Users.User user = call.requireUser();
        JSONArray asked = call.json().optJSONArray("rooms");
        JSONArray list = new JSONArray();
        for (int i = 0; asked != null && i < asked.length(); i++) {
            Room room = rooms.get(asked.getLong(i));
            if (room == null) {
                continue;
            }
            JSONArray members = new JSONArray();
            synchronized (room) {
                if (!room.members.containsKey(user.id)) {
                    continue;
                }
                for (Member member : room.members.values()) {
                    Users.User account = server.users.byId(member.userId);
                    members.put(new JSONObject().put("userName", account.name).put("userId", account.id)
                            .put("position", member.position));
                }
            }
            JSONArray bots = new JSONArray();
            for (String bot : room.bots) {
                bots.put(new JSONObject().put("name", bot).put("position", MEMBER));
            }
            list.put(new JSONObject().put("roomId", room.id).put("members", members).put("bots", bots));
        }
        return Reply.json(new JSONObject().put("status", 1).put("rooms", list));
    }

    private Reply invite(Call call) throws Exception {
        Users.User user = call.requireUser();
        Room room = room(call.paramLong("chatroom_id"));
        member(room, user.id);
        List<Users.User> invitees = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (String name : call.param("invitee").split(",")) {
            Users.User invitee = server.users.byName(name.trim());
            if (invitee == null) {
                failed.add(name);
            } else {
                invitees.add(invitee);
            }
        }
        List<String> invited = invite(room, user, invitees.toArray(new Users.User[0]));
        for (Users.User invitee : invitees) {
            if (!invited.contains(invitee.name)) {
                failed.add(invitee.name);
            }
        }
        return Reply.json(new JSONObject().put("status", 1).put("message", "")
                .put("invitees", String.join(",", invited)).put("failList", String.join(",", failed))
                .put("blockByInvitees", ""));
    }

    /** A member invites these accounts (those not in the room yet): names of the invited; announcement 11. */
    public List<String> invite(Room room, Users.User by, Users.User... invitees) {
        List<String> invited = new ArrayList<>();
        List<String> names = new ArrayList<>();
        synchronized (room) {
            for (Users.User invitee : invitees) {
                if (!room.members.containsKey(invitee.id)) {
                    room.members.put(invitee.id, new Member(invitee.id, MEMBER, 0, nickname(by)));
                    invited.add(invitee.name);
                    names.add(nickname(invitee));
                }
            }
            if (!invited.isEmpty()) {
                announce(room, 11, by, String.join(",", names));
            }
            changed(room);
        }
        return invited;
    }

    /** Kick by an admin, or leave (and reject an invitation) when the invitee is the account itself. */
    private Reply kick(Call call) throws Exception {
        Users.User user = call.requireUser();
        Room room = room(call.paramLong("chatroom_id"));
        List<String> kicked = new ArrayList<>();
        List<String> names = new ArrayList<>();
        synchronized (room) {
            Member self = member(room, user.id);
            for (String name : call.param("invitee").split(",")) {
                Users.User target = server.users.byName(name.trim());
                Member member = target == null ? null : room.members.get(target.id);
                if (member == null) {
                    continue;
                }
                if (target.id != user.id && (self.position == MEMBER || member.position >= self.position)) {
                    return Reply.json(new JSONObject().put("status", 31).put("message", "no permission"));
                }
                room.members.remove(target.id);
                kicked.add(name);
                names.add(nickname(target));
            }
            if (!kicked.isEmpty()) {
                announce(room, 12, user, String.join(",", names));
            }
            changed(room);
        }
        return Reply.json(new JSONObject().put("status", 1).put("message", "")
                .put("invitees", String.join(",", kicked)));
    }

    /** Joining an invited room: addFriend with type 2 and the room id as the target's name. */
    private Reply join(Call call) throws Exception {
        JSONObject body = call.json();
        if (body.optInt("type") != 2) {
            return null;
        }
        Users.User user = call.requireUser();
        JSONArray targets = body.optJSONArray("targets");
        for (int i = 0; targets != null && i < targets.length(); i++) {
            Room room = room(Long.parseLong(targets.getJSONObject(i).getString("userName")));
            synchronized (room) {
                member(room, user.id).relation = 1;
                changed(room);
            }
        }
        return ok();
    }

    private Reply adminLevel(Call call) throws Exception {
        Users.User user = call.requireUser();
        Room room = room(call.groupLong(2));
        if (call.method.equals("GET")) {
            member(room, user.id);
            return Reply.json(new JSONObject().put("status", 1).put("adminLevel", room.adminLevel));
        }
        adminRoom(user, room.id);
        room.adminLevel = call.json().getLong("adminLevel");
        changed(room);
        return ok();
    }

    private Reply position(Call call) throws Exception {
        Room room = adminRoom(call.requireUser(), call.groupLong(2));
        JSONObject body = call.json();
        JSONArray ids = body.optJSONArray("userId");
        if (ids == null) {
            ids = new JSONArray().put(body.getLong("userId"));
        }
        synchronized (room) {
            for (int i = 0; i < ids.length(); i++) {
                Member member = room.members.get(ids.getLong(i));
                if (member == null || member.position == CREATOR) {
                    return status(31, "no permission");
                }
                member.position = body.getInt("position");
            }
            changed(room);
        }
        return ok();
    }

    private Reply qrcode(Call call) throws Exception {
        Users.User user = call.requireUser();
        Room room = room(call.paramLong("room"));
        Member member = member(room, user.id);
        if (call.path.endsWith("/switch")) {
            room.qrcodeOn = call.paramLong("state") == 1;
        } else if (call.method.equals("DELETE")) {
            room.qrcodeToken = "";
        } else if (call.method.equals("POST")) {
            if (member.position == MEMBER && (room.adminLevel & 16) == 0) {
                return status(31, "no permission");
            }
            room.qrcodeToken = newToken();
        }
        return Reply.json(new JSONObject().put("status", 1).put("data", new JSONObject()
                .put("token", room.qrcodeToken).put("state", room.qrcodeOn ? 1 : 0)));
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private Room byToken(String token) {
        for (Room room : rooms.values()) {
            if (token != null && !token.isEmpty() && token.equals(room.qrcodeToken) && room.qrcodeOn) {
                return room;
            }
        }
        return null;
    }

    // ---- broadcast

    /** One payload to each member of a tag (a person's MessageBox or a room's) with that entry's receiver,
     *  delivered by the message area. */
    private Reply broadcast(Call call) throws Exception {
        Users.User user = call.requireUser();
        if (user.id != call.groupLong(1)) {
            return status(31, "not your broadcast");
        }
        JSONObject body = call.json();
        JSONObject payload = new JSONObject(body.getString("payload"));
        int type = payload.optInt("type");
        JSONArray messages = body.optJSONArray("messages");
        int delivered = 0;
        for (int i = 0; messages != null && i < messages.length(); i++) {
            // each entry as the app addressed it: its receiver goes with the payload, as a one-to-one send's does
            JSONObject entry = messages.getJSONObject(i);
            payload.put("receiver", entry.optString("receiver"));
            if (server.area(MessagesArea.class).send(user, entry.optString("topic"), type, payload.toString()) >= 0) {
                delivered++;
            }
        }
        return Reply.json(new JSONObject().put("status", 1).put("message", "").put("delivered", delivered));
    }

    // ---- scheduled messages

    /** A message to send later: the message area delivers it at taskTime as if it were sent then. */
    private Reply schedule(Call call) throws Exception {
        Users.User user = call.requireUser();
        if (user.id != call.groupLong(1)) {
            return status(31, "not your schedule");
        }
        JSONObject body = call.json();
        String topic = body.getString("topic");
        String payload = body.getString("payload");
        int type = body.optInt("type");
        String taskId = UUID.randomUUID().toString();
        long delay = Math.max(0, body.getLong("taskTime") - System.currentTimeMillis());
        tasks.put(taskId, timer.schedule(() -> {
            tasks.remove(taskId);
            server.area(MessagesArea.class).send(user, topic, type, payload);
        }, delay, TimeUnit.MILLISECONDS));
        return Reply.json(new JSONObject().put("status", 1).put("message", "").put("taskId", taskId));
    }

    // ---- auto-reply

    /** An account's auto-replies (title, message, isEnable; at most 10, status 61 beyond): list, add, edit, remove. */
    private Reply autoReply(Call call) throws Exception {
        Users.User user = call.requireUser();
        if (user.id != call.groupLong(1)) {
            return status(31, "not your auto-reply");
        }
        @SuppressWarnings("unchecked")
        List<JSONObject> replies = (List<JSONObject>) user.data.computeIfAbsent("autoReply", k -> new CopyOnWriteArrayList<>());
        if (call.method.equals("GET")) {
            return Reply.json(new JSONObject().put("status", 1).put("replyList", new JSONArray(replies)));
        }
        if (call.method.equals("POST")) {
            if (replies.size() >= 10) {
                return status(61, "limit");
            }
            JSONObject body = call.json();
            replies.add(new JSONObject().put("id", nextId.getAndIncrement()).put("title", body.optString("title"))
                    .put("message", body.optString("message")).put("isEnable", body.optBoolean("isEnable")));
            return ok();
        }
        for (JSONObject reply : replies) {
            if (call.group(2) != null && reply.getLong("id") == call.groupLong(2)) {
                if (call.method.equals("DELETE")) {
                    replies.remove(reply);
                } else {
                    JSONObject body = call.json();
                    reply.put("title", body.optString("title")).put("message", body.optString("message"))
                            .put("isEnable", body.optBoolean("isEnable"));
                }
                return ok();
            }
        }
        return status(51, "no such auto-reply");
    }

    // ---- announcements

    /** A room event all members see in the room (11 invited, 12 removed or left): actor and message as the app
     *  reads them (GroupAnncounceContent). */
    private void announce(Room room, int type, Users.User actor, String message) {
        long now = System.currentTimeMillis();
        room.announcements.add(new JSONObject(Map.of("id", nextId.getAndIncrement(), "type", type,
                "sender", actor.name, "subject", "", "chatRoomId", room.id,
                "content", new JSONObject(Map.of("actor", nickname(actor), "message", message)).toString(),
                "startDate", now, "endDate", now + 365L * 86400000L)));
    }

    /** The room's announcements after the id the app has handled, at most "number" of them; "last" is the newest. */
    private Reply roomAnnouncements(Call call) throws Exception {
        Room room = room(call.paramLong("chatroom_id"));
        member(room, call.requireUser().id);
        long after = call.paramLong("id");
        long number = Math.max(1, call.paramLong("number"));
        JSONArray list = new JSONArray();
        long last = 0;
        for (JSONObject announcement : room.announcements) {
            long id = announcement.getLong("id");
            last = Math.max(last, id);
            if (id > after && list.length() < number) {
                list.put(announcement);
            }
        }
        return Reply.json(new JSONObject().put("status", 1).put("last", last).put("announcements", list));
    }

    // ---- helpers

    /** A room changed: new member modify time, the shared member map the message area fans out by, and a
     *  "chatroom" announcement on the live channel to everyone who is or was in it, so their apps fetch it again. */
    private void changed(Room room) {
        room.memberMtime = Math.max(room.memberMtime + 1, System.currentTimeMillis());
        Set<Long> ids = ConcurrentHashMap.newKeySet();
        ids.addAll(room.members.keySet());
        Set<Long> before = server.roomMembers.put(room.id, ids);
        if (before != null) {
            ids = ConcurrentHashMap.newKeySet();
            ids.addAll(before);
            ids.addAll(room.members.keySet());
        }
        for (long id : ids) {
            LiveChannel.get().announce(id, "chatroom", room.id);
        }
    }

    private Room room(long id) {
        Room room = rooms.get(id);
        if (room == null) {
            throw new Reply.Failure(Reply.status(200, "{\"status\":51,\"message\":\"no such chatroom\"}"));
        }
        return room;
    }

    private static Member member(Room room, long userId) {
        synchronized (room) {
            Member member = room.members.get(userId);
            if (member == null) {
                throw new Reply.Failure(Reply.status(200, "{\"status\":31,\"message\":\"not a member\"}"));
            }
            return member;
        }
    }

    private Room adminRoom(Users.User user, long roomId) {
        Room room = room(roomId);
        if (member(room, user.id).position == MEMBER) {
            throw new Reply.Failure(Reply.status(200, "{\"status\":31,\"message\":31}"));
        }
        return room;
    }

    private static int joined(Room room) {
        synchronized (room) {
            return (int) room.members.values().stream().filter(m -> m.relation == 1).count();
        }
    }

    private static String nickname(Users.User user) {
        return user.nickname == null || user.nickname.isEmpty() ? user.name : user.nickname;
    }

    private static Reply ok() throws Exception {
        return Reply.json(new JSONObject().put("status", 1).put("message", ""));
    }

    private static Reply status(int status, String message) throws Exception {
        return Reply.json(new JSONObject().put("status", status).put("message", message));
    }
}

/*
 * Part of the stand-in for the app's own servers (see StandInServer): room notes ("posts") under
 * /message/v2/note/{user}/...: create (multipart: the encrypted payload, class, expire time, the zipped files with
 * Base64 names, receivers), a room's note list, one note with its replies, likes and their list, replies, edits of
 * the payload, added and deleted files, deletion (by the creator or a room admin), and the social lists; the files
 * are served from the note file domain the start points S3_PERSISTENCE_NOTE_DOMAIN at: /note/{creatorId}/{objectId}
 * (bytes in StandInServer.files). A note belongs to a chat room; members of the room read it (one-to-one rooms are
 * "smallId-bigId", group rooms' members come from StandInServer.roomMembers). Every reply is computed from what was
 * stored.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class PostsArea implements StandInServer.Area {

    /** Status the app's post screens read as "post not found". */
    static final int NOT_FOUND = 800;
    static final int NO_PERMISSION = 31;

    public static final class Note {
        public final long id;
        public final String roomId;
        public final long creatorId;
        public final String creatorName;
        public volatile String payload;
        public final int noteClass;
        public final long createTime;
        public volatile long modifyTime;
        public final long expireTime;
        public final List<JSONObject> files = new CopyOnWriteArrayList<>();
        public final List<JSONObject> replies = new CopyOnWriteArrayList<>();
        /** account id → like time */
        public final Map<Long, Long> likes = new ConcurrentHashMap<>();
        public final String receivers;
        public final String groupReceivers;

        Note(long id, String roomId, Users.User creator, String payload, int noteClass, long time, long expireTime,
             String receivers, String groupReceivers) {
            this.id = id;
            this.roomId = roomId;
            this.creatorId = creator.id;
            this.creatorName = creator.name;
            this.payload = payload;
            this.noteClass = noteClass;
            this.createTime = time;
            this.modifyTime = time;
            this.expireTime = expireTime;
            this.receivers = receivers;
            this.groupReceivers = groupReceivers;
        }
    }

    private StandInServer server;
    private final AtomicLong ids = new AtomicLong(1);
    public final Map<Long, Note> notes = new ConcurrentHashMap<>();
    /** Room admins (account ids) by room id, for deletion by an admin. */
    public final Map<String, Set<Long>> admins = new ConcurrentHashMap<>();

    @Override
    public void register(StandInServer server) {
        this.server = server;
        String base = "/message/v2/note/(\\d+)";
        server.route("POST", base + "/b64/([^/]+)", this::create);
        server.route("GET", base + "/([^/]+)/notelist/(\\d)(?:/(-?\\d+))?", this::list);
        server.route("GET", base + "/(\\d+)", this::get);
        server.route("PUT", base + "/(\\d+)", this::update);
        server.route("POST", base + "/file/b64/(\\d+)", this::addFiles);
        server.route("PUT", base + "/deletefiles", this::deleteFiles);
        server.route("DELETE", base + "/note/(\\d+)", call -> delete(call, null));
        server.route("DELETE", base + "/note/admin/([^/]+)/(\\d+)", call -> delete(call, call.group(2)));
        server.route("POST", base + "/like/(\\d+)/(\\d+)", call -> like(call, true));
        server.route("DELETE", base + "/like/(\\d+)", call -> like(call, false));
        server.route("GET", base + "/like/(\\d+)/(\\d*)", this::likes);
        server.route("POST", base + "/reply/(\\d+)", this::reply);
        server.route("DELETE", base + "/reply/(\\d+)", this::deleteReply);
        server.route("GET", base + "/reply/(\\d+)/(-?\\d*)", this::replies);
        server.route("GET", base + "/social/(-?\\d+)", call -> social(call, false));
        server.route("GET", base + "/social/user/(\\d+)/(-?\\d+)", call -> social(call, true));
        server.route("GET", "/note/(\\d+)/([^/]+)", this::file);
    }

    private Users.User user(Call call) {
        Users.User user = call.requireUser();
        if (user.id != call.groupLong(1)) {
            throw Reply.fail(401, "not this account");
        }
        return user;
    }

    private boolean inRoom(String roomId, long userId) {
        return server.area(KanbanArea.class).inRoom(roomId, userId);
    }

    private Note note(Call call, long noteId) {
        Note note = notes.get(noteId);
        if (note == null) {
            throw new Reply.Failure(status(NOT_FOUND));
        }
        if (!inRoom(note.roomId, call.user().id)) {
            throw new Reply.Failure(status(NO_PERMISSION));
        }
        return note;
    }

    private static Reply status(int status) {
        return Reply.status(200, "{\"status\":" + status + "}");
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** The note_file parts: each stored under a new object id, its name as the app Base64-encoded it decoded. */
    private List<JSONObject> takeFiles(Call call, long noteId, Users.User user) throws Exception {
        List<JSONObject> files = new ArrayList<>();
        for (Call.Part part : call.parts()) {
            if (part.name == null || !part.name.startsWith("note_file") || part.fileName == null) {
                continue;
            }
            String objectId = UUID.randomUUID().toString();
            server.files.put("note/" + user.id + "/" + objectId, part.bytes);
            String name;
            try {
                name = new String(Base64.getMimeDecoder().decode(part.fileName), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException notBase64) {
                name = part.fileName;
            }
            files.add(new JSONObject().put("noteId", noteId).put("objectId", objectId).put("creatorId", user.id)
                    .put("filename", name).put("size", part.bytes.length).put("createTime", now()));
        }
        return files;
    }

    private Reply create(Call call) throws Exception {
        Users.User user = user(call);
        String roomId = call.group(2);
        if (!inRoom(roomId, user.id)) {
            return status(NO_PERMISSION);
        }
        JSONObject body = call.json();
        String payload = body.optString("payload", "");
        if (payload.isEmpty()) {
            return status(2);
        }
        long id = ids.getAndIncrement();
        long keep = Long.parseLong(body.optString("expire_time", "0"));   // how long the note is kept, 0 for ever
        long made = now();
        Note note = new Note(id, roomId, user, payload, Integer.parseInt(body.optString("class", "0")), made,
                keep > 0 ? made + keep : 0, body.optString("receivers", "[]"),
                body.optString("group_receivers", "[]"));
        note.files.addAll(takeFiles(call, id, user));
        notes.put(id, note);
        return Reply.json(new JSONObject().put("status", 1).put("noteId", id).put("files", new JSONArray(note.files)));
    }

    private JSONObject json(Note note, long userId) throws Exception {
        return new JSONObject().put("noteId", note.id).put("roomId", note.roomId).put("creatorId", note.creatorId)
                .put("creatorName", note.creatorName).put("payload", note.payload).put("class", note.noteClass)
                .put("createTime", note.createTime).put("modifyTime", note.modifyTime).put("expireTime", note.expireTime)
                .put("likeCount", note.likes.size()).put("isLiked", note.likes.containsKey(userId))
                .put("replyCount", note.replies.size()).put("files", new JSONArray(note.files))
                .put("receivers", new JSONArray(note.receivers)).put("groupReceivers", new JSONArray(note.groupReceivers));
    }

    private boolean live(Note note) {
        return note.expireTime <= 0 || note.expireTime > now();
    }

    /** A room's notes, newest first, 20 a page, before the given note id when one is given. */
    private Reply list(Call call) throws Exception {
        Users.User user = user(call);
        String roomId = call.group(2);
        if (!inRoom(roomId, user.id)) {
            return status(NO_PERMISSION);
        }
        String before = call.groups.get(3);
        long beforeId = before == null || before.startsWith("-") ? Long.MAX_VALUE : Long.parseLong(before);
        JSONArray data = new JSONArray();
        notes.values().stream().filter(n -> n.roomId.equals(roomId) && n.id < beforeId && live(n))
                .sorted((a, b) -> Long.compare(b.id, a.id)).limit(20).forEach(n -> {
                    try {
                        data.put(json(n, user.id));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
        return Reply.json(new JSONObject().put("status", 1).put("servertime", now()).put("notes", data));
    }

    private Reply get(Call call) throws Exception {
        Users.User user = user(call);
        Note note = note(call, call.groupLong(2));
        JSONObject json = json(note, user.id);
        json.put("replies", new JSONArray(note.replies));
        return Reply.json(new JSONObject().put("status", 1).put("servertime", now()).put("note", json));
    }

    private Note own(Call call, long noteId) {
        Note note = note(call, noteId);
        if (note.creatorId != call.user().id) {
            throw new Reply.Failure(status(NO_PERMISSION));
        }
        return note;
    }

    private Reply update(Call call) throws Exception {
        user(call);
        Note note = own(call, call.groupLong(2));
        String payload = call.json().optString("payload", "");
        if (payload.isEmpty()) {
            return status(2);
        }
        note.payload = payload;
        note.modifyTime = now();
        return status(1);
    }

    private Reply addFiles(Call call) throws Exception {
        Users.User user = user(call);
        Note note = own(call, call.groupLong(2));
        List<JSONObject> files = takeFiles(call, note.id, user);
        note.files.addAll(files);
        note.modifyTime = now();
        return Reply.json(new JSONObject().put("status", 1).put("noteId", note.id).put("files", new JSONArray(files)));
    }

    private Reply deleteFiles(Call call) throws Exception {
        Users.User user = user(call);
        JSONArray gone = call.json().optJSONArray("object_id");
        for (int i = 0; gone != null && i < gone.length(); i++) {
            String objectId = gone.getString(i);
            for (Note note : notes.values()) {
                for (JSONObject file : note.files) {
                    if (file.optString("objectId").equals(objectId)) {
                        if (note.creatorId != user.id) {
                            return status(NO_PERMISSION);
                        }
                        note.files.remove(file);
                        note.modifyTime = now();
                        server.files.remove("note/" + note.creatorId + "/" + objectId);
                    }
                }
            }
        }
        return status(1);
    }

    /** Deletes a note: its creator, or an admin of its room (the admin path names the room). */
    private Reply delete(Call call, String adminRoom) throws Exception {
        Users.User user = user(call);
        Note note = note(call, call.groupLong(adminRoom == null ? 2 : 3));
        boolean admin = adminRoom != null && adminRoom.equals(note.roomId)
                && admins.getOrDefault(adminRoom, Set.of()).contains(user.id);
        if (note.creatorId != user.id && !admin) {
            return status(NO_PERMISSION);
        }
        notes.remove(note.id);
        for (JSONObject file : note.files) {
            server.files.remove("note/" + note.creatorId + "/" + file.optString("objectId"));
        }
        return status(1);
    }

    private Reply like(Call call, boolean like) throws Exception {
        Users.User user = user(call);
        Note note = note(call, call.groupLong(2));
        if (like) {
            note.likes.put(user.id, now());
        } else {
            note.likes.remove(user.id);
        }
        return status(1);
    }

    /** Who liked a note, the latest first (after the given time when one is given). */
    private Reply likes(Call call) throws Exception {
        user(call);
        Note note = note(call, call.groupLong(2));
        String after = call.group(3);
        long since = after.isEmpty() ? 0 : Long.parseLong(after);
        JSONArray likes = new JSONArray();
        note.likes.entrySet().stream().filter(e -> e.getValue() > since)
                .sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).forEach(e -> {
                    Users.User liker = server.users.byId(e.getKey());
                    try {
                        likes.put(new JSONObject().put("userId", e.getKey()).put("userName", liker == null ? "" : liker.name)
                                .put("createTime", e.getValue()));
                    } catch (Exception x) {
                        throw new IllegalStateException(x);
                    }
                });
        return Reply.json(new JSONObject().put("status", 1).put("servertime", now()).put("likes", likes));
    }

    private Reply reply(Call call) throws Exception {
        Users.User user = user(call);
        Note note = note(call, call.groupLong(2));
        String payload = call.json().optString("payload", "");
        List<JSONObject> files = takeFiles(call, note.id, user);
        if (payload.isEmpty() && files.isEmpty()) {
            return status(2);
        }
        JSONObject reply = new JSONObject().put("replyId", ids.getAndIncrement()).put("noteId", note.id)
                .put("creatorId", user.id).put("creatorName", user.name).put("payload", payload)
                .put("objectId", files.isEmpty() ? "" : files.get(0).getString("objectId")).put("createTime", now());
        note.replies.add(reply);
        return status(1);
    }

    private Reply deleteReply(Call call) throws Exception {
        Users.User user = user(call);
        long replyId = call.groupLong(2);
        for (Note note : notes.values()) {
            for (JSONObject reply : note.replies) {
                if (reply.optLong("replyId") == replyId && inRoom(note.roomId, user.id)) {
                    if (reply.optLong("creatorId") != user.id && note.creatorId != user.id) {
                        return status(NO_PERMISSION);
                    }
                    note.replies.remove(reply);
                    return status(1);
                }
            }
        }
        return status(NOT_FOUND);
    }

    /** A note's replies after the given reply id (-1 or none: from the first). */
    private Reply replies(Call call) throws Exception {
        user(call);
        Note note = note(call, call.groupLong(2));
        String after = call.group(3);
        long afterId = after.isEmpty() ? -1 : Long.parseLong(after);
        JSONArray replies = new JSONArray();
        for (JSONObject reply : note.replies) {
            if (reply.optLong("replyId") > afterId) {
                replies.put(reply);
            }
        }
        return Reply.json(new JSONObject().put("status", 1).put("servertime", now()).put("replies", replies));
    }

    /** The social feed: notes in every room the account is in (or one account's notes), newest first, 20 a page
     *  before the given note id (none, -1, for the first page). */
    private Reply social(Call call, boolean ofOneAccount) throws Exception {
        Users.User user = user(call);
        long before = call.groupLong(ofOneAccount ? 3 : 2);
        long target = ofOneAccount ? call.groupLong(2) : 0;
        JSONArray data = new JSONArray();
        notes.values().stream().filter(n -> inRoom(n.roomId, user.id) && live(n) && (target == 0 || n.creatorId == target)
                        && (before <= 0 || n.id < before))
                .sorted((a, b) -> Long.compare(b.id, a.id)).limit(20).forEach(n -> {
                    try {
                        data.put(json(n, user.id));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
        return Reply.json(new JSONObject().put("status", 1).put("servertime", now()).put("notes", data));
    }

    private Reply file(Call call) {
        byte[] bytes = server.files.get("note/" + call.group(1) + "/" + call.group(2));
        if (bytes == null) {
            throw Reply.fail(404, "no such file");
        }
        return Reply.bytes(bytes, "application/octet-stream");
    }
}

/*
 * Part of the stand-in for the app's own servers (see StandInServer): the Keep (safe box) cloud under
 * /user_service/v2/<id>/…: each account's keep entries (text, or a file stored in StandInServer.files under its
 * object id), the backup key (encrypted key, password hash, hash id) that turns the backup on, and copies between
 * chat files and the keep. Deletions and a backup turned off are listed as entries of type 70 / 73, as the app's
 * list reader expects.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class KeepArea implements StandInServer.Area {

    /** One account's keep. */
    public static final class Keep {
        public final List<JSONObject> entries = new ArrayList<>();
        public String encryptedKey = "";
        public String passwordHash = "";
        public long hashId;
        public long lastCreateTime;
        long nextKeepId = 1;
    }

    /** Keep capacity in gigabytes, as the app shows it. */
    static final long CAPACITY_GB = 1;
    private static final String PREFIX = "/user_service/v2/(\\d+)/";
    private Map<String, byte[]> files;

    public static Keep keepOf(Users.User user) {
        return (Keep) user.data.computeIfAbsent("keep", k -> new Keep());
    }

    @Override
    public void register(StandInServer server) {
        files = server.files;
        server.route("POST", PREFIX + "keep", this::upload);
        server.route("GET", PREFIX + "fileExpire/(.+)", call -> status(files.containsKey(call.group(2)) ? 1 : 0));
        server.route("PUT", PREFIX + "file2keep/(.+)", this::file2keep);
        server.route("PUT", PREFIX + "keep2file/(.+)", this::keep2file);
        server.route("GET", PREFIX + "keeplist(?:/(\\d+))?", this::list);
        server.route("GET", PREFIX + "keep/(.+)", call -> {
            byte[] bytes = files.get(owned(call).getString("object_id"));
            return Reply.bytes(bytes, "application/octet-stream");
        });
        server.route("DELETE", PREFIX + "keep/(.+)", call -> {
            JSONObject entry = owned(call);
            Keep keep = keep(call);
            synchronized (keep) {
                keep.entries.remove(entry);
                files.remove(entry.getString("object_id"));
                add(keep, call, new JSONObject().put("type", 70).put("object_id", entry.getString("object_id")));
            }
            return status(1);
        });
        server.route("DELETE", PREFIX + "allkeep", call -> {
            Keep keep = keep(call);
            synchronized (keep) {
                for (JSONObject entry : keep.entries) {
                    files.remove(entry.optString("object_id"));
                }
                keep.entries.clear();
            }
            return status(1);
        });
        server.route("GET", PREFIX + "keepsize", call -> {
            long used = 0;
            for (JSONObject entry : keep(call).entries) {
                byte[] bytes = files.get(entry.optString("object_id"));
                used += bytes == null ? entry.optString("msg").length() : bytes.length;
            }
            return Reply.json(new JSONObject().put("status", 1).put("capacity", CAPACITY_GB).put("used", used));
        });
        server.route("POST", PREFIX + "keepbackup", call -> {
            Keep keep = keep(call);
            JSONObject body = call.json();
            keep.encryptedKey = body.getString("encrypted_key");
            keep.passwordHash = body.getString("password_hash");
            keep.hashId = body.getLong("hash_id");
            keep.lastCreateTime = Math.max(keep.lastCreateTime, body.optLong("last_create_time"));
            return status(1);
        });
        server.route("DELETE", PREFIX + "keepbackup", call -> {
            Keep keep = keep(call);
            synchronized (keep) {
                keep.encryptedKey = "";
                keep.passwordHash = "";
                keep.hashId = 0;
                add(keep, call, new JSONObject().put("type", 73).put("server_time", System.currentTimeMillis()));
            }
            return status(1);
        });
        server.route("GET", PREFIX + "keepbackup", call -> {
            Keep keep = keep(call);
            return Reply.json(new JSONObject().put("status", 1).put("encrypted_key", keep.encryptedKey)
                    .put("password_hash", keep.passwordHash).put("hash_id", keep.hashId)
                    .put("last_create_time", keep.lastCreateTime));
        });
        server.route("PUT", PREFIX + "keepbackup/0", call -> {
            Keep keep = keep(call);
            JSONObject body = call.json();
            if (keep.hashId == 0 || !keep.passwordHash.equals(body.getString("old_password_hash"))) {
                return Reply.json(new JSONObject().put("status", 0).put("message", "wrong password"));
            }
            keep.encryptedKey = body.getString("encrypted_key");
            keep.passwordHash = body.getString("new_password_hash");
            keep.hashId = body.getLong("hash_id");
            return status(1);
        });
    }

    private static Reply status(int status) throws Exception {
        return Reply.json(new JSONObject().put("status", status));
    }

    private static Keep keep(Call call) {
        Users.User user = call.requireUser();
        if (user.id != call.groupLong(1)) {
            throw Reply.fail(403, "not your keep");
        }
        return keepOf(user);
    }

    /** The caller's entry whose object id is path group 2; 404 when there is none. */
    private static JSONObject owned(Call call) throws Exception {
        Keep keep = keep(call);
        synchronized (keep) {
            for (JSONObject entry : keep.entries) {
                if (call.group(2).equals(entry.optString("object_id")) && entry.optInt("type") != 70) {
                    return entry;
                }
            }
        }
        throw Reply.fail(404, "no such keep object");
    }

    /** Adds an entry with the next keep id and the creation time. */
    private static JSONObject add(Keep keep, Call call, JSONObject entry) throws Exception {
        long now = System.currentTimeMillis();
        long keepId = keep.nextKeepId++;
        entry.put("keep_id", keepId).put("user_id", call.requireUser().id).put("create_time", now);
        if (!entry.has("object_id")) {
            entry.put("object_id", "keep-" + call.requireUser().id + "-" + keepId);
        }
        keep.entries.add(entry);
        keep.lastCreateTime = now;
        return entry;
    }

    /** A new entry from the fields the app sends with an upload or a copy; status 31 when the backup is off or the
     *  entry was made with another key than the server's. */
    private Reply store(Call call, byte[] bytes) throws Exception {
        Keep keep = keep(call);
        JSONObject body = call.json();
        synchronized (keep) {
            if (keep.hashId == 0 || keep.hashId != Long.parseLong(body.optString("hash_id", "0"))) {
                return Reply.json(new JSONObject().put("status", 31).put("message", "keep key changed"));
            }
            JSONObject entry = new JSONObject();
            for (String field : new String[]{"type", "msg", "global_id", "is_group", "chatroom_id", "server_time",
                    "time_ms", "sender"}) {
                entry.put(field, body.optString(field));
            }
            entry.put("sender_id", call.requireUser().id);
            add(keep, call, entry);
            if (bytes != null) {
                files.put(entry.getString("object_id"), bytes);
            }
            return Reply.json(new JSONObject().put("status", 1).put("keep", entry));
        }
    }

    private Reply upload(Call call) throws Exception {
        Call.Part file = call.part("keep_file");
        return store(call, file == null ? null : file.bytes);
    }

    private Reply file2keep(Call call) throws Exception {
        byte[] bytes = files.get(call.group(2));
        if (bytes == null) {
            return Reply.json(new JSONObject().put("status", 0).put("message", "file expired"));
        }
        return store(call, bytes);
    }

    private Reply keep2file(Call call) throws Exception {
        JSONObject entry = owned(call);
        String fileKey = "file-" + entry.getString("object_id") + "-" + System.nanoTime();
        files.put(fileKey, files.getOrDefault(entry.getString("object_id"), new byte[0]));
        JSONObject reply = new JSONObject().put("status", 1).put("object_id", fileKey);
        Call.Part attach = call.part("attach_file");
        if (attach != null) {
            files.put(fileKey + "-attach", attach.bytes);
            reply.put("attach_object_id", fileKey + "-attach");
        }
        return Reply.json(reply);
    }

    private Reply list(Call call) throws Exception {
        Keep keep = keep(call);
        long after = call.groups.size() > 1 && call.groups.get(1) != null ? call.groupLong(2) : 0;
        JSONArray page = new JSONArray();
        long used = 0;
        synchronized (keep) {
            for (JSONObject entry : keep.entries) {
                byte[] bytes = files.get(entry.optString("object_id"));
                used += bytes == null ? 0 : bytes.length;
                if (entry.getLong("keep_id") > after && page.length() < 50) {
                    page.put(entry);
                }
            }
        }
        return Reply.json(new JSONObject().put("status", 1).put("hash_id", keep.hashId).put("usingSize", used)
                .put("keep", page));
    }
}

/*
 * Stand-in for the push side of the app's servers: push-token registration (/letstalk/user/{id}/publish/token,
 * /letstalk/secondary/device/publish/token, /AccountSystem/seccom/user_service/update_reg_id), the per-account
 * remote-control queue (/letstalk/remoteControl/personal), log and feedback upload (log_upload, comment_upload,
 * /message/log/, message_notify) and the speed-test targets (/user_service/v4/file/test, FILE test.txt).
 * Push delivery itself is Firebase's and not rebuilt: the host hands FcmMessagingService what this area records
 * as sent (pushes()).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class PushArea implements StandInServer.Area {

    /** One remote control queued for an account: what RemoteControls/RemoteControl parse. */
    private static final AtomicLong controlIds = new AtomicLong(100);
    private static final AtomicLong pushIds = new AtomicLong(1);
    /** Uploaded logs and feedback, in order: [kind, account name, text]. */
    public final List<String[]> uploads = new CopyOnWriteArrayList<>();
    /** Uploaded log archives by file name. */
    public final Map<String, byte[]> logArchives = new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    public void register(StandInServer server) {
        server.route("PUT", "/letstalk/user/(\\d+)/publish/token", call -> {
            Users.User user = call.requireUser();
            if (user.id != call.groupLong(1)) {
                throw Reply.fail(403, "not this account");
            }
            return storeTokens(user, call.json());
        });
        server.route("PUT", "/letstalk/secondary/device/publish/token", call -> storeTokens(call.requireUser(), call.json()));
        server.route("POST", "/AccountSystem/seccom/user_service/update_reg_id", call -> {
            Users.User user = call.requireUser();
            tokens(user).put("fcmToken", call.param("fcm_token", "reg_id"));
            return Reply.json(new JSONObject().put("status", 1));
        });
        server.route("GET", "/letstalk/remoteControl/personal", call -> {
            Users.User user = call.requireUser();
            long after = Long.parseLong(call.param("id"));
            JSONArray list = new JSONArray();
            long last = 0;
            for (JSONObject control : controls(user)) {
                last = control.getLong("id");
                if (after != -1 && last > after && list.length() < 50) {
                    list.put(control);
                }
            }
            return Reply.json(new JSONObject().put("status", 1).put("lastId", last).put("remoteControls", list));
        });
        server.route("GET", "/user_service/v4/file/test", call -> Reply.json(new JSONObject().put("status", 1)));
        // the file the speed test downloads from the file server (served from the stored files)
        server.files.put("test.txt", ("speed test file of " + server.url()).getBytes(StandardCharsets.UTF_8));
        // a file domain's speed test asks at the domain's root (MainActivity.s3SpeedTest cuts its "file/")
        server.route("GET", "/test.txt", call -> Reply.bytes(server.files.get("test.txt"), "text/plain"));
        server.route("POST", "/BiaFileServer/seccom/user_service/log_upload", call -> {
            // the app sends the log archive without an account; its (base64) file name carries the account
            Call.Part archive = call.part("upload_file");
            if (archive == null || archive.bytes.length == 0) {
                throw Reply.fail(400, "no log file");
            }
            String name = new String(java.util.Base64.getMimeDecoder().decode(archive.fileName), StandardCharsets.UTF_8);
            logArchives.put(name, archive.bytes);
            uploads.add(new String[]{"log_upload", name, String.valueOf(archive.bytes.length)});
            return Reply.json(new JSONObject().put("status", 1).put("key", name));
        });
        server.route("POST", "/BiaFileServer/seccom/user_service/comment_upload", call -> {
            // off the gateway the app names the account in user_name / token headers
            Users.User named = server.users.byName(call.header("user_name"));
            Users.User user = named != null && named.token.equals(call.header("token")) ? named : call.requireUser();
            Call.Part comment = call.part("comment");
            if (comment == null || comment.text().trim().isEmpty()) {
                throw Reply.fail(400, "no comment");
            }
            long files = call.parts().stream().filter(part -> part.name.startsWith("upload_file")).count();
            uploads.add(new String[]{"comment_upload", user.name, comment.text(), String.valueOf(files)});
            return Reply.json(new JSONObject().put("status", 1).put("key", "comment-" + uploads.size()));
        });
        server.route("POST", "/message/log/?", call -> {
            Users.User user = call.user();
            uploads.add(new String[]{"message_log", user == null ? "" : user.name, call.text()});
            return Reply.json(new JSONObject().put("status", 1));
        });
        server.route("POST", "/BiaPushServer/seccom/user_service/message_notify", call -> {
            Users.User sender = server.users.byName(call.param("sender"));
            if (sender == null || !sender.token.equals(call.param("token"))) {
                throw Reply.fail(401, "unauthorized");
            }
            Users.User receiver = server.users.byName(call.param("receiver"));
            if (receiver == null) {
                throw Reply.fail(404, "no such account");
            }
            push(receiver, new JSONObject().put("type", Integer.parseInt(call.param("type"))));
            return Reply.json(new JSONObject().put("status", 1));
        });
    }

    private Reply storeTokens(Users.User user, JSONObject body) throws Exception {
        Map<String, String> tokens = tokens(user);
        for (String key : body.keySet()) {
            tokens.put(key, String.valueOf(body.get(key)));
        }
        return Reply.json(new JSONObject().put("status", 1));
    }

    /** The push ids the account's device registered (fcmToken, jpushId …). */
    @SuppressWarnings("unchecked")
    public Map<String, String> tokens(Users.User user) {
        return (Map<String, String>) user.data.computeIfAbsent("push.tokens", k -> new java.util.concurrent.ConcurrentHashMap<String, String>());
    }

    @SuppressWarnings("unchecked")
    private List<JSONObject> controls(Users.User user) {
        return (List<JSONObject>) user.data.computeIfAbsent("push.controls", k -> new CopyOnWriteArrayList<JSONObject>());
    }

    /** Queues a remote control for the account (what the servers do when another party changes its groups,
     *  contacts or calls) and sends it a type 3 push. */
    public JSONObject control(Users.User user, int type, String sender, long chatroomId, JSONObject content) throws Exception {
        JSONObject control = new JSONObject().put("id", controlIds.incrementAndGet()).put("type", type)
                .put("sender", sender).put("content", content == null ? "" : content.toString())
                .put("startDate", System.currentTimeMillis()).put("chatroomID", chatroomId);
        controls(user).add(control);
        push(user, new JSONObject().put("type", 3));
        return control;
    }

    /** Records a push for the account's registered FCM token: the "fcmData" text Firebase would carry. */
    public void push(Users.User user, JSONObject data) throws Exception {
        String token = tokens(user).get("fcmToken");
        if (token == null || token.isEmpty() || "0".equals(token)) {
            return;
        }
        data.put("id", "p" + pushIds.incrementAndGet());
        pushes(user).add(new JSONObject().put("data", data.toString()).toString());
    }

    /** The pushes sent to the account's device so far (each an "fcmData" text), oldest first. */
    @SuppressWarnings("unchecked")
    public List<String> pushes(Users.User user) {
        return (List<String>) user.data.computeIfAbsent("push.sent", k -> new CopyOnWriteArrayList<String>());
    }
}

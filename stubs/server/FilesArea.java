/*
 * Part of the stand-in for the app's own servers (see StandInServer): the chat file service. It stands in for the
 * upload of chat files (POST /user_service/v3/file/%d, multipart part "upload_file": the bytes are stored in
 * StandInServer.files under a new key, which the reply names), their download on SERVER_FILE_S3 (GET /file/<key>:
 * the same bytes back), their download on the legacy S3 host SERVER_S3 (GET /<doc>/<key>, doc one of the app's
 * folders letstalk_file, announce_attach, user_photo, chatroom_photo or its _poc twin: the file stored under key)
 * and the forward of stored files to another chat (POST /user_service/v2/FileForward/<name>: keys that are not
 * stored come back in failList). A test may break a transfer off: cutNextUpload drops the next
 * upload's connection without an answer (once); a key added to cutDownloads has its next download cut after half
 * the file (once per key: other downloads, e.g. the app's speed test's /file/test.txt, go through whole).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FilesArea implements StandInServer.Area {

    private StandInServer server;
    /** One-shot breaks a test sets: the next upload / the next download of a key added here is cut off (see
     *  Reply.cut). */
    public final AtomicBoolean cutNextUpload = new AtomicBoolean();
    public final Set<String> cutDownloads = ConcurrentHashMap.newKeySet();

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.route("POST", "/user_service/v3/file/(\\d+)", this::upload);
        server.route("GET", "/file/(.+)", this::download);
        server.route("POST", "/user_service/v2/FileForward/([^/]+)", this::forward);
        server.route("GET", "/(?:letstalk_file|announce_attach|user_photo|chatroom_photo)(?:_poc)?/(.+)", this::legacyDownload);
    }

    private Reply upload(Call call) throws Exception {
        Users.User user = call.requireUser();
        Call.Part file = call.part("upload_file");
        if (cutNextUpload.getAndSet(false)) {
            return Reply.cut(new byte[0], 0);
        }
        if (user.id != call.groupLong(1) || file == null) {
            return Reply.json(new JSONObject().put("status", 0).put("message", "no file"));
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        server.files.put(key, file.bytes);
        return Reply.json(new JSONObject().put("status", 1).put("key", key));
    }

    private Reply download(Call call) {
        byte[] bytes = server.files.get(call.group(1));
        if (bytes == null) {
            throw Reply.fail(404, "no such file");
        }
        if (cutDownloads.remove(call.group(1))) {
            return Reply.cut(bytes, bytes.length / 2);
        }
        return Reply.bytes(bytes, "application/octet-stream");
    }

    private Reply legacyDownload(Call call) {
        byte[] bytes = server.files.get(call.group(1));
        if (bytes == null) {
            throw Reply.fail(404, "no such file");
        }
        return Reply.bytes(bytes, "application/octet-stream");
    }

    private Reply forward(Call call) throws Exception {
        Users.User user = call.requireUser();
        if (!user.name.equals(call.group(1))) {
            throw Reply.fail(403, "not your files");
        }
        JSONArray keys = call.json().optJSONArray("files");
        JSONArray failList = new JSONArray();
        for (int i = 0; keys != null && i < keys.length(); i++) {
            if (!server.files.containsKey(keys.getString(i))) {
                failList.put(keys.getString(i));
            }
        }
        return Reply.json(new JSONObject().put("status", 1).put("failList", failList));
    }
}

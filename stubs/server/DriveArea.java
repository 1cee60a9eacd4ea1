/*
 * Stand-in for Google Drive (the REST API v3 that the chat backup's DriveServiceHelper calls through the Drive client
 * library; the app reaches it by ServerConstant.DRIVE_ROOT_URL, which the start points at this server). It holds
 * each Google account's files in memory, in the space they were made in ("appDataFolder" when the metadata names it
 * as parent, else "drive"): files.create as the client library sends it (a resumable upload: POST
 * /upload/drive/v3/files?uploadType=resumable with the metadata, then PUT of the bytes to the session address this
 * area hands back), files.list (spaces, q of name / mimeType / trashed clauses joined by "and", orderBy
 * modifiedTime, fields), files.get with alt=media (the bytes) and files.delete. Calls carry the OAuth access token
 * that accessToken() issued for an account and its scopes (the host's sign-in hands it to the app's credential);
 * the app-data space needs the drive.appdata (or drive) scope.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveArea implements StandInServer.Area {

    public static final String APP_DATA = "appDataFolder";

    /** A file of one account. */
    public static final class DriveFile {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        public final String name;
        public final String mimeType;
        public final String space;
        public final byte[] bytes;
        public final long modifiedTime = System.currentTimeMillis();

        DriveFile(String name, String mimeType, String space, byte[] bytes) {
            this.name = name;
            this.mimeType = mimeType;
            this.space = space;
            this.bytes = bytes;
        }
    }

    private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s*(=|!=)\\s*('((?:[^'\\\\]|\\\\.)*)'|true|false)\\s*");

    private StandInServer server;
    /** Access token → { account email, its scopes }. */
    private final Map<String, String[]> grants = new ConcurrentHashMap<>();
    /** Account email → its files. */
    private final Map<String, List<DriveFile>> files = new ConcurrentHashMap<>();
    /** Upload session id → { account email, metadata JSON, space, fields asked for }. */
    private final Map<String, String[]> uploads = new ConcurrentHashMap<>();

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.route("POST", "/upload/drive/v3/files", this::startUpload);
        server.route("PUT", "/upload/drive/v3/files", this::finishUpload);
        server.route("GET", "/drive/v3/files", this::list);
        server.route("GET", "/drive/v3/files/([^/]+)", this::get);
        server.route("DELETE", "/drive/v3/files/([^/]+)", this::delete);
    }

    /** Signs the Google account in with these OAuth scopes ("oauth2:SCOPE SCOPE…"): the access token its calls carry. */
    public String accessToken(String email, String scopes) {
        String token = "ya29." + UUID.randomUUID();
        grants.put(token, new String[]{email, scopes});
        return token;
    }

    /** The files the account holds in this space. */
    public List<DriveFile> files(String email, String space) {
        List<DriveFile> found = new ArrayList<>();
        for (DriveFile file : files.getOrDefault(email, new ArrayList<>())) {
            if (file.space.equals(space)) {
                found.add(file);
            }
        }
        return found;
    }

    /** The account and scopes of the call's token. */
    private String[] grant(Call call) {
        String auth = call.header("authorization");
        String[] grant = auth == null ? null : grants.get(auth.replaceFirst("^Bearer ", ""));
        if (grant == null) {
            throw error(401, "Invalid Credentials");
        }
        return grant;
    }

    /** The account of the call's token, allowed into this space. */
    private String account(Call call, String space) {
        String[] grant = grant(call);
        Set<String> scopes = new LinkedHashSet<>(List.of(grant[1].replaceFirst("^oauth2:", "").split(" ")));
        boolean all = scopes.contains("https://www.googleapis.com/auth/drive");
        if (!all && !scopes.contains(APP_DATA.equals(space) ? "https://www.googleapis.com/auth/drive.appdata"
                : "https://www.googleapis.com/auth/drive.file")) {
            throw error(403, "The granted scopes do not give access to all of the requested spaces.");
        }
        return grant[0];
    }

    private static Reply.Failure error(int code, String message) {
        return new Reply.Failure(Reply.status(code,
                "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}"));
    }

    private Reply startUpload(Call call) throws Exception {
        if (!"resumable".equals(call.param("uploadType"))) {
            throw error(400, "Invalid upload type");
        }
        JSONObject metadata = new JSONObject(new String(body(call), StandardCharsets.UTF_8));
        JSONArray parents = metadata.optJSONArray("parents");
        String space = parents != null && parents.toString().contains(JSONObject.quote(APP_DATA)) ? APP_DATA : "drive";
        String session = UUID.randomUUID().toString();
        uploads.put(session, new String[]{account(call, space), metadata.toString(), space, call.param("fields")});
        return Reply.status(200, "").header("Location",
                server.url() + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
    }

    private Reply finishUpload(Call call) throws Exception {
        String[] upload = uploads.remove(String.valueOf(call.param("upload_id")));
        if (upload == null) {
            throw error(404, "No such upload session");
        }
        JSONObject metadata = new JSONObject(upload[1]);
        DriveFile file = new DriveFile(metadata.optString("name", "Untitled"),
                metadata.optString("mimeType", call.header("content-type")), upload[2], body(call));
        files.computeIfAbsent(upload[0], k -> new CopyOnWriteArrayList<>()).add(file);
        return Reply.json(describe(file, upload[3], null));
    }

    /** The request's body, unpacked when the client library sent it gzip-encoded (as it does by default). */
    private static byte[] body(Call call) throws Exception {
        if (!"gzip".equalsIgnoreCase(call.header("content-encoding"))) {
            return call.body;
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(call.body))) {
            return in.readAllBytes();
        }
    }

    private Reply list(Call call) throws Exception {
        String space = call.param("spaces") == null ? "drive" : call.param("spaces");
        List<DriveFile> found = new ArrayList<>();
        for (DriveFile file : files(account(call, space), space)) {
            if (matches(file, call.param("q"))) {
                found.add(file);
            }
        }
        String orderBy = call.param("orderBy");
        if (orderBy != null && orderBy.startsWith("modifiedTime")) {
            Comparator<DriveFile> byTime = Comparator.comparingLong(f -> f.modifiedTime);
            found.sort(orderBy.endsWith(" desc") ? byTime.reversed() : byTime);
        }
        JSONArray list = new JSONArray();
        for (DriveFile file : found) {
            list.put(describe(file, call.param("fields"), "files"));
        }
        return Reply.json(new JSONObject().put("kind", "drive#fileList").put("files", list));
    }

    /** Whether the file meets every clause of the query (name, mimeType, trashed; = or !=). */
    private static boolean matches(DriveFile file, String q) {
        if (q == null || q.isEmpty()) {
            return true;
        }
        for (String clause : q.split("(?i)\\s+and\\s+")) {
            Matcher m = CLAUSE.matcher(clause);
            if (!m.matches()) {
                throw error(400, "Invalid Value");
            }
            String value = m.group(4) != null ? m.group(4).replaceAll("\\\\(.)", "$1") : m.group(3);
            String actual;
            switch (m.group(1)) {
                case "name": actual = file.name; break;
                case "mimeType": actual = file.mimeType; break;
                case "trashed": actual = "false"; break;
                default: throw error(400, "Invalid Value");
            }
            if (actual.equals(value) != m.group(2).equals("=")) {
                return false;
            }
        }
        return true;
    }

    /** The file's fields named in the request's fields (inside "wrapper(…)" when given), or the default ones. */
    private static JSONObject describe(DriveFile file, String fields, String wrapper) throws Exception {
        JSONObject all = new JSONObject().put("kind", "drive#file").put("id", file.id).put("name", file.name)
                .put("mimeType", file.mimeType).put("size", String.valueOf(file.bytes.length))
                .put("modifiedTime", Instant.ofEpochMilli(file.modifiedTime).toString())
                .put("parents", new JSONArray().put(file.space.equals(APP_DATA) ? APP_DATA : "root"));
        String spec = fields == null ? "kind, id, name, mimeType" : fields;
        if (wrapper != null && fields != null) {
            Matcher m = Pattern.compile(wrapper + "\\((.*)\\)").matcher(fields);
            spec = m.find() ? m.group(1) : "";
        }
        JSONObject picked = new JSONObject();
        for (String name : spec.split(",")) {
            if (all.has(name.trim())) {
                picked.put(name.trim(), all.get(name.trim()));
            }
        }
        return picked;
    }

    private DriveFile find(Call call) {
        for (DriveFile file : files.getOrDefault(grant(call)[0], new ArrayList<>())) {
            if (file.id.equals(call.group(1))) {
                account(call, file.space);
                return file;
            }
        }
        throw error(404, "File not found: " + call.group(1) + ".");
    }

    private Reply get(Call call) throws Exception {
        DriveFile file = find(call);
        return "media".equals(call.param("alt")) ? Reply.bytes(file.bytes, file.mimeType)
                : Reply.json(describe(file, call.param("fields"), null));
    }

    private Reply delete(Call call) {
        DriveFile file = find(call);
        files.get(grant(call)[0]).remove(file);
        return Reply.status(204, "");
    }
}

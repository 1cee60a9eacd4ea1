/*
 * Part of the stand-in for the app's own servers (see StandInServer): one request as the app sent it, with its
 * path groups, query, headers, body (JSON, form or multipart) and the account it comes from.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Call {

    /** One part of a multipart body. */
    public static final class Part {
        public final String name;
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        Part(String name, String fileName, String contentType, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        public String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    public final String method;
    public final String path;
    public final Map<String, String> query;
    public final Map<String, String> headers = new LinkedHashMap<>();
    public final byte[] body;
    List<String> groups = new ArrayList<>();
    private final Users users;
    private JSONObject json;
    private List<Part> parts;

    Call(HttpExchange exchange, Users users) throws Exception {
        this.users = users;
        method = exchange.getRequestMethod();
        String raw = exchange.getRequestURI().getRawPath();
        // The gateway's address ends with "/" (Retrofit takes no base address without one): the app's
        // "address + /path" arrives as gateway + "/path".
        path = raw.startsWith(StandInServer.JWT_GATEWAY)
                ? raw.substring(StandInServer.JWT_GATEWAY.length() - 1).replaceFirst("^//", "/") : raw;
        query = decodeForm(exchange.getRequestURI().getRawQuery());
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().get(0));
        }
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            body = out.toByteArray();
        }
    }

    /** Path group i (from 1) of the route's pattern, URL-decoded. */
    public String group(int i) {
        return URLDecoder.decode(groups.get(i - 1), StandardCharsets.UTF_8);
    }

    public long groupLong(int i) {
        return Long.parseLong(group(i));
    }

    public String header(String name) {
        return headers.get(name.toLowerCase(Locale.ROOT));
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as JSON: a JSON object as sent, or a form body's fields; empty when there is none. */
    public JSONObject json() {
        if (json == null) {
            String text = text().trim();
            try {
                if (text.startsWith("{")) {
                    json = new JSONObject(text);
                } else {
                    json = new JSONObject();
                    String type = header("Content-Type");
                    if (type != null && type.startsWith("multipart/")) {
                        for (Part part : parts()) {
                            if (part.fileName == null) {
                                json.put(part.name, part.text());
                            }
                        }
                    } else if (!text.isEmpty()) {
                        for (Map.Entry<String, String> field : decodeForm(text).entrySet()) {
                            json.put(field.getKey(), field.getValue());
                        }
                    }
                }
            } catch (Exception e) {
                throw new Reply.Failure(Reply.status(400, "{\"status\":400,\"message\":\"bad body\"}"));
            }
        }
        return json;
    }

    /** A field of the query or the body, or null. */
    public String param(String name) {
        if (query.containsKey(name)) {
            return query.get(name);
        }
        Object value = json().opt(name);
        return value == null || value == JSONObject.NULL ? null : String.valueOf(value);
    }

    /** The first of these fields that was sent, or null. */
    public String param(String... names) {
        for (String name : names) {
            String value = param(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public long paramLong(String... names) {
        String value = param(names);
        return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
    }

    /** The parts of a multipart body. */
    public List<Part> parts() {
        if (parts == null) {
            parts = new ArrayList<>();
            String type = header("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at >= 0) {
                String boundary = type.substring(at + 9).replace("\"", "");
                int semicolon = boundary.indexOf(';');
                if (semicolon >= 0) {
                    boundary = boundary.substring(0, semicolon);
                }
                splitParts(("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    public Part part(String name) {
        for (Part part : parts()) {
            if (name.equals(part.name)) {
                return part;
            }
        }
        return null;
    }

    /** The account the request comes from (Bearer JWT, Bearer base64 token, or user name and token fields), or
     *  null. */
    public Users.User user() {
        return users.fromCall(this);
    }

    /** The account the request comes from; when there is none, the reply signedOut(). */
    public Users.User requireUser() {
        Users.User user = user();
        if (user == null) {
            throw signedOut();
        }
        return user;
    }

    /** The answer to a request of no account, in the statuses the app's replies carry and on which it logs out:
     *  3 (token fail) when credentials were sent, ended or wrong; 4 (not logged in) when none were. */
    public Reply.Failure signedOut() {
        boolean sent = header("Authorization") != null || header("token") != null
                || param("token", "userToken", "user_token") != null;
        return new Reply.Failure(Reply.status(200, sent ? "{\"status\":3,\"message\":\"token fail\"}"
                : "{\"status\":4,\"message\":\"not logged in\"}"));
    }

    private void splitParts(byte[] delimiter) {
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length;
            if (headerStart + 2 <= body.length && body[headerStart] == '-' && body[headerStart + 1] == '-') {
                return;
            }
            headerStart += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || next < 0) {
                return;
            }
            String partHeaders = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            String name = null;
            String fileName = null;
            String contentType = null;
            for (String line : partHeaders.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    contentType = line.substring(13).trim();
                }
            }
            int dataEnd = next - 2;
            byte[] data = new byte[Math.max(0, dataEnd - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, data, 0, data.length);
            parts.add(new Part(name, fileName, contentType, data));
            start = next;
        }
    }

    private static String attribute(String line, String key) {
        for (String piece : line.split(";")) {
            String trimmed = piece.trim();
            if (trimmed.startsWith(key + "=")) {
                return trimmed.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static Map<String, String> decodeForm(String raw) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return fields;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }
}

/*
 * Part of the stand-in for the app's own servers (see StandInServer): what a route answers.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Reply {

    /** Thrown by a route to answer at once with its reply (401, 400 …). */
    public static final class Failure extends RuntimeException {
        public final Reply reply;

        public Failure(Reply reply) {
            super("stand-in reply " + reply.status);
            this.reply = reply;
        }
    }

    public final int status;
    public final String contentType;
    public final byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<>();
    /** See cut: how many bytes of the body go out before the connection is dropped; -1: the whole reply. */
    int cutAfter = -1;

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply json(JSONObject json) {
        return status(200, json.toString());
    }

    public static Reply json(JSONArray json) {
        return status(200, json.toString());
    }

    /** A JSON text with this HTTP status. */
    public static Reply status(int status, String jsonText) {
        return new Reply(status, "application/json; charset=utf-8", jsonText.getBytes(StandardCharsets.UTF_8));
    }

    /** A transfer broken off mid-way: the status and the first n bytes of this body (sent chunked), then the
     *  connection is dropped; n = 0: no answer at all. */
    public static Reply cut(byte[] bytes, int n) {
        Reply reply = bytes(bytes, "application/octet-stream");
        reply.cutAfter = n;
        return reply;
    }

    public static Reply bytes(byte[] bytes, String contentType) {
        return new Reply(200, contentType, bytes);
    }

    /** Answers at once with this HTTP status and message. */
    public static Failure fail(int status, String message) {
        return new Failure(status(status, new JSONObject(Map.of("status", status, "message", message)).toString()));
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}

/*
 * Part of the stand-in for the app's own servers (see StandInServer): the accounts the stand-in holds, their
 * login tokens and the JWTs it issues (HMAC-SHA256; the app reads "exp"), and which account a request comes from.
 */
package server;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Users {

    /** One account. Areas keep their own per-account state in data. */
    public static final class User {
        public final long id;
        public final String name;
        public volatile String phone;
        public volatile String countryCode = "";
        public volatile String token;
        public volatile String nickname = "";
        public volatile String email = "";
        public volatile String password = "";
        public volatile boolean deleted;
        public final Map<String, Object> data = new ConcurrentHashMap<>();

        User(long id, String name, String phone) {
            this.id = id;
            this.name = name;
            this.phone = phone;
            this.token = UUID.randomUUID().toString().replace("-", "");
        }
    }

    /** Seconds a JWT lives: two days. The app asks for a new one on its first start or resume of a later calendar
     *  day (Tools.checkJwtToken), so one fetched at any time of a day must last through the whole next day. */
    public static final long JWT_LIFETIME_SECONDS = 2 * 24 * 3600;

    private final List<User> all = new CopyOnWriteArrayList<>();
    private final AtomicLong nextId = new AtomicLong(1001);
    private final byte[] jwtSecret = new byte[32];

    Users() {
        new SecureRandom().nextBytes(jwtSecret);
    }

    /** A new account with a fresh id, a name made from it and a login token. */
    public User create(String phone) {
        long id = nextId.getAndIncrement();
        User user = new User(id, "u" + id, phone);
        all.add(user);
        return user;
    }

    public List<User> all() {
        List<User> live = new ArrayList<>();
        for (User user : all) {
            if (!user.deleted) {
                live.add(user);
            }
        }
        return live;
    }

    public User byId(long id) {
        for (User user : all()) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    public User byName(String name) {
        for (User user : all()) {
            if (user.name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    public User byPhone(String phone) {
        for (User user : all()) {
            if (phone != null && phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    public User byToken(String token) {
        for (User user : all()) {
            if (user.token.equals(token)) {
                return user;
            }
        }
        return null;
    }

    /** A signed JWT for the account: {"userId","userName","iat","exp"}. */
    public String issueJwt(User user, long lifetimeSeconds) {
        return issueJwt(user, lifetimeSeconds, new JSONObject());
    }

    /** A signed JWT for the account with these claims besides {"userId","userName","iat","exp","session"}; it
     *  holds while the account's login token (its session) is the one it was issued under. */
    public String issueJwt(User user, long lifetimeSeconds, JSONObject claims) {
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = claims;
        try {
            payload.put("userId", user.id);
            payload.put("userName", user.name);
            payload.put("iat", now);
            payload.put("exp", now + lifetimeSeconds);
            payload.put("session", session(user));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String head = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = base64Url(payload.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + base64Url(sign(head + "." + body));
    }

    /** The account of a JWT this stand-in signed, that has not expired and whose session has not ended (logout
     *  changes the login token), or null. */
    public User verifyJwt(String jwt) {
        String[] pieces = jwt == null ? new String[0] : jwt.split("\\.");
        if (pieces.length != 3 || !base64Url(sign(pieces[0] + "." + pieces[1])).equals(pieces[2])) {
            return null;
        }
        try {
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(pieces[1]), StandardCharsets.UTF_8));
            User user = byId(payload.getLong("userId"));
            if (payload.getLong("exp") < System.currentTimeMillis() / 1000 || user == null
                    || !session(user).equals(payload.optString("session"))) {
                return null;
            }
            return user;
        } catch (Exception e) {
            return null;
        }
    }

    /** The account a request comes from: Bearer JWT, Bearer base64 login token, or a user name (or id) field with
     *  the account's token; null when none matches. */
    public User fromCall(Call call) {
        String authorization = call.header("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            String credential = authorization.substring(7).trim();
            User user = credential.split("\\.").length == 3 ? verifyJwt(credential) : null;
            if (user == null) {
                try {
                    user = byToken(new String(Base64.getMimeDecoder().decode(credential), StandardCharsets.UTF_8).trim());
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (user != null) {
                return user;
            }
        }
        String token = call.param("token", "userToken", "user_token");
        String name = call.param("user_name", "userName", "username", "user");
        User user = name == null ? null : byName(name);
        if (user == null) {
            String id = call.param("user_id", "userId", "uid");
            try {
                user = id == null ? null : byId(Long.parseLong(id));
            } catch (NumberFormatException ignored) {
            }
        }
        return user != null && token != null && token.equals(user.token) ? user : null;
    }

    /** Names the account's login session (its token) without showing it. */
    private String session(User user) {
        return base64Url(sign("session:" + user.token)).substring(0, 16);
    }

    private byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtSecret, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}

/*
 * Part of the stand-in for the app's own servers (see StandInServer): the accounts area. Stands in for the
 * account system's phone check, registration and login by phone with the SMS code it hands out (kept per phone, so
 * a test or the start reads it as a user reads the SMS: lastCode; the registration reply carries the marketing
 * service's coupon offer, MarketingArea.signUp), the JWT the API gateway issues and refreshes,
 * the user's profile, logging another device in by QR (device ids, login tickets the account's phone approves,
 * check-login handing the device a JWT with the account), key sync (the zip the phone put, kept per account) and the
 * remote settings (function_config with this stand-in's addresses). Shapes follow what AccountManager sends and what
 * the presenters, fragments and beans read.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountsArea implements StandInServer.Area {

    /** A pending registration or login, waiting for its SMS code. */
    private static final class Ticket {
        final String phone;
        final String code;
        final String nickname;

        Ticket(String phone, String code, String nickname) {
            this.phone = phone;
            this.code = code;
            this.nickname = nickname;
        }
    }

    /** A device's request to be logged in by QR; approved names the account whose phone confirmed it. */
    private static final class LoginTicket {
        final long deviceId;
        volatile Users.User approved;

        LoginTicket(long deviceId) {
            this.deviceId = deviceId;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, LoginTicket> loginTickets = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicLong nextDeviceId = new java.util.concurrent.atomic.AtomicLong(5001);
    /** The remote settings' function_config; the lists hold this stand-in's addresses unless a test sets others. */
    public final JSONObject functionConfig = new JSONObject();
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    /** The last SMS code sent, by phone (E.164). */
    private final Map<String, String> sms = new ConcurrentHashMap<>();
    private Users users;
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        users = server.users;
        String url = server.url();
        try {
            functionConfig.put("prod_api_domain_list", new JSONArray().put(url).put(url + StandInServer.JWT_GATEWAY))
                    .put("prod_filev2_domain_list", new JSONArray().put(url + "/file/"))
                    .put("prod_sticker_domain_list", new JSONArray().put(url + "/persistence/"))
                    .put("official_web_domain_list", new JSONArray().put(url + "/"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.route("POST", "/AccountSystem/seccom/user_service/phone/valid", this::phoneValid);
        server.route("POST", "/letstalk/v2/user/register", this::register);
        server.route("POST", "/letstalk/v2/user/register/verify", this::registerVerify);
        server.route("POST", "/letstalk/v2/user/login/phone", this::loginPhone);
        server.route("POST", "/letstalk/v2/user/login/verify/phone", this::loginVerify);
        server.route("POST", "/authorization/v3/name", this::jwt);
        server.route("POST", "/web/token/refreshing", this::refreshJwt);
        server.route("PUT", "/letstalk/user/(\\d+)/profile", this::updateProfile);
        server.route("GET", "/letstalk/profile/name/get", call -> profileReply(call, users.byName(call.param("user"))));
        server.route("GET", "/letstalk/profile", call -> profileReply(call, users.byId(call.paramLong("user"))));
        server.route("POST", "/letstalk/profile/id/batch/get", call -> profiles(call, "userIds"));
        server.route("POST", "/letstalk/profile/name/batch/get", call -> profiles(call, "userNames"));
        server.route("GET", "/web/deviceId", call -> Reply.json(status(1).put("deviceId", nextDeviceId.getAndIncrement())));
        server.route("POST", "/web/ticket/login", this::loginTicket);
        server.route("POST", "/web/auth", this::approveLogin);
        server.route("POST", "/web/login", this::checkLogin);
        server.route("POST", "/AccountSystem/seccom/user_service/key_sync_put", this::keySyncPut);
        server.route("POST", "/AccountSystem/seccom/user_service/key_sync_get", this::keySyncGet);
        server.route("GET", "/letstalk/setting/3/android", call -> Reply.json(status(1).put("value", Base64.getEncoder()
                .encodeToString(new JSONObject().put("function_config", functionConfig).toString().getBytes("UTF-8")))));
    }

    /** The code last sent by SMS to this phone (as typed, national or E.164), or null. */
    public String lastCode(String phone) {
        String digits = phone.replaceAll("\\D", "").replaceFirst("^0+", "");
        for (Map.Entry<String, String> sent : sms.entrySet()) {
            if (sent.getKey().equals(phone) || sent.getKey().replaceAll("\\D", "").endsWith(digits)) {
                return sent.getValue();
            }
        }
        return null;
    }

    /** A phone in E.164 form with 8 to 15 digits (country code and national number). */
    private static boolean valid(String phone) {
        return phone != null && phone.matches("\\+\\d{8,15}");
    }

    /** Sends the phone its code: a new ticket, or again the one still pending for this phone and nickname (the
     *  code screen's "resend" keeps the ticket it has). */
    private String sendCode(String phone, String nickname) {
        for (Map.Entry<String, Ticket> pending : tickets.entrySet()) {
            Ticket ticket = pending.getValue();
            if (ticket.phone.equals(phone) && java.util.Objects.equals(ticket.nickname, nickname)) {
                sms.put(phone, ticket.code);
                return pending.getKey();
            }
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        String ticketId = UUID.randomUUID().toString();
        tickets.put(ticketId, new Ticket(phone, code, nickname));
        sms.put(phone, code);
        return ticketId;
    }

    private static JSONObject status(int status) throws Exception {
        return new JSONObject().put("status", status);
    }

    private static JSONObject userJson(Users.User user) throws Exception {
        return new JSONObject().put("userName", user.name).put("id", user.id).put("token", user.token)
                .put("password", user.password.isEmpty() ? 0 : 1).put("nickname", user.nickname).put("phone", user.phone);
    }

    private Reply phoneValid(Call call) throws Exception {
        String phone = call.param("phone");
        return Reply.json(valid(phone) ? status(1).put("message", phone) : status(8).put("message", "invalid phone"));
    }

    private Reply register(Call call) throws Exception {
        String phone = call.param("phone");
        if (!valid(phone)) {
            return Reply.json(status(8));
        }
        if (users.byPhone(phone) != null) {
            return Reply.json(status(36));
        }
        return Reply.json(status(1).put("ticketId", sendCode(phone, call.param("userName"))));
    }

    private Reply registerVerify(Call call) throws Exception {
        Ticket ticket = tickets.get(String.valueOf(call.param("ticketId")));
        if (ticket == null || !ticket.code.equals(call.param("code"))) {
            return Reply.json(status(3));
        }
        if (users.byPhone(ticket.phone) != null) {
            return Reply.json(status(36));
        }
        tickets.values().remove(ticket);
        Users.User user = users.create(ticket.phone);
        user.nickname = ticket.nickname == null ? "" : ticket.nickname;
        user.data.put("uuid", String.valueOf(call.param("uuid")));
        return Reply.json(server.area(MarketingArea.class).signUp(user, status(1).put("user", userJson(user))));
    }

    private Reply loginPhone(Call call) throws Exception {
        String phone = call.param("phone");
        if (!valid(phone)) {
            return Reply.json(status(8));
        }
        if (users.byPhone(phone) == null) {
            return Reply.json(status(2));
        }
        return Reply.json(status(410).put("ticketId", sendCode(phone, null)));
    }

    /** Status 1, or 8 when the account comes back on another device (uuid); 3 for a wrong code. */
    private Reply loginVerify(Call call) throws Exception {
        Ticket ticket = tickets.get(String.valueOf(call.param("ticketId")));
        if (ticket == null || !ticket.code.equals(call.param("code"))) {
            return Reply.json(status(3));
        }
        Users.User user = users.byPhone(ticket.phone);
        if (user == null) {
            return Reply.json(status(2));
        }
        tickets.values().remove(ticket);
        String uuid = String.valueOf(call.param("uuid"));
        int status = uuid.equals(user.data.get("uuid")) ? 1 : 8;
        user.data.put("uuid", uuid);
        return Reply.json(status(status).put("user", userJson(user)));
    }

    /** The gateway's JWT for the account whose name and login token were sent; "message" holds it. */
    private Reply jwt(Call call) throws Exception {
        Users.User user = users.byName(String.valueOf(call.param("userName")));
        if (user == null || !user.token.equals(call.param("token"))) {
            return Reply.json(status(2).put("message", "unknown user"));
        }
        return Reply.json(status(1).put("message", users.issueJwt(user, Users.JWT_LIFETIME_SECONDS)));
    }

    /** A fresh JWT for the still valid one in the Bearer header; "data" holds it. */
    private Reply refreshJwt(Call call) throws Exception {
        String authorization = String.valueOf(call.header("Authorization"));
        Users.User user = users.verifyJwt(authorization.replaceFirst("^Bearer ", "").trim());
        if (user == null) {
            throw Reply.fail(401, "jwt expired or invalid");
        }
        return Reply.json(status(1).put("data", users.issueJwt(user, Users.JWT_LIFETIME_SECONDS)));
    }

    private Reply updateProfile(Call call) throws Exception {
        Users.User user = call.requireUser();
        if (user.id != call.groupLong(1)) {
            throw Reply.fail(403, "not your profile");
        }
        if (call.param("nickname") != null) {
            user.nickname = call.param("nickname");
        }
        for (String key : new String[]{"bio", "website"}) {
            if (call.param(key) != null) {
                user.data.put(key, call.param(key));
            }
        }
        if (call.param("photoKey") != null) {
            user.data.put("photo", call.param("photoKey"));   // the key of the photo the app uploaded
        }
        if (call.param("textBubbleColor") != null) {
            user.data.put("textBubbleColor", (int) call.paramLong("textBubbleColor"));
        }
        return Reply.json(status(1));
    }

    /** The profile as UserProfileBean and MqttClientManager.handleUserProfile read it, every field they read that
     *  the stand-in keeps: status line, website, photo and bubble colour as the account set them, its public key as
     *  the keys area holds it, and the remark the asker (when known) put on it. */
    private JSONObject profile(Users.User user, Users.User asker) throws Exception {
        ContactsArea.Entry entry = asker == null ? null : server.area(ContactsArea.class).contact(asker, user.id);
        String key = server.area(KeysArea.class).defaultKey(user.name);
        return new JSONObject().put("userId", user.id).put("userName", user.name)
                .put("nickname", user.nickname).put("email", user.email).put("isDelete", user.deleted ? 1 : 0)
                .put("bio", user.data.getOrDefault("bio", "")).put("website", user.data.getOrDefault("website", ""))
                .put("photo", ContactsArea.photoKey(user)).put("textBubbleColor", user.data.getOrDefault("textBubbleColor", 0))
                .put("defaultKey", key == null ? "" : key).put("remark", entry == null ? "" : entry.remark);
    }

    private Reply profileReply(Call call, Users.User user) throws Exception {
        return Reply.json(user == null ? status(2).put("message", "unknown user") : status(1).put("data", profile(user, call.user())));
    }

    private Reply profiles(Call call, String field) throws Exception {
        JSONArray wanted = call.json().optJSONArray(field);
        JSONArray found = new JSONArray();
        for (int i = 0; wanted != null && i < wanted.length(); i++) {
            Users.User user = field.equals("userIds") ? users.byId(wanted.optLong(i)) : users.byName(wanted.optString(i));
            if (user != null) {
                found.put(profile(user, call.user()));
            }
        }
        return Reply.json(status(1).put("data", found));
    }

    private Reply loginTicket(Call call) throws Exception {
        long deviceId = call.paramLong("deviceId");
        if (deviceId <= 0 || deviceId >= nextDeviceId.get()) {
            return Reply.json(status(2).put("message", "unknown device"));
        }
        String ticketId = UUID.randomUUID().toString();
        loginTickets.put(ticketId, new LoginTicket(deviceId));
        return Reply.json(status(1).put("ticketId", ticketId));
    }

    /** The account's phone confirms the ticket it read from the QR code. */
    private Reply approveLogin(Call call) throws Exception {
        Users.User user = call.requireUser();
        LoginTicket ticket = loginTickets.get(String.valueOf(call.param("ticketId")));
        if (ticket == null) {
            return Reply.json(status(2).put("message", "unknown ticket"));
        }
        ticket.approved = user;
        return Reply.json(status(1).put("message", "SUCCESS"));
    }

    /** Polled by the device: once the phone approved, "data" is a JWT whose "data" claim holds the account. */
    private Reply checkLogin(Call call) throws Exception {
        LoginTicket ticket = loginTickets.get(String.valueOf(call.param("ticketId")));
        if (ticket == null || ticket.deviceId != call.paramLong("deviceId")) {
            return Reply.json(status(2).put("message", "unknown ticket"));
        }
        Users.User user = ticket.approved;
        if (user == null) {
            return Reply.json(status(3).put("message", "WAITING"));
        }
        loginTickets.remove(String.valueOf(call.param("ticketId")));
        Object key = user.data.getOrDefault("defaultKey", "");
        JSONObject account = new JSONObject().put("userId", user.id).put("userName", user.name).put("token", user.token)
                .put("deviceId", ticket.deviceId).put("deviceName", String.valueOf(call.param("deviceName")))
                .put("loginTime", System.currentTimeMillis()).put("msgSendPem", key).put("callingPem", key);
        String jwt = users.issueJwt(user, Users.JWT_LIFETIME_SECONDS, new JSONObject().put("data", account));
        return Reply.json(status(1).put("message", "SUCCESS").put("data", jwt));
    }

    private Reply keySyncPut(Call call) throws Exception {
        Users.User user = call.requireUser();
        user.data.put("syncKey", Base64.getDecoder().decode(String.valueOf(call.param("key"))));
        return Reply.json(status(1));
    }

    private Reply keySyncGet(Call call) throws Exception {
        byte[] zip = (byte[]) call.requireUser().data.get("syncKey");
        return Reply.json(zip == null ? status(2).put("message", "no key") : status(1).put("key", Base64.getEncoder().encodeToString(zip)));
    }
}

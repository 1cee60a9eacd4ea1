/*
 * Part of the stand-in for the app's own servers (see StandInServer): the accounts area. Stands in for the
 * account system's phone check, registration and login by phone with the SMS code it hands out (kept per phone, so
 * a test or the start reads it as a user reads the SMS: lastCode), the JWT the API gateway issues and refreshes,
 * and the user's profile. Shapes follow what AccountManager sends and what the login / register presenters read.
 */
package server;

import org.json.JSONObject;

import java.security.SecureRandom;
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

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    /** The last SMS code sent, by phone (E.164). */
    private final Map<String, String> sms = new ConcurrentHashMap<>();
    private Users users;

    @Override
    public void register(StandInServer server) {
        users = server.users;
        server.route("POST", "/AccountSystem/seccom/user_service/phone/valid", this::phoneValid);
        server.route("POST", "/letstalk/v2/user/register", this::register);
        server.route("POST", "/letstalk/v2/user/register/verify", this::registerVerify);
        server.route("POST", "/letstalk/v2/user/login/phone", this::loginPhone);
        server.route("POST", "/letstalk/v2/user/login/verify/phone", this::loginVerify);
        server.route("POST", "/authorization/v3/name", this::jwt);
        server.route("POST", "/web/token/refreshing", this::refreshJwt);
        server.route("PUT", "/letstalk/user/(\\d+)/profile", this::updateProfile);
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

    private String sendCode(String phone, String nickname) {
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
        return Reply.json(status(1).put("user", userJson(user)));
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
        if (call.param("bio") != null) {
            user.data.put("bio", call.param("bio"));
        }
        return Reply.json(status(1));
    }
}

/*
 * Part of the stand-in for the app's own servers (see StandInServer): the account settings the app changes after
 * sign-in — e-mail, password and its reset, phone binding by SMS code, profile photo (presigned upload into
 * StandInServer.files, delete), logout, deleting the account — and the gates the server decides: the version
 * list (from a version floor a test may raise), remote delete (status 601) and the clear flag of a sub-account
 * device. State is kept on the accounts (Users.User and its data map).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountSettingsArea implements StandInServer.Area {

    /** Seconds the app is told to wait before it may ask for another binding SMS. */
    static final int SMS_COOL_DOWN = 60;

    /** The lowest auth version and app version the server accepts (the versions list reports them). */
    public volatile String authVersionFloor = "0.0.0";
    public volatile String clientVersionFloor = "0.0.0";
    /** The app version (client_ver header) the last version check sent. */
    public volatile String clientVersionSent;
    /** Accounts (by name) whose data a remote delete wipes; devices (user id + "/" + device id) to clear. */
    public final Set<String> remoteDelete = ConcurrentHashMap.newKeySet();
    public final Set<String> clearDevices = ConcurrentHashMap.newKeySet();

    private final SecureRandom random = new SecureRandom();
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        String us = "/AccountSystem/seccom/user_service/";
        server.route("POST", us + "change_email", this::changeEmail);
        server.route("POST", us + "change_passwd", this::changePassword);
        server.route("POST", us + "reset_passwd", this::resetPassword);
        server.route("POST", us + "phone_binding", this::phoneBinding);
        server.route("POST", us + "phone_verify", this::phoneVerify);
        server.route("POST", us + "phone_binding_cancel", this::phoneBindingCancel);
        server.route("POST", us + "get_binding_phone", this::getBindingPhone);
        server.route("POST", us + "logout", this::logout);
        server.route("POST", us + "remote_delete", this::remoteDelete);
        server.route("GET", "/AccountSystem/seccom/version", this::version);
        server.route("POST", "/letstalk/user/delete/me", this::deleteMe);
        server.route("GET", "/web/(\\d+)/([^/]+)/clear", this::isClear);
        server.route("GET", "/user_service/v3/file/presigned/(\\d+)", this::presignedLinks);
        server.route("POST", "/presigned", this::presignedUpload);
        server.route("POST", "/BiaFileServer/seccom/user_service/photo_delete", this::photoDelete);
    }

    private static Reply status(int status) {
        return Reply.status(200, "{\"status\":" + status + ",\"message\":\"\"}");
    }

    /** The account of a call: as usual, by user name and token in the headers (the file server's calls), or by
     *  user name and the device uuid the account signed in with (setting a first password sends no token). */
    private Users.User user(Call call) {
        Users.User user = call.user();
        if (user == null) {
            Users.User named = server.users.byName(String.valueOf(call.header("user_name")));
            if (named != null && named.token.equals(call.header("token"))) {
                user = named;
            }
        }
        if (user == null) {
            Users.User named = server.users.byName(String.valueOf(call.param("user_name")));
            if (named != null && call.param("uuid") != null && call.param("uuid").equals(named.data.get("uuid"))) {
                user = named;
            }
        }
        if (user == null) {
            throw call.signedOut();
        }
        return user;
    }

    private Reply changeEmail(Call call) {
        Users.User user = user(call);
        String email = call.param("email");
        for (Users.User other : server.users.all()) {
            if (other != user && email != null && email.equalsIgnoreCase(other.email)) {
                return status(34);
            }
        }
        user.email = email;
        return status(1);
    }

    private Reply changePassword(Call call) {
        Users.User user = user(call);
        String old = call.param("old_password");
        if (!user.password.isEmpty() && !user.password.equals(old)) {
            return status(3);
        }
        user.password = call.param("password");
        return status(1);
    }

    /** Sends (here: records) a reset mail to the account with this e-mail; 0 when none has it. */
    private Reply resetPassword(Call call) {
        String email = call.param("email");
        for (Users.User user : server.users.all()) {
            if (email != null && email.equalsIgnoreCase(user.email)) {
                user.data.put("resetMailTo", email);
                return status(1);
            }
        }
        return status(0);
    }

    /** Hands out an SMS code for binding the phone (kept on the account as "bindCode" until verified). */
    private Reply phoneBinding(Call call) throws Exception {
        Users.User user = user(call);
        String phone = call.param("phone");
        Users.User holder = server.users.byPhone(phone);
        if (holder != null && holder != user) {
            return status(36);
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        user.data.put("bindPhone", phone);
        user.data.put("bindCode", code);
        return Reply.json(new JSONObject().put("status", 1).put("message", "").put("sms_cd", SMS_COOL_DOWN));
    }

    private Reply phoneVerify(Call call) {
        Users.User user = user(call);
        String phone = call.param("phone");
        if (!String.valueOf(call.param("code")).equals(user.data.get("bindCode")) || !phone.equals(user.data.get("bindPhone"))) {
            return status(74);
        }
        user.data.remove("bindCode");
        user.phone = phone;
        return status(1);
    }

    private Reply phoneBindingCancel(Call call) {
        Users.User user = user(call);
        user.data.remove("bindPhone");
        user.phone = "";
        return status(1);
    }

    private Reply getBindingPhone(Call call) throws Exception {
        Users.User user = user(call);
        return Reply.json(new JSONObject().put("status", 1).put("message", "").put("phone", user.phone == null ? "" : user.phone)
                .put("recommend_contact", server.area(ContactsArea.class).setting(user, "recommendContact")));
    }

    /** Ends the session: the login token the device held no longer works. */
    private Reply logout(Call call) {
        Users.User user = user(call);
        user.token = UUID.randomUUID().toString().replace("-", "");
        return status(1);
    }

    /** Deletes the account when the phone sent is the account's own (37 when it is not). */
    private Reply deleteMe(Call call) {
        Users.User user = user(call);
        String phone = String.valueOf(call.param("phone")).replaceAll("\\D", "");
        if (phone.isEmpty() || !phone.equals(String.valueOf(user.phone).replaceAll("\\D", ""))) {
            return status(37);
        }
        user.deleted = true;
        return status(1);
    }

    /** 601 when a remote delete was ordered for the account (once: the wipe is then done), else 1. */
    private Reply remoteDelete(Call call) {
        String name = call.param("user_name");
        return status(name != null && remoteDelete.remove(name) ? 601 : 1);
    }

    private Reply isClear(Call call) throws Exception {
        boolean clear = clearDevices.remove(call.group(1) + "/" + call.group(2));
        return Reply.json(new JSONObject().put("status", 1).put("isClear", clear));
    }

    private Reply version(Call call) throws Exception {
        clientVersionSent = call.header("client_ver");
        JSONObject android = new JSONObject().put("device", "android").put("auth_ver", authVersionFloor)
                .put("client_ver", clientVersionFloor);
        return Reply.json(new JSONObject().put("status", 1).put("versions", new JSONArray().put(android)));
    }

    /** num upload forms (url + fields, as an S3 presigned POST) whose key the upload below stores under. */
    private Reply presignedLinks(Call call) throws Exception {
        user(call);
        JSONArray data = new JSONArray();
        for (int i = 0; i < Math.max(1, call.paramLong("num")); i++) {
            String key = "user_photo/" + call.group(1) + "/" + UUID.randomUUID();
            JSONObject fields = new JSONObject().put("key", key).put("bucket", "stand-in")
                    .put("X-Amz-Algorithm", "AWS4-HMAC-SHA256").put("X-Amz-Credential", "stand-in")
                    .put("X-Amz-Date", "0").put("Policy", "").put("X-Amz-Signature", Integer.toHexString(key.hashCode()));
            data.put(new JSONObject().put("url", server.url() + "/presigned").put("fields", fields));
        }
        return Reply.json(new JSONObject().put("status", 1).put("data", data));
    }

    private Reply presignedUpload(Call call) {
        Call.Part key = call.part("key");
        Call.Part file = call.part("file");
        if (key == null || file == null || !Integer.toHexString(key.text().hashCode()).equals(call.part("X-Amz-Signature").text())) {
            throw Reply.fail(403, "bad form");
        }
        server.files.put(key.text(), file.bytes);
        return new Reply(204, "text/plain", new byte[0]);
    }

    private Reply photoDelete(Call call) {
        Users.User user = user(call);
        Object key = user.data.remove("photo");
        if (key != null) {
            server.files.remove(key.toString());
        }
        return status(1);
    }
}

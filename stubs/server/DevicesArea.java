/*
 * Part of the stand-in for the app's own servers (see StandInServer): the devices area — the desktop / web devices
 * linked to an account (device list with permissions, remote logout, device name) and the legacy desktop
 * session of the account system (new desktops awaiting the phone's approval with their code, the logged-in desktop,
 * its logout and the desktop permission). Logging a device in by its QR (/web/…) is the accounts area's; a desktop
 * that finished its login is recorded here with link(). Every reply is computed from the stored state.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public final class DevicesArea implements StandInServer.Area {

    /** A device linked to an account. status 3: logged in; 2: logged out from the phone. */
    public static final class Device {
        public final String id;
        public volatile String name;
        public volatile int status = 3;
        public volatile long lastLiveTime = System.currentTimeMillis();
        public volatile boolean msgSendPem = true;
        public volatile boolean msgDelPem = true;
        public volatile boolean callingPem = true;
        public volatile boolean safeBoxPem = true;

        Device(String id, String name) {
            this.id = id;
            this.name = name;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("deviceId", id).put("deviceName", name).put("status", status)
                    .put("lastLiveTime", lastLiveTime).put("msgSendPem", msgSendPem).put("msgDelPem", msgDelPem)
                    .put("callingPem", callingPem).put("safeBoxPem", safeBoxPem);
        }
    }

    /** A desktop of the legacy desktop login: waiting for approval with its code, then logged in. */
    public static final class Desktop {
        public final String name;
        public final String uuid;
        public final String code;
        public final long expireDate;
        public volatile boolean loggedIn;
        public volatile boolean remoteDeleted;

        Desktop(String name, String uuid, String code, long expireDate) {
            this.name = name;
            this.uuid = uuid;
            this.code = code;
            this.expireDate = expireDate;
        }
    }

    @Override
    public void register(StandInServer server) {
        server.route("GET", "/letstalk/device/permission/(\\d+)", this::devices);
        server.route("DELETE", "/letstalk/device/logout/(\\d+)/(.+)", call -> {
            device(owner(call), call.group(2)).status = 2;
            return Reply.json(ok());
        });
        server.route("PUT", "/letstalk/device/name", this::rename);
        server.route("POST", "/AccountSystem/seccom/user_service/get_login_desktop", this::loginDesktop);
        server.route("POST", "/AccountSystem/seccom/user_service/get_desktop", this::newDesktops);
        server.route("POST", "/AccountSystem/seccom/user_service/desktop_verify", this::verifyDesktop);
        server.route("POST", "/AccountSystem/seccom/user_service/desktop_logout", this::logoutDesktop);
        server.route("POST", "/AccountSystem/seccom/user_service/get_desktop_permission", call ->
                Reply.json(ok().put("enable", desktopAllowed(call.requireUser()) ? 1 : 0)));
        server.route("POST", "/AccountSystem/seccom/user_service/set_desktop_permission", call -> {
            call.requireUser().data.put("desktopAllowed", call.paramLong("action") == 1);
            return Reply.json(ok());
        });
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", 1).put("message", "success");
    }

    /** The devices linked to an account, by device id. */
    @SuppressWarnings("unchecked")
    public Map<String, Device> devices(Users.User user) {
        return (Map<String, Device>) user.data.computeIfAbsent("devices", k -> new ConcurrentSkipListMap<String, Device>());
    }

    /** A device that finished logging in to the account (by the account's QR approval). */
    public Device link(Users.User user, String deviceId, String name) {
        Device device = new Device(deviceId, name);
        devices(user).put(deviceId, device);
        return device;
    }

    private static Users.User owner(Call call) {
        Users.User me = call.requireUser();
        long id = call.groups.isEmpty() ? call.paramLong("userId") : call.groupLong(1);
        if (me.id != id) {
            throw Reply.fail(403, "not your devices");
        }
        return me;
    }

    private Device device(Users.User user, String id) {
        Device device = devices(user).get(id);
        if (device == null) {
            throw new Reply.Failure(Reply.status(200, "{\"status\":2,\"message\":\"no such device\"}"));
        }
        return device;
    }

    private Reply devices(Call call) throws Exception {
        JSONArray list = new JSONArray();
        for (Device device : devices(owner(call)).values()) {
            list.put(device.json());
        }
        return Reply.json(ok().put("devices", list));
    }

    private Reply rename(Call call) throws Exception {
        String name = call.json().optString("deviceName").trim();
        if (name.isEmpty()) {
            return Reply.json(new JSONObject().put("status", 0).put("message", "no name"));
        }
        device(owner(call), call.json().getString("deviceId")).name = name;
        return Reply.json(ok());
    }

    /** The legacy desktops of an account, by uuid. */
    @SuppressWarnings("unchecked")
    public Map<String, Desktop> desktops(Users.User user) {
        return (Map<String, Desktop>) user.data.computeIfAbsent("desktops", k -> new ConcurrentSkipListMap<String, Desktop>());
    }

    /** A desktop that asked to log in to the account and waits, showing its code, for the phone's approval. */
    public Desktop requestDesktop(Users.User user, String name, String code) {
        Desktop desktop = new Desktop(name, java.util.UUID.randomUUID().toString(), code, System.currentTimeMillis() + 600_000);
        desktops(user).put(desktop.uuid, desktop);
        return desktop;
    }

    public boolean desktopAllowed(Users.User user) {
        return !Boolean.FALSE.equals(user.data.get("desktopAllowed"));
    }

    private Reply loginDesktop(Call call) throws Exception {
        for (Desktop desktop : desktops(call.requireUser()).values()) {
            if (desktop.loggedIn) {
                return Reply.json(ok().put("name", desktop.name).put("login_status", 1));
            }
        }
        return Reply.json(ok().put("name", "").put("login_status", 0));
    }

    private Reply newDesktops(Call call) throws Exception {
        JSONArray list = new JSONArray();
        for (Desktop desktop : desktops(call.requireUser()).values()) {
            if (!desktop.loggedIn && !desktop.remoteDeleted && desktop.expireDate > System.currentTimeMillis()) {
                list.put(new JSONObject().put("name", desktop.name).put("uuid", desktop.uuid).put("code", desktop.code)
                        .put("expire_date", desktop.expireDate));
            }
        }
        return Reply.json(ok().put("desktops", list));
    }

    private Reply verifyDesktop(Call call) throws Exception {
        Users.User user = call.requireUser();
        Desktop desktop = desktops(user).get(String.valueOf(call.param("uuid")));
        if (desktop == null || !desktop.code.equals(call.param("code")) || !desktopAllowed(user)) {
            return Reply.json(new JSONObject().put("status", 0).put("message", "not verified"));
        }
        for (Desktop other : desktops(user).values()) {
            other.loggedIn = false;
        }
        desktop.loggedIn = true;
        return Reply.json(ok());
    }

    private Reply logoutDesktop(Call call) throws Exception {
        boolean wipe = call.paramLong("remote_delete") == 1;
        for (Desktop desktop : desktops(call.requireUser()).values()) {
            if (desktop.loggedIn) {
                desktop.loggedIn = false;
                desktop.remoteDeleted = wipe;
            }
        }
        return Reply.json(ok());
    }
}

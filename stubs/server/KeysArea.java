/*
 * Part of the stand-in for the app's own servers (see StandInServer): the key service under /letstalk/user/%d.
 * It stands in for each account's default (public RSA) key (POST/GET defaultkey) and the chat keys one account
 * uploads for an addressee (POST chatkey: an AES key encrypted with the addressee's public key, under a key id),
 * which the addressee fetches by key owner and key id (GET chatkey). The key material is what the accounts sent.
 */
package server;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KeysArea implements StandInServer.Area {

    private StandInServer server;
    /** Public keys by account name. */
    private final Map<String, String> defaultKeys = new ConcurrentHashMap<>();
    /** Chat keys: "owner|addressee|keyId" → {key, keyVer}. */
    private final Map<String, String[]> chatKeys = new ConcurrentHashMap<>();

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.route("POST", "/letstalk/user/(\\d+)/defaultkey", this::setDefaultKey);
        server.route("GET", "/letstalk/user/(\\d+)/defaultkey", this::getDefaultKey);
        server.route("POST", "/letstalk/user/(\\d+)/chatkey", this::setChatKey);
        server.route("GET", "/letstalk/user/(\\d+)/chatkey", this::getChatKey);
    }

    /** The account's public key as it uploaded it, or null. */
    public String defaultKey(String name) {
        return defaultKeys.get(name);
    }

    public void putDefaultKey(Users.User user, String publicKey) {
        defaultKeys.put(user.name, publicKey);
    }

    /** A chat key `owner` made for `addressee` (encrypted for the addressee), or null. */
    public String chatKey(String owner, String addressee, long keyId) {
        String[] key = chatKeys.get(owner + "|" + addressee + "|" + keyId);
        return key == null ? null : key[0];
    }

    public void putChatKey(Users.User owner, String addressee, long keyId, String key, String keyVer) {
        chatKeys.put(owner.name + "|" + addressee + "|" + keyId, new String[]{key, keyVer});
    }

    private Reply setDefaultKey(Call call) throws Exception {
        Users.User user = owner(call);
        String key = call.param("key");
        if (key == null || key.isEmpty()) {
            return Reply.json(new JSONObject().put("status", 0).put("message", "no key"));
        }
        putDefaultKey(user, key);
        return Reply.json(new JSONObject().put("status", 1));
    }

    private Reply getDefaultKey(Call call) throws Exception {
        owner(call);
        String key = defaultKeys.get(String.valueOf(call.param("target")));
        if (key == null) {
            return Reply.json(new JSONObject().put("status", 0).put("message", "no key"));
        }
        return Reply.json(new JSONObject().put("status", 1).put("data", new JSONObject().put("defaultKey", key)));
    }

    private Reply setChatKey(Call call) throws Exception {
        Users.User user = owner(call);
        String addressee = call.param("addresseeName");
        String key = call.param("key");
        if (addressee == null || key == null || server.users.byName(addressee) == null) {
            return Reply.json(new JSONObject().put("status", 0).put("message", "no such addressee"));
        }
        putChatKey(user, addressee, call.paramLong("keyId"), key, call.param("keyVer"));
        return Reply.json(new JSONObject().put("status", 1));
    }

    /** The key `target` made for the asking account under this key id. */
    private Reply getChatKey(Call call) throws Exception {
        Users.User user = owner(call);
        long keyId = call.paramLong("key");
        String[] key = chatKeys.get(call.param("target") + "|" + user.name + "|" + keyId);
        if (key == null) {
            return Reply.json(new JSONObject().put("status", 0).put("message", "no key"));
        }
        return Reply.json(new JSONObject().put("status", 1).put("data", new JSONObject().put("key", key[0])
                .put("keyId", keyId).put("keyVer", Integer.parseInt(key[1]))));
    }

    private static Users.User owner(Call call) {
        Users.User user = call.requireUser();
        if (user.id != call.groupLong(1)) {
            throw Reply.fail(403, "not your keys");
        }
        return user;
    }
}

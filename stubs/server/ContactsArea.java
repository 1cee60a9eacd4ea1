/*
 * Part of the stand-in for the app's own servers (see StandInServer): the contacts area — each account's friend
 * list (get_contacts, display names, remarks, block), adding by id / phone / QR (user search, friend, qrcode
 * info/action/friend, modify_contacts), address-book sync and recommendations, privacy (preventSearch,
 * filterMessage, contact_not_recommend), the block lists, people nearby, tags and their members, profiles and
 * photos. State is kept per account in Users.User.data; every reply is computed from it.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ContactsArea implements StandInServer.Area {

    /** One entry of an account's contact list: the other account and what the owner set on it. */
    public static final class Entry {
        public final long userId;
        public volatile String displayName = "";
        public volatile String remark = "";
        public volatile boolean block;
        /** 1 friend, 0 no longer a friend (deleted) */
        public volatile int status = 1;

        Entry(long userId) {
            this.userId = userId;
        }
    }

    private Users users;

    @Override
    public void register(StandInServer server) {
        users = server.users;
        server.route("POST", "/AccountSystem/seccom/user_service/get_contacts", this::getContacts);
        server.route("POST", "/AccountSystem/seccom/user_service/get_display_name", this::getDisplayNames);
        server.route("POST", "/AccountSystem/seccom/user_service/set_display_name", this::setDisplayNames);
    }

    /** The contact list of an account, in the order added (friend id → entry). */
    @SuppressWarnings("unchecked")
    public Map<Long, Entry> contacts(Users.User user) {
        return (Map<Long, Entry>) user.data.computeIfAbsent("contacts", k -> new LinkedHashMap<Long, Entry>());
    }

    /** Makes friend a contact of owner (or a friend again), and returns the entry. */
    public Entry addContact(Users.User owner, Users.User friend) {
        synchronized (owner) {
            Entry entry = contacts(owner).computeIfAbsent(friend.id, Entry::new);
            entry.status = 1;
            return entry;
        }
    }

    public Entry contact(Users.User owner, long friendId) {
        return contacts(owner).get(friendId);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", 1).put("message", "success");
    }

    private Reply getContacts(Call call) throws Exception {
        Users.User user = call.requireUser();
        JSONArray list = new JSONArray();
        for (Entry entry : new ArrayList<>(contacts(user).values())) {
            Users.User other = users.byId(entry.userId);
            if (other == null) {
                continue;
            }
            list.put(new JSONObject().put("name", other.name).put("user_id", other.id).put("nickname", other.nickname)
                    .put("photo", photoKey(other)).put("website", "").put("text_bubble_color", 0)
                    .put("display_name", entry.displayName).put("remark", entry.remark)
                    .put("status", entry.status).put("block", entry.block));
        }
        return Reply.json(ok().put("contacts", list));
    }

    private Reply getDisplayNames(Call call) throws Exception {
        Users.User user = call.requireUser();
        JSONArray list = new JSONArray();
        for (Entry entry : contacts(user).values()) {
            Users.User other = users.byId(entry.userId);
            if (other != null && !entry.displayName.isEmpty()) {
                list.put(new JSONObject().put("user_name", other.name).put("display_name", entry.displayName));
            }
        }
        return Reply.json(ok().put("contacts", list));
    }

    private Reply setDisplayNames(Call call) throws Exception {
        Users.User user = call.requireUser();
        JSONArray list = new JSONArray(call.param("contacts"));
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Users.User other = users.byName(item.getString("user_name"));
            if (other != null && contacts(user).containsKey(other.id)) {
                contact(user, other.id).displayName = item.optString("display_name");
            }
        }
        return Reply.json(ok());
    }

    /** The key of an account's profile photo ("" when it has none). */
    public static String photoKey(Users.User user) {
        Object key = user.data.get("photoKey");
        return key == null ? "" : (String) key;
    }
}

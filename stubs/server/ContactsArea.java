/*
 * Part of the stand-in for the app's own servers (see StandInServer): the contacts area — each account's contact
 * list (get_contacts, display names, remarks, block), adding by id / phone / QR (user search, friend, qrcode
 * info/action/friend) and business bots as friends (the groups area's bots), address-book sync and friend recommendations, privacy (preventSearch, filterMessage,
 * contact_not_recommend), the block lists, people nearby, tags and their members. The phone check and the profiles
 * are the accounts area's. State is kept per account in Users.User.data; every reply is computed from it.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public final class ContactsArea implements StandInServer.Area {

    /** One entry of an account's contact list: the other account and what the owner set on it. */
    public static final class Entry {
        public final long userId;
        public volatile String displayName = "";
        public volatile String remark = "";
        public volatile boolean block;
        /** 1 friend; 3 deleted (as BlockListActivity marks it); 0 never a friend (a blocked stranger) */
        public volatile int status = 1;

        Entry(long userId) {
            this.userId = userId;
        }
    }

    private Users users;
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        users = server.users;
        server.route("POST", "/AccountSystem/seccom/user_service/get_contacts", this::getContacts);
        server.route("POST", "/AccountSystem/seccom/user_service/get_display_name", this::getDisplayNames);
        server.route("POST", "/AccountSystem/seccom/user_service/set_display_name", this::setDisplayNames);
        server.route("GET", "/letstalk/user/search/?", this::search);
        server.route("POST", "/letstalk/user/(\\d+)/friend", this::addFriends);
        server.route("DELETE", "/letstalk/user/(\\d+)/friend", this::deleteFriend);
        server.route("GET", "/letstalk/qrcode/friend", call -> qrToken(call.requireUser(), false));
        server.route("POST", "/letstalk/qrcode/friend", call -> qrToken(call.requireUser(), true));
        server.route("GET", "/letstalk/qrcode/info", this::qrInfo);
        server.route("POST", "/letstalk/qrcode/action", this::qrAction);
        server.route("PUT", "/letstalk/v1/user/(\\d+)/contact/block", this::setBlock);
        server.route("PUT", "/letstalk/v2/user/contact/person/setting", this::setPersonSetting);
        server.route("POST", "/letstalk/user/address-book/sync", this::syncAddressBook);
        server.route("GET", "/letstalk/recommend/friend/(\\d+)", this::recommendFriends);
        server.route("GET", "/letstalk/recommend/people/nearby", this::peopleNearby);
        server.route("GET", "/letstalk/recommend/people/nearby/setting", call ->
                Reply.json(ok().put("setting", new JSONObject().put("isDisable", hidesFromNearby(call.requireUser()) ? 1 : 0))));
        server.route("PUT", "/letstalk/recommend/people/nearby", call -> {
            call.requireUser().data.put("nearbyDisable", call.json().optInt("disable") == 1);
            return Reply.json(ok());
        });
        server.route("GET", "/letstalk/tag/contact", this::getTags);
        server.route("POST", "/letstalk/tag", this::createTag);
        server.route("PUT", "/letstalk/tag", this::renameTag);
        server.route("DELETE", "/letstalk/tag", this::deleteTag);
        server.route("POST", "/letstalk/tag/contact", call -> changeTagMembers(call, true));
        server.route("POST", "/letstalk/tag/contact/delete", call -> changeTagMembers(call, false));
        server.route("POST", "/letstalk/userSetting/(\\d+)/(filterMessage|preventSearch)/(\\d+)", this::setSetting);
        server.route("GET", "/letstalk/userSetting/(\\d+)/(filterMessage|preventSearch)/?", this::getSetting);
        server.route("POST", "/AccountSystem/seccom/user_service/contact_not_recommend", this::setRecommend);
        server.route("GET", "/letstalk/chatroom/blocklist", this::blockedRooms);
    }

    /** The contact list of an account, by the other account's id. */
    @SuppressWarnings("unchecked")
    public Map<Long, Entry> contacts(Users.User user) {
        return (Map<Long, Entry>) user.data.computeIfAbsent("contacts", k -> new ConcurrentSkipListMap<Long, Entry>());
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
        for (Entry entry : contacts(user).values()) {
            Users.User other = users.byId(entry.userId);
            if (other == null || (entry.status != 1 && !entry.block)) {
                continue;   // deleted contacts are gone from the list; blocked ones stay, for the block list
            }
            list.put(new JSONObject().put("name", other.name).put("user_id", other.id).put("nickname", other.nickname)
                    .put("photo", photoKey(other)).put("website", other.data.getOrDefault("website", ""))
                    .put("text_bubble_color", other.data.getOrDefault("textBubbleColor", 0))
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

    /** What the owner set on one contact (ChangeNicknameActivity): the display name and the remark sent. */
    private Reply setPersonSetting(Call call) throws Exception {
        Users.User me = call.requireUser();
        Users.User other = users.byName(call.param("targetName"));
        Entry entry = other == null ? null : contact(me, other.id);
        if (entry == null) {
            return Reply.json(new JSONObject().put("status", 0).put("message", "not a contact"));
        }
        if (call.param("displayName") != null) {
            entry.displayName = call.param("displayName");
        }
        if (call.param("remark") != null) {
            entry.remark = call.param("remark");
        }
        return Reply.json(ok());
    }

    /** Digits only: the "+" of a number sent unescaped in a query arrives as a space. */
    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    private Users.User byPhone(String phone) {
        String wanted = digits(phone);
        for (Users.User user : users.all()) {
            String own = digits(user.phone);
            if (!wanted.isEmpty() && wanted.equals(own)) {
                return user;
            }
        }
        return null;
    }

    /** A privacy setting of the account: "filterMessage" (strangers' messages held back), "preventSearch" (others
     *  can't find it by its id), "recommendContact" (it may be recommended to others; 1 unless set). */
    public int setting(Users.User user, String name) {
        Object value = user.data.get(name);
        return value == null ? ("recommendContact".equals(name) ? 1 : 0) : (Integer) value;
    }

    public boolean preventsSearch(Users.User user) {
        return setting(user, "preventSearch") == 1;
    }

    private Reply setSetting(Call call) throws Exception {
        Users.User me = owner(call);
        me.data.put(call.group(2), Integer.parseInt(call.group(3)));
        return Reply.json(ok());
    }

    private Reply getSetting(Call call) throws Exception {
        Users.User me = owner(call);
        String key = "filterMessage".equals(call.group(2)) ? "filter_message" : "prevent_search";
        return Reply.json(ok().put(key, setting(me, call.group(2))));
    }

    private Reply setRecommend(Call call) throws Exception {
        Users.User me = call.requireUser();
        me.data.put("recommendContact", (int) call.paramLong("recommend_contact"));
        return Reply.json(ok());
    }

    private Reply search(Call call) throws Exception {
        Users.User me = call.requireUser();
        String key = call.param("key");
        int type = (int) call.paramLong("type");
        // type 1: by the phone number phone/valid handed back; 2: by account id
        Users.User found = key == null ? null : type == 1 ? byPhone(key) : users.byName(key.trim().toLowerCase());
        if (found == null || (type == 2 && preventsSearch(found) && !found.equals(me))) {
            return Reply.json(new JSONObject().put("status", 0).put("message", "not found"));
        }
        return Reply.json(ok().put("data", new JSONObject().put("userId", found.id).put("userName", found.name)
                .put("nickname", found.nickname).put("photo", photoKey(found)).put("email", found.email).put("type", 1)));
    }

    private Reply addFriends(Call call) throws Exception {
        Users.User me = owner(call);
        JSONArray targets = call.json().optJSONArray("targets");
        for (int i = 0; targets != null && i < targets.length(); i++) {
            if (call.json().optInt("type") == 0) {
                // a business bot, named without its "@"
                String bot = "@" + targets.getJSONObject(i).getString("userName");
                if (!server.area(GroupsArea.class).business.containsKey(bot)) {
                    return Reply.json(new JSONObject().put("status", 0).put("message", "no such bot"));
                }
                botFriends(me).add(bot);
                continue;
            }
            Users.User other = users.byName(targets.getJSONObject(i).getString("userName"));
            if (other == null) {
                return Reply.json(new JSONObject().put("status", 0).put("message", "no such account"));
            }
            addContact(me, other);
        }
        return Reply.json(ok());
    }

    private Reply deleteFriend(Call call) throws Exception {
        Users.User me = owner(call);
        Users.User other = users.byName(call.param("targetName"));
        Entry entry = other == null ? null : contact(me, other.id);
        if (entry == null) {
            return Reply.json(new JSONObject().put("status", 0).put("message", "not a contact"));
        }
        entry.status = 3;
        return Reply.json(ok());
    }

    /** The account in the path (/user/{id}/…), which must be the caller's. */
    private static Users.User owner(Call call) {
        Users.User me = call.requireUser();
        if (me.id != call.groupLong(1)) {
            throw Reply.fail(403, "not your account");
        }
        return me;
    }

    /** The business bots ("@…") an account made its friends. */
    @SuppressWarnings("unchecked")
    public java.util.Set<String> botFriends(Users.User user) {
        return (java.util.Set<String>) user.data.computeIfAbsent("botFriends", k -> java.util.concurrent.ConcurrentHashMap.newKeySet());
    }

    /** The group chat rooms an account blocked. */
    @SuppressWarnings("unchecked")
    public java.util.Set<Long> blockedRooms(Users.User user) {
        return (java.util.Set<Long>) user.data.computeIfAbsent("blockedRooms", k -> java.util.concurrent.ConcurrentHashMap.newKeySet());
    }

    private Reply setBlock(Call call) throws Exception {
        Users.User me = owner(call);
        JSONArray targets = call.json().optJSONArray("targets");
        JSONArray successes = new JSONArray();
        JSONArray failures = new JSONArray();
        for (int i = 0; targets != null && i < targets.length(); i++) {
            JSONObject target = targets.getJSONObject(i);
            long id = target.getLong("targetId");
            boolean block = target.optInt("isBlock") == 1;
            if ("chatroom".equals(target.optString("contactType"))) {
                if (block) {
                    blockedRooms(me).add(id);
                } else {
                    blockedRooms(me).remove(id);
                }
                successes.put(id);
                continue;
            }
            Users.User other = users.byId(id);
            if (other == null) {
                failures.put(id);
                continue;
            }
            Entry entry;
            synchronized (me) {
                entry = contacts(me).computeIfAbsent(id, k -> {
                    Entry stranger = new Entry(k);
                    stranger.status = 0;
                    return stranger;
                });
            }
            entry.block = block;
            successes.put(id);
        }
        return Reply.json(new JSONObject().put("status", 1)
                .put("message", new JSONObject().put("successes", successes).put("failures", failures)));
    }

    private Reply blockedRooms(Call call) throws Exception {
        Users.User me = call.requireUser();
        JSONArray rooms = new JSONArray();
        for (long id : blockedRooms(me)) {
            java.util.Set<Long> members = server.roomMembers.get(id);
            rooms.put(new JSONObject().put("chatroomId", id).put("title", "").put("photoKey", "")
                    .put("memberCount", members == null ? 0 : members.size()));
        }
        return Reply.json(ok().put("chatrooms", rooms));
    }

    /** The phone numbers of an account's address book, as its last sync sent them (E.164). */
    @SuppressWarnings("unchecked")
    public java.util.Set<String> addressBook(Users.User user) {
        return (java.util.Set<String>) user.data.computeIfAbsent("addressBook", k -> java.util.concurrent.ConcurrentHashMap.newKeySet());
    }

    private Reply syncAddressBook(Call call) throws Exception {
        Users.User me = call.requireUser();
        JSONArray book = call.json().optJSONArray("contacts");
        for (int i = 0; book != null && i < book.length(); i++) {
            addressBook(me).add(book.getJSONObject(i).optString("phone"));
        }
        return Reply.json(ok());
    }

    /** Accounts whose numbers are in the asker's address book, that are no contact of the asker yet, not blocked
     *  by it, and that let themselves be recommended. */
    private Reply recommendFriends(Call call) throws Exception {
        Users.User me = owner(call);
        java.util.Set<String> book = new java.util.HashSet<>();
        for (String phone : addressBook(me)) {
            book.add(digits(phone));
        }
        JSONArray list = new JSONArray();
        for (Users.User other : users.all()) {
            Entry entry = contact(me, other.id);
            boolean known = entry != null && (entry.status == 1 || entry.block);
            if (other != me && !known && book.contains(digits(other.phone)) && setting(other, "recommendContact") == 1) {
                list.put(new JSONObject().put("type", 0).put("userId", other.id).put("userName", other.name)
                        .put("nickname", other.nickname).put("photoKey", photoKey(other)));
            }
        }
        return Reply.json(ok().put("data", list));
    }

    /** Where an account last reported itself (its find-people-nearby search), as {latitude, longitude}. */
    public void place(Users.User user, double latitude, double longitude) {
        user.data.put("place", new double[]{latitude, longitude});
    }

    public boolean hidesFromNearby(Users.User user) {
        return Boolean.TRUE.equals(user.data.get("nearbyDisable"));
    }

    /** Accounts that reported a place within this many kilometres of the asker are "nearby". */
    public static final double NEARBY_KM = 5;

    private static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** Records the asker's place and answers the accounts near it that share theirs, each with its great-circle
     *  distance from the asker in metres. Searching nearby turns the asker's stranger-message filter off
     *  (wasFilterMessage 1 tells the app it was on). */
    private Reply peopleNearby(Call call) throws Exception {
        Users.User me = call.requireUser();
        double[] here = {Double.parseDouble(call.query.get("lat")), Double.parseDouble(call.query.get("lng"))};
        place(me, here[0], here[1]);
        int wasFilter = setting(me, "filterMessage");
        me.data.put("filterMessage", 0);
        JSONArray near = new JSONArray();
        for (Users.User other : users.all()) {
            double[] there = (double[]) other.data.get("place");
            if (other != me && there != null && !hidesFromNearby(other) && km(here, there) <= NEARBY_KM) {
                near.put(new JSONObject().put("userId", other.id).put("userName", other.name)
                        .put("nickname", other.nickname).put("photo", photoKey(other)).put("bio", "")
                        .put("distance", Math.round(km(here, there) * 1000)));
            }
        }
        return Reply.json(ok().put("data", near).put("wasFilterMessage", wasFilter));
    }

    /** One of an account's tags: its name and members (contacts by user id, type 0 bot / 1 person; group rooms by
     *  room id, type 2). */
    public static final class Tag {
        public volatile String name;
        public final Map<Long, Integer> members = new java.util.concurrent.ConcurrentSkipListMap<>();

        public Tag(String name) {
            this.name = name;
        }
    }

    @SuppressWarnings("unchecked")
    public Map<Long, Tag> tags(Users.User user) {
        return (Map<Long, Tag>) user.data.computeIfAbsent("tags", k -> new java.util.concurrent.ConcurrentSkipListMap<Long, Tag>());
    }

    private final java.util.concurrent.atomic.AtomicLong nextTagId = new java.util.concurrent.atomic.AtomicLong(1);

    /** The tag the body (tagId) or query (tag) names; a reply of status 800 (the app's "no such tag") when there is
     *  none. */
    private Tag tag(Users.User me, Call call) {
        Tag tag = tags(me).get(call.paramLong("tagId", "tag"));
        if (tag == null) {
            throw new Reply.Failure(Reply.status(200, "{\"status\":800,\"message\":\"no such tag\"}"));
        }
        return tag;
    }

    /** The caller, who must be the account the body's userId or the query's user names. */
    private Users.User tagOwner(Call call) {
        Users.User me = call.requireUser();
        if (me.id != call.paramLong("userId", "user")) {
            throw Reply.fail(403, "not your tags");
        }
        return me;
    }

    private static void putMembers(Tag tag, JSONArray targets, boolean add) throws Exception {
        for (int i = 0; targets != null && i < targets.length(); i++) {
            JSONObject target = targets.getJSONObject(i);
            if (add) {
                tag.members.put(target.getLong("userId"), target.optInt("type", 1));
            } else {
                tag.members.remove(target.getLong("userId"));
            }
        }
    }

    private Reply getTags(Call call) throws Exception {
        Users.User me = tagOwner(call);
        JSONArray list = new JSONArray();
        for (Map.Entry<Long, Tag> tag : tags(me).entrySet()) {
            JSONArray targets = new JSONArray();
            for (Map.Entry<Long, Integer> member : tag.getValue().members.entrySet()) {
                Users.User user = member.getValue() == 2 ? null : users.byId(member.getKey());
                targets.put(new JSONObject().put("userId", member.getKey()).put("type", member.getValue())
                        .put("userName", user == null ? "" : user.name));
            }
            list.put(new JSONObject().put("tagId", tag.getKey()).put("tagName", tag.getValue().name).put("targets", targets));
        }
        return Reply.json(ok().put("data", list));
    }

    private Reply createTag(Call call) throws Exception {
        Users.User me = tagOwner(call);
        String name = call.json().optString("tagName").trim();
        if (name.isEmpty()) {
            return Reply.json(new JSONObject().put("status", 0).put("message", "no tag name"));
        }
        Tag tag = new Tag(name);
        putMembers(tag, call.json().optJSONArray("targets"), true);
        long id = nextTagId.getAndIncrement();
        tags(me).put(id, tag);
        return Reply.json(ok().put("data", id));
    }

    private Reply renameTag(Call call) throws Exception {
        Tag tag = tag(tagOwner(call), call);
        tag.name = call.json().getString("newTagName");
        return Reply.json(ok());
    }

    private Reply deleteTag(Call call) throws Exception {
        Users.User me = tagOwner(call);
        tag(me, call);
        tags(me).remove(call.paramLong("tag"));
        return Reply.json(ok());
    }

    private Reply changeTagMembers(Call call, boolean add) throws Exception {
        Tag tag = tag(tagOwner(call), call);
        putMembers(tag, call.json().optJSONArray("targets"), add);
        return Reply.json(ok());
    }

    /** The token of an account's add-me QR code: the one it has, or a new one (refresh). */
    public String qrToken(Users.User user) {
        return (String) user.data.computeIfAbsent("qrToken", k -> java.util.UUID.randomUUID().toString());
    }

    private Reply qrToken(Users.User user, boolean renew) throws Exception {
        if (renew) {
            user.data.remove("qrToken");
        }
        return Reply.json(ok().put("data", new JSONObject().put("token", qrToken(user))));
    }

    private Users.User qrOwner(String token) {
        for (Users.User user : users.all()) {
            if (token != null && token.equals(user.data.get("qrToken"))) {
                return user;
            }
        }
        return null;
    }

    private Reply qrInfo(Call call) throws Exception {
        call.requireUser();
        Users.User creator = qrOwner(call.query.get("token"));
        if (creator == null) {
            return Reply.json(new JSONObject().put("status", 0).put("message", "no such QR code"));
        }
        return Reply.json(ok().put("data", new JSONObject().put("creator", creator.id).put("type", 0)));
    }

    private Reply qrAction(Call call) throws Exception {
        Users.User me = call.requireUser();
        Users.User creator = qrOwner(call.json().optString("token"));
        if (creator == null) {
            return Reply.json(new JSONObject().put("status", 0).put("message", "no such QR code"));
        }
        addContact(me, creator);
        return Reply.json(ok());
    }

    /** The key of an account's profile photo ("" when it has none). */
    public static String photoKey(Users.User user) {
        Object key = user.data.get("photo");
        return key == null ? "" : (String) key;
    }
}

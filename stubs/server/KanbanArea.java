/*
 * Part of the stand-in for the app's own servers (see StandInServer): the kanban area under
 * /message/v2/kanban/{user}/... (one kanban per chat room: boards, cards and their edits, checklist, files, tags,
 * replies, log and read marks, archive, favourites, sharing with viewers, cards shared to chats (delivered by the
 * message area), due-date calendars) and the presigned upload of card files (/user_service/v3/kanban/presigned/{user};
 * the bytes go to StandInServer.files under the object key the app later downloads by, GET /kanban/<key> on the file
 * address). Replies are {"status":1,...} as the app's screens read them; every reply is computed from what was
 * stored. A one-to-one room id is "smallId-bigId"; a group room's members come from StandInServer.roomMembers.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps every kanban in memory, one per chat room, and answers each kanban route from that state.
 * A typical handler resolves the caller with user(), fetches the kanban through kanban() or
 * editable(), which throw a NOT_FOUND or NO_PERMISSION status reply, changes the stored board,
 * card or tag JSON in place, and appends an entry through log(). The single ids counter supplies
 * every kanban, board, card, checklist item, tag, reply, log and shared-message id. now() supplies
 * strictly increasing times for ordering. A card file goes through presigned(), which records its
 * key in pending, then upload(), which stores the bytes under that key, then download().
 */
public final class KanbanArea implements StandInServer.Area {

    /** Status the app's card screen reads as "card deleted". */
    static final int CARD_DELETED = 800;
    static final int NO_PERMISSION = 31;
    static final int NOT_FOUND = 2;

    public static final class Kanban {
        public final long id;
        public final String roomId;
        public volatile String title = "";
        public volatile int background;
        public volatile String coverObject = "";
        public final List<JSONObject> boards = new CopyOnWriteArrayList<>();
        public final List<JSONObject> cards = new CopyOnWriteArrayList<>();
        public final List<JSONObject> tags = new CopyOnWriteArrayList<>();
        public final List<JSONObject> log = new CopyOnWriteArrayList<>();
        /** viewer account id → editAuth (1 may edit). */
        public final Map<Long, Integer> viewers = new ConcurrentHashMap<>();
        public final Set<Long> favorites = ConcurrentHashMap.newKeySet();
        public final Map<Long, Long> readTime = new ConcurrentHashMap<>();

        Kanban(long id, String roomId) {
            this.id = id;
            this.roomId = roomId;
        }

        public JSONObject card(long cardId) {
            for (JSONObject card : cards) {
                if (card.optLong("cardId") == cardId) {
                    return card;
                }
            }
            return null;
        }

        public JSONObject board(long boardId) {
            for (JSONObject board : boards) {
                if (board.optLong("boardId") == boardId) {
                    return board;
                }
            }
            return null;
        }

        long lastLogTime() {
            return log.isEmpty() ? 0 : log.get(log.size() - 1).optLong("createTime");
        }
    }

    private StandInServer server;
    private final AtomicLong ids = new AtomicLong(1);
    private final AtomicLong clock = new AtomicLong();
    public final Map<Long, Kanban> kanbans = new ConcurrentHashMap<>();

    @Override
    public void register(StandInServer server) {
        this.server = server;
        String base = "/message/v2/kanban/(\\d+)";
        server.route("POST", base + "/start", this::start);
        server.route("GET", base + "/all", call -> list(call, false));
        server.route("GET", base + "/all/simple", call -> list(call, true));
        server.route("POST", base + "/default/title", this::defaultTitle);
        server.route("GET", base + "/info", this::info);
        server.route("PUT", base + "/info", this::putInfo);
        server.route("POST", base + "/favorite", call -> favorite(call, true));
        server.route("DELETE", base + "/favorite", call -> favorite(call, false));
        server.route("POST", base + "/read", this::read);
        server.route("GET", base + "/log", call -> log(call, false));
        server.route("GET", base + "/card/log", call -> log(call, true));
        server.route("GET", base + "/board", call -> ok(boardsJson(kanban(call), true)));
        server.route("POST", base + "/board", this::postBoard);
        server.route("DELETE", base + "/board", this::deleteBoard);
        server.route("PUT", base + "/board/title", this::boardTitle);
        server.route("PUT", base + "/board/position", this::boardPosition);
        server.route("POST", base + "/card", this::postCard);
        server.route("DELETE", base + "/card", this::deleteCard);
        server.route("GET", base + "/card/list", this::cardList);
        server.route("GET", base + "/card/detail", this::cardDetail);
        server.route("PUT", base + "/card/edit", this::cardEdit);
        server.route("PUT", base + "/card/title", this::cardEdit);
        server.route("PUT", base + "/card/board", this::cardEdit);
        server.route("PUT", base + "/card/position", this::cardEdit);
        server.route("PUT", base + "/card/archive", call -> archive(call, true));
        server.route("PUT", base + "/card/unarchive", call -> archive(call, false));
        server.route("PUT", base + "/card/archive/all", this::archiveAll);
        server.route("POST", base + "/card/copy", this::copyCard);
        server.route("POST", base + "/card/share", this::shareCard);
        server.route("POST", base + "/card/reply", this::postReply);
        server.route("DELETE", base + "/card/reply", this::deleteReply);
        server.route("POST", base + "/card/file", this::addFiles);
        server.route("PUT", base + "/card/delete/files", this::deleteFiles);
        server.route("POST", base + "/card/tag", call -> cardTags(call, true));
        server.route("PUT", base + "/card/delete/tag", call -> cardTags(call, false));
        server.route("POST", base + "/card/checklist/item", this::checklistAdd);
        server.route("PUT", base + "/card/checklist/item", this::checklistModify);
        server.route("DELETE", base + "/card/checklist/item", this::checklistDelete);
        server.route("GET", base + "/tag", call -> ok(new JSONArray(kanban(call).tags)));
        server.route("POST", base + "/tag", this::postTag);
        server.route("PUT", base + "/tag", this::putTag);
        server.route("DELETE", base + "/tag", this::deleteTag);
        server.route("GET", base + "/archive", this::archived);
        server.route("GET", base + "/share", this::share);
        server.route("PUT", base + "/share/invite", this::invite);
        server.route("PUT", base + "/share/kick", this::kick);
        server.route("GET", base + "/kanban/calendar", this::kanbanCalendar);
        server.route("GET", base + "/calendar", this::myCalendar);
        server.route("POST", base + "/notify/expire/(\\d+)", this::notifyExpire);
        server.route("GET", "/user_service/v3/kanban/presigned/(\\d+)", this::presigned);
        server.route("POST", "/kanban-upload", this::upload);
        server.route("GET", "/kanban/(.+)", this::download);
    }

    // ---- access

    private Users.User user(Call call) {
        Users.User user = call.requireUser();
        if (user.id != call.groupLong(1)) {
            throw Reply.fail(401, "not this account");
        }
        return user;
    }

    /** Members of a room: both ends of a one-to-one room "a-b", or a group room's members. */
    public boolean inRoom(String roomId, long userId) {
        if (roomId.contains("-")) {
            for (String id : roomId.split("-")) {
                if (id.equals(String.valueOf(userId))) {
                    return true;
                }
            }
            return false;
        }
        Set<Long> members = server.roomMembers.get(Long.parseLong(roomId));
        return members != null && members.contains(userId);
    }

    private boolean canSee(Kanban kanban, long userId) {
        return inRoom(kanban.roomId, userId) || kanban.viewers.containsKey(userId);
    }

    private boolean canEdit(Kanban kanban, long userId) {
        return inRoom(kanban.roomId, userId) || Integer.valueOf(1).equals(kanban.viewers.get(userId));
    }

    private static Reply status(int status) throws Exception {
        return Reply.json(new JSONObject(Map.of("status", status)));
    }

    private static Reply ok(Object data) throws Exception {
        JSONObject reply = new JSONObject();
        reply.put("status", 1);
        reply.put("data", data);
        return Reply.json(reply);
    }

    /** The kanban the call names ("kanbanId" in query or body) that the caller may see, or a reply with a status. */
    private Kanban kanban(Call call) throws Exception {
        Users.User user = user(call);
        Kanban kanban = kanbans.get(call.paramLong("kanbanId"));
        if (kanban == null) {
            throw new Reply.Failure(status(NOT_FOUND));
        }
        if (!canSee(kanban, user.id)) {
            throw new Reply.Failure(status(NO_PERMISSION));
        }
        return kanban;
    }

    private Kanban editable(Call call) throws Exception {
        Kanban kanban = kanban(call);
        if (!canEdit(kanban, call.user().id)) {
            throw new Reply.Failure(status(NO_PERMISSION));
        }
        return kanban;
    }

    private JSONObject card(Call call, Kanban kanban) throws Exception {
        JSONObject card = kanban.card(call.paramLong("cardId"));
        if (card == null) {
            throw new Reply.Failure(status(CARD_DELETED));
        }
        return card;
    }

    private long now() {
        // strictly increasing, so log order and read marks never tie
        return clock.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    private void log(Kanban kanban, Users.User user, JSONObject card, long boardId, int actionType, String actionValue) throws Exception {
        JSONObject board = kanban.board(boardId);
        JSONObject entry = new JSONObject();
        entry.put("id", ids.getAndIncrement());
        entry.put("kanbanId", kanban.id);
        entry.put("userId", user.id);
        entry.put("userName", user.name);
        entry.put("cardId", card == null ? 0 : card.optLong("cardId"));
        entry.put("cardTitle", card == null ? "" : card.optString("title"));
        entry.put("boardId", boardId);
        entry.put("boardTitle", board == null ? "" : board.optString("title"));
        entry.put("createTime", now());
        entry.put("actionType", actionType);
        entry.put("actionValue", actionValue == null ? "" : actionValue);
        kanban.log.add(entry);
    }

    // ---- kanbans

    public Kanban kanbanOfRoom(String roomId) {
        for (Kanban kanban : kanbans.values()) {
            if (kanban.roomId.equals(roomId)) {
                return kanban;
            }
        }
        return null;
    }

    private Reply start(Call call) throws Exception {
        Users.User user = user(call);
        String roomId = call.param("roomId");
        if (roomId == null || !inRoom(roomId, user.id)) {
            return status(NO_PERMISSION);
        }
        synchronized (this) {
            Kanban kanban = kanbanOfRoom(roomId);
            if (kanban == null) {
                kanban = new Kanban(ids.getAndIncrement(), roomId);
                kanbans.put(kanban.id, kanban);
                log(kanban, user, null, 0, 0, "");
            }
            JSONObject reply = new JSONObject();
            reply.put("status", 1);
            reply.put("kanbanId", kanban.id);
            return Reply.json(reply);
        }
    }

    private JSONObject summary(Kanban kanban, long userId) throws Exception {
        JSONObject json = new JSONObject();
        json.put("kanbanId", kanban.id);
        json.put("title", kanban.title);
        json.put("roomId", kanban.roomId);
        json.put("background", kanban.background);
        json.put("coverObject", kanban.coverObject);
        json.put("lastLogTime", kanban.lastLogTime());
        json.put("readTime", kanban.readTime.getOrDefault(userId, 0L));
        json.put("readLogTime", kanban.readTime.getOrDefault(userId, 0L));
        json.put("favorite", kanban.favorites.contains(userId) ? 1 : 0);
        int count = 0;
        int expiring = 0;
        JSONObject last = null;
        long soon = System.currentTimeMillis() + 3L * 24 * 3600 * 1000;
        for (JSONObject card : kanban.cards) {
            if (card.optInt("isArchive") == 1) {
                continue;
            }
            count++;
            long expire = card.optLong("expire");
            if (expire > 0 && expire < soon) {
                expiring++;
            }
            if (last == null || card.optLong("createTime") > last.optLong("createTime")) {
                last = card;
            }
        }
        json.put("cardCount", count);
        json.put("expireCardCount", expiring);
        if (last != null) {
            json.put("lastCardId", last.optLong("cardId"));
            json.put("lastCardTitle", last.optString("title"));
            json.put("lastCardPayload", last.optString("payload"));
            json.put("lastCardColor", last.optInt("color"));
        }
        return json;
    }

    private Reply list(Call call, boolean simple) throws Exception {
        Users.User user = user(call);
        JSONArray data = new JSONArray();
        for (Kanban kanban : kanbans.values()) {
            if (canSee(kanban, user.id)) {
                JSONObject json = summary(kanban, user.id);
                if (simple) {
                    json.put("board", boardsJson(kanban, false));
                }
                data.put(json);
            }
        }
        return ok(data);
    }

    /** Titles of rooms the app can't name: the other account's nickname (or name) of a one-to-one room, or the
     *  kanban's title. */
    private Reply defaultTitle(Call call) throws Exception {
        Users.User user = user(call);
        JSONArray rooms = call.json().optJSONArray("roomIds");
        JSONArray data = new JSONArray();
        for (int i = 0; rooms != null && i < rooms.length(); i++) {
            String roomId = rooms.optString(i);
            if (!inRoom(roomId, user.id) && (kanbanOfRoom(roomId) == null || !canSee(kanbanOfRoom(roomId), user.id))) {
                continue;
            }
            StringBuilder title = new StringBuilder();
            if (roomId.contains("-")) {
                for (String id : roomId.split("-")) {
                    Users.User other = server.users.byId(Long.parseLong(id));
                    if (other != null && other.id != user.id) {
                        title.append(title.length() > 0 ? "-" : "").append(other.nickname.isEmpty() ? other.name : other.nickname);
                    }
                }
            } else if (kanbanOfRoom(roomId) != null) {
                title.append(kanbanOfRoom(roomId).title);
            }
            data.put(new JSONObject().put("roomId", roomId).put("title", title.toString()));
        }
        return ok(data);
    }

    private JSONArray boardsJson(Kanban kanban, boolean withCards) throws Exception {
        List<JSONObject> boards = new ArrayList<>(kanban.boards);
        boards.sort(Comparator.comparingDouble(b -> b.optDouble("position")));
        JSONArray array = new JSONArray();
        for (JSONObject board : boards) {
            JSONObject json = new JSONObject(board.toString());
            if (withCards) {
                JSONArray cards = new JSONArray();
                for (JSONObject card : cardsOf(kanban, board.optLong("boardId"))) {
                    cards.put(cardJson(kanban, card));
                }
                json.put("data", cards);
            }
            array.put(json);
        }
        return array;
    }

    private List<JSONObject> cardsOf(Kanban kanban, long boardId) {
        List<JSONObject> cards = new ArrayList<>();
        for (JSONObject card : kanban.cards) {
            if (card.optLong("boardId") == boardId && card.optInt("isArchive") == 0) {
                cards.add(card);
            }
        }
        cards.sort(Comparator.comparingDouble(c -> c.optDouble("position")));
        return cards;
    }

    private Reply info(Call call) throws Exception {
        Users.User user = user(call);
        Kanban kanban = kanbanOfRoom(call.param("roomId"));
        if (kanban == null) {
            return status(NOT_FOUND);
        }
        if (!canSee(kanban, user.id)) {
            return status(NO_PERMISSION);
        }
        JSONObject json = summary(kanban, user.id);
        json.put("board", boardsJson(kanban, true));
        json.put("viewer", viewersJson(kanban));
        return ok(json);
    }

    private Reply putInfo(Call call) throws Exception {
        Kanban kanban = editable(call);
        JSONObject body = call.json();
        if (body.has("title")) {
            kanban.title = body.optString("title");
        }
        kanban.coverObject = body.optString("coverObject", "");
        if (body.has("background")) {
            kanban.background = body.optInt("background");
        }
        log(kanban, call.user(), null, 0, 3, kanban.coverObject.isEmpty() ? String.valueOf(kanban.background) : kanban.coverObject);
        return status(1);
    }

    private Reply favorite(Call call, boolean add) throws Exception {
        Kanban kanban = kanban(call);
        if (add) {
            kanban.favorites.add(call.user().id);
        } else {
            kanban.favorites.remove(call.user().id);
        }
        return status(1);
    }

    private Reply read(Call call) throws Exception {
        Kanban kanban = kanban(call);
        kanban.readTime.put(call.user().id, now());
        return status(1);
    }

    /** 50 entries a page, newest first, older than queryLogId when it is not 0. */
    private Reply log(Call call, boolean ofCard) throws Exception {
        Kanban kanban = kanban(call);
        long before = call.paramLong("queryLogId");
        long cardId = ofCard ? call.paramLong("cardId") : 0;
        JSONArray data = new JSONArray();
        for (int i = kanban.log.size() - 1; i >= 0 && data.length() < 50; i--) {
            JSONObject entry = kanban.log.get(i);
            if ((before == 0 || entry.optLong("id") < before) && (!ofCard || entry.optLong("cardId") == cardId)) {
                data.put(entry);
            }
        }
        return ok(data);
    }

    // ---- boards

    private Reply postBoard(Call call) throws Exception {
        Kanban kanban = editable(call);
        double position = 0;
        for (JSONObject board : kanban.boards) {
            position = Math.max(position, board.optDouble("position"));
        }
        JSONObject board = new JSONObject();
        board.put("boardId", ids.getAndIncrement());
        board.put("title", call.json().optString("title", ""));
        board.put("position", position + 1);
        kanban.boards.add(board);
        log(kanban, call.user(), null, board.optLong("boardId"), 1, "");
        return Reply.json(new JSONObject().put("status", 1).put("boardId", board.optLong("boardId")));
    }

    private Reply deleteBoard(Call call) throws Exception {
        Kanban kanban = editable(call);
        JSONObject board = kanban.board(call.paramLong("boardId"));
        if (board == null) {
            return status(NOT_FOUND);
        }
        log(kanban, call.user(), null, board.optLong("boardId"), 17, "");
        kanban.boards.remove(board);
        kanban.cards.removeIf(card -> card.optLong("boardId") == board.optLong("boardId"));
        return status(1);
    }

    private Reply boardTitle(Call call) throws Exception {
        Kanban kanban = editable(call);
        JSONObject board = kanban.board(call.paramLong("boardId"));
        if (board == null) {
            return status(NOT_FOUND);
        }
        String old = board.optString("title");
        board.put("title", call.json().optString("title"));
        log(kanban, call.user(), null, board.optLong("boardId"), 5, old);
        return status(1);
    }

    private Reply boardPosition(Call call) throws Exception {
        Kanban kanban = editable(call);
        JSONObject board = kanban.board(call.paramLong("boardId"));
        if (board == null) {
            return status(NOT_FOUND);
        }
        board.put("position", call.json().optDouble("position"));
        log(kanban, call.user(), null, board.optLong("boardId"), 6, "");
        return status(1);
    }

    // ---- cards

    private JSONArray delegatesJson(JSONArray ids) throws Exception {
        JSONArray array = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Users.User user = server.users.byId(ids.optLong(i));
            if (user != null) {
                array.put(new JSONObject().put("userId", user.id).put("userName", user.name)
                        .put("nickName", user.nickname).put("photo", ""));
            }
        }
        return array;
    }

    /** A card as the app reads it: delegates and tags spelled out, checklist counted. */
    private JSONObject cardJson(Kanban kanban, JSONObject card) throws Exception {
        JSONObject json = new JSONObject(card.toString());
        json.remove("delegateIds");
        json.remove("tagIds");
        json.put("kanbanId", kanban.id);
        json.put("roomId", kanban.roomId);
        json.put("delegates", delegatesJson(card.optJSONArray("delegateIds")));
        JSONArray tags = new JSONArray();
        JSONArray tagIds = card.optJSONArray("tagIds");
        for (JSONObject tag : kanban.tags) {
            for (int i = 0; tagIds != null && i < tagIds.length(); i++) {
                if (tagIds.optLong(i) == tag.optLong("tagId")) {
                    tags.put(tag);
                }
            }
        }
        json.put("tags", tags);
        JSONArray checklist = card.optJSONArray("checklist");
        int checked = 0;
        for (int i = 0; checklist != null && i < checklist.length(); i++) {
            checked += checklist.getJSONObject(i).optInt("checked");
        }
        json.put("checklistCount", new JSONObject().put("total", checklist == null ? 0 : checklist.length()).put("checked", checked));
        return json;
    }

    private JSONArray filesOf(JSONArray sent, Users.User user) throws Exception {
        JSONArray files = new JSONArray();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject file = sent.getJSONObject(i);
            files.put(new JSONObject().put("objectId", file.optString("objectId")).put("filename", file.optString("filename"))
                    .put("size", file.optLong("size")).put("creatorId", user.id).put("creatorName", user.name)
                    .put("establishTime", String.valueOf(now())));
        }
        return files;
    }

    private static JSONArray idArray(Object value) {
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    private Reply postCard(Call call) throws Exception {
        Kanban kanban = editable(call);
        Users.User user = call.user();
        JSONObject body = call.json();
        JSONObject board = kanban.board(body.optLong("boardId"));
        if (board == null) {
            return status(NOT_FOUND);
        }
        if (body.optString("title").trim().isEmpty()) {
            return status(NOT_FOUND);
        }
        double position = body.optDouble("position", -1);
        if (position < 0) {
            position = 0;
            for (JSONObject other : cardsOf(kanban, board.optLong("boardId"))) {
                position = Math.max(position, other.optDouble("position"));
            }
            position += 1;
        }
        JSONObject card = new JSONObject();
        card.put("cardId", ids.getAndIncrement());
        card.put("boardId", board.optLong("boardId"));
        card.put("title", body.optString("title"));
        card.put("color", body.optInt("color"));
        card.put("payload", body.optString("payload", ""));
        card.put("position", position);
        card.put("expire", Math.max(0, body.optLong("expire")));
        card.put("creatorId", user.id);
        card.put("createTime", now());
        card.put("modifyTime", card.optLong("createTime"));
        card.put("isArchive", 0);
        card.put("public", 1);
        card.put("userAuth", 1);
        card.put("delegateIds", idArray(body.opt("delegates")));
        card.put("tagIds", idArray(body.opt("tagIds")));
        JSONArray files = filesOf(body.optJSONArray("files"), user);
        card.put("files", files);
        card.put("coverObject", body.optString("coverObject", ""));
        JSONArray checklist = new JSONArray();
        JSONArray titles = body.optJSONArray("checklistItemTitles");
        for (int i = 0; titles != null && i < titles.length(); i++) {
            checklist.put(new JSONObject().put("itemId", ids.getAndIncrement()).put("title", titles.optString(i)).put("checked", 0));
        }
        card.put("checklist", checklist);
        card.put("reply", new JSONArray());
        kanban.cards.add(card);
        log(kanban, user, card, board.optLong("boardId"), 2, "");
        return Reply.json(new JSONObject().put("status", 1).put("cardId", card.optLong("cardId")));
    }

    private Reply deleteCard(Call call) throws Exception {
        Kanban kanban = editable(call);
        JSONObject card = card(call, kanban);
        kanban.cards.remove(card);
        log(kanban, call.user(), card, card.optLong("boardId"), 4, "");
        return status(1);
    }

    /** Cards of a board after a position; the app's filters: titles, delegates, tag ids. */
    private Reply cardList(Call call) throws Exception {
        Kanban kanban = kanban(call);
        double after = call.query.containsKey("afterPosition") ? Double.parseDouble(call.query.get("afterPosition").replace(',', '.')) : 0;
        String rawQuery = call.query.isEmpty() ? "" : "&" + String.join("&", queryPairs(call));
        JSONArray data = new JSONArray();
        for (JSONObject card : cardsOf(kanban, call.paramLong("boardId"))) {
            if (card.optDouble("position") <= after && after > 0) {
                continue;
            }
            boolean keep = true;
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith("filterTitles=")) {
                    keep &= card.optString("title").contains(pair.substring(13));
                } else if (pair.startsWith("filterDelegates=")) {
                    keep &= containsId(list(card.optJSONArray("delegateIds")), pair.substring(16));
                } else if (pair.startsWith("filterTagIds=")) {
                    keep &= containsId(list(card.optJSONArray("tagIds")), pair.substring(13));
                }
            }
            if (keep) {
                data.put(cardJson(kanban, card));
            }
        }
        return ok(data);
    }

    private static List<String> queryPairs(Call call) {
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> entry : call.query.entrySet()) {
            pairs.add(entry.getKey() + "=" + entry.getValue());
        }
        return pairs;
    }

    private Reply cardDetail(Call call) throws Exception {
        Kanban kanban = kanban(call);
        JSONObject json = cardJson(kanban, card(call, kanban));
        json.put("userAuth", canEdit(kanban, call.user().id) ? 1 : 0);
        return ok(json);
    }

    /** The card edits (edit, title, board, position): each key sent is set; "" for delegates or tagIds clears them. */
    private Reply cardEdit(Call call) throws Exception {
        Kanban kanban = editable(call);
        JSONObject card = card(call, kanban);
        JSONObject body = call.json();
        Users.User user = call.user();
        if (body.has("title")) {
            if (body.optString("title").trim().isEmpty()) {
                return status(NOT_FOUND);
            }
            if (!body.optString("title").equals(card.optString("title"))) {
                log(kanban, user, card, card.optLong("boardId"), 7, card.optString("title"));
            }
            card.put("title", body.optString("title"));
        }
        for (String key : new String[]{"color", "payload", "coverObject", "expire"}) {
            if (body.has(key)) {
                card.put(key, body.get(key));
            }
        }
        if (body.has("expire")) {
            log(kanban, user, card, card.optLong("boardId"), 11, String.valueOf(body.optLong("expire")));
        }
        if (body.has("boardId") && body.optLong("boardId") != card.optLong("boardId")) {
            JSONObject from = kanban.board(card.optLong("boardId"));
            if (kanban.board(body.optLong("boardId")) == null) {
                return status(NOT_FOUND);
            }
            card.put("boardId", body.optLong("boardId"));
            log(kanban, user, card, body.optLong("boardId"), 12, from == null ? "" : from.optString("title"));
        }
        if (body.has("position")) {
            card.put("position", body.optDouble("position"));
        }
        if (body.has("delegates")) {
            card.put("delegateIds", idArray(body.opt("delegates")));
            log(kanban, user, card, card.optLong("boardId"), 10, String.valueOf(body.opt("delegates")));
        }
        if (body.has("tagIds")) {
            card.put("tagIds", idArray(body.opt("tagIds")));
        }
        card.put("modifyTime", now());
        return status(1);
    }

    private Reply archive(Call call, boolean archive) throws Exception {
        Kanban kanban = editable(call);
        JSONObject card = card(call, kanban);
        card.put("isArchive", archive ? 1 : 0);
        card.put("archiveTime", archive ? now() : 0);
        log(kanban, call.user(), card, card.optLong("boardId"), archive ? 8 : 9, "");
        return status(1);
    }

    private Reply archiveAll(Call call) throws Exception {
        Kanban kanban = editable(call);
        for (JSONObject card : cardsOf(kanban, call.paramLong("boardId"))) {
            card.put("isArchive", 1);
            card.put("archiveTime", now());
            log(kanban, call.user(), card, card.optLong("boardId"), 8, "");
        }
        return status(1);
    }

    /** Archived cards, newest archive first, older than archiveTime when it is not 0; 200 a page. */
    private Reply archived(Call call) throws Exception {
        Kanban kanban = kanban(call);
        long before = call.paramLong("archiveTime");
        List<JSONObject> cards = new ArrayList<>();
        for (JSONObject card : kanban.cards) {
            if (card.optInt("isArchive") == 1 && (before == 0 || card.optLong("archiveTime") < before)) {
                cards.add(card);
            }
        }
        cards.sort(Comparator.comparingLong((JSONObject c) -> c.optLong("archiveTime")).reversed());
        JSONArray data = new JSONArray();
        for (JSONObject card : cards.subList(0, Math.min(200, cards.size()))) {
            data.put(cardJson(kanban, card));
        }
        return ok(data);
    }

    private Reply copyCard(Call call) throws Exception {
        Users.User user = user(call);
        JSONObject body = call.json();
        Kanban source = kanbans.get(body.optLong("sourceKanbanId"));
        Kanban target = kanbans.get(body.optLong("targetKanbanId"));
        if (source == null || target == null || !canSee(source, user.id) || !canEdit(target, user.id)) {
            return status(NO_PERMISSION);
        }
        JSONObject card = source.card(body.optLong("sourceCardId"));
        if (card == null) {
            return status(CARD_DELETED);
        }
        if (target.board(body.optLong("targetBoardId")) == null) {
            return status(NOT_FOUND);
        }
        JSONObject copy = new JSONObject(card.toString());
        copy.put("cardId", ids.getAndIncrement());
        copy.put("boardId", body.optLong("targetBoardId"));
        copy.put("createTime", now());
        copy.put("isArchive", 0);
        copy.put("creatorId", user.id);
        if (body.has("title")) {
            copy.put("title", body.optString("title"));
        }
        if (body.has("payload")) {
            copy.put("payload", body.optString("payload"));
        }
        if (!body.optBoolean("copyFile")) {
            copy.put("files", new JSONArray());
        }
        if (!body.optBoolean("copyTag") || source != target) {
            copy.put("tagIds", new JSONArray());
        }
        if (!body.optBoolean("copyExpire")) {
            copy.put("expire", 0);
        }
        if (!body.optBoolean("copyDelegate")) {
            copy.put("delegateIds", new JSONArray());
        }
        if (!body.optBoolean("copyReply")) {
            copy.put("reply", new JSONArray());
        }
        double position = 0;
        for (JSONObject other : cardsOf(target, copy.optLong("boardId"))) {
            position = Math.max(position, other.optDouble("position"));
        }
        copy.put("position", position + 1);
        target.cards.add(copy);
        log(target, user, copy, copy.optLong("boardId"), 13, "");
        return Reply.json(new JSONObject().put("status", 1).put("cardId", copy.optLong("cardId")));
    }

    /** Sharing a card to chats: the stand-in notes each topic it was shared to on the card and sends the shared card
     *  (type 906) there from the sharer through the message area, as the app's own sends arrive; its body is the card
     *  as the chat shows and opens it, in Base64 (hash_type 7). */
    private Reply shareCard(Call call) throws Exception {
        Kanban kanban = kanban(call);
        JSONObject card = card(call, kanban);
        Users.User user = call.user();
        JSONArray topics = call.json().optJSONArray("topic");
        JSONArray shared = card.optJSONArray("sharedTo") == null ? new JSONArray() : card.optJSONArray("sharedTo");
        String body = java.util.Base64.getEncoder().encodeToString(new JSONObject().put("kanbanId", kanban.id)
                .put("roomId", kanban.roomId).put("cardId", card.optLong("cardId")).put("cardTitle", card.optString("title"))
                .put("kanbanTitle", call.json().optString("kanbanTitle")).put("createTime", card.optLong("createTime"))
                .put("modifyTime", card.optLong("modifyTime")).put("delegates", delegatesJson(card.optJSONArray("delegateIds")))
                .toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        card.put("sharedTo", shared);
        for (int i = 0; topics != null && i < topics.length(); i++) {
            shared.put(topics.get(i));
            String topic = topics.optString(i);
            long now = now();
            JSONObject message = new JSONObject().put("user_id", user.name).put("display_name", user.nickname)
                    .put("id", ids.getAndIncrement()).put("time", now).put("type", 906).put("hash_type", 7)
                    .put("hash_content", body).put("hash_content_key", "").put("hash_id", -1).put("from", 0).put("msg_from", 0)
                    .put("receiver", topic.startsWith("user/") ? topic.split("/")[1] : "*").put("send_time", now)
                    .put("uuid", "").put("read_to_delete_millisecond", 0).put("duplicate_check_mode", 0);
            server.area(MessagesArea.class).send(user, topic, 906, message.toString());
        }
        return status(1);
    }

    private Reply postReply(Call call) throws Exception {
        Kanban kanban = kanban(call);
        JSONObject card = card(call, kanban);
        Users.User user = call.user();
        JSONObject reply = new JSONObject().put("replyId", ids.getAndIncrement()).put("creatorId", user.id)
                .put("creatorName", user.name).put("createTime", now()).put("payload", call.json().optString("payload", ""));
        card.getJSONArray("reply").put(reply);
        log(kanban, user, card, card.optLong("boardId"), 14, "");
        return Reply.json(new JSONObject().put("status", 1).put("replyId", reply.optLong("replyId")));
    }

    private Reply deleteReply(Call call) throws Exception {
        Kanban kanban = kanban(call);
        long replyId = call.paramLong("replyId");
        for (JSONObject card : kanban.cards) {
            JSONArray replies = card.getJSONArray("reply");
            for (int i = 0; i < replies.length(); i++) {
                JSONObject reply = replies.getJSONObject(i);
                if (reply.optLong("replyId") == replyId) {
                    if (reply.optLong("creatorId") != call.user().id) {
                        return status(NO_PERMISSION);
                    }
                    replies.remove(i);
                    return status(1);
                }
            }
        }
        return status(NOT_FOUND);
    }

    private Reply addFiles(Call call) throws Exception {
        Kanban kanban = editable(call);
        JSONObject card = card(call, kanban);
        JSONArray files = card.getJSONArray("files");
        JSONArray added = filesOf(call.json().optJSONArray("files"), call.user());
        for (int i = 0; i < added.length(); i++) {
            files.put(added.get(i));
        }
        log(kanban, call.user(), card, card.optLong("boardId"), 19, "");
        return status(1);
    }

    private Reply deleteFiles(Call call) throws Exception {
        Kanban kanban = editable(call);
        JSONObject card = card(call, kanban);
        List<Object> gone = list(idArray(call.json().opt("objectIds")));
        JSONArray kept = new JSONArray();
        JSONArray files = card.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            if (!gone.contains(files.getJSONObject(i).optString("objectId"))) {
                kept.put(files.get(i));
            }
        }
        card.put("files", kept);
        log(kanban, call.user(), card, card.optLong("boardId"), 21, "");
        return status(1);
    }

    private Reply cardTags(Call call, boolean add) throws Exception {
        Kanban kanban = editable(call);
        JSONObject card = card(call, kanban);
        List<Object> sent = list(idArray(call.json().opt("tagIds")));
        JSONArray tagIds = new JSONArray();
        for (Object id : list(card.getJSONArray("tagIds"))) {
            if (add || !containsId(sent, id)) {
                tagIds.put(id);
            }
        }
        if (add) {
            for (Object id : sent) {
                if (!containsId(list(tagIds), id)) {
                    tagIds.put(id);
                }
            }
        }
        card.put("tagIds", tagIds);
        return status(1);
    }

    private static List<Object> list(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.opt(i));
        }
        return list;
    }

    private static boolean containsId(List<Object> ids, Object id) {
        for (Object other : ids) {
            if (String.valueOf(other).equals(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    private Reply checklistAdd(Call call) throws Exception {
        Kanban kanban = editable(call);
        JSONObject card = card(call, kanban);
        JSONObject item = new JSONObject().put("itemId", ids.getAndIncrement()).put("title", call.json().optString("title"))
                .put("checked", 0);
        card.getJSONArray("checklist").put(item);
        return Reply.json(new JSONObject().put("status", 1).put("data", item));
    }

    private JSONObject checkItem(JSONObject card, long itemId) throws Exception {
        JSONArray checklist = card.getJSONArray("checklist");
        for (int i = 0; i < checklist.length(); i++) {
            if (checklist.getJSONObject(i).optLong("itemId") == itemId) {
                return checklist.getJSONObject(i);
            }
        }
        throw new Reply.Failure(status(NOT_FOUND));
    }

    private Reply checklistModify(Call call) throws Exception {
        Kanban kanban = editable(call);
        JSONObject item = checkItem(card(call, kanban), call.paramLong("itemId"));
        JSONObject body = call.json();
        if (body.has("title")) {
            item.put("title", body.optString("title"));
        }
        if (body.has("checked")) {
            item.put("checked", body.optInt("checked"));
        }
        return status(1);
    }

    private Reply checklistDelete(Call call) throws Exception {
        Kanban kanban = editable(call);
        JSONObject card = card(call, kanban);
        JSONObject item = checkItem(card, call.paramLong("itemId"));
        JSONArray kept = new JSONArray();
        JSONArray checklist = card.getJSONArray("checklist");
        for (int i = 0; i < checklist.length(); i++) {
            if (checklist.get(i) != item) {
                kept.put(checklist.get(i));
            }
        }
        card.put("checklist", kept);
        return status(1);
    }

    // ---- tags

    private Reply postTag(Call call) throws Exception {
        Kanban kanban = editable(call);
        String title = call.json().optString("title", "");
        if (title.trim().isEmpty()) {
            return status(NOT_FOUND);
        }
        JSONObject tag = new JSONObject().put("tagId", ids.getAndIncrement()).put("title", title)
                .put("color", call.json().optInt("color"));
        kanban.tags.add(tag);
        return Reply.json(new JSONObject().put("status", 1).put("tagId", tag.optLong("tagId")));
    }

    private JSONObject tag(Kanban kanban, long tagId) throws Exception {
        for (JSONObject tag : kanban.tags) {
            if (tag.optLong("tagId") == tagId) {
                return tag;
            }
        }
        throw new Reply.Failure(status(NOT_FOUND));
    }

    private Reply putTag(Call call) throws Exception {
        Kanban kanban = editable(call);
        JSONObject tag = tag(kanban, call.paramLong("tagId"));
        tag.put("title", call.json().optString("title", tag.optString("title")));
        tag.put("color", call.json().optInt("color", tag.optInt("color")));
        return status(1);
    }

    private Reply deleteTag(Call call) throws Exception {
        Kanban kanban = editable(call);
        JSONObject tag = tag(kanban, call.paramLong("tagId"));
        kanban.tags.remove(tag);
        for (JSONObject card : kanban.cards) {
            JSONArray kept = new JSONArray();
            for (Object id : list(card.getJSONArray("tagIds"))) {
                if (!String.valueOf(id).equals(String.valueOf(tag.optLong("tagId")))) {
                    kept.put(id);
                }
            }
            card.put("tagIds", kept);
        }
        return status(1);
    }

    // ---- sharing

    private JSONArray viewersJson(Kanban kanban) throws Exception {
        JSONArray array = new JSONArray();
        for (Map.Entry<Long, Integer> viewer : kanban.viewers.entrySet()) {
            Users.User user = server.users.byId(viewer.getKey());
            array.put(new JSONObject().put("userId", viewer.getKey()).put("editAuth", viewer.getValue())
                    .put("userName", user == null ? "" : user.name));
        }
        return array;
    }

    private Reply share(Call call) throws Exception {
        return ok(viewersJson(kanban(call)));
    }

    private Reply invite(Call call) throws Exception {
        Kanban kanban = editable(call);
        int editAuth = call.json().optInt("editAuth");
        for (Object id : list(idArray(call.json().opt("viewers")))) {
            long userId = Long.parseLong(String.valueOf(id));
            if (server.users.byId(userId) == null) {
                return status(NOT_FOUND);
            }
            boolean isNew = !kanban.viewers.containsKey(userId);
            kanban.viewers.put(userId, editAuth);
            if (isNew) {
                log(kanban, call.user(), null, 0, 15, String.valueOf(userId));
            }
        }
        return status(1);
    }

    private Reply kick(Call call) throws Exception {
        Kanban kanban = editable(call);
        for (Object id : list(idArray(call.json().opt("viewers")))) {
            long userId = Long.parseLong(String.valueOf(id));
            if (kanban.viewers.remove(userId) != null) {
                log(kanban, call.user(), null, 0, 16, String.valueOf(userId));
            }
        }
        return status(1);
    }

    // ---- calendars

    private Reply kanbanCalendar(Call call) throws Exception {
        Kanban kanban = kanban(call);
        JSONArray data = new JSONArray();
        for (JSONObject card : kanban.cards) {
            if (card.optLong("expire") > 0 && card.optInt("isArchive") == 0) {
                data.put(cardJson(kanban, card));
            }
        }
        return ok(data);
    }

    /** Cards with a due date in every kanban the account sees, in the shape KanbanCardItem reads, by due date and
     *  then kanban (the screen groups them so). */
    private Reply myCalendar(Call call) throws Exception {
        Users.User user = user(call);
        List<JSONObject> due = new ArrayList<>();
        for (Kanban kanban : kanbans.values()) {
            if (!canSee(kanban, user.id)) {
                continue;
            }
            for (JSONObject card : kanban.cards) {
                if (card.optLong("expire") > 0 && card.optInt("isArchive") == 0) {
                    JSONObject json = cardJson(kanban, card);
                    json.put("cardTitle", card.optString("title"));
                    json.put("cardColor", card.optInt("color"));
                    json.put("kanbanTitle", kanban.title);
                    due.add(json);
                }
            }
        }
        due.sort(Comparator.comparingLong((JSONObject c) -> c.optLong("expire")).thenComparingLong(c -> c.optLong("kanbanId")));
        return ok(new JSONArray(due));
    }

    /** Sets how many days before a due date the account is reminded (the stand-in keeps it on the account). */
    private Reply notifyExpire(Call call) throws Exception {
        Users.User user = user(call);
        user.data.put("kanbanNotifyExpireDays", (int) call.groupLong(2));
        return status(1);
    }

    // ---- files

    /** num presigned POST forms for card files; each object key is what the app then downloads by. */
    private Reply presigned(Call call) throws Exception {
        Users.User user = user(call);
        int num = Integer.parseInt(call.query.getOrDefault("num", "1"));
        JSONArray data = new JSONArray();
        for (int i = 0; i < num; i++) {
            String key = "kanban/" + user.id + "/" + UUID.randomUUID();
            // S3 expects X-Amz-Date as a basic ISO 8601 timestamp and X-Amz-Credential as access
            // key, date, region, service and aws4_request joined by slashes. It also expects a
            // Base64 policy document with an HMAC signature over it. Here the date is epoch
            // milliseconds, the credential is the account name, Policy is a fixed word and the
            // signature is only the hex hash code of the key.
            JSONObject fields = new JSONObject().put("key", key).put("bucket", "kanban").put("X-Amz-Algorithm", "AWS4-HMAC-SHA256")
                    .put("X-Amz-Credential", user.name).put("X-Amz-Date", String.valueOf(System.currentTimeMillis()))
                    .put("Policy", "upload").put("X-Amz-Signature", Integer.toHexString(key.hashCode()));
            pending.put(key, user.id);
            data.put(new JSONObject().put("url", server.url() + "/kanban-upload").put("fields", fields));
        }
        return ok(data);
    }

    private final Map<String, Long> pending = new ConcurrentHashMap<>();

    /** The presigned form post: stores the file under its key; 204 as S3 answers. */
    private Reply upload(Call call) throws Exception {
        Call.Part key = call.part("key");
        Call.Part file = call.part("file");
        // S3 accepts a form POST only when its policy and signature verify, and lets one form be
        // reused until the policy expires. This stub reads only the key and file parts and ignores
        // every other field. It accepts a key only if presigned() issued it, and only once,
        // because remove() takes the key out of pending on first use.
        if (key == null || file == null || pending.remove(key.text()) == null) {
            return Reply.status(403, "{}");
        }
        server.files.put(key.text(), file.bytes);
        return new Reply(204, "application/json", new byte[0]);
    }

    /** A card file as FileManager.downloadKanbanFile fetches it, on the file address by its object key: the stored
     *  bytes. */
    private Reply download(Call call) {
        byte[] bytes = server.files.get("kanban/" + call.group(1));
        if (bytes == null) {
            throw Reply.fail(404, "no such file");
        }
        return Reply.bytes(bytes, "application/octet-stream");
    }
}

/*
 * Part of the stand-in for the app's own servers (see StandInServer): the marketing service under /marketing/…:
 * the daily check-in (its points and the marketing token it hands out), activities, today's task with its missions
 * (progress counted from the mission logs the app sends, points paid once when all are complete), and each
 * account's points, credits and their logs, and its identity-check application. The task of the day and the
 * activities are what the service's operators set (today()).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MarketingArea implements StandInServer.Area {

    /** Points a day's first check-in gives. */
    public static final long CHECK_IN_POINTS = 5;
    /** Points a referral code gives to the one who enters it and to its owner. */
    public static final long REFERRAL_POINTS = 10;

    /** One account's marketing state. */
    public static final class Member {
        public long points;
        public long credits;
        public LocalDate checkedIn;
        public final Map<Long, Integer> missionCounts = new ConcurrentHashMap<>();
        public long collectionTime;
        public final List<JSONObject> pointLog = new ArrayList<>();
        public final List<JSONObject> creditLog = new ArrayList<>();
        public JSONObject authApply;
        /** Prizes won (vouchers are type 3): id, prizeStoreId, type, name, content (the code), imgUrl, createTime,
         *  expireTime, status (1 unredeemed, 2 redeemed). */
        public final List<JSONObject> prizes = new ArrayList<>();
        /** The account whose referral code this account entered (0: none). */
        public long referredBy;
    }

    /** Today's task: id, title, prize points, missions (missionId → content, goal). */
    private volatile JSONObject task;
    private Users users;

    public static Member memberOf(Users.User user) {
        return (Member) user.data.computeIfAbsent("marketing", k -> new Member());
    }

    /** A voucher the account won (a prize of the service's draws): its name, its code, and when it expires. */
    public static JSONObject award(Users.User user, String name, String code, long expireTime) throws Exception {
        Member member = memberOf(user);
        synchronized (member) {
            long id = member.prizes.size() + 1;
            JSONObject prize = new JSONObject().put("id", id).put("prizeStoreId", user.id * 1000 + id).put("type", 3)
                    .put("name", name).put("content", code).put("imgUrl", "").put("createTime", System.currentTimeMillis())
                    .put("expireTime", expireTime).put("status", 1);
            member.prizes.add(prize);
            return prize;
        }
    }

    /** Sets today's task: its id, title, the points it pays, and its missions as {missionId, content, goal}. */
    public void today(long taskId, String title, long prizePoints, Object[]... missions) throws Exception {
        JSONArray list = new JSONArray();
        for (Object[] mission : missions) {
            list.put(new JSONObject().put("missionId", mission[0]).put("content", mission[1]).put("goalNumber", mission[2]));
        }
        long now = System.currentTimeMillis();
        task = new JSONObject().put("taskId", taskId).put("title", title).put("prizeAmount", prizePoints).put("prizeUnit", 1)
                .put("startTime", now - 3600_000L).put("endTime", now + 86_400_000L).put("missions", list);
    }

    /** Today's task as the account sees it: its missions' progress and when it collected the prize. */
    private JSONArray tasks(Member member) throws Exception {
        JSONArray tasks = new JSONArray();
        if (task != null) {
            JSONObject mine = new JSONObject(task.toString()).put("collectionTime", member.collectionTime);
            JSONArray missions = mine.getJSONArray("missions");
            for (int i = 0; i < missions.length(); i++) {
                JSONObject mission = missions.getJSONObject(i);
                mission.put("completeCount", member.missionCounts.getOrDefault(mission.getLong("missionId"), 0));
            }
            tasks.put(mine);
        }
        return tasks;
    }

    /** A log line: its type key is the marketing text key the app shows for it. */
    private static void log(List<JSONObject> log, long amount, String typeKey) throws Exception {
        log.add(0, new JSONObject().put("id", log.size() + 1).put("type", 1).put("typeKey", typeKey).put("amount", amount)
                .put("amountUnit", "marketing_my_point_unit").put("createTime", System.currentTimeMillis()));
    }

    private static Reply ok(JSONObject json) throws Exception {
        return Reply.json(json.put("status", 1));
    }

    @Override
    public void register(StandInServer server) {
        users = server.users;
        server.route("POST", "/marketing/check-in", call -> {
            Users.User user = call.requireUser();
            Member member = memberOf(user);
            JSONObject reply = new JSONObject().put("token", users.issueJwt(user, Users.JWT_LIFETIME_SECONDS))
                    .put("referralCode", "R" + user.id);
            synchronized (member) {
                if (LocalDate.now().equals(member.checkedIn)) {
                    return Reply.json(reply.put("status", 713));
                }
                member.checkedIn = LocalDate.now();
                member.points += CHECK_IN_POINTS;
                log(member.pointLog, CHECK_IN_POINTS, "marketing_point_check_in");
            }
            return ok(reply.put("pointGet", CHECK_IN_POINTS).put("creditGet", 0));
        });
        server.route("GET", "/marketing/activity/information", call ->
                ok(new JSONObject().put("activities", new JSONArray()).put("showInfo", 0)));
        server.route("GET", "/marketing/point/information", call -> ok(new JSONObject().put("amount", memberOf(call.requireUser()).points)));
        server.route("GET", "/marketing/credit/information", call -> ok(new JSONObject().put("amount", memberOf(call.requireUser()).credits)));
        server.route("GET", "/marketing/point/log", call -> ok(new JSONObject().put("logs", new JSONArray(memberOf(call.requireUser()).pointLog))));
        server.route("GET", "/marketing/credit/log", call -> ok(new JSONObject().put("logs", new JSONArray(memberOf(call.requireUser()).creditLog))));
        server.route("GET", "/marketing/mission/today", call ->
                ok(new JSONObject().put("tasks", tasks(memberOf(call.requireUser()))).put("eventTasks", new JSONArray())));
        server.route("POST", "/marketing/mission/log", call -> {
            Member member = memberOf(call.requireUser());
            member.missionCounts.merge(call.paramLong("missionId"), 1, Integer::sum);
            return ok(new JSONObject().put("tasks", tasks(member)));
        });
        server.route("POST", "/marketing/mission/complete", call -> {
            Member member = memberOf(call.requireUser());
            synchronized (member) {
                JSONArray tasks = tasks(member);
                if (tasks.length() == 0 || tasks.getJSONObject(0).getLong("taskId") != call.paramLong("taskId")) {
                    return Reply.json(new JSONObject().put("status", 0).put("message", "no such task"));
                }
                JSONObject today = tasks.getJSONObject(0);
                JSONArray missions = today.getJSONArray("missions");
                for (int i = 0; i < missions.length(); i++) {
                    if (missions.getJSONObject(i).getInt("completeCount") < missions.getJSONObject(i).getInt("goalNumber")) {
                        return Reply.json(new JSONObject().put("status", 0).put("message", "missions not completed"));
                    }
                }
                if (member.collectionTime > 0) {
                    return Reply.json(new JSONObject().put("status", 0).put("message", "already collected"));
                }
                member.collectionTime = System.currentTimeMillis();
                member.points += today.getLong("prizeAmount");
                log(member.pointLog, today.getLong("prizeAmount"), "marketing_point_mission");
                return ok(new JSONObject().put("prize", new JSONObject().put("point", today.getLong("prizeAmount"))));
            }
        });
        server.route("POST", "/marketing/point/transaction", call -> {
            Users.User from = call.requireUser();
            Users.User to = users.byName(call.param("receiver"));
            long amount = call.paramLong("amount");
            if (to == null || to.id == from.id || amount <= 0) {
                return Reply.json(new JSONObject().put("status", 0).put("message", "NO_RECEIVER"));
            }
            Member giver = memberOf(from);
            Member taker = memberOf(to);
            synchronized (MarketingArea.class) {
                if (amount > giver.points) {
                    return Reply.json(new JSONObject().put("status", 0).put("message", "NO_POINT"));
                }
                giver.points -= amount;
                taker.points += amount;
                log(giver.pointLog, -amount, "marketing_point_gift_out");
                log(taker.pointLog, amount, "marketing_point_gift_in");
            }
            return ok(new JSONObject().put("amount", giver.points));
        });
        server.route("POST", "/marketing/activity/share", call -> {
            Users.User user = call.requireUser();
            String code = call.param("referralCode");
            Users.User owner = code != null && code.matches("R\\d+") ? users.byId(Long.parseLong(code.substring(1))) : null;
            if (owner == null || owner.id == user.id) {
                return Reply.json(new JSONObject().put("status", 0).put("messageKey", "marketing_input_code_not_find"));
            }
            Member member = memberOf(user);
            synchronized (MarketingArea.class) {
                if (member.referredBy != 0) {
                    return Reply.json(new JSONObject().put("status", 713).put("message", "USED"));
                }
                member.referredBy = owner.id;
                member.points += REFERRAL_POINTS;
                memberOf(owner).points += REFERRAL_POINTS;
                log(member.pointLog, REFERRAL_POINTS, "marketing_point_referral");
                log(memberOf(owner).pointLog, REFERRAL_POINTS, "marketing_point_referral");
            }
            return ok(new JSONObject().put("messageKey", "marketing_input_code_success"));
        });
        server.route("GET", "/marketing/prize/me", call -> {
            JSONArray list = new JSONArray();
            for (JSONObject prize : memberOf(call.requireUser()).prizes) {
                if (call.param("type") == null || prize.getInt("type") == Integer.parseInt(call.param("type"))) {
                    list.put(prize);
                }
            }
            return ok(new JSONObject().put("prizes", list));
        });
        server.route("POST", "/marketing/prize/voucher/mark", call -> {
            Member member = memberOf(call.requireUser());
            synchronized (member) {
                for (JSONObject prize : member.prizes) {
                    if (prize.getLong("prizeStoreId") == call.paramLong("prizeStoreId")) {
                        if (prize.getLong("expireTime") < System.currentTimeMillis()) {
                            return Reply.json(new JSONObject().put("status", 0).put("message", "EXPIRED"));
                        }
                        prize.put("status", call.paramLong("status") == 2 ? 2 : 1);
                        return ok(new JSONObject().put("messageKey", "marketing_my_prize_mark_success"));
                    }
                }
            }
            return Reply.json(new JSONObject().put("status", 0).put("message", "NO_PRIZE"));
        });
        server.route("GET", "/user_service/v3/marketing/presigned/(\\d+)", call -> {
            // Upload forms for the account settings area's presigned upload (POST /presigned), keyed under id_card/.
            if (call.requireUser().id != call.groupLong(1)) {
                throw Reply.fail(403, "not your upload");
            }
            JSONArray data = new JSONArray();
            for (int i = 0; i < Math.max(1, call.paramLong("num")); i++) {
                String key = "id_card/" + call.group(1) + "/" + java.util.UUID.randomUUID() + "." + call.param("ext");
                data.put(new JSONObject().put("url", server.url() + "/presigned").put("fields", new JSONObject().put("key", key)
                        .put("bucket", "stand-in").put("X-Amz-Algorithm", "AWS4-HMAC-SHA256").put("X-Amz-Credential", "stand-in")
                        .put("X-Amz-Date", "0").put("Policy", "").put("X-Amz-Signature", Integer.toHexString(key.hashCode()))));
            }
            return ok(new JSONObject().put("data", data));
        });
        server.route("POST", "/marketing/authapply", call -> {
            Member member = memberOf(call.requireUser());
            JSONObject body = call.json();
            for (String photo : new String[]{"idFront", "idBack"}) {
                if (!server.files.containsKey(body.optString(photo))) {
                    return Reply.json(new JSONObject().put("status", 0).put("message", "NO_PHOTO"));
                }
            }
            JSONObject apply = new JSONObject(body.toString()).put("status", 0).put("authId", call.requireUser().id);
            apply.remove("uuid");
            member.authApply = apply;
            return ok(new JSONObject());
        });
        server.route("GET", "/marketing/authapply", call -> {
            JSONObject apply = memberOf(call.requireUser()).authApply;
            return ok(new JSONObject().put("data", apply == null ? new JSONObject().put("status", -1) : apply));
        });
    }
}

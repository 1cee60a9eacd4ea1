/*
 * Part of the stand-in for the app's own servers (see StandInServer): the marketing service under /marketing/…
 * (activities, i18n links and the texts, bank and branch lists they name, daily check-in with its marketing JWT and
 * referral code, today's missions, their log and completion, points and their log, point gifts and the participant
 * check, credits and their log, credit export with its detail and cancelling, the personal-data (KYC) application
 * with the ID-card presigned upload, prizes and voucher marks, referral share and coupon exchange). It keeps each
 * account's points, credits, missions, vouchers and applications; what the service offers (activities, today's task,
 * rewards, coupons, texts, banks) is held in public fields a test may change. A KYC application is reviewed by
 * review() (the service's staff).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class MarketingArea implements StandInServer.Area {

    /** One account's marketing state. */
    public static final class Member {
        public long points, credits;
        public String checkInDay = "";
        public String referralCode = "";
        public boolean referred;
        public final List<JSONObject> pointLogs = new ArrayList<>();
        public final List<JSONObject> creditLogs = new ArrayList<>();
        /** Completed count by mission id, and the time today's task was collected, for taskDay. */
        public final Map<Long, Integer> progress = new LinkedHashMap<>();
        public long collectionTime;
        public String taskDay = "";
        public final List<JSONObject> prizes = new ArrayList<>();
        public final Map<Long, JSONObject> exports = new LinkedHashMap<>();
        public JSONObject auth;
        public final List<String> coupons = new ArrayList<>();
    }

    /** What the service offers: activities (MarketActivityData keys), today's task (TaskItem keys; missions with
     *  missionId, content, goalNumber), the check-in reward, the referral reward, coupons (code → points), texts,
     *  bank and branch lists. */
    public final JSONArray activities = new JSONArray();
    public JSONObject task = new JSONObject();
    public long checkInPoints = 5, referralPoints = 20, creditPerCheckIn = 0;
    public final Map<String, Long> coupons = new LinkedHashMap<>();
    public JSONObject texts = new JSONObject();
    public JSONArray banks = new JSONArray();
    public JSONArray branches = new JSONArray();
    private final AtomicLong ids = new AtomicLong(1);
    private Users users;
    private String url;

    public static Member memberOf(Users.User user) {
        return (Member) user.data.computeIfAbsent("marketing", k -> new Member());
    }

    @Override
    public void register(StandInServer server) {
        users = server.users;
        url = server.url();
        json(server, "GET", "/marketing/activity/i18n", call -> ok().put("i18n", new JSONObject()
                .put("bank", url + "/Marketing/config/bank.json").put("sun_num", url + "/Marketing/config/sun_num.json")
                .put("zht", url + "/Marketing/i18n/zht.json")));
        server.route("GET", "/Marketing/config/bank.json", call -> Reply.status(200, banks.toString()));
        server.route("GET", "/Marketing/config/sun_num.json", call -> Reply.status(200, branches.toString()));
        server.route("GET", "/Marketing/i18n/zht.json", call -> Reply.status(200, texts.toString()));
        server.route("GET", "/Marketing/(game|info)/(\\d+)", call -> new Reply(200, "text/html; charset=utf-8",
                ("<html><body>" + call.group(1) + " " + call.group(2) + "</body></html>").getBytes()));
        json(server, "GET", "/marketing/activity/information", call -> ok().put("activities", activities)
                .put("ads", new JSONArray()).put("infoUrl", url + "/Marketing/info/1")
                .put("lCoinInfoUrl", url + "/Marketing/info/2").put("showInfo", 1));
        json(server, "POST", "/marketing/check-in", this::checkIn);
        json(server, "GET", "/marketing/mission/today", call -> {
            Member member = member(call);
            synchronized (member) {
                return ok().put("tasks", tasks(member)).put("eventTasks", new JSONArray());
            }
        });
        json(server, "POST", "/marketing/mission/log", call -> {
            Member member = member(call);
            synchronized (member) {
                JSONArray tasks = tasks(member);
                long missionId = call.paramLong("missionId");
                JSONObject mission = mission(missionId);
                if (mission != null) {
                    int goal = mission.getInt("goalNumber");
                    member.progress.merge(missionId, 1, (a, b) -> Math.min(a + b, goal));
                }
                return ok().put("tasks", tasks(member)).put("logged", tasks.length() > 0 && mission != null);
            }
        });
        json(server, "POST", "/marketing/mission/complete", call -> {
            Member member = member(call);
            synchronized (member) {
                JSONArray tasks = tasks(member);
                if (tasks.length() == 0 || call.paramLong("taskId") != task.getLong("taskId")) {
                    return status(2, "NO_TASK");
                }
                for (JSONObject m : objects(tasks.getJSONObject(0).getJSONArray("missions"))) {
                    if (m.getInt("completeCount") < m.getInt("goalNumber")) {
                        return status(3, "MISSION_NOT_DONE");
                    }
                }
                if (member.collectionTime > 0) {
                    return status(713, "ALREADY_COLLECTED");
                }
                member.collectionTime = System.currentTimeMillis();
                long point = task.getLong("prizeAmount");
                addPoints(member, point, "marketing_point_type_mission");
                return ok().put("prize", new JSONObject().put("point", point));
            }
        });
        json(server, "GET", "/marketing/point/information", call -> ok().put("amount", member(call).points));
        json(server, "GET", "/marketing/point/log", call -> logs(member(call).pointLogs, call));
        json(server, "POST", "/marketing/point/transaction", this::giftPoints);
        json(server, "GET", "/marketing/isParticipant", call -> {
            member(call);
            Users.User target = users.byId(call.paramLong("receiver"));
            return ok().put("isParticipant", target != null && !memberOf(target).checkInDay.isEmpty());
        });
        json(server, "GET", "/marketing/credit/information", call -> ok().put("amount", member(call).credits));
        json(server, "GET", "/marketing/credit/log", call -> logs(member(call).creditLogs, call));
        json(server, "POST", "/marketing/credit/export", this::export);
        json(server, "GET", "/marketing/transactionapply", call -> {
            JSONObject apply = member(call).exports.get(call.paramLong("applyId"));
            return apply == null ? status(26, "NO_DATA") : ok().put("data", apply);
        });
        json(server, "PUT", "/marketing/credit/exportStatus", this::cancelExport);
        json(server, "GET", "/marketing/authapply", call -> {
            Member member = member(call);
            return member.auth == null ? status(26, "NO_DATA") : ok().put("data", member.auth);
        });
        json(server, "POST", "/marketing/authapply", call -> {
            Member member = member(call);
            synchronized (member) {
                if (member.auth != null && member.auth.getInt("status") != 2) {
                    return status(713, "ALREADY_APPLIED").put("messageKey", "marketing_my_profile_setting_status_in_review");
                }
                JSONObject auth = new JSONObject(call.json().toString()).put("authId", ids.getAndIncrement()).put("status", 0);
                member.auth = auth;
                return ok();
            }
        });
        json(server, "GET", "/marketing/prize/me", call -> {
            JSONArray prizes = new JSONArray();
            for (JSONObject prize : member(call).prizes) {
                if (call.param("type") == null || prize.getInt("type") == Integer.parseInt(call.param("type"))) {
                    prizes.put(prize);
                }
            }
            return ok().put("prizes", prizes);
        });
        json(server, "POST", "/marketing/prize/voucher/mark", call -> {
            Member member = member(call);
            synchronized (member) {
                for (JSONObject prize : member.prizes) {
                    if (prize.getLong("prizeStoreId") == call.paramLong("prizeStoreId")) {
                        prize.put("status", call.paramLong("status"));
                        return ok();
                    }
                }
                return status(26, "NO_DATA");
            }
        });
        json(server, "POST", "/marketing/prize/draw", this::draw);
        json(server, "POST", "/marketing/activity/share", this::share);
        json(server, "POST", "/marketing/coupon/exchange", call -> {
            Member member = member(call);
            synchronized (member) {
                String code = call.param("code");
                if (!coupons.containsKey(code)) {
                    return status(716, "CODE_NOT_FOUND");
                }
                if (member.coupons.contains(code)) {
                    return status(713, "CODE_USED");
                }
                member.coupons.add(code);
                addPoints(member, coupons.get(code), "marketing_point_type_coupon");
                return ok();
            }
        });
    }

    /** The service's staff approve (status 1) or reject (status 2) an account's personal-data application. */
    public void review(Users.User user, boolean approve) throws Exception {
        memberOf(user).auth.put("status", approve ? 1 : 2);
    }

    /** An activity the service runs: its game page is served here; a draw costs drawPoints and gives a voucher. */
    public JSONObject addActivity(String name, long drawPoints, String prize) throws Exception {
        long id = ids.getAndIncrement();
        long now = System.currentTimeMillis();
        JSONObject activity = new JSONObject().put("id", id).put("name", name).put("info", name).put("tip", "")
                .put("imageUrl", "").put("openWebsite", 1)
                .put("website", url + "/Marketing/game/" + id).put("startTime", now - 86400000L)
                .put("endTime", now + 7 * 86400000L).put("drawPoints", drawPoints).put("prize", prize);
        activities.put(activity);
        return activity;
    }

    private JSONObject checkIn(Call call) throws Exception {
        Users.User user = call.requireUser();
        Member member = memberOf(user);
        synchronized (member) {
            String today = LocalDate.now(ZoneOffset.UTC).toString();
            if (member.referralCode.isEmpty()) {
                member.referralCode = Long.toString(user.id * 7919 + 4096, 36).toUpperCase();
            }
            JSONObject reply = new JSONObject().put("token", users.issueJwt(user, Users.JWT_LIFETIME_SECONDS))
                    .put("referralCode", member.referralCode);
            if (today.equals(member.checkInDay)) {
                return reply.put("status", 713);
            }
            member.checkInDay = today;
            addPoints(member, checkInPoints, "marketing_point_type_check_in");
            if (creditPerCheckIn > 0) {
                addCredits(member, creditPerCheckIn, "marketing_l_point_type_check_in", 0, null);
            }
            return reply.put("status", 1).put("pointGet", checkInPoints).put("creditGet", creditPerCheckIn);
        }
    }

    private JSONObject giftPoints(Call call) throws Exception {
        Member member = member(call);
        Users.User receiver = users.byName(call.param("receiver"));
        long amount = call.paramLong("amount");
        if (receiver == null || memberOf(receiver).checkInDay.isEmpty()) {
            return status(2, "NOT_PARTICIPANT").put("messageKey", "marketing_transfer_error_not_participate");
        }
        synchronized (member) {
            if (amount <= 0 || amount > member.points) {
                return status(3, "NO_POINT");
            }
            addPoints(member, -amount, "marketing_point_type_transfer_out");
        }
        Member other = memberOf(receiver);
        synchronized (other) {
            addPoints(other, amount, "marketing_point_type_transfer_in");
        }
        return ok();
    }

    private JSONObject export(Call call) throws Exception {
        Member member = member(call);
        synchronized (member) {
            long amount = call.paramLong("amount");
            if (member.auth == null || member.auth.getInt("status") != 1 || member.auth.getLong("authId") != call.paramLong("authId")) {
                return status(2, "NOT_AUTHORIZED").put("messageKey", "marketing_transfer_l_point_error_profile");
            }
            if (amount <= 0 || amount > member.credits) {
                return status(3, "NO_CREDIT").put("messageKey", "marketing_transfer_error_insufficient_balance");
            }
            long applyId = ids.getAndIncrement();
            JSONObject apply = new JSONObject().put("applyId", applyId).put("userId", call.requireUser().id)
                    .put("amount", amount).put("applyTime", System.currentTimeMillis()).put("completedTime", 0)
                    .put("status", 0).put("uuid", call.param("uuid")).put("bankCode", member.auth.optString("bankCode"))
                    .put("bankAccount", member.auth.optString("bankAccount")).put("applyKey", "marketing_apply_status_processing")
                    .put("actualAmount", amount).put("fee", 0).put("failComment", "");
            member.exports.put(applyId, apply);
            addCredits(member, -amount, "marketing_l_point_type_export", applyId, apply);
            return ok().put("messageKey", "marketing_transfer_l_point_success");
        }
    }

    private JSONObject cancelExport(Call call) throws Exception {
        Member member = member(call);
        synchronized (member) {
            JSONObject apply = member.exports.get(call.paramLong("applyId"));
            if (apply == null || apply.getInt("status") != 0) {
                return status(31, "CANNOT_CANCEL").put("messageKey", "marketing_apply_cannot_cancel");
            }
            apply.put("status", call.paramLong("status")).put("applyKey", "marketing_apply_status_cancelled")
                    .put("completedTime", System.currentTimeMillis());
            addCredits(member, apply.getLong("amount"), "marketing_l_point_type_export_cancelled", apply.getLong("applyId"), apply);
            return ok();
        }
    }

    private JSONObject draw(Call call) throws Exception {
        Member member = member(call);
        JSONObject activity = null;
        for (JSONObject a : objects(activities)) {
            if (a.getLong("id") == call.paramLong("activityId")) {
                activity = a;
            }
        }
        if (activity == null) {
            return status(26, "NO_ACTIVITY");
        }
        synchronized (member) {
            if (member.points < activity.getLong("drawPoints")) {
                return status(3, "NO_POINT");
            }
            addPoints(member, -activity.getLong("drawPoints"), "marketing_point_type_draw");
            long now = System.currentTimeMillis();
            JSONObject prize = new JSONObject().put("id", ids.getAndIncrement()).put("prizeStoreId", ids.getAndIncrement())
                    .put("type", 3).put("name", activity.getString("prize")).put("content", UUID.randomUUID().toString()
                            .replace("-", "").substring(0, 12).toUpperCase()).put("imgUrl", "").put("createTime", now)
                    .put("expireTime", now + 30 * 86400000L).put("status", 1);
            member.prizes.add(prize);
            return ok().put("prize", prize);
        }
    }

    private JSONObject share(Call call) throws Exception {
        Users.User user = call.requireUser();
        Member member = memberOf(user);
        String code = call.param("referralCode") == null ? "" : call.param("referralCode").trim().toUpperCase();
        Users.User owner = null;
        for (Users.User other : users.all()) {
            if (code.equals(memberOf(other).referralCode)) {
                owner = other;
            }
        }
        if (owner == null || owner == user) {
            return status(2, "CODE_NOT_FOUND").put("messageKey", "marketing_input_code_not_find");
        }
        synchronized (member) {
            if (member.referred) {
                return status(713, "CODE_USED");
            }
            member.referred = true;
            addPoints(member, referralPoints, "marketing_point_type_referral");
        }
        Member ownerMember = memberOf(owner);
        synchronized (ownerMember) {
            addPoints(ownerMember, referralPoints, "marketing_point_type_referral");
        }
        return ok().put("messageKey", "marketing_input_code_success");
    }

    /** Today's task with the account's progress (an empty list when the service runs none). */
    private JSONArray tasks(Member member) throws Exception {
        JSONArray tasks = new JSONArray();
        if (!task.has("taskId")) {
            return tasks;
        }
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        if (!today.equals(member.taskDay)) {
            member.taskDay = today;
            member.progress.clear();
            member.collectionTime = 0;
        }
        JSONArray missions = new JSONArray();
        for (JSONObject m : objects(task.getJSONArray("missions"))) {
            JSONObject mission = new JSONObject(m.toString());
            missions.put(mission.put("completeCount", member.progress.getOrDefault(mission.getLong("missionId"), 0)));
        }
        long dayStart = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        return tasks.put(new JSONObject(task.toString()).put("missions", missions).put("collectionTime", member.collectionTime)
                .put("startTime", dayStart).put("endTime", dayStart + 86400000L));
    }

    private JSONObject mission(long missionId) throws Exception {
        if (task.has("missions")) {
            for (JSONObject m : objects(task.getJSONArray("missions"))) {
                if (m.getLong("missionId") == missionId) {
                    return m;
                }
            }
        }
        return null;
    }

    private void addPoints(Member member, long amount, String typeKey) throws Exception {
        member.points += amount;
        member.pointLogs.add(0, new JSONObject().put("id", ids.getAndIncrement()).put("type", amount >= 0 ? 1 : 2)
                .put("typeKey", typeKey).put("amount", amount).put("amountUnit", "marketing_my_point_unit")
                .put("createTime", System.currentTimeMillis()));
    }

    private void addCredits(Member member, long amount, String typeKey, long applyId, JSONObject apply) throws Exception {
        member.credits += amount;
        member.creditLogs.add(0, new JSONObject().put("id", ids.getAndIncrement()).put("type", amount >= 0 ? 1 : 2)
                .put("typeKey", typeKey).put("amount", amount).put("amountUnit", "marketing_my_l_point_unit")
                .put("createTime", System.currentTimeMillis()).put("applyId", applyId)
                .put("applyStatus", apply == null ? 0 : apply.getLong("status"))
                .put("applyKey", apply == null ? "" : apply.getString("applyKey")));
    }

    /** A page of a log, newest first: the entries older than "id" when it is given. */
    private static JSONObject logs(List<JSONObject> logs, Call call) throws Exception {
        JSONArray page = new JSONArray();
        long before = call.param("id") == null ? Long.MAX_VALUE : call.paramLong("id");
        synchronized (logs) {
            for (JSONObject log : logs) {
                if (log.getLong("id") < before && page.length() < 20) {
                    page.put(log);
                }
            }
        }
        return page.length() == 0 && before != Long.MAX_VALUE ? status(26, "NO_DATA").put("logs", page) : ok().put("logs", page);
    }

    private static List<JSONObject> objects(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static Member member(Call call) {
        return memberOf(call.requireUser());
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", 1);
    }

    private static JSONObject status(int status, String message) throws Exception {
        return new JSONObject().put("status", status).put("message", message);
    }

    /** Replies are JSON objects with a "status" the app reads. */
    private interface JsonHandler {
        JSONObject handle(Call call) throws Exception;
    }

    private static void json(StandInServer server, String method, String path, JsonHandler handler) {
        server.route(method, path, call -> Reply.json(handler.handle(call)));
    }
}

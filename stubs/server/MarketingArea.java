/*
 * Part of the stand-in for the app's own servers (see StandInServer): the marketing service under /marketing/…:
 * the daily check-in (its points, credits and the marketing token and referral code it hands out), activities with
 * their game and rules pages, the i18n links and the texts, bank and branch lists they name, today's task and the
 * event task with their missions (progress counted from the mission logs the app sends, points paid once when all
 * are complete), each account's points and credits with their logs, point gifts, credit exports with their detail
 * and cancelling, the identity-check (KYC) application with the ID-card photos' presigned links, prizes and voucher
 * marks, referral share and coupon exchange. What the service offers (the tasks, activities, credits per check-in,
 * coupons, the coupon field at sign-up, texts, banks) is set by its operators (today(), event(), addActivity(),
 * award(), the public fields); an application is reviewed by review().
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class MarketingArea implements StandInServer.Area {

    /** One account's marketing state. */
    public static final class Member {
        public long points;
        public long credits;
        public LocalDate checkedIn;
        /** The account whose referral code this account entered (0: none). */
        public long referredBy;
        public final Map<Long, Integer> missionCounts = new ConcurrentHashMap<>();
        public long collectionTime;
        /** When the account collected the event task's prize (0: not yet). */
        public long eventCollectionTime;
        public final List<JSONObject> pointLog = new ArrayList<>();
        public final List<JSONObject> creditLog = new ArrayList<>();
        public JSONObject authApply;
        /** Prizes won (vouchers are type 3): id, prizeStoreId, type, name, content (the code), imgUrl, createTime,
         *  expireTime, status (1 unredeemed, 2 redeemed). */
        public final List<JSONObject> prizes = new ArrayList<>();
        public final Map<Long, JSONObject> exports = new LinkedHashMap<>();
        public final List<String> coupons = new ArrayList<>();
    }

    /** Points a day's first check-in gives, and a referral to each side. */
    public static final long CHECK_IN_POINTS = 5, REFERRAL_POINTS = 10;

    /** What the service offers: activities (MarketActivityData keys), credits a day's first check-in gives, coupons
     *  (code → points), texts (served at /Marketing/i18n/zht.json, which the app reads before its bundled ones), bank
     *  and branch lists. */
    public final JSONArray activities = new JSONArray();
    public long creditPerCheckIn;
    public final Map<String, Long> coupons = new LinkedHashMap<>();
    /** Whether a new account is offered the coupon field at sign-up (couponPage in the registration reply, with the
     *  marketing token its coupon exchange is sent with). */
    public volatile boolean couponAtSignUp;
    public JSONObject texts = new JSONObject(Map.ofEntries(
            // The kinds of entry the points and credits logs hold (typeKey), the states of a credit export (applyKey)
            // and the keys of the replies' messages (messageKey), as this service writes them.
            Map.entry("marketing_point_type_check_in", "Daily check-in"),
            Map.entry("marketing_point_type_coupon", "Coupon"),
            Map.entry("marketing_point_type_transfer_out", "Points given"),
            Map.entry("marketing_point_type_transfer_in", "Points received"),
            Map.entry("marketing_point_type_draw", "Prize draw"),
            Map.entry("marketing_point_type_referral", "Friend's code"),
            Map.entry("marketing_l_point_type_check_in", "Daily check-in"),
            Map.entry("marketing_l_point_type_export", "Cash-out"),
            Map.entry("marketing_l_point_type_export_cancelled", "Cash-out cancelled"),
            Map.entry("marketing_apply_status_processing", "In progress"),
            Map.entry("marketing_apply_status_cancelled", "Cancelled"),
            Map.entry("marketing_apply_cannot_cancel", "This cash-out can no longer be cancelled."),
            Map.entry("marketing_transfer_l_point_success", "Your cash-out request was sent."),
            Map.entry("marketing_my_prize_mark_success", "The voucher was marked."),
            Map.entry("marketing_input_code_success", "Code accepted. You and your friend both got points.")));
    /** Banks as {num, name}; branches as {num (the bank's), branch: [{sNum, sName}]}. */
    public JSONArray banks = new JSONArray();
    public JSONArray branches = new JSONArray();
    /** Today's task: id, title, prize points, missions (missionId → content, goal). */
    private volatile JSONObject task, eventTask;
    private final AtomicLong ids = new AtomicLong(1);
    private Users users;
    private String url;

    public static Member memberOf(Users.User user) {
        return (Member) user.data.computeIfAbsent("marketing", k -> new Member());
    }

    /** Sets today's task: its id, title, the points it pays, and its missions as {missionId, content, goal}. */
    public void today(long taskId, String title, long prizePoints, Object[]... missions) throws Exception {
        task = task(taskId, title, prizePoints, missions);
    }

    /** Sets the event task (the tab's floating picture, served at /Marketing/event/TASKID.png), as today(); its
     *  missions count from the same logs. */
    public void event(long taskId, String title, long prizePoints, Object[]... missions) throws Exception {
        eventTask = task(taskId, title, prizePoints, missions).put("imgUrl", url + "/Marketing/event/" + taskId + ".png");
    }

    /** The event task's picture: a plain placeholder, one orange square (PNG). */
    private static byte[] eventPicture() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(128, 128, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(0xFBA300));
        g.fillRect(0, 0, 128, 128);
        g.dispose();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static JSONObject task(long taskId, String title, long prizePoints, Object[]... missions) throws Exception {
        JSONArray list = new JSONArray();
        for (Object[] mission : missions) {
            list.put(new JSONObject().put("missionId", mission[0]).put("content", mission[1]).put("goalNumber", mission[2]));
        }
        long now = System.currentTimeMillis();
        return new JSONObject().put("taskId", taskId).put("title", title).put("prizeAmount", prizePoints).put("prizeUnit", 1)
                .put("startTime", now - 3600_000L).put("endTime", now + 86_400_000L).put("missions", list);
    }

    @Override
    public void register(StandInServer server) {
        users = server.users;
        url = server.url();
        // The ID-card photos' presigned form upload: the form the account settings area takes in at /presigned.
        json(server, "GET", "/user_service/v3/marketing/presigned/(\\d+)", call -> {
            Users.User user = call.requireUser();
            if (user.id != call.groupLong(1)) {
                throw Reply.fail(403, "not your account");
            }
            JSONArray links = new JSONArray();
            for (int i = 0; i < Math.max(1, call.paramLong("num")); i++) {
                String key = "id_card/" + user.id + "/" + UUID.randomUUID() + "." + call.param("ext");
                // The fields only borrow the names of an S3 presigned POST form, and the form is
                // sent back to this server's /presigned. Credential, date and policy are fixed
                // placeholders, and X-Amz-Signature is just the hex hash code of the object key.
                // S3 instead checks a base64 policy document and its SigV4 HMAC-SHA256 signature.
                links.put(new JSONObject().put("url", url + "/presigned").put("fields", new JSONObject().put("key", key)
                        .put("bucket", "stand-in").put("X-Amz-Algorithm", "AWS4-HMAC-SHA256").put("X-Amz-Credential", "stand-in")
                        .put("X-Amz-Date", "0").put("Policy", "").put("X-Amz-Signature", Integer.toHexString(key.hashCode()))));
            }
            return ok().put("data", links);
        });
        json(server, "GET", "/marketing/activity/i18n", call -> ok().put("i18n", new JSONObject()
                .put("bank", url + "/Marketing/config/bank.json").put("sun_num", url + "/Marketing/config/sun_num.json")
                .put("zht", url + "/Marketing/i18n/zht.json")));
        server.route("GET", "/Marketing/config/bank.json", call -> Reply.status(200, new JSONObject().put("array", banks).toString()));
        server.route("GET", "/Marketing/config/sun_num.json", call -> Reply.status(200, branches.toString()));
        server.route("GET", "/Marketing/i18n/zht.json", call -> Reply.status(200, texts.toString()));
        server.route("GET", "/Marketing/event/(\\d+)\\.png", call -> {
            JSONObject event = eventTask;
            if (event == null || event.getLong("taskId") != call.groupLong(1)) {
                throw Reply.fail(404, "no such event task");
            }
            return Reply.bytes(eventPicture(), "image/png");
        });
        server.route("GET", "/Marketing/(game|info)/(\\d+)", call -> new Reply(200, "text/html; charset=utf-8",
                ("<html><body>" + call.group(1) + " " + call.group(2) + "</body></html>").getBytes()));
        json(server, "GET", "/marketing/activity/information", call -> ok().put("activities", activities)
                .put("ads", new JSONArray()).put("infoUrl", url + "/Marketing/info/1")
                .put("lCoinInfoUrl", url + "/Marketing/info/2").put("showInfo", 1));
        json(server, "POST", "/marketing/check-in", this::checkIn);
        json(server, "GET", "/marketing/mission/today", call -> {
            Member member = member(call);
            synchronized (member) {
                return ok().put("tasks", tasks(task, member.collectionTime, member))
                        .put("eventTasks", tasks(eventTask, member.eventCollectionTime, member));
            }
        });
        json(server, "POST", "/marketing/mission/log", call -> {
            Member member = member(call);
            synchronized (member) {
                member.missionCounts.merge(call.paramLong("missionId"), 1, Integer::sum);
                return ok().put("tasks", tasks(task, member.collectionTime, member));
            }
        });
        json(server, "POST", "/marketing/mission/complete", call -> {
            Member member = member(call);
            synchronized (member) {
                boolean event = eventTask != null && call.paramLong("taskId") == eventTask.getLong("taskId");
                JSONArray tasks = event ? tasks(eventTask, member.eventCollectionTime, member)
                        : tasks(task, member.collectionTime, member);
                if (tasks.length() == 0 || call.paramLong("taskId") != tasks.getJSONObject(0).getLong("taskId")) {
                    return status(0, "no such task");
                }
                for (JSONObject m : objects(tasks.getJSONObject(0).getJSONArray("missions"))) {
                    if (m.getInt("completeCount") < m.getInt("goalNumber")) {
                        return status(0, "missions not completed");
                    }
                }
                if (tasks.getJSONObject(0).getLong("collectionTime") > 0) {
                    return status(0, "already collected");
                }
                if (event) {
                    member.eventCollectionTime = System.currentTimeMillis();
                } else {
                    member.collectionTime = System.currentTimeMillis();
                }
                long point = tasks.getJSONObject(0).getLong("prizeAmount");
                addPoints(member, point, tasks.getJSONObject(0).getString("title"));
                return ok().put("prize", new JSONObject().put("point", point));
            }
        });
        json(server, "GET", "/marketing/point/information", call -> ok().put("amount", member(call).points));
        json(server, "GET", "/marketing/point/log", call -> logs(member(call).pointLog, call));
        json(server, "POST", "/marketing/point/transaction", this::giftPoints);
        json(server, "GET", "/marketing/isParticipant", call -> {
            member(call);
            Users.User target = users.byId(call.paramLong("receiver"));
            return ok().put("isParticipant", target != null && memberOf(target).checkedIn != null);
        });
        json(server, "GET", "/marketing/credit/information", call -> ok().put("amount", member(call).credits));
        json(server, "GET", "/marketing/credit/log", call -> logs(member(call).creditLog, call));
        json(server, "POST", "/marketing/credit/export", this::export);
        json(server, "GET", "/marketing/transactionapply", call -> {
            JSONObject apply = member(call).exports.get(call.paramLong("applyId"));
            return apply == null ? status(26, "NO_DATA") : ok().put("data", apply);
        });
        json(server, "PUT", "/marketing/credit/exportStatus", this::cancelExport);
        json(server, "GET", "/marketing/authapply", call -> {
            JSONObject apply = member(call).authApply;
            return ok().put("data", apply == null ? new JSONObject().put("status", -1) : apply);
        });
        json(server, "POST", "/marketing/authapply", call -> {
            Member member = member(call);
            synchronized (member) {
                for (String photo : new String[]{"idFront", "idBack"}) {
                    if (!server.files.containsKey(call.json().optString(photo))) {
                        return status(0, "NO_PHOTO");
                    }
                }
                if (member.authApply != null && member.authApply.getInt("status") != 2) {
                    return status(713, "ALREADY_APPLIED").put("messageKey", "marketing_my_profile_setting_status_in_review");
                }
                JSONObject auth = new JSONObject(call.json().toString()).put("authId", ids.getAndIncrement()).put("status", 0);
                member.authApply = auth;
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
                        if (prize.getLong("expireTime") < System.currentTimeMillis()) {
                            return status(0, "EXPIRED");
                        }
                        prize.put("status", call.paramLong("status") == 2 ? 2 : 1);
                        return ok().put("messageKey", "marketing_my_prize_mark_success");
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

    /** The registration reply's coupon offer: couponPage 1 with the marketing token while the service offers the
     *  coupon at sign-up, else 0. */
    JSONObject signUp(Users.User user, JSONObject reply) throws Exception {
        return couponAtSignUp ? reply.put("couponPage", 1).put("jwt", users.issueJwt(user, Users.JWT_LIFETIME_SECONDS))
                : reply.put("couponPage", 0);
    }

    /** The service's staff approve (status 1) or reject (status 2) an account's personal-data application. */
    public void review(Users.User user, boolean approve) throws Exception {
        memberOf(user).authApply.put("status", approve ? 1 : 2);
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
            JSONObject reply = new JSONObject().put("token", users.issueJwt(user, Users.JWT_LIFETIME_SECONDS))
                    .put("referralCode", referralCode(user));
            if (LocalDate.now().equals(member.checkedIn)) {
                return reply.put("status", 713);
            }
            member.checkedIn = LocalDate.now();
            addPoints(member, CHECK_IN_POINTS, "marketing_point_type_check_in");
            if (creditPerCheckIn > 0) {
                addCredits(member, creditPerCheckIn, "marketing_l_point_type_check_in", 0, null);
            }
            return reply.put("status", 1).put("pointGet", CHECK_IN_POINTS).put("creditGet", creditPerCheckIn);
        }
    }

    private JSONObject giftPoints(Call call) throws Exception {
        Member member = member(call);
        Users.User receiver = users.byName(call.param("receiver"));
        long amount = call.paramLong("amount");
        if (receiver == null || receiver == call.requireUser()) {
            return status(0, "NO_RECEIVER");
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
            JSONObject auth = member.authApply;
            if (auth == null || auth.getInt("status") != 1 || auth.getLong("authId") != call.paramLong("authId")) {
                return status(2, "NOT_AUTHORIZED").put("messageKey", "marketing_transfer_l_point_error_profile");
            }
            if (amount <= 0 || amount > member.credits) {
                return status(3, "NO_CREDIT").put("messageKey", "marketing_transfer_error_insufficient_balance");
            }
            long applyId = ids.getAndIncrement();
            JSONObject apply = new JSONObject().put("applyId", applyId).put("userId", call.requireUser().id)
                    .put("amount", amount).put("applyTime", System.currentTimeMillis()).put("completedTime", 0)
                    .put("status", 0).put("uuid", call.param("uuid")).put("bankCode", auth.optString("bankCode"))
                    .put("bankAccount", auth.optString("bankAccount")).put("applyKey", "marketing_apply_status_processing")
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
            return ok().put("prize", award(call.requireUser(), activity.getString("prize"),
                    UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase(),
                    System.currentTimeMillis() + 30 * 86400000L));
        }
    }

    private JSONObject share(Call call) throws Exception {
        Users.User user = call.requireUser();
        Member member = memberOf(user);
        String code = call.param("referralCode") == null ? "" : call.param("referralCode").trim().toUpperCase();
        Users.User owner = null;
        for (Users.User other : users.all()) {
            if (code.equals(referralCode(other))) {
                owner = other;
            }
        }
        if (owner == null || owner == user) {
            return status(2, "CODE_NOT_FOUND").put("messageKey", "marketing_input_code_not_find");
        }
        synchronized (member) {
            if (member.referredBy != 0) {
                return status(713, "CODE_USED");
            }
            member.referredBy = owner.id;
            addPoints(member, REFERRAL_POINTS, "marketing_point_type_referral");
        }
        Member ownerMember = memberOf(owner);
        synchronized (ownerMember) {
            addPoints(ownerMember, REFERRAL_POINTS, "marketing_point_type_referral");
        }
        return ok().put("messageKey", "marketing_input_code_success");
    }

    /** A task as the account sees it: its missions' progress and when it collected the prize. */
    private static JSONArray tasks(JSONObject task, long collectionTime, Member member) throws Exception {
        JSONArray tasks = new JSONArray();
        if (task != null) {
            JSONObject mine = new JSONObject(task.toString()).put("collectionTime", collectionTime);
            for (JSONObject mission : objects(mine.getJSONArray("missions"))) {
                mission.put("completeCount", member.missionCounts.getOrDefault(mission.getLong("missionId"), 0));
            }
            tasks.put(mine);
        }
        return tasks;
    }

    private static String referralCode(Users.User user) {
        return "R" + user.id;
    }

    private void addPoints(Member member, long amount, String typeKey) throws Exception {
        member.points += amount;
        member.pointLog.add(0, new JSONObject().put("id", ids.getAndIncrement()).put("type", amount >= 0 ? 1 : 2)
                .put("typeKey", typeKey).put("amount", amount).put("amountUnit", "marketing_my_point_unit")
                .put("createTime", System.currentTimeMillis()));
    }

    private void addCredits(Member member, long amount, String typeKey, long applyId, JSONObject apply) throws Exception {
        member.credits += amount;
        member.creditLog.add(0, new JSONObject().put("id", ids.getAndIncrement()).put("type", amount >= 0 ? 1 : 2)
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

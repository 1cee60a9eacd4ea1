/*
 * Stand-in for the message service's reminders (/message/v2/reminder…): an account creates a reminder on a topic
 * (a message of a room, or a room) that fires `times` times `interval` ms apart; the reminder list (ReminderFragment
 * through ReminderDataModel) asks for the reminders ending on a day, the days of a month that hold one, pages by
 * end time or creation time, and deletes one. Each account's reminders are kept in memory; every answer is made
 * from them in the shape ReminderDataModel reads: {"status":1,"data":[{id, messageId, topic, every, limit,
 * createTime, self}]} (the app works the end time out itself), the overview's data a list of end times.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

public final class RemindersArea implements StandInServer.Area {

    private static final long DAY = 24 * 3600 * 1000L;
    /** How many reminders one page by end time holds. */
    private static final int PAGE = 10;
    private final AtomicLong ids = new AtomicLong(1);

    @Override
    public void register(StandInServer server) {
        String base = "/message/v2/reminder";
        server.route("GET", base + "/date", call -> list(named(call), r -> {
            long day = Long.parseLong(call.param("dateTime"));
            return endTime(r) >= day && endTime(r) < day + DAY;
        }));
        server.route("GET", base + "/overview", call -> {
            List<JSONObject> mine = reminders(named(call));
            YearMonth month = YearMonth.from(Instant.ofEpochMilli(Long.parseLong(call.param("dateTime"))).atZone(ZoneId.systemDefault()));
            JSONArray days = new JSONArray();
            for (JSONObject reminder : sorted(mine)) {
                if (YearMonth.from(Instant.ofEpochMilli(endTime(reminder)).atZone(ZoneId.systemDefault())).equals(month)) {
                    days.put(endTime(reminder));
                }
            }
            return Reply.json(new JSONObject().put("status", 1).put("data", days));
        });
        server.route("GET", base + "/(\\d+)/endTime", call -> {
            long cursor = Long.parseLong(call.param("endTime"));
            boolean desc = Boolean.parseBoolean(call.param("desc"));
            List<JSONObject> page = new ArrayList<>();
            for (JSONObject reminder : sorted(reminders(owner(call)))) {
                if (desc ? endTime(reminder) < cursor : endTime(reminder) > cursor) {
                    page.add(reminder);
                }
            }
            // the nearest page to the cursor on its side
            List<JSONObject> near = desc ? page.subList(Math.max(0, page.size() - PAGE), page.size())
                    : page.subList(0, Math.min(PAGE, page.size()));
            return Reply.json(new JSONObject().put("status", 1).put("data", new JSONArray(near)));
        });
        server.route("GET", base + "/(\\d+)", call -> list(owner(call),
                r -> r.optLong("createTime") >= Long.parseLong(call.param("createTime"))));
        server.route("POST", base + "/(\\d+)", call -> {
            Users.User user = owner(call);
            JSONObject body = call.json();
            int times = body.optInt("times");
            long interval = body.optLong("interval");
            if (!body.has("topic") || times < 1 || interval <= 0) {
                return Reply.json(new JSONObject().put("status", 2).put("message", "topic, times and interval needed"));
            }
            boolean isMessage = body.optBoolean("isMessage");
            JSONObject reminder = new JSONObject().put("id", String.valueOf(ids.getAndIncrement()))
                    .put("topic", body.getString("topic")).put("every", interval).put("limit", times)
                    .put("createTime", System.currentTimeMillis())
                    // a reminder on one message is the account's own (it ends at its one firing); one on a room
                    // runs its count out
                    .put("self", isMessage ? 1 : 0);
            if (isMessage) {
                reminder.put("messageId", body.getLong("targetId"));
            }
            reminders(user).add(reminder);
            return Reply.json(new JSONObject().put("status", 1).put("data", reminder));
        });
        server.route("DELETE", base + "/(\\d+)/([^/]+)", call -> {
            String id = call.group(2);
            boolean removed = reminders(owner(call)).removeIf(r -> r.optString("id").equals(id));
            return Reply.json(removed ? new JSONObject().put("status", 1)
                    : new JSONObject().put("status", 2).put("message", "no reminder " + id));
        });
    }

    /** The account's reminders as the stand-in holds them. */
    @SuppressWarnings("unchecked")
    public List<JSONObject> reminders(Users.User user) {
        return (List<JSONObject>) user.data.computeIfAbsent("reminders", k -> new CopyOnWriteArrayList<JSONObject>());
    }

    /** The last time the reminder fires, as the app works it out from what it is sent. */
    static long endTime(JSONObject reminder) {
        long every = reminder.optLong("every");
        return reminder.optLong("createTime") + (reminder.optInt("self") == 1 ? every : every * (reminder.optInt("limit") - 1));
    }

    private static List<JSONObject> sorted(List<JSONObject> reminders) {
        List<JSONObject> list = new ArrayList<>(reminders);
        list.sort(Comparator.comparingLong(RemindersArea::endTime));
        return list;
    }

    private Reply list(Users.User user, Predicate<JSONObject> which) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject reminder : sorted(reminders(user))) {
            if (which.test(reminder)) {
                data.put(reminder);
            }
        }
        return Reply.json(new JSONObject().put("status", 1).put("data", data));
    }

    /** The caller, who must be the account of the path. */
    private static Users.User owner(Call call) {
        Users.User user = call.requireUser();
        if (user.id != call.groupLong(1)) {
            throw Reply.fail(403, "not this account");
        }
        return user;
    }

    /** The caller, who must be the account named in the query's "user". */
    private static Users.User named(Call call) {
        Users.User user = call.requireUser();
        if (!user.name.equals(call.param("user"))) {
            throw Reply.fail(403, "not this account");
        }
        return user;
    }
}

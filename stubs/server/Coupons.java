/*
 * Part of the stand-in for the app's backend (see StandInServer), in the Shops area: coupons to grab by time slot,
 * taking one, and the user's coupons. grabCoupons are the coupons on offer: each opens for grabbing at the start
 * of the current hour plus its "slot" hours, and has a stock; userCoupons are the ones users hold (status "1"
 * usable, "2" used).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class Coupons {

    static void routes(Map<String, StandInServer.Handler> routes) {
        routes.put("/v1/user/servicecoupons", Coupons::mine);
        routes.put("/v1/shop/focus", Coupons::focus);
        routes.put("/v1/shop/servicecoupon", Coupons::series);
        routes.put("/v1/fennorio/servicecoupon", Coupons::hours);
        routes.put("/v1/shop/coupondetail", Coupons::detail);
        routes.put("/v1/shop/takecoupon", Coupons::take);
    }

    /**
     * GET /v1/user/servicecoupons?u=uid&c=city&t=scene (1 online, 2 offline)&p=page: the user's coupons of the city,
     * five to a page, usable ones first and bigger first. With pi (shop), s (service kind) or ai (special offer) only
     * the usable ones good for them. Each: id, partners, status, coupon_name, face_value, services,
     * rule_expire_datetime, payment_price, orderid, pids, used_scene, rule_services[], and code when it has one.
     */
    static void mine(Call c) {
        JsonObject city = StandInServer.city(c.data, c.param("c"));
        String pi = c.param("pi");
        String kind = c.param("s");
        String offer = c.param("ai");
        boolean pick = !(pi + kind + offer).isEmpty();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : c.data.getAsJsonArray("userCoupons")) {
            JsonObject mine = e.getAsJsonObject();
            JsonObject coupon = template(c, Shops.text(mine, "coupon"));
            if (Shops.text(mine, "uid").equals(c.param("u")) && city != null && coupon.get("city").equals(city.get("id"))
                    && (c.param("t").isEmpty() || Shops.text(coupon, "scene").equals(c.param("t")))
                    && (!pick || Shops.text(mine, "status").equals("1") && (pi.isEmpty() || has(coupon, "pids", pi))
                        && (kind.isEmpty() || has(coupon, "kinds", kind)) && (offer.isEmpty() || has(coupon, "aids", offer)))) {
                found.add(mine);
            }
        }
        found.sort((a, b) -> a.get("status").getAsInt() != b.get("status").getAsInt()
                ? a.get("status").getAsInt() - b.get("status").getAsInt()
                : template(c, Shops.text(b, "coupon")).get("value").getAsInt() - template(c, Shops.text(a, "coupon")).get("value").getAsInt());
        JsonArray list = new JsonArray();
        for (JsonObject mine : Shops.page(found, c.param("p"), 5)) {
            JsonObject coupon = template(c, Shops.text(mine, "coupon"));
            List<String> shops = new ArrayList<>();
            for (JsonElement id : coupon.getAsJsonArray("pids")) {
                shops.add(Shops.text(StandInServer.find(c.data.getAsJsonArray("shops"), "id", id.getAsString()), "name"));
            }
            List<String> services = new ArrayList<>();
            for (JsonElement id : coupon.getAsJsonArray("kinds")) {
                services.add(Shops.kindName(c, id.getAsString()));
            }
            JsonObject item = new JsonObject();
            item.add("id", mine.get("id"));
            item.addProperty("partners", String.join("、", shops));
            item.add("status", mine.get("status"));
            item.add("coupon_name", coupon.get("name"));
            item.add("face_value", coupon.get("value"));
            item.addProperty("services", String.join("、", services));
            item.add("rule_expire_datetime", coupon.get("expire"));
            item.add("payment_price", coupon.get("price"));
            item.add("orderid", mine.get("orderid"));
            item.addProperty("pids", join(coupon, "pids"));
            item.add("used_scene", coupon.get("scene"));
            item.add("rule_services", coupon.get("kinds").deepCopy());
            if (mine.has("code")) {
                item.add("code", mine.get("code"));
            }
            list.add(item);
        }
        c.json(Call.ok("data", list));
    }

    /** GET /v1/shop/focus?t=index_coupon&c=city: the city's coupon carousel as p (image), a (type), d (extras). */
    static void focus(Call c) {
        JsonObject city = StandInServer.city(c.data, c.param("c"));
        JsonArray list = new JsonArray();
        for (JsonElement e : c.data.getAsJsonArray("couponFocus")) {
            JsonObject focus = e.getAsJsonObject();
            if (city != null && focus.get("city").equals(city.get("id")) && Shops.text(focus, "t").equals(c.param("t"))) {
                JsonObject item = focus.deepCopy();
                item.remove("city");
                item.remove("t");
                list.add(item);
            }
        }
        c.json(Call.ok("data", list));
    }

    /**
     * GET /v1/shop/servicecoupon?c=city&t=slot&p=page: timeseq[] of the city's slots as [hour, state, slot key
     * (yyyyMMddHH)], and data[] of slot t's coupons, ten to a page: m (value), n, i, e (expire), st (how much is
     * taken), sv (percent taken), p (image), b (马上抢, 已抢光 or 未开始), pm (price).
     */
    static void series(Call c) {
        SimpleDateFormat key = new SimpleDateFormat("yyyyMMddHH");
        JsonArray timeseq = new JsonArray();
        JsonArray data = new JsonArray();
        for (Map.Entry<Date, List<JsonObject>> slot : slots(c).entrySet()) {
            timeseq.add(row(hour(slot.getKey()), state(slot.getKey()), key.format(slot.getKey())));
            if (key.format(slot.getKey()).equals(c.param("t"))) {
                for (JsonObject coupon : Shops.page(slot.getValue(), c.param("p"), 10)) {
                    int percent = coupon.get("taken").getAsInt() * 100 / coupon.get("stock").getAsInt();
                    JsonObject item = new JsonObject();
                    item.addProperty("m", Shops.text(coupon, "value"));
                    item.add("n", coupon.get("name"));
                    item.add("i", coupon.get("id"));
                    item.add("e", coupon.get("expire"));
                    item.addProperty("st", "已抢" + percent + "%");
                    item.addProperty("sv", "" + percent);
                    item.add("p", coupon.get("image"));
                    item.addProperty("b", slot.getKey().after(new Date()) ? "未开始" : percent < 100 ? "马上抢" : "已抢光");
                    item.add("pm", coupon.get("price"));
                    data.add(item);
                }
            }
        }
        c.json(Call.ok("timeseq", timeseq, "data", data));
    }

    /** GET /v1/fennorio/servicecoupon?c=city[&t=HH:00]: timeseq[] of [hour, state, HH], and data[] of that hour's coupons (n, p, i). */
    static void hours(Call c) {
        JsonArray timeseq = new JsonArray();
        JsonArray data = new JsonArray();
        for (Map.Entry<Date, List<JsonObject>> slot : slots(c).entrySet()) {
            String hour = hour(slot.getKey());
            timeseq.add(row(hour, state(slot.getKey()), hour.substring(0, 2)));
            if (hour.equals(c.param("t"))) {
                for (JsonObject coupon : slot.getValue()) {
                    JsonObject item = new JsonObject();
                    item.add("n", coupon.get("name"));
                    item.add("p", coupon.get("image"));
                    item.add("i", coupon.get("id"));
                    data.add(item);
                }
            }
        }
        c.json(Call.ok("timeseq", timeseq, "data", data));
    }

    /** GET /v1/shop/coupondetail?id=coupon: data with n, m (value), e, d, p, pids, and services and rule_services (its service kinds). */
    static void detail(Call c) {
        JsonObject coupon = template(c, c.param("id"));
        if (coupon == null) {
            c.error(404, "unknown coupon: " + c.param("id"));
            return;
        }
        JsonObject data = new JsonObject();
        data.add("n", coupon.get("name"));
        data.addProperty("m", Shops.text(coupon, "value"));
        data.add("e", coupon.get("expire"));
        data.add("d", coupon.get("desc"));
        data.add("p", coupon.get("image"));
        data.addProperty("pids", join(coupon, "pids"));
        data.addProperty("services", join(coupon, "kinds"));
        data.addProperty("rule_services", join(coupon, "kinds"));
        c.json(Call.ok("data", data));
    }

    /** POST /v1/shop/takecoupon with uid and id: the user gets the coupon; msg says so, or why not. */
    static void take(Call c) {
        JsonObject coupon = template(c, c.param("id"));
        String uid = c.param("uid");
        String refusal = StandInServer.find(c.data.getAsJsonArray("users"), "uid", uid) == null ? "请先登录"
                : coupon == null ? "没有这张券" : refusal(opens(coupon), coupon);
        JsonArray held = c.data.getAsJsonArray("userCoupons");
        for (JsonElement e : held) {
            if (refusal == null && Shops.text(e.getAsJsonObject(), "uid").equals(uid)
                    && Shops.text(e.getAsJsonObject(), "coupon").equals(c.param("id"))) {
                refusal = "您已领取过这张券";
            }
        }
        if (refusal != null) {
            c.json(Call.fail(refusal));
            return;
        }
        coupon.addProperty("taken", coupon.get("taken").getAsInt() + 1);
        JsonObject mine = new JsonObject();
        mine.addProperty("id", String.format(Locale.ROOT, "UC%06d", held.size() + 1));
        mine.addProperty("uid", uid);
        mine.add("coupon", coupon.get("id"));
        mine.addProperty("status", "1");
        mine.addProperty("orderid", "");
        held.add(mine);
        c.json(Call.ok("msg", "领取成功，可在“我的券”中查看"));
    }

    // Helpers, also used by Shops.

    static JsonObject template(Call c, String id) {
        return StandInServer.find(c.data.getAsJsonArray("grabCoupons"), "id", id);
    }

    /** The user's coupon when it is theirs, unused, and good at the shop for the service kind; else null. */
    static JsonObject usable(Call c, String id, String uid, String shop, String kind) {
        JsonObject mine = StandInServer.find(c.data.getAsJsonArray("userCoupons"), "id", id);
        if (mine == null || !Shops.text(mine, "uid").equals(uid) || !Shops.text(mine, "status").equals("1")) {
            return null;
        }
        JsonObject coupon = template(c, Shops.text(mine, "coupon"));
        return has(coupon, "pids", shop) && has(coupon, "kinds", kind) ? mine : null;
    }

    /** The coupons on offer that are good at the shop, as id, name, desc. */
    static JsonArray at(Call c, String shop) {
        JsonArray list = new JsonArray();
        for (JsonElement e : c.data.getAsJsonArray("grabCoupons")) {
            JsonObject coupon = e.getAsJsonObject();
            if (has(coupon, "pids", shop)) {
                JsonObject item = new JsonObject();
                item.add("id", coupon.get("id"));
                item.add("name", coupon.get("name"));
                item.add("desc", coupon.get("desc"));
                list.add(item);
            }
        }
        return list;
    }

    private static boolean has(JsonObject coupon, String field, String id) {
        return coupon.has(field) && coupon.getAsJsonArray(field).contains(new JsonPrimitive(id));
    }

    private static String join(JsonObject coupon, String field) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : coupon.getAsJsonArray(field)) {
            ids.add(e.getAsString());
        }
        return String.join(",", ids);
    }

    /** When the coupon opens for grabbing: the start of this hour plus its slot in hours. */
    private static Date opens(JsonObject coupon) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        at.add(Calendar.HOUR_OF_DAY, coupon.get("slot").getAsInt());
        return at.getTime();
    }

    /** The city's (c) coupons on offer by the time they open, in time order. */
    private static TreeMap<Date, List<JsonObject>> slots(Call c) {
        JsonObject city = StandInServer.city(c.data, c.param("c"));
        TreeMap<Date, List<JsonObject>> slots = new TreeMap<>();
        for (JsonElement e : c.data.getAsJsonArray("grabCoupons")) {
            JsonObject coupon = e.getAsJsonObject();
            if (city != null && coupon.get("city").equals(city.get("id"))) {
                slots.computeIfAbsent(opens(coupon), k -> new ArrayList<>()).add(coupon);
            }
        }
        return slots;
    }

    /** Why the coupon can't be taken now (not open yet, none left), or null. */
    private static String refusal(Date opens, JsonObject coupon) {
        return opens.after(new Date()) ? "本场还未开始" : coupon.get("taken").getAsInt() >= coupon.get("stock").getAsInt() ? "已抢光" : null;
    }

    private static String state(Date opens) {
        return opens.after(new Date()) ? "即将开始" : "抢购中";
    }

    private static String hour(Date opens) {
        return new SimpleDateFormat("HH:00").format(opens);
    }

    private static JsonArray row(String... values) {
        JsonArray row = new JsonArray();
        for (String value : values) {
            row.add(value);
        }
        return row;
    }
}

/*
 * Part of the stand-in for the app's backend (see StandInServer): activities, sign-ups and activity orders.
 * State: "events" (the activities), "eventShops" (the shops taking part), "eventOrders" (one per sign-up, kept
 * under the registrant's phone). An activity's count is the members of its orders; it is over after "expire".
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Events {

    /** Items per page of the activity list and of an activity's shops. */
    static final int PAGE = 3;

    static void routes(Map<String, StandInServer.Handler> routes) {
        routes.put("/v1/partner/activities", Events::list);
        routes.put("/v1/activity/detail", Events::detail);
        routes.put("/v1/activity/members", Events::members);
        routes.put("/v1/activity/partners", Events::partners);
        routes.put("/v1/user/activities", Events::orders);
        routes.put("/v1/image/show", StandInServer::image);
    }

    /** GET /v1/partner/activities?page=n: the activities not yet over, PAGE a page. */
    static void list(Call c) {
        List<JsonObject> open = new ArrayList<>();
        for (JsonElement e : c.data.getAsJsonArray("events")) {
            if (!over(e.getAsJsonObject())) {
                open.add(e.getAsJsonObject());
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject event : page(open, num(c, "page", 1), PAGE)) {
            JsonObject item = brief(c, event);
            item.add("i", event.get("i"));
            item.add("view_count", event.get("view_count"));
            list.add(item);
        }
        c.json(Call.ok("aty", list));
    }

    /** GET /v1/activity/detail?id=aid: data with t, p, sp, m, d, i, allow_child, limit_type. */
    static void detail(Call c) {
        JsonObject event = event(c, c.param("id"));
        if (event == null) {
            c.error(404, "unknown activity: " + c.param("id"));
            return;
        }
        JsonObject item = brief(c, event);
        for (String field : new String[]{"d", "i", "allow_child", "limit_type"}) {
            item.add(field, event.get(field));
        }
        c.json(Call.ok("data", item));
    }

    /**
     * POST /v1/activity/members with a (aid) and v (the attendees, a JSON array, the registrant first with the
     * phone): records an order; fee is the deposit paid online, balance the rest paid on site, both for all
     * attendees; with a fee the order waits for payment under an order id, without it gets its code at once.
     */
    static void members(Call c) {
        JsonObject event = event(c, c.param("a"));
        JsonArray members;
        try {
            members = JsonParser.parseString(c.param("v")).getAsJsonArray();
        } catch (RuntimeException e) {
            members = new JsonArray();
        }
        if (event == null || members.size() == 0) {
            c.json(Call.fail("报名信息有误"));
            return;
        }
        if (over(event)) {
            c.json(Call.fail("本活动已过期"));
            return;
        }
        int left = event.get("limit").getAsInt() - count(c, event);
        if (members.size() > left) {
            c.json(Call.fail("名额不足，仅剩" + left + "个名额"));
            return;
        }
        JsonArray orders = c.data.getAsJsonArray("eventOrders");
        String phone = members.get(0).getAsJsonObject().get("phone").getAsString();
        float price = event.get("p").getAsFloat();
        int fee = members.size() * event.get("deposit").getAsInt();
        int balance = price < 1 ? 0 : members.size() * (int) price - fee;
        String po = fee > 0 ? String.format(Locale.ROOT, "A%s%04d", new SimpleDateFormat("yyyyMMdd").format(new Date()),
                orders.size() + 1) : "";
        JsonObject order = new JsonObject();
        order.add("a", event.get("id"));
        order.addProperty("phone", phone);
        order.addProperty("po", po);
        order.addProperty("c", fee > 0 ? "支付定金后显示验证码"
                : String.format(Locale.ROOT, "%06d", Math.abs((po + phone + orders.size()).hashCode()) % 1000000));
        order.addProperty("ps", fee > 0 ? "0" : "1");
        order.addProperty("fee", fee);
        order.addProperty("balance", balance);
        order.add("members", members);
        orders.add(order);
        c.json(Call.ok("msg", "报名成功", "fee", fee, "balance", balance, "paymentable", new JsonPrimitive(fee > 0),
                "orderid", po));
    }

    /**
     * GET /v1/activity/partners?aid=..&c=city&j=lng&w=lat&p=page: the activity's shops in that city, nearest
     * first when j and w are given (d is then the distance, else ""), PAGE a page.
     */
    static void partners(Call c) {
        JsonObject event = event(c, c.param("aid"));
        JsonObject city = StandInServer.city(c.data, c.param("c"));
        final Double lng = number(c.param("j"));
        final Double lat = number(c.param("w"));
        List<JsonObject> shops = new ArrayList<>();
        if (event != null && city != null) {
            for (JsonElement id : event.getAsJsonArray("shops")) {
                JsonObject shop = shop(c, id.getAsString());
                if (shop.get("city").equals(city.get("id"))) {
                    shops.add(shop);
                }
            }
        }
        if (lng != null && lat != null) {
            shops.sort((a, b) -> Double.compare(km(a, lng, lat), km(b, lng, lat)));
        }
        JsonArray list = new JsonArray();
        for (JsonObject shop : page(shops, num(c, "p", 1), PAGE)) {
            JsonObject item = new JsonObject();
            item.add("n", shop.get("name"));
            item.add("i", shop.get("id"));
            item.add("v", shop.get("stars"));
            JsonObject price = new JsonObject();
            price.add("m", shop.get("price"));
            price.add("s", shop.get("normalPrice"));
            JsonArray prices = new JsonArray();
            prices.add(price);
            item.add("p", prices);
            item.add("s", shop.get("sales"));
            item.add("l", shop.get("pic"));
            item.add("a", shop.get("address"));
            item.addProperty("d", lng == null || lat == null ? "" : String.format(Locale.ROOT, "%.1fkm", km(shop, lng, lat)));
            list.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("partners", list);
        c.json(answer);
    }

    /** GET /v1/user/activities?u=uid&page=n&per=m: the user's sign-ups (by the user's phone), newest first. */
    static void orders(Call c) {
        JsonObject user = StandInServer.find(c.data.getAsJsonArray("users"), "uid", c.param("u"));
        if (user == null) {
            c.error(404, "unknown user: " + c.param("u"));
            return;
        }
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : c.data.getAsJsonArray("eventOrders")) {
            if (e.getAsJsonObject().get("phone").equals(user.get("phone"))) {
                mine.add(0, e.getAsJsonObject());
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject order : page(mine, num(c, "page", 1), num(c, "per", 10))) {
            JsonObject event = event(c, order.get("a").getAsString());
            JsonObject shop = shop(c, event.get("shop").getAsString());
            JsonObject item = new JsonObject();
            item.add("a", order.get("a"));
            item.add("n", event.get("t"));
            item.add("c", order.get("c"));
            item.add("ps", order.get("ps"));
            item.add("po", order.get("po"));
            item.addProperty("d", over(event) ? "本活动已过期" : event.get("d").getAsString());
            item.add("pf", order.get("fee"));
            item.add("pb", order.get("balance"));
            item.add("p", shop.get("phone"));
            item.add("adr", shop.get("address"));
            item.add("pr", shop.get("name"));
            item.add("e", event.get("expire"));
            list.add(item);
        }
        c.json(Call.ok("data", list));
    }

    // Helpers.

    /** The fields the list and the detail share: id, t, p, sp, and m (the members signed up). */
    private static JsonObject brief(Call c, JsonObject event) {
        JsonObject item = new JsonObject();
        for (String field : new String[]{"id", "t", "p", "sp"}) {
            item.add(field, event.get(field));
        }
        item.addProperty("m", count(c, event));
        return item;
    }

    private static JsonObject event(Call c, String id) {
        return StandInServer.find(c.data.getAsJsonArray("events"), "id", id);
    }

    private static JsonObject shop(Call c, String id) {
        return StandInServer.find(c.data.getAsJsonArray("eventShops"), "id", id);
    }

    private static int count(Call c, JsonObject event) {
        int n = 0;
        for (JsonElement e : c.data.getAsJsonArray("eventOrders")) {
            if (e.getAsJsonObject().get("a").equals(event.get("id"))) {
                n += e.getAsJsonObject().getAsJsonArray("members").size();
            }
        }
        return n;
    }

    private static boolean over(JsonObject event) {
        return event.get("expire").getAsString().compareTo(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())) < 0;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
    }

    private static int num(Call c, String name, int otherwise) {
        Double n = number(c.param(name));
        return n == null ? otherwise : n.intValue();
    }

    private static Double number(String s) {
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Distance in km from lng/lat to the shop. */
    private static double km(JsonObject shop, double lng, double lat) {
        double dLat = Math.toRadians(shop.get("lat").getAsDouble() - lat);
        double dLng = Math.toRadians(shop.get("lng").getAsDouble() - lng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(shop.get("lat").getAsDouble())) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }
}

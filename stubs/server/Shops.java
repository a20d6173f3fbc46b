/*
 * Part of the stand-in for the app's backend (see StandInServer): partner shops, their services, purchases, service orders, road rescue and the user's coupons.
 * A shop's service is one kind of service (a sub of serviceGroups, whose type is 洗/饰/养/修) at the shop's price;
 * its "fid" is the shop's own id for it. Coupons.java holds the coupon calls.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Shops {

    static void routes(Map<String, StandInServer.Handler> routes) {
        routes.put("/v1/partner/list", Shops::list);
        routes.put("/v1/partner/detail", Shops::detail);
        routes.put("/v1/service/all", Shops::groups);
        routes.put("/v1/user/servicebuy", Shops::buy);
        routes.put("/v1/user/serviceorders", Shops::orders);
        routes.put("/v1/partner/roadsavelist", Shops::rescue);
        Coupons.routes(routes);
    }

    /**
     * GET /v1/partner/list: the city's (c) shops, l (10) to a page p (1), as partners[] of n, i, v (rating), p[0] (m price,
     * s normal price of the cheapest matching service), s (sales), l (image), a (address), d (distance from j/w).
     * Narrowed by pi (shop ids), s (service type), i (service kinds or groups), key (in name or address);
     * sort 1 nearest first, 2 best rated, 3 most sold.
     */
    static void list(Call c) {
        JsonObject city = StandInServer.city(c.data, c.param("c"));
        Set<String> pids = ids(c.param("pi"));
        Set<String> kinds = ids(c.param("i"));
        String type = c.param("s");
        String key = c.param("key");
        final double[] from = at(c);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : c.data.getAsJsonArray("shops")) {
            JsonObject shop = e.getAsJsonObject();
            if (city != null && shop.get("city").equals(city.get("id")) && (pids.isEmpty() || pids.contains(text(shop, "id")))
                    && (text(shop, "name").contains(key) || text(shop, "address").contains(key))
                    && cheapest(c, shop, type, kinds) != null) {
                found.add(shop);
            }
        }
        String sort = c.param("sort");
        if (sort.equals("1") && from != null) {
            found.sort(Comparator.comparingDouble(shop -> distance(from, shop)));
        } else if (sort.equals("2") || sort.equals("3")) {
            final String field = sort.equals("2") ? "rating" : "sales";
            found.sort(Comparator.comparingInt(shop -> -shop.get(field).getAsInt()));
        }
        JsonArray partners = new JsonArray();
        for (JsonObject shop : page(found, c.param("p"), (int) number(c.param("l"), 10))) {
            JsonObject service = cheapest(c, shop, type, kinds);
            JsonObject price = new JsonObject();
            price.add("m", service.get("price"));
            price.add("s", service.get("src"));
            JsonArray prices = new JsonArray();
            prices.add(price);
            JsonObject item = new JsonObject();
            item.add("n", shop.get("name"));
            item.add("i", shop.get("id"));
            item.add("v", shop.get("rating"));
            item.add("p", prices);
            item.add("s", shop.get("sales"));
            item.add("l", shop.get("pic"));
            item.add("a", shop.get("address"));
            item.addProperty("d", from == null ? "" : distanceText(distance(from, shop)));
            partners.add(item);
        }
        c.json(Call.ok("partners", partners));
    }

    /**
     * GET /v1/partner/detail?pid=shop&serv=type[&sids=kinds]: data.a (activities), data.c (coupons good there),
     * data.s (its services of the kinds sids, else of the type serv), data.i (lng_lat, pic, phone, name, desc).
     */
    static void detail(Call c) {
        JsonObject shop = shop(c, c.param("pid"));
        if (shop == null) {
            c.error(404, "unknown shop: " + c.param("pid"));
            return;
        }
        Set<String> kinds = ids(c.param("sids"));
        String type = kinds.isEmpty() ? c.param("serv") : "";
        JsonArray services = new JsonArray();
        for (JsonElement e : shop.getAsJsonArray("services")) {
            JsonObject service = e.getAsJsonObject();
            if (matches(c, service, type, kinds)) {
                String price = text(service, "price");
                JsonObject item = new JsonObject();
                item.addProperty("name", kindName(c, text(service, "kind")));
                item.add("src", service.get("src"));
                item.addProperty("price", price);
                item.add("fid", service.get("fid"));
                item.add("id", service.get("kind"));
                // A range ("80-150") is no fixed price: the buyer names one.
                item.addProperty("paymentable", price.matches("[0-9.]+"));
                item.addProperty("detail", service.has("detail") ? text(service, "detail") : "");
                services.add(item);
            }
        }
        JsonObject info = new JsonObject();
        info.add("lng_lat", lngLat(shop));
        info.add("pic", shop.get("pic"));
        info.add("phone", shop.get("phone"));
        info.add("name", shop.get("name"));
        info.add("desc", shop.get("desc"));
        JsonObject data = new JsonObject();
        data.add("a", shop.has("activities") ? shop.get("activities").deepCopy() : new JsonArray());
        data.add("c", Coupons.at(c, text(shop, "id")));
        data.add("s", services);
        data.add("i", info);
        c.json(Call.ok("data", data));
    }

    /** GET /v1/service/all?c=city&s=type: data[] of the type's service groups, each with id, name and subs (id, name). */
    static void groups(Call c) {
        JsonArray list = new JsonArray();
        for (JsonElement e : c.data.getAsJsonArray("serviceGroups")) {
            if (text(e.getAsJsonObject(), "type").equals(c.param("s"))) {
                JsonObject group = e.getAsJsonObject().deepCopy();
                group.remove("type");
                list.add(group);
            }
        }
        c.json(Call.ok("data", list));
    }

    /**
     * POST /v1/user/servicebuy with c, u, s (kind), f (fid), p (shop), cpi (the user's coupon, optional) and pre
     * (the buyer's price, for a range price): makes the order, uses the coupon up, and answers paymentable
     * (something left to pay), amount and orderid. Nothing to pay: the order is paid and has its code.
     */
    static void buy(Call c) {
        String uid = c.param("u");
        JsonObject shop = shop(c, c.param("p"));
        JsonObject service = shop == null ? null : StandInServer.find(shop.getAsJsonArray("services"), "fid", c.param("f"));
        if (StandInServer.find(c.data.getAsJsonArray("users"), "uid", uid) == null) {
            c.json(Call.fail("请先登录"));
            return;
        }
        if (service == null || !text(service, "kind").equals(c.param("s"))) {
            c.json(Call.fail("该商家没有这项服务"));
            return;
        }
        String price = text(service, "price");
        double amount = number(price, -1);
        if (amount < 0) {
            String[] range = price.split("-");
            amount = number(c.param("pre"), -1);
            if (amount < 0 || range.length == 2 && (amount < number(range[0], 0) || amount > number(range[1], 0))) {
                c.json(Call.fail("请在" + price + "元之间出价"));
                return;
            }
        }
        JsonObject coupon = null;
        if (!c.param("cpi").isEmpty()) {
            coupon = Coupons.usable(c, c.param("cpi"), uid, text(shop, "id"), text(service, "kind"));
            if (coupon == null) {
                c.json(Call.fail("该券不能用于此服务"));
                return;
            }
            amount = Math.max(0, amount - Coupons.template(c, text(coupon, "coupon")).get("value").getAsDouble());
        }
        JsonArray orders = c.data.getAsJsonArray("serviceOrders");
        String oid = String.format(Locale.ROOT, "SO%06d", orders.size() + 1);
        JsonObject order = new JsonObject();
        order.addProperty("oid", oid);
        order.addProperty("uid", uid);
        order.add("shop", shop.get("id"));
        order.add("kind", service.get("kind"));
        order.addProperty("price", money(amount));
        order.addProperty("paid", amount == 0);
        order.addProperty("code", amount == 0 ? String.format(Locale.ROOT, "%08d", Math.abs(oid.hashCode() * 7919L) % 100000000) : "");
        order.addProperty("expire", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 90 * 86400000L)));
        orders.add(order);
        if (coupon != null) {
            coupon.addProperty("status", "2");
            coupon.addProperty("orderid", oid);
        }
        c.json(Call.ok("paymentable", new JsonPrimitive(amount > 0), "amount", money(amount), "orderid", oid));
    }

    /**
     * GET /v1/user/serviceorders?u=uid&page=n: the user's orders, newest first, ten to a page: addr, cop (the code,
     * "" until paid), pi, name, phone, oid, expire, desc, pn, price, status, payment_status (1 paid), lng_lat.
     */
    static void orders(Call c) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : c.data.getAsJsonArray("serviceOrders")) {
            if (text(e.getAsJsonObject(), "uid").equals(c.param("u"))) {
                mine.add(0, e.getAsJsonObject());
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject order : page(mine, c.param("page"), 10)) {
            JsonObject shop = shop(c, text(order, "shop"));
            boolean paid = order.get("paid").getAsBoolean();
            JsonObject item = new JsonObject();
            item.add("addr", shop.get("address"));
            item.add("cop", order.get("code"));
            item.add("pi", shop.get("id"));
            item.addProperty("name", kindName(c, text(order, "kind")));
            item.add("phone", shop.get("phone"));
            item.add("oid", order.get("oid"));
            item.add("expire", order.get("expire"));
            item.addProperty("desc", paid ? "已支付，凭验证码到店消费" : "待支付");
            item.add("pn", shop.get("name"));
            item.add("price", order.get("price"));
            item.addProperty("status", 0);
            item.addProperty("payment_status", paid ? 1 : 0);
            item.add("lng_lat", lngLat(shop));
            list.add(item);
        }
        c.json(Call.ok("data", list));
    }

    /** GET /v1/partner/roadsavelist?cid=city&j=lng&w=lat: data[] of the city's rescue shops, nearest first: name, desc, dist, phone. */
    static void rescue(Call c) {
        JsonObject city = StandInServer.city(c.data, c.param("cid"));
        final double[] from = at(c);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : c.data.getAsJsonArray("shops")) {
            JsonObject shop = e.getAsJsonObject();
            if (city != null && shop.get("city").equals(city.get("id")) && shop.has("rescue")) {
                found.add(shop);
            }
        }
        if (from != null) {
            found.sort(Comparator.comparingDouble(shop -> distance(from, shop)));
        }
        JsonArray list = new JsonArray();
        for (JsonObject shop : found) {
            JsonObject item = new JsonObject();
            item.add("name", shop.get("name"));
            item.add("desc", shop.get("rescue"));
            item.addProperty("dist", from == null ? "" : distanceText(distance(from, shop)));
            item.add("phone", shop.get("phone"));
            list.add(item);
        }
        c.json(Call.ok("data", list));
    }

    // Helpers shared with Coupons.

    static String text(JsonObject o, String field) {
        return o.get(field).getAsString();
    }

    /** A comma-separated list of ids as a set; empty for "". */
    static Set<String> ids(String list) {
        Set<String> set = new HashSet<>(Arrays.asList(list.split(",")));
        set.remove("");
        return set;
    }

    static double number(String text, double otherwise) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** Page n (from 1, "" = 1) of the list, size to a page. */
    static <T> List<T> page(List<T> list, String n, int size) {
        int from = Math.max(0, ((int) number(n, 1) - 1) * size);
        return list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()));
    }

    /** "12.5" or "30": the amount with at most two decimals and no trailing zeros. */
    static String money(double amount) {
        return BigDecimal.valueOf(Math.round(amount * 100) / 100.0).stripTrailingZeros().toPlainString();
    }

    /** The group (id, name, type, subs) that holds the service kind, or null. */
    static JsonObject group(Call c, String kind) {
        for (JsonElement e : c.data.getAsJsonArray("serviceGroups")) {
            if (StandInServer.find(e.getAsJsonObject().getAsJsonArray("subs"), "id", kind) != null) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static String kindName(Call c, String kind) {
        return text(StandInServer.find(group(c, kind).getAsJsonArray("subs"), "id", kind), "name");
    }

    /** Whether the shop's service is of the type ("" = any) and of one of the kinds or groups (none = any). */
    static boolean matches(Call c, JsonObject service, String type, Set<String> kinds) {
        JsonObject group = group(c, text(service, "kind"));
        return (type.isEmpty() || text(group, "type").equals(type))
                && (kinds.isEmpty() || kinds.contains(text(service, "kind")) || kinds.contains(text(group, "id")));
    }

    /** The shop's cheapest service that matches (a range counts by its low end), or null. */
    static JsonObject cheapest(Call c, JsonObject shop, String type, Set<String> kinds) {
        JsonObject best = null;
        for (JsonElement e : shop.getAsJsonArray("services")) {
            JsonObject service = e.getAsJsonObject();
            if (matches(c, service, type, kinds) && (best == null || low(service) < low(best))) {
                best = service;
            }
        }
        return best;
    }

    private static double low(JsonObject service) {
        return number(text(service, "price").split("-")[0], 0);
    }

    /** The shop of that id, a partner or one taking part in an activity (Events' "eventShops"), or null. */
    static JsonObject shop(Call c, String id) {
        JsonObject shop = StandInServer.find(c.data.getAsJsonArray("shops"), "id", id);
        return shop != null ? shop : StandInServer.find(c.data.getAsJsonArray("eventShops"), "id", id);
    }

    private static JsonArray lngLat(JsonObject shop) {
        JsonArray lngLat = new JsonArray();
        lngLat.add(shop.get("lng"));
        lngLat.add(shop.get("lat"));
        return lngLat;
    }

    /** The user's {lat, lng} from w and j, or null when not sent. */
    static double[] at(Call c) {
        double lat = number(c.param("w"), Double.NaN);
        double lng = number(c.param("j"), Double.NaN);
        return Double.isNaN(lat) || Double.isNaN(lng) ? null : new double[] {lat, lng};
    }

    /** Haversine distance in km from {lat, lng} to the shop. */
    static double distance(double[] from, JsonObject shop) {
        double lat1 = Math.toRadians(from[0]);
        double lat2 = Math.toRadians(shop.get("lat").getAsDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(shop.get("lng").getAsDouble() - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }

    /** "850m" under a km, else "2.3km". */
    static String distanceText(double km) {
        return km < 1 ? Math.round(km * 1000) + "m" : String.format(Locale.ROOT, "%.1fkm", km);
    }
}

/*
 * Part of the stand-in for the app's backend (see StandInServer): the points store, goods, goods orders, scores and shipping addresses.
 * Points are the users' score in data.json, the one /v1/user/wallet reads; lists are kept oldest first and answered newest first.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

class Store {

    /** Entries a page of the score and balance logs and of the goods orders. */
    private static final int PAGE = 10;

    static void routes(Map<String, StandInServer.Handler> routes) {
        routes.put("/v1/goods/getgoodslist", Store::goodsList);
        routes.put("/v1/goods/getgoods", Store::pointsGoods);
        routes.put("/v1/goods/exchange", Store::exchange);
        routes.put("/v1/user/translog", Store::translog);
        routes.put("/v1/goods/detail", Store::goods);
        routes.put("/v1/user/addresses", Store::addresses);
        routes.put("/v1/user/putaddress", Store::putAddress);
        routes.put("/v1/user/deladdress", Store::delAddress);
        routes.put("/v1/goods/order", Store::order);
        routes.put("/v1/user/goodsorderlist", Store::orders);
        routes.put("api.appsite.example /v1/user/goodsorderlist", Store::orderTab);
        routes.put("/news/detailformobile", Store::page);
    }

    /** GET /v1/goods/getgoodslist?cid=city&pn=page&ps=size: the city's points goods, {"goods":[..]}. */
    static void goodsList(Call c) {
        JsonObject city = StandInServer.city(c.data, c.param("cid"));
        JsonArray list = new JsonArray();
        for (JsonElement e : c.data.getAsJsonArray("pointsGoods")) {
            if (city != null && e.getAsJsonObject().get("city").equals(city.get("code"))) {
                list.add(pick(e.getAsJsonObject(), "cat", "no", "bl", "mid_pic", "pic", "na", "ap", "sp", "id", "sv"));
            }
        }
        JsonObject o = new JsonObject();
        o.add("goods", page(list, number(c.param("pn"), 1), number(c.param("ps"), 15), false));
        c.json(o);
    }

    /** GET /v1/goods/getgoods?id=gid: one points goods, {"goods":{na, sv, mid_pic, desc}}. */
    static void pointsGoods(Call c) {
        JsonObject goods = StandInServer.find(c.data.getAsJsonArray("pointsGoods"), "id", c.param("id"));
        if (goods == null) {
            c.error(404, "no such goods: " + c.param("id"));
            return;
        }
        JsonObject o = new JsonObject();
        o.add("goods", pick(goods, "na", "sv", "mid_pic", "desc"));
        c.json(o);
    }

    /** GET /v1/goods/exchange?cid&gid&uid: takes the goods' points from the user's score and logs it; msg says how it went. */
    static void exchange(Call c) {
        JsonObject user = Accounts.user(c, c.param("uid"));
        JsonObject goods = StandInServer.find(c.data.getAsJsonArray("pointsGoods"), "id", c.param("gid"));
        if (user == null || goods == null) {
            c.json(Call.fail(user == null ? "请先登录" : "该商品已下架"));
            return;
        }
        int points = goods.get("sv").getAsInt();
        int score = user.get("score").getAsInt();
        if (score < points) {
            c.json(Call.fail("积分不足，兑换需要" + points + "积分，您有" + score + "积分"));
            return;
        }
        user.addProperty("score", score - points);
        JsonObject log = new JsonObject();
        log.add("u", user.get("uid"));
        log.addProperty("t", "score");
        log.addProperty("at", now("yyyy-MM-dd HH:mm:ss"));
        log.addProperty("content", "兑换" + goods.get("na").getAsString());
        log.addProperty("value", "-" + points);
        c.data.getAsJsonArray("translog").add(log);
        c.json(Call.ok("msg", "兑换成功，消耗" + points + "积分"));
    }

    /** GET /v1/user/translog?t=score|balance&p=page&u=uid: the user's log of that kind and value, the user's score or balance now. */
    static void translog(Call c) {
        JsonObject user = Accounts.user(c, c.param("u"));
        if (user == null) {
            c.error(404, "unknown user: " + c.param("u"));
            return;
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : mine(c, "translog", "u", c.param("u"))) {
            if (e.getAsJsonObject().get("t").getAsString().equals(c.param("t"))) {
                list.add(pick(e.getAsJsonObject(), "at", "content", "value"));
            }
        }
        String value = c.param("t").equals("balance")
                ? String.format(Locale.ROOT, "%.2f", user.get("balance").getAsDouble()) : user.get("score").getAsString();
        c.json(Call.ok("data", page(list, number(c.param("p"), 1), PAGE, true), "value", value));
    }

    /** GET /v1/goods/detail?id=gid: one goods of the shop, {"data":{..}}. */
    static void goods(Call c) {
        JsonObject goods = StandInServer.find(c.data.getAsJsonArray("shopGoods"), "id", c.param("id"));
        if (goods == null) {
            c.json(Call.fail("该商品已下架"));
            return;
        }
        c.json(Call.ok("data", goods.deepCopy()));
    }

    /** GET or POST /v1/user/addresses?uid=: the user's addresses, the default first. */
    static void addresses(Call c) {
        JsonArray list = new JsonArray();
        for (JsonElement e : mine(c, "shipAddresses", "u", c.param("uid"))) {
            list.add(pick(e.getAsJsonObject(), "id", "name", "phone", "address", "post_code"));
        }
        c.json(Call.ok("data", list));
    }

    /** POST /v1/user/putaddress with uid, name, address, post_code, phone: a new address, or with aid that address changed. */
    static void putAddress(Call c) {
        if (Accounts.user(c, c.param("uid")) == null) {
            c.json(Call.fail("请先登录"));
            return;
        }
        if (c.param("name").isEmpty() || c.param("address").isEmpty() || c.param("phone").isEmpty()) {
            c.json(Call.fail("收货人、地址和电话不能为空"));
            return;
        }
        JsonObject address = c.param("aid").isEmpty() ? new JsonObject() : address(c);
        if (address == null) {
            c.json(Call.fail("没有这个地址"));
            return;
        }
        if (!address.has("id")) {
            address.addProperty("id", "a" + now("yyyyMMddHHmmssSSS"));
            address.addProperty("u", c.param("uid"));
            c.data.getAsJsonArray("shipAddresses").add(address);
        }
        for (String field : new String[] {"name", "phone", "address", "post_code"}) {
            address.addProperty(field, c.param(field));
        }
        c.json(Call.ok("aid", address.get("id").getAsString()));
    }

    /** GET /v1/user/deladdress?uid&aid: removes that address of the user. */
    static void delAddress(Call c) {
        JsonObject address = address(c);
        if (address == null) {
            c.json(Call.fail("没有这个地址"));
            return;
        }
        c.data.getAsJsonArray("shipAddresses").remove(address);
        c.json(Call.ok());
    }

    /** The user's address uid/aid, or null. */
    private static JsonObject address(Call c) {
        for (JsonElement e : mine(c, "shipAddresses", "u", c.param("uid"))) {
            if (e.getAsJsonObject().get("id").getAsString().equals(c.param("aid"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * POST /v1/goods/order with v = {"p":[{id, n, ..}], "e":{a, c, p, z}, "u", "n"}: a new unpaid order.
     * The online amount is each goods' deposit, or its price where it has none, times the count: on; the order's id: o.
     */
    static void order(Call c) {
        JsonObject v = JsonParser.parseString(c.param("v")).getAsJsonObject();
        JsonObject e = v.getAsJsonObject("e");
        JsonArray items = v.getAsJsonArray("p");
        if (!v.has("u") || Accounts.user(c, v.get("u").getAsString()) == null || e == null || items.size() == 0) {
            c.json(Call.fail("订单提交失败"));
            return;
        }
        BigDecimal online = BigDecimal.ZERO;
        int count = 0;
        JsonObject first = null;
        for (JsonElement item : items) {
            JsonObject goods = StandInServer.find(c.data.getAsJsonArray("shopGoods"), "id", item.getAsJsonObject().get("id").getAsString());
            if (goods == null) {
                c.json(Call.fail("商品已下架"));
                return;
            }
            int n = item.getAsJsonObject().get("n").getAsInt();
            BigDecimal deposit = goods.get("deposit").getAsBigDecimal();
            online = online.add((deposit.signum() == 0 ? goods.get("price").getAsBigDecimal() : deposit).multiply(BigDecimal.valueOf(n)));
            count += n;
            first = first == null ? goods : first;
        }
        JsonArray orders = c.data.getAsJsonArray("goodsOrders");
        JsonObject order = new JsonObject();
        order.add("u", v.get("u"));
        order.addProperty("o", "G" + now("yyyyMMddHHmmss") + String.format(Locale.ROOT, "%03d", orders.size() + 1));
        order.addProperty("s", 1);
        order.addProperty("ps", 1);
        order.addProperty("pt", "");
        JsonObject f = new JsonObject();
        f.addProperty("online", online.stripTrailingZeros().toPlainString());
        order.add("f", f);
        order.addProperty("iv", "");
        order.add("nt", v.get("n"));
        order.add("n", e.get("c"));
        order.addProperty("name", first.get("name").getAsString() + (items.size() > 1 ? " 等" + items.size() + "种商品" : ""));
        order.addProperty("cd", now("yyyy-MM-dd HH:mm:ss"));
        order.addProperty("pd", "");
        order.addProperty("status", "待付款");
        order.add("exp", items.get(0).getAsJsonObject().get("et"));
        order.addProperty("c", count);
        JsonObject goods = new JsonObject();
        goods.add("i", first.get("id"));
        goods.add("n", first.get("name"));
        order.add("items", goods);
        order.add("addr", e.get("a"));
        order.add("phone", e.get("p"));
        orders.add(order);
        c.json(Call.ok("on", f.get("online").getAsString(), "o", order.get("o").getAsString()));
    }

    /** GET /v1/user/goodsorderlist?u=uid&page=n: the user's goods orders, newest first. */
    static void orders(Call c) {
        JsonArray list = new JsonArray();
        for (JsonElement e : mine(c, "goodsOrders", "u", c.param("u"))) {
            list.add(pick(e.getAsJsonObject(), "o", "s", "ps", "pt", "f", "iv", "nt", "n", "name", "cd", "pd", "status", "exp", "c", "items"));
        }
        c.json(Call.ok("data", page(list, number(c.param("page"), 1), PAGE, true)));
    }

    /** GET http://api.appsite.example/v1/user/goodsorderlist?u=uid: the same orders, all, in the shape of the orders tab. */
    static void orderTab(Call c) {
        JsonArray list = new JsonArray();
        for (JsonElement e : mine(c, "goodsOrders", "u", c.param("u"))) {
            JsonObject order = e.getAsJsonObject();
            JsonObject item = pick(order, "addr", "name", "phone");
            item.addProperty("cop", "");
            item.add("pi", order.getAsJsonObject("items").get("i"));
            item.add("oid", order.get("o"));
            item.addProperty("expire", "");
            item.add("desc", order.get("status"));
            item.add("pn", order.getAsJsonObject("items").get("n"));
            item.add("status", order.get("s"));
            item.add("payment_status", order.get("ps"));
            list.add(item);
        }
        c.json(Call.ok("data", page(list, 1, list.size(), true)));
    }

    /** GET /news/detailformobile?id=: a news page (the score rules) as HTML. */
    static void page(Call c) {
        JsonObject page = StandInServer.find(c.data.getAsJsonArray("newsPages"), "id", c.param("id"));
        if (page == null) {
            c.error(404, "no such page: " + c.param("id"));
            return;
        }
        String title = page.get("title").getAsString();
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + page.get("body").getAsString() + "</body></html>";
        c.reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // Helpers.

    /** The entries of a state array whose field is the value, in their order. */
    private static JsonArray mine(Call c, String array, String field, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : c.data.getAsJsonArray(array)) {
            if (e.getAsJsonObject().get(field).getAsString().equals(value)) {
                out.add(e);
            }
        }
        return out;
    }

    /** Page n (from 1) of the given size, newest first when the list is kept oldest first. */
    private static JsonArray page(JsonArray list, int n, int size, boolean newestFirst) {
        JsonArray out = new JsonArray();
        for (int i = (n - 1) * size; i >= 0 && i < n * size && i < list.size(); i++) {
            out.add(list.get(newestFirst ? list.size() - 1 - i : i));
        }
        return out;
    }

    /** A copy of the object with only the given fields. */
    private static JsonObject pick(JsonObject o, String... fields) {
        JsonObject out = new JsonObject();
        for (String field : fields) {
            out.add(field, o.get(field).deepCopy());
        }
        return out;
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String now(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }
}

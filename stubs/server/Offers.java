/*
 * Part of the stand-in for the app's backend (see StandInServer): special offers and the server's web pages.
 * offers are the packages (a shop, its goods, a base fee); specialOrders the orders placed for them.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Offers {

    static void routes(Map<String, StandInServer.Handler> routes) {
        routes.put("/v1/activity/special", Offers::list);
        routes.put("/v1/activity/specialjoin", Offers::join);
        routes.put("/v1/page/goods", Offers::goodsPage);
        routes.put("/v1/page/special", Offers::offerPage);
        routes.put("/v1/page/agreement", Offers::agreementPage);
    }

    private static final int PAGE = 4;

    /**
     * GET /v1/activity/special?page=n&jing=lng&wei=lat: the offers, four to a page, nearest first when jing and wei
     * are given (else in seed order), each with id, name, title, pic, partner (name, address, pic), partnerids,
     * goods[] (id, name, src_price, price, params, pic) and pepole_price.
     */
    static void list(Call c) {
        List<JsonObject> offers = new ArrayList<>();
        for (JsonElement e : c.data.getAsJsonArray("offers")) {
            offers.add(e.getAsJsonObject());
        }
        try {
            double lat = Double.parseDouble(c.param("wei"));
            double lng = Double.parseDouble(c.param("jing"));
            offers.sort(Comparator.comparingDouble(o -> km(lat, lng, o.getAsJsonObject("partner"))));
        } catch (NumberFormatException unknownPlace) {
            // no position: seed order
        }
        int from = Math.max(0, (number(c.param("page"), 1) - 1) * PAGE);
        JsonArray data = new JsonArray();
        for (JsonObject offer : offers.subList(Math.min(from, offers.size()), Math.min(from + PAGE, offers.size()))) {
            JsonObject item = offer.deepCopy();
            item.getAsJsonObject("partner").remove("lat");
            item.getAsJsonObject("partner").remove("lng");
            data.add(item);
        }
        c.json(Call.ok("data", data));
    }

    /**
     * POST /v1/activity/specialjoin with aid (offer), uid, numstr ("goodsId_count,...") and maybe quan_id (the
     * user's coupon): places the order for the base fee plus the goods, less the coupon (not below 0), and uses the
     * coupon up. Answers amount (left to pay), orderid and name (the offer's).
     */
    static void join(Call c) {
        JsonObject offer = StandInServer.find(c.data.getAsJsonArray("offers"), "id", c.param("aid"));
        if (StandInServer.find(c.data.getAsJsonArray("users"), "uid", c.param("uid")) == null) {
            c.json(Call.fail("请先登录"));
            return;
        }
        if (offer == null) {
            c.json(Call.fail("没有这个活动"));
            return;
        }
        double amount = offer.get("pepole_price").getAsDouble();
        JsonArray items = new JsonArray();
        for (String entry : c.param("numstr").split(",")) {
            String[] idCount = entry.split("_");
            JsonObject goods = StandInServer.find(offer.getAsJsonArray("goods"), "id", idCount[0]);
            int count = idCount.length == 2 ? number(idCount[1], 0) : 0;
            if (goods == null || count <= 0) {
                c.json(Call.fail("请选择您需要的商品"));
                return;
            }
            amount += goods.get("price").getAsDouble() * count;
            items.add(entry);
        }
        JsonObject coupon = null;
        if (!c.param("quan_id").isEmpty()) {
            coupon = coupon(c, c.param("quan_id"), c.param("uid"), c.param("aid"));
            if (coupon == null) {
                c.json(Call.fail("该券不适用于此服务"));
                return;
            }
            amount = Math.max(0, amount - Coupons.template(c, text(coupon, "coupon")).get("value").getAsDouble());
        }
        amount = Math.round(amount * 100) / 100.0;
        JsonArray orders = c.data.getAsJsonArray("specialOrders");
        String id = String.format(Locale.ROOT, "SP%06d", orders.size() + 1);
        JsonObject order = Call.ok("id", id, "aid", c.param("aid"), "uid", c.param("uid"), "items", items,
                "quan_id", c.param("quan_id"), "amount", amount);
        order.remove("result");
        orders.add(order);
        if (coupon != null) {
            coupon.addProperty("status", "2");
            coupon.addProperty("orderid", id);
        }
        c.json(Call.ok("amount", amount, "orderid", id, "name", offer.get("name").getAsString()));
    }

    /** The user's unused coupon (userCoupons, see Coupons) that is good for the offer (its aids), or null. */
    private static JsonObject coupon(Call c, String id, String uid, String aid) {
        JsonObject mine = StandInServer.find(c.data.getAsJsonArray("userCoupons"), "id", id);
        JsonObject coupon = mine == null ? null : Coupons.template(c, text(mine, "coupon"));
        return coupon != null && text(mine, "uid").equals(uid) && text(mine, "status").equals("1") && coupon.has("aids")
                && coupon.getAsJsonArray("aids").contains(new JsonPrimitive(aid)) ? mine : null;
    }

    /** GET /v1/page/goods?id=goods: the goods of an offer, its price and what it was. */
    static void goodsPage(Call c) {
        for (JsonElement e : c.data.getAsJsonArray("offers")) {
            JsonObject goods = StandInServer.find(e.getAsJsonObject().getAsJsonArray("goods"), "id", c.param("id"));
            if (goods != null) {
                page(c, text(goods, "name"), "<p>" + text(goods, "params") + "</p><p>特惠价 ￥" + text(goods, "price")
                        + "，原价 <s>￥" + text(goods, "src_price") + "</s></p><p>" + text(e.getAsJsonObject(), "name") + "</p>");
                return;
            }
        }
        page(c, null, null);
    }

    /** GET /v1/page/special?id=offer: the offer, its shop, goods and base fee. */
    static void offerPage(Call c) {
        JsonObject offer = StandInServer.find(c.data.getAsJsonArray("offers"), "id", c.param("id"));
        if (offer == null) {
            page(c, null, null);
            return;
        }
        JsonObject shop = offer.getAsJsonObject("partner");
        StringBuilder body = new StringBuilder("<p>" + text(offer, "title") + "</p><p>" + text(shop, "name") + "，"
                + text(shop, "address") + "</p><ul>");
        for (JsonElement e : offer.getAsJsonArray("goods")) {
            body.append("<li>").append(text(e.getAsJsonObject(), "name")).append(" ￥").append(text(e.getAsJsonObject(), "price")).append("</li>");
        }
        page(c, text(offer, "name"), body.append("</ul><p>工时费 ￥").append(text(offer, "pepole_price")).append("</p>").toString());
    }

    /** GET /v1/page/agreement: the user agreement. */
    static void agreementPage(Call c) {
        JsonObject agreement = c.data.getAsJsonObject("agreement");
        StringBuilder body = new StringBuilder("<ol>");
        for (JsonElement e : agreement.getAsJsonArray("items")) {
            body.append("<li>").append(e.getAsString()).append("</li>");
        }
        page(c, text(agreement, "title"), body.append("</ol>").toString());
    }

    /** An HTML page with the title and body; "页面不存在" with status 404 when there is no title. */
    private static void page(Call c, String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + (title == null ? "页面不存在" : title)
                + "</title></head><body><h1>" + (title == null ? "页面不存在" : title) + "</h1>" + (body == null ? "" : body)
                + "</body></html>";
        c.reply(title == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(JsonObject o, String field) {
        return o.get(field).getAsString();
    }

    private static int number(String text, int otherwise) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** Haversine distance in km from lat, lng to the shop's lat, lng. */
    private static double km(double lat, double lng, JsonObject shop) {
        double lat2 = Math.toRadians(shop.get("lat").getAsDouble());
        double dLat = lat2 - Math.toRadians(lat);
        double dLng = Math.toRadians(shop.get("lng").getAsDouble() - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }
}

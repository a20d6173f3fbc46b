/*
 * Part of the stand-in for the app's backend (see StandInServer): driving restriction, insurance quotes, car brands and reviews.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

class Tools {

    static void routes(Map<String, StandInServer.Handler> routes) {
        routes.put("/v1/fun/diss", Tools::diss);
        routes.put("/v1/function/fun_ins_ask_com_list", Tools::insureCompanies);
        routes.put("/v1/function/fun_ins_ask", Tools::insureAsk);
        routes.put("/v1/carshop/brand", Tools::brands);
        routes.put("/v1/fennorio/series", Tools::series);
        routes.put("/v1/user/servicecomment", Tools::serviceComment);
    }

    private static final String[] DAYS = {"今日", "明日", "后日"};
    /** Rows per page of the review lists. */
    private static final int PAGE = 4;

    /**
     * GET /v1/fun/diss?c=city&p=plate&t=1|2|3 (today, tomorrow, the day after): from the city's rule, the last digits
     * that may drive that weekday (allow), those that may not (deny, "" when none) and what it means for the plate.
     */
    static void diss(Call c) {
        JsonObject city = StandInServer.city(c.data, c.param("c"));
        JsonObject rule = city == null ? null
                : StandInServer.find(c.data.getAsJsonArray("restrictionRules"), "city", city.get("id").getAsString());
        String plate = c.param("p");
        int digit = plate.length() - 1;
        while (digit >= 0 && !Character.isDigit(plate.charAt(digit))) {
            digit--;
        }
        int t = c.param("t").matches("[123]") ? Integer.parseInt(c.param("t")) : 0;
        if (rule == null || digit < 0 || t == 0) {
            c.json(Call.fail(rule == null ? "该城市没有限行规定" : t == 0 ? "没有这一天" : "车牌号码有误"));
            return;
        }
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, t - 1);
        int weekday = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        JsonElement denied = rule.getAsJsonObject("deny").get("" + weekday);
        String deny = denied == null ? "" : denied.getAsString();
        StringBuilder allow = new StringBuilder();
        for (char d = '0'; d <= '9'; d++) {
            if (deny.indexOf(d) < 0) {
                allow.append(allow.length() == 0 ? "尾号" : "、").append(d);
            }
        }
        char last = plate.charAt(digit);
        String suggest = DAYS[t - 1] + (deny.indexOf(last) < 0 ? "尾号" + last + "可正常通行"
                : "尾号" + last + "限行，请改乘公共交通");
        c.json(Call.ok("data", fields("allow", allow, "deny", deny.isEmpty() ? "" : "尾号" + deny.replaceAll("\\B", "、"),
                "suggest", suggest)));
    }

    /** GET /v1/function/fun_ins_ask_com_list?c=city id: the insurance companies that quote in the city, as id and name. */
    static void insureCompanies(Call c) {
        JsonObject city = StandInServer.city(c.data, c.param("c"));
        JsonArray list = new JsonArray();
        for (JsonElement e : c.data.getAsJsonArray("insureCompanies")) {
            JsonObject company = e.getAsJsonObject();
            if (city != null && company.getAsJsonArray("cities").contains(city.get("id"))) {
                list.add(fields("id", company.get("id"), "name", company.get("name")));
            }
        }
        c.json(Call.ok("data", list));
    }

    private static final String[] ASK_FIELDS = {"it", "ps", "cid", "uid", "d", "city", "identity_card", "phone"};

    /**
     * POST /v1/function/fun_ins_ask, multipart: a quote request (categories it, companies ps as id_name, the licence
     * photos images[0] and images[1]) is kept; msg says what was received. Without a phone it is refused.
     */
    static void insureAsk(Call c) {
        if (c.param("phone").isEmpty()) {
            c.json(Call.fail("请填写联系电话"));
            return;
        }
        JsonObject ask = new JsonObject();
        int count = 1;
        for (JsonElement e : c.data.getAsJsonArray("insureAsks")) {
            if (e.getAsJsonObject().get("d").getAsString().equals(c.param("d"))) {
                count++;
            }
        }
        for (String field : ASK_FIELDS) {
            ask.addProperty(field, c.param(field));
        }
        JsonArray images = new JsonArray();
        for (Call.Upload upload : c.files.values()) {
            images.add(upload.fileName);
        }
        ask.add("images", images);
        c.data.getAsJsonArray("insureAsks").add(ask);
        int companies = c.param("ps").isEmpty() ? 0 : c.param("ps").split(",").length;
        c.json(Call.ok("msg", String.format("已收到您的第%d次询价：%s，%d家保险公司报价后将致电%s，行驶证照片%d张",
                count, c.param("it"), companies, c.param("phone"), images.size())));
    }

    /** GET /v1/carshop/brand: data maps each first letter to its brands (id, name, logo). */
    static void brands(Call c) {
        JsonObject data = new JsonObject();
        for (JsonElement e : c.data.getAsJsonArray("carBrands")) {
            JsonObject brand = e.getAsJsonObject();
            String letter = brand.get("letter").getAsString();
            if (!data.has(letter)) {
                data.add(letter, new JsonArray());
            }
            data.getAsJsonArray(letter).add(fields("id", brand.get("id"), "name", brand.get("name"),
                    "logo", "http://api.carshop.example/img/brand-" + brand.get("id").getAsString() + ".png"));
        }
        c.json(Call.ok("data", data));
    }

    /** GET /v1/fennorio/series?id=brand id&n=brand name: the brand's series (id, name, desc); none for another brand. */
    static void series(Call c) {
        JsonObject brand = StandInServer.find(c.data.getAsJsonArray("carBrands"), "id", c.param("id"));
        c.json(Call.ok("data", brand == null ? new JsonArray() : brand.getAsJsonArray("series").deepCopy()));
    }

    /**
     * GET /v1/user/servicecomment?u=uid&t=1|2&p=page: t=1 the user's services not yet reviewed (id, name, partner, at),
     * t=2 the user's reviews (id, name, partner, at, value, content), newest first, PAGE rows a page.
     * POST with s (service id), v (stars 1..5), cont (text): the review of a service, kept once under its owner.
     */
    static void serviceComment(Call c) {
        if (c.method.equals("POST")) {
            review(c);
            return;
        }
        JsonArray services = perUser(c, "reviewServices", c.param("u"));
        JsonArray reviews = perUser(c, "serviceReviews", c.param("u"));
        List<JsonObject> rows = new ArrayList<>();
        if (c.param("t").equals("1")) {
            for (JsonElement e : services) {
                if (StandInServer.find(reviews, "s", e.getAsJsonObject().get("id").getAsString()) == null) {
                    rows.add(0, e.getAsJsonObject().deepCopy());
                }
            }
        } else {
            for (JsonElement e : reviews) {
                JsonObject review = e.getAsJsonObject();
                JsonObject row = StandInServer.find(services, "id", review.get("s").getAsString()).deepCopy();
                row.add("at", review.get("at"));
                row.add("value", review.get("value"));
                row.add("content", review.get("content"));
                rows.add(0, row);
            }
        }
        int page = c.param("p").matches("\\d+") ? Integer.parseInt(c.param("p")) : 1;
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * PAGE; i >= 0 && i < rows.size() && i < page * PAGE; i++) {
            list.add(rows.get(i));
        }
        c.json(Call.ok("data", list));
    }

    private static void review(Call c) {
        String value = c.param("v");
        if (!value.matches("[1-5]")) {
            c.json(Call.fail("请给服务打分"));
            return;
        }
        for (Map.Entry<String, JsonElement> user : c.data.getAsJsonObject("reviewServices").entrySet()) {
            if (StandInServer.find(user.getValue().getAsJsonArray(), "id", c.param("s")) != null) {
                JsonArray reviews = perUser(c, "serviceReviews", user.getKey());
                if (StandInServer.find(reviews, "s", c.param("s")) != null) {
                    c.json(Call.fail("这项服务已评价过"));
                    return;
                }
                JsonObject review = fields("s", c.param("s"), "value", Integer.parseInt(value), "content", c.param("cont"),
                        "at", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                reviews.add(review);
                c.data.getAsJsonObject("serviceReviews").add(user.getKey(), reviews);
                c.json(Call.ok());
                return;
            }
        }
        c.json(Call.fail("没有这项服务"));
    }

    /** An object of the given fields (a name, then its value, and so on). */
    private static JsonObject fields(Object... fields) {
        JsonObject o = Call.ok(fields);
        o.remove("result");
        return o;
    }

    /** The user's array under the key of the given per-uid map, or an empty one. */
    private static JsonArray perUser(Call c, String map, String uid) {
        JsonElement list = c.data.getAsJsonObject(map).get(uid);
        return list == null ? new JsonArray() : list.getAsJsonArray();
    }
}

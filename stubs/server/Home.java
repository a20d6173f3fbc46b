/*
 * Part of the stand-in for the app's backend (see StandInServer): the start path and the Home tab
 * (device report, version check, city list, weather, first coupon, focus images).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

class Home {

    static void routes(Map<String, StandInServer.Handler> routes) {
        routes.put("/v1/user/device", Home::device);
        routes.put("/v1/app/version", Home::version);
        routes.put("/v1/city/list", Home::cities);
        routes.put("/v1/fennorio/weather", Home::weather);
        routes.put("/v1/service/firstcoupon", Home::firstCoupon);
        routes.put("/v1/fennorio/focus", Home::focus);
    }

    private static final String[] DEVICE_FIELDS = {"d", "m", "t", "os", "ovs", "a", "avs", "uid", "env", "cen"};

    /** POST /v1/user/device: records (or updates, by device id d and app a) what the device reports. */
    static void device(Call c) {
        JsonObject device = new JsonObject();
        for (String field : DEVICE_FIELDS) {
            device.addProperty(field, c.param(field));
        }
        device.addProperty("at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        JsonArray devices = c.data.getAsJsonArray("devices");
        for (int i = 0; i < devices.size(); i++) {
            JsonObject known = devices.get(i).getAsJsonObject();
            if (known.get("d").getAsString().equals(c.param("d"))
                    && known.get("a").getAsString().equals(c.param("a"))) {
                devices.remove(i);
                break;
            }
        }
        devices.add(device);
        c.json(Call.ok());
    }

    /** GET /v1/app/version: the newest version, where to get it and what is new. */
    static void version(Call c) {
        c.json(Call.ok("data", c.data.getAsJsonObject("app").deepCopy()));
    }

    /** GET /v1/city/list: every city as i (id), n (name), e (code), s (province), p (phone). */
    static void cities(Call c) {
        JsonArray list = new JsonArray();
        for (JsonElement e : c.data.getAsJsonArray("cities")) {
            JsonObject city = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("i", city.get("id"));
            item.add("n", city.get("name"));
            item.add("e", city.get("code"));
            item.add("s", city.get("province"));
            item.add("p", city.get("phone"));
            list.add(item);
        }
        c.json(Call.ok("data", list));
    }

    /** GET /v1/fennorio/weather?cn=city name (or code or id): data.weather and data.temp of that city. */
    static void weather(Call c) {
        JsonObject city = StandInServer.city(c.data, c.param("cn"));
        if (city == null) {
            c.error(404, "unknown city: " + c.param("cn"));
            return;
        }
        JsonObject weather = new JsonObject();
        weather.add("city", city.get("name"));
        weather.add("weather", city.get("weather"));
        weather.add("temp", city.get("temp"));
        c.json(Call.ok("data", weather));
    }

    /**
     * GET /v1/service/firstcoupon?c=city id: the city's coupon that opens next, data[0] with its opening
     * time ("yyyy-MM-dd HH:mm:ss", opensInMinutes from now) and image; an empty data for an unknown city.
     */
    static void firstCoupon(Call c) {
        JsonArray list = new JsonArray();
        JsonObject city = StandInServer.city(c.data, c.param("c"));
        JsonObject first = null;
        for (JsonElement e : c.data.getAsJsonArray("coupons")) {
            JsonObject coupon = e.getAsJsonObject();
            if (city != null && coupon.get("city").equals(city.get("id"))
                    && (first == null || coupon.get("opensInMinutes").getAsInt() < first.get("opensInMinutes").getAsInt())) {
                first = coupon;
            }
        }
        if (first != null) {
            Date opens = new Date(System.currentTimeMillis() + first.get("opensInMinutes").getAsLong() * 60000L);
            JsonObject item = new JsonObject();
            item.add("id", first.get("id"));
            item.add("name", first.get("name"));
            item.add("value", first.get("value"));
            item.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(opens));
            item.add("image", first.get("image"));
            list.add(item);
        }
        c.json(Call.ok("data", list));
    }

    /** GET /v1/fennorio/focus?t=index_focus&c=city id: the city's focus images as p (image), a (type), d (extras). */
    static void focus(Call c) {
        JsonArray list = new JsonArray();
        JsonObject city = StandInServer.city(c.data, c.param("c"));
        for (JsonElement e : c.data.getAsJsonArray("focus")) {
            JsonObject focus = e.getAsJsonObject();
            if (city != null && focus.get("city").equals(city.get("id"))
                    && focus.get("t").getAsString().equals(c.param("t"))) {
                JsonObject item = new JsonObject();
                item.add("p", focus.get("p"));
                item.add("a", focus.get("a"));
                item.add("d", focus.get("d").deepCopy());
                list.add(item);
            }
        }
        c.json(Call.ok("data", list));
    }
}

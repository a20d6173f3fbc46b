/*
 * Part of the stand-in for the app's backend (see StandInServer): the user's own data (profile, wallet).
 * Passwords are kept as the app sends them: the hash of Authenticator.encrypt (each MD5 byte as %x).
 */
package server;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

class Accounts {

    static void routes(Map<String, StandInServer.Handler> routes) {
        routes.put("/v1/user/profile", Accounts::profile);
        routes.put("/v1/user/wallet", Accounts::wallet);
        routes.put("/v1/user/lgxi3", Accounts::login);
    }

    /** The user with that uid, or null. */
    static JsonObject user(Call c, String uid) {
        return StandInServer.find(c.data.getAsJsonArray("users"), "uid", uid);
    }

    /** GET /v1/user/profile?id=uid: the profile, flat, every field a string. */
    static void profile(Call c) {
        JsonObject user = user(c, c.param("id"));
        if (user == null) {
            c.error(404, "unknown user: " + c.param("id"));
            return;
        }
        c.json(Call.ok("name", user.get("name").getAsString(),
                "phone", user.get("phone").getAsString(),
                "score", user.get("score").getAsString(),
                "nickname", user.get("nickname").getAsString(),
                "birthday", user.get("birthday").getAsString(),
                "gender", user.get("gender").getAsString(),
                "ddate", user.get("ddate").getAsString(),
                "realname", user.get("realname").getAsString()));
    }

    /** GET /v1/user/wallet?u=uid: data.score (points, a number) and data.balance (money, "0.00"). */
    static void wallet(Call c) {
        JsonObject user = user(c, c.param("u"));
        if (user == null) {
            c.error(404, "unknown user: " + c.param("u"));
            return;
        }
        JsonObject wallet = new JsonObject();
        wallet.add("score", user.get("score"));
        wallet.addProperty("balance", String.format(Locale.ROOT, "%.2f", user.get("balance").getAsDouble()));
        c.json(Call.ok("data", wallet));
    }

    /** POST /v1/user/lgxi3 with u (phone) and p (password hash): u = the uid when they match. */
    static void login(Call c) {
        JsonObject user = StandInServer.find(c.data.getAsJsonArray("users"), "phone", c.param("u"));
        if (user == null || !user.get("password").getAsString().equals(c.param("p"))) {
            c.json(Call.fail("手机号或密码错误"));
            return;
        }
        c.json(Call.ok("u", user.get("uid").getAsString()));
    }
}

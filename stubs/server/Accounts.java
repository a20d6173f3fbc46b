/*
 * Part of the stand-in for the app's backend (see StandInServer): accounts (login, SMS codes, sign-up) and the
 * user's own data (profile, wallet, feedback). Passwords are kept as the app sends them: the hash of
 * Authenticator.encrypt (each MD5 byte as %x). It cannot send an SMS: it keeps the code per phone in the state
 * ("codes") and prints the message it would send to its log, "SMS to <phone>: <text>".
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

class Accounts {

    static void routes(Map<String, StandInServer.Handler> routes) {
        routes.put("/v1/user/profile", Accounts::profile);
        routes.put("/v1/user/wallet", Accounts::wallet);
        routes.put("/v1/user/lgxi3", Accounts::login);
        routes.put("/v1/user/rgst3", Accounts::register);
        routes.put("/v2/user/profile", Accounts::saveProfile);
        routes.put("/v1/feedback/post", Accounts::feedback);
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

    /**
     * POST /v1/user/lgxi3, three calls told apart by their fields: u and p (password hash): u = the uid when they
     * match; u and d (device): a code for a known phone; u and c (code): u = the uid when c is that phone's code.
     */
    static void login(Call c) {
        JsonObject user = StandInServer.find(c.data.getAsJsonArray("users"), "phone", c.param("u"));
        if (c.params.containsKey("p")) {
            if (user == null || !user.get("password").getAsString().equals(c.param("p"))) {
                c.json(Call.fail("手机号或密码错误"));
                return;
            }
            c.json(Call.ok("u", user.get("uid").getAsString()));
        } else if (c.params.containsKey("c")) {
            if (user == null || !takeCode(c)) {
                c.json(Call.fail("验证码错误"));
                return;
            }
            c.json(Call.ok("u", user.get("uid").getAsString()));
        } else if (user == null) {
            c.json(Call.fail("该手机号未注册"));
        } else {
            sendCode(c);
        }
    }

    /**
     * POST /v1/user/rgst3: without v, a code for a new phone u; with v (the code), the new user: p (password
     * hash), n (nickname), c (city id). Answers u (the new uid) and msg (the sign-up points notice).
     */
    static void register(Call c) {
        String phone = c.param("u");
        JsonArray users = c.data.getAsJsonArray("users");
        if (!phone.matches("1[3-9][0-9]{9}")) {
            c.json(Call.fail("手机号码格式不正确"));
        } else if (StandInServer.find(users, "phone", phone) != null) {
            c.json(Call.fail("该手机号已注册"));
        } else if (!c.params.containsKey("v")) {
            sendCode(c);
        } else if (!takeCode(c)) {
            c.json(Call.fail("验证码错误"));
        } else {
            int score = c.data.get("signupScore").getAsInt();
            String uid = String.format(Locale.ROOT, "55d2a8e1f3b4c5d6e7f8%04x", users.size() + 1);
            JsonObject user = new JsonObject();
            user.addProperty("uid", uid);
            user.addProperty("phone", phone);
            user.addProperty("password", c.param("p"));
            user.addProperty("name", phone);
            user.addProperty("nickname", c.param("n"));
            user.addProperty("realname", "");
            user.addProperty("gender", "0");
            user.addProperty("birthday", "");
            user.addProperty("ddate", "");
            user.addProperty("cid", c.param("c"));
            user.addProperty("score", score);
            user.addProperty("balance", 0);
            users.add(user);
            c.json(Call.ok("u", uid, "msg", "注册成功，赠送" + score + "积分"));
        }
    }

    /** Makes a 6-digit code for phone u, keeps it and "sends" it: the SMS text goes to the log. */
    private static void sendCode(Call c) {
        String code = String.format(Locale.ROOT, "%06d", ThreadLocalRandom.current().nextInt(1000000));
        c.data.getAsJsonObject("codes").addProperty(c.param("u"), code);
        System.out.println("SMS to " + c.param("u") + ": 您的验证码是" + code + "，请勿告诉他人。");
        c.json(Call.ok());
    }

    /** True when the code sent (c on lgxi3, v on rgst3) is the one kept for phone u; a used code is dropped. */
    private static boolean takeCode(Call c) {
        JsonObject codes = c.data.getAsJsonObject("codes");
        String sent = c.params.containsKey("v") ? c.param("v") : c.param("c");
        if (!codes.has(c.param("u")) || !codes.get(c.param("u")).getAsString().equals(sent)) {
            return false;
        }
        codes.remove(c.param("u"));
        return true;
    }

    /**
     * POST /v2/user/profile?id=uid, multipart: nick, real, sex, bday, ddate, addr and the avatar file face
     * (its name and size are kept). Answers msg and url, the avatar's address.
     */
    static void saveProfile(Call c) {
        JsonObject user = user(c, c.param("id"));
        if (user == null) {
            c.error(404, "unknown user: " + c.param("id"));
            return;
        }
        String[][] fields = {{"nick", "nickname"}, {"real", "realname"}, {"sex", "gender"}, {"bday", "birthday"},
                {"ddate", "ddate"}, {"addr", "addr"}};
        for (String[] f : fields) {
            user.addProperty(f[1], c.param(f[0]));
        }
        Call.Upload face = c.files.get("face");
        if (face != null) {
            JsonObject file = new JsonObject();
            file.addProperty("name", face.fileName);
            file.addProperty("size", face.size);
            user.add("face", file);
            System.out.println("profile " + c.param("id") + ": face " + face.fileName + " " + face.size + " bytes");
        }
        String url = user.has("face") ? "http://api.carservice.example/img/face-" + c.param("id") + ".png" : "";
        c.json(Call.ok("msg", "个人资料已保存", "url", url));
    }

    /** POST /v1/feedback/post with f (the text) and u (uid, "" when logged out): kept unless the text is empty. */
    static void feedback(Call c) {
        if (c.param("f").trim().isEmpty()) {
            c.json(Call.fail("意见内容不能为空"));
            return;
        }
        JsonObject item = new JsonObject();
        item.addProperty("u", c.param("u"));
        item.addProperty("f", c.param("f"));
        item.addProperty("at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        c.data.getAsJsonArray("feedback").add(item);
        System.out.println("feedback from " + c.param("u") + ": " + c.param("f"));
        c.json(Call.ok());
    }
}

/*
 * Stand-in for the app's backend: the real servers behind the api.*.example host names cannot be had,
 * so this small server answers the app's calls on 127.0.0.1 (http on port 80, https on port 443) from
 * in-memory state seeded from /server/data.json. stubs/hosts maps every host name to 127.0.0.1.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    interface Handler {
        void handle(Call c) throws IOException;
    }

    /**
     * Key in System.getProperties() of the running server, a Function: "reset" resets it, "fail PATH" and
     * "mend PATH" switch a path's failure on and off, "state" answers its state as JSON text. System properties are shared by every class loader in the JVM, so a copy of this
     * class loaded by another loader (Robolectric's sandbox loads its own) finds the server that holds the
     * ports instead of binding them again.
     */
    private static final String RUNNING = "standin.server";

    private static StandInServer instance;

    /** The seed is data.json (cities, users) plus one file per area of calls, each with keys of its own. */
    private static final String[] AREAS = {"home", "accounts", "shops", "events", "store", "offers", "tools"};

    /** Handlers by path, or by "host path" where two hosts use one path for different calls. */
    private final Map<String, Handler> routes = new HashMap<>();
    private JsonObject data;
    /** Paths that answer 500, as a server in trouble would, until mended or reset. */
    private final java.util.Set<String> failing = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Set on a copy that fronts a server started by another class loader. */
    private final Function<String, String> running;

    private StandInServer(Function<String, String> running) {
        this.running = running;
        if (running != null) {
            return;
        }
        Home.routes(routes);
        Accounts.routes(routes);
        Shops.routes(routes);
        Events.routes(routes);
        Store.routes(routes);
        Offers.routes(routes);
        Tools.routes(routes);
        reset();
    }

    /** Starts the server once per JVM; later calls return the running one. */
    @SuppressWarnings("unchecked")
    public static synchronized StandInServer start() throws Exception {
        if (instance != null) {
            return instance;
        }
        Object running = System.getProperties().get(RUNNING);
        if (running instanceof Function) {
            instance = new StandInServer((Function<String, String>) running);
            return instance;
        }
        final StandInServer server = new StandInServer(null);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.dispatch(exchange);
            }
        };

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", handler);
        http.setExecutor(Executors.newCachedThreadPool());

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", handler);
        https.setExecutor(Executors.newCachedThreadPool());

        http.start();
        https.start();
        System.out.println("stand-in server on http://127.0.0.1:80 and https://127.0.0.1:443");
        System.getProperties().put(RUNNING, new Function<String, String>() {
            @Override
            public String apply(String what) {
                if (what.equals("reset")) {
                    server.reset();
                    return null;
                }
                if (what.startsWith("fail ") || what.startsWith("mend ")) {
                    server.fail(what.substring(5), what.startsWith("fail "));
                    return null;
                }
                return server.state().toString();
            }
        });
        instance = server;
        return server;
    }

    public static void main(String[] args) throws Exception {
        start();
    }

    /** A copy of the state, for tests that check what the server now holds. */
    public synchronized JsonObject state() {
        if (running != null) {
            return JsonParser.parseString(running.apply("state")).getAsJsonObject();
        }
        return data.deepCopy();
    }

    /** Makes calls to the path answer 500 (on) or be handled again (off). */
    public void fail(String path, boolean on) {
        if (running != null) {
            running.apply((on ? "fail " : "mend ") + path);
        } else if (on) {
            failing.add(path);
        } else {
            failing.remove(path);
        }
    }

    /** Throws away every change and reloads the state from data.json. */
    public synchronized void reset() {
        if (running != null) {
            running.apply("reset");
            return;
        }
        failing.clear();
        InputStream in = StandInServer.class.getResourceAsStream("/server/data.json");
        if (in == null) {
            throw new IllegalStateException("/server/data.json is not on the class path");
        }
        data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (String area : AREAS) {
            in = StandInServer.class.getResourceAsStream("/server/" + area + ".json");
            if (in == null) {
                continue;
            }
            JsonObject part = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : part.entrySet()) {
                if (data.has(e.getKey())) {
                    throw new IllegalStateException(area + ".json repeats the key " + e.getKey());
                }
                data.add(e.getKey(), e.getValue());
            }
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/stand-in.jks"))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Call c = new Call(exchange);
            System.out.println(c.method + " " + c.host + " " + c.path);
            Handler handler = routes.get(c.host + " " + c.path);
            if (handler == null) {
                handler = routes.get(c.path);
            }
            if (failing.contains(c.path)) {
                Call.sendError(exchange, 500, "failing: " + c.path);
                return;
            }
            if (handler == null && c.path.startsWith("/img/")) {
                handler = StandInServer::image;
            }
            synchronized (this) {
                c.data = data;
                if (handler == null) {
                    c.error(404, "no such call: " + c.path);
                } else {
                    handler.handle(c);
                }
            }
            c.send();
        } catch (Exception e) {
            e.printStackTrace();
            Call.sendError(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** /img/NAME: a small PNG of one colour, picked from the name, so image views load something. */
    static void image(Call c) throws IOException {
        BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((c.path.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        c.reply(200, "image/png", out.toByteArray());
    }

    // Small helpers over the state, shared by the handlers.

    /** The first object in the array whose field equals the value, or null. */
    public static JsonObject find(JsonArray array, String field, String value) {
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && o.get(field).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** A city by id, name or code; the first city when the key is empty; null if unknown. */
    static JsonObject city(JsonObject data, String key) {
        JsonArray cities = data.getAsJsonArray("cities");
        if (key.isEmpty()) {
            return cities.get(0).getAsJsonObject();
        }
        JsonObject city = find(cities, "id", key);
        if (city == null) {
            city = find(cities, "name", key);
        }
        if (city == null) {
            city = find(cities, "code", key);
        }
        return city;
    }
}

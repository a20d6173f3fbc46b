package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The stand-in server answers by host name over http and over https (hosts file and trust store set by the build). */
public class StandInServerTest {

    @Before
    public void startServer() throws Exception {
        StandInServer.start().reset();
    }

    private static JsonObject get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertEquals("application/json; charset=utf-8", connection.getContentType());
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    @Test
    public void weatherOverHttp() throws Exception {
        JsonObject data = get("http://api.carapp.example/v1/fennorio/weather?cn="
                + URLEncoder.encode("武汉", "utf-8")).getAsJsonObject("data");
        assertEquals("多云", data.get("weather").getAsString());
        assertEquals("26℃", data.get("temp").getAsString());
    }

    @Test
    public void cityListOverHttps() throws Exception {
        JsonObject wuhan = get("https://api.service.example/v1/city/list")
                .getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("4eb2cf1d03640bdb09167520", wuhan.get("i").getAsString());
        assertEquals("武汉", wuhan.get("n").getAsString());
        assertEquals("wuhan", wuhan.get("e").getAsString());
        assertTrue(wuhan.has("s") && wuhan.has("p"));
    }
}

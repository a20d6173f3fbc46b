/*
 * Part of the stand-in for the app's backend (see StandInServer): one request as the handlers see it,
 * with its parameters read from the query string and the body, and the reply they give.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Call {

    /** A file sent in a multipart body: its name, type and size (the bytes are not kept). */
    static class Upload {
        final String fileName;
        final String type;
        final int size;

        Upload(String fileName, String type, int size) {
            this.fileName = fileName;
            this.type = type;
            this.size = size;
        }
    }

    private static final String JSON = "application/json; charset=utf-8";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final String method;
    final String host;
    final String path;
    final Map<String, String> params = new HashMap<>();
    final Map<String, Upload> files = new HashMap<>();
    /** The state; the handlers read and change it. */
    JsonObject data;

    private final HttpExchange exchange;
    private int status = 200;
    private String type = JSON;
    private byte[] body = new byte[0];

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        String h = exchange.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            readForm(query);
        }
        byte[] bytes = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || bytes.length == 0) {
            return;
        }
        String lower = contentType.toLowerCase(Locale.ROOT);
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            readForm(new String(bytes, StandardCharsets.UTF_8));
        } else if (lower.startsWith("multipart/form-data")) {
            readMultipart(bytes, find(contentType, "(?i)boundary=\"?([^\";]+)"));
        }
    }

    // Reading parameters.

    /** The parameter, or "" when it was not sent. */
    String param(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    // Replies.

    void json(JsonElement json) {
        reply(200, JSON, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    /** {"result":false,"msg":msg} with the given HTTP status. */
    void error(int status, String msg) {
        reply(status, JSON, errorBody(msg));
    }

    void reply(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    void send() throws IOException {
        send(exchange, status, type, body);
    }

    static void sendError(HttpExchange exchange, int status, String msg) throws IOException {
        send(exchange, status, JSON, errorBody(msg));
    }

    /** {"result":true} plus the given fields: a name, then its value, and so on. */
    static JsonObject ok(Object... fields) {
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        for (int i = 0; i < fields.length; i += 2) {
            Object value = fields[i + 1];
            if (value instanceof JsonElement) {
                o.add((String) fields[i], (JsonElement) value);
            } else if (value instanceof Number) {
                o.addProperty((String) fields[i], (Number) value);
            } else {
                o.addProperty((String) fields[i], String.valueOf(value));
            }
        }
        return o;
    }

    /** {"result":false,"msg":msg}: the app's own refusal, answered with status 200. */
    static JsonObject fail(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("result", false);
        o.addProperty("msg", msg);
        return o;
    }

    private static byte[] errorBody(String msg) {
        return GSON.toJson(fail(msg)).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // Parsing.

    private void readForm(String form) throws UnsupportedEncodingException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** Parts are separated by CRLF--boundary; each has headers, a blank line, then its content. */
    private void readMultipart(byte[] bytes, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(bytes, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(bytes, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(bytes, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(bytes, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4;
            int contentLength = next - 2 - contentStart;
            String name = find(headers, "(?i)[; ]name=\"([^\"]*)\"");
            String fileName = find(headers, "(?i)[; ]filename=\"([^\"]*)\"");
            if (name != null && fileName != null) {
                String partType = find(headers, "(?i)content-type:\\s*([^\\r\\n]+)");
                files.put(name, new Upload(fileName, partType == null ? "" : partType, contentLength));
            } else if (name != null) {
                params.put(name, new String(bytes, contentStart, contentLength, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    /** The first group of the pattern's first match in the text, or null. */
    private static String find(String text, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] bytes, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= bytes.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (bytes[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

// Stand-in backend: one HTTP request and the reply being built for it.
package com.tornetor.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Call {

    /** Ends a handler with an error reply: {"error": message}. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One part of a multipart body. */
    static final class Part {
        String filename;
        String type;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    final String method;
    final String path;
    final String query;
    final Map<String, String> params;
    final Map<String, String> headers;
    final byte[] body;
    /** Path segments matched by the route's "{}" placeholders. */
    String[] args;
    /** The caller, for routes that need a session or a Kazoo token. */
    JsonObject user;

    int status = 200;
    String contentType = "application/json; charset=utf-8";
    byte[] out = new byte[0];
    final List<String[]> outHeaders = new ArrayList<>();

    Call(String method, String target, Map<String, String> headers, byte[] body) {
        this.method = method;
        int q = target.indexOf('?');
        this.path = q < 0 ? target : target.substring(0, q);
        this.query = q < 0 ? "" : target.substring(q + 1);
        this.params = parseForm(query);
        this.headers = headers;
        this.body = body;
    }

    String header(String name) {
        return headers.get(name.toLowerCase());
    }

    String param(String name) {
        return params.get(name);
    }

    boolean flag(String name) {
        String v = params.get(name);
        return "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(params.get(name));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The body as a JSON object; a missing or malformed body is a 400. */
    JsonObject json() {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(400, "Malformed JSON body.");
        }
    }

    JsonElement jsonElement() {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Fail(400, "Malformed JSON body.");
        }
    }

    Map<String, String> form() {
        return parseForm(new String(body, StandardCharsets.UTF_8));
    }

    /** Parts of a multipart/form-data body by name. */
    Map<String, Part> parts() {
        Map<String, Part> parts = new HashMap<>();
        String ct = header("Content-Type");
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        if (b < 0) throw new Fail(400, "Expected a multipart body.");
        String boundary = ct.substring(b + 9).split(";")[0].replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            String name = null;
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    part.filename = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.type = line.substring(13).trim();
                }
            }
            int end = next - 2; // the CRLF before the delimiter
            part.data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(end, headEnd + 4));
            if (name != null) parts.put(name, part);
            pos = next;
        }
        return parts;
    }

    void reply(JsonElement json) {
        reply(200, json);
    }

    void reply(int code, JsonElement json) {
        status = code;
        contentType = "application/json; charset=utf-8";
        out = json.toString().getBytes(StandardCharsets.UTF_8);
    }

    void bytes(String type, byte[] data) {
        status = 200;
        contentType = type;
        out = data;
    }

    void addHeader(String name, String value) {
        outHeaders.add(new String[] { name, value });
    }

    /** REST errors are {"error": message}; Kazoo errors use Kazoo's envelope. */
    void error(int code, String message, boolean kazoo) {
        JsonObject err = new JsonObject();
        if (kazoo) {
            err.addProperty("status", "error");
            err.addProperty("error", String.valueOf(code));
            err.addProperty("message", message);
            err.add("data", new JsonObject());
        } else {
            err.addProperty("error", message);
        }
        reply(code, err);
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String attribute(String line, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}

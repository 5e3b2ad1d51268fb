// Stand-in for the app's backend (REST API, Kazoo API, file service and Pusher socket): a loopback
// server that keeps its data in memory, seeded from stubs/server/seed.json, for tests and the start
// example.
package com.tornetor.standin;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves HTTP on one ephemeral loopback port (REST under /api/, /ajax/, /pusher/; Kazoo under /v1/;
 * the file service under /api/store/ and /api/file/) and the Pusher socket on a second one.
 * The HTTP side is a small HTTP/1.1 server of its own (one request per connection) because
 * com.sun.net.httpserver rewrites header names to "Set-cookie", which the app's cookie reader
 * does not match.
 */
public class StandInServer {

    /** Who may call a route: anyone, a holder of a live session key, or of a Kazoo token. */
    enum Auth { OPEN, SESSION, KAZOO }

    interface Handler {
        void handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Auth auth;
        final Handler handler;

        Route(String method, String path, Auth auth, Handler handler) {
            this.method = method;
            // "{}" stands for one path segment; a trailing slash is optional.
            String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            this.pattern = Pattern.compile(Pattern.quote(p).replace("{}", "\\E([^/]+)\\Q") + "/?");
            this.auth = auth;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> lastBodies = Collections.synchronizedMap(new HashMap<>());
    private final ServerSocket http;
    private final Store store;
    private final PusherSocket pusher;
    private ExecutorService pool;

    public StandInServer() {
        try {
            http = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            String seedPath = System.getProperty("standin.seed", "stubs/server/seed.json");
            String seed = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
            store = new Store(this, seed, url());
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in server could not start", e);
        }
        pusher = new PusherSocket(store);
        AccountRoutes.register(this, store);
        ContactRoutes.register(this, store);
        MessageRoutes.register(this, store);
        PhoneRoutes.register(this, store);
    }

    void route(String method, String path, Auth auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    // ----- Public API for tests and the start example -----

    public void start() {
        pusher.begin();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        pool.execute(() -> {
            while (!http.isClosed()) {
                try {
                    Socket s = http.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public void stop() {
        try {
            http.close();
        } catch (IOException ignored) {
        }
        if (pool != null) pool.shutdownNow();
        pusher.end();
    }

    /** "http://127.0.0.1:port", no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getLocalPort();
    }

    public int pusherPort() {
        return pusher.getPort();
    }

    public String pusherKey() {
        return store.pusherKey;
    }

    /** Messages the server "sent" by e-mail or SMS: {to, text}. */
    public List<String[]> outbox() {
        return store.outbox;
    }

    /** Every request received, as "METHOD /path?query". */
    public List<String> requests() {
        return requests;
    }

    /** Body of the last request to e.g. "POST /api/v1/messages/" (path without query), or null. */
    public String lastBody(String methodAndPath) {
        return lastBodies.get(methodAndPath);
    }

    /** An inbound SMS from the carrier side for the user with this id. */
    public void receiveMessage(String userId, String fromNumber, String text) {
        synchronized (store.root) {
            JsonObject user = store.userById(userId);
            if (user == null) throw new IllegalArgumentException("No user " + userId);
            store.receive(user, fromNumber, text);
        }
    }

    /** The whole in-memory data set (seed layout); requests are handled while holding its lock. */
    public JsonObject data() {
        return store.root;
    }

    public JsonObject appInfo() {
        return store.root.getAsJsonObject("appInfo");
    }

    /** The user record: password, email, settings, contacts, groups, threads, numbers, ... */
    public JsonObject user(String username) {
        return store.userByName(username);
    }

    public JsonObject enterprise(String id) {
        return store.enterprise(id);
    }

    /** Ends every session, so the next REST call of a logged-in app answers 401. */
    public void endSessions() {
        synchronized (store.root) {
            store.sessions.clear();
        }
    }

    /** Whether a card token is accepted; the stand-in declines every card unless a test says so. */
    protected boolean acceptsCard(String token) {
        return false;
    }

    /**
     * Whether the user's SIP device is provisioned; until it is, POST sipDevice answers 202 and the
     * app asks again. Always ready unless a test says otherwise.
     */
    protected boolean sipDeviceReady(String username) {
        return true;
    }

    void push(String userId, String event, JsonObject data) {
        pusher.send("private-user-" + userId, event, data.toString());
    }

    // ----- HTTP -----

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String head = readHead(in);
            if (head == null) return;
            String[] lines = head.split("\r\n");
            String[] first = lines[0].split(" ");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                s.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            byte[] body = readBody(in, headers);
            Call call = new Call(first[0], first[1], headers, body);
            dispatch(call);
            write(s.getOutputStream(), call);
        } catch (Exception e) {
            // connection dropped by the client
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            sb.append((char) c);
            if (sb.length() >= 4 && sb.substring(sb.length() - 4).equals("\r\n\r\n")) {
                return sb.substring(0, sb.length() - 4);
            }
        }
        return null;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            while (true) {
                String size = readLine(in).split(";")[0].trim();
                int n = Integer.parseInt(size, 16);
                if (n == 0) {
                    while (!readLine(in).isEmpty()) { }
                    return out.toByteArray();
                }
                out.write(in.readNBytes(n));
                readLine(in);
            }
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    private void dispatch(Call call) {
        String line = call.method + " " + call.path + (call.query.isEmpty() ? "" : "?" + call.query);
        requests.add(line);
        lastBodies.put(call.method + " " + call.path, new String(call.body, StandardCharsets.UTF_8));
        boolean kazoo = call.path.startsWith("/v1/");
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(call.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(call.method)) continue;
            call.args = new String[m.groupCount()];
            for (int i = 0; i < call.args.length; i++) call.args[i] = Call.decode(m.group(i + 1));
            try {
                synchronized (store.root) {
                    if (route.auth == Auth.SESSION) {
                        call.user = store.userByName(store.sessions.get(call.header("HTTP_X_SH_SESSION_KEY")));
                        if (call.user == null) throw new Call.Fail(401, "Authentication required");
                    } else if (route.auth == Auth.KAZOO) {
                        call.user = store.userByName(store.kazooTokens.get(call.header("X-Auth-Token")));
                        if (call.user == null) throw new Call.Fail(401, "invalid credentials");
                    }
                    route.handler.handle(call);
                }
            } catch (Call.Fail f) {
                call.error(f.code, f.getMessage(), kazoo);
            } catch (Exception e) {
                JsonObject err = new JsonObject();
                err.addProperty("message", "Internal server error");
                err.addProperty("devMessage", e.toString());
                call.reply(500, err);
            }
            return;
        }
        if (pathKnown) call.error(405, "Method not allowed", kazoo);
        else call.error(404, "Not found", kazoo);
    }

    private static void write(OutputStream out, Call call) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(call.status).append(' ').append(reason(call.status)).append("\r\n");
        sb.append("Content-Type: ").append(call.contentType).append("\r\n");
        sb.append("Content-Length: ").append(call.out.length).append("\r\n");
        sb.append("Connection: close\r\n");
        for (String[] h : call.outHeaders) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(call.out);
        out.flush();
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 402: return "Payment Required";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return code < 500 ? "Error" : "Internal Server Error";
        }
    }
}

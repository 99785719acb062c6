/*
 * Stand-in for the cloud profile server that the app posts its profile to
 * (https://profile.example/api/getProfileV3); the app is pointed at
 * http://<address>:<port>/api/getProfileV3 instead. It checks the posted JSON and answers with a
 * token of its own making for that phone and the two intervals it was started with.
 *
 * Run:  java stubs/servers/standin/ProfileStandIn.java <address> <port> [heartBeatFrequence] [drivingCurbsUpdatedTime]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ProfileStandIn {

    private static final String PATH = "/api/getProfileV3";

    private final int heartBeat;
    private final int curbsTime;
    /** Mixed into every token, so tokens are only valid while this instance runs. */
    private final String secret;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> daemon(r, "profile-standin"));
    private HttpServer server;
    private volatile String lastBody;

    private ProfileStandIn(int heartBeat, int curbsTime) {
        this.heartBeat = heartBeat;
        this.curbsTime = curbsTime;
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        secret = HexFormat.of().formatHex(random);
    }

    /** Starts the stand-in on address:port. Every thread it makes is a daemon. */
    public static ProfileStandIn start(String address, int port, int heartBeat, int curbsTime) throws IOException {
        ProfileStandIn p = new ProfileStandIn(heartBeat, curbsTime);
        p.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        p.server.createContext("/", p::handle);
        p.server.setExecutor(p.executor);
        // The server's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = daemon(p.server::start, "profile-standin-start");
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            p.stop();
            throw new IOException(e);
        }
        return p;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        executor.shutdownNow();
    }

    /** The last well-formed JSON body posted to the profile path, or null. */
    public String lastBody() {
        return lastBody;
    }

    private void handle(HttpExchange ex) throws IOException {
        int code;
        String reply;
        if (!ex.getRequestURI().getPath().equals(PATH)) {
            code = 404;
            reply = "{\"error\":\"not found\"}";
        } else if (!"POST".equals(ex.getRequestMethod())) {
            code = 405;
            reply = "{\"error\":\"method not allowed\"}";
        } else {
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Object json;
            try {
                json = new JsonReader(body).read();
                lastBody = body;
            } catch (IllegalArgumentException e) {
                json = null;
            }
            Object serial = json instanceof Map ? ((Map<?, ?>) json).get("deviceSeriesNo") : null;
            if (serial instanceof String && !((String) serial).isEmpty()) {
                code = 200;
                reply = "{\"token\":\"" + token((String) serial) + "\",\"heartBeatFrequence\":" + heartBeat
                        + ",\"drivingCurbsUpdatedTime\":" + curbsTime + "}";
            } else {
                code = 400;
                reply = "{\"error\":\"expected a JSON object with a non-empty string deviceSeriesNo\"}";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + code);
    }

    /** Hex SHA-256 of the secret and the phone's serial: the same phone gets the same token. */
    private String token(String serial) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(sha.digest((secret + ":" + serial).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /**
     * Minimal JSON reader: objects (Map), arrays (List), strings, numbers (Double), true/false,
     * null. Throws IllegalArgumentException on anything that is not one whole JSON value.
     */
    private static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object read() {
            Object value = value();
            skipSpace();
            if (i != s.length()) {
                throw error();
            }
            return value;
        }

        private Object value() {
            skipSpace();
            char c = i < s.length() ? s.charAt(i) : 0;
            if (c == '{') {
                Map<String, Object> map = new HashMap<>();
                i++;
                if (!consume('}')) {
                    do {
                        skipSpace();
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } while (consume(','));
                    expect('}');
                }
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                if (!consume(']')) {
                    do {
                        list.add(value());
                    } while (consume(','));
                    expect(']');
                }
                return list;
            } else if (c == '"') {
                return string();
            } else if (s.startsWith("true", i) || s.startsWith("false", i) || s.startsWith("null", i)) {
                String word = c == 't' ? "true" : c == 'f' ? "false" : "null";
                i += word.length();
                return c == 'n' ? null : c == 't';
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String number = s.substring(start, i);
            if (!number.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
                throw error();
            }
            return Double.parseDouble(number);
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') {
                throw error();
            }
            StringBuilder sb = new StringBuilder();
            for (i++; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') {
                    i++;
                    return sb.toString();
                } else if (c < 0x20) {
                    throw error();
                } else if (c != '\\') {
                    sb.append(c);
                } else if (++i < s.length()) {
                    char e = s.charAt(i);
                    int at = "\"\\/bfnrt".indexOf(e);
                    if (at >= 0) {
                        sb.append("\"\\/\b\f\n\r\t".charAt(at));
                    } else if (e == 'u' && i + 4 < s.length() && s.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        throw error();
                    }
                }
            }
            throw error();
        }

        private void skipSpace() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
        }

        private boolean consume(char c) {
            skipSpace();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!consume(c)) {
                throw error();
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ProfileStandIn <address> <port> [heartBeatFrequence] [drivingCurbsUpdatedTime]");
            System.exit(2);
        }
        int heartBeat = args.length > 2 ? Integer.parseInt(args[2]) : 60;
        int curbsTime = args.length > 3 ? Integer.parseInt(args[3]) : 3600;
        start(args[0], Integer.parseInt(args[1]), heartBeat, curbsTime);
        System.out.println("Profile stand-in on http://" + args[0] + ":" + args[1] + PATH);
        new CountDownLatch(1).await();
    }
}

/*
 * Stand-in for the dashcam, the device the app talks to over Wi-Fi. It is not the device's
 * firmware: it is a plain program that answers the app's requests (CGI, files and thumbnails on
 * port 80, the live-view probes on 554 and 8192, push notifications on 3333) from its own state in
 * memory and the files really in a media folder, so that the app's own code can run against it.
 *
 * Run:  java stubs/servers/standin/DashcamStandIn.java <address> <mediaDir> [--no-card]
 * then type "push <code>" (e.g. "push -7") on stdin to make it send a push notification.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class DashcamStandIn {

    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    private static final String FW_VERSION = "STANDIN_V1.0.0";
    /** Status for a command the stand-in does not know. */
    private static final int UNKNOWN_CMD = -256;
    /** Status for a known command it cannot carry out (bad argument, missing file). */
    private static final int FAIL = -1;
    /** Status the app reads as "no SD card or full". */
    private static final int NO_CARD = -7;

    /** Media folders under the card root, in 3015 order; MOVIE/RO holds the event clips. */
    private static final String[] FOLDERS = {"MOVIE", "MOVIE/RO", "PHOTO"};
    /** Movie sizes (3030); the first of each pair is the Index id that 2002 sends. */
    private static final String[][] MOVIE_SIZES = {{"0", "1080P 30fps"}, {"1", "720P 30fps"}, {"2", "WVGA 30fps"}};
    /** Menus (3031) by setter command, Index id first. */
    private static final Map<String, String[][]> MENUS = new LinkedHashMap<>();
    /** Every setting by its setter command, in 3014 order, with its default. */
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    private static final DateTimeFormatter NAME_TIME = DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss");
    private static final DateTimeFormatter LIST_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    private static final Pattern SEQUENCE = Pattern.compile(".*_(\\d{3})\\.[^.]*");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    static {
        System.setProperty("java.awt.headless", "true");
        String[][] onOff = {{"0", "OFF"}, {"1", "ON"}};
        MENUS.put("1002", new String[][]{{"0", "12M"}, {"1", "8M"}, {"2", "5M"}});
        MENUS.put("2003", new String[][]{{"0", "OFF"}, {"1", "1 MIN"}, {"2", "3 MIN"}, {"3", "5 MIN"}});
        MENUS.put("2007", onOff);
        MENUS.put("2008", onOff);
        MENUS.put("2011", new String[][]{{"0", "OFF"}, {"1", "LOW"}, {"2", "MEDIUM"}, {"3", "HIGH"}});
        MENUS.put("3038", onOff);
        String[] defaults = {"1002", "0", "2002", "0", "2003", "1", "2004", "1", "2006", "0", "2007", "1",
                "2008", "1", "2011", "2", "2012", "1", "3038", "0", "6002", "0", "2015", "1"};
        for (int i = 0; i < defaults.length; i += 2) {
            DEFAULTS.put(defaults[i], defaults[i + 1]);
        }
    }

    private interface Handler {
        String handle(int cmd, String par, String rawStr) throws IOException;
    }

    private final File mediaDir;
    private final boolean cardPresent;
    private final Map<Integer, Handler> handlers = new TreeMap<>();
    private final Map<String, String> settings = new LinkedHashMap<>(DEFAULTS);
    private final List<Socket> pushClients = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> daemon(r, "dashcam-standin"));
    private HttpServer http;
    private HttpServer live;
    private ServerSocket rtsp;
    private ServerSocket pushServer;

    private int mode = 1;
    private int cameraStyle = 0;
    private boolean recording;
    private long recordStart;
    /** The stand-in's clock is the system clock plus this offset, set by 3005/3006. */
    private long clockOffset;
    private String wifiName = "STANDIN_CAM";
    private String wifiPassword = "12345678";
    /** The picture that the last raw encode (2017) made, downloaded with 2018; null before one. */
    private volatile byte[] rawEncoded;

    private DashcamStandIn(File mediaDir, boolean cardPresent) {
        this.mediaDir = mediaDir;
        this.cardPresent = cardPresent;
        for (String cmd : DEFAULTS.keySet()) {
            handlers.put(Integer.parseInt(cmd), (c, p, s) -> setSetting(c, p));
        }
        handlers.put(1001, (c, p, s) -> capture(c));
        handlers.put(2001, (c, p, s) -> record(c, p));
        handlers.put(2016, (c, p, s) -> valueReply(c, recording ? 1 : 0));
        handlers.put(2017, (c, p, s) -> {
            if (!cardPresent) {
                return status(c, NO_CARD);
            }
            rawEncoded = jpeg(1920, 1080, 0x7896B4);
            return status(c, 0);
        });
        handlers.put(3001, (c, p, s) -> {
            if (!"0".equals(p) && !"1".equals(p) && !"2".equals(p)) {
                return status(c, FAIL);
            }
            mode = Integer.parseInt(p);
            return status(c, 0);
        });
        handlers.put(3002, (c, p, s) -> supportedCommands(c));
        handlers.put(3003, (c, p, s) -> {
            wifiName = decode(s, false);
            return status(c, 0);
        });
        handlers.put(3004, (c, p, s) -> {
            wifiPassword = decode(s, false);
            return status(c, 0);
        });
        handlers.put(3005, (c, p, s) -> setClock(c, decode(s, false)));
        handlers.put(3006, (c, p, s) -> setClock(c, decode(s, false)));
        handlers.put(3010, (c, p, s) -> format(c));
        handlers.put(3011, (c, p, s) -> {
            settings.clear();
            settings.putAll(DEFAULTS);
            return status(c, 0);
        });
        handlers.put(3012, (c, p, s) -> XML_HEAD + "<Function>\n<Cmd>3012</Cmd>\n<Status>0</Status>\n<String>"
                + FW_VERSION + "</String>\n</Function>\n");
        handlers.put(3014, (c, p, s) -> allSettings());
        handlers.put(3015, (c, p, s) -> fileList());
        handlers.put(3018, (c, p, s) -> status(c, 0));
        handlers.put(3024, (c, p, s) -> valueReply(c, cardPresent ? 1 : 0));
        handlers.put(3028, (c, p, s) -> {
            if (p == null || !p.matches("[0-5]")) {
                return status(c, FAIL);
            }
            cameraStyle = Integer.parseInt(p);
            return status(c, 0);
        });
        handlers.put(3030, (c, p, s) -> movieSizes());
        handlers.put(3031, (c, p, s) -> menus());
        handlers.put(4003, (c, p, s) -> delete(c, decode(s, true)));
    }

    /**
     * Starts the stand-in on the given address (ports 80, 554, 3333 and 8192). Every thread it
     * makes is a daemon; stop() releases all of them.
     */
    public static DashcamStandIn start(String address, File mediaDir, boolean cardPresent) throws IOException {
        DashcamStandIn d = new DashcamStandIn(mediaDir, cardPresent);
        try {
            d.open(InetAddress.getByName(address));
        } catch (IOException e) {
            d.stop();
            throw e;
        }
        return d;
    }

    private void open(InetAddress address) throws IOException {
        for (String folder : FOLDERS) {
            new File(mediaDir, folder).mkdirs();
        }
        rtsp = new ServerSocket(554, 50, address);
        pushServer = new ServerSocket(3333, 50, address);
        // Each server starts as soon as it is made: stop() only frees a started one.
        http = startServer(address, 80, this::handleHttp);
        live = startServer(address, 8192, ex -> {
            boolean get = "GET".equals(ex.getRequestMethod());
            send(ex, get ? 200 : 405, "text/plain", get ? "live\n".getBytes(StandardCharsets.UTF_8) : new byte[0]);
            ex.close();
            log(ex, get ? 200 : 405);
        });
        acceptLoop(rtsp, s -> {
            System.out.println("RTSP probe from " + s.getRemoteSocketAddress());
            close(s);
        });
        acceptLoop(pushServer, this::addPushClient);
    }

    /** Stops every server, socket and thread of this stand-in. */
    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (live != null) {
            live.stop(0);
        }
        close(rtsp);
        close(pushServer);
        synchronized (pushClients) {
            for (Socket s : pushClients) {
                close(s);
            }
            pushClients.clear();
        }
        executor.shutdownNow();
    }

    /** Sends push notification {@code code} (Cmd 3020) to every connected push client. */
    public void push(int code) {
        synchronized (pushClients) {
            sendPush(pushClients, code);
        }
    }

    /**
     * The device's current state, as its owner would read it on the device: a setting by its
     * command number (e.g. "2002"), or "mode", "camera", "recording", "wifiName", "wifiPassword",
     * "clock" (the device's time in ms).
     */
    public synchronized String state(String name) {
        switch (name) {
            case "mode": return String.valueOf(mode);
            case "camera": return String.valueOf(cameraStyle);
            case "recording": return String.valueOf(recording);
            case "wifiName": return wifiName;
            case "wifiPassword": return wifiPassword;
            case "clock": return String.valueOf(now());
            default: return settings.get(name);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP on port 80

    private void handleHttp(HttpExchange ex) throws IOException {
        int code;
        try {
            code = route(ex);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            code = 500;
            try {
                send(ex, code, "text/plain", new byte[0]);
            } catch (IOException | RuntimeException ignored) {
                // headers were already sent
            }
        }
        ex.close();
        log(ex, code);
    }

    private int route(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            return send(ex, 405, "text/plain", new byte[0]);
        }
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String cmd = query.get("cmd");
        if (path.equals("/") && "1".equals(query.get("custom")) && "2018".equals(cmd)) {
            byte[] picture = rawEncoded;
            return picture != null ? send(ex, 200, "image/jpeg", picture)
                    : send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
        }
        if (path.equals("/") && "1".equals(query.get("custom")) && cmd != null && cmd.matches("\\d{1,9}")) {
            String body = cgi(Integer.parseInt(cmd), decode(query.get("par"), false), query.get("str"));
            return send(ex, 200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
        File file = path.startsWith("/CARDV/") && cardPresent ? mediaFile(path.substring("/CARDV/".length())) : null;
        if (file == null) {
            return send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
        }
        if ("4001".equals(cmd)) {
            int colour = path.startsWith("/CARDV/MOVIE/RO/") ? 0xB03030 : path.startsWith("/CARDV/PHOTO/") ? 0x30A050 : 0x3060B0;
            return send(ex, 200, "image/jpeg", jpeg(160, 90, colour));
        }
        return sendFile(ex, file);
    }

    private synchronized String cgi(int cmd, String par, String rawStr) throws IOException {
        Handler handler = handlers.get(cmd);
        return handler != null ? handler.handle(cmd, par, rawStr) : status(cmd, UNKNOWN_CMD);
    }

    private int sendFile(HttpExchange ex, File file) throws IOException {
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range != null ? RANGE.matcher(range.trim()) : null;
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                return send(ex, 416, "text/plain", new byte[0]);
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        String name = file.getName().toUpperCase();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".JPG") || name.endsWith(".JPEG") ? "image/jpeg"
                : name.endsWith(".MOV") ? "video/quicktime" : "video/mp4");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        ex.sendResponseHeaders(code, count > 0 ? count : -1);
        try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buffer = new byte[64 * 1024];
            for (int n; count > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, count))) > 0; count -= n) {
                out.write(buffer, 0, n);
            }
        }
        return code;
    }

    // ---------------------------------------------------------------------------------------------
    // CGI commands

    private String setSetting(int cmd, String par) {
        String key = String.valueOf(cmd);
        if (!isValid(key, par)) {
            return status(cmd, FAIL);
        }
        settings.put(key, par);
        return status(cmd, 0);
    }

    /** A value is valid if it is an Index id of the setting's menu, or "1"/"0" for a toggle. */
    private static boolean isValid(String cmd, String value) {
        if (value == null) {
            return false;
        }
        String[][] menu = cmd.equals("2002") ? MOVIE_SIZES : MENUS.get(cmd);
        if (menu != null) {
            return Arrays.stream(menu).anyMatch(item -> item[0].equals(value));
        }
        if (cmd.equals("6002")) {
            return value.matches("\\d{1,4}");
        }
        return value.equals("0") || value.equals("1");
    }

    private String capture(int cmd) throws IOException {
        if (!cardPresent) {
            return status(cmd, NO_CARD);
        }
        long now = now();
        File photo = new File(new File(mediaDir, "PHOTO"), mediaName(now, ".JPG"));
        Files.write(photo.toPath(), jpeg(1280, 720, 0x5A7896));
        photo.setLastModified(now);
        System.out.println("captured " + photo);
        return status(cmd, 0);
    }

    private String record(int cmd, String par) throws IOException {
        if ("1".equals(par)) {
            if (!cardPresent) {
                return status(cmd, NO_CARD);
            }
            if (!recording) {
                recording = true;
                recordStart = now();
                push(1);
            }
        } else if ("0".equals(par)) {
            if (recording) {
                recording = false;
                writeClip();
                push(2);
            }
        } else {
            return status(cmd, FAIL);
        }
        return status(cmd, 0);
    }

    /** Writes the clip of the recording that just stopped, named and dated by its start time. */
    private void writeClip() throws IOException {
        String name = mediaName(recordStart, ".MP4");
        byte[] header = ("STANDIN CLIP " + name + " " + (now() - recordStart) + " ms\n").getBytes(StandardCharsets.US_ASCII);
        byte[] bytes = new byte[4096];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = header[i % header.length];
        }
        File clip = new File(new File(mediaDir, "MOVIE"), name);
        Files.write(clip.toPath(), bytes);
        clip.setLastModified(recordStart);
        System.out.println("recorded " + clip);
    }

    /** Names a new media file like 2024_0115_083000_001.MP4, numbered after the files on the card. */
    private String mediaName(long time, String extension) {
        int last = 0;
        for (String folder : FOLDERS) {
            for (File f : files(folder)) {
                Matcher m = SEQUENCE.matcher(f.getName());
                if (m.matches()) {
                    last = Math.max(last, Integer.parseInt(m.group(1)));
                }
            }
        }
        return NAME_TIME.format(zoned(time)) + String.format("_%03d", last % 999 + 1) + extension;
    }

    private String setClock(int cmd, String text) {
        ZonedDateTime now = zoned(now());
        LocalDateTime set;
        try {
            set = cmd == 3005 ? LocalDate.parse(text).atTime(now.toLocalTime())
                    : now.toLocalDate().atTime(LocalTime.parse(text));
        } catch (RuntimeException e) {
            return status(cmd, FAIL);
        }
        clockOffset = set.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - System.currentTimeMillis();
        return status(cmd, 0);
    }

    private String format(int cmd) {
        if (!cardPresent) {
            return status(cmd, NO_CARD);
        }
        for (String folder : FOLDERS) {
            for (File f : files(folder)) {
                f.delete();
            }
        }
        return status(cmd, 0);
    }

    private String delete(int cmd, String fpath) {
        if (!cardPresent) {
            return status(cmd, NO_CARD);
        }
        String prefix = "A:\\CARDV\\";
        File file = fpath != null && fpath.startsWith(prefix) ? mediaFile(fpath.substring(prefix.length()).replace('\\', '/')) : null;
        return status(cmd, file != null && file.delete() ? 0 : FAIL);
    }

    private String supportedCommands(int cmd) {
        StringBuilder sb = new StringBuilder(XML_HEAD).append("<Function>\n");
        for (int supported : handlers.keySet()) {
            sb.append("<Cmd>").append(supported).append("</Cmd>\n");
        }
        return sb.append("</Function>\n").toString();
    }

    private String allSettings() {
        StringBuilder sb = new StringBuilder(XML_HEAD).append("<Function>\n");
        for (Map.Entry<String, String> e : settings.entrySet()) {
            sb.append("<Cmd>").append(e.getKey()).append("</Cmd>\n<Status>").append(e.getValue()).append("</Status>\n");
        }
        return sb.append("</Function>\n").toString();
    }

    private String movieSizes() {
        StringBuilder sb = new StringBuilder(XML_HEAD).append("<LIST>\n");
        for (String[] item : MOVIE_SIZES) {
            sb.append("<Item>\n<Name>").append(item[1]).append("</Name>\n<Index>").append(item[0]).append("</Index>\n</Item>\n");
        }
        return sb.append("</LIST>\n").toString();
    }

    private String menus() {
        StringBuilder sb = new StringBuilder(XML_HEAD).append("<Function>\n<Cmd>3031</Cmd>\n<Status>0</Status>\n");
        for (Map.Entry<String, String[][]> menu : MENUS.entrySet()) {
            sb.append("<Item>\n<Cmd>").append(menu.getKey()).append("</Cmd>\n<MenuList>\n");
            for (String[] item : menu.getValue()) {
                sb.append("<Index>").append(item[0]).append("</Index><Id>").append(item[1]).append("</Id>\n");
            }
            sb.append("</MenuList>\n</Item>\n");
        }
        return sb.append("</Function>\n").toString();
    }

    private String fileList() {
        StringBuilder sb = new StringBuilder(XML_HEAD).append("<LIST>\n<ALLFile>\n");
        for (String folder : cardPresent ? FOLDERS : new String[0]) {
            for (File f : files(folder)) {
                String name = escape(f.getName());
                sb.append("<File>\n<NAME>").append(name).append("</NAME>\n")
                        .append("<FPATH>A:\\CARDV\\").append(folder.replace('/', '\\')).append('\\').append(name).append("</FPATH>\n")
                        .append("<SIZE>").append(f.length()).append("</SIZE>\n")
                        .append("<TIMECODE>").append(f.lastModified() / 1000).append("</TIMECODE>\n")
                        .append("<TIME>").append(LIST_TIME.format(zoned(f.lastModified()))).append("</TIME>\n")
                        .append("<ATTR>").append(folder.equals("MOVIE/RO") ? 33 : 32).append("</ATTR>\n</File>\n");
            }
        }
        return sb.append("</ALLFile>\n</LIST>\n").toString();
    }

    private static String status(int cmd, int status) {
        return XML_HEAD + "<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n</Function>\n";
    }

    private static String valueReply(int cmd, int value) {
        return XML_HEAD + "<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>0</Status>\n<Value>" + value + "</Value>\n</Function>\n";
    }

    // ---------------------------------------------------------------------------------------------
    // Push socket on port 3333

    private void addPushClient(Socket client) {
        System.out.println("PUSH client " + client.getRemoteSocketAddress());
        synchronized (pushClients) {
            // A new client tells the ones already connected that another user took over.
            sendPush(pushClients, 7);
            pushClients.add(client);
        }
        // The app never writes; reading only notices when the client goes away.
        executor.execute(() -> {
            try (InputStream in = client.getInputStream()) {
                while (in.read() >= 0) {
                    // discard
                }
            } catch (IOException ignored) {
                // closed
            }
            synchronized (pushClients) {
                pushClients.remove(client);
            }
            close(client);
        });
    }

    /** Caller holds the pushClients lock. Each element goes on its own line, as the app reads lines. */
    private static void sendPush(List<Socket> clients, int code) {
        byte[] message = (XML_HEAD + "<Function>\n<Cmd>3020</Cmd>\n<Status>" + code + "</Status>\n</Function>\n")
                .getBytes(StandardCharsets.UTF_8);
        for (Socket s : new ArrayList<>(clients)) {
            try {
                OutputStream out = s.getOutputStream();
                out.write(message);
                out.flush();
            } catch (IOException e) {
                clients.remove(s);
                close(s);
            }
        }
        System.out.println("PUSH " + code + " to " + clients.size() + " client(s)");
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private interface SocketTask {
        void run(Socket socket);
    }

    private void acceptLoop(ServerSocket server, SocketTask task) {
        executor.execute(() -> {
            while (!server.isClosed()) {
                try {
                    task.run(server.accept());
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    private HttpServer startServer(InetAddress address, int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", handler);
        server.setExecutor(executor);
        // The server's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = daemon(server::start, "dashcam-standin-start");
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            server.stop(0);
            throw new IOException(e);
        }
        return server;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Maps "FOLDER/name" (FOLDER one of the media folders) to an existing file, or null. */
    private File mediaFile(String relative) {
        int slash = relative.lastIndexOf('/');
        if (slash < 0 || !Arrays.asList(FOLDERS).contains(relative.substring(0, slash))) {
            return null;
        }
        File file = new File(new File(mediaDir, relative.substring(0, slash)), relative.substring(slash + 1));
        return file.isFile() ? file : null;
    }

    private List<File> files(String folder) {
        File[] files = new File(mediaDir, folder).listFiles(File::isFile);
        List<File> list = files != null ? new ArrayList<>(Arrays.asList(files)) : new ArrayList<>();
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static ZonedDateTime zoned(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault());
    }

    private static byte[] jpeg(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery != null ? rawQuery.split("&") : new String[0]) {
            int eq = pair.indexOf('=');
            query.putIfAbsent(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return query;
    }

    /**
     * Percent-decodes as UTF-8; a '%' without two hex digits stays as it is. Only a form-encoded
     * value (4003) turns '+' into a space.
     */
    private static String decode(String raw, boolean form) {
        if (raw == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = raw.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int hi = i + 2 < bytes.length ? Character.digit(bytes[i + 1], 16) : -1;
            int lo = i + 2 < bytes.length ? Character.digit(bytes[i + 2], 16) : -1;
            if (bytes[i] == '%' && hi >= 0 && lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(form && bytes[i] == '+' ? ' ' : bytes[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        return code;
    }

    private static void log(HttpExchange ex, int code) {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + code);
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: DashcamStandIn <address> <mediaDir> [--no-card]");
            System.exit(2);
        }
        boolean card = !(args.length > 2 && args[2].equals("--no-card"));
        DashcamStandIn standIn = start(args[0], new File(args[1]), card);
        System.out.println("Dashcam stand-in on " + args[0] + " (80, 554, 3333, 8192), media " + args[1]
                + (card ? "" : ", no card") + "; type 'push <code>' to send a push notification");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("push") && words[1].matches("-?\\d{1,9}")) {
                standIn.push(Integer.parseInt(words[1]));
            } else if (!line.isBlank()) {
                System.out.println("type: push <code>");
            }
        }
        // stdin is closed: keep serving until the process is ended
        new CountDownLatch(1).await();
    }
}

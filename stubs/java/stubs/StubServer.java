// Stands in for the app's outside servers on loopback: the panel (PanelRoutes), the Xtream-style
// IPTV server (XtreamRoutes) and what later areas add. Each answer is computed from the request and
// the data files in stubs/data/ (tables <name>.txt, settings config.properties).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class StubServer {

    /** One line per outside server: each route class registers its paths in its constructor. */
    private static final List<Function<StubServer, Object>> ROUTES = List.of(
            PanelRoutes::new,
            XtreamRoutes::new,
            P2PNodeRoutes::new,
            SportsRoutes::new,
            RetroRoutes::new,
            UpdateRoutes::new,
            SettingsRoutes::new,
            TmdbRoutes::new);

    public interface Handler {
        void handle(Req req) throws Exception;
    }

    /** Epoch seconds when this server started; relative dates in the data count from here. */
    public final long startedAt = System.currentTimeMillis() / 1000L;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final TreeMap<String, Handler> paths = new TreeMap<>();
    private final Map<String, Handler> panelRoutes = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    private final Properties config = new Properties();
    private final Path dataDir;
    private final List<AutoCloseable> onStop = new java.util.concurrent.CopyOnWriteArrayList<>();

    private StubServer(int port) throws IOException {
        dataDir = findDataDir();
        try (InputStream in = Files.newInputStream(dataDir.resolve("config.properties"))) {
            config.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // Like a real web server, drop a connection that sends no HTTP request (an https attempt on
        // this plain port) instead of waiting for it.
        System.setProperty("sun.net.httpserver.maxReqTime", "2");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
        path("/wave/api", this::panel);
        for (Function<StubServer, Object> routes : ROUTES) routes.apply(this);
    }

    /** Starts a server on loopback; port 0 takes any free port. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Stub server on " + server.baseUrl() + " (data: " + server.dataDir + ")");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        for (AutoCloseable c : onStop) {
            try {
                c.close();
            } catch (Exception ignored) {
                // stopping anyway
            }
        }
    }

    /** Closed by stop(): what a route class runs beside the HTTP server (a socket of its own). */
    public void onStop(AutoCloseable closeable) {
        onStop.add(closeable);
    }

    /** Handles every path that starts with prefix (the longest matching prefix wins). */
    public synchronized void path(String prefix, Handler handler) {
        paths.put(prefix, handler);
    }

    /** A panel route: "name" for ?route=name, or "name/action" for ?route=name with api_action=action. */
    public void panelRoute(String route, Handler handler) {
        panelRoutes.put(route, handler);
    }

    /** Rows of stubs/data/NAME.txt (first line: column names split by '|'), loaded once per server;
     *  routes may add rows and change values, which lasts until the server stops. */
    public synchronized List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, n -> {
            List<Map<String, String>> rows = new ArrayList<>();
            String[] header = null;
            try {
                for (String line : Files.readAllLines(dataDir.resolve(n + ".txt"), StandardCharsets.UTF_8)) {
                    if (line.isBlank() || line.startsWith("#")) continue;
                    String[] cells = line.split("\\|", -1);
                    if (header == null) {
                        header = cells;
                        continue;
                    }
                    Map<String, String> row = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
                    for (int i = 0; i < header.length; i++) row.put(header[i].trim(), i < cells.length ? cells[i].trim() : "");
                    rows.add(row);
                }
            } catch (IOException e) {
                throw new IllegalStateException("stub data " + n, e);
            }
            return new java.util.concurrent.CopyOnWriteArrayList<>(rows);
        });
    }

    /** A file of stubs/data (e.g. an APK a route serves). */
    public Path dataFile(String name) {
        return dataDir.resolve(name);
    }

    /** Settings "section.key=value" of config.properties as a map key -> value (typed, {base} filled). */
    public Map<String, Object> section(String section, String base) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : new java.util.TreeSet<>(config.stringPropertyNames())) {
            if (key.startsWith(section + ".")) out.put(key.substring(section.length() + 1), typed(config.getProperty(key).replace("{base}", base)));
        }
        return out;
    }

    public String setting(String key, String fallback) {
        return config.getProperty(key, fallback).trim();
    }

    public ZoneId zone() {
        return ZoneId.of(setting("timezone", "UTC"));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Req req = new Req(this, ex);
        try {
            String path = ex.getRequestURI().getPath();
            Handler handler = null;
            synchronized (this) {
                for (Map.Entry<String, Handler> e : paths.descendingMap().entrySet()) {
                    if (path.startsWith(e.getKey())) {
                        handler = e.getValue();
                        break;
                    }
                }
            }
            if (handler == null) req.json(404, map("error", "no stub for " + path));
            else handler.handle(req);
        } catch (Exception e) {
            try {
                req.json(500, map("error", String.valueOf(e)));
            } catch (IOException ignored) {
                // the reply had already started
            }
        } finally {
            ex.close();
        }
    }

    /** The panel's single entry point: checks the app token, then picks the route (and api_action). */
    private void panel(Req req) throws Exception {
        String token = setting("panel.app_token", "");
        String header = req.header("X-TF-Bridge");
        if (!token.equals(req.query("app_token")) || (header != null && !token.equals(header))) {
            req.json(401, map("status", "error", "code", "INVALID_APP_TOKEN", "message", "Aplicativo não autorizado."));
            return;
        }
        String route = req.query("route");
        String action = req.param("api_action");
        Handler handler = panelRoutes.get(route + "/" + action);
        if (handler == null) handler = panelRoutes.get(route);
        if (handler == null) {
            req.json(404, map("status", "error", "code", "UNKNOWN_ROUTE", "message", "Rota desconhecida: " + route + (action.isEmpty() ? "" : "/" + action)));
        } else {
            handler.handle(req);
        }
    }

    static Path findDataDir() {
        String own = System.getProperty("stubs.data");
        if (own != null) return Paths.get(own);
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            if (Files.isDirectory(dir.resolve("stubs/data"))) return dir.resolve("stubs/data");
        }
        throw new IllegalStateException("stubs/data not found above " + Paths.get("").toAbsolutePath());
    }

    // ---- small helpers shared by the route classes ----

    /** An ordered JSON object from key, value pairs. */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    static Object typed(String v) {
        if (v.equals("true") || v.equals("false")) return Boolean.valueOf(v);
        if (v.matches("-?\\d{1,18}")) return Long.valueOf(v);
        return v;
    }

    public static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, v);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection<?> c) {
            sb.append('[');
            String sep = "";
            for (Object o : c) {
                sb.append(sep);
                writeJson(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            sb.append('"');
            for (char ch : v.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                else sb.append(ch);
            }
            sb.append('"');
        }
    }

    public static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small PNG drawn from seed: one solid colour, or a QR-like grid of modules. */
    public static byte[] png(String seed, int size, boolean grid) throws IOException {
        String h = sha256(seed);
        int colour = Integer.parseInt(h.substring(0, 6), 16);
        Random bits = new Random(h.hashCode());
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int cell = Math.max(1, size / 21);
        for (int y = 0; y < size; y += cell) {
            for (int x = 0; x < size; x += cell) {
                int rgb = grid ? (bits.nextBoolean() ? 0x000000 : 0xFFFFFF) : colour;
                for (int dy = 0; dy < cell && y + dy < size; dy++) {
                    for (int dx = 0; dx < cell && x + dx < size; dx++) img.setRGB(x + dx, y + dy, rgb);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** One request: query, form fields (urlencoded, multipart or a flat JSON object) and the reply. */
    public static final class Req {
        public final StubServer server;
        private final HttpExchange ex;
        private final Map<String, String> query;
        private Map<String, String> form;
        private byte[] raw = new byte[0];

        Req(StubServer server, HttpExchange ex) {
            this.server = server;
            this.ex = ex;
            this.query = parseQuery(ex.getRequestURI().getRawQuery());
        }

        public String method() {
            return ex.getRequestMethod();
        }

        public String path() {
            return ex.getRequestURI().getPath();
        }

        public String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** "http://host:port" as the client reached this server. */
        public String base() {
            String host = header("Host");
            return host == null || host.isBlank() ? server.baseUrl() : "http://" + host;
        }

        public String query(String name) {
            return query.getOrDefault(name, "");
        }

        /** A form (or JSON body) field, else the query parameter, else "". */
        public String param(String name) throws IOException {
            String v = form().get(name);
            return v != null ? v : query(name);
        }

        public Map<String, String> form() throws IOException {
            if (form != null) return form;
            String type = String.valueOf(header("Content-Type")).toLowerCase();
            raw = ex.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            if (type.startsWith("multipart/form-data")) form = parseMultipart(body, type.replaceFirst(".*boundary=\"?([^\";]+).*", "$1"));
            else if (type.contains("json")) form = parseFlatJson(body);
            else form = parseQuery(body);
            return form;
        }

        /** The bytes of a multipart file field (e.g. an uploaded image), or null. */
        public byte[] file(String name) throws IOException {
            form();
            String type = String.valueOf(header("Content-Type"));
            if (!type.toLowerCase().startsWith("multipart/form-data")) return null;
            String body = new String(raw, StandardCharsets.ISO_8859_1);
            for (String part : body.split("--" + Pattern.quote(type.replaceFirst(".*boundary=\"?([^\";]+).*", "$1")))) {
                int start = part.indexOf("\r\n\r\n");
                if (start >= 0 && part.substring(0, start).contains("name=\"" + name + "\"")) {
                    return part.substring(start + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            return null;
        }

        /** Sets a reply header (call before json/send). */
        public void setHeader(String name, String value) {
            ex.getResponseHeaders().set(name, value);
        }

        public void json(int status, Object value) throws IOException {
            send(status, "application/json; charset=utf-8", StubServer.json(value).getBytes(StandardCharsets.UTF_8));
        }

        public void send(int status, String type, byte[] body) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            boolean head = "HEAD".equals(method());
            ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
            if (!head && body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        }

        private static Map<String, String> parseQuery(String raw) {
            Map<String, String> out = new LinkedHashMap<>();
            if (raw == null || raw.isBlank()) return out;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                out.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8).trim());
            }
            return out;
        }

        private static Map<String, String> parseMultipart(String body, String boundary) {
            Map<String, String> out = new LinkedHashMap<>();
            for (String part : body.split("--" + Pattern.quote(boundary))) {
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                int start = part.indexOf("\r\n\r\n");
                if (name.find() && start >= 0) out.put(name.group(1), part.substring(start + 4).replaceFirst("\r\n$", "").trim());
            }
            return out;
        }

        /** Top-level fields of a flat JSON object (strings, numbers, booleans) as text. */
        private static Map<String, String> parseFlatJson(String body) {
            Map<String, String> out = new LinkedHashMap<>();
            Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(body);
            while (m.find()) out.put(unescape(m.group(1)), m.group(3) != null ? unescape(m.group(3)).trim() : m.group(2));
            return out;
        }

        private static String unescape(String s) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c != '\\' || i + 1 >= s.length()) {
                    sb.append(c);
                    continue;
                }
                char n = s.charAt(++i);
                switch (n) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'u' -> {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    }
                    default -> sb.append(n);
                }
            }
            return sb.toString();
        }
    }
}

// Stands in for the P2P node (NodeP2PEngine, P2PNodeGateway) and the panel route that hands it out
// (route=p2p_config, P2PPanelConfigManager). The node runs on its own loopback port, since the JDK's
// HttpServer has no WebSocket: ws://.../signal is a relay between the members of one swarm (join with
// the key's proof, the member list, signals passed to one member, leave), and
// /live/<swarm>/<file>?src=... decrypts src with the node key (AES-GCM, as P2PNodeGateway encrypts)
// and serves that source: a playlist with its entries pointed back at the node, a plain stream as a
// live playlist of cuts made on demand (each cut read from the source). Settings: p2p.* in
// config.properties.
package stubs;

import static stubs.StubServer.map;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class P2PNodeRoutes {

    private final StubServer s;
    private final String key;
    private final ServerSocket node;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    /** swarm -> member id -> its connection */
    private final Map<String, Map<String, Member>> swarms = new ConcurrentHashMap<>();

    private static final class Member {
        final OutputStream out;
        volatile String id;
        volatile String swarm;

        Member(OutputStream out) {
            this.out = out;
        }

        synchronized void send(int opcode, byte[] payload) throws IOException {
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 65536) {
                out.write(126);
                out.write(payload.length >> 8);
                out.write(payload.length);
            } else {
                out.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) out.write((int) ((long) payload.length >> shift));
            }
            out.write(payload);
            out.flush();
        }

        void send(String text) {
            try {
                send(1, text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the member is gone; its reader removes it
            }
        }
    }

    P2PNodeRoutes(StubServer s) {
        this.s = s;
        this.key = s.setting("p2p.node_key", "");
        try {
            node = new ServerSocket(0, 32, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        s.onStop(() -> {
            node.close();
            pool.shutdownNow();
        });
        pool.execute(() -> {
            while (!node.isClosed()) {
                try {
                    Socket client = node.accept();
                    pool.execute(() -> connection(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
        s.panelRoute("p2p_config", req -> req.json(200, map("status", "ok", "data", map("p2p", map(
                "configured", Boolean.parseBoolean(s.setting("p2p.configured", "false")),
                "engine", s.setting("p2p.engine", "node_webrtc"),
                "version", s.startedAt,
                "node", map("url", "http://127.0.0.1:" + node.getLocalPort(), "key", key))))));
    }

    private void connection(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String[] request = line(in).split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            URI uri = URI.create(request.length > 1 ? request[1] : "/");
            if (uri.getPath().equals("/signal") && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                relay(socket, headers.get("sec-websocket-key"));
            } else {
                live(socket.getOutputStream(), uri);
            }
        } catch (Exception ignored) {
            // the client went away
        }
    }

    // ---- /live/<swarm>/<file>?src=<encrypted source URL> ----

    private void live(OutputStream out, URI uri) throws Exception {
        String[] part = uri.getPath().split("/");
        String src = query(uri.getRawQuery(), "src");
        String source = part.length == 4 && part[1].equals("live") && !src.isEmpty() ? decrypt(src) : null;
        if (source == null) {
            reply(out, 404, "text/plain", new byte[0]);
            return;
        }
        boolean hlsSource = source.split("\\?")[0].endsWith(".m3u8");
        if (part[3].equals("index.m3u8") && !hlsSource) {
            // HLS made on demand from a plain stream: a live window of three 2 s cuts by the clock
            String sealed = URLEncoder.encode(encrypt(source), StandardCharsets.UTF_8);
            long first = System.currentTimeMillis() / 2000L;
            StringBuilder hls = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
            for (long n = first; n < first + 3; n++) hls.append("#EXTINF:2.0,\n").append(n).append(".ts?src=").append(sealed).append('\n');
            reply(out, 200, "application/vnd.apple.mpegurl", hls.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        HttpURLConnection upstream = (HttpURLConnection) URI.create(source).toURL().openConnection();
        int code = upstream.getResponseCode();
        byte[] body = (code < 400 ? upstream.getInputStream() : upstream.getErrorStream()).readAllBytes();
        String type = String.valueOf(upstream.getContentType());
        if (code == 200 && hlsSource) {
            StringBuilder playlist = new StringBuilder();
            for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
                String entry = line.trim();
                if (!entry.isEmpty() && !entry.startsWith("#")) {
                    URI absolute = URI.create(source).resolve(entry);
                    String name = absolute.getPath().substring(absolute.getPath().lastIndexOf('/') + 1);
                    String q = absolute.getRawQuery();
                    line = name + (q == null ? "?" : "?" + q + "&") + "src=" + URLEncoder.encode(encrypt(absolute.toString()), StandardCharsets.UTF_8);
                }
                playlist.append(line).append('\n');
            }
            body = playlist.toString().getBytes(StandardCharsets.UTF_8);
        }
        reply(out, code, type, body);
    }

    private String encrypt(String clear) throws Exception {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(sealed, 0, all, iv.length, sealed.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(all);
    }

    /** null when src was not sealed with this node's key */
    private String decrypt(String src) {
        try {
            byte[] all = Base64.getUrlDecoder().decode(src);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey(), new GCMParameterSpec(128, all, 0, 12));
            return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private SecretKeySpec aesKey() throws Exception {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    // ---- /signal: WebSocket relay ----

    private void relay(Socket socket, String wsKey) throws Exception {
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((wsKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        InputStream in = socket.getInputStream();
        Member me = null;
        Member conn = new Member(out);
        boolean refused = false;
        try {
            while (true) {
                int b0 = in.read();
                int b1 = in.read();
                if (b0 < 0 || b1 < 0) return;
                long length = b1 & 0x7F;
                if (length == 126) length = (in.read() << 8) | in.read();
                else if (length == 127) for (int i = 0; i < 8; i++) length = (length << 8) | in.read();
                byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : new byte[4];
                byte[] payload = in.readNBytes((int) length);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                int opcode = b0 & 0x0F;
                if (opcode == 8) {
                    if (!refused) conn.send(8, new byte[0]);
                    return;
                } else if (opcode == 9) {
                    conn.send(10, payload);
                } else if (opcode == 1) {
                    Map<String, String> msg = fields(new String(payload, StandardCharsets.UTF_8));
                    String type = msg.getOrDefault("type", "");
                    if (type.equals("join") && me == null && !refused) {
                        if (!StubServer.sha256("health:" + key).substring(0, 32).equals(msg.get("proof"))
                                || msg.getOrDefault("swarm", "").isEmpty() || msg.getOrDefault("peer", "").isEmpty()) {
                            conn.send(StubServer.json(map("type", "error", "message", "Node P2P recusou a entrada: prova inválida")));
                            conn.send(8, new byte[0]);
                            refused = true;
                            continue;
                        }
                        conn.id = msg.get("peer");
                        conn.swarm = msg.get("swarm");
                        me = conn;
                        Map<String, Member> members = swarms.computeIfAbsent(me.swarm, k -> new ConcurrentHashMap<>());
                        java.util.List<Member> others;
                        synchronized (members) {
                            // two joins at once: one of them sees the other
                            others = new java.util.ArrayList<>(members.values());
                            members.put(me.id, me);
                        }
                        conn.send(StubServer.json(map("type", "peers", "peers", others.stream().map(m -> m.id).toList(), "ice", java.util.List.of())));
                        for (Member other : others) other.send(StubServer.json(map("type", "peer_joined", "peer", me.id)));
                    } else if (type.equals("signal") && me != null) {
                        Member to = swarms.getOrDefault(me.swarm, Map.of()).get(msg.getOrDefault("to", ""));
                        if (to != null) to.send("{\"type\":\"signal\",\"from\":" + StubServer.json(me.id) + ",\"data\":" + msg.getOrDefault("data", "{}") + "}");
                    }
                }
            }
        } finally {
            if (me != null) {
                Map<String, Member> members = swarms.getOrDefault(me.swarm, Map.of());
                members.remove(me.id, me);
                for (Member other : members.values()) other.send(StubServer.json(map("type", "peer_left", "peer", me.id)));
            }
        }
    }

    /** Top-level fields of a JSON object: strings unescaped, anything else (objects too) as its text. */
    static Map<String, String> fields(String json) {
        Map<String, String> out = new LinkedHashMap<>();
        int i = json.indexOf('{') + 1;
        while (i > 0 && i < json.length()) {
            int keyStart = json.indexOf('"', i);
            if (keyStart < 0) break;
            int keyEnd = endOfString(json, keyStart);
            String name = json.substring(keyStart + 1, keyEnd);
            int v = json.indexOf(':', keyEnd) + 1;
            while (Character.isWhitespace(json.charAt(v))) v++;
            int end = v;
            int depth = 0;
            while (end < json.length()) {
                char c = json.charAt(end);
                if (c == '"') end = endOfString(json, end);
                else if (c == '{' || c == '[') depth++;
                else if (c == '}' || c == ']') {
                    if (depth == 0) break;
                    depth--;
                } else if (c == ',' && depth == 0) break;
                end++;
            }
            String raw = json.substring(v, end).trim();
            out.put(name, raw.startsWith("\"") ? raw.substring(1, raw.length() - 1).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\") : raw);
            i = end + 1;
        }
        return out;
    }

    private static int endOfString(String s, int open) {
        int i = open + 1;
        while (i < s.length() && s.charAt(i) != '"') i += s.charAt(i) == '\\' ? 2 : 1;
        return i;
    }

    // ---- bits of HTTP on the node's own socket ----

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) if (c != '\r') buf.write(c);
        return buf.toString(StandardCharsets.ISO_8859_1);
    }

    private static String query(String raw, String name) {
        if (raw == null) return "";
        for (String pair : raw.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static void reply(OutputStream out, int code, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + " X\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}

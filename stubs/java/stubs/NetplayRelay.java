// Stands in for the netplay server the rooms run on: a loopback TCP port speaking the app's netplay
// protocol, one JSON object per line (NetplayClient; also RetroNetplayTransport's TCP path). It
// relays between the players of a room: join/hello with the roster, chat with history, button
// inputs and input snapshots, ping/pong, and the Player 1 save state sent to the others before the
// controls go live. Rooms and seats (tokens) are made by RetroRoutes' /api/netplay/rooms.
package stubs;

import static stubs.StubServer.map;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All rooms live in memory, and each room is fixed at two players. One daemon thread accepts
 * connections and starts one more daemon thread per connection to read its lines. A connection's
 * first line must be a join with a seat token that the room holds; each later line is handled
 * under that room's lock. A closed or broken connection frees its seat, and the room is removed
 * once no seats remain.
 */
final class NetplayRelay {

    static final class Seat {
        final int player;
        final String nickname;
        final String token;
        Peer peer;
        List<Object> buttons = List.of();

        Seat(int player, String nickname, String token) {
            this.player = player;
            this.nickname = nickname;
            this.token = token;
        }
    }

    static final class Room {
        final String id;
        final String gameSlug;
        final String gameTitle;
        final String platform;
        final int maxPlayers = 2;
        final List<Seat> seats = new ArrayList<>();
        final List<Object> history = new ArrayList<>();
        String syncId;
        final Set<Integer> pendingLoad = new HashSet<>();

        Room(String id, String gameSlug, String gameTitle, String platform) {
            this.id = id;
            this.gameSlug = gameSlug;
            this.gameTitle = gameTitle;
            this.platform = platform;
        }

        synchronized boolean full() {
            return seats.size() >= maxPlayers;
        }

        List<Seat> connected() {
            List<Seat> out = new ArrayList<>();
            for (Seat seat : seats) if (seat.peer != null) out.add(seat);
            out.sort((a, b) -> a.player - b.player);
            return out;
        }
    }

    final class Peer {
        final Socket socket;
        final Writer out;
        Room room;
        Seat seat;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(Map<String, Object> msg) {
            try {
                out.write(StubServer.json(msg));
                out.write("\n");
                out.flush();
            } catch (IOException ignored) {
                // the reader thread sees the closed socket and leaves the room
            }
        }
    }

    private final ServerSocket server;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextRoom = 1;

    NetplayRelay() throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable body) {
        Thread t = new Thread(body, "stub-netplay");
        t.setDaemon(true);
        t.start();
    }

    synchronized List<Room> rooms() {
        return new ArrayList<>(rooms.values());
    }

    synchronized Room room(String id) {
        return rooms.get(id);
    }

    synchronized Room create(String slug, String title, String platform) {
        Room room = new Room("sala" + nextRoom++, slug, title, platform);
        rooms.put(room.id, room);
        return room;
    }

    Map<String, Object> json(Room room) {
        synchronized (room) {
            return map("id", room.id, "game_title", room.gameTitle, "game_slug", room.gameSlug, "platform", room.platform,
                    "players", room.seats.size(), "max_players", room.maxPlayers);
        }
    }

    /** Reserves the lowest free player number of the room for nickname; the answer the app reads. */
    Map<String, Object> seat(Room room, String nickname) {
        Seat seat;
        synchronized (room) {
            int player = 1;
            while (taken(room, player)) player++;
            byte[] bytes = new byte[12];
            random.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) token.append(String.format("%02x", b));
            seat = new Seat(player, nickname.isBlank() ? "Player " + player : nickname, token.toString());
            room.seats.add(seat);
        }
        return map("ok", true, "room", json(room), "token", seat.token, "player", seat.player,
                "host", "127.0.0.1", "port", server.getLocalPort());
    }

    private static boolean taken(Room room, int player) {
        for (Seat s : room.seats) if (s.player == player) return true;
        return false;
    }

    private void serve(Socket socket) {
        Peer peer = null;
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            peer = new Peer(socket);
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) continue;
                // A line that is not one JSON object throws here, which ends the session; if the
                // player had joined, leave then frees the seat.
                Map<String, Object> msg = Json.object(line);
                if (peer.seat == null) {
                    if (!join(peer, msg)) return;
                } else {
                    synchronized (peer.room) {
                        handle(peer, msg);
                    }
                }
            }
        } catch (Exception ignored) {
            // a broken line or a reset ends this player's session
        } finally {
            if (peer != null) leave(peer);
        }
    }

    private boolean join(Peer peer, Map<String, Object> msg) {
        Room room = "join".equals(msg.get("type")) ? room(String.valueOf(msg.get("room_id"))) : null;
        if (room == null) {
            peer.send(map("type", "error", "message", "sala_inexistente"));
            return false;
        }
        synchronized (room) {
            Seat seat = null;
            for (Seat s : room.seats) if (s.token.equals(msg.get("token"))) seat = s;
            if (seat == null) {
                peer.send(map("type", "error", "message", "token_invalido"));
                return false;
            }
            if (seat.peer != null) {
                try {
                    seat.peer.socket.close();
                } catch (IOException ignored) {
                    // already gone
                }
            }
            seat.peer = peer;
            peer.room = room;
            peer.seat = seat;
            List<Seat> connected = room.connected();
            peer.send(map("type", "hello", "player", seat.player, "players", connected.size(),
                    "max_players", room.maxPlayers, "roster", roster(room)));
            peer.send(map("type", "chat_history", "lines", new ArrayList<>(room.history)));
            broadcast(room, null, map("type", "players", "count", connected.size(), "max_players", room.maxPlayers, "roster", roster(room)));
            Seat first = connected.get(0);
            if (connected.size() >= 2 && first.player == 1) startSync(room, first);
        }
        return true;
    }

    /** Player 1's save state goes to everyone else before the controls go live. */
    private void startSync(Room room, Seat host) {
        room.syncId = Long.toHexString(random.nextLong());
        room.pendingLoad.clear();
        broadcast(room, null, map("type", "sync_reset"));
        for (Seat seat : room.connected()) {
            if (seat == host) continue;
            room.pendingLoad.add(seat.player);
            seat.peer.send(map("type", "save_state_wait"));
        }
        host.peer.send(map("type", "save_state_request", "sync_id", room.syncId));
    }

    private void handle(Peer peer, Map<String, Object> msg) {
        Room room = peer.room;
        Seat seat = peer.seat;
        String type = String.valueOf(msg.get("type"));
        boolean currentSync = room.syncId != null && room.syncId.equals(msg.get("sync_id"));
        switch (type) {
            case "ping" -> peer.send(map("type", "pong", "client_t", msg.get("client_t")));
            case "chat" -> {
                String text = String.valueOf(msg.get("message")).trim();
                if (text.isEmpty()) return;
                Map<String, Object> line = map("player", seat.player, "nickname", seat.nickname,
                        "message", text.length() > 120 ? text.substring(0, 120) : text);
                room.history.add(line);
                if (room.history.size() > 50) room.history.remove(0);
                Map<String, Object> out = map("type", "chat");
                out.putAll(line);
                broadcast(room, null, out);
            }
            case "input" -> broadcast(room, seat, map("type", "input", "player", seat.player,
                    "button", msg.get("button"), "pressed", msg.get("pressed")));
            case "input_state" -> {
                Object buttons = msg.get("buttons");
                if (!(buttons instanceof List<?> list) || list.equals(seat.buttons)) return;
                seat.buttons = new ArrayList<>(list);
                List<Object> players = new ArrayList<>();
                for (int p = 1; p <= room.maxPlayers; p++) {
                    List<Object> held = List.of();
                    for (Seat s : room.seats) if (s.player == p && s.peer != null) held = s.buttons;
                    players.add(held);
                }
                broadcast(room, seat, map("type", "state", "players", players));
            }
            case "save_state" -> {
                if (!currentSync || seat.player != 1) return;
                peer.send(map("type", "save_state_forwarded"));
                for (Seat s : room.connected()) {
                    if (room.pendingLoad.contains(s.player)) {
                        s.peer.send(map("type", "save_state_load", "sync_id", room.syncId, "data", msg.get("data")));
                    }
                }
            }
            case "save_state_loaded" -> {
                if (!currentSync) return;
                if (!Boolean.TRUE.equals(msg.get("ok"))) {
                    endSync(room, map("type", "save_state_failed", "message", String.valueOf(msg.get("message"))));
                    return;
                }
                room.pendingLoad.remove(seat.player);
                if (room.pendingLoad.isEmpty()) endSync(room, map("type", "save_state_ready"));
            }
            case "save_state_unavailable" -> {
                if (currentSync) endSync(room, map("type", "save_state_failed", "message", String.valueOf(msg.get("message"))));
            }
            default -> peer.send(map("type", "error", "message", "tipo_desconhecido: " + type));
        }
    }

    private void endSync(Room room, Map<String, Object> msg) {
        room.syncId = null;
        room.pendingLoad.clear();
        broadcast(room, null, msg);
    }

    private void leave(Peer peer) {
        Room room = peer.room;
        if (room == null) return;
        synchronized (room) {
            if (peer.seat.peer != peer) return;
            room.seats.remove(peer.seat);
            peer.seat.peer = null;
            if (room.pendingLoad.remove(peer.seat.player) && room.pendingLoad.isEmpty() && room.syncId != null) {
                endSync(room, map("type", "save_state_ready"));
            }
            broadcast(room, null, map("type", "release_all"));
            broadcast(room, null, map("type", "players", "count", room.connected().size(), "max_players", room.maxPlayers, "roster", roster(room)));
        }
        synchronized (this) {
            if (room.seats.isEmpty()) rooms.remove(room.id);
        }
    }

    private static List<Object> roster(Room room) {
        List<Object> out = new ArrayList<>();
        for (Seat seat : room.connected()) out.add(map("player", seat.player, "nickname", seat.nickname));
        return out;
    }

    private static void broadcast(Room room, Seat except, Map<String, Object> msg) {
        for (Seat seat : room.connected()) if (seat != except) seat.peer.send(msg);
    }

    /** Just enough JSON for the protocol: objects, arrays, strings, numbers, booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) {
            Object v = new Json(text).value();
            if (!(v instanceof Map)) throw new IllegalArgumentException("not an object");
            return (Map<String, Object>) v;
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    skip();
                    String key = (String) value();
                    skip();
                    i++; // ':'
                    m.put(key, value());
                    skip();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    skip();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        char n = s.charAt(i++);
                        switch (n) {
                            case 'n' -> b.append('\n');
                            case 't' -> b.append('\t');
                            case 'r' -> b.append('\r');
                            case 'b' -> b.append('\b');
                            case 'f' -> b.append('\f');
                            case 'u' -> {
                                b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                                i += 4;
                            }
                            default -> b.append(n);
                        }
                    } else {
                        b.append(ch);
                    }
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}

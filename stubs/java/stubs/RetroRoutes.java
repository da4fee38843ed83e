// Stands in for the retro games API (the base RetroEndpointGuard keeps hidden, so tests hand its
// URL to the engine classes directly): the catalogue /api/games (platform, search, sort, paging),
// ROM downloads /api/games/<slug>/download (a redirect to /retro_roms/..., with Range resume),
// covers, the netplay rooms /api/netplay/rooms (list, create, join; the sessions run on
// NetplayRelay), and the panel route emuladores_config (RetroPanelAccessManager). Data:
// retro_games.txt, config.properties (retro.*). The API token is not checked: this build's token is
// a placeholder the app never sends.
package stubs;

import static stubs.StubServer.map;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class RetroRoutes {

    private final StubServer s;
    private NetplayRelay relay;

    RetroRoutes(StubServer s) {
        this.s = s;
        s.path("/api/games", this::games);
        s.path("/retro_roms/", this::rom);
        s.path("/retro_covers/", req -> req.send(200, "image/png", StubServer.png(req.path(), 96, false)));
        s.path("/api/netplay/rooms", this::rooms);
        s.panelRoute("emuladores_config", req -> req.json(200, map("status", "ok", "data", map(
                "enabled", Boolean.parseBoolean(s.setting("retro.enabled", "true")) ? 1 : 0,
                "blocked", false,
                "message", s.setting("retro.message", "")))));
    }

    private Map<String, String> game(String slug) {
        for (Map<String, String> g : s.table("retro_games")) if (g.get("slug").equals(slug)) return g;
        return null;
    }

    private Map<String, Object> json(Map<String, String> g, String base) {
        return map("slug", g.get("slug"), "title", g.get("title"), "platform", g.get("platform"),
                "genre", g.get("genre"), "release_year", g.get("year"), "rating", g.get("rating"),
                "download_count", Long.parseLong(g.get("downloads")), "developer", g.get("developer"),
                "size", g.get("rom_kb") + " KB", "description", g.get("description"),
                "cover_image", base + "/retro_covers/" + g.get("slug") + ".png",
                "community", "1".equals(g.get("community")));
    }

    // GET /api/games?platform=&search=&sort=download_count|title|year|rating&order=asc|desc&page=&limit=
    // GET /api/games/<slug>/download -> 302 to the ROM file
    private void games(StubServer.Req req) throws IOException {
        String rest = req.path().substring("/api/games".length());
        if (rest.endsWith("/download")) {
            Map<String, String> g = game(rest.substring(1, rest.length() - "/download".length()));
            if (g == null) {
                req.json(404, map("ok", false, "message", "Jogo não encontrado"));
                return;
            }
            req.setHeader("Location", req.base() + "/retro_roms/" + g.get("platform") + "/" + g.get("file"));
            req.send(302, "text/plain", new byte[0]);
            return;
        }
        String platform = req.query("platform").toLowerCase(Locale.ROOT);
        String search = req.query("search").toLowerCase(Locale.ROOT);
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> g : s.table("retro_games")) {
            if (!platform.isEmpty() && !g.get("platform").equals(platform)) continue;
            if (!search.isEmpty() && !g.get("title").toLowerCase(Locale.ROOT).contains(search)) continue;
            if ("1".equals(req.query("community")) && !"1".equals(g.get("community"))) continue;
            found.add(g);
        }
        String sort = req.query("sort");
        Comparator<Map<String, String>> order = switch (sort) {
            case "title" -> Comparator.comparing(g -> g.get("title"));
            case "year" -> Comparator.comparing(g -> g.get("year"));
            case "rating" -> Comparator.comparingDouble(g -> Double.parseDouble(g.get("rating")));
            default -> Comparator.comparingLong(g -> Long.parseLong(g.get("downloads")));
        };
        boolean desc = !"asc".equals(req.query("order")) && (!"title".equals(sort) || "desc".equals(req.query("order")));
        found.sort(desc ? order.reversed() : order);
        int limit = Math.max(1, Math.min(100, intOr(req.query("limit"), 20)));
        int page = Math.max(1, intOr(req.query("page"), 1));
        List<Object> data = new ArrayList<>();
        for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) data.add(json(found.get(i), req.base()));
        req.json(200, map("data", data, "page", page, "limit", limit, "total", found.size()));
    }

    // GET /retro_roms/<platform>/<file>, honouring "Range: bytes=N-"
    private void rom(StubServer.Req req) throws IOException {
        String[] parts = req.path().substring("/retro_roms/".length()).split("/");
        Map<String, String> g = parts.length == 2 ? game(parts[1].replaceFirst("\\.[^.]+$", "")) : null;
        if (g == null || !g.get("platform").equals(parts[0]) || !g.get("file").equals(parts[1])) {
            req.send(404, "text/html", "<html><body>ROM não encontrada</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = romBytes(g);
        String range = req.header("Range");
        long from = range != null && range.startsWith("bytes=") ? Long.parseLong(range.substring(6).replaceFirst("-.*", "")) : 0L;
        req.setHeader("Content-Disposition", "attachment; filename=\"" + g.get("file") + "\"");
        if (from >= body.length && from > 0) {
            req.setHeader("Content-Range", "bytes */" + body.length);
            req.send(416, "application/octet-stream", new byte[0]);
        } else if (from > 0) {
            req.setHeader("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            req.send(206, "application/octet-stream", java.util.Arrays.copyOfRange(body, (int) from, body.length));
        } else {
            req.send(200, g.get("file").endsWith(".zip") ? "application/zip" : "application/octet-stream", body);
        }
    }

    /** The ROM of a game: rom_kb bytes drawn from its slug; a .zip holds it with a .cue or a text file. */
    static byte[] romBytes(Map<String, String> g) throws IOException {
        byte[] rom = new byte[Integer.parseInt(g.get("rom_kb")) * 1024];
        new Random(StubServer.sha256(g.get("slug")).hashCode()).nextBytes(rom);
        rom[0] = 0x00; // never reads as an HTML/JSON error page
        if (!g.get("file").endsWith(".zip")) return rom;
        String slug = g.get("slug");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            if (g.get("platform").equals("ps1")) {
                zip.putNextEntry(new ZipEntry(slug + ".cue"));
                zip.write(("FILE \"" + slug + ".bin\" BINARY\n  TRACK 01 MODE2/2352\n    INDEX 01 00:00:00\n").getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry(slug + ".bin"));
            } else {
                zip.putNextEntry(new ZipEntry("LEIA-ME.txt"));
                zip.write(("ROM de " + g.get("title") + "\n").getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry(slug + (g.get("platform").equals("snes") ? ".sfc" : g.get("platform").equals("gba") ? ".gba" : ".md")));
            }
            zip.write(rom);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    // GET /api/netplay/rooms[?community=1]; POST /api/netplay/rooms {game_slug, nickname};
    // POST /api/netplay/rooms/<id>/join {nickname}
    private void rooms(StubServer.Req req) throws IOException {
        NetplayRelay netplay = relay();
        String rest = req.path().substring("/api/netplay/rooms".length());
        if (req.method().equals("GET") && rest.isEmpty()) {
            List<Object> list = new ArrayList<>();
            boolean community = "1".equals(req.query("community"));
            for (NetplayRelay.Room room : netplay.rooms()) {
                if (!community || "1".equals(game(room.gameSlug).get("community"))) list.add(netplay.json(room));
            }
            req.json(200, map("rooms", list));
        } else if (req.method().equals("POST") && rest.isEmpty()) {
            Map<String, String> g = game(req.param("game_slug"));
            if (g == null) {
                req.json(404, map("ok", false, "message", "Jogo não encontrado"));
                return;
            }
            NetplayRelay.Room room = netplay.create(g.get("slug"), g.get("title"), g.get("platform"));
            req.json(200, netplay.seat(room, req.param("nickname")));
        } else if (req.method().equals("POST") && rest.matches("/[^/]+/join")) {
            NetplayRelay.Room room = netplay.room(rest.substring(1, rest.length() - "/join".length()));
            if (room == null) req.json(404, map("ok", false, "message", "Sala não encontrada"));
            else if (room.full()) req.json(409, map("ok", false, "message", "Sala cheia"));
            else req.json(200, netplay.seat(room, req.param("nickname")));
        } else {
            req.json(405, map("ok", false, "message", "Método não suportado"));
        }
    }

    private synchronized NetplayRelay relay() throws IOException {
        if (relay == null) relay = new NetplayRelay();
        return relay;
    }

    private static int intOr(String v, int fallback) {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}

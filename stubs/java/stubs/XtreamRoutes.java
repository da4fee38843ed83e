// Stands in for the Xtream-style IPTV server the user types at login (the DNS): player_api.php
// (account check and catalogue actions), xmltv.php, get.php, the /live, /movie and /series stream
// URLs (movie and episode files from VodFiles) and poster images under /images/. Data: accounts,
// categories, live, movies, series, epg (.txt).
package stubs;

import static stubs.StubServer.map;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class XtreamRoutes {

    private static final DateTimeFormatter TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");

    private record Prog(int n, long start, long stop, String title, String desc) {}

    private final StubServer s;

    XtreamRoutes(StubServer s) {
        this.s = s;
        s.path("/player_api.php", this::playerApi);
        s.path("/xmltv.php", this::xmltv);
        s.path("/get.php", this::playlist);
        s.path("/live/", this::stream);
        s.path("/movie/", this::stream);
        s.path("/series/", this::stream);
        s.path("/images/", req -> req.send(200, "image/png", StubServer.png(req.path(), 64, false)));
    }

    // ---- accounts (PanelRoutes reads and adds them too) ----

    static Map<String, String> account(StubServer s, String username) {
        return find(s, "accounts", "username", username);
    }

    /** Expiry in epoch seconds: exp_date when set (trial lines), else exp_days from the server start. */
    static long expDate(StubServer s, Map<String, String> a) {
        String exact = a.getOrDefault("exp_date", "");
        return exact.isEmpty() ? s.startedAt + Long.parseLong(a.get("exp_days")) * 86400L : Long.parseLong(exact);
    }

    /** Active, Expired (an active line past its date), Banned or Disabled. */
    static String status(StubServer s, Map<String, String> a) {
        String status = a.get("status");
        return "Active".equals(status) && expDate(s, a) <= now() ? "Expired" : status;
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static String text(StubServer s, long epoch) {
        return TEXT.format(Instant.ofEpochSecond(epoch).atZone(s.zone()));
    }

    static Map<String, String> find(StubServer s, String table, String column, String value) {
        for (Map<String, String> row : s.table(table)) if (row.get(column).equals(value)) return row;
        return null;
    }

    private Map<String, String> login(String user, String pass) {
        Map<String, String> a = account(s, user);
        return a != null && a.get("password").equals(pass) ? a : null;
    }

    private boolean active(Map<String, String> a) {
        return a != null && "Active".equals(status(s, a));
    }

    // ---- player_api.php ----

    private void playerApi(StubServer.Req req) throws Exception {
        Map<String, String> a = login(req.param("username"), req.param("password"));
        String action = req.param("action");
        if (a == null) {
            req.json(200, map("user_info", map("auth", 0)));
        } else if (action.isEmpty() || !active(a)) {
            // the account check; a line that is not active gets no catalogue, only its status
            req.json(200, action.isEmpty() ? map("user_info", userInfo(a), "server_info", serverInfo(req)) : map("user_info", userInfo(a)));
        } else {
            String base = req.base();
            String category = req.param("category_id");
            switch (action) {
                case "get_live_categories" -> req.json(200, categories("live"));
                case "get_vod_categories" -> req.json(200, categories("vod"));
                case "get_series_categories" -> req.json(200, categories("series"));
                case "get_live_streams" -> req.json(200, live(base, category));
                case "get_vod_streams" -> req.json(200, movies(base, category));
                case "get_series" -> req.json(200, series(base, category));
                case "get_vod_info" -> vodInfo(req, base);
                case "get_series_info" -> seriesInfo(req, base);
                case "get_short_epg", "get_simple_data_table" -> epg(req, action.equals("get_simple_data_table"));
                default -> req.json(400, map("error", "unknown action " + action));
            }
        }
    }

    private Map<String, Object> userInfo(Map<String, String> a) {
        long created = s.startedAt - Long.parseLong(a.get("created_days")) * 86400L;
        // active_cons is always "0" here, whatever streams the line has open, where a real server
        // reports the line's current connections.
        return map("username", a.get("username"), "password", a.get("password"), "message", s.setting("xtream.message", ""),
                "auth", 1, "status", status(s, a), "exp_date", String.valueOf(expDate(s, a)), "is_trial", a.get("is_trial"),
                "active_cons", "0", "created_at", String.valueOf(created), "max_connections", a.get("max_connections"),
                "allowed_output_formats", List.of("m3u8", "ts"));
    }

    private Map<String, Object> serverInfo(StubServer.Req req) {
        URI uri = URI.create(req.base());
        // https_port only repeats the request's own port and server_protocol is always "http",
        // where a real server reports the ports and protocol it is configured with.
        String port = String.valueOf(uri.getPort() > 0 ? uri.getPort() : 80);
        long now = now();
        return map("url", uri.getHost(), "port", port, "https_port", port, "server_protocol", "http", "rtmp_port", "0",
                "timezone", s.zone().getId(), "timestamp_now", now, "time_now", text(s, now), "process", true);
    }

    private List<Object> categories(String type) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> c : s.table("categories")) {
            if (c.get("type").equals(type)) out.add(map("category_id", c.get("category_id"), "category_name", c.get("category_name"), "parent_id", 0));
        }
        return out;
    }

    private String categoryName(String type, String id) {
        for (Map<String, String> c : s.table("categories")) {
            if (c.get("type").equals(type) && c.get("category_id").equals(id)) return c.get("category_name");
        }
        return "";
    }

    private static boolean wanted(Map<String, String> row, String category) {
        return category.isEmpty() || category.equals(row.get("category_id"));
    }

    private long added(Map<String, String> row) {
        return s.startedAt - Long.parseLong(row.get("added_days")) * 86400L;
    }

    private static double fiveBased(String rating) {
        return Math.round(Double.parseDouble(rating) * 5) / 10.0;
    }

    private List<Object> live(String base, String category) {
        List<Object> out = new ArrayList<>();
        int num = 0;
        for (Map<String, String> c : s.table("live")) {
            num++;
            if (!wanted(c, category)) continue;
            int archive = Integer.parseInt(c.get("archive_days"));
            out.add(map("num", num, "name", c.get("name"), "stream_type", "live", "stream_id", Integer.parseInt(c.get("stream_id")),
                    "stream_icon", base + "/images/live/" + c.get("stream_id") + ".png", "epg_channel_id", c.get("epg_channel_id"),
                    "added", String.valueOf(added(c)), "category_id", c.get("category_id"), "custom_sid", "",
                    "tv_archive", archive > 0 ? 1 : 0, "direct_source", "", "tv_archive_duration", archive));
        }
        return out;
    }

    private List<Object> movies(String base, String category) {
        List<Object> out = new ArrayList<>();
        int num = 0;
        for (Map<String, String> m : s.table("movies")) {
            num++;
            if (!wanted(m, category)) continue;
            out.add(map("num", num, "name", m.get("name"), "stream_type", "movie", "stream_id", Integer.parseInt(m.get("stream_id")),
                    "stream_icon", base + "/images/movie/" + m.get("stream_id") + ".png", "rating", m.get("rating"),
                    "rating_5based", fiveBased(m.get("rating")), "added", String.valueOf(added(m)), "category_id", m.get("category_id"),
                    "container_extension", m.get("ext"), "custom_sid", "", "direct_source", ""));
        }
        return out;
    }

    private Map<String, Object> seriesFields(String base, Map<String, String> r) {
        return map("name", r.get("name"), "cover", base + "/images/series/" + r.get("series_id") + ".png", "plot", r.get("plot"),
                "cast", "", "director", "", "genre", r.get("genre"), "releaseDate", r.get("year") + "-01-01",
                "last_modified", String.valueOf(added(r)), "rating", r.get("rating"), "rating_5based", fiveBased(r.get("rating")),
                "backdrop_path", List.of(base + "/images/backdrop/series/" + r.get("series_id") + ".png"), "youtube_trailer", "",
                "episode_run_time", r.get("minutes"), "category_id", r.get("category_id"));
    }

    private List<Object> series(String base, String category) {
        List<Object> out = new ArrayList<>();
        int num = 0;
        for (Map<String, String> r : s.table("series")) {
            num++;
            if (!wanted(r, category)) continue;
            Map<String, Object> item = map("num", num, "series_id", Integer.parseInt(r.get("series_id")));
            item.putAll(seriesFields(base, r));
            out.add(item);
        }
        return out;
    }

    private void vodInfo(StubServer.Req req, String base) throws IOException {
        Map<String, String> m = find(s, "movies", "stream_id", req.param("vod_id"));
        if (m == null) {
            req.json(404, map("error", "vod_id not found"));
            return;
        }
        int secs = Integer.parseInt(m.get("minutes")) * 60;
        String id = m.get("stream_id");
        req.json(200, map(
                "info", map("movie_image", base + "/images/movie/" + id + ".png", "tmdb_id", "",
                        "backdrop_path", List.of(base + "/images/backdrop/movie/" + id + ".png"), "youtube_trailer", "",
                        "genre", m.get("genre"), "plot", m.get("plot"), "cast", "", "rating", m.get("rating"), "director", "",
                        "releasedate", m.get("year") + "-01-01", "duration_secs", secs, "duration", hms(secs), "name", m.get("name")),
                "movie_data", map("stream_id", Integer.parseInt(id), "name", m.get("name"), "added", String.valueOf(added(m)),
                        "category_id", m.get("category_id"), "container_extension", m.get("ext"), "custom_sid", "", "direct_source", "")));
    }

    /** Episodes are numbered from their series: series_id * 1000 + season * 100 + episode. */
    private Map<String, String> seriesOfEpisode(String episodeId) {
        if (!episodeId.matches("\\d{4,9}")) return null;
        int id = Integer.parseInt(episodeId);
        Map<String, String> r = find(s, "series", "series_id", String.valueOf(id / 1000));
        int season = id % 1000 / 100;
        int episode = id % 100;
        if (r == null || season < 1 || season > Integer.parseInt(r.get("seasons"))) return null;
        return episode >= 1 && episode <= Integer.parseInt(r.get("episodes")) ? r : null;
    }

    private void seriesInfo(StubServer.Req req, String base) throws IOException {
        Map<String, String> r = find(s, "series", "series_id", req.param("series_id"));
        if (r == null) {
            req.json(404, map("error", "series_id not found"));
            return;
        }
        int id = Integer.parseInt(r.get("series_id"));
        int secs = Integer.parseInt(r.get("minutes")) * 60;
        List<Object> seasons = new ArrayList<>();
        Map<String, Object> episodes = new LinkedHashMap<>();
        for (int season = 1; season <= Integer.parseInt(r.get("seasons")); season++) {
            int count = Integer.parseInt(r.get("episodes"));
            seasons.add(map("air_date", (Integer.parseInt(r.get("year")) + season - 1) + "-01-01", "episode_count", count,
                    "id", id * 10 + season, "name", "Temporada " + season, "overview", "", "season_number", season,
                    "cover", base + "/images/season/" + id + "_" + season + ".png"));
            List<Object> list = new ArrayList<>();
            for (int e = 1; e <= count; e++) {
                int episodeId = id * 1000 + season * 100 + e;
                list.add(map("id", String.valueOf(episodeId), "episode_num", e,
                        "title", String.format("%s - S%02dE%02d", r.get("name"), season, e), "container_extension", r.get("ext"),
                        "info", map("movie_image", base + "/images/episode/" + episodeId + ".png",
                                "plot", "Episódio " + e + " da temporada " + season + " de " + r.get("name") + ".",
                                "duration_secs", secs, "duration", hms(secs), "rating", r.get("rating")),
                        "custom_sid", "", "added", String.valueOf(added(r)), "season", season, "direct_source", ""));
            }
            episodes.put(String.valueOf(season), list);
        }
        req.json(200, map("seasons", seasons, "info", seriesFields(base, r), "episodes", episodes));
    }

    private static String hms(int secs) {
        return String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    }

    // ---- EPG: each channel's programmes from epg.txt repeat from today's midnight for two days ----

    private List<Prog> schedule(String epgId) {
        List<Map<String, String>> programmes = new ArrayList<>();
        for (Map<String, String> p : s.table("epg")) if (p.get("epg_channel_id").equals(epgId)) programmes.add(p);
        List<Prog> out = new ArrayList<>();
        long day = LocalDate.now(s.zone()).atStartOfDay(s.zone()).toEpochSecond();
        long t = day;
        while (!programmes.isEmpty() && t < day + 2 * 86400L) {
            for (Map<String, String> p : programmes) {
                long stop = t + Long.parseLong(p.get("minutes")) * 60L;
                out.add(new Prog(out.size() + 1, t, stop, p.get("title"), p.get("description")));
                t = stop;
            }
        }
        return out;
    }

    private void epg(StubServer.Req req, boolean wholeTable) throws IOException {
        Map<String, String> channel = find(s, "live", "stream_id", req.param("stream_id"));
        List<Object> listings = new ArrayList<>();
        int limit = req.param("limit").matches("\\d+") ? Integer.parseInt(req.param("limit")) : 4;
        long now = now();
        boolean archive = channel != null && !"0".equals(channel.get("archive_days"));
        for (Prog p : channel == null ? List.<Prog>of() : schedule(channel.get("epg_channel_id"))) {
            if (!wholeTable && (p.stop <= now || listings.size() >= limit)) continue;
            Map<String, Object> l = map("id", String.valueOf(p.n), "epg_id", channel.get("stream_id"), "title", b64(p.title), "lang", "pt",
                    "start", text(s, p.start), "end", text(s, p.stop), "description", b64(p.desc),
                    "channel_id", channel.get("epg_channel_id"), "start_timestamp", String.valueOf(p.start), "stop_timestamp", String.valueOf(p.stop));
            if (wholeTable) {
                l.put("now_playing", p.start <= now && now < p.stop ? 1 : 0);
                l.put("has_archive", archive && p.stop <= now ? 1 : 0);
            }
            listings.add(l);
        }
        req.json(200, map("epg_listings", listings));
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void xmltv(StubServer.Req req) throws IOException {
        if (!active(login(req.param("username"), req.param("password")))) {
            req.send(401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"flix-stub\">\n");
        StringBuilder programmes = new StringBuilder();
        Set<String> done = new HashSet<>();
        for (Map<String, String> c : s.table("live")) {
            String id = c.get("epg_channel_id");
            if (id.isEmpty() || !done.add(id)) continue;
            x.append("<channel id=\"").append(xml(id)).append("\"><display-name>").append(xml(c.get("name")))
                    .append("</display-name><icon src=\"").append(req.base()).append("/images/live/").append(c.get("stream_id")).append(".png\"/></channel>\n");
            for (Prog p : schedule(id)) {
                programmes.append("<programme start=\"").append(XMLTV.format(Instant.ofEpochSecond(p.start).atZone(s.zone())))
                        .append("\" stop=\"").append(XMLTV.format(Instant.ofEpochSecond(p.stop).atZone(s.zone())))
                        .append("\" channel=\"").append(xml(id)).append("\"><title>").append(xml(p.title))
                        .append("</title><desc>").append(xml(p.desc)).append("</desc></programme>\n");
            }
        }
        req.send(200, "application/xml; charset=utf-8", x.append(programmes).append("</tv>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- get.php: the whole catalogue as an M3U playlist ----

    private void playlist(StubServer.Req req) throws IOException {
        String user = req.param("username");
        String pass = req.param("password");
        if (!active(login(user, pass))) {
            req.send(401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean plus = !"m3u".equals(req.param("type"));
        String liveExt = "m3u8".equals(req.param("output")) || "hls".equals(req.param("output")) ? "m3u8" : "ts";
        String base = req.base();
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (Map<String, String> c : s.table("live")) {
            entry(m3u, plus, c.get("epg_channel_id"), c.get("name"), base + "/images/live/" + c.get("stream_id") + ".png",
                    categoryName("live", c.get("category_id")), base + "/live/" + user + "/" + pass + "/" + c.get("stream_id") + "." + liveExt);
        }
        for (Map<String, String> m : s.table("movies")) {
            entry(m3u, plus, "", m.get("name"), base + "/images/movie/" + m.get("stream_id") + ".png",
                    categoryName("vod", m.get("category_id")), base + "/movie/" + user + "/" + pass + "/" + m.get("stream_id") + "." + m.get("ext"));
        }
        for (Map<String, String> r : s.table("series")) {
            int id = Integer.parseInt(r.get("series_id"));
            for (int season = 1; season <= Integer.parseInt(r.get("seasons")); season++) {
                for (int e = 1; e <= Integer.parseInt(r.get("episodes")); e++) {
                    entry(m3u, plus, "", String.format("%s S%02d E%02d", r.get("name"), season, e), base + "/images/series/" + id + ".png",
                            categoryName("series", r.get("category_id")),
                            base + "/series/" + user + "/" + pass + "/" + (id * 1000 + season * 100 + e) + "." + r.get("ext"));
                }
            }
        }
        req.send(200, "audio/x-mpegurl; charset=utf-8", m3u.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void entry(StringBuilder m3u, boolean plus, String epg, String name, String logo, String group, String url) {
        m3u.append("#EXTINF:-1");
        if (plus) {
            m3u.append(" tvg-id=\"").append(epg).append("\" tvg-name=\"").append(name).append("\" tvg-logo=\"").append(logo)
                    .append("\" group-title=\"").append(group).append('"');
        }
        m3u.append(',').append(name).append('\n').append(url).append('\n');
    }

    // ---- stream URLs: /<live|movie|series>/<user>/<pass>/<id>.<ext> ----

    private void stream(StubServer.Req req) throws IOException {
        String[] part = req.path().split("/");
        if (part.length != 5) {
            req.send(404, "text/plain", new byte[0]);
            return;
        }
        // Only the credentials and the line's status are checked before a stream is served;
        // max_connections is never counted here, so any number of streams can run at once, unlike
        // a real server, which refuses connections beyond a line's limit.
        if (!active(login(part[2], part[3]))) {
            req.send(403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int dot = part[4].lastIndexOf('.');
        String id = dot < 0 ? part[4] : part[4].substring(0, dot);
        String ext = dot < 0 ? "" : part[4].substring(dot + 1);
        Map<String, String> row = switch (part[1]) {
            case "live" -> find(s, "live", "stream_id", id);
            case "movie" -> find(s, "movies", "stream_id", id);
            default -> seriesOfEpisode(id);
        };
        boolean live = part[1].equals("live");
        if (row == null) {
            req.send(404, "text/plain", new byte[0]);
        } else if (!live && (ext.equals("mp4") || ext.equals("mkv"))) {
            // a movie or episode file in the container its extension names, as long as the title
            int seconds = Integer.parseInt(row.get("minutes")) * 60;
            if (ext.equals("mp4")) req.send(200, "video/mp4", VodFiles.mp4(seconds));
            else req.send(200, "video/x-matroska", VodFiles.mkv(seconds));
        } else if (ext.equals("m3u8")) {
            // live slides a two-second window along the clock; a movie or episode is a fixed list
            long first = live ? now() / 2 : 0;
            StringBuilder hls = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
            if (!live) hls.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (long seg = first; seg < first + 3; seg++) hls.append("#EXTINF:2.0,\n").append(id).append(".ts?seg=").append(seg).append('\n');
            if (!live) hls.append("#EXT-X-ENDLIST\n");
            req.send(200, "application/vnd.apple.mpegurl", hls.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            String seg = req.param("seg");
            req.send(200, "video/mp2t", segment(seg != null && seg.matches("\\d{1,15}") ? Long.parseLong(seg) : 0));
        }
    }

    /**
     * A tiny MPEG-TS segment: PAT, PMT (one AAC/ADTS stream, pid 0x100), one PES of ten silent ADTS
     * frames (44.1 kHz stereo, so the player learns the format and prepares) and null packets; no pictures.
     */
    private static byte[] segment(long seg) {
        byte[] ts = new byte[188 * 10];
        java.util.Arrays.fill(ts, (byte) 0xFF);
        int[] pat = {0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00};
        int[] pmt = {0x02, 0xB0, 0x12, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF0, 0x00, 0x0F, 0xE1, 0x00, 0xF0, 0x00};
        packet(ts, 0, 0x0000, pat);
        packet(ts, 188, 0x1000, pmt);
        audio(ts, 2 * 188, seg * 180_000L);
        for (int p = 3; p < 10; p++) {
            ts[p * 188] = 0x47;
            ts[p * 188 + 1] = 0x1F;
            ts[p * 188 + 2] = (byte) 0xFF;
            ts[p * 188 + 3] = 0x10;
        }
        return ts;
    }

    /** One TS packet on pid 0x100 holding a PES (stream 0xC0, PTS [pts]) of ten 17-byte ADTS frames. */
    private static void audio(byte[] ts, int at, long pts) {
        int[] head = {0x47, 0x41, 0x00, 0x10, 0x00, 0x00, 0x01, 0xC0, 0x00, 178, 0x80, 0x80, 0x05,
                (int) (0x21 | (pts >> 29 & 0x0E)), (int) (pts >> 22 & 0xFF), (int) (0x01 | (pts >> 14 & 0xFE)),
                (int) (pts >> 7 & 0xFF), (int) (0x01 | (pts << 1 & 0xFE))};
        for (int i = 0; i < head.length; i++) ts[at + i] = (byte) head[i];
        int[] adts = {0xFF, 0xF1, 0x50, 0x80, 17 >> 3, (17 & 7) << 5 | 0x1F, 0xFC};
        for (int f = 0; f < 10; f++) {
            int o = at + head.length + f * 17;
            java.util.Arrays.fill(ts, o, o + 17, (byte) 0);
            for (int i = 0; i < adts.length; i++) ts[o + i] = (byte) adts[i];
        }
    }

    private static void packet(byte[] ts, int at, int pid, int[] section) {
        ts[at] = 0x47;
        ts[at + 1] = (byte) (0x40 | pid >> 8);
        ts[at + 2] = (byte) pid;
        ts[at + 3] = 0x10;
        ts[at + 4] = 0x00;
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < section.length; i++) {
            ts[at + 5 + i] = (byte) section[i];
            crc ^= section[i] << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        for (int k = 0; k < 4; k++) ts[at + 5 + section.length + k] = (byte) (crc >>> 24 - 8 * k);
    }
}

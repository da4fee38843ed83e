// Stands in for TMDB (the API at api.themoviedb.org/3 and the image host image.tmdb.org/t/p) as the
// app reaches it through the panel's TMDB proxy (route=tmdb&url=<TMDB URL>, TmdbPanelUrl), and
// directly under /3/ and /t/p/ on this server; also the panel's top-10 list (route=top10,
// TMDBTrending). Titles come from movies.txt and series.txt: a movie's TMDB id is its stream_id, a
// show's its series_id; search, lists (trending, now_playing, popular, on_the_air, discover), details,
// images/logos and paging are computed from them. Only general_config.tmdb_api_key is accepted.
package stubs;

import static stubs.StubServer.map;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Serves TMDB-shaped answers built from the movie and series tables, which are re-read on every
 * request, so each title has at most one genre, one logo and one backdrop.
 */
final class TmdbRoutes {

    private static final int PER_PAGE = 20;
    private static final Map<String, Integer> MOVIE_GENRES = Map.of(
            "Ação", 28, "Comédia", 35, "Animação", 16, "Anime", 16, "Família", 10751, "Drama", 18, "Novela", 18);
    private static final Map<String, Integer> TV_GENRES = Map.of(
            "Ação", 10759, "Comédia", 35, "Animação", 16, "Anime", 16, "Família", 10751, "Drama", 18, "Novela", 10766);
    private static final Map<Integer, String> GENRE_NAMES = Map.of(
            28, "Ação", 35, "Comédia", 16, "Animação", 10751, "Família", 18, "Drama", 10759, "Ação e aventura",
            10766, "Novela");

    private final StubServer s;

    TmdbRoutes(StubServer s) {
        this.s = s;
        s.panelRoute("tmdb", req -> {
            URI target = URI.create(req.param("url"));
            Map<String, String> q = query(target.getRawQuery());
            if (target.getPath().startsWith("/t/p/")) image(req, target.getPath());
            else answer(req, target.getPath(), name -> q.getOrDefault(name, ""));
        });
        s.path("/3/", req -> answer(req, req.path(), req::query));
        s.path("/t/p/", req -> image(req, req.path()));
        s.panelRoute("top10", this::top10);
    }

    private void image(StubServer.Req req, String path) throws Exception {
        req.send(200, "image/png", StubServer.png(path, 96, false));
    }

    /** The panel's top-10 movies (enabled=1): best rated first, adult titles left out. */
    private void top10(StubServer.Req req) throws Exception {
        List<Map<String, Object>> results = new ArrayList<>();
        titles(false).stream().filter(t -> !t.adult).sorted(Comparator.comparingDouble((Title t) -> -t.rating)).limit(10)
                .forEach(t -> results.add(map("title", t.name, "logo", req.base() + "/images/movie/" + t.id + ".png", "url", "")));
        req.json(200, map("enabled", 1, "results", results));
    }

    private void answer(StubServer.Req req, String path, Function<String, String> q) throws Exception {
        String key = s.setting("general_config.tmdb_api_key", "");
        if (key.isEmpty() || !key.equals(q.apply("api_key"))) {
            req.json(401, map("success", false, "status_code", 7, "status_message", "Invalid API key: You must be granted a valid key."));
            return;
        }
        String[] p = path.replaceFirst("^/3/", "").split("/");
        boolean includeAdult = "true".equals(q.apply("include_adult"));
        if (p.length == 3 && (p[0].equals("trending")) || p.length == 2 && (p[0].equals("movie") || p[0].equals("tv")) && !p[1].matches("\\d+")
                || p.length == 2 && (p[0].equals("discover") || p[0].equals("search"))) {
            // The trending time window (day or week) is ignored, and trending/all gives movies
            // only, with no media_type field; TMDB's all list mixes movies and shows.
            boolean tv = p[0].equals("tv") || p[1].equals("tv");
            List<Title> list = new ArrayList<>();
            for (Title t : titles(tv)) if (!t.adult || includeAdult) list.add(t);
            if (p[0].equals("search")) {
                String query = norm(q.apply("query"));
                list.removeIf(t -> query.isEmpty() || !norm(t.name).contains(query));
            }
            String genres = q.apply("with_genres");
            if (!genres.isEmpty()) list.removeIf(t -> java.util.Arrays.stream(genres.split("[,|]")).noneMatch(g -> g.equals(String.valueOf(t.genre))));
            String sort = q.apply("sort_by");
            if (p[p.length - 1].equals("now_playing") || p[p.length - 1].equals("on_the_air")) list.sort(Comparator.comparingInt((Title t) -> t.addedDays));
            else if (sort.contains("date")) list.sort(Comparator.comparing((Title t) -> t.year).reversed());
            else if (!p[0].equals("search")) list.sort(Comparator.comparingDouble((Title t) -> -t.rating));
            page(req, list, q.apply("page"));
            return;
        }
        if (p.length >= 2 && (p[0].equals("movie") || p[0].equals("tv")) && p[1].matches("\\d+")) {
            Title t = find(p[0].equals("tv"), Integer.parseInt(p[1]));
            if (t != null && p.length == 3 && p[2].equals("images")) {
                req.json(200, images(t));
                return;
            }
            if (t != null && p.length == 2) {
                Map<String, Object> details = details(t);
                if (q.apply("append_to_response").contains("images")) details.put("images", images(t));
                req.json(200, details);
                return;
            }
        }
        req.json(404, map("success", false, "status_code", 34, "status_message", "The resource you requested could not be found."));
    }

    private void page(StubServer.Req req, List<Title> list, String pageParam) throws Exception {
        int page = Math.max(1, pageParam.matches("\\d+") ? Integer.parseInt(pageParam) : 1);
        List<Map<String, Object>> results = new ArrayList<>();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(list.size(), page * PER_PAGE); i++) results.add(row(list.get(i)));
        req.json(200, map("page", page, "results", results, "total_results", list.size(),
                "total_pages", Math.max(1, (list.size() + PER_PAGE - 1) / PER_PAGE)));
    }

    private Map<String, Object> row(Title t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.id);
        m.put(t.tv ? "name" : "title", t.name);
        // The date is always January 1 of the title's year, where TMDB gives the actual release or
        // first-air date.
        m.put(t.tv ? "first_air_date" : "release_date", t.year + "-01-01");
        m.put("overview", t.plot);
        m.put("poster_path", "/" + t.kind() + "_poster_" + t.id + ".png");
        m.put("backdrop_path", "/" + t.kind() + "_backdrop_" + t.id + ".png");
        m.put("vote_average", t.rating);
        // genre_ids holds at most one id, while a TMDB title can carry several.
        m.put("genre_ids", t.genre == 0 ? List.of() : List.of(t.genre));
        m.put("adult", t.adult);
        return m;
    }

    private Map<String, Object> details(Title t) {
        Map<String, Object> m = row(t);
        m.remove("genre_ids");
        m.put("genres", t.genre == 0 ? List.of() : List.of(map("id", t.genre, "name", GENRE_NAMES.getOrDefault(t.genre, ""))));
        return m;
    }

    /**
     * There is no posters list here, unlike TMDB's images response, and the single logo is always
     * tagged pt.
     */
    private Map<String, Object> images(Title t) {
        return map("id", t.id,
                "logos", List.of(map("file_path", "/" + t.kind() + "_logo_" + t.id + ".png", "iso_639_1", "pt")),
                "backdrops", List.of(map("file_path", "/" + t.kind() + "_backdrop_" + t.id + ".png", "iso_639_1", "")));
    }

    private record Title(boolean tv, int id, String name, String year, double rating, int genre, int addedDays,
                         String plot, boolean adult) {
        String kind() {
            return tv ? "tv" : "movie";
        }
    }

    private List<Title> titles(boolean tv) {
        List<Title> out = new ArrayList<>();
        for (Map<String, String> r : s.table(tv ? "series" : "movies")) {
            String genre = r.get("genre");
            Integer g = (tv ? TV_GENRES : MOVIE_GENRES).get(genre);
            out.add(new Title(tv, Integer.parseInt(r.get(tv ? "series_id" : "stream_id")), r.get("name"), r.get("year"),
                    Double.parseDouble(r.get("rating")), g == null ? 0 : g, Integer.parseInt(r.get("added_days")),
                    r.get("plot"), "Adulto".equals(genre)));
        }
        return out;
    }

    private Title find(boolean tv, int id) {
        for (Title t : titles(tv)) if (t.id == id) return t;
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String norm(String text) {
        return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT).trim();
    }
}

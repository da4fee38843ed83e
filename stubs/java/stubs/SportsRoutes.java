// Stands in for the sports API (FutApiRoutes) under {base}/sports, the sports_api_url that the
// panel's general_config gives: /jogos, /ao-vivo, /jogos-hoje, /jogos-amanha, /campeonatos,
// /campeonatos/{slug}[/hoje|/amanha], /classificacao/brasileirao, /classificacao/premier-league,
// /basquete, and crests and logos under /sports/img/. Only the token of config.properties
// (sports.token) is accepted, as the token query parameter or the Authorization / X-API-Token header.
// Data: sports_leagues.txt, sports_games.txt (dates from today), sports_standings.txt.
package stubs;

import static stubs.StubServer.map;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class SportsRoutes {

    private static final String PREFIX = "/sports";
    private final StubServer s;

    SportsRoutes(StubServer s) {
        this.s = s;
        s.path(PREFIX + "/", this::route);
    }

    private void route(StubServer.Req req) throws Exception {
        String path = req.path().substring(PREFIX.length()).replaceAll("/+$", "");
        if (path.startsWith("/img/")) {
            req.send(200, "image/png", StubServer.png(path, 64, false));
            return;
        }
        if (!authorized(req)) {
            req.json(401, map("error", "token inválido"));
            return;
        }
        LocalDate today = LocalDate.now(s.zone());
        String base = req.base() + PREFIX;
        switch (path) {
            case "/jogos" -> req.json(200, map(
                    "hoje", map("dia", today.toString(), "jogos", games(base, g -> g.day.equals(today))),
                    "amanha", map("dia", today.plusDays(1).toString(), "jogos", games(base, g -> g.day.equals(today.plusDays(1))))));
            case "/ao-vivo" -> req.json(200, map("ao_vivo", games(base, g -> "Ao vivo".equals(g.status()))));
            case "/jogos-hoje" -> req.json(200, map("dia", today.toString(), "jogos", games(base, g -> g.day.equals(today))));
            case "/jogos-amanha" -> req.json(200, map("dia", today.plusDays(1).toString(), "jogos", games(base, g -> g.day.equals(today.plusDays(1)))));
            case "/basquete" -> req.json(200, map("jogos", games(base, g -> g.row.get("liga").equals("nba") && !g.day.isBefore(today))));
            case "/campeonatos" -> req.json(200, map("campeonatos", leagues(base, today)));
            case "/classificacao/brasileirao" -> league(req, base, "brasileirao", null);
            case "/classificacao/premier-league" -> league(req, base, "premier-league", null);
            default -> {
                String[] part = path.split("/");
                if (part.length >= 3 && part[1].equals("campeonatos")) {
                    String slug = URLDecoder.decode(part[2], StandardCharsets.UTF_8);
                    String when = part.length > 3 ? part[3] : "";
                    LocalDate day = when.equals("hoje") ? today : when.equals("amanha") ? today.plusDays(1) : null;
                    if (part.length <= 4 && (when.isEmpty() || day != null)) {
                        league(req, base, slug, day);
                        return;
                    }
                }
                req.json(404, map("error", "rota desconhecida: " + path));
            }
        }
    }

    private boolean authorized(StubServer.Req req) {
        String token = s.setting("sports.token", "");
        String bearer = String.valueOf(req.header("Authorization")).replaceFirst("^Bearer\\s+", "");
        return !token.isEmpty() && (token.equals(req.query("token")) || token.equals(bearer) || token.equals(req.header("X-API-Token")));
    }

    /** One league: its name, standings (when it has any) and games, all days or only day. */
    private void league(StubServer.Req req, String base, String slug, LocalDate day) throws Exception {
        Map<String, String> league = leagueRow(slug);
        if (league == null) {
            req.json(404, map("error", "campeonato desconhecido: " + slug));
            return;
        }
        Map<String, Object> out = map("nome", league.get("nome"), "slug", slug, "classificacao", standings(base, slug));
        out.put("jogos", games(base, g -> g.row.get("liga").equals(slug) && (day == null || g.day.equals(day))));
        req.json(200, out);
    }

    private Map<String, String> leagueRow(String slug) {
        for (Map<String, String> l : s.table("sports_leagues")) if (l.get("slug").equals(slug)) return l;
        return null;
    }

    private List<Map<String, Object>> leagues(String base, LocalDate today) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> l : s.table("sports_leagues")) {
            int total = games(base, g -> g.row.get("liga").equals(l.get("slug")) && g.day.equals(today)).size();
            out.add(map("nome", l.get("nome"), "slug", l.get("slug"), "logo", base + "/img/liga-" + l.get("slug") + ".png", "total_jogos", total));
        }
        return out;
    }

    /** A game row with its start worked out from today and the clock. */
    private final class Game {
        final Map<String, String> row;
        final LocalDate day;
        final ZonedDateTime start;

        Game(Map<String, String> row) {
            this.row = row;
            ZonedDateTime now = ZonedDateTime.now(s.zone()).truncatedTo(ChronoUnit.MINUTES);
            day = now.toLocalDate().plusDays(Long.parseLong(row.get("day")));
            String hora = row.get("hora");
            if (hora.startsWith("+") || hora.startsWith("-")) {
                // Relative times stay inside their day, so a game due later today is never moved to tomorrow.
                ZonedDateTime at = now.plusMinutes(Long.parseLong(hora.replace("+", "")));
                ZonedDateTime first = day.atStartOfDay(s.zone());
                ZonedDateTime last = day.atTime(LocalTime.of(23, 59)).atZone(s.zone());
                start = at.isBefore(first) ? first : at.isAfter(last) ? last : at;
            } else {
                start = day.atTime(LocalTime.parse(hora)).atZone(s.zone());
            }
        }

        String status() {
            long minutes = ChronoUnit.MINUTES.between(start, ZonedDateTime.now(s.zone()));
            return minutes < 0 ? "Agendado" : minutes < 105 ? "Ao vivo" : "Encerrado";
        }

        Map<String, Object> json(String base) {
            Map<String, String> league = leagueRow(row.get("liga"));
            boolean started = !status().equals("Agendado");
            List<Map<String, Object>> channels = new ArrayList<>();
            for (String name : row.get("canais").split(",")) {
                if (!name.isBlank()) channels.add(map("nome", name.trim(), "img", base + "/img/canal-" + slugOf(name) + ".png"));
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("competicao", league == null ? row.get("liga") : league.get("nome"));
            out.put("liga_slug", row.get("liga"));
            out.put("data_jogo", day.toString());
            out.put("horario", start.toLocalTime().toString());
            out.put("status", status());
            out.put("time1", row.get("time1"));
            out.put("time2", row.get("time2"));
            out.put("placar_time1", started ? row.get("gols1") : "");
            out.put("placar_time2", started ? row.get("gols2") : "");
            out.put("img_time1_url", base + "/img/time-" + slugOf(row.get("time1")) + ".png");
            out.put("img_time2_url", base + "/img/time-" + slugOf(row.get("time2")) + ".png");
            out.put("img_competicao_url", base + "/img/liga-" + row.get("liga") + ".png");
            out.put("canais", channels);
            return out;
        }
    }

    private List<Map<String, Object>> games(String base, Predicate<Game> filter) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> row : s.table("sports_games")) {
            Game g = new Game(row);
            if (filter.test(g)) out.add(g.json(base));
        }
        return out;
    }

    /** Standings rows in the data's order (by team); position comes from points, wins, goal difference, goals. */
    private List<Map<String, Object>> standings(String base, String slug) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> r : s.table("sports_standings")) if (r.get("liga").equals(slug)) rows.add(r);
        List<Map<String, String>> ranked = new ArrayList<>(rows);
        ranked.sort(Comparator.<Map<String, String>>comparingInt(r -> -points(r))
                .thenComparingInt(r -> -n(r, "vitorias"))
                .thenComparingInt(r -> -(n(r, "gols_pro") - n(r, "gols_contra")))
                .thenComparingInt(r -> -n(r, "gols_pro")));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> r : rows) {
            out.add(map("posicao", ranked.indexOf(r) + 1, "time", r.get("time"), "pontos", points(r),
                    "jogos", n(r, "vitorias") + n(r, "empates") + n(r, "derrotas"), "vitorias", n(r, "vitorias"),
                    "empates", n(r, "empates"), "derrotas", n(r, "derrotas"), "saldo", n(r, "gols_pro") - n(r, "gols_contra"),
                    "escudo", base + "/img/time-" + slugOf(r.get("time")) + ".png"));
        }
        return out;
    }

    private static int n(Map<String, String> row, String key) {
        return Integer.parseInt(row.get(key));
    }

    private static int points(Map<String, String> row) {
        return 3 * n(row, "vitorias") + n(row, "empates");
    }

    private static String slugOf(String name) {
        return java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }
}

// Stands in for the app's panel (PANEL_BASE/api?route=...): devices by MAC (users: mac_lookup,
// device_pulse, register_pending_device, clear_mac_credentials), get_config, check_mac, the trial
// line (teste), the expiry notice (vencimento_config), general_config, app_theme and the panel
// images (qrcode, login_fundo, /wave/api/img/*). Data: devices.txt, accounts.txt, config.properties.
package stubs;

import static stubs.StubServer.map;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PanelRoutes {

    private static final String[] DEVICE_INFO = {"device_type", "device_name", "device_brand", "device_model", "android_version", "app_version", "android_id"};
    private final SecureRandom random = new SecureRandom();
    private final StubServer s;

    PanelRoutes(StubServer s) {
        this.s = s;
        s.panelRoute("users/mac_lookup", req -> req.json(200, lookup(req, device(mac(req)), mac(req))));
        s.panelRoute("users/device_pulse", this::pulse);
        s.panelRoute("users/register_pending_device", this::registerPending);
        s.panelRoute("users/clear_mac_credentials", this::clearCredentials);
        s.panelRoute("get_config", req -> req.json(200, map("dns", req.base(), "login_type", s.setting("panel.login_type", "MAC"),
                "mac_registered", device(mac(req)) != null)));
        s.panelRoute("check_mac", this::checkMac);
        s.panelRoute("teste", this::trial);
        s.panelRoute("device_check", req -> {
            Map<String, String> d = device(mac(req));
            if (d != null) remember(req, d);
            req.json(200, map("status", d == null ? "not_registered" : "ok", "mac", mac(req)));
        });
        s.panelRoute("vencimento_config", this::expiryNotice);
        s.panelRoute("general_config", req -> req.json(200, map("status", "ok", "data", s.section("general_config", req.base()))));
        s.panelRoute("app_theme", req -> req.json(200, s.section("app_theme", req.base())));
        s.panelRoute("qrcode", req -> req.send(200, "image/png", StubServer.png("qrcode|" + mac(req) + "|" + req.param("data"), 168, true)));
        s.panelRoute("login_fundo", req -> req.send(200, "image/png", StubServer.png("login_fundo", 128, false)));
        s.path("/wave/api/img/", this::image);
        s.path("/wave/", this::image);
    }

    static String normalizeMac(String raw) {
        String hex = raw.toUpperCase().replaceAll("[^0-9A-F]", "");
        return hex.length() == 12 ? hex.replaceAll("(..)(?!$)", "$1:") : raw.trim().toUpperCase();
    }

    private static String mac(StubServer.Req req) throws IOException {
        return normalizeMac(req.param("mac"));
    }

    private Map<String, String> device(String mac) {
        if (mac.isEmpty()) return null;
        for (Map<String, String> d : s.table("devices")) if (normalizeMac(d.get("mac")).equals(mac)) return d;
        return null;
    }

    private static String v(Map<String, String> row, String key) {
        String value = row.get(key);
        return value == null ? "" : value;
    }

    private Map<String, String> newDevice(String mac) {
        Map<String, String> d = Collections.synchronizedMap(new LinkedHashMap<>());
        for (String column : s.table("devices").get(0).keySet()) d.put(column, "");
        d.put("mac", mac);
        d.put("state", "pending");
        d.put("revendedor_id", s.setting("panel.revendedor_id", "1"));
        s.table("devices").add(d);
        return d;
    }

    /** Keeps what the app tells about the device (name, model, app version...). */
    private static void remember(StubServer.Req req, Map<String, String> d) throws IOException {
        for (String key : DEVICE_INFO) if (!req.param(key).isEmpty()) d.put(key, req.param(key));
        if (!req.param("nome_cliente").isEmpty()) d.put("nome_cliente", req.param("nome_cliente"));
        if (!req.param("whatsapp").isEmpty()) d.put("whatsapp", req.param("whatsapp"));
    }

    private Map<String, String> line(Map<String, String> d) {
        return d == null || v(d, "username").isEmpty() ? null : XtreamRoutes.account(s, d.get("username"));
    }

    private static boolean blocked(Map<String, String> d) {
        return d != null && "blocked".equals(d.get("state"));
    }

    private static String sessionToken(StubServer s, String mac, String user) {
        return StubServer.sha256("session|" + mac + "|" + user + "|" + s.startedAt).substring(0, 32);
    }

    /** The same signature the app keeps for its server list: sha256 of "len:dns|len:user|len:pass". */
    private static String credentialsSignature(String dns, String user, String pass) {
        String d = dns.toLowerCase().replaceAll("/+$", "");
        return StubServer.sha256(bytes(d) + ":" + d + "|" + bytes(user) + ":" + user + "|" + bytes(pass) + ":" + pass);
    }

    private static int bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8).length;
    }

    private String logoUrl(String base, Map<String, String> d) {
        return base + "/wave/api/img/logo_" + v(d, "revendedor_id") + ".png";
    }

    /** What the panel knows about a MAC, as mac_lookup and device_pulse answer it. */
    private Map<String, Object> lookup(StubServer.Req req, Map<String, String> d, String mac) {
        String base = req.base();
        if (d == null) {
            boolean trial = "true".equals(s.setting("panel.login_test_enabled", "false"));
            return map("login_test_button_enabled", trial, "login_test_enabled", trial, "status", "not_registered", "mac_registered", false, "mac_pending", false, "mac_has_credentials", false,
                    "reason", "mac_not_registered", "message", "Aparelho não cadastrado no painel.", "lookup_mac", mac);
        }
        Map<String, String> a = line(d);
        Map<String, Object> out = map("lookup_mac", mac, "nome_cliente", v(d, "nome_cliente"), "whatsapp", v(d, "whatsapp"),
                "revendedor_id", StubServer.typed(v(d, "revendedor_id")), "logo_url", logoUrl(base, d));
        // The login screen's free-trial button: offered while this device has not used its trial.
        boolean trial = "true".equals(s.setting("panel.login_test_enabled", "false")) && !"1".equals(v(d, "trial_used"));
        out.putAll(map("login_test_button_enabled", trial, "login_test_enabled", trial));
        if (blocked(d)) {
            out.putAll(block(base, d, mac, v(d, "block_reason"), v(d, "block_title"), v(d, "block_message")));
            out.putAll(map("status", "blocked", "mac_registered", true, "mac_pending", false, "mac_has_credentials", a != null));
            return out;
        }
        if (a == null) {
            out.putAll(map("status", "pending", "mac_registered", true, "mac_pending", true, "mac_has_credentials", false,
                    "message", "Aparelho aguardando ativação no painel."));
            return out;
        }
        String user = a.get("username");
        String pass = a.get("password");
        List<Map<String, Object>> servers = SettingsRoutes.servers(s, mac, base, user, pass);
        out.putAll(map("mac_registered", true, "mac_pending", false, "mac_has_credentials", true, "blocked", false,
                "dns", base, "dns_list", List.of(base), "username", user, "password", pass,
                "vencimento", XtreamRoutes.text(s, XtreamRoutes.expDate(s, a)), "server_count", servers.size(), "servers", servers,
                "credentials_signature", credentialsSignature(base, user, pass), "session_token", sessionToken(s, mac, user)));
        String status = XtreamRoutes.status(s, a);
        if (status.equals("Active")) {
            out.put("status", "active");
        } else if (status.equals("Expired")) {
            out.putAll(map("status", "expired", "block_reason", "expired", "message", "Sua conta está vencida. Renove para continuar assistindo."));
        } else {
            out.putAll(block(base, d, mac, "inactive", "Acesso suspenso", "A linha " + user + " está " + status + " no painel. Fale com o suporte."));
            out.put("status", "inactive");
        }
        return out;
    }

    private Map<String, Object> block(String base, Map<String, String> d, String mac, String reason, String title, String message) {
        return map("blocked", true, "block_reason", reason, "block_title", title, "block_message", message,
                "block_qrcode_url", base + "/wave/api/img/qrcode.png?mac=" + mac, "block_show_qrcode", true,
                "block_logo_url", logoUrl(base, d), "block_background", base + "/wave/api/img/fundo.png");
    }

    private void pulse(StubServer.Req req) throws IOException {
        String mac = mac(req);
        Map<String, String> d = device(mac);
        if (d != null) {
            remember(req, d);
            d.put("last_pulse", String.valueOf(XtreamRoutes.now()));
        }
        req.json(200, lookup(req, d, mac));
    }

    private void registerPending(StubServer.Req req) throws IOException {
        String mac = mac(req);
        if (mac.isEmpty()) {
            req.json(400, map("status", "error", "code", "MAC_REQUIRED", "message", "MAC ausente."));
            return;
        }
        String code;
        synchronized (s) {
            Map<String, String> d = device(mac);
            code = d == null ? "PENDING_CREATED" : blocked(d) ? "DEVICE_BLOCKED" : line(d) != null ? "OK" : "PENDING_UPDATED";
            if (d == null) d = newDevice(mac);
            remember(req, d);
        }
        if (code.equals("DEVICE_BLOCKED")) req.json(403, map("status", "error", "code", code, "message", "Aparelho bloqueado no painel.", "mac", mac));
        else req.json(200, map("status", "success", "code", code, "message", code.equals("OK") ? "Aparelho já ativo." : "Aparelho aguardando ativação.", "mac", mac));
    }

    /** Unlinks the device's line (it waits for a new activation); a block stays. */
    private void clearCredentials(StubServer.Req req) throws IOException {
        String mac = mac(req);
        if (mac.isEmpty()) {
            req.json(400, map("status", "error", "code", "MAC_REQUIRED", "message", "MAC ausente."));
            return;
        }
        synchronized (s) {
            Map<String, String> d = device(mac);
            String expected = req.param("expected_session_token");
            if (d != null && !expected.isEmpty() && line(d) != null && !expected.equals(sessionToken(s, mac, d.get("username")))) {
                req.json(409, map("status", "error", "code", "SESSION_MISMATCH", "message", "Sessão diferente da atual; credenciais mantidas."));
                return;
            }
            String code = d == null ? "PENDING_CREATED" : "CREDENTIALS_CLEARED";
            if (d == null) d = newDevice(mac);
            d.put("username", "");
            if (!blocked(d)) d.put("state", "pending");
            remember(req, d);
            req.json(200, map("status", "success", "code", code, "message", "Credenciais removidas; aguardando nova ativação.", "mac", mac));
        }
    }

    private void checkMac(StubServer.Req req) throws IOException {
        Map<String, String> d = device(mac(req));
        Map<String, String> a = blocked(d) ? null : line(d);
        boolean active = a != null && "Active".equals(XtreamRoutes.status(s, a));
        req.json(200, map("active", active, "dns", active ? req.base() : "", "username", active ? a.get("username") : "",
                "password", active ? a.get("password") : ""));
    }

    /** One trial line per device: a new Xtream account valid for trial.hours, linked to the MAC. */
    private void trial(StubServer.Req req) throws IOException {
        String mac = mac(req);
        if (mac.isEmpty()) {
            req.json(400, map("status", "error", "message", "mac_required"));
            return;
        }
        Map<String, String> account;
        synchronized (s) {
            Map<String, String> d = device(mac);
            if (blocked(d)) {
                req.json(403, map("status", "error", "message", "Aparelho bloqueado. Fale com o suporte."));
                return;
            }
            if (d != null && ("1".equals(v(d, "trial_used")) || !v(d, "username").isEmpty())) {
                req.json(409, map("status", "error", "message", "Este aparelho já usou o teste grátis ou já tem uma linha."));
                return;
            }
            String user;
            do {
                user = "teste" + (100000 + random.nextInt(900000));
            } while (XtreamRoutes.account(s, user) != null);
            account = Collections.synchronizedMap(new LinkedHashMap<>());
            for (String column : s.table("accounts").get(0).keySet()) account.put(column, "");
            account.putAll(Map.of("username", user, "password", Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8),
                    "status", "Active", "exp_date", String.valueOf(XtreamRoutes.now() + 3600L * Long.parseLong(s.setting("trial.hours", "4"))),
                    "max_connections", s.setting("trial.max_connections", "1"), "is_trial", "1", "created_days", "0"));
            s.table("accounts").add(account);
            if (d == null) d = newDevice(mac);
            d.putAll(Map.of("state", "active", "username", user, "trial_used", "1",
                    "nome_cliente", req.param("nome"), "whatsapp", req.param("whatsapp"), "device_type", req.param("device_type")));
        }
        req.json(200, map("status", "success", "message", "Teste liberado por " + s.setting("trial.hours", "4") + " horas.",
                "dados", map("username", account.get("username"), "senha", account.get("password"), "dns", req.base(),
                        "vencimento", XtreamRoutes.text(s, XtreamRoutes.expDate(s, account)), "provider", "xtream"),
                "dns_validated", true));
    }

    /** The expiry notice for the device's line: ok (with show_modal near the date), expired, or not_found. */
    private void expiryNotice(StubServer.Req req) throws IOException {
        Map<String, String> d = device(mac(req));
        Map<String, String> a = blocked(d) ? null : line(d);
        if (a == null) {
            req.json(200, map("status", "not_found", "message", "Aparelho sem linha ativa."));
            return;
        }
        String status = XtreamRoutes.status(s, a);
        long exp = XtreamRoutes.expDate(s, a);
        long left = exp - XtreamRoutes.now();
        long days = left <= 0 ? 0 : (left + 86399) / 86400;
        Map<String, Object> notice = s.section("notice", req.base());
        long before = ((Number) notice.getOrDefault("dias_antes", 5)).longValue();
        Map<String, Object> out = map("status", status.equals("Active") ? "ok" : status.equals("Expired") ? "expired" : "inactive",
                "ativo", status.equals("Active"), "expired", status.equals("Expired"),
                "vencimento", XtreamRoutes.text(s, exp),
                "vencimento_text", DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").format(Instant.ofEpochSecond(exp).atZone(s.zone())),
                "dias_restantes", days, "show_modal", status.equals("Active") && days <= before,
                "revendedor_id", StubServer.typed(v(d, "revendedor_id")), "logo_url", logoUrl(req.base(), d));
        out.putAll(notice);
        req.json(200, out);
    }

    /** Panel images: /wave/api/img/NAME.(png|jpg|webp) and /wave/FILE?app_image=1 give a small PNG. */
    private void image(StubServer.Req req) throws IOException {
        String path = req.path();
        boolean img = path.startsWith("/wave/api/img/") && path.matches(".*\\.(png|jpe?g|webp|gif)$");
        if (img || "1".equals(req.query("app_image"))) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            req.send(200, "image/png", StubServer.png(name + "|" + req.query("mac"), name.startsWith("qrcode") ? 168 : 96, name.startsWith("qrcode")));
        } else {
            req.json(404, map("error", "no panel image at " + path));
        }
    }
}

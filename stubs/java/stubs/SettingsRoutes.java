// Stands in for the panel routes of the settings screens: the device's profile (get_profile,
// update_profile with the photo upload and delete, the photo itself under /wave/profile/), the
// servers of an account (the "servers" list mac_lookup hands out, PanelRoutes asks here) and the
// panel's messages to a device (get_mac_message, ack_mac_message). The profile lives in the device's
// row of devices.txt plus an in-memory photo; data: servers.txt, messages.txt.
package stubs;

import static stubs.StubServer.map;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class SettingsRoutes {

    private final StubServer s;
    /** Profile photos by MAC; versions (profile_updated_at) by MAC. */
    private final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    private final Map<String, Long> versions = new ConcurrentHashMap<>();

    SettingsRoutes(StubServer s) {
        this.s = s;
        s.panelRoute("get_profile", req -> profile(req, device(req)));
        s.panelRoute("update_profile", this::update);
        s.panelRoute("get_mac_message", this::message);
        s.panelRoute("ack_mac_message", this::ack);
        s.path("/wave/profile/", this::photo);
    }

    private Map<String, String> device(StubServer.Req req) throws IOException {
        return XtreamRoutes.find(s, "devices", "mac", PanelRoutes.normalizeMac(req.param("mac")));
    }

    private static String key(String mac) {
        return mac.replace(":", "").toLowerCase();
    }

    private void profile(StubServer.Req req, Map<String, String> d) throws IOException {
        if (d == null) {
            req.json(404, map("status", "error", "msg", "Aparelho não encontrado no painel"));
            return;
        }
        String mac = d.get("mac");
        String image = photos.containsKey(mac) ? req.base() + "/wave/profile/" + key(mac) + ".jpg?v=" + versions.get(mac) : "";
        req.json(200, map("status", "ok", "data", map("mac", mac, "nome_cliente", d.get("nome_cliente"), "whatsapp", d.get("whatsapp"),
                "profile_image_url", image, "profile_updated_at", versions.getOrDefault(mac, 0L))));
    }

    /** Name and WhatsApp when sent (WhatsApp: 10 to 15 digits), the photo replaced or deleted. */
    private void update(StubServer.Req req) throws IOException {
        Map<String, String> d = device(req);
        if (d == null) {
            profile(req, null);
            return;
        }
        Map<String, String> form = req.form();
        String name = form.get("nome_cliente");
        String whatsapp = form.get("whatsapp");
        if (whatsapp != null && !whatsapp.matches("\\d{10,15}")) {
            req.json(422, map("status", "error", "msg", "WhatsApp inválido: use DDD e número"));
            return;
        }
        if (name != null && (name.isBlank() || name.length() > 60)) {
            req.json(422, map("status", "error", "msg", "Nome inválido"));
            return;
        }
        String mac = d.get("mac");
        byte[] image = req.file("profile_image");
        synchronized (d) {
            if (name != null) d.put("nome_cliente", name.trim());
            if (whatsapp != null) d.put("whatsapp", whatsapp);
            if ("1".equals(form.get("delete_profile_image"))) photos.remove(mac);
            if (image != null && image.length > 0) photos.put(mac, image);
            versions.put(mac, Math.max(System.currentTimeMillis(), versions.getOrDefault(mac, 0L) + 1));
        }
        profile(req, d);
    }

    private void photo(StubServer.Req req) throws IOException {
        String name = req.path().substring("/wave/profile/".length()).replaceFirst("\\.jpg$", "");
        for (Map.Entry<String, byte[]> e : photos.entrySet()) {
            if (key(e.getKey()).equals(name)) {
                req.send(200, "image/jpeg", e.getValue());
                return;
            }
        }
        req.json(404, map("error", "no profile photo for " + name));
    }

    /**
     * The servers of a device's account as mac_lookup lists them: its line on this server first
     * (primary), then the rows of servers.txt for that MAC ({base} is this server).
     */
    static List<Map<String, Object>> servers(StubServer s, String mac, String base, String user, String pass) {
        List<Map<String, Object>> out = new ArrayList<>();
        out.add(map("name", "Servidor principal", "dns", base, "username", user, "password", pass, "primary", true));
        for (Map<String, String> row : s.table("servers")) {
            if (PanelRoutes.normalizeMac(row.get("mac")).equals(mac)) {
                out.add(map("name", row.get("name"), "dns", row.get("dns").replace("{base}", base), "username", row.get("username"),
                        "password", row.get("password"), "primary", false));
            }
        }
        return out;
    }

    /** The first message for this MAC (or "*") not yet acknowledged; repeating ones always show. */
    private void message(StubServer.Req req) throws IOException {
        String mac = PanelRoutes.normalizeMac(req.param("mac"));
        for (Map<String, String> m : s.table("messages")) {
            boolean mine = m.get("mac").equals("*") || PanelRoutes.normalizeMac(m.get("mac")).equals(mac);
            boolean once = !"0".equals(m.get("shown_once"));
            String token = StubServer.sha256(m.get("message_id") + "|" + m.get("message")).substring(0, 16);
            if (!mine || mac.isEmpty() || (once && acked(m).contains(mac + "|" + token))) continue;
            req.json(200, map("show_message", true, "message_id", m.get("message_id"), "message_token", token, "title", m.get("title"),
                    "message", m.get("message"), "image_url", m.get("image").replace("{base}", req.base()), "shown_once", once,
                    "auto_close_seconds", Integer.parseInt(m.get("auto_close"))));
            return;
        }
        req.json(200, map("show_message", false));
    }

    /** Acknowledgements are kept in the message's row ("acked": MAC|token;...). */
    private static String acked(Map<String, String> m) {
        return m.getOrDefault("acked", "");
    }

    private void ack(StubServer.Req req) throws IOException {
        String mac = PanelRoutes.normalizeMac(req.param("mac"));
        Map<String, String> m = XtreamRoutes.find(s, "messages", "message_id", req.param("message_id"));
        if (mac.isEmpty() || m == null) {
            req.json(404, map("status", "error", "msg", "Mensagem não encontrada"));
            return;
        }
        synchronized (m) {
            m.put("acked", acked(m) + mac + "|" + req.param("message_token") + ";");
        }
        req.json(200, map("status", "ok"));
    }
}

// Stands in for the panel's app-update route (route=check_update, TvAppUpdateManager): the version
// offered to the caller's device_type from updates.txt, and the APK files it names, served from
// stubs/data at /wave/updates/<file>. Tests change the offer through server.table("updates").
package stubs;

import static stubs.StubServer.map;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

final class UpdateRoutes {

    private final StubServer s;

    UpdateRoutes(StubServer s) {
        this.s = s;
        s.panelRoute("check_update", this::checkUpdate);
        s.path("/wave/updates/", this::apk);
    }

    private void checkUpdate(StubServer.Req req) throws Exception {
        String type = req.param("device_type");
        Map<String, String> row = s.table("updates").stream()
                .filter(r -> r.get("device_type").equalsIgnoreCase(type)).findFirst().orElse(null);
        if (row == null) {
            req.json(404, map("status", "error", "message", "Nenhuma versão publicada para " + (type.isEmpty() ? "este aparelho" : type) + "."));
            return;
        }
        String apk = row.get("apk");
        req.json(200, map("status", "ok",
                "active", Boolean.parseBoolean(row.get("active")),
                "version_code", Long.parseLong(row.get("version_code")),
                "version_name", row.get("version_name"),
                "force", Boolean.parseBoolean(row.get("force")),
                "titulo", row.get("titulo"),
                "mensagem", row.get("mensagem"),
                "apk_url", apk.isEmpty() ? "" : req.base() + "/wave/updates/" + apk));
    }

    private void apk(StubServer.Req req) throws Exception {
        String name = req.path().substring("/wave/updates/".length());
        Path file = s.dataFile(name);
        if (!name.matches("[A-Za-z0-9._-]+\\.apk") || !Files.isRegularFile(file)) {
            req.json(404, map("error", "no update file " + name));
            return;
        }
        req.send(200, "application/vnd.android.package-archive", Files.readAllBytes(file));
    }
}

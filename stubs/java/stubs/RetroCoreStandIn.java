// Stands in for the native emulator core (not rebuilt): the Activity the app starts with
// TFA17.ACTION_RETRO_CORE. Tests register it for that action; it takes the core name and the
// ROM, system and save-state paths the launcher hands over, and opens the ROM as a core would.
package stubs;

import android.app.Activity;
import android.os.Bundle;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class RetroCoreStandIn extends Activity {

    public String core = "";
    public File rom;
    public File systemDir;
    public byte[] romBytes = new byte[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        core = String.valueOf(getIntent().getStringExtra("core"));
        rom = new File(String.valueOf(getIntent().getStringExtra("rom_path")));
        systemDir = new File(String.valueOf(getIntent().getStringExtra("system_dir")));
        try {
            romBytes = Files.readAllBytes(rom.toPath());
        } catch (IOException e) {
            throw new IllegalStateException("core could not open " + rom, e);
        }
    }
}

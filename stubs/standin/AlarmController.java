package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for a Jalraren controller's alarm-clock presets on its control port (the app's
 * controller link: hex lines, CR LF). 1BFF ii selects preset ii and is answered with its record,
 * 1BFF ii hh mm mask d0..d7 stores one (mask bit 7 set: the alarm is off) and is answered the same
 * way; a record line is 1BFF ii hh mm mask d0..d7.
 */
public final class AlarmController extends LineDevice {
    /** Preset number to its hh, mm, mask and eight data bytes. */
    public final Map<Integer, int[]> presets = new HashMap<>();

    public AlarmController() throws IOException {
        super("\n");
    }

    @Override
    protected void onCommand(String c, OutputStream out) throws IOException {
        if (!c.startsWith("1BFF") || c.length() < 6) return;
        int preset = Integer.parseInt(c.substring(4, 6), 16);
        if (c.length() == 6 + 11 * 2) {
            int[] record = new int[11];
            for (int i = 0; i < 11; i++) record[i] = Integer.parseInt(c.substring(6 + 2 * i, 8 + 2 * i), 16);
            presets.put(preset, record);
        }
        int[] record = presets.computeIfAbsent(preset, p -> new int[] {0, 0, 0x80, 0, 0, 0, 0, 0, 0, 0, 0});
        StringBuilder line = new StringBuilder(String.format("1BFF%02X", preset));
        for (int b : record) line.append(String.format("%02X", b));
        write(out, line.append("\r\n").toString());
    }
}

package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for a Jalraren controller's alarm-clock presets on its control port (the app's
 * controller link: the AX amplifier stand-in's hex lines, CR LF, with no amplifier announced and
 * only these commands answered). 1BFF ii selects preset ii and is answered with its record,
 * 1BFF ii hh mm mask d0..d7 stores one (mask bit 7 set: the alarm is off) and is answered the same
 * way; a record line is 1BFF ii hh mm mask d0..d7.
 */
public final class AlarmController extends AxAmplifier {
    /** Preset number to its hh, mm, mask and eight data bytes. */
    public final Map<Integer, int[]> presets = new HashMap<>();

    public AlarmController() throws IOException {
        super(null);
        units.clear();
    }

    @Override
    protected void handle(int[] b, OutputStream out) throws IOException {
        if (b[0] != 0x1B || b[1] != 0xFF) return;
        if (b.length == 3 + 11) presets.put(b[2], Arrays.copyOfRange(b, 3, 14));
        int[] record = presets.computeIfAbsent(b[2], p -> new int[] {0, 0, 0x80, 0, 0, 0, 0, 0, 0, 0, 0});
        StringBuilder line = new StringBuilder("1BFF").append(hex(b[2]));
        for (int v : record) line.append(hex(v));
        send(out, line.toString());
    }
}

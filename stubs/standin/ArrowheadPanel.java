package standin;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stands in for an Arrowhead alarm panel's serial port (Elite protocol, CR LF lines) for two areas:
 * STATUS reports each area as armed ("AA", "AB") or disarmed ("DA", "DB"), ARMAWAY [n] arms all
 * areas or area n, DISARM pin disarms them; each change is reported the same way.
 */
public final class ArrowheadPanel extends LineDevice {
    public final boolean[] armed = new boolean[2];

    public ArrowheadPanel() throws IOException {
        super("\n");
    }

    @Override
    protected void onCommand(String c, OutputStream out) throws IOException {
        if (c.startsWith("ARMAWAY")) {
            String area = c.substring(7).trim();
            for (int i = 0; i < armed.length; i++) {
                if (area.isEmpty() || Integer.parseInt(area) == i + 1) armed[i] = true;
            }
        } else if (c.startsWith("DISARM")) {
            armed[0] = armed[1] = false;
        } else if (!c.equals("STATUS")) {
            write(out, "ERR\r\n");
            return;
        }
        for (int i = 0; i < armed.length; i++) {
            write(out, (armed[i] ? "A" : "D") + (char) ('A' + i) + "\r\n");
        }
    }
}

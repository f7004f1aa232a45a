package standin;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stands in for a C-Bus PC interface on its TCP port, as far as the app's C-Bus applet can use one:
 * the app's own commands have lost their fixed strings, so this side only records the lines it gets
 * and reports the lighting network: a group switched on or off by a unit on the network goes out as
 * the monitored SAL line "05 <source> 38 00 79|01 <group> <checksum>" in hex, CR LF.
 */
public final class CBusInterface extends LineDevice {
    public static final int LIGHTING = 0x38;

    public CBusInterface() throws IOException {
        super("\r");
    }

    @Override
    protected void onCommand(String command, OutputStream out) {
    }

    /** A unit at address source switches the group on or off. */
    public void switchGroup(int source, int group, boolean on) throws IOException {
        int[] bytes = {0x05, source, LIGHTING, 0x00, on ? 0x79 : 0x01, group};
        StringBuilder line = new StringBuilder();
        int sum = 0;
        for (int b : bytes) {
            line.append(String.format("%02X", b));
            sum += b;
        }
        push(line.append(String.format("%02X", -sum & 0xFF)).append("\r\n").toString());
    }
}

package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for a Luxom lighting bus interface: ';'-terminated frames addressing an actuator by
 * "hi,lo" in hex. *P polls it, *S switches it on, *C off, *A latches it for the *Z value that
 * follows; each is answered with the actuator's state as "*A,0,hi,lo;*Z,0,vv;" (vv hex).
 */
public final class LuxomBus extends LineDevice {
    public final Map<String, Integer> levels = new HashMap<>();
    public String latched;

    public LuxomBus() throws IOException {
        super(";");
    }

    @Override
    protected void onCommand(String c, OutputStream out) throws IOException {
        String address = c.length() > 5 ? c.substring(5) : "";
        if (c.startsWith("*P,0,")) {
            report(out, address);
        } else if (c.startsWith("*S,0,")) {
            levels.put(address, 0xFF);
            report(out, address);
        } else if (c.startsWith("*C,0,")) {
            levels.put(address, 0);
            report(out, address);
        } else if (c.startsWith("*A,0,")) {
            latched = address;
        } else if (c.startsWith("*Z,0") && latched != null) {
            levels.put(latched, Integer.parseInt(c.substring(4).replace(",", ""), 16));
            report(out, latched);
            latched = null;
        }
    }

    void report(OutputStream out, String address) throws IOException {
        write(out, "*A,0," + address + ";*Z,0," + String.format("%02X", levels.getOrDefault(address, 0)) + ";");
    }
}

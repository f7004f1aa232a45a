package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for a BTicino/Legrand MyHome gateway speaking OpenWebNet: frames end in "##"; each
 * connection is greeted with the ACK *#*1##, and its first frame makes it a command session
 * (*99*0##) or an event session (*99*1##). On a command session, lighting commands *1*what*where##
 * set a light (0 off, 1 on, 2-10 dimmer levels) and status requests *#1*where## read it; both go
 * onto the bus, so every event session hears the light's state as *1*what*where##. Frames on an
 * event session are refused (*#*0##).
 */
public final class OpenWebNetGateway extends LineDevice {
    public final Map<String, Integer> lights = new HashMap<>();
    public final List<OutputStream> commandSessions = new CopyOnWriteArrayList<>();
    public final List<OutputStream> eventSessions = new CopyOnWriteArrayList<>();

    public OpenWebNetGateway() throws IOException {
        super("##");
    }

    @Override
    protected void onConnect(OutputStream out) throws IOException {
        write(out, "*#*1##");
    }

    @Override
    protected void onCommand(String c, OutputStream out) throws IOException {
        if (!commandSessions.contains(out) && !eventSessions.contains(out)) {
            if (c.equals("*99*0")) commandSessions.add(out);
            else if (c.equals("*99*1")) eventSessions.add(out);
            write(out, commandSessions.contains(out) || eventSessions.contains(out) ? "*#*1##" : "*#*0##");
            return;
        }
        if (eventSessions.contains(out) || c.equals("*99*0")) {
            write(out, eventSessions.contains(out) ? "*#*0##" : "*#*1##");
            return;
        }
        String[] f = c.substring(1).split("\\*");
        if (c.startsWith("*1*")) {
            lights.put(f[2], Integer.parseInt(f[1]));
            bus("*1*" + f[1] + "*" + f[2] + "##");
            write(out, "*#*1##");
        } else if (c.startsWith("*#1*")) {
            String state = "*1*" + lights.getOrDefault(f[1], 0) + "*" + f[1] + "##";
            write(out, state + "*#*1##");
            bus(state);
        } else {
            write(out, "*#*0##");
        }
    }

    void bus(String frame) throws IOException {
        for (OutputStream event : eventSessions) {
            write(event, frame);
        }
    }
}

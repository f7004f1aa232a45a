package standin;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stands in for an iPort dock/keypad on its TCP port: the app keeps it alive with empty CR LF lines;
 * the dock reports each key as it goes down or up as a JSON line
 * {"events":[{"label":"key N","state":"1|0"}]}.
 */
public final class IPortDock extends LineDevice {
    public IPortDock() throws IOException {
        super("\n");
    }

    @Override
    protected void onCommand(String command, OutputStream out) {
    }

    /** Keys that go down or up at once: a line each, in one write. */
    public void key(boolean down, int... keys) throws IOException {
        StringBuilder lines = new StringBuilder();
        for (int n : keys) lines.append("{\"events\":[{\"label\":\"key " + n + "\",\"state\":\"" + (down ? 1 : 0) + "\"}]}\r\n");
        push(lines.toString());
    }
}

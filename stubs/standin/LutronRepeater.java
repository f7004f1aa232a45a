package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for a Lutron main repeater's integration port (telnet, CR LF lines): it asks for the
 * login and password, then prompts "GNET> " and serves outputs: ?OUTPUT,id,1 reads a level,
 * #OUTPUT,id,1,level[,fade[,delay]] sets it; each is answered with ~OUTPUT,id,1,level.
 */
public final class LutronRepeater extends LineDevice {
    public final Map<Integer, Float> outputs = new HashMap<>();
    public final String user;
    public String password;
    int step;

    public LutronRepeater(String user) throws IOException {
        super("\n");
        this.user = user;
    }

    @Override
    protected void onConnect(OutputStream out) throws IOException {
        step = 0;
        write(out, "login: ");
    }

    @Override
    protected void onCommand(String c, OutputStream out) throws IOException {
        if (step == 0) {
            step = c.equals(user) ? 1 : 0;
            write(out, step == 1 ? "password: " : "login: ");
            return;
        }
        if (step == 1) {
            password = c;
            step = 2;
            write(out, "\r\nGNET> ");
            return;
        }
        String[] f = c.split(",");
        if (f.length >= 3 && f[0].endsWith("OUTPUT") && f[2].equals("1")) {
            int id = Integer.parseInt(f[1]);
            if (c.startsWith("#") && f.length > 3) outputs.put(id, Float.parseFloat(f[3]));
            write(out, String.format("~OUTPUT,%d,1,%.2f\r\nGNET> ", id, outputs.getOrDefault(id, 0f)));
        } else {
            write(out, "~ERROR,1\r\nGNET> ");
        }
    }
}

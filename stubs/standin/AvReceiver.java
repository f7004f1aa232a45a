package standin;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stands in for a Denon/Marantz AV receiver's main zone on its TCP control port: CR-terminated
 * commands (ZM power, MU mute, MV volume as the two hex digits the app writes, SI input, MS surround
 * mode), each query or change answered with the state line, ended by CR LF. The app's Yamaha applet
 * speaks the same command set and adds the "@SYS:MODELNAME=?" keep-alive, answered with the model.
 */
public final class AvReceiver extends LineDevice {
    public boolean power;
    public boolean mute;
    public int volume = 0x20;
    public String input = "CD";
    public String surround = "STEREO";
    public static final String lineEnd = "\r\n";

    public AvReceiver() throws IOException {
        super("\r");
    }

    @Override
    protected void onCommand(String c, OutputStream out) throws IOException {
        if (c.equals("@SYS:MODELNAME=?")) {
            write(out, "@SYS:MODELNAME=RX-V" + lineEnd);
            return;
        }
        if (c.startsWith("ZM")) {
            if (!c.equals("ZM?")) power = c.equals("ZMON");
            write(out, (power ? "ZMON" : "ZMOFF") + lineEnd);
        } else if (c.startsWith("MU")) {
            if (!c.equals("MU?")) mute = c.equals("MUON");
            write(out, (mute ? "MUON" : "MUOFF") + lineEnd);
        } else if (c.startsWith("MV")) {
            String v = c.substring(2);
            if (v.equals("UP")) volume++;
            else if (v.equals("DOWN")) volume--;
            else if (!v.equals("?")) volume = Integer.parseInt(v, 16);
            write(out, String.format("MV%02X", volume) + lineEnd);
        } else if (c.startsWith("SI")) {
            if (!c.equals("SI?")) input = c.substring(2);
            write(out, "SI" + input + lineEnd);
        } else if (c.startsWith("MS")) {
            if (!c.equals("MS?")) surround = c.substring(2);
            write(out, "MS" + surround + lineEnd);
        }
    }
}

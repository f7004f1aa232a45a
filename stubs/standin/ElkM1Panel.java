package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stands in for an ELK M1 panel's Ethernet interface: after the user and password lines, ASCII
 * messages "LLcc...00SS" CR LF, LL the hex length of what follows it, SS the two's-complement
 * checksum; a message with a bad checksum is ignored. zs and cs requests are answered with the
 * status of the zones and outputs it holds (ZS: a hex digit a zone, its physical state in bits 0-1,
 * 0 unconfigured, 1 open, 2 EOL, 3 short, its logical state in bits 2-3; CS); cn/cf/ct switch an
 * output on, off or over and report the change (CC).
 */
public final class ElkM1Panel extends LineDevice {
    public final char[] zones = new char[208];
    public final char[] outputs = new char[208];
    public String user, password;

    public ElkM1Panel() throws IOException {
        super("\n");
        Arrays.fill(zones, '0');
        Arrays.fill(outputs, '0');
    }

    @Override
    protected void onCommand(String c, OutputStream out) throws IOException {
        if (user == null) {
            user = c;
            return;
        }
        if (password == null) {
            password = c;
            return;
        }
        if (c.length() < 6 || (Integer.parseInt(c.substring(0, 2), 16) != c.length() - 2) || checksum(c.substring(0, c.length() - 2)) != Integer.parseInt(c.substring(c.length() - 2), 16)) {
            return;
        }
        String type = c.substring(2, 4);
        if (type.equals("zs")) {
            write(out, message("ZS" + new String(zones) + "00"));
        } else if (type.equals("cs")) {
            write(out, message("CS" + new String(outputs) + "00"));
        } else if (type.equals("cn") || type.equals("cf") || type.equals("ct")) {
            int output = Integer.parseInt(c.substring(4, 7));
            char state = type.equals("cn") ? '1' : type.equals("cf") ? '0' : outputs[output - 1] == '1' ? '0' : '1';
            outputs[output - 1] = state;
            write(out, message(String.format("CC%03d%c00", output, state)));
        }
    }

    static int checksum(String s) {
        int sum = 0;
        for (char ch : s.toCharArray()) sum += ch;
        return -sum & 0xFF;
    }

    static String message(String body) {
        String m = String.format("%02X", body.length() + 2) + body;
        return m + String.format("%02X", checksum(m)) + "\r\n";
    }
}

package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for a Vantage lighting controller's host-command port: CR LF lines. GETLOAD/LOAD read
 * and set a load's level, GETTASK/TASK read and press a task (PRESS and HOLD set it on, RELEASE
 * off), GETCOUNT gives the number of configuration changes; each is answered with its "R:" line,
 * and after STATUS LOAD / STATUS TASK every change is also reported as an "S:" line.
 */
public final class VantageController extends LineDevice {
    public final Map<Integer, Integer> loads = new HashMap<>();
    public final Map<Integer, Integer> tasks = new HashMap<>();
    public boolean loadStatus, taskStatus;
    public int count = 1;

    public VantageController() throws IOException {
        super("\n");
    }

    @Override
    protected void onCommand(String c, OutputStream out) throws IOException {
        String[] w = c.split(" ");
        switch (w[0]) {
            case "STATUS":
                if (w[1].equals("LOAD")) loadStatus = true;
                else taskStatus = true;
                write(out, "R:" + c + "\r\n");
                break;
            case "GETCOUNT":
                write(out, "R:GETCOUNT " + count + "\r\n");
                break;
            case "GETLOAD":
                write(out, "R:GETLOAD " + w[1] + " " + loads.getOrDefault(Integer.parseInt(w[1]), 0) + ".000\r\n");
                break;
            case "LOAD":
                loads.put(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                write(out, "R:" + c + "\r\n" + (loadStatus ? "S:LOAD " + w[1] + " " + w[2] + ".000\r\n" : ""));
                break;
            case "GETTASK":
                write(out, "R:GETTASK " + w[1] + " " + tasks.getOrDefault(Integer.parseInt(w[1]), 0) + "\r\n");
                break;
            case "TASK":
                int state = w[2].equals("RELEASE") ? 0 : 1;
                tasks.put(Integer.parseInt(w[1]), state);
                write(out, "R:" + c + "\r\n" + (taskStatus ? "S:TASK " + w[1] + " " + state + "\r\n" : ""));
                break;
            default:
                write(out, "R:ERROR " + c + "\r\n");
        }
    }
}

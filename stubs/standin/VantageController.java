package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for a Vantage lighting controller's host-command port: CR LF lines. GETLOAD/LOAD read
 * and set a load's level, GETTASK/TASK read and press a task (PRESS and HOLD set it on, RELEASE
 * off), GETCOUNT gives the number of configuration changes; each is answered with its "R:" line.
 * A connection that sent STATUS LOAD / STATUS TASK is told every change, made by any connection
 * or at a keypad ({@link #keypad}), as an "S:" line.
 */
public final class VantageController extends LineDevice {
    public final Map<Integer, Integer> loads = new HashMap<>();
    public final Map<Integer, Integer> tasks = new HashMap<>();
    /** The connections that asked for load and task reports. */
    public final List<OutputStream> loadStatus = new CopyOnWriteArrayList<>(), taskStatus = new CopyOnWriteArrayList<>();
    public int count = 1;

    public VantageController() throws IOException {
        super("\n");
    }

    /** A load set at a keypad. */
    public synchronized void keypad(int load, int level) throws IOException {
        loads.put(load, level);
        report(loadStatus, "S:LOAD " + load + " " + level + ".000\r\n");
    }

    private void report(List<OutputStream> to, String line) throws IOException {
        for (OutputStream out : to) {
            if (clients.contains(out)) write(out, line);
        }
    }

    @Override
    protected void onCommand(String c, OutputStream out) throws IOException {
        String[] w = c.split(" ");
        switch (w[0]) {
            case "STATUS":
                (w[1].equals("LOAD") ? loadStatus : taskStatus).add(out);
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
                write(out, "R:" + c + "\r\n");
                report(loadStatus, "S:LOAD " + w[1] + " " + w[2] + ".000\r\n");
                break;
            case "GETTASK":
                write(out, "R:GETTASK " + w[1] + " " + tasks.getOrDefault(Integer.parseInt(w[1]), 0) + "\r\n");
                break;
            case "TASK":
                int state = w[2].equals("RELEASE") ? 0 : 1;
                tasks.put(Integer.parseInt(w[1]), state);
                write(out, "R:" + c + "\r\n");
                report(taskStatus, "S:TASK " + w[1] + " " + state + "\r\n");
                break;
            default:
                write(out, "R:ERROR " + c + "\r\n");
        }
    }
}

/*
 * Layout-install steps selected by mode. Mode 0 searches the upload slots for a definitions file
 * naming a requested device, moves that slot's data into the given AppState, and signals a waiting
 * thread through a progress flag and the thread's monitor. Other modes show a slot picker dialog
 * whose choice is stored on the comms thread. If the activity is finishing, they instead report
 * false and wake that thread.
 */
package app.action;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import app.definitions.DefinitionsParser;
import app.device2.Device;

import com.jalraren.mobile.JalrarenHelper;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Iterator;
import java.util.List;

public final class LayoutTaskRunnable implements Runnable {
    /**
     * The Object arguments are cast per mode. Mode 0 takes a list of String arrays, a Thread used
     * as monitor, an int[] flag and the AppState to fill. Other modes take the comms thread, the
     * Activity, a String[][] of slot info and a boolean[] result.
     */
    public LayoutTaskRunnable(Object layouts, Object lock, Object results, Object state, int mode) {
        this.mode = mode;
        this.layouts = layouts;
        this.lock = lock;
        this.results = results;
        this.state = state;
    }

    @Override
    public final void run() {
        int i = 0;
        switch (this.mode) {
            case 0: {
                List list = (List) this.layouts;
                Thread thread = (Thread) this.lock;
                int[] progressFlag = (int[]) this.results;
                AppState currentState = (AppState) this.state;
                // An empty request list skips the search but still notifies and sets the flag to
                // 2.
                if (list.size() > 0) {
                    AppState candidate;
                    int slot;
                    synchronized (thread) {
                        progressFlag[0] = 1;
                        candidate = currentState;
                        slot = 0;
                    }
                    // Find the first slot whose definitions contain one of the requested devices
                    slots:
                    for (; slot < JalrarenHelper.uploadSlots; slot++) {
                        // The first pass loads into currentState itself, so a match in slot 0
                        // needs no copy. Each miss or missing file swaps in a fresh AppState for
                        // the next slot. Slot 2, for example, reads baseDir + "2/definitions.xml".
                        try {
                            DefinitionsParser.load(candidate, new FileReader(JalrarenHelper.baseDir + slot + "/definitions.xml"), false);
                            devices:
                            for (Device device : candidate.devices) {
                                // Looks for a request whose first element equals this device's
                                // guid; running out of requests moves on to the next device.
                                Iterator it = list.iterator();
                                do {
                                    if (!it.hasNext()) {
                                        continue devices;
                                    }
                                } while (!((String[]) it.next())[0].equals(device.guid));
                                // candidate keeps the matching slot's definitions when the
                                // labelled loop exits.
                                JalrarenHelper.layoutSubdir = slot + "/";
                                break slots;
                            }
                            candidate = new AppState();
                        } catch (FileNotFoundException e) {
                            candidate = new AppState();
                        }
                    }
                    // Copying fields keeps currentState's identity for whoever holds it. If slots
                    // were tried and none matched, candidate is the last empty AppState and
                    // overwrites currentState's fields. With zero slots the loop never runs and
                    // nothing is copied.
                    if (candidate != currentState) {
                        currentState.sessionHandle = candidate.sessionHandle;
                        currentState.layoutHostViews = candidate.layoutHostViews;
                        currentState.pages = candidate.pages;
                        currentState.hostViews = candidate.hostViews;
                        currentState.textReplies = candidate.textReplies;
                        currentState.devices = candidate.devices;
                        currentState.fontStyles = candidate.fontStyles;
                        currentState.commandQueues = candidate.commandQueues;
                    }
                }
                // Notify and flag 2 share one lock, so a waiter that tests the flag under that
                // lock either sees 2 or is woken.
                synchronized (thread) {
                    thread.notify();
                    progressFlag[0] = 2;
                }
                return;
            }
            default: {
                JalrarenHelper.CommsManager.CommsThread thread2 = (JalrarenHelper.CommsManager.CommsThread) this.layouts;
                Activity activity = (Activity) this.lock;
                String[][] slotInfo = (String[][]) this.results;
                boolean[] resultFlag = (boolean[]) this.state;
                int i3 = JalrarenHelper.CommsManager.CommsThread.DEFAULT_MODE;
                // No dialog is shown for a finishing activity: the result is false and the comms
                // thread is woken here.
                if (activity.isFinishing()) {
                    resultFlag[0] = false;
                    synchronized (thread2) {
                        thread2.notify();
                    }
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Installation slot");
                builder.setMessage("Select where to install the new layout");
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(android.R.string.ok, null);
                DismissWaker listener = new DismissWaker(thread2);
                builder.setOnDismissListener(listener);
                AlertDialog dialog = builder.create();
                FrameLayout.LayoutParams fillArrow = new FrameLayout.LayoutParams(-1, -2);
                FrameLayout container = new FrameLayout(dialog.getContext());
                container.setLayerType(2, null);
                dialog.setView(container);

                // Create and configure zone selector widget inside the container
                NumberPicker zoneSelector = new NumberPicker(dialog.getContext());
                zoneSelector.setLayerType(2, null);
                zoneSelector.setMinValue(1);
                // Picker value is slot index + 1, with one extra value for a new slot. With 3
                // slots, values run 1 to 4 and 4 means the new slot.
                zoneSelector.setMaxValue(JalrarenHelper.uploadSlots + 1);
                // Together these flags make FOCUS_BLOCK_DESCENDANTS, so the picker's child views
                // cannot take focus.
                zoneSelector.setDescendantFocusability(131072 | 262144);
                zoneSelector.setWrapSelectorWheel(false);

                // Build display values: zone names + "<empty>" for the last slot
                String[] zoneNames = new String[JalrarenHelper.uploadSlots + 1];
                // slotInfo needs at most uploadSlots + 1 rows. Column 1 of each row is the name
                // shown, and indexes without a row stay null.
                for (; i < slotInfo.length; i++, i = (byte) i) {
                    zoneNames[i] = slotInfo[i][1];
                }
                zoneNames[JalrarenHelper.uploadSlots] = "<empty>";
                zoneSelector.setDisplayedValues(zoneNames);

                // Preselect the "<empty>" slot
                thread2.index = JalrarenHelper.uploadSlots;
                // setValue does not fire the change listener, so closing the dialog untouched
                // leaves index at uploadSlots, the new slot.
                zoneSelector.setValue(thread2.index + 1);
                zoneSelector.setOnValueChangedListener(new PickerValueListener(thread2));

                container.addView(zoneSelector, fillArrow);
                dialog.show();
                return;
            }
        }
    }

    public final Object layouts;
    public final Object lock;
    public final int mode;
    public final Object results;
    public final Object state;
}

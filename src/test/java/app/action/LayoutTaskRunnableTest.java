/*
 * Tests the two ways LayoutTaskRunnable settles on an upload slot. The automatic way scans the
 * numbered slot directories under JalrarenHelper.baseDir for definitions that name a discovered
 * device guid, then loads that slot. The interactive way shows a NumberPicker dialog on the UI
 * thread and notifies a thread waiting on the CommsThread monitor once a slot is chosen. Both
 * tests go through static JalrarenHelper fields that the runnable reads and writes, so each test
 * sets the fields it relies on.
 */
package app.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.device2.Device;

import com.jalraren.mobile.JalrarenHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Which upload slot a layout is loaded from, and into which a new one goes. */
@RunWith(RobolectricTestRunner.class)
public class LayoutTaskRunnableTest {

    /**
     * Writes a minimal definitions.xml into directory baseDir + slot. Its HSIZE is 800 plus the
     * slot number, so the loaded hSize shows which slot was read (slot 2 gives 802). Its one
     * AXIUMDEVICE carries the given guid as text ahead of its ID.
     */
    private static void slot(int slot, String guid) throws Exception {
        File dir = new File(JalrarenHelper.baseDir + slot);
        dir.mkdirs();
        Files.writeString(new File(dir, "definitions.xml").toPath(), "<DEFINITIONS><HSIZE>" + (800 + slot)
                + "</HSIZE><AXIUMDEVICE>" + guid + "<ID>1</ID><NAME>Amp</NAME><DEVICE>2</DEVICE></AXIUMDEVICE></DEFINITIONS>");
    }

    // Auto layout: the first slot whose definitions name a device found on the network; a slot
    // without definitions and one naming other devices are passed over
    @Test
    public void theSlotNamingADiscoveredDeviceIsLoaded() throws Exception {
        // The trailing slash is needed because slot directories are built by appending the slot
        // number to this string.
        JalrarenHelper.baseDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/";
        // Starts at "0/" so the later assertion shows that the runnable replaced it with the
        // chosen slot.
        JalrarenHelper.layoutSubdir = "0/";
        // Three slots, but only slots 1 and 2 get definitions, so the scan also meets a slot
        // without a file.
        JalrarenHelper.uploadSlots = 3;
        slot(1, "amp-1");
        slot(2, "amp-2");
        // Each entry's first element is matched against the guid in a slot's definitions; only
        // amp-2 is present, so slot 1 (amp-1) must be passed over.
        List<String[]> discovered = new ArrayList<>();
        discovered.add(new String[]{"amp-2", "project"});
        AppState state = new AppState();
        int[] progress = new int[1];
        // The caller's own thread is passed, since run() is called directly here rather than on a
        // new thread.
        Thread thread = Thread.currentThread();
        new LayoutTaskRunnable(discovered, thread, progress, state, 0).run();

        // The subdirectory is the chosen slot number plus a slash.
        assertEquals("2/", JalrarenHelper.layoutSubdir);
        // 802 = 800 + 2, confirming that the definitions read were slot 2's.
        assertEquals(802, state.sessionHandle.hSize);
        Device device = state.devices.iterator().next();
        assertEquals("amp-2", device.guid);
        // Here the value written into progress equals the chosen slot.
        assertEquals(2, progress[0]);
    }

    // A layout sent to a slot of unknown name: the slots are offered by name with "<empty>" last
    // and chosen, the chosen picker value is the slot, and closing wakes the receiving thread
    @Test(timeout = 20000)
    public void theSlotForANewLayoutIsPicked() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        JalrarenHelper.uploadSlots = 2;
        // An empty input stream gives the comms thread nothing to read; only its index and monitor
        // are used.
        JalrarenHelper.CommsManager.CommsThread comms = new JalrarenHelper.CommsManager.CommsThread(activity, new ByteArrayInputStream(new byte[0]), "Cellar");
        // Starts at -1 so a receiver that is never woken fails the final assertion instead of
        // matching a slot.
        int[] woken = {-1};
        Thread receiver = new Thread(() -> {
            synchronized (comms) {
                try {
                    comms.wait();
                    woken[0] = comms.index;
                } catch (InterruptedException e) {}
            }
        });
        // The runnable may only be posted once the receiver is in wait(); a notify sent earlier
        // would be lost and the receiver would block until join gives up.
        receiver.start();
        while (receiver.getState() != Thread.State.WAITING) Thread.sleep(5);
        // The dialog lists the second element of each pair as the slot name.
        activity.runOnUiThread(new LayoutTaskRunnable(comms, activity, new String[][]{{"1.0", "Living room"}, {"1.0", "Kitchen"}}, new boolean[]{true}, 1));
        // Idling the main looper runs the posted runnable, which builds and shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = find((ViewGroup) dialog.getWindow().getDecorView());
        assertArrayEquals(new String[]{"Living room", "Kitchen", "<empty>"}, picker.getDisplayedValues());
        // Picker values are one higher than comms.index: value 3 (<empty>) goes with index 2, and
        // value 2 (Kitchen) yields index 1 below.
        assertEquals(3, picker.getValue());
        assertEquals(2, comms.index);
        picker.setValue(2);
        // The listener is called by hand because setting a NumberPicker's value from code does not
        // fire it.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 3, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The bounded join makes a missing notify fail the assertion rather than hang the test.
        receiver.join(10000);
        assertEquals(1, woken[0]);
    }

    /**
     * Depth-first search of a view tree that returns the first NumberPicker found, or null if
     * there is none.
     */
    private static NumberPicker find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof NumberPicker) return (NumberPicker) child;
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) return find((ViewGroup) child);
        }
        return null;
    }
}

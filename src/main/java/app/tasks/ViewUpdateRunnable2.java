/*
 * Applies one integer value to a target whose type depends on the action code: 0 expects a Sonos
 * applet, 1 an iPortDock and any other code a ColorPanelView, and a mismatched target throws
 * ClassCastException. Action 0 checks the value, action 1 uses it as an index into keyStates and
 * the rest pass it to setColor.
 */
package app.tasks;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.Applets.Impl.iPortDock;
import com.jalraren.mobile.ColourPicker.ColorPanelView;
import com.jalraren.mobile.ColourPicker.ColorPickerPreset;

public final class ViewUpdateRunnable2 implements java.lang.Runnable {
    public final int action;
    public final Object target;
    public final int value;

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                Sonos sonos = (Sonos) target;
                int value = this.value;
                byte[] marker = Sonos.axrMarker;
                // Only the value 32 starts playback; any other value leaves the applet untouched.
                if (value == 32) {
                    sonos.startPlayback();
                }
                return;
            }
            case 1: {
                iPortDock dock = (iPortDock) target;
                int slot = this.value;
                // The slot must be a valid index into keyStates, or this throws.
                JalrarenHelper.handleLink(dock.keyStates[slot].label, dock);
                return;
            }
            default: {
                ColorPanelView panel = (ColorPanelView) target;
                int color = this.value;
                int[] unused = ColorPickerPreset.presetColors;
                // The value goes to setColor unchanged, as the panel's colour.
                panel.setColor(color);
                return;
            }
        }
    }

    public ViewUpdateRunnable2(Object target, int value, int action) {
        this.action = action;
        this.target = target;
        this.value = value;
    }
}

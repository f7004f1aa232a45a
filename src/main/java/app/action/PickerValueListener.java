/*
 * Stores a NumberPicker's new value, shifted from 1-based to 0-based, in the index of a
 * CommsThread.
 */
package app.action;

import android.widget.NumberPicker;

import com.jalraren.mobile.JalrarenHelper;

public final class PickerValueListener implements NumberPicker.OnValueChangeListener
{
    public final JalrarenHelper.CommsManager.CommsThread target;

    public PickerValueListener(JalrarenHelper.CommsManager.CommsThread target)
    {
        this.target = target;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal)
    {
        // A value of 1 gives index 0; the byte cast keeps only the low 8 bits.
        target.index = ((byte) (newVal - 1));
    }
}

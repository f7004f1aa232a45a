/*
 * A DeviceNode page that opens a SerializableGridFragment over its items list.
 */
package app.wizard;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.gallery.SerializableGridFragment;
import model.DeviceNode;
import model.DeviceTreeBase;

/**
 * A page whose choices are shown in a grid.
 */
public class ItemWizardPage extends DeviceNode {
    public final ArrayList items = new ArrayList();

    public ItemWizardPage(DeviceTreeBase tree, String title) {
        super(tree, title);
    }

    public final int count() {
        return items.size();
    }

    /**
     * getItem reads the list by position; an index outside 0 to count() - 1 throws
     * IndexOutOfBoundsException.
     */
    public final Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public final Fragment createFragment() {
        return withKey(new SerializableGridFragment());
    }
}

/*
 * Abstract DeviceNode page that opens an ItemListFragment; subclasses supply the entries through
 * count and getItem.
 */
package app.wizard;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

import app.gallery.ItemListFragment;
import model.DeviceNode;
import model.DeviceTreeBase;

/**
 * A page whose items are shown in a single-choice list.
 */
public abstract class ListWizardPage extends DeviceNode {
    /**
     * Marker type for list entries, which must be Serializable.
     */
    public interface ListItem extends Serializable {
    }

    public ListWizardPage(DeviceTreeBase tree, String title) {
        super(tree, title);
    }

    public abstract int count();

    public abstract Object getItem(int index);

    @Override
    public final Fragment createFragment() {
        return withKey(new ItemListFragment());
    }
}

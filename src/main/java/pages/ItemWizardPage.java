package pages;

import model.DeviceGroup;
import model.DeviceTreeBase;

/**
 * The wizard's first page: the kind of source.
 */
public final class ItemWizardPage extends DeviceGroup {
    public ItemWizardPage(DeviceTreeBase tree) {
        super(tree, "Source type");
    }
}

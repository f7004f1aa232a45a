package model;

import androidx.fragment.app.Fragment;

import app.wizard.ListWizardPage;

/**
 * A set of codes for a device, offered as an item of its brand's code list.
 */
public class DeviceCode extends DeviceNode implements ListWizardPage.ListItem {
    public DeviceCode(DeviceTreeBase tree, String title) {
        super(tree, title);
    }

    // A code is chosen in its list, it is not a page of its own
    @Override
    public Fragment createFragment() {
        return null;
    }

    @Override
    public String toString() {
        return title;
    }
}

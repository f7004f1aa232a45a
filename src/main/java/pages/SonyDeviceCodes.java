/*
 * A list page whose items come from the codes list. count gives its size and getItem the entry at
 * an index, so the page is empty until codes are added.
 */
package pages;

import java.util.ArrayList;

import app.wizard.ListWizardPage;
import model.DeviceTreeBase;

/**
 * The list of Sony code sets to choose from.
 */
public final class SonyDeviceCodes extends ListWizardPage {
    public final ArrayList codes = new ArrayList();

    public SonyDeviceCodes(DeviceTreeBase tree) {
        super(tree, "Sony");
    }

    @Override
    public final int count() {
        return codes.size();
    }

    @Override
    public final Object getItem(int index) {
        return codes.get(index);
    }
}

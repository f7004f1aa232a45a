/*
 * A DeviceNode page that opens a SingleChoiceListFragment and holds its entries in a plain,
 * untyped ArrayList exposed as items.
 */
package app.wizard;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.gallery.SingleChoiceListFragment;
import model.DeviceNode;
import model.DeviceTreeBase;

/**
 * A page whose texts are shown in a single-choice list.
 */
public class TextWizardPage extends DeviceNode {
    public final ArrayList items = new ArrayList();

    public TextWizardPage(DeviceTreeBase tree, String title) {
        super(tree, title);
    }

    @Override
    public final Fragment createFragment() {
        return withKey(new SingleChoiceListFragment());
    }
}

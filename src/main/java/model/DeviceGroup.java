/*
 * A choice page whose choices may carry sub-pages. findById checks the group itself, then the
 * nodes of every branch, whatever is chosen. collectPages lists the group and then only the pages
 * of the branch named by the choice stored under "_".
 */
package model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import app.wizard.ItemWizardPage;

/**
 * A page of choices; a choice added with addBranch brings its pages into the wizard once chosen.
 */
public class DeviceGroup extends ItemWizardPage {
    /**
     * Maps a choice text to the pages it brings in; choices added with addChoice have no entry.
     */
    public final HashMap branches = new HashMap();

    public DeviceGroup(DeviceTreeBase tree, String title) {
        super(tree, title);
    }

    public final void addChoice(String choice) {
        items.add(choice);
    }

    public final void addBranch(String choice, DeviceNode[] nodes) {
        items.add(choice);
        branches.put(choice, nodes);
    }

    @Override
    public final DeviceNode findById(UUID guid) {
        if (id.equals(guid)) {
            return this;
        }
        for (Object nodes : branches.values()) {
            for (DeviceNode node : (DeviceNode[]) nodes) {
                final DeviceNode found = node.findById(guid);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public final void collectPages(ArrayList dest, int[] count) {
        super.collectPages(dest, count);
        // With no choice stored yet, or with a plain choice, the lookup finds nothing and only the
        // group itself is listed.
        final DeviceNode[] nodes = (DeviceNode[]) branches.get(bundle.getSerializable("_"));
        if (nodes != null) {
            for (DeviceNode node : nodes) {
                node.collectPages(dest, count);
            }
        }
    }
}

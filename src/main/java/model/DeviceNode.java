package model;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.UUID;

/**
 * One page of the wizard. Its choice is kept in bundle under "_"; its fragment finds it again by
 * the key given in the fragment's arguments.
 */
public abstract class DeviceNode {
    public final DeviceTreeBase tree;
    public final String title;
    public final UUID id;
    public final Bundle bundle = new Bundle();

    public DeviceNode(DeviceTreeBase tree, String title) {
        this.tree = tree;
        this.title = title;
        // Numbered in the order the tree is built, so a re-created wizard's pages have the keys
        // that its restored fragments hold.
        this.id = new UUID(0, tree.nodeCount++);
    }

    public abstract Fragment createFragment();

    public final Fragment withKey(Fragment fragment) {
        final Bundle args = new Bundle();
        args.putSerializable("key", id);
        fragment.setArguments(args);
        return fragment;
    }

    public DeviceNode findById(UUID guid) {
        return id.equals(guid) ? this : null;
    }

    public void collectPages(ArrayList dest, int[] count) {
        dest.add(this);
        count[0]++;
    }

    public final void notifyChanged() {
        for (Object listener : tree.listeners) {
            ((DeviceSelectionListener) listener).onNodeUpdated(this);
            ((DeviceSelectionListener) listener).refreshSteps();
        }
    }
}

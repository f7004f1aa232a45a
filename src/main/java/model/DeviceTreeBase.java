package model;

import java.util.ArrayList;

/**
 * The wizard's model: the tree of pages that buildDeviceTree makes and the listeners told of its
 * changes.
 */
public abstract class DeviceTreeBase {
    public final ArrayList listeners = new ArrayList();
    public final DeviceGroup root;
    /** Pages made so far; each takes the next number as its key. */
    public int nodeCount;

    public DeviceTreeBase() {
        root = buildDeviceTree();
    }

    public abstract DeviceGroup buildDeviceTree();

    public abstract DeviceNode getCurrentNode();
}

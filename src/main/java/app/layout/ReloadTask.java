package app.layout;

import app.device.NodeStyle;

public final class ReloadTask extends Container.ContainerVisitor {
    public final Container anchor;

    public ReloadTask(Container a) {
        super();
        this.anchor = a;
    }

    @Override
    public void run() {
        NodeStyle c = container.attributes;
        // Skips containers with no attributes or a groupId differing from the anchor's.
        // anchor.attributes must be non-null.
        if (c == null
                || c.groupId != anchor.attributes.groupId) return;
        container.applySelectMode(11, null);
    }

}

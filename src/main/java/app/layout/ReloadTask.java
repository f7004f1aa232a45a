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
        // Skips containers with no attributes or a cachedValue differing from the anchor's.
        // anchor.attributes must be non-null.
        if (c == null
                || c.cachedValue != anchor.attributes.cachedValue) return;
        container.applySelectMode(11, null);
    }

}

package app.layout;

import java.util.List;

public final class ActivatedCollector extends Container.ContainerVisitor {
    public final Container anchor;
    public final List sink;
    public ActivatedCollector(Container a, List dest) {
        super();
        this.anchor = a;
        this.sink = dest;
    }

    @Override
    public void run() {
        if (container.attributes == null
                || container.attributes.groupId != anchor.attributes.groupId
                || !container.isActivated()) return;
        // Collects activated containers sharing the anchor's groupId, clearing each one's tag
        // as it is added.
        sink.add(container);
        container.setTag(null);
    }
}

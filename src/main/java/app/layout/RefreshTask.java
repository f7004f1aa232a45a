package app.layout;

public final class RefreshTask extends Container.ContainerVisitor {
    public final Container anchor;
    public RefreshTask(Container a) {
        super();
        this.anchor = a;
    }

    @Override
    public void run() {
        // Only containers whose attributes share the anchor's groupId are refreshed.
        // anchor.attributes must be non-null.
        if (container.attributes == null
                || container.attributes.groupId != anchor.attributes.groupId) return;
        container.applySelectMode(11, null);
    }
}

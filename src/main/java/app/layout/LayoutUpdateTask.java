package app.layout;

public final class LayoutUpdateTask extends Container.ContainerVisitor {
    public final Container outer;

    public LayoutUpdateTask(Container container) {
        super();
        this.outer = container;
    }

    @Override // app.layout.Container.ContainerVisitor
    public void run() {
        // Only visited containers whose groupId equals the outer container's get select mode
        // 11. Containers without attributes are skipped.
        if (this.container.attributes != null && this.container.attributes.groupId == this.outer.attributes.groupId) {
            this.container.applySelectMode(11, null);
        }
    }
}

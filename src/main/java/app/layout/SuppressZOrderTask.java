package app.layout;

public final class SuppressZOrderTask extends Container.ContainerVisitor {
    public final Container.SelectState source;

    public SuppressZOrderTask(Container.SelectState selectState) {
        super();
        this.source = selectState;
    }

    @Override // app.layout.Container.ContainerVisitor
    public void run() {
        // Only containers whose groupId equals the select state's container id have z-order
        // distinction suppressed. RestoreZOrderTask undoes this.
        if (this.container.attributes != null && this.container.attributes.groupId == this.source.owner().containerId) {
            this.container.containerNode.suppressZOrderDistinction(true);
        }
    }
}

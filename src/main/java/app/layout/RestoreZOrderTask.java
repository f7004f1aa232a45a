package app.layout;

public final class RestoreZOrderTask extends Container.ContainerVisitor {
    public final Container.SelectState source;

    public RestoreZOrderTask(Container.SelectState selectState) {
        super();
        this.source = selectState;
    }

    @Override // app.layout.Container.ContainerVisitor
    public void run() {
        // The counterpart to SuppressZOrderTask. It matches the same groupId against the
        // container id and turns z-order distinction back on.
        if (this.container.attributes != null && this.container.attributes.groupId == this.source.owner().containerId) {
            this.container.containerNode.suppressZOrderDistinction(false);
        }
    }
}

/*
 * Adds to the sink the zone of each in-range, selected, visible container whose parent's groupId
 * equals the anchor's own groupId, not its parent's. Zones are added as boxed Integers, and
 * anchor.attributes must be non-null.
 */
package app.layout;

import app.logging.ZoneManager;
import java.util.List;

public final class SelectedIndexCollector extends Container.ContainerVisitor {
    public final Container anchor;
    public final List sink;

    public SelectedIndexCollector(Container a, List dest) {
        super();
        this.anchor = a;
        this.sink = dest;
    }

    @Override
    public void run() {
        Container c = container;
        if (c.zone >= 0
                && c.zone < ZoneManager.MAX_ZONES) {
            if (c.isSelected()
                    && c.getVisibility() == 0
                    && c.parentLayout != null
                    && c.parentLayout.attributes != null
                    && c.parentLayout.attributes.groupId == anchor.attributes.groupId) {
                sink.add(container.zone);
            }
        }
    }
}

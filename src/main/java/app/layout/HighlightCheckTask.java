/*
 * Paints a container with its current highlight colour when its parent shares the anchor's parent
 * group and its zone belongs to the expected zone group. The zone is range-checked before the
 * zones array is indexed. The anchor's parent and that parent's attributes must be non-null.
 */
package app.layout;

import app.logging.ZoneManager;

public final class HighlightCheckTask extends Container.ContainerVisitor {
    public final Container anchor;
    public final ZoneManager.ZoneGroup expected;

    public HighlightCheckTask(Container a, ZoneManager.ZoneGroup e) {
        super();
        this.anchor = a;
        this.expected = e;
    }

    @Override
    public void run() {
        if (container.parentLayout != null
                && container.parentLayout.attributes != null
                && container.parentLayout.attributes.groupId == anchor.parentLayout.attributes.groupId
                && container.zone >= 0
                && container.zone < ZoneManager.MAX_ZONES
                && expected == ZoneManager.getInstance().zones[container.zone].group) {
            container.setBackgroundColor(container.getCurrentHighlightColour());
        }

    }
}

/*
 * Paints each selected container with its current highlight colour when its zone is in range and
 * its parent shares the anchor parent's groupId; the anchor's parent attributes must be non-null.
 */
package app.layout;

import app.logging.ZoneManager;

public final class HighlightTask extends Container.ContainerVisitor {
    public final Container anchor;
    public HighlightTask(Container a) {
        super();
        this.anchor = a;
    }
    @Override
    public void run() {
        Container c = container;
        if (c.zone >= 0 && c.zone < ZoneManager.MAX_ZONES
                && c.isSelected()
                && c.parentLayout != null
                && c.parentLayout.attributes != null
                && c.parentLayout.attributes.groupId == anchor.parentLayout.attributes.groupId) {
            c.setBackgroundColor(c.getCurrentHighlightColour());
        }
    }
}

package app.layout;

import app.device.NodeStyle;
import com.facebook.yoga.YogaUnit;
import java.util.ArrayList;

/**
 * Caps overflow line items on the provided identifier instance.
 */
public final class MaxLineItemsTask extends Container.ContainerVisitor {
    public boolean initialPass = true;

    @Override
    public void run() {
        if (initialPass) {
            NodeStyle s = container.attributes;
            // Without child rules there is nothing to apply, and the container is not children.
            if (s == null || s.children == null) return;
            children.add(container);
            applyMaxLineItems();
        } else applyMaxLineItems();
    }

    @Override
    public void runForEach() {
        // children marks the first pass. While it is null, the next run starts fresh with result 0
        // and a one-slot list.
        initialPass = children == null;
        if (initialPass) {
            result = 0;
            children = new ArrayList<>(1);
        } else {
            super.runForEach();
        }
    }

    public void applyMaxLineItems() {
        NodeStyle.Spacing s = null;
        Container g = container;
        // The first rule whose start fits the width or whose end fits the height wins. Failing
        // that, the last rule with both bounds undefined is used.
        for (NodeStyle.Spacing c : (ArrayList<NodeStyle.Spacing>) g.attributes.children) {
            if (Container.fitsWidth(c.start, g.containerNode) || Container.fitsHeight(c.end, g.containerNode)) {
                s = c;
                break;
            } else if (c.start.unit == YogaUnit.UNDEFINED
                    && c.end.unit == YogaUnit.UNDEFINED) {
                s = c;
            }
        }
        // result counts real changes only; setting an equal value is skipped.
        if (s != null && g.containerNode.getMaxLineItems() != s.unit) {
            g.containerNode.setMaxLineItems(s.unit);
            result++;
        }
    }
}

/*
 * Scans a container's children using the visitor's result as a request mask: bit 0x10 asks about
 * children flagged 0x10, and bit 0x08000000 asks about flagged children that are not shown. It
 * then sets the container's 0x20000000 visibility from whether such a hidden child exists. It sets
 * each 0x10-flagged child's 0x10 visibility from whether any child is shown.
 */
package app.layout;

import android.view.View;
import app.compat.insets.ViewUtils;
import app.device.NodeStyle;
import java.util.ArrayList;

public final class FlagsUpdateTask extends Container.ContainerVisitor {
    @Override
    public void run() {
        // The loop stops early once each question result asks is answered. These are: a 0x10-flagged
        // child, a visible child, and, with bit 0x08000000, a flagged hidden child.
        int matched = 0;
        boolean anyVisible = false;
        boolean anyNotVisible = false;
        for (LayoutItem c : (ArrayList<LayoutItem>) container.children) {
            NodeStyle a = c.getAttributes();
            if (a == null) continue;
            if ((result & 0x10) != 0
                    && ((a.visibilityFlags & 0x10) != 0)) {
                matched++;
                if (anyVisible && (anyNotVisible || (result & 0x08000000) == 0)) break;
            }
            // A child counts as shown only when its view is VISIBLE and is also displayed;
            // children without attributes were already skipped before this test.
            boolean visNow = c.getView().getVisibility() == View.VISIBLE
                    && ViewUtils.isDisplayed(c.getView());
            if (!visNow) {
                if ((result & 0x08000000) != 0
                        && ((a.visibilityFlags & 0x08000000) != 0)) {
                    anyNotVisible = true;
                    if ((matched > 0 && anyVisible) || (result & 0x10) == 0) break;
                }
            }
            if (anyVisible || !visNow) continue;
            anyVisible = true;
            if (matched > 0 && (anyNotVisible || (result & 0x08000000) == 0)) break;
        }
        if ((result & 0x08000000) != 0)
            Container.updateVisibility(container, 0x20000000, anyNotVisible, true);
        if (matched > 0) {
            // This second pass covers every child, because the scan above may stop before reaching
            // all flagged ones.
            for (LayoutItem c : (ArrayList<LayoutItem>) container.children) {
                NodeStyle a = c.getAttributes();
                if (a == null || (a.visibilityFlags & 0x10) == 0) continue;
                Container.updateVisibility(c, 0x10, anyVisible, true);
            }
        }
    }
}

/*
 * Page holding one root Container, built in the constructor and sized to 100% width and height of
 * its Yoga node, together with selection state, a parent page, a host LayoutInfo and assorted text
 * fields. Layout, visiting and selection all delegate to that root container: calculateLayout2
 * lays it out unbounded, visit and visitItems run the visitor's own step before any walk, and
 * selectIndex forwards the selected index.
 */
package app.layout;

import android.content.Context;

import app.action.LayoutInfo;
import app.layout2.ScaledBitmapDrawable;

import java.util.HashSet;
import java.util.Set;

public class Page2 {
    public int stage;
    public int selectedIndex;
    public Container detach;
    public boolean updatesEnabled;
    public Page2 parentPage;
    public LayoutInfo host;

    public HashSet items = new HashSet();
    public int pageIndex;
    public String label;

    public String key;
    public String reference;

    public ScaledBitmapDrawable styleSheet;
    public Set<Integer> pendingIds = new HashSet<>();
    public String unit;
    public String text;
    public String value;
    public String query;
    public int zOrder;
    public String prefix;

    public String suffix;
    public String origin;
    public String attach;

    public Page2(Context context, LayoutInfo host) {
        // The page starts at stage 1 with no selection (-1) and updates enabled.
        this.stage = 1;
        this.selectedIndex = -1;
        this.updatesEnabled = true;
        this.detach = new Container(context, this);
        this.host = host;
        this.detach.getNode().setWidthPercent(100.0f);
        this.detach.getNode().setHeightPercent(100.0f);
    }

    public final Page2 getRootPage() {
        return this.detach.getRootPage();
    }

    public final void calculateLayout2() {
        // 1E21 marks an unbounded width and height for the layout pass
        this.detach.getNode().calculateLayout(1.0E21f, 1.0E21f);
    }

    /**
     * The visitor always runs first; the container is walked only if the visitor's result is still
     * 0 afterwards.
     */
    public final void visit(Container.ContainerVisitor visitor) {
        visitor.runForEach();
        if (visitor.result == 0) {
            this.detach.visitContainers(visitor);
        }
    }

    /**
     * Same order as visit, but walks the children instead of the scaled items.
     */
    public final void visitItems(Container.ContainerVisitor visitor) {
        visitor.runForEach();
        if (visitor.result == 0) {
            this.detach.visitAllItems(visitor);
        }
    }

    /**
     * With updates enabled the index is stored and pushed to the root; otherwise the stored index
     * is kept and reapplied only if it equals index, so stored 2 with index 2 reselects 2 while
     * index 5 is ignored.
     */
    public void selectIndex(int index) {
        if (this.updatesEnabled) {
            this.selectedIndex = index;
            this.detach.selectAt(index);
            return;
        }
        int i = this.selectedIndex;
        if (i == index) {
            this.detach.selectAt(i);
        }
    }
}

/*
 * Comparator ordering layout items by ascending YogaNode z-order through subtraction;
 * LayoutUtils.sortByZOrder uses its shared INSTANCE.
 */
package app.layout;

import java.util.Comparator;

public final class ZOrderComparator implements Comparator {
    public static final ZOrderComparator INSTANCE = new ZOrderComparator();

    @Override
    public final int compare(Object obj, Object obj2) {
        LayoutItem layoutItem = (LayoutItem) obj;
        int zero = LayoutUtils.ZERO;
        return layoutItem.getNode().getZOrder() - ((LayoutItem) obj2).getNode().getZOrder();
    }
}

/*
 * Orders NodeStyle.Spacing values for sorting by their start YogaValue, then by their end
 * YogaValue. Each pair of values is compared first by unit, using YogaUnit.intValue, and by
 * numeric value only when the units match.
 */
package app.definitions;

import com.facebook.yoga.YogaUnit;
import com.facebook.yoga.YogaValue;

import java.util.Comparator;

import app.device.NodeStyle;

public final class StyleValueComparator implements Comparator {
    public static final StyleValueComparator INSTANCE = new StyleValueComparator();

    /**
     * Both arguments must be NodeStyle.Spacing, or the casts throw ClassCastException. For
     * example, starts of 4 and 8 in the same unit give -1 whatever the ends are; with equal
     * starts, ends in different units are ordered by unit alone.
     */
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        int startOrder;
        int endOrder;
        NodeStyle.Spacing left = (NodeStyle.Spacing) first;
        NodeStyle.Spacing right = (NodeStyle.Spacing) second;
        int[] enabledStates = LayoutParser.STATE_ENABLED_SET;
        YogaValue leftStart = left.start;
        YogaUnit leftStartUnit = leftStart.unit;
        YogaValue rightStart = right.start;
        YogaUnit rightStartUnit = rightStart.unit;
        if (leftStartUnit != rightStartUnit) {
            startOrder = leftStartUnit.intValue() < right.start.unit.intValue() ? -1 : left.start.unit.intValue() > right.start.unit.intValue() ? 1 : 0;
        } else {
            float leftValue = leftStart.value;
            float rightValue = rightStart.value;
            // Comparing with < and > treats NaN as equal to any value, giving 0.
            startOrder = leftValue < rightValue ? -1 : leftValue > rightValue ? 1 : 0;
        }
        YogaValue leftEnd = left.end;
        YogaUnit leftEndUnit = leftEnd.unit;
        YogaValue rightEnd = right.end;
        if (leftEndUnit != rightEnd.unit) {
            endOrder = leftEndUnit.intValue() < right.end.unit.intValue() ? -1 : left.end.unit.intValue() > right.end.unit.intValue() ? 1 : 0;
        } else {
            float leftValue = leftEnd.value;
            float rightValue = rightEnd.value;
            endOrder = leftValue < rightValue ? -1 : leftValue > rightValue ? 1 : 0;
        }
        // Ordered by start first; the end decides only when the starts are equal.
        return startOrder != 0 ? startOrder : endOrder;
    }
}

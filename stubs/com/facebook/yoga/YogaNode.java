// Stand-in for Facebook's Yoga (whose native part runs only on Android): a layout node with its style and a simple flexbox layout.
package com.facebook.yoga;

import java.util.ArrayList;

/**
 * Lays out a tree of nodes in plain Java, in place of Yoga's native engine. Setters write a
 * per-node Style. calculateLayout resolves margins and padding, then calls layout recursively:
 * children are sized, broken into lines, grown or shrunk, aligned, and placed. Absolute children
 * are placed last, and results are rounded by the default config's scale.
 */
public class YogaNode {
    private static final YogaValue AUTO = new YogaValue(Float.NaN, YogaUnit.AUTO);

    private static final class Style implements Cloneable {
        YogaFlexDirection flexDirection = YogaFlexDirection.COLUMN;
        YogaJustify justifyContent = YogaJustify.FLEX_START;
        YogaAlign alignItems = YogaAlign.STRETCH;
        YogaAlign alignSelf = YogaAlign.AUTO;
        YogaAlign alignContent = YogaAlign.FLEX_START;
        YogaWrap wrap = YogaWrap.NO_WRAP;
        YogaPositionType positionType = YogaPositionType.RELATIVE;
        YogaOverflow overflow = YogaOverflow.VISIBLE;
        YogaDisplay display = YogaDisplay.FLEX;
        float flexGrow;
        float flexShrink;
        float aspectRatio = Float.NaN;
        int maxLineItems;
        YogaValue width = AUTO, height = AUTO;
        YogaValue minWidth = YogaValue.UNDEFINED, minHeight = YogaValue.UNDEFINED;
        YogaValue maxWidth = YogaValue.UNDEFINED, maxHeight = YogaValue.UNDEFINED;
        YogaValue[] position = edges(), margin = edges(), padding = edges();

        static YogaValue[] edges() {
            return new YogaValue[] {YogaValue.UNDEFINED, YogaValue.UNDEFINED, YogaValue.UNDEFINED, YogaValue.UNDEFINED};
        }

        Style copy() {
            try {
                Style s = (Style) clone();
                s.position = position.clone();
                s.margin = margin.clone();
                s.padding = padding.clone();
                return s;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Style style = new Style();
    private YogaNode owner;
    private ArrayList<YogaNode> children = new ArrayList<>();
    private Object data;
    private YogaMeasureFunction measureFunction;
    private int zOrder;
    private boolean zOrderSuppressed;

    private float layoutX, layoutY, layoutWidth, layoutHeight;
    private final float[] layoutMargin = new float[4];
    private final float[] layoutPadding = new float[4];
    private boolean hadOverflow;

    // tree

    public void addChildAt(YogaNode child, int index) {
        // Yoga also refuses to add a child to a node that has a measure function; this stub has no
        // such check, and layout ignores the measure function as soon as the node has children.
        if (child.owner != null) {
            throw new IllegalStateException("Child already has a parent, it must be removed first.");
        }
        children.add(index, child);
        child.owner = this;
    }

    public YogaNode removeChildAt(int index) {
        YogaNode child = children.remove(index);
        child.owner = null;
        return child;
    }

    public YogaNode getChildAt(int index) {
        return children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    public int indexOf(YogaNode child) {
        return children.indexOf(child);
    }

    public YogaNode getOwner() {
        return owner;
    }

    public void clearChildren() {
        for (YogaNode child : children) {
            child.owner = null;
        }
        children.clear();
    }

    public void reset() {
        // Yoga refuses to reset a node that still has children attached; this stub detaches them
        // instead.
        clearChildren();
        style = new Style();
        data = null;
        measureFunction = null;
        zOrder = 0;
        zOrderSuppressed = false;
        layoutX = layoutY = layoutWidth = layoutHeight = 0;
        hadOverflow = false;
    }

    public void copyStyle(YogaNode other) {
        style = other.style.copy();
    }

    // A copy of this node with its style and data, without children and without an owner.
    public YogaNode cloneWithNewChildren() {
        YogaNode copy = new YogaNode();
        copy.style = style.copy();
        copy.data = data;
        copy.measureFunction = measureFunction;
        copy.zOrder = zOrder;
        return copy;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void setMeasureFunction(YogaMeasureFunction measureFunction) {
        // Unlike Yoga, which rejects a measure function on a node with children, this stub stores
        // it regardless.
        this.measureFunction = measureFunction;
    }

    // The place among siblings in the flow; with distinction suppressed all children count as equal.
    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public int getZOrder() {
        return owner != null && owner.zOrderSuppressed ? 0 : zOrder;
    }

    public void suppressZOrderDistinction(boolean suppress) {
        zOrderSuppressed = suppress;
    }

    // At most this many items on one flex line (0: no limit).
    public void setMaxLineItems(int maxLineItems) {
        style.maxLineItems = maxLineItems;
    }

    public int getMaxLineItems() {
        return style.maxLineItems;
    }

    // style

    private static YogaValue point(float value) {
        return Float.isNaN(value) || value >= 1e20f ? YogaValue.UNDEFINED : new YogaValue(value, YogaUnit.POINT);
    }

    private static YogaValue percent(float value) {
        return Float.isNaN(value) || value >= 1e20f ? YogaValue.UNDEFINED : new YogaValue(value, YogaUnit.PERCENT);
    }

    private static YogaValue size(YogaValue value) {
        return value == YogaValue.UNDEFINED ? AUTO : value;
    }

    public void setFlexDirection(YogaFlexDirection flexDirection) { style.flexDirection = flexDirection; }
    public void setJustifyContent(YogaJustify justifyContent) { style.justifyContent = justifyContent; }
    public YogaJustify getJustifyContent() { return style.justifyContent; }
    public void setAlignItems(YogaAlign alignItems) { style.alignItems = alignItems; }
    public YogaAlign getAlignItems() { return style.alignItems; }
    public void setAlignSelf(YogaAlign alignSelf) { style.alignSelf = alignSelf; }
    public void setAlignContent(YogaAlign alignContent) { style.alignContent = alignContent; }
    public void setWrap(YogaWrap wrap) { style.wrap = wrap; }
    public void setPositionType(YogaPositionType positionType) { style.positionType = positionType; }
    public YogaPositionType getPositionType() { return style.positionType; }
    public void setOverflow(YogaOverflow overflow) { style.overflow = overflow; }
    public YogaOverflow getOverflow() { return style.overflow; }
    public void setDisplay(YogaDisplay display) { style.display = display; }
    public YogaDisplay getDisplay() { return style.display; }
    public void setFlexGrow(float flexGrow) { style.flexGrow = flexGrow; }
    public void setFlexShrink(float flexShrink) { style.flexShrink = flexShrink; }
    public void setAspectRatio(float aspectRatio) { style.aspectRatio = aspectRatio; }

    public void setWidth(float width) { style.width = size(point(width)); }
    public void setWidthPercent(float percent) { style.width = size(percent(percent)); }
    public void setWidthAuto() { style.width = AUTO; }
    public YogaValue getWidth() { return style.width; }
    public void setHeight(float height) { style.height = size(point(height)); }
    public void setHeightPercent(float percent) { style.height = size(percent(percent)); }
    public void setHeightAuto() { style.height = AUTO; }
    public YogaValue getHeight() { return style.height; }
    public void setMinWidth(float value) { style.minWidth = point(value); }
    public void setMinWidthPercent(float value) { style.minWidth = percent(value); }
    public void setMinHeight(float value) { style.minHeight = point(value); }
    public void setMinHeightPercent(float value) { style.minHeight = percent(value); }
    public void setMaxWidth(float value) { style.maxWidth = point(value); }
    public void setMaxWidthPercent(float value) { style.maxWidth = percent(value); }
    public void setMaxHeight(float value) { style.maxHeight = point(value); }
    public void setMaxHeightPercent(float value) { style.maxHeight = percent(value); }

    public void setPosition(YogaEdge edge, float value) { style.position[edge.ordinal()] = point(value); }
    public void setPositionPercent(YogaEdge edge, float value) { style.position[edge.ordinal()] = percent(value); }
    public YogaValue getPosition(YogaEdge edge) { return style.position[edge.ordinal()]; }
    public void setMargin(YogaEdge edge, float value) { style.margin[edge.ordinal()] = point(value); }
    public void setMarginPercent(YogaEdge edge, float value) { style.margin[edge.ordinal()] = percent(value); }
    public void setMarginAuto(YogaEdge edge) { style.margin[edge.ordinal()] = AUTO; }
    public YogaValue getMargin(YogaEdge edge) { return style.margin[edge.ordinal()]; }
    public void setPadding(YogaEdge edge, float value) { style.padding[edge.ordinal()] = point(value); }
    public void setPaddingPercent(YogaEdge edge, float value) { style.padding[edge.ordinal()] = percent(value); }
    public YogaValue getPadding(YogaEdge edge) { return style.padding[edge.ordinal()]; }

    // results

    public float getLayoutX() { return layoutX; }
    public float getLayoutY() { return layoutY; }
    public float getLayoutWidth() { return layoutWidth; }
    public float getLayoutHeight() { return layoutHeight; }
    public float getLayoutMargin(YogaEdge edge) { return layoutMargin[edge.ordinal()]; }
    public float getLayoutPadding(YogaEdge edge) { return layoutPadding[edge.ordinal()]; }
    public boolean getHadOverflow() { return hadOverflow; }

    // layout

    private static boolean defined(float value) {
        return !Float.isNaN(value);
    }

    // A point value, or a percentage of base; NaN when it cannot be resolved.
    private static float resolve(YogaValue value, float base) {
        switch (value.unit) {
            case POINT: return value.value;
            case PERCENT: return base * value.value / 100f;
            default: return Float.NaN;
        }
    }

    private static float orZero(float value) {
        return defined(value) ? value : 0f;
    }

    private float clamp(float size, boolean row, float base) {
        float min = resolve(row ? style.minWidth : style.minHeight, base);
        float max = resolve(row ? style.maxWidth : style.maxHeight, base);
        if (defined(max) && size > max) size = max;
        if (defined(min) && size < min) size = min;
        return size;
    }

    public void calculateLayout(float width, float height) {
        float ownerWidth = width >= 1e20f ? Float.NaN : width;
        float ownerHeight = height >= 1e20f ? Float.NaN : height;
        resolveEdges(ownerWidth);
        float w = resolve(style.width, ownerWidth);
        float h = resolve(style.height, ownerHeight);
        if (!defined(w) && defined(ownerWidth)) w = ownerWidth - layoutMargin[0] - layoutMargin[2];
        if (!defined(h) && defined(ownerHeight)) h = ownerHeight - layoutMargin[1] - layoutMargin[3];
        layout(w, h, Float.NaN, Float.NaN, ownerWidth, ownerHeight);
        layoutX = layoutMargin[0] + orZero(resolve(style.position[0], ownerWidth));
        layoutY = layoutMargin[1] + orZero(resolve(style.position[1], ownerHeight));
        if (YogaConfig.getDefaultConfig().pointScaleFactor != 0f) {
            round(0f, 0f, YogaConfig.getDefaultConfig().pointScaleFactor);
        }
    }

    private void round(float absX, float absY, float scale) {
        float left = absX + layoutX, top = absY + layoutY;
        layoutWidth = Math.round((left + layoutWidth) * scale) / scale - Math.round(left * scale) / scale;
        layoutHeight = Math.round((top + layoutHeight) * scale) / scale - Math.round(top * scale) / scale;
        layoutX = Math.round(layoutX * scale) / scale;
        layoutY = Math.round(layoutY * scale) / scale;
        for (YogaNode child : children) {
            child.round(left, top, scale);
        }
    }

    // Margins and padding resolve against the width of the owner's content box, as in CSS.
    private void resolveEdges(float ownerWidth) {
        for (int i = 0; i < 4; i++) {
            layoutMargin[i] = orZero(resolve(style.margin[i], ownerWidth));
            layoutPadding[i] = orZero(resolve(style.padding[i], ownerWidth));
        }
    }

    private void hide() {
        layoutX = layoutY = layoutWidth = layoutHeight = 0;
        for (YogaNode child : children) {
            child.hide();
        }
    }

    /**
     * Lays out this node at the given outer size (NaN: from its content, at most maxWidth/maxHeight when
     * those are defined) and its children inside it. layoutMargin and layoutPadding are already resolved.
     */
    private void layout(float width, float height, float maxWidth, float maxHeight, float ownerWidth, float ownerHeight) {
        float padH = layoutPadding[0] + layoutPadding[2];
        float padV = layoutPadding[1] + layoutPadding[3];
        if (defined(width)) width = clamp(width, true, ownerWidth);
        if (defined(height)) height = clamp(height, false, ownerHeight);
        if (defined(style.aspectRatio)) {
            if (defined(width) && !defined(height)) height = width / style.aspectRatio;
            else if (defined(height) && !defined(width)) width = height * style.aspectRatio;
        }
        hadOverflow = false;
        if (measureFunction != null && children.isEmpty()) {
            if (!defined(width) || !defined(height)) {
                long measured = measureFunction.measure(this,
                        defined(width) ? width - padH : maxWidth - padH, mode(width, maxWidth),
                        defined(height) ? height - padV : maxHeight - padV, mode(height, maxHeight));
                if (!defined(width)) width = Float.intBitsToFloat((int) (measured >>> 32)) + padH;
                if (!defined(height)) height = Float.intBitsToFloat((int) measured) + padV;
            }
            layoutWidth = Math.max(clamp(width, true, ownerWidth), padH);
            layoutHeight = Math.max(clamp(height, false, ownerHeight), padV);
            return;
        }

        boolean row = style.flexDirection == YogaFlexDirection.ROW || style.flexDirection == YogaFlexDirection.ROW_REVERSE;
        float innerWidth = width - padH, innerHeight = height - padV;
        float innerMain = row ? innerWidth : innerHeight;
        float innerCross = row ? innerHeight : innerWidth;
        float availMain = defined(innerMain) ? innerMain : (row ? maxWidth - padH : maxHeight - padV);
        float availCross = defined(innerCross) ? innerCross : (row ? maxHeight - padV : maxWidth - padH);

        // the base size of each child in the flow, from its style or its content; the flow is in
        // z-order, children of equal z-order in the order they were added
        ArrayList<YogaNode> flow = new ArrayList<>();
        ArrayList<YogaNode> ordered = new ArrayList<>(children);
        ordered.sort(java.util.Comparator.comparingInt(YogaNode::getZOrder));
        for (YogaNode child : ordered) {
            if (child.style.display == YogaDisplay.NONE) {
                child.hide();
                continue;
            }
            if (child.style.positionType == YogaPositionType.ABSOLUTE) continue;
            child.resolveEdges(innerWidth);
            float cw = resolve(child.style.width, innerWidth), ch = resolve(child.style.height, innerHeight);
            float maxW = (row ? availMain : availCross) - child.layoutMargin[0] - child.layoutMargin[2];
            float maxH = (row ? availCross : availMain) - child.layoutMargin[1] - child.layoutMargin[3];
            child.layout(cw, ch, maxW, maxH, innerWidth, innerHeight);
            flow.add(child);
        }

        // lines
        ArrayList<ArrayList<YogaNode>> lines = new ArrayList<>();
        ArrayList<YogaNode> line = new ArrayList<>();
        float used = 0f;
        for (YogaNode child : flow) {
            float outer = child.outer(row);
            boolean full = style.maxLineItems > 0 && line.size() >= style.maxLineItems;
            if (!line.isEmpty() && (full || style.wrap != YogaWrap.NO_WRAP && defined(availMain) && used + outer > availMain)) {
                lines.add(line);
                line = new ArrayList<>();
                used = 0f;
            }
            line.add(child);
            used += outer;
        }
        if (!line.isEmpty()) lines.add(line);

        // grow and shrink each line, then find the lines' cross sizes
        float contentMain = 0f, contentCross = 0f;
        float[] lineCross = new float[lines.size()];
        for (int l = 0; l < lines.size(); l++) {
            ArrayList<YogaNode> items = lines.get(l);
            float sum = 0f, grow = 0f, shrink = 0f;
            for (YogaNode child : items) {
                sum += child.outer(row);
                grow += child.style.flexGrow;
                shrink += child.style.flexShrink * child.size(row);
            }
            float free = defined(innerMain) ? innerMain - sum : 0f;
            for (YogaNode child : items) {
                float main = child.size(row);
                // Free space is shared out in a single pass and then clamped again inside
                // child.layout. Space that a min or max takes back is not passed on to the other
                // items, unlike Yoga, which repeats the distribution. Example: free 100 with grow
                // 1 and 1 gives each item +50, even when one item's max stops it at +10.
                if (free > 0 && grow > 0) main += free * child.style.flexGrow / grow;
                else if (free < 0 && shrink > 0) main += free * child.style.flexShrink * main / shrink;
                if (main != child.size(row)) {
                    main = Math.max(main, 0f);
                    float cross = resolve(row ? child.style.height : child.style.width, row ? innerHeight : innerWidth);
                    child.layout(row ? main : cross, row ? cross : main, Float.NaN, Float.NaN, innerWidth, innerHeight);
                }
                lineCross[l] = Math.max(lineCross[l], child.outer(!row));
            }
            float lineMain = 0f;
            for (YogaNode child : items) lineMain += child.outer(row);
            contentMain = Math.max(contentMain, lineMain);
            contentCross += lineCross[l];
        }

        // this node's own size
        if (!defined(width)) width = Math.max(clamp((row ? contentMain : contentCross) + padH, true, ownerWidth), padH);
        if (!defined(height)) height = Math.max(clamp((row ? contentCross : contentMain) + padV, false, ownerHeight), padV);
        layoutWidth = width;
        layoutHeight = height;
        innerWidth = width - padH;
        innerHeight = height - padV;
        innerMain = row ? innerWidth : innerHeight;
        innerCross = row ? innerHeight : innerWidth;
        if (lines.size() == 1 && style.wrap == YogaWrap.NO_WRAP) lineCross[0] = innerCross;
        hadOverflow = contentMain > innerMain + 0.001f || contentCross > innerCross + 0.001f;

        // lines along the cross axis (align-content)
        float crossFree = Math.max(innerCross - contentCross, 0f);
        float crossPos = 0f, crossGap = 0f;
        if (lines.size() > 1 || style.wrap != YogaWrap.NO_WRAP) {
            switch (style.alignContent) {
                case CENTER: crossPos = crossFree / 2; break;
                case FLEX_END: crossPos = crossFree; break;
                case SPACE_BETWEEN: if (lines.size() > 1) crossGap = crossFree / (lines.size() - 1); break;
                case SPACE_AROUND: crossGap = crossFree / lines.size(); crossPos = crossGap / 2; break;
                case STRETCH: for (int l = 0; l < lineCross.length; l++) lineCross[l] += crossFree / lines.size(); break;
                default: break;
            }
        }

        // place the children of each line (justify-content, align-items / align-self)
        for (int l = 0; l < lines.size(); l++) {
            ArrayList<YogaNode> items = lines.get(l);
            float lineMain = 0f;
            for (YogaNode child : items) lineMain += child.outer(row);
            float free = Math.max(innerMain - lineMain, 0f), pos = 0f, gap = 0f;
            int n = items.size();
            switch (style.justifyContent) {
                case CENTER: pos = free / 2; break;
                case FLEX_END: pos = free; break;
                case SPACE_BETWEEN: if (n > 1) gap = free / (n - 1); break;
                case SPACE_AROUND: gap = free / n; pos = gap / 2; break;
                case SPACE_EVENLY: gap = free / (n + 1); pos = gap; break;
                default: break;
            }
            for (YogaNode child : items) {
                YogaAlign align = child.style.alignSelf == YogaAlign.AUTO ? style.alignItems : child.style.alignSelf;
                float crossMargin = row ? child.layoutMargin[1] + child.layoutMargin[3] : child.layoutMargin[0] + child.layoutMargin[2];
                if (align == YogaAlign.STRETCH && !defined(resolve(row ? child.style.height : child.style.width, row ? innerHeight : innerWidth))) {
                    float cross = child.clamp(lineCross[l] - crossMargin, !row, row ? innerHeight : innerWidth);
                    child.layout(row ? child.layoutWidth : cross, row ? cross : child.layoutHeight, Float.NaN, Float.NaN, innerWidth, innerHeight);
                }
                float offset = 0f;
                float space = lineCross[l] - child.outer(!row);
                // BASELINE falls through to the start of the line here, whereas Yoga aligns items
                // by their baselines.
                if (align == YogaAlign.CENTER) offset = space / 2;
                else if (align == YogaAlign.FLEX_END) offset = space;
                float main = pos + (row ? child.layoutMargin[0] : child.layoutMargin[1]);
                float cross = crossPos + offset + (row ? child.layoutMargin[1] : child.layoutMargin[0]);
                if (style.flexDirection == YogaFlexDirection.ROW_REVERSE || style.flexDirection == YogaFlexDirection.COLUMN_REVERSE) {
                    main = innerMain - main - child.size(row);
                }
                child.layoutX = layoutPadding[0] + (row ? main : cross) + child.relativeOffset(0, 2, innerWidth);
                child.layoutY = layoutPadding[1] + (row ? cross : main) + child.relativeOffset(1, 3, innerHeight);
                pos += child.outer(row) + gap;
            }
            crossPos += lineCross[l] + crossGap;
        }

        // absolutely positioned children, against this node's padding box edges
        for (YogaNode child : children) {
            if (child.style.display == YogaDisplay.NONE || child.style.positionType != YogaPositionType.ABSOLUTE) continue;
            child.resolveEdges(width);
            float left = resolve(child.style.position[0], width), right = resolve(child.style.position[2], width);
            float top = resolve(child.style.position[1], height), bottom = resolve(child.style.position[3], height);
            float cw = resolve(child.style.width, width), ch = resolve(child.style.height, height);
            if (!defined(cw) && defined(left) && defined(right)) cw = width - left - right - child.layoutMargin[0] - child.layoutMargin[2];
            if (!defined(ch) && defined(top) && defined(bottom)) ch = height - top - bottom - child.layoutMargin[1] - child.layoutMargin[3];
            child.layout(defined(cw) ? child.clamp(cw, true, width) : Float.NaN, defined(ch) ? child.clamp(ch, false, height) : Float.NaN,
                    Float.NaN, Float.NaN, width, height);
            child.layoutX = defined(left) ? left + child.layoutMargin[0]
                    : defined(right) ? width - right - child.layoutMargin[2] - child.layoutWidth : layoutPadding[0] + child.layoutMargin[0];
            child.layoutY = defined(top) ? top + child.layoutMargin[1]
                    : defined(bottom) ? height - bottom - child.layoutMargin[3] - child.layoutHeight : layoutPadding[1] + child.layoutMargin[1];
        }
    }

    private static YogaMeasureMode mode(float size, float max) {
        return defined(size) ? YogaMeasureMode.EXACTLY : defined(max) ? YogaMeasureMode.AT_MOST : YogaMeasureMode.UNDEFINED;
    }

    private float size(boolean row) {
        return row ? layoutWidth : layoutHeight;
    }

    private float outer(boolean row) {
        return row ? layoutWidth + layoutMargin[0] + layoutMargin[2] : layoutHeight + layoutMargin[1] + layoutMargin[3];
    }

    // A relative child moves by its left/top position, or back by its right/bottom one.
    private float relativeOffset(int start, int end, float base) {
        float value = resolve(style.position[start], base);
        if (defined(value)) return value;
        value = resolve(style.position[end], base);
        return defined(value) ? -value : 0f;
    }
}

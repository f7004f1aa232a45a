/*
 * Keeps a Yoga node for the view group and a map from registered Yoga nodes to the views drawn for
 * them. A layout whose node has no owner is a tree root: onMeasure and onLayout turn the Android
 * size into points by dividing by the scale and run calculateLayout there. Nested layouts skip
 * that step and read the positions their root computed. onLayout then adds up each registered
 * node's offsets along its owner chain, scales them back to pixels and lays the view out exactly
 * there. Removing a view drops its map entries and detaches their nodes from this node.
 */
package app.flex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
/**
 * A view group that owns a Yoga node. Child views are registered with their nodes; a layout pass
 * places each view where Yoga put its node, in points times the layout's point-to-pixel scale. The
 * root of a Yoga tree takes its size from the measure spec and runs the layout.
 */
public class FlexLayout extends ViewGroup {
    /**
     * The node's data is this layout, so code holding only a node can reach its view through
     * getData.
     */
    public final YogaNode containerNode;
    /**
     * Registering a node again replaces its view; one view registered under several nodes has
     * several entries, and onViewRemoved drops all of them.
     */
    public final HashMap<YogaNode, View> childViews = new HashMap<>();

    public FlexLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        containerNode = new YogaNode();
        containerNode.setData(this);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams() {
            super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    public YogaNode getYogaNode() {
        return containerNode;
    }

    /**
     * Places the view at its node from now on. A node that is in no tree yet becomes the last
     * child of this layout's node. The view itself may live in another view group.
     */
    public void registerChild(YogaNode node, View view) {
        // A node that already has an owner keeps its place. The layout's own node is never added
        // to itself, and passing getChildCount as the index appends.
        if (node.getOwner() == null && node != containerNode) {
            containerNode.addChildAt(node, containerNode.getChildCount());
        }
        childViews.put(node, view);
    }

    public void addChild(View view, YogaNode node) {
        registerChild(node, view);
        // Skips a view that is already this layout's child, so it is not added a second time.
        if (view.getParent() != this) {
            addView(view);
        }
    }

    // Takes this layout out of the view group that holds it; its node goes with it.
    public void detachFromParent() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    @Override
    public void onViewRemoved(View view) {
        super.onViewRemoved(view);
        // An explicit iterator lets entries be removed in the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<YogaNode, View>> it = childViews.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<YogaNode, View> entry = it.next();
            if (entry.getValue() == view) {
                YogaNode node = entry.getKey();
                // Only a node directly under this layout's node is detached; a deeper node stays
                // in its owner's tree and just loses its map entry.
                if (node.getOwner() == containerNode) {
                    containerNode.removeChildAt(containerNode.indexOf(node));
                }
                it.remove();
            }
        }
    }

    // Pixels per point. A layout inside another flex layout takes that one's scale; the element
    // classes give their page's.
    public float getHorizontalScalingFactor() {
        FlexLayout parent = getParentFlexLayout();
        // The recursion ends at the outermost flex layout, which returns 1 unless a subclass
        // overrides it, so by default points equal pixels.
        return parent != null ? parent.getHorizontalScalingFactor() : 1f;
    }

    public float getVerticalScalingFactor() {
        FlexLayout parent = getParentFlexLayout();
        return parent != null ? parent.getVerticalScalingFactor() : 1f;
    }

    private FlexLayout getParentFlexLayout() {
        // Climbs through all ancestors, so a flex layout behind a plain group such as a scroll
        // panel still finds its flex parent.
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof FlexLayout) {
                return (FlexLayout) parent;
            }
        }
        return null;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float scaleX = getHorizontalScalingFactor(), scaleY = getVerticalScalingFactor();
        // Only the root sizes and computes the tree; a nested node was already placed when its
        // root ran calculateLayout.
        if (containerNode.getOwner() == null) {
            int size = MeasureSpec.getSize(widthMeasureSpec);
            switch (MeasureSpec.getMode(widthMeasureSpec)) {
                // An exact spec fixes the width in points: 300 px at scale 2 gives 150.
                case MeasureSpec.EXACTLY: containerNode.setWidth(size / scaleX); break;
                // AT_MOST lets the width follow content but caps it at the spec size; UNSPECIFIED
                // leaves it auto and unbounded.
                case MeasureSpec.AT_MOST: containerNode.setWidthAuto(); containerNode.setMaxWidth(size / scaleX); break;
                default: containerNode.setWidthAuto(); break;
            }
            size = MeasureSpec.getSize(heightMeasureSpec);
            switch (MeasureSpec.getMode(heightMeasureSpec)) {
                case MeasureSpec.EXACTLY: containerNode.setHeight(size / scaleY); break;
                case MeasureSpec.AT_MOST: containerNode.setHeightAuto(); containerNode.setMaxHeight(size / scaleY); break;
                default: containerNode.setHeightAuto(); break;
            }
            containerNode.calculateLayout(1e21f, 1e21f);
        }
        // An exact spec is echoed back unchanged; otherwise the computed size is scaled and
        // rounded, so a 150-point layout width at scale 2 reports 300 px.
        setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
                        : Math.round(containerNode.getLayoutWidth() * scaleX),
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
                        : Math.round(containerNode.getLayoutHeight() * scaleY));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float scaleX = getHorizontalScalingFactor(), scaleY = getVerticalScalingFactor();
        // The root is resized to its real bounds and computed again, because these may differ from
        // what onMeasure assumed under an AT_MOST or UNSPECIFIED spec.
        if (containerNode.getOwner() == null) {
            containerNode.setWidth((right - left) / scaleX);
            containerNode.setHeight((bottom - top) / scaleY);
            containerNode.calculateLayout(1e21f, 1e21f);
        }
        for (Map.Entry<YogaNode, View> entry : childViews.entrySet()) {
            YogaNode node = entry.getKey();
            View view = entry.getValue();
            // A hidden node or a GONE view gets no measure or layout call and keeps its previous
            // place.
            if (node.getDisplay() == YogaDisplay.NONE || view.getVisibility() == GONE) {
                continue;
            }
            // the node's place inside this layout's node
            float x = 0f, y = 0f;
            YogaNode n = node;
            // A node at x 10 inside a child node at x 20 ends at x 30 relative to this layout's
            // node.
            while (n != null && n != containerNode) {
                x += n.getLayoutX();
                y += n.getLayoutY();
                n = n.getOwner();
            }
            // The chain ran out without reaching this layout's node, so the node lives in some
            // other tree and there is nothing to place it against.
            if (n == null) {
                continue;
            }
            // Both edges are rounded, not the width, so neighbouring views meet without gaps: x
            // 10.3 and width 20.4 at scale 1 give l 10 and r 31.
            int l = Math.round(x * scaleX), t = Math.round(y * scaleY);
            int r = Math.round((x + node.getLayoutWidth()) * scaleX), b = Math.round((y + node.getLayoutHeight()) * scaleY);
            // The view is measured with exact specs of its final pixel size before layout, so its
            // own measured size matches the box it gets.
            view.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
            view.layout(l, t, r, b);
            // a plain view group placed here (a scroll panel) holds the views of its node's
            // children: they go where Yoga put them inside it
            if (!(view instanceof FlexLayout)) {
                // Only direct child nodes whose views sit inside this view are placed; their
                // offsets are relative to the view already, so no chain is summed.
                for (int i = 0; i < node.getChildCount(); i++) {
                    YogaNode child = node.getChildAt(i);
                    if (child.getData() instanceof View && ((View) child.getData()).getParent() == view) {
                        View inner = (View) child.getData();
                        l = Math.round(child.getLayoutX() * scaleX);
                        t = Math.round(child.getLayoutY() * scaleY);
                        r = Math.round((child.getLayoutX() + child.getLayoutWidth()) * scaleX);
                        b = Math.round((child.getLayoutY() + child.getLayoutHeight()) * scaleY);
                        inner.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
                        inner.layout(l, t, r, b);
                    }
                }
            }
        }
    }

    @Override
    public ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new LayoutParams(params);
    }

    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        // Any other params fail this check, and ViewGroup then converts them through
        // generateLayoutParams(params) when a view is added.
        return params instanceof LayoutParams;
    }
}

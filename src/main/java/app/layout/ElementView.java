/*
 * A View that draws nothing and serves as a leaf in a Yoga layout tree. Its constructor creates a
 * YogaNode whose data points back at the view, and the class implements Yoga's measure callback.
 * measure scales the size Yoga offers using NodeStyle values and packs the result into a long,
 * while onMeasure follows Android's MeasureSpec rules with the suggested minimum size. Visibility
 * changes are mirrored into the node's display setting and request a layout pass through
 * LayoutUtils. Most other LayoutItem hooks are empty or return fixed values.
 */
package app.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import app.device.NodeStyle;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaNode;

@SuppressLint({"ViewConstructor"})
public final class ElementView extends View implements LayoutItem, YogaMeasureFunction {
    public YogaNode node;
    public Page2 page;
    public Container parentLayout;
    public NodeStyle attributes;
    public int id;

    public ElementView(Context context, Page2 page) {
        super(context);
        this.node = new YogaNode();
        this.node.setData(this);
        this.page = page;

        // A new view starts hidden: VISIBLE is turned into INVISIBLE here. node is assigned above,
        // so the overridden setVisibility can already update its display.
        if(getVisibility() == View.VISIBLE)
            setVisibility(View.INVISIBLE);
    }

    // Picks a size from an Android MeasureSpec. UNSPECIFIED, or any unknown mode, returns
    // desiredSize; AT_MOST caps desiredSize at the spec size; EXACTLY returns the spec size. For
    // example, desiredSize 120 with AT_MOST 100 gives 100, and desiredSize 40 with EXACTLY 100
    // also gives 100.
    public static int measureDimension(int desiredSize, int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);

        switch(mode) {
            case View.MeasureSpec.UNSPECIFIED:
            default:
                return desiredSize;
            case View.MeasureSpec.AT_MOST:
                return Math.min(desiredSize, size);
            case View.MeasureSpec.EXACTLY:
                return size;
        }
    }

    @Override
    public LayoutItem copyWith(Container parent, CloneParams params) {
        // create and return duplicate of self
        final ElementView result = new ElementView(getContext(), page);
        // The copy keeps the source id unless params is given. In that case it takes params.nextId
        // and advances it, so clones made in one pass get consecutive ids.
        result.id = this.id;

        if(params != null)
            result.id = params.nextId++;

        // copy tree
        result.node.copyStyle(node);
        // The fresh node receives only the style and z-order. attributes is then shared by
        // reference rather than cloned, so a change to it through either view shows up in both.
        result.node.setZOrder(node.getZOrder());

        // copy styles
        result.attributes = attributes;

        return result;
    }

    // For UNDEFINED or AT_MOST, width becomes width * attributes.opacity / 100 +
    // attributes.opacityOffset, and height becomes height * attributes.scaleY / 100 +
    // attributes.rotation. EXACTLY leaves a value as given. For example, width 200 with opacity 50
    // and opacityOffset 10 gives 110. attributes must be set before Yoga measures this view.
    @Override
    public long measure(YogaNode node, float width, YogaMeasureMode widthMode,
                float height, YogaMeasureMode heightMode) {
        switch(widthMode) {
            case UNDEFINED:
            case AT_MOST:
                width = (width * attributes.opacity / 100) + attributes.opacityOffset;
                break;
        }

        switch(heightMode) {
            case UNDEFINED:
            case AT_MOST:
                height = (height * attributes.scaleY / 100) + attributes.rotation;
                break;
        }

        // width in the high 32 bits, height in the low 32 bits
        return Float.floatToRawIntBits(height) |
                (long) Float.floatToRawIntBits(width) << 32;
    }

    // Measures to the suggested minimum width and height, bounded by the parent's specs through
    // measureDimension.
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureDimension(getSuggestedMinimumWidth(), widthMeasureSpec),
                measureDimension(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    // Acts only on a real change. It then requests a layout pass and maps the new state to Yoga:
    // VISIBLE and INVISIBLE keep the node in the flex layout, where it still takes space, while
    // GONE removes it with YogaDisplay.NONE.
    @Override public void setVisibility(int visibility) {
        if(visibility != getVisibility()) {
            super.setVisibility(visibility);
            LayoutUtils.requestLayoutPass(this);

            if(getVisibility() != View.GONE)
                node.setDisplay(YogaDisplay.FLEX);
            else
                node.setDisplay(YogaDisplay.NONE);
        }
    }

    @Override public void onAttach() {
    }

    @Override public void onDetach() {
        LayoutUtils.applyVisibility(this);
    }

    // Skips super.draw, so the view paints nothing, not even a background.
    @SuppressLint("MissingSuperCall")
    @Override public void draw(Canvas canvas) {}

    // getter methods

    @Override public TextStyle getApplet() {
        return null;
    }

    @Override public NodeStyle getAttributes() {
        return attributes;
    }

    @Override public int getCurrentHighlightColour() {
        return LayoutUtils.resolveSpacing(this);
    }

    @Override public Page getEnclosingScrollView() {
        return LayoutUtils.findScrollContainer(this);
    }

    @Override public Object getExtraData() {
        return null;
    }

    @Override public int getID() {
        return id;
    }

    @Override public int getPreset() {
        return -1;
    }

    @Override public int getSource() {
        return 0;
    }

    @Override public int getZone() {
        return -1;
    }

    @Override public boolean isEnabled2() {
        return false;
    }

    @Override public void onRecycle() {
    }

    @Override public void refresh() {
        LayoutUtils.scrollToSibling(this);
    }

    @Override public boolean isPassive() {
        return false;
    }

    // Hands this view and its own Yoga node to the container's attachView.
    @Override public void attachTo(Container container) {
        container.attachView(this, node);
    }

    @Override public void reset() {
    }

    @Override public void setExtraData(Object extra) {
    }

    // Ignores the argument, so page stays whatever the constructor received.
    @Override public void setPage(Page2 page) {
    }

    @Override
    public void setParentLayout(Container parent) {
        this.parentLayout = parent;
    }

    @Override public void setPassive(boolean passive) {
    }

    @Override public void setPreset(int group) {
    }

    @Override public void selectAt(int position) {
    }

    @Override public void setSource(int type) {
    }

    @Override public void setZone(int id) {
    }

    // getter methods

    @Override
    public Page2 getPage() {
        return page;
    }

    @Override
    public Container getParentLayout() {
        return parentLayout;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public YogaNode getNode() {
        return node;
    }
}

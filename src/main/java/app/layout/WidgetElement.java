/*
 * A layout item that wraps a PageHostView in a Yoga node with hidden overflow and ties it to a
 * TextStyle applet and an optional Styleable zoneHolder. Queries such as isPassive and getZone ask
 * zoneHolder first and then applet, but only while the view supplies a renderer. reset pushes the
 * style's text size into the renderer's text views. copyWith copies the node style and, when given
 * CloneParams, assigns fresh ids and shares one cloned applet per original applet id across a
 * clone pass.
 */
package app.layout;

import android.view.View;

import app.applet.AppletBase;
import app.applet.PageHostView;
import app.device.FontStyle;
import app.device.NodeStyle;

import com.jalraren.mobile.UIElements.AXTextView;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaOverflow;

import java.util.HashMap;

public final class WidgetElement implements LayoutItem {
    public TextStyle applet;
    public NodeStyle attributes;
    public String name;
    public Container parentLayout;
    public PageHostView view;

    /**
     * Wherever both zoneHolder and applet are consulted, zoneHolder wins.
     */
    public Styleable zoneHolder;
    public int layer;
    public final YogaNode node;

    public WidgetElement() {
        this.node = new YogaNode();
        this.layer = -1;
        this.zoneHolder = null;

        // copyWith copies the node style, so clones keep this overflow setting.
        this.node.setOverflow(YogaOverflow.HIDDEN);
    }

    @Override
    public LayoutItem copyWith(Container parent, CloneParams params) {
        // create and return duplicate of self
        final WidgetElement result = new WidgetElement();
        // Only name is copied directly. view, parentLayout, zoneHolder and layer keep their
        // defaults, so a clone has no renderer until a view is assigned.
        result.name = name;

        // copy tree
        result.node.copyStyle(node);
        result.node.setZOrder(node.getZOrder());

        // Without params, the clone shares the source's applet object and no ids are used.
        if (params != null) {
            // One id is used even when a cached applet is reused, and a second when a new applet
            // is cloned. For example, with nextId 10, the first widget with applet id 3 gets
            // applet id 11 and leaves nextId at 12. A second widget with applet id 3 finds the
            // cached copy and moves nextId to 13.
            params.nextId++;
            if (params.applets == null)
                params.applets = new HashMap<>();

            // The cache key is built from the source applet's id, so applet must be non-null on
            // this path.
            CloneParams.FixedIdProvider idLookup =
                    new CloneParams.FixedIdProvider(applet.id);

            result.applet = (TextStyle) params.applets.get(idLookup);

            if (result.applet == null) {
                result.applet = (TextStyle) applet.clone();
                result.applet.id = params.nextId++;

                params.applets.put(idLookup, result.applet);
            }

            // The zone and source overrides apply only when optionalData is a Styleable, and -1 in
            // params means leave the value unchanged. This also runs for a cached applet, so each
            // clone sharing it reapplies the same values.
            if (result.applet.optionalData instanceof Styleable) {
                if (params.zone != -1)
                    ((Styleable) result.applet.optionalData).setZone(params.zone);

                if (params.source != -1)
                    ((Styleable) result.applet.optionalData).setSource(params.source);
            }
        }
        else
            result.applet = applet;

        // copy styles
        if (attributes != null) {
            try {
                // attributes is cloned here, not shared. If clone throws, the stack trace is
                // printed and the copy keeps null attributes.
                result.attributes = (NodeStyle) attributes.clone();
            }
            catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override public boolean isPassive() {
        // With no renderer, or with neither style set, the answer is false whatever the styles
        // hold.
        if(getRenderer() != null && (zoneHolder != null || applet != null))
            return zoneHolder != null ? zoneHolder.isPassive() : applet.isPassive();

        return false;
    }

    /**
     * Returns -1 when there is no renderer or no style. Falling back to applet also yields -1,
     * since TextStyle.getZone is fixed.
     */
    @Override public int getZone() {
        if(getRenderer() != null && (zoneHolder != null || applet != null))
            return zoneHolder != null ? zoneHolder.getZone() : applet.getZone();

        return -1;
    }

    /**
     * Without a view, nothing is attached, so the node is not handed to the container either.
     */
    @Override public void attachTo(Container container) {
        if(view != null)
            container.attachView(view, node);
    }

    @Override
    public void reset() {
        // Takes the FontStyle from zoneHolder.getFontRef(), or else from the applet's background.
        // It acts only when that FontStyle has a typeface and a positive textSize. It then stores
        // the size on the renderer's shared updater and passes the updater, the view and
        // AXTextView.class to forEachChildOfClass.
        final AppletBase renderer = getRenderer();

        if(renderer != null && (zoneHolder != null || applet != null)) {
            final FontStyle frame = zoneHolder != null ?
                    zoneHolder.getFontRef() : applet.background;

            if(frame != null && frame.typeface != null && frame.textSize > 0) {
                final AppletBase.ViewUpdater updater = renderer.updater;
                updater.textSize = frame.textSize;

                renderer.forEachChildOfClass(updater, view, AXTextView.class);
            }
        }
    }

    @Override public void onAttach() {
    }

    @Override public void onDetach() {
        LayoutUtils.applyVisibility(this);
    }

    @Override public void setBackgroundColor(int color) {
        if(view != null)
            view.setBackgroundColor(color);
    }

    /**
     * Does nothing while view is null, so the node's display changes only along with a real view
     * change. GONE maps to YogaDisplay.NONE, and any other state keeps the node in the flex
     * layout.
     */
    @Override public void setVisibility(int visibility) {
        if(view != null && visibility != view.getVisibility()) {
            view.setVisibility(visibility);
            LayoutUtils.requestLayoutPass(this);

            if(view.getVisibility() != View.GONE)
                node.setDisplay(YogaDisplay.FLEX);
            else
                node.setDisplay(YogaDisplay.NONE);
        }
    }

    @Override
    public void setParentLayout(Container parent) {
        this.parentLayout = parent;
    }

    @Override
    public void setPassive(boolean passive) {
    }

    @Override public void setPreset(int preset) {
    }

    /**
     * Forwards the position to the renderer's onVisibilityChanged. Without a renderer, the call is
     * ignored.
     */
    @Override public void selectAt(int position) {
        final AppletBase renderer = getRenderer();

        if(renderer != null)
            renderer.onVisibilityChanged(position);
    }

    @Override public void setSource(int type) {
    }

    @Override
    public void setZone(int id) {
    }

    /**
     * The renderer is whatever the host view's getInstance returns, or null when there is no view.
     */
    public AppletBase getRenderer() {
        return view != null ? view.getInstance() : null;
    }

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

    @Override
    public Page2 getPage() {
        // Needs parentLayout to be set through setParentLayout first, since the page is always
        // read from the parent.
        return parentLayout.getPage();
    }

    @Override
    public Container getParentLayout() {
        return parentLayout;
    }

    @Override public int getPreset() {
        return -1;
    }

    @Override public int getSource() {
        return 0;
    }

    @Override public View getView() {
        return view;
    }

    @Override
    public YogaNode getNode() {
        return node;
    }

    @Override public boolean isEnabled2() {
        return false;
    }

    /**
     * False when there is no view.
     */
    @Override public boolean isSelected() {
        return view != null && view.isSelected();
    }

    @Override public void onRecycle() {
    }

    @Override public void refresh() {
        LayoutUtils.scrollToSibling(this);
    }

    @Override
    public void setExtraData(Object extra) {
        // this doesn't do anything
    }

    @Override
    public void setPage(Page2 page) {
        // default view doesn't store reference to page
    }
}

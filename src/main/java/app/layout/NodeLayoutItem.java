/*
 * Layout item that pairs a Yoga node with a web view kept in its element state. copyWith clones
 * style, z-order, state and attributes. attachTo builds the web view on the first unfrozen attach,
 * schedules an optional timed task and hands the view and node to the container. Visibility
 * changes are mirrored into the node's display mode, and most other interface members return fixed
 * values.
 */
package app.layout;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import app.action.CredentialWebViewClient;
import app.action.SoundTouchListener;
import app.device.NodeStyle;
import app.tasks.DispatchTask2;
import com.jalraren.mobile.MainActivity;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaOverflow;
import java.util.HashMap;

/**
 * Layout item backed by a Yoga node.
 */
public final class NodeLayoutItem implements LayoutItem {
    public YogaNode node;
    /**
     * Shared with copies made without clone parameters; attach, visibility, selection and view
     * calls dereference it, so it must be non-null for them.
     */
    public ElementState state;
    /**
     * When true, attachTo neither creates nor attaches the view.
     */
    public boolean frozen;
    public NodeStyle attributes;
    public Container parentLayout;

    public NodeLayoutItem() {
        node = new YogaNode();
        frozen = false;
        // Node data starts as this item and is replaced by the web view on attach.
        node.setData(this);
        node.setOverflow(YogaOverflow.HIDDEN);
    }
    @Override
    public LayoutItem copyWith(Container parent, CloneParams params) {
        // Without params the copy shares this item's state object. With params, applets maps each
        // original state to its clone, so items sharing one state still share one clone, and only
        // a new clone takes params.nextId. Example: two items with state S and nextId 5 give both
        // copies one clone with id 5, leaving nextId at 6.
        NodeLayoutItem c = new NodeLayoutItem();
        c.node.copyStyle(this.node);
        c.node.setZOrder(this.node.getZOrder());
        c.frozen = this.frozen;
        c.state = this.state;
        if (params != null) {
            if (params.applets == null) {
                params.applets = new HashMap<>();
            }
            c.state = (ElementState) params.applets.get(this.state);
            if (c.state == null) {
                c.state = (ElementState) this.state.clone();
                c.state.id = params.nextId++;
                params.applets.put(this.state, c.state);
            }
        }
        if (this.attributes != null) {
            // If cloning fails the stack trace is printed and the copy keeps null attributes.
            try {
                c.attributes = (NodeStyle) this.attributes.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return c;
    }

    @Override
    public Container getParentLayout() {
        return parentLayout;
    }

    @Override
    public void setParentLayout(Container container) {
        parentLayout = container;
    }

    @Override
    public void attachTo(Container container) {
        if (!frozen) {
            if (state.anchorView == null) {
                // The definition's web view is made when first shown: its URL, a user and password
                // in the URL for the site's login, its press action on touch.
                WebView webView = new WebView(container.getContext());
                webView.getSettings().setJavaScriptEnabled(true);
                // A user part holding a colon after its first character is split once, so "a:b:c"
                // yields "a" and "b:c". Those parts go with the host to the credential client;
                // otherwise a plain client is used.
                String user = Uri.parse(state.label).getUserInfo();
                webView.setWebViewClient(user != null && user.indexOf(':') > 0 ? new CredentialWebViewClient(user.split(":", 2), Uri.parse(state.label).getHost()) : new WebViewClient());
                Activity activity = LayoutUtils.getActivity(container.getContext());
                // The touch listener is added only when the state has a key and the context
                // resolves to MainActivity.
                if (state.key != null && activity instanceof MainActivity) {
                    webView.setOnTouchListener(new SoundTouchListener((MainActivity) activity, this));
                }
                webView.loadUrl(state.label);
                state.anchorView = webView;
            }
            // This runs on each unfrozen attach. zoom is in seconds, so zoom 3 posts the task
            // after 3000 ms, and the task is kept in pendingTask.
            if (state.zoom > 0) {
                state.anchorView.postDelayed(state.pendingTask = new DispatchTask2(state, 8), state.zoom * 1000L);
            }
            // The node's data is switched from this item to the view before the container attaches
            // them.
            node.setData(state.anchorView);
            container.attachView(state.anchorView, node);
        }
    }

    @Override
    public void onRecycle() {
        // Only drops the reference to the scheduled task.
        state.pendingTask = null;
    }

    @Override
    public void setBackgroundColor(int color) {
        if (state.anchorView != null) {
            state.anchorView.setBackgroundColor(color);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (state.anchorView != null) {
            // Acting only on a change avoids extra layout passes. INVISIBLE keeps FLEX, so the
            // node still takes space; only GONE removes it from layout.
            if (visibility != state.anchorView.getVisibility()) {
                state.anchorView.setVisibility(visibility);
                LayoutUtils.requestLayoutPass(this);
                if (state.anchorView.getVisibility() != View.GONE) {
                    node.setDisplay(YogaDisplay.FLEX);
                } else {
                    node.setDisplay(YogaDisplay.NONE);
                }
            }
        }
    }

    /**
     * These members only read LayoutUtils.ZERO. Getters below of this kind return fixed
     * values: null, -1, 0 or false.
     */
    @Override
    public void selectAt(int position) {
        int marker = LayoutUtils.ZERO;
    }

    @Override
    public Page2 getPage() {
        int marker = LayoutUtils.ZERO;
        return null;
    }

    @Override
    public void setPage(Page2 page) {
        int marker = LayoutUtils.ZERO;
    }

    @Override
    public int getPreset() {
        int marker = LayoutUtils.ZERO;
        return -1;
    }

    @Override
    public void setPreset(int state) {
        int marker = LayoutUtils.ZERO;
    }

    @Override
    public void reset() {
        int marker = LayoutUtils.ZERO;
    }

    @Override
    public boolean isSelected() {
        // False until a view exists.
        return state.anchorView != null && state.anchorView.isSelected();
    }

    @Override
    public TextStyle getApplet() {
        int marker = LayoutUtils.ZERO;
        return null;
    }

    @Override
    public int getZone() {
        int marker = LayoutUtils.ZERO;
        return -1;
    }

    @Override
    public void setZone(int zone) {
        int marker = LayoutUtils.ZERO;
    }

    @Override
    public Object getExtraData() {
        int marker = LayoutUtils.ZERO;
        return null;
    }

    @Override
    public void setExtraData(Object data) {
        int marker = LayoutUtils.ZERO;
    }

    @Override
    public int getCurrentHighlightColour() {
        return LayoutUtils.resolveSpacing(this);
    }

    @Override
    public int getSource() {
        int marker = LayoutUtils.ZERO;
        return 0;
    }

    @Override
    public void setPassive(boolean passive) {
        int marker = LayoutUtils.ZERO;
    }

    @Override
    public boolean isEnabled2() {
        int marker = LayoutUtils.ZERO;
        return false;
    }

    @Override
    public void setSource(int source) {
        int marker = LayoutUtils.ZERO;
    }

    @Override
    public void refresh() {
        int marker = LayoutUtils.ZERO;
    }

    @Override
    public boolean isPassive() {
        int marker = LayoutUtils.ZERO;
        return false;
    }

    @Override
    public Page getEnclosingScrollView() {
        return LayoutUtils.findScrollContainer(this);
    }

    @Override
    public void onDetach() {
        LayoutUtils.applyVisibility(this);
    }

    @Override
    public void onAttach() {
        LayoutUtils.requestLayoutPass(this);
    }

    @Override
    public NodeStyle getAttributes() {
        return attributes;
    }

    @Override
    public YogaNode getNode() {
        return node;
    }

    @Override
    public View getView() {
        // Returns null until the first unfrozen attach creates the view.
        return state.anchorView;
    }

}

/*
 * Contract for one element of the Yoga-based layout tree: each item ties a YogaNode and an Android
 * View to its parent Container, its Page2, an optional enclosing Page, and a zone and source in
 * the ZoneManager state. Items are attached, detached, recycled, refreshed, and copied under a new
 * parent through copyWith with a CloneParams bundle. The default methods report id -1 and false
 * for isEnabled2, isPassive and isAutoZone, so implementers override only what they support.
 */
package app.layout;

import android.view.View;

import app.device.NodeStyle;
import app.logging.ZoneManager;

import com.facebook.yoga.YogaNode;

import java.util.HashMap;

public interface LayoutItem {
    /**
     * Single shared counter cell that LayoutUtils.nextId reads and advances; it is a static array
     * so its value can change in place even though the field is final.
     */
    public static final short[] COUNTER = {0};

    void attachTo(Container view);

    LayoutItem copyWith(Container parent, CloneParams params);

    TextStyle getApplet();

    NodeStyle getAttributes();

    int getCurrentHighlightColour();

    Page getEnclosingScrollView();

    Object getExtraData();

    default int getID() {
        return -1;
    }

    YogaNode getNode();

    Page2 getPage();

    Container getParentLayout();

    int getPreset();

    int getSource();

    View getView();

    int getZone();

    default boolean isEnabled2() {
        return false;
    }

    boolean isSelected();

    void onAttach();

    void onDetach();

    void onRecycle();

    void refresh();

    void reset();

    void selectAt(int index);

    void setBackgroundColor(int color);

    void setExtraData(Object obj);

    void setPage(Page2 page);

    void setParentLayout(Container view);

    void setPassive(boolean passive);

    void setPreset(int preset);

    void setSource(int source);

    void setVisibility(int visibility);

    void setZone(int zone);

    public static interface LayoutItemFilter {
        boolean matches(LayoutItem item);
    }

    public static interface IdProvider {
        int getID();
    }

    /**
     * Bundle passed to copyWith; zone, source and subIndex stay -1 unless the caller sets them,
     * and FixedIdProvider always answers the id it was built with.
     */
    public static final class CloneParams {
        public ZoneManager.ZoneGroup group;
        public HashMap applets;
        public int zone = -1;
        public int source = -1;
        public int subIndex = -1;
        public int nextId;

        public static final class FixedIdProvider implements IdProvider {
            public int id;

            public FixedIdProvider(int i) {
                this.id = i;
            }

            @Override
            public final int getID() {
                return this.id;
            }
        }
    }

    default boolean isPassive() {
        return false;
    }

    default boolean isAutoZone() {
        return false;
    }

    public static interface AppletHost extends LayoutItem {
        void setApplet(TextStyle applet);

        boolean followsPageZone();
    }
}

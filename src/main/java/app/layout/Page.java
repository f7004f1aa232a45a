/*
 * Contract for a scrollable page in the layout tree. It joins the network listener, LayoutItem and
 * Yoga layout delegate roles with methods for scrolling, paging and animation. It also holds
 * shared interpolators and a visitor, resetDynamicTask, that marks a visited item when that item
 * is a Page in dynamic mode 4.
 */
package app.layout;

import android.animation.Animator;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import app.layout2.YogaContainerView;
import app.logging.NetworkEvent;

public interface Page extends NetworkEvent.NetworkListener, LayoutItem, YogaContainerView.LayoutDelegate {
    /**
     * Shared by implementations. PageSnapTouchListener uses DECELERATE for its page-snap
     * animation.
     */
    public static final DecelerateInterpolator DECELERATE = new DecelerateInterpolator();
    public static final LinearInterpolator LINEAR = new LinearInterpolator();
    /**
     * Sets result to -1 only for a Page whose getDynamicMode is 4. Any other item or mode leaves
     * result untouched, and the traversal that runs the visitor decides what -1 means.
     */
    public static final Container.ContainerVisitor resetDynamicTask = new Container.ContainerVisitor() {
        @Override // app.layout.Container.ContainerVisitor
        public void run() {
            if (this.item instanceof Page) {
                if (((Page) this.item).getDynamicMode() == 4) {
                    this.result = -1;
                }
            }
        }
    };

    public interface PageListener {
        void onPageChanged(Page page, int i);

        void onPageReady(Page page);
    }

    Animator animateScroll(int i, int i2, int i3, Interpolator interpolator);

    void getVisibleRect(Rect rect);

    boolean isAnimating();

    boolean isScrolling();

    void scrollToTop();

    void setContents(LayoutHostView layoutHostView);

    void setID(int i);

    void setPagingMode(boolean z);

    @Override
    void setParentLayout(Container container);

    void setScrollMode(int i);

    void setScrolling(boolean z);

    @Override
    public void refresh();

    LayoutHostView getContents();

    int getDynamicMode();

    int getHeight();

    ViewGroup getLayout();

    int getMode();

    boolean getPagingMode();

    @Override
    Container getParentLayout();

    int getScrollX();

    int getScrollY();

    int getWidth();

    @Override
    void offsetContent(int i, int i2);

    void smoothScrollTo(int i, int i2);
}

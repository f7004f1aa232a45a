/*
 * Lays out LayoutItems as a Yoga-based view group, with bit fields in each item's NodeStyle
 * driving visibility, toggled styles, gestures and selection. populateSelection rebuilds zone- or
 * source-generated children by cloning a template through copyInto. It orders and hides the clones
 * with four override maps, which captureOverrides records, applySelectMode and
 * saveZoneGroupOverrides write to SharedPreferences, and loadOverrides and restoreOverrides read
 * back. setSelectModeState moves every container of a group into or out of a select mode with one
 * shared SelectState, whose zOrdersByParent snapshot lets a cancel (10) restore order and a commit
 * (11) keep it. Touch, gesture, scale and drag callbacks turn presses into selection, swipe
 * actions, pinches and drag reordering, while NetworkEvents update toggle bits through applyToggle
 * or setToggleBit before updateStyleState swaps the node style.
 */
package app.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.d1_2;
import androidx.core.view.ViewGroupCompat;
import androidx.transition.ChangeBounds;
import androidx.transition.ChangeTransform;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import app.action.AppState;
import app.applet.DispatchRunnable2;
import app.applet.DispatchRunnableCustom;
import app.applet.TaskRunnable;
import app.core.CommandUtils;
import app.device.NodeStyle;
import app.dialog.DiscardChangesListener;
import app.layout2.CachedColorDrawable;
import app.layout2.LayoutFragment;
import app.layout2.ReflectiveGestureDetector;
import app.layout2.YogaContainerView;
import app.logging.CommandHolder;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import app.tasks.QueueTask;
import app.tasks.SwitchRunnable;
import app.flex.FlexLayout;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.ColourPicker.ColorPanelView;
import com.jalraren.mobile.ColourPicker.ColorPickerCustom;
import com.jalraren.mobile.ColourPicker.ColorPickerPreset;
import com.jalraren.mobile.MainActivity;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.YogaValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as both listener host and listener: onStateChanged and dispatchEvent manage the listeners
 * set, while onStatus and onEvent decide how this container reacts to a NetworkEvent. As a
 * LayoutItem it is cloned, attached and visited the same way as any other item.
 */
public final class Container extends FlexLayout implements NetworkEvent.ChangeListener, NetworkEvent.NetworkListener, LayoutItem, YogaContainerView.LayoutDelegate {
    /**
     * One counter for all Container instances, because transitionSet is static; it only returns to
     * zero once every transition begun on that set has ended.
     */
    public static int transitionDepth;
    // Finds a container that is currently in a select mode.
    public static final ContainerVisitor clearSelectionAction = new ContainerVisitor() {
        @Override
        public final void run() {
            // Setting result to -1 makes visitContainers stop and leaves visitor.container on the
            // match, which findFirstContainer then reads.
            if (container.selectState != null) {
                result = -1;
            }
        }
    };
    // Finds a container that hides something through one of its overrides.
    public static final ContainerVisitor findContainerByFlags = new ContainerVisitor() {
        // Checks zoneOverrides, sourceOverrides, zoneGroupOverrides and idOverrides in that order
        // and stops at the first negative value, the marker captureOverrides stores for an item
        // removed from its container. result stays unchanged when every value is non-negative or
        // all four maps are null.
        @Override
        public final void run() {
            Map map = container.zoneOverrides;
            if (map != null) {
                for (Integer integer : (Collection<Integer>) map.values()) {
                    if (integer.intValue() < 0) {
                        result = -1;
                        return;
                    }
                }
            }
            Map map1 = container.sourceOverrides;
            if (map1 != null) {
                for (Integer integer : (Collection<Integer>) map1.values()) {
                    if (integer.intValue() < 0) {
                        result = -1;
                        return;
                    }
                }
            }
            Map map2 = container.zoneGroupOverrides;
            if (map2 != null) {
                for (Integer integer : (Collection<Integer>) map2.values()) {
                    if (integer.intValue() < 0) {
                        result = -1;
                        return;
                    }
                }
            }
            Map map3 = container.idOverrides;
            if (map3 != null) {
                // The do-while returns once the iterator runs out; leaving the loop any other way
                // means a value below zero was read, so result becomes -1.
                Iterator iterator = map3.values().iterator();
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }
                } while (((Integer) iterator.next()).intValue() >= 0);
                result = -1;
            }
        }
    };
    /**
     * Passed to every beginDelayedTransition call in this class. Drag reordering also attaches
     * DeferredCallback listeners to it, besides the depth-counting listener added in the static
     * block.
     */
    public static TransitionSet transitionSet;
    /**
     * Items kept outside children that still receive selectAt calls and whose populateType decides
     * which event kinds onStatus accepts and onEvent acts on; findGroupContainer searches them
     * too. Every use checks for null.
     */
    public ArrayList overlayChildren;
    /**
     * Created lazily by onStateChanged. The set's own monitor guards add, remove and iteration, so
     * registration from another thread waits while dispatchEvent runs.
     */
    public HashSet listeners;
    /**
     * Scratch rectangle reused by scrollIntoView. During a drag the dragged container's tempRect
     * holds the pointer position; ACTION_DRAG_ENTERED allocates it if needed, and only its left
     * and top are used.
     */
    public Rect tempRect;
    /**
     * Created once in onLayout and reused for every later post.
     */
    public SwitchRunnable layoutRunnable;
    /**
     * Created on first need in onLayout and reused, so a layout pass does not allocate a new
     * visitor.
     */
    public MaxLineItemsTask layoutCounter;
    /**
     * Posted task whose result collects the flags of each setupAndPerformVisibleChildrenRunnable
     * call made before it runs; its container is set to this once, when created.
     */
    public FlagsUpdateTask visibleChildrenAction;
    /**
     * Zone index to z-order for zone-generated children. A negative value hides that zone in
     * populateSelection through isZoneHidden; a non-negative one fixes the clone's position.
     */
    public HashMap zoneOverrides;
    /**
     * Keys pack the source index in bits 0–7, the zone in bits 8–15 and optionally bit 0x8000000,
     * so zone 2 and source 7 give 0x207. isSourceHidden and populateSelection treat a negative
     * value as hidden and any other as a z-order.
     */
    public HashMap sourceOverrides;
    /**
     * Keys are Integer arrays of a group's unpinned zone indices in ascending order. Arrays hash
     * by identity, so this class never calls get() on it and resolves keys through findActiveGroup
     * or a full scan.
     */
    public HashMap zoneGroupOverrides;
    /**
     * containerId of a child to its z-order; loadOverrides applies a non-negative value to the
     * child and removes a child whose value is negative.
     */
    public HashMap idOverrides;
    /**
     * Created in onDetach when behaviourFlags or pinch actions ask for it; null otherwise, and the
     * touch handlers skip it when null.
     */
    public ScaleGestureDetector scaleDetector;
    /**
     * Created in onDetach for behaviourFlags, select flags, swipe or double tap actions that need
     * it; null when none applies.
     */
    public ReflectiveGestureDetector gestureDetector;
    /**
     * Obtained in GestureListener.onScroll once a swipe passes four times touchSlop, and recycled
     * and cleared on UP or CANCEL in onTouchEvent.
     */
    public VelocityTracker velocityTracker;
    /**
     * Pointers down in the current gesture as tracked by onInterceptTouchEvent: 1 on DOWN,
     * getPointerCount on pointer down or up, 0 on UP or CANCEL. isMultiTouchActive compares it
     * with 2.
     */
    public int pointerCount;
    /**
     * True after a pinch was forced to end because a pointer strayed outside the view;
     * onInterceptTouchEvent then feeds the scale detector nothing until the next DOWN clears it.
     */
    public boolean scaleConsumed;
    /**
     * Set by ScaleListener.onScale once the span changed by more than longTouchSlop; while set,
     * onScroll ignores movement, so a pinch is not also read as a swipe.
     */
    public boolean scaleActive;
    /**
     * Cleared before each event goes to the scale detector and set by onScaleEnd when a pinch
     * finished; both touch handlers OR it into their return value to consume that event.
     */
    public boolean scaleEnded;
    /**
     * Move events seen while a pinch is in progress since DOWN; the stray-pointer check starts
     * with the second.
     */
    public int multiTouchCount;
    /**
     * Latched by requestDisallowInterceptTouchEvent(true) and cleared at the start of each
     * onInterceptTouchEvent; while set, onLongPress does nothing, so a descendant that claimed the
     * touch keeps it.
     */
    public boolean disallowIntercept;
    /**
     * Set by onLongPress so both touch handlers report the rest of the gesture as consumed;
     * cleared at the start of onInterceptTouchEvent.
     */
    public boolean touchHandled;
    /**
     * DOWN position. -1 marks a gesture that already started a drag or left the bounds, which
     * stops the move handling in onTouchEvent and the swipe handling in onScroll.
     */
    public int downX;
    public int downY;
    /**
     * Created lazily in onScroll; it is added as a child while swiped open and painted by draw at
     * the right edge according to its offset.
     */
    public SwipeDeleteView deleteView;
    /**
     * Also the view id (copyInto calls setId with it) and, after the page's zOrder and a colon,
     * the SharedPreferences key prefix used for overrides.
     */
    public int containerId;
    /**
     * Non-null when this container stands for a whole zone group, as populateSelection creates
     * them; findByZone skips such containers so they are not reused for a single zone.
     */
    public ZoneManager.ZoneGroup zoneGroup;
    public Container parentLayout;
    /**
     * When set, child views go into its inner layout instead of this view; see attachView and
     * getLayout.
     */
    public Page scrollLayout;
    /**
     * When set, child views go into the fragment's content layout and this container only
     * registers their nodes.
     */
    public LayoutFragment yogaHost;
    public NodeStyle attributes;
    /**
     * -1 means no zone. While autoZone is true, setPage and selectAt overwrite it; setZone and a
     * clone with a fixed zone turn autoZone off.
     */
    public int zone = -1;
    public int source = -1;
    public boolean autoZone = true;
    /**
     * LayoutItems owned by this container, kept in step with attached views by attachView, detach
     * and applySelectMode; lookups and visitors walk this list rather than the view hierarchy.
     */
    public final ArrayList children = new ArrayList<>(24);
    /**
     * Makes onDetach build gesture and scale detectors only on its first call.
     */
    public boolean firstLayout = true;
    /**
     * Set on clones from populateSelection that got no stored z-order, and on a SelectState owner
     * restored from a snapshot with its sign bit set. captureOverrides skips a floating child
     * still in this container with a non-negative order, so an untouched clone records no
     * override.
     */
    public boolean floating = false;
    /**
     * Non-null only while this container is in a select mode; setSelectModeState hands the same
     * instance to every container of the group.
     */
    public SelectState selectState = null;
    /**
     * Guards draw against being re-entered while the delete view paints.
     */
    public boolean drawing = false;
    public final int touchSlop;
    public final int longTouchSlop;
    public final int minFlingVelocity;
    public final int maxFlingVelocity;
    public final int edgeSlop;
    public Page2 page;

    static {
        // Runs in sequence: the fade-out, then bounds and transform changes together (the inner
        // set keeps TransitionSet's default together ordering), then the fade-in.
        TransitionSet set = new TransitionSet();
        set.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
        set.addTransition(new Fade(Fade.OUT));
        TransitionSet inner = new TransitionSet();
        inner.addTransition(new ChangeBounds());
        inner.addTransition(new ChangeTransform());
        set.addTransition(inner);
        set.addTransition(new Fade(Fade.IN));
        // Start raises transitionDepth and end lowers it, never below zero. relayoutNow and drag
        // reordering act at once only at depth 0.
        set.addListener(new TransitionListenerAdapter() {
            @Override
            public final void onTransitionEnd(Transition transition) {
                if (--Container.transitionDepth < 0) {
                    Container.transitionDepth = 0;
                }
            }

            @Override
            public final void onTransitionStart(Transition transition) {
                Container.transitionDepth++;
            }
        });
        transitionSet = set;
    }

    public Container(Context context, Page2 layoutPage) {
        super(context, null, 0);
        // With no measure function Yoga sizes this node from its style and children instead of
        // measuring the view.
        containerNode.setMeasureFunction(null);
        containerNode.setOverflow(YogaOverflow.HIDDEN);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Four times touchSlop, so 8 px gives 32; a pinch only counts after its span changes by
        // more than this.
        longTouchSlop = touchSlop * 4;
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        // Width of the band along each edge of a scroll container in which a drag scrolls it; four
        // times the platform edge slop.
        edgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop() * 4;
        // With splitting off, every pointer of a gesture goes to the child that received the first
        // touch, so a pinch started on one child reaches it whole.
        ViewGroupCompat.setMotionEventSplittingEnabled(this, false);
        page = layoutPage;
    }

    /**
     * Combines flag bits in visibilityState with the rules in visibilityFlags to choose VISIBLE
     * (0) or GONE (8). Showing ORs flag into visibilityState and, when flag has 0x40000000, copies
     * its low seven bits into bits 10–16; hiding clears both. Example: visibilityFlags 8, flag 8,
     * show: state 8, diff 8 ^ 0 = 8, no sign bit in visibilityFlags, so VISIBLE; hiding leaves
     * state 0 and diff 0, so GONE.
     */
    public static void updateVisibility(LayoutItem layoutItem, int flag, boolean show, boolean withTransition) {
        NodeStyle attributes = layoutItem.getAttributes();
        if (show) {
            int state = attributes.visibilityState |= flag;
            if ((flag & 0x40000000) != 0) {
                attributes.visibilityState = state | (flag & 0x7f) << 10;
            }
        } else {
            attributes.visibilityState &= ~((flag & 0x7f) << 10 | flag);
        }
        // beginDelayedTransition must run before setVisibility below, or the change would not be
        // captured and animated.
        if (withTransition) {
            TransitionManager.beginDelayedTransition(layoutItem.getParentLayout().getRootPage().detach, transitionSet);
        }
        int state = attributes.visibilityState;
        // Bit 0x20000000 in visibilityState forces GONE; startGroupSelection and populateSelection
        // set it with flag 536870912 (0x20000000) to hide group containers.
        if ((0x20000000 & state) == 0) {
            int flags = attributes.visibilityFlags;
            // With none of the rule bits in visibilityFlags and no 0x40000000 in flag, the item is
            // simply visible.
            if ((0x3001fc7f & flags) == 0 && (flag & 0x40000000) == 0) {
                layoutItem.setVisibility(0);
                return;
            }
            // Bit 0x10000000 in the state skips this test and ends in GONE. diff is the low seven
            // state bits XORed with visibilityFlags bits 10–16 moved down; it must be non-zero,
            // and when visibilityFlags has its sign bit the flagged bits must also match the
            // combined state.
            if ((0x10000000 & state) == 0) {
                int diff = state & 0x7f ^ (0x1fc00 & flags) >> 10;
                if (diff != 0 && ((0x80000000 & flags) == 0 || (diff & flags) == ((state >> 10 | flags) & 0x7f))) {
                    layoutItem.setVisibility(0);
                    return;
                }
            }
        }
        layoutItem.setVisibility(8);
    }

    /**
     * Mode 10 clears bit 0x20000000 on child group containers so they can show again, then leaves
     * through applySelectMode. Mode 11 commits once per state: busy blocks reentry and the
     * collected selection goes to a QueueTask. An unconfirmed brand-new group (matchCount -1, as
     * startGroupSelection makes it) with two or more members first opens the group settings
     * dialog, which receives the task for its dismissal; otherwise the task runs now. A null
     * selectState or any other mode does nothing.
     */
    public static void handleSelectMode(Container container, int mode) {
        SelectState selectState = container.selectState;
        if (selectState != null) {
            if (mode != 10) {
                if (mode == 11 && !selectState.busy) {
                    selectState.busy = true;
                    ArrayList list = new ArrayList<>();
                    container.page.visit(new SelectedIndexCollector(container, list));
                    SelectState selectState2 = container.selectState;
                    QueueTask task = new QueueTask(container, selectState2, list, 3);
                    if (!selectState2.confirmed && selectState2.selectedZoneGroup.matchCount == -1 && list.size() >= 2) {
                        Container owner = selectState2.container;
                        owner.getClass();
                        owner.showGroupSettings(selectState2, selectState2.selectedZoneGroup, task);
                    } else {
                        task.run();
                    }
                }
            } else {
                for (LayoutItem layoutItem : (ArrayList<LayoutItem>) container.children) {
                    if (layoutItem instanceof Container) {
                        Container child = (Container) layoutItem;
                        if (child.attributes != null && child.zoneGroup != null) {
                            updateVisibility(layoutItem, 536870912, false, true);
                        }
                    }
                }
                container.applySelectMode(10, null);
            }
        }
    }

    /**
     * POINT compares the node's layout height with the value. PERCENT compares owner height
     * divided by node height with it, e.g. owner 400 and node 200 give 2.0; a zero-height node
     * gives 0, and a node without owner never fits. Any other unit returns false. onLayout uses
     * the answer for toggle bit 256.
     */
    public static boolean fitsHeight(YogaValue value, YogaNode node) {
        boolean fits = false;
        switch (value.unit) {
            case POINT:
                return node.getLayoutHeight() <= value.value;
            case PERCENT: {
                YogaNode owner = node.getOwner();
                if (owner != null) {
                    float layoutHeight = node.getLayoutHeight();
                    if ((layoutHeight > 0.0F ? owner.getLayoutHeight() / layoutHeight : 0.0F) <= value.value) {
                        fits = true;
                    }
                }
                break;
            }
            default:
                break;
        }
        return fits;
    }

    /**
     * Deletes every stored override for one layout, including the ContainersHostingOverrides
     * index. The file name turns '/' into ':', so layout a/b uses a:b:UserInterfaceOverride; mode
     * 0 is MODE_PRIVATE.
     */
    public static void clearUserOverrides(Context context, String layoutName) {
        context.getSharedPreferences(layoutName.replace('/', ':') + ":UserInterfaceOverride", 0).edit().clear().apply();
    }

    /**
     * Uses the shared static visitor, so runForEach resets it first; with its children list null
     * that sets result to 0 and clears a -1 left by an earlier search. Returns the first container
     * in depth-first order whose selectState is set, or null.
     */
    public static Container findFirstContainer(Container container) {
        ContainerVisitor visitor = Container.clearSelectionAction;
        visitor.runForEach();
        container.visitContainers(visitor);
        if (visitor.result == -1) {
            return visitor.container;
        }
        return null;
    }

    /**
     * With a groupId, searches the whole root page for a container of the same group that has a
     * toggledNode and matches by populateType: type 0 matches any item, types 1–3 need a non-group
     * container on the item's zone, types 4–8 one on the item's source. Without a groupId it takes
     * the parent when that has a toggledNode, else the nearest such ancestor above it, or null.
     */
    public static Container findContainerForItem(LayoutItem layoutItem) {
        NodeStyle attributes = layoutItem.getAttributes();
        int groupId;
        if (attributes != null) {
            groupId = attributes.groupId;
        } else {
            groupId = -1;
        }
        Container found = null;
        if (groupId != -1) {
            final int targetGroup = groupId;
            ContainerVisitor visitor = new ContainerVisitor() {
                @Override
                public final void run() {
                    Container current = container;
                    NodeStyle currentAttributes = current.attributes;
                    if (currentAttributes != null && currentAttributes.groupId == targetGroup && currentAttributes.toggledNode != null) {
                        switch (currentAttributes.populateType) {
                            case 0:
                                result = -1;
                                break;
                            case 1:
                            case 2:
                            case 3:
                                if (current.zoneGroup == null && current.zone == layoutItem.getZone()) {
                                    result = -1;
                                }
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                if (current.source == layoutItem.getSource()) {
                                    result = -1;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            };
            // A fresh anonymous visitor starts with result 0, so only a match leaves -1.
            layoutItem.getPage().getRootPage().visit(visitor);
            if (visitor.result == -1) {
                return visitor.container;
            }
            return null;
        }
        Container parentLayout = layoutItem.getParentLayout();
        NodeStyle parentAttributes = parentLayout.attributes;
        if (parentAttributes != null && parentAttributes.toggledNode != null) {
            found = parentLayout;
        } else {
            Container grandParent = parentLayout.parentLayout;
            if (grandParent != null) {
                found = grandParent.findLayoutContainer();
            }
        }
        return found;
    }

    /**
     * Same search as findContainerForItem, but a candidate needs every bit of flags in selectFlags
     * instead of a toggledNode. With parentOfMatch the first such group container yields its
     * parent whatever its zone or source, and overlay containers are searched too. Without a
     * groupId the nearest ancestor with the flags is used, or its parent when parentOfMatch is
     * set.
     */
    public static Container findGroupContainer(LayoutItem layoutItem, int flags, boolean parentOfMatch) {
        NodeStyle attributes = layoutItem.getAttributes();
        int groupId;
        if (attributes != null) {
            groupId = attributes.groupId;
        } else {
            groupId = -1;
        }
        if (groupId != -1) {
            final int targetGroup = groupId;
            ContainerVisitor visitor = new ContainerVisitor() {
                @Override
                public final void run() {
                    Container current = container;
                    NodeStyle currentAttributes = current.attributes;
                    if (currentAttributes != null && currentAttributes.groupId == targetGroup) {
                        int selectFlags = currentAttributes.selectFlags;
                        if ((selectFlags & flags) == flags) {
                            if (parentOfMatch) {
                                container = current.parentLayout;
                                result = -1;
                                return;
                            }
                            switch (currentAttributes.populateType) {
                                case 0:
                                    result = -1;
                                    return;
                                case 1:
                                case 2:
                                case 3:
                                    if (current.zoneGroup == null && current.zone == layoutItem.getZone()) {
                                        result = -1;
                                    }
                                    return;
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                    if (current.source == layoutItem.getSource()) {
                                        result = -1;
                                    }
                                    return;
                                default:
                                    return;
                            }
                        }
                    }
                    // Reached only when the current container was not a full match. run() recurses
                    // into each overlay container by moving the container field, so after a hit
                    // the field already holds the answer.
                    if (parentOfMatch) {
                        ArrayList list = current.overlayChildren;
                        if (list != null) {
                            for (LayoutItem child : (ArrayList<LayoutItem>) list) {
                                if (child instanceof Container) {
                                    container = (Container) child;
                                    run();
                                    if (result == -1) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            };
            layoutItem.getPage().getRootPage().visit(visitor);
            if (visitor.result == -1) {
                return visitor.container;
            }
            return null;
        }
        Container found = layoutItem.getParentLayout().findWithSelectFlags(flags);
        return parentOfMatch && found != null ? found.parentLayout : found;
    }

    /**
     * Applies a select mode to an item and recursively to everything below it, including popup
     * layouts and page contents. State bit 8 is set for modes 1 to 4 and cleared otherwise on
     * items with visibility rule 8. Items on an unpowered zone with selectFlags bit 0 or 1 get
     * flag 1073741856 (0x40000020) cleared for mode 3, or set for other modes when their own
     * selectMode is 3.
     */
    public static void refreshChildFlags(LayoutItem layoutItem, int mode) {
        NodeStyle attributes = layoutItem.getAttributes();
        if (attributes != null) {
            Container parentLayout = layoutItem.getParentLayout();
            // Selectable items with a highlight colour get a SwitchRunnable with code 12 posted on
            // the parent's queue.
            if (parentLayout != null && parentLayout.attributes != null && attributes.selectFlags != 0
                    && (attributes.highlightColour != 0 || attributes.selectedHighlightColour != 0)) {
                parentLayout.post(new SwitchRunnable(layoutItem, 12));
            }
            if ((attributes.visibilityFlags & 8) != 0) {
                updateVisibility(layoutItem, 8, mode == 1 || mode == 2 || mode == 3 || mode == 4, true);
            }
            if ((attributes.selectFlags & 3) != 0 && layoutItem.getZone() >= 0
                    && !ZoneManager.getInstance().zones[layoutItem.getZone()].powered
                    && (mode == 3 || attributes.selectMode == 3)) {
                updateVisibility(layoutItem, 1073741856, mode != 3, true);
            }
        }
        if (layoutItem instanceof Container) {
            for (LayoutItem child : (ArrayList<LayoutItem>) ((Container) layoutItem).children) {
                refreshChildFlags(child, mode);
            }
        } else if (layoutItem instanceof YogaAnimatedView) {
            for (LayoutItem child : (ArrayList<LayoutItem>) ((YogaAnimatedView) layoutItem).getPopUpLayout().children) {
                refreshChildFlags(child, mode);
            }
        } else if (layoutItem instanceof Page) {
            for (LayoutItem child : (ArrayList<LayoutItem>) ((Page) layoutItem).getContents().detach.children) {
                refreshChildFlags(child, mode);
            }
        }
    }

    /**
     * Width counterpart of fitsHeight with the same rules; onLayout uses it for toggle bit 128
     * against maxWidth.
     */
    public static boolean fitsWidth(YogaValue value, YogaNode node) {
        boolean fits = false;
        switch (value.unit) {
            case POINT:
                return node.getLayoutWidth() <= value.value;
            case PERCENT: {
                YogaNode owner = node.getOwner();
                if (owner != null) {
                    float layoutWidth = node.getLayoutWidth();
                    if ((layoutWidth > 0.0F ? owner.getLayoutWidth() / layoutWidth : 0.0F) <= value.value) {
                        fits = true;
                    }
                }
                break;
            }
            default:
                break;
        }
        return fits;
    }

    /**
     * Reapplies every stored override listed in ContainersHostingOverrides. Each key is
     * pageZOrder:containerId, and the page id picks where to search: above 458745 hostViews, above
     * 393210 layoutHostViews, otherwise pages, where the page's parentPage gets the same overrides
     * too. For example 400000:12 looks in layoutHostViews for zOrder 400000 and loads container
     * 12. Only the first page with that zOrder is used, and a missing container is skipped.
     */
    public static void restoreOverrides(AppState registry, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(JalrarenHelper.layoutSubdir.replace('/', ':')
                + ":UserInterfaceOverride", 0);
        Set<String> stringSet = sharedPreferences.getStringSet("ContainersHostingOverrides", null);
        if (stringSet != null) {
            for (String key : stringSet) {
                String[] parts = JalrarenHelper.splitChar(key, ':', 2);
                int pageId = Integer.parseInt(parts[0]);
                int containerId = Integer.parseInt(parts[1]);
                if (pageId > 458745) {
                    for (HostView popUpPage : registry.hostViews) {
                        Page2 layoutPage = popUpPage;
                        if (layoutPage.zOrder == pageId) {
                            Container container = layoutPage.detach.findById(containerId);
                            if (container != null) {
                                container.loadOverrides(sharedPreferences, key);
                            }
                            break;
                        }
                    }
                    continue;
                }
                if (pageId > 393210) {
                    for (LayoutHostView scrollPage : registry.layoutHostViews) {
                        Page2 layoutPage = scrollPage;
                        if (layoutPage.zOrder == pageId) {
                            Container container = layoutPage.detach.findById(containerId);
                            if (container != null) {
                                container.loadOverrides(sharedPreferences, key);
                            }
                            break;
                        }
                    }
                    continue;
                }
                for (Page2 layoutPage : registry.pages) {
                    if (layoutPage.zOrder == pageId) {
                        Container container = layoutPage.detach.findById(containerId);
                        if (container != null) {
                            container.loadOverrides(sharedPreferences, key);
                        }
                        Page2 alternatePage = layoutPage.parentPage;
                        if (alternatePage != null) {
                            Container alternate = alternatePage.detach.findById(containerId);
                            if (alternate != null) {
                                alternate.loadOverrides(sharedPreferences, key);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Tells whether sourceOverrides hides a source on a zone. An entry for the same source and
     * zone decides at once. An entry from another zone without bit 0x8000000 also applies, unless
     * the two zones have different bound inputs and the source is linked to either, in which case
     * the next entry is tried. Example: key 0x305 with value -1 hides source 5 on zone 3, and on
     * zone 4 too when both share an input. The first cross-zone entry that applies ends the
     * search, hidden or not.
     */
    public final boolean isSourceHidden(int sourceIndex, int zoneIndex) {
        Map map = sourceOverrides;
        if (map != null) {
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                int key = (Integer) entry.getKey();
                if ((key & 0xff) == sourceIndex) {
                    int keyZone = key >> 8 & 0xff;
                    if (keyZone == zoneIndex) {
                        Integer value = (Integer) entry.getValue();
                        return value != null && value.intValue() < 0;
                    }
                    if ((key & 0x8000000) == 0) {
                        CommandHolder input1 = ZoneManager.getInstance().zones[keyZone].boundInput;
                        CommandHolder input2 = ZoneManager.getInstance().zones[zoneIndex].boundInput;
                        if (input1 != input2 && (ZoneManager.getInstance().sources[sourceIndex].isLinked(input1)
                                || ZoneManager.getInstance().sources[sourceIndex].isLinked(input2))) {
                            continue;
                        }
                        Integer value = (Integer) entry.getValue();
                        if (value != null && value.intValue() < 0) {
                            return true;
                        }
                        break;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final void onAttach() {
        scrollTo(0, 0);
        for (LayoutItem layoutItem : (ArrayList<LayoutItem>) children) {
            layoutItem.onAttach();
        }
    }

    /**
     * Only a stored negative value hides; a missing entry or a z-order does not.
     */
    public final boolean isZoneHidden(int zoneIndex) {
        Map map = zoneOverrides;
        if (map != null) {
            Integer integer = (Integer) map.get(zoneIndex);
            if (integer != null && integer.intValue() < 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onDetach() {
        NodeStyle nodeStyle = attributes;
        if (nodeStyle != null) {
            boolean first = firstLayout;
            boolean applyToggle = first || (nodeStyle.behaviourFlags & 0x40000000) != 0;
            if (first) {
                firstLayout = false;
                int flags = nodeStyle.behaviourFlags;
                if ((flags & 1) != 0) {
                    if ((flags & 0x4000000) != 0) {
                        gestureDetector = new ReflectiveGestureDetector(getContext(), new GestureListener());
                    }
                    if ((attributes.behaviourFlags & 0x8000000) != 0) {
                        ScaleGestureDetector detector = scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
                        int sdk = Build.VERSION.SDK_INT;
                        // Quick scale is turned off from API 19 and stylus scale from API 23, the
                        // levels where those setters exist, so only two-finger pinches reach
                        // ScaleListener.
                        if (sdk >= 19) {
                            detector.setQuickScaleEnabled(false);
                            if (sdk >= 23) {
                                scaleDetector.setStylusScaleEnabled(false);
                            }
                        }
                        if (gestureDetector == null) {
                            gestureDetector = new ReflectiveGestureDetector(getContext(), new GestureListener());
                        }
                    }
                }
                if ((attributes.selectFlags & 0xc) != 0 && gestureDetector == null) {
                    gestureDetector = new ReflectiveGestureDetector(getContext(), new GestureListener());
                }
                NodeStyle nodeStyle2 = attributes;
                if ((nodeStyle2.swipeLeftAction != null || nodeStyle2.swipeRightAction != null || nodeStyle2.doubleTapAction != null) && gestureDetector == null) {
                    gestureDetector = new ReflectiveGestureDetector(getContext(), new GestureListener());
                }
                NodeStyle nodeStyle3 = attributes;
                if ((nodeStyle3.pinchInAction != null || nodeStyle3.pinchOutAction != null) && scaleDetector == null) {
                    ScaleGestureDetector detector = scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= 19) {
                        detector.setQuickScaleEnabled(false);
                        if (sdk >= 23) {
                            scaleDetector.setStylusScaleEnabled(false);
                        }
                    }
                }
            }
            LayoutUtils.applyVisibility(this);
            if (applyToggle) {
                NodeStyle nodeStyle4 = attributes;
                if (nodeStyle4.toggledNode != null) {
                    applyToggle(1, (nodeStyle4.behaviourFlags & 0x80000000) != 0);
                    updateStyleState(false, 2);
                }
            }
        }
    }

    /**
     * Splits the action with the helper's pattern, keeping group 1 of each match in parts, and
     * hands the count, the parts and the command type parsed from the first part to the dispatcher
     * with this container as origin. A null action does nothing.
     */
    public final void runAction(String action) {
        if (action != null) {
            String[] parts = new String[5];
            Matcher matcher = JalrarenHelper.pattern.matcher(action);
            int count = 0;
            while (matcher.find()) {
                parts[count] = matcher.group(1);
                count++;
            }
            JalrarenHelper.dispatchAction(LayoutUtils.getActivity(getContext()), count, parts, CommandUtils.parseCommandType(parts[0]), null, this);
        }
    }

    /**
     * Gives each applet host among the children the replacement TextStyle whose key carries the
     * applet's id; the first match wins and values that are not TextStyle are ignored. Nested
     * containers are handled recursively, applet hosts are not searched further.
     */
    public final void updateApplets(LayoutItem.CloneParams cloneParams) {
        for (LayoutItem layoutItem : (ArrayList<LayoutItem>) children) {
            if (layoutItem instanceof LayoutItem.AppletHost) {
                TextStyle applet = layoutItem.getApplet();
                if (applet != null) {
                    for (Map.Entry entry : (Set<Map.Entry>) cloneParams.applets.entrySet()) {
                        if (((LayoutItem.IdProvider) entry.getKey()).getID() == applet.id && entry.getValue() instanceof TextStyle) {
                            ((LayoutItem.AppletHost) layoutItem).setApplet((TextStyle) entry.getValue());
                            break;
                        }
                    }
                }
                continue;
            }
            if (layoutItem instanceof Container) {
                ((Container) layoutItem).updateApplets(cloneParams);
            }
        }
    }

    /**
     * Deep copy used by populateSelection. Unlike copyWith it does not copy the z-order
     * explicitly, and it remaps applets when cloneParams carries any.
     */
    public final Container cloneWith(LayoutItem.CloneParams cloneParams) {
        Container container = new Container(getContext(), page);
        copyInto(container, cloneParams);
        if (cloneParams.applets != null) {
            container.updateApplets(cloneParams);
        }
        return container;
    }

    /**
     * Removes this container from its parent with an animated transition, begun first so the
     * removal is captured. parentLayout must be non-null. Deactivating while the parent is still
     * known lets setActivated stop the pulse animation and drop the delete view for the parent's
     * select mode.
     */
    public final void detach() {
        TransitionManager.beginDelayedTransition(getRootPage().detach, transitionSet);
        setActivated(false);
        detachFromParent();
        parentLayout.children.remove(this);
        parentLayout = null;
    }

    /**
     * Modes 1 and 2 allow one selection, so selecting first deactivates all siblings through the
     * parent. Modes 3 and 4 let each child be set on its own. Mode 0 does nothing. The parent and
     * its attributes must be non-null.
     */
    public final void setSelectedInGroup(boolean selected) {
        Container parent = this.parentLayout;
        int mode = parent.attributes.selectMode;
        if (mode != 1 && mode != 2) {
            if (mode == 3 || mode == 4) {
                setActivated(selected);
            }
        } else {
            if (selected) {
                parent.dispatchSetActivated(false);
            }
            setActivated(selected);
        }
    }

    /**
     * Posts a TaskRunnable with code 5 for the item to run 10 ms later on this view's queue.
     */
    public final void scheduleItemRefresh(LayoutItem layoutItem) {
        removeCallbacks(new d1_2(layoutItem, 11));
        postDelayed(new TaskRunnable(layoutItem, 5), 10L);
    }

    /**
     * mask bit 1 enables reloading and skips source overrides, bit 2 skips recording, bit 4 skips
     * zone, zone group and id overrides. setSelectModeState(11) calls it with 1 before committing.
     */
    public final void captureOverrides(int mask) {
        // Visits the group twice: the first pass loads stored overrides, the second records the new order.
        final int requestedMask = mask;
        ContainerVisitor visitor = new ContainerVisitor() {
            public int mask;
            // Counts runForEach calls; run acts only while it is 1 or 2.
            public int passes = 0;

            @Override
            public final void run() {
                int requested = this.mask = requestedMask;
                Container current = container;
                NodeStyle currentAttributes = current.attributes;
                if (currentAttributes != null && currentAttributes.groupId == Container.this.attributes.groupId) {
                    int mode = currentAttributes.selectMode;
                    // Only containers in modes 1, 2 or 4 take part; mode 4 adds mask bit 2, so it
                    // can reload but records nothing.
                    if (mode != 1 && mode != 2) {
                        if (mode != 4) {
                            return;
                        }
                        this.mask = requested | 2;
                    }
                    int pass = passes;
                    if (pass != 1) {
                        if (pass == 2) {
                            int currentMask = this.mask;
                            // Snapshot from applySelectMode: child to z-order at the start of the
                            // mode. Only its key set is used here; the orders recorded come from
                            // the children's current nodes.
                            Map map = (Map) current.selectState.zOrdersByParent.get(current);
                            if (map != null && (currentMask & 2) == 0) {
                                for (Container child : (Set<Container>) map.keySet()) {
                                    int zOrder = child.containerNode.getZOrder();
                                    // A child without a parent was removed during the mode: its
                                    // order is stored inverted here, so 3 becomes ~3 = -4, which
                                    // later reads as hidden. A child now inside another container
                                    // records its order in that container's maps.
                                    Container owner = child.parentLayout;
                                    if (owner != current) {
                                        if (owner == null) {
                                            zOrder ^= 0xffffffff;
                                            owner = current;
                                        }
                                    } else {
                                        owner = current;
                                    }
                                    // A floating clone still in place with a valid order was never
                                    // moved, so it leaves no override.
                                    if (child.floating && zOrder >= 0 && owner == current) {
                                        continue;
                                    }
                                    int populateType = child.attributes.populateType;
                                    // Types 1–3 are zone-generated: a single-zone child is keyed
                                    // by zone and a group child by its member zone list.
                                    if ((populateType != 1 && populateType != 2 && populateType != 3 ? 0 : 1) != 0) {
                                        if ((currentMask & 4) == 0) {
                                            if (child.zoneGroup == null) {
                                                if (owner.zoneOverrides == null) {
                                                    owner.zoneOverrides = new HashMap<>();
                                                }
                                                owner.zoneOverrides.put(child.zone, zOrder);
                                                continue;
                                            }
                                            if (owner.zoneGroupOverrides == null) {
                                                owner.zoneGroupOverrides = new HashMap<>();
                                            }
                                            Map groupMap = owner.zoneGroupOverrides;
                                            ZoneManager.ZoneGroup group = child.zoneGroup;
                                            ZoneManager zoneManager = ZoneManager.getInstance();
                                            group.getClass();
                                            Integer[] integers;
                                            // The key lists the group's visible zone indices,
                                            // built under the zones lock. The loop makes the list
                                            // ascending, which loadZoneGroupOverrides needs for
                                            // binarySearch. group.matchCount is recomputed on the
                                            // way. Integer[] keys hash by identity, so this put
                                            // never replaces an entry with the same members.
                                            synchronized (zoneManager.zones) {
                                                group.matchCount = 0;
                                                int i3 = 0;
                                                while (true) {
                                                    ZoneManager.Zone[] zones = zoneManager.zones;
                                                    if (i3 >= zones.length) {
                                                        break;
                                                    }
                                                    if (zones[i3].group == group && !zones[i3].pinned) {
                                                        group.matchCount++;
                                                    }
                                                    i3++;
                                                }
                                                integers = new Integer[group.matchCount];
                                                int i4 = 0;
                                                int i5 = 0;
                                                while (true) {
                                                    ZoneManager.Zone[] zones = zoneManager.zones;
                                                    if (i4 >= zones.length) {
                                                        break;
                                                    }
                                                    if (zones[i4].group == group && !zones[i4].pinned) {
                                                        integers[i5] = i4;
                                                        i5++;
                                                    }
                                                    i4++;
                                                }
                                            }
                                            groupMap.put(integers, zOrder);
                                        }
                                        continue;
                                    }
                                    if (NodeStyle.isValidUnit(populateType)) {
                                        if ((currentMask & 1) == 0) {
                                            if (owner.sourceOverrides == null) {
                                                owner.sourceOverrides = new HashMap<>();
                                            }
                                            // When this container has a tag the key gets bit
                                            // 0x8000000, which limits the entry to its own zone in
                                            // isSourceHidden; zone 2, source 7 and no tag give
                                            // 0x207.
                                            int anyZoneFlag = current.getTag() == null ? 0 : 134217728;
                                            Map sourceMap = owner.sourceOverrides;
                                            int childSource = child.source;
                                            sourceMap.put(anyZoneFlag | (child.zone << 8 | childSource), zOrder);
                                        }
                                        continue;
                                    }
                                    // Any other child is keyed by containerId.
                                    if ((currentMask & 4) == 0) {
                                        if (owner.idOverrides == null) {
                                            owner.idOverrides = new HashMap<>();
                                        }
                                        owner.idOverrides.put(child.containerId, zOrder);
                                    }
                                }
                            }
                        }
                    } else if ((this.mask & 1) != 0) {
                        SharedPreferences sharedPreferences = current.getContext()
                                .getSharedPreferences(JalrarenHelper.layoutSubdir.replace('/', ':')
                                + ":UserInterfaceOverride", 0);
                        // Same key applySelectMode uses when saving: page zOrder, a colon, then
                        // containerId.
                        String key = current.getPage().zOrder + ":" + current.containerId;
                        current.zoneOverrides = (HashMap) current.parseIntMap(sharedPreferences.getString(key + "zoneOverrides", null));
                        current.sourceOverrides = (HashMap) current.parseIntMap(sharedPreferences.getString(key + "sourceOverrides", null));
                        current.idOverrides = (HashMap) current.parseIntMap(sharedPreferences.getString(key + "idOverrides", null));
                        // Only negative entries, removed items, survive from storage; the orders
                        // of items still present are recorded again in the second pass, so stale
                        // orders cannot persist.
                        Map map = current.zoneOverrides;
                        if (map != null) {
                            Iterator iterator = map.entrySet().iterator();
                            while (iterator.hasNext()) {
                                if (((Integer) ((Map.Entry) iterator.next()).getValue()).intValue() >= 0) {
                                    iterator.remove();
                                }
                            }
                        }
                        Map map1 = current.sourceOverrides;
                        if (map1 != null) {
                            Iterator iterator = map1.entrySet().iterator();
                            while (iterator.hasNext()) {
                                if (((Integer) ((Map.Entry) iterator.next()).getValue()).intValue() >= 0) {
                                    iterator.remove();
                                }
                            }
                        }
                        Map map2 = current.idOverrides;
                        if (map2 != null) {
                            Iterator iterator = map2.entrySet().iterator();
                            while (iterator.hasNext()) {
                                if (((Integer) ((Map.Entry) iterator.next()).getValue()).intValue() >= 0) {
                                    iterator.remove();
                                }
                            }
                        }
                        // Also drops group entries whose member list no longer matches the zones.
                        current.loadZoneGroupOverrides(sharedPreferences, key);
                    }
                }
            }

            @Override
            public final void runForEach() {
                passes++;
            }
        };
        this.page.visit(visitor);
        this.page.visit(visitor);
    }

    /**
     * Loads zoneGroupOverrides and prunes it: non-negative entries, keys with fewer than two
     * zones, keys whose first zone has no group, and keys whose members differ from the group's
     * current unpinned members are removed. A stored [2,5] while zones 2, 5 and 7 form the group
     * is dropped because 7 is missing. Returns true when anything was removed.
     */
    public final boolean loadZoneGroupOverrides(SharedPreferences preferences, String key) {
        Map<Integer[], Integer> map = parseGroupMap(preferences.getString(key + "zoneGroupOverrides", null));
        zoneGroupOverrides = (HashMap) map;
        boolean removed = false;
        if (map != null) {
            Iterator<Map.Entry<Integer[], Integer>> iterator = map.entrySet().iterator();
            removed = false;
            while (iterator.hasNext()) {
                Map.Entry entry = iterator.next();
                check: {
                    if (((Integer) entry.getValue()).intValue() >= 0) {
                        iterator.remove();
                    } else {
                        Integer[] zoneIndexes = (Integer[]) entry.getKey();
                        ZoneManager.ZoneGroup group;
                        if (zoneIndexes.length >= 2) {
                            group = ZoneManager.getInstance().zones[zoneIndexes[0].intValue()].group;
                        } else {
                            group = null;
                        }
                        if (group != null) {
                            // The stored group is stale if its member zones differ from the current ones.
                            for (ZoneManager.Zone zoneEntry : ZoneManager.getInstance().zones) {
                                int member = zoneEntry.group == group && !zoneEntry.pinned ? 1 : 0;
                                if (((Arrays.binarySearch(zoneIndexes, Integer.valueOf(zoneEntry.index)) >= 0 ? 1 : 0) ^ member) != 0) {
                                    iterator.remove();
                                    break check;
                                }
                            }
                            continue;
                        }
                        iterator.remove();
                    }
                }
                // Both removal paths reach this line; a kept entry skips it through continue.
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Lays out synchronously at the current size with exact measure specs only when
     * MainActivity.animationCount is zero and no transitionSet transition runs; otherwise it falls
     * back to requestLayout.
     */
    public final void relayoutNow() {
        if (MainActivity.animationCount == 0 && transitionDepth == 0) {
            forceLayout();
            onMeasure(View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), 1073741824),
                    View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), 1073741824));
            int left = getLeft();
            int top = getTop();
            int right = getMeasuredWidth() + left;
            int bottom = getMeasuredHeight() + top;
            onLayout(false, left, top, right, bottom);
            layout(left, top, right, bottom);
        } else {
            requestLayout();
        }
    }

    /**
     * Writes only zoneGroupOverrides and keeps the ContainersHostingOverrides index in step with
     * whether any of the four maps exists. A null JSON string removes the stored key, as putString
     * does with null. The stored set is copied before editing because the set returned by
     * getStringSet must not be changed.
     */
    public final void saveZoneGroupOverrides(SharedPreferences preferences, String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key + "zoneGroupOverrides", groupOverridesToJson(zoneGroupOverrides));
        Set stringSet = preferences.getStringSet("ContainersHostingOverrides", null);
        if (zoneOverrides == null && sourceOverrides == null && zoneGroupOverrides == null && idOverrides == null) {
            if (stringSet != null) {
                if (stringSet.size() <= 1) {
                    editor.remove("ContainersHostingOverrides");
                } else {
                    HashSet set = new HashSet<>(stringSet);
                    set.remove(key);
                    editor.putStringSet("ContainersHostingOverrides", set);
                }
            }
        } else {
            Set set;
            if (stringSet == null) {
                set = new HashSet<>();
            } else {
                set = new HashSet<>(stringSet);
            }
            set.add(key);
            editor.putStringSet("ContainersHostingOverrides", set);
        }
        editor.apply();
    }

    /**
     * Makes the bit in toggleState equal on and returns whether toggleState changed. The state is
     * first reduced to the bits of computeMask plus this bit. Example: previous 0b0101, mask
     * 0b0001, bit 0b0100, on false: (0b0001 | 0b0100) & 0b0101 = 0b0101; the bit is set but should
     * be clear, so it flips to 0b0001 and the call returns true.
     */
    public final synchronized boolean applyToggle(int bit, boolean on) {
        NodeStyle nodeStyle = attributes;
        int previous = nodeStyle.toggleState;
        nodeStyle.toggleState = (nodeStyle.computeMask() | bit) & previous;
        NodeStyle nodeStyle2 = attributes;
        int state = nodeStyle2.toggleState;
        // Reads as ((state & bit) == 0) == on: the bit flips exactly when its current value
        // differs from on.
        if ((state & bit) == 0 == on) {
            nodeStyle2.toggleState = bit ^ state;
        }
        return nodeStyle2.toggleState != previous;
    }

    /**
     * Sets or clears one bit without applying computeMask. Clearing also sets bit 31, so previous
     * 8 with bit 8 cleared gives 0x80000000, which is non-zero. Returns whether toggleState
     * changed.
     */
    public final synchronized boolean setToggleBit(int bit, boolean on) {
        NodeStyle nodeStyle = attributes;
        int previous = nodeStyle.toggleState;
        if (on) {
            nodeStyle.toggleState = bit | previous;
        } else {
            nodeStyle.toggleState = ~bit & (0x80000000 | previous);
        }
        return nodeStyle.toggleState != previous;
    }

    /**
     * Climbs to the first container with behaviourFlags bits 0 and 0x8000000 both set or a swipe,
     * double tap or pinch action, and reports whether that one has two or more pointers down;
     * false when no container up the chain qualifies.
     */
    public final boolean isMultiTouchActive(LayoutItem layoutItem) {
        NodeStyle nodeStyle = attributes;
        if (nodeStyle != null && ((nodeStyle.behaviourFlags & 0x8000001) == 134217729 || nodeStyle.swipeLeftAction != null
                || nodeStyle.swipeRightAction != null || nodeStyle.doubleTapAction != null
                || nodeStyle.pinchInAction != null || nodeStyle.pinchOutAction != null)) {
            return pointerCount >= 2;
        }
        Container parent = this.parentLayout;
        return parent != null && parent.isMultiTouchActive(layoutItem);
    }

    /**
     * Shows the group customisation dialog; a null group returns at once. Colours fall back to
     * this container's active and inactive colours when the group's are 0. A new group (matchCount
     * -1) hides the dissolve view and gets no Cancel button. The button listeners are replaced
     * after show(), when getButton first returns the buttons, so they run instead of the dialog's
     * default dismissal. runnable is handed to the dismiss listener.
     */
    public final void showGroupSettings(SelectState selectState, ZoneManager.ZoneGroup zoneGroup, Runnable runnable) {
        if (zoneGroup == null) {
            return;
        }
        ViewFlipper viewFlipper = (ViewFlipper) View.inflate(getContext(),
                com.jalraren.mobileapp.R.layout.dynamic_group_settings, null);
        ColorPickerPreset colorPickerPreset = (ColorPickerPreset) viewFlipper.findViewById(com.jalraren.mobileapp.R.id.presetColourPickerView);
        ColorPickerCustom colorPickerCustom = (ColorPickerCustom) viewFlipper.findViewById(com.jalraren.mobileapp.R.id.customColourPickerView);
        TextView textView = (TextView) viewFlipper.findViewById(com.jalraren.mobileapp.R.id.customName);
        ColorPanelView colorPanelView = (ColorPanelView) viewFlipper.findViewById(com.jalraren.mobileapp.R.id.activeColour);
        ColorPanelView colorPanelView2 = (ColorPanelView) viewFlipper.findViewById(com.jalraren.mobileapp.R.id.inactiveColour);
        View dissolveView = viewFlipper.findViewById(com.jalraren.mobileapp.R.id.dissolveGroup);
        ColourPickerClickListener colourPickerListener = new ColourPickerClickListener(viewFlipper, colorPanelView, colorPickerPreset, colorPanelView2, colorPickerCustom);
        viewFlipper.findViewById(com.jalraren.mobileapp.R.id.gotoPreset).setOnClickListener(colourPickerListener);
        viewFlipper.findViewById(com.jalraren.mobileapp.R.id.gotoCustom).setOnClickListener(colourPickerListener);
        dissolveView.setOnClickListener(colourPickerListener);
        colorPanelView.setOnClickListener(colourPickerListener);
        colorPanelView2.setOnClickListener(colourPickerListener);
        int activeColour = zoneGroup.activeColour;
        colorPanelView.setColor(activeColour == 0 ? attributes.activeColour : activeColour);
        int inactiveColour = zoneGroup.inactiveColour;
        colorPanelView2.setColor(inactiveColour == 0 ? attributes.inactiveColour : inactiveColour);
        textView.setText(zoneGroup.name);
        AlertDialog.Builder builder = new AlertDialog.Builder(LayoutUtils.getActivity(getContext()));
        builder.setTitle("Customise group");
        builder.setIcon(android.R.drawable.ic_menu_preferences);
        builder.setView(viewFlipper);
        builder.setOnDismissListener(new DismissRunnable(runnable));
        builder.setPositiveButton(android.R.string.ok, null);
        if (zoneGroup.matchCount != -1) {
            builder.setNegativeButton(android.R.string.cancel, null);
        } else {
            dissolveView.setVisibility(8);
        }
        BackKeyListener keyListener = new BackKeyListener(viewFlipper);
        builder.setOnKeyListener(keyListener);
        AlertDialog dialog = builder.create();
        dialog.show();
        View negativeButton = dialog.getButton(-2);
        if (negativeButton != null) {
            negativeButton.setOnClickListener(new DiscardChangesListener(viewFlipper, dialog, 1));
        }
        View positiveButton = dialog.getButton(-1);
        if (positiveButton != null) {
            positiveButton.setOnClickListener(new ColourPickerClickListener2(this, viewFlipper, colorPickerPreset, colorPanelView, colorPanelView2, colorPickerCustom, zoneGroup, selectState, dialog, textView));
        }
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Only in mode 3 with a select state: opens the settings for that state's selected group,
     * through the container the state points at, with a PostLayoutTask for dismissal.
     */
    public final void editCurrentGroup() {
        if (attributes.selectMode == 3) {
            SelectState state = selectState;
            if (state != null) {
                Container owner = state.container;
                PostLayoutTask task = new PostLayoutTask(this, 1);
                owner.getClass();
                owner.showGroupSettings(state, state.selectedZoneGroup, task);
            }
        }
    }

    /**
     * Runs with the listener set locked. A listener gets the event only if its onStatus accepts
     * the kind, and is dropped afterwards if isActive() is true. A listener that registers or
     * unregisters on this container from onEvent, on the same thread, passes the reentrant
     * lock, and the iterator then throws ConcurrentModificationException.
     */
    public final void dispatchEvent(NetworkEvent networkEvent) {
        HashSet set = listeners;
        if (set != null) {
            synchronized (set) {
                Iterator iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    NetworkEvent.NetworkListener networkListener = (NetworkEvent.NetworkListener) iterator.next();
                    if (networkListener.onStatus(networkEvent.kind)) {
                        networkListener.onEvent(networkEvent);
                    }
                    if (networkListener.isActive()) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * A group container opens its group's settings through the parent's state. Otherwise, when the
     * parent is in mode 0, the group enters mode 3 with this container as the state's target and
     * the zone's group, or a new group with matchCount -1 and loadState 1, as selection. Sibling
     * group containers get bit 0x20000000, which hides them, and siblings on zones of the selected
     * group are selected. Finally this container itself is selected.
     */
    public final void startGroupSelection() {
        ZoneManager.ZoneGroup group = zoneGroup;
        if (group != null) {
            Container parent = this.parentLayout;
            if (parent != null) {
                showGroupSettings(parent.selectState, group, new PostLayoutTask(this, 1));
            }
        } else {
            Container parent = this.parentLayout;
            if (parent != null) {
                NodeStyle parentAttributes = parent.attributes;
                if (parentAttributes != null && parentAttributes.selectMode == 0) {
                    parent.setSelectModeState(3);
                    SelectState state = this.parentLayout.selectState;
                    if (state != null) {
                        state.container = this;
                        state.busy = false;
                        // zoneGroup is null on this path, so the first assignment yields null and
                        // the zone's group is tried next.
                        if ((state.selectedZoneGroup = zoneGroup) == null && (state.selectedZoneGroup = ZoneManager.getInstance().zones[zone].group) == null) {
                            ZoneManager.ZoneGroup newGroup = new ZoneManager.ZoneGroup();
                            state.selectedZoneGroup = newGroup;
                            newGroup.matchCount = -1;
                            newGroup.loadState = 1;
                        }
                        for (LayoutItem layoutItem : (ArrayList<LayoutItem>) this.parentLayout.children) {
                            if (layoutItem instanceof Container) {
                                Container sibling = (Container) layoutItem;
                                NodeStyle siblingAttributes = sibling.attributes;
                                if (siblingAttributes != null) {
                                    if (sibling.zoneGroup != null) {
                                        updateVisibility(layoutItem, 536870912, true, true);
                                        continue;
                                    }
                                    if ((siblingAttributes.selectFlags & 3) != 0) {
                                        int siblingZone = sibling.zone;
                                        // Zones outside 0..MAX_ZONES-1, such as -1, are skipped
                                        // before indexing.
                                        if (siblingZone >= 0 && siblingZone < ZoneManager.MAX_ZONES && this.parentLayout.selectState.selectedZoneGroup == ZoneManager.getInstance().zones[sibling.zone].group) {
                                            sibling.setSelectedInGroup(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Logged as a warning on every call, the group-container path included.
        LogHandler.logWarning("Container", "startGroupSelection");
        setSelectedInGroup(true);
    }

    /**
     * Enters mode 4 from mode 0 and activates each child container whose selectFlags has bit 0 or
     * bit 3 (mask 9).
     */
    public final void startMultiSelection() {
        NodeStyle nodeStyle = attributes;
        if (nodeStyle != null && nodeStyle.selectMode == 0) {
            setSelectModeState(4);
            if (selectState != null) {
                for (LayoutItem layoutItem : (ArrayList<LayoutItem>) children) {
                    if (layoutItem instanceof Container) {
                        Container child = (Container) layoutItem;
                        NodeStyle childAttributes = child.attributes;
                        if (childAttributes != null && (childAttributes.selectFlags & 9) != 0) {
                            child.setSelectedInGroup(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when any set in list contains the zone; false for an empty list.
     */
    public final boolean isInAnyZoneSet(ZoneManager.Zone zoneEntry, List<ZoneManager.ZoneSet> list) {
        for (ZoneManager.ZoneSet zoneSet : list) {
            if (zoneSet.zones.contains(zoneEntry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * In modes 3 and 4 gathers the child containers of every container sharing this group; if any
     * is inactive all become active, otherwise all become inactive. Three children with one
     * inactive all end active, and a second call makes them all inactive. Other modes leave the
     * list empty and change nothing. anyInactive is a one-element array so the anonymous visitor
     * can write to it.
     */
    public final void toggleAllActivated() {
        ArrayList list = new ArrayList<>();
        boolean[] anyInactive = new boolean[1];
        int mode = attributes.selectMode;
        if (mode == 3 || mode == 4) {
            page.visit(new ContainerVisitor() {
                @Override
                public final void run() {
                    Container current = container;
                    NodeStyle currentAttributes = current.attributes;
                    if (currentAttributes != null && currentAttributes.groupId == Container.this.attributes.groupId) {
                        for (LayoutItem layoutItem : (ArrayList<LayoutItem>) current.children) {
                            if (layoutItem instanceof Container) {
                                View view = (Container) layoutItem;
                                list.add(view);
                                if (!anyInactive[0] && !view.isActivated()) {
                                    anyInactive[0] = true;
                                }
                            }
                        }
                    }
                }
            });
        }
        for (Container container : (ArrayList<Container>) list) {
            container.setActivated(anyInactive[0]);
        }
    }

    /**
     * Changes this container's select mode and returns its state afterward, null once it leaves.
     * In modes 1, 2 and 4, mode 11 first saves all four override maps and 10 first restores the
     * snapshot; mode 3 skips both. Every child then gets refreshChildFlags. Entering 1–4 from 0
     * deactivates children, adopts the given state or a new one and snapshots each selectable
     * child's z-order. Leaving with 0, 10 or 11 resets to 0, runs a deferred refresh, drops the
     * state and deactivates children.
     */
    public final SelectState applySelectMode(int mode, SelectState state) {
        int currentMode = attributes.selectMode;
        if (currentMode == 1 || currentMode == 2 || currentMode == 4) {
            if (mode != 10) {
                if (mode == 11) {
                    // Saves under pageZOrder:containerId in the file restoreOverrides reads, then
                    // adds or removes that key in ContainersHostingOverrides depending on whether
                    // any map is left. intMapToJson gives null for an empty map, which removes
                    // that entry.
                    SharedPreferences sharedPreferences = getContext()
                            .getSharedPreferences(JalrarenHelper.layoutSubdir.replace('/', ':') + ":UserInterfaceOverride",
                            0);
                    String key = getPage().zOrder + ":" + containerId;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(key + "zoneOverrides", intMapToJson(zoneOverrides));
                    editor.putString(key + "sourceOverrides", intMapToJson(sourceOverrides));
                    editor.putString(key + "zoneGroupOverrides", groupOverridesToJson(zoneGroupOverrides));
                    editor.putString(key + "idOverrides", intMapToJson(idOverrides));
                    Set stringSet = sharedPreferences.getStringSet("ContainersHostingOverrides", null);
                    if (zoneOverrides == null && sourceOverrides == null && zoneGroupOverrides == null && idOverrides == null) {
                        if (stringSet != null) {
                            if (stringSet.size() <= 1) {
                                editor.remove("ContainersHostingOverrides");
                            } else {
                                HashSet set = new HashSet<>(stringSet);
                                set.remove(key);
                                editor.putStringSet("ContainersHostingOverrides", set);
                            }
                        }
                    } else {
                        Set set;
                        if (stringSet == null) {
                            set = new HashSet<>();
                        } else {
                            set = new HashSet<>(stringSet);
                        }
                        set.add(key);
                        editor.putStringSet("ContainersHostingOverrides", set);
                    }
                    editor.apply();
                }
            } else {
                // Restore path: each snapshotted child gets its earlier z-order back, and one
                // moved elsewhere or removed is pulled back and reattached here.
                TransitionManager.beginDelayedTransition(getRootPage().detach, transitionSet);
                requestLayout();
                SelectState current = selectState;
                Map map = (Map) current.zOrdersByParent.get(this);
                if (map != null) {
                    containerNode.suppressZOrderDistinction(true);
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        Container key = (Container) entry.getKey();
                        Integer value = (Integer) entry.getValue();
                        if (value != null) {
                            int intValue = value;
                            // The snapshot's sign bit carries the owner's floating flag;
                            // 0x80000005 restores floating true and z-order 5.
                            current.owner().floating = (0x80000000 & intValue) != 0;
                            if (key.parentLayout != this) {
                                key.detachFromParent();
                                key.parentLayout = null;
                            }
                            key.containerNode.setZOrder(intValue & 0x7fffffff);
                            if (key.parentLayout == null) {
                                attachView(key, key.containerNode);
                                key.parentLayout = this;
                                children.add(key);
                            }
                        }
                    }
                    containerNode.suppressZOrderDistinction(false);
                }
            }
        }
        for (LayoutItem layoutItem : (ArrayList<LayoutItem>) children) {
            refreshChildFlags(layoutItem, mode);
        }
        // Entering happens only from mode 0; a container already in a select mode keeps its mode
        // and state.
        if (mode == 1 || mode == 2 || mode == 3 || mode == 4) {
            if (attributes.selectMode == 0) {
                dispatchSetActivated(false);
                attributes.selectMode = mode;
                if (state != null) {
                    selectState = state;
                } else {
                    selectState = new SelectState();
                }
                SelectState current = selectState;
                current.getClass();
                HashMap map = new HashMap<>();
                current.zOrdersByParent.put(this, map);
                for (LayoutItem layoutItem : (ArrayList<LayoutItem>) children) {
                    if (layoutItem instanceof Container) {
                        Container child = (Container) layoutItem;
                        NodeStyle childAttributes = child.attributes;
                        if (childAttributes != null && childAttributes.selectFlags != 0) {
                            // Values gain Integer.MIN_VALUE while the state's owner is floating,
                            // which the restore path reads back.
                            map.put(child, child.containerNode.getZOrder() | (current.owner().floating ? Integer.MIN_VALUE : 0));
                        }
                    }
                }
            }
        } else if (mode == 0 || mode == 10 || mode == 11) {
            attributes.selectMode = 0;
            SelectState current = selectState;
            // A refresh deferred by onItemsChanged during mode 3 runs now through
            // MainActivity.scheduleRefresh(16).
            if (current.refreshPending) {
                current.refreshPending = false;
                Activity activity = LayoutUtils.getActivity(getContext());
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).scheduleRefresh(16);
                }
            }
            selectState = null;
            // Kind 268435464 is 0x10000008, sent with value 255 like the one below.
            dispatchSetActivated(false);
        }
        if (listeners != null) {
            // Kind 268435712 is 0x10000100, sent with value 255. A Container's onStatus rejects it
            // and its onEvent skips it, so Container listeners do not react.
            dispatchEvent(new NetworkEvent(this, 268435712, 255));
        }
        return selectState;
    }

    /**
     * Depth-first through child containers only, not popups or pages; returns the first container
     * whose itemId matches, or null.
     */
    public final Container findByItemId(int itemId) {
        Container found = null;
        for (LayoutItem layoutItem : (ArrayList<LayoutItem>) children) {
            if (!(layoutItem instanceof Container)) {
                continue;
            }
            found = (Container) layoutItem;
            NodeStyle nodeStyle = found.attributes;
            if (nodeStyle != null && nodeStyle.itemId == itemId) {
                break;
            }
            found = found.findByItemId(itemId);
            if (found != null) {
                break;
            }
        }
        return found;
    }

    /**
     * Writes each key as the JSON text of its zone list, so a map {[2,5] to -3} becomes
     * {"[2,5]":-3}; parseGroupMap reverses it. A null or empty map, or a JSONException, gives
     * null.
     */
    public final String groupOverridesToJson(Map<Integer[], Integer> map) {
        if (map != null && map.size() > 0) {
            try {
                JSONObject object = new JSONObject();
                for (Map.Entry<Integer[], Integer> entry : map.entrySet()) {
                    JSONArray array = new JSONArray();
                    Integer[] key = entry.getKey();
                    for (Integer integer : key) {
                        array.put(integer);
                    }
                    object.put(array.toString(), entry.getValue());
                }
                return object.toString();
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * Rebuilds the children generated from the template layoutItem: types 1–3 one per zone, types
     * 4–8 one per source. Existing items for the same zone or source are reused and others cloned
     * as floating. Items with a stored override move to the end sorted by z-order. Returns the
     * earlier generated items that were not reused, or null for other types, for a zone without
     * bound input, or on the early exit of option 0x10.
     */
    public final List<LayoutItem> populateSelection(LayoutItem layoutItem) {
        NodeStyle attributes = layoutItem.getAttributes();
        int populateType = attributes.populateType;
        List list = null;
        switch (populateType) {
            case 1:
            case 2:
            case 3: {
                int options = attributes.populateOptions;
                Set<Integer> activeZones = getRootPage().pendingIds;
                List<LayoutItem> existing = itemsOfType(populateType);
                ArrayList created = new ArrayList<>(children.size());
                children.removeAll(existing);
                LayoutItem.CloneParams cloneParams = new LayoutItem.CloneParams();
                // Ids for clones come in a block per call: idSequence 0 gives 589815, 1 gives
                // 655350; copyInto then increments nextId for each container it copies.
                cloneParams.nextId = page.host.idSequence++ * 65535 + 589815;
                ZoneManager zoneManager = ZoneManager.getInstance();
                // populateOptions bits: 1 clear collapses active zone sets into their first zone,
                // 4 clear counts group members and adds group containers, 8 clear includes this
                // container's own zone, 0x10 set returns early when this container's zone belongs
                // to an unpinned group.
                boolean collapseSets = (options & 1) == 0;
                boolean countGroups = (options & 4) == 0;
                boolean includeOwnZone = (options & 8) == 0;
                boolean skipIfGrouped = (options & 0x10) != 0;
                ZoneManager.Zone[] lockZones = zoneManager.zones;
                // The zones array serves as the lock while zones are read and group counts
                // written.
                synchronized (lockZones) {
                    List<ZoneManager.ZoneSet> zoneSets;
                    if (collapseSets) {
                        zoneSets = new ArrayList<>();
                    } else {
                        zoneSets = null;
                    }
                    // Counting starts from zero for each group; the early exit for option 0x10
                    // happens in this loop.
                    if (countGroups) {
                        int i6 = 0;
                        while (true) {
                            ZoneManager.Zone[] zones = zoneManager.zones;
                            if (i6 >= zones.length) {
                                break;
                            }
                            if (zones[i6].group != null) {
                                zones[i6].group.matchCount = 0;
                                if (i6 == zone && skipIfGrouped && !zones[i6].pinned) {
                                    return null;
                                }
                            }
                            i6++;
                        }
                    }
                    // Zones from 1 upward are handled first and zone 0 after the loop, so zone 0's
                    // item lands last among the unsorted ones.
                    int i6 = 1;
                    ZoneManager.Zone[] zones;
                    while (true) {
                        zones = zoneManager.zones;
                        if (i6 >= zones.length) {
                            break;
                        }
                        skip: {
                            // Type 3 takes every zone, type 1 only zones with a bound input, type
                            // 2 only zones without; hidden zones never appear, and the own zone
                            // only with option 8 clear.
                            if ((populateType == 3 || (zones[i6].boundInput != null ? 1 : 0) == (populateType == 1 ? 1 : 0))
                                    && (!isZoneHidden(i6) && (i6 != zone || includeOwnZone))) {
                                // With collapsing, a zone whose active set already contributed is
                                // skipped, and the first zone of an active set registers that set.
                                if (collapseSets && isInAnyZoneSet(zoneManager.zones[i6], zoneSets)) {
                                    break skip;
                                }
                                if (collapseSets) {
                                    ZoneManager.ZoneSet zoneSet = zoneManager.zoneSetAt(i6);
                                    if (zoneSet != null && zoneSet.active) {
                                        zoneSets.add(zoneSet);
                                    }
                                }
                                // Reuse keeps an existing item with its view and state; otherwise
                                // a floating clone is made for the zone's index.
                                LayoutItem item = findByZone(i6, existing);
                                if (item == null) {
                                    cloneParams.zone = zoneManager.zones[i6].index;
                                    if (layoutItem instanceof Container) {
                                        Container container = ((Container) layoutItem).cloneWith(cloneParams);
                                        item = container;
                                        container.floating = true;
                                    } else {
                                        item = layoutItem.copyWith(null, cloneParams);
                                    }
                                }
                                // Each zone shown is added to the root page's pendingIds.
                                activeZones.add(item.getZone());
                                created.add(item);
                            }
                            // Group membership is counted for every zone not skipped by
                            // collapsing, including zones of another type or hidden ones.
                            if (countGroups) {
                                ZoneManager.Zone[] zones2 = zoneManager.zones;
                                if (zones2[i6].group != null && !zones2[i6].pinned) {
                                    zones2[i6].group.matchCount++;
                                }
                            }
                        }
                        i6++;
                    }
                    if ((populateType == 3 || (zones[0].boundInput != null ? 1 : 0) == (populateType == 1 ? 1 : 0))
                            && (!isZoneHidden(0) && (zone != 0 || includeOwnZone) && (!collapseSets || !isInAnyZoneSet(zoneManager.zones[0], zoneSets)))) {
                        LayoutItem item = findByZone(0, existing);
                        if (item == null) {
                            cloneParams.zone = zoneManager.zones[0].index;
                            if (layoutItem instanceof Container) {
                                Container container = ((Container) layoutItem).cloneWith(cloneParams);
                                item = container;
                                container.floating = true;
                            } else {
                                item = layoutItem.copyWith(null, cloneParams);
                            }
                        }
                        activeZones.add(item.getZone());
                        created.add(item);
                    }
                    // Items with a zoneOverrides entry take its z-order, stop floating and move to
                    // the end, sorted with LayoutUtils.sortByZOrder.
                    if (zoneOverrides != null) {
                        ArrayList ordered = new ArrayList<>(zoneOverrides.size());
                        for (Map.Entry entry : (Set<Map.Entry>) zoneOverrides.entrySet()) {
                            int zoneKey = (Integer) entry.getKey();
                            Iterator iterator = created.iterator();
                            while (iterator.hasNext()) {
                                LayoutItem item = (LayoutItem) iterator.next();
                                if (item.getZone() == zoneKey) {
                                    int zOrder = (Integer) entry.getValue();
                                    item.getNode().setZOrder(zOrder);
                                    if (item instanceof Container) {
                                        ((Container) item).floating = false;
                                    }
                                    iterator.remove();
                                    ordered.add(item);
                                    break;
                                }
                            }
                        }
                        LayoutUtils.sortByZOrder(ordered);
                        created.addAll(ordered);
                    }
                    // Adds one container per group with two or more unpinned members. Resetting
                    // matchCount to 0 at the group's first zone makes its other zones fail the
                    // test: members 1, 2 and 3 count 3, so only zone 1 yields the container.
                    if (countGroups && layoutItem instanceof Container) {
                        ZoneManager.Zone[] zones3 = zoneManager.zones;
                        if (zones3[0].group != null && !zones3[0].pinned) {
                            zones3[0].group.matchCount++;
                        }
                        int i7 = 1;
                        while (true) {
                            ZoneManager.Zone[] zones4 = zoneManager.zones;
                            if (i7 >= zones4.length) {
                                break;
                            }
                            ZoneManager.ZoneGroup group = zones4[i7].group;
                            if (group != null && !zones4[i7].pinned && group.matchCount >= 2) {
                                group.matchCount = 0;
                                boolean groupHidden = false;
                                // A group is hidden when a negative zoneGroupOverrides entry
                                // resolves to it through findActiveGroup.
                                Map map = zoneGroupOverrides;
                                if (map != null) {
                                    Iterator iterator = map.entrySet().iterator();
                                    while (iterator.hasNext()) {
                                        Map.Entry entry = (Map.Entry) iterator.next();
                                        if (((Integer) entry.getValue()).intValue() < 0
                                                && ZoneManager.ZoneGroup.findActiveGroup(ZoneManager.getInstance(), (Integer[]) entry.getKey()) == group) {
                                            groupHidden = true;
                                            break;
                                        }
                                    }
                                }
                                if (!groupHidden) {
                                    Iterator iterator = ((ArrayList) existing).iterator();
                                    Container groupContainer;
                                    while (true) {
                                        if (!iterator.hasNext()) {
                                            groupContainer = null;
                                            break;
                                        }
                                        LayoutItem item = (LayoutItem) iterator.next();
                                        if (!(item instanceof Container)) {
                                            continue;
                                        }
                                        groupContainer = (Container) item;
                                        if (groupContainer.zoneGroup == group) {
                                            break;
                                        }
                                    }
                                    // A reused group container moves to the zone where the group
                                    // was found; a new one is cloned with that zone and group and
                                    // given this container as parent.
                                    if (groupContainer == null) {
                                        cloneParams.zone = i7;
                                        cloneParams.group = group;
                                        groupContainer = ((Container) layoutItem).cloneWith(cloneParams);
                                        groupContainer.floating = true;
                                        groupContainer.setParentLayout(this);
                                    } else {
                                        groupContainer.setZone(i7);
                                    }
                                    created.add(groupContainer);
                                    // Group containers get bit 0x20000000, hiding them, while the
                                    // template's parent is in group select mode 3, and lose it
                                    // otherwise.
                                    if (groupContainer.attributes != null) {
                                        updateVisibility(groupContainer, 536870912, ((Container) layoutItem).parentLayout.selectState != null && ((Container) layoutItem).parentLayout.attributes.selectMode == 3,
                                                true);
                                    }
                                }
                            }
                            i7++;
                        }
                        if (zoneGroupOverrides != null) {
                            ArrayList ordered = new ArrayList<>(zoneGroupOverrides.size());
                            for (Map.Entry entry : (Set<Map.Entry>) zoneGroupOverrides.entrySet()) {
                                Integer[] key = (Integer[]) entry.getKey();
                                int zOrder = (Integer) entry.getValue();
                                Iterator iterator = created.iterator();
                                while (iterator.hasNext()) {
                                    LayoutItem item = (LayoutItem) iterator.next();
                                    if (item instanceof Container && ((Container) item).zoneGroup != null
                                            && ((Container) item).zoneGroup == ZoneManager.ZoneGroup.findActiveGroup(zoneManager, key)) {
                                        ((Container) item).containerNode.setZOrder(zOrder);
                                        ((Container) item).floating = false;
                                        iterator.remove();
                                        ordered.add(item);
                                        break;
                                    }
                                }
                            }
                            LayoutUtils.sortByZOrder(ordered);
                            created.addAll(ordered);
                        }
                    }
                }
                // Reused items are taken out of the returned list, so it holds only items that are
                // no longer generated.
                children.addAll(created);
                ((ArrayList) existing).removeAll(created);
                return existing;
            }
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                List<LayoutItem> existing = itemsOfType(populateType);
                ArrayList created = new ArrayList<>(children.size());
                children.removeAll(existing);
                LayoutItem.CloneParams cloneParams = new LayoutItem.CloneParams();
                cloneParams.nextId = page.host.idSequence++ * 65535 + 589815;
                ZoneManager zoneManager = ZoneManager.getInstance();
                // A template without a zone uses the current zone, then the last zone.
                int itemZone = layoutItem.getZone();
                if (itemZone == -1) {
                    itemZone = zoneManager.currentZone;
                    if (itemZone == -1) {
                        itemZone = zoneManager.lastZone;
                    }
                }
                // Without a bound input on that zone nothing is created and null is returned.
                if (zoneManager.zones[itemZone].boundInput != null) {
                    if (populateType == 4 || populateType == 6 || populateType == 7 || populateType == 8) {
                        // The first 26 sources are plain ones: type 7 takes all, types 4 and 8
                        // those with no state for the zone's input, type 6 those with one; hidden
                        // sources are skipped.
                        for (int i2 = 0; i2 < 26; i2++) {
                            if ((populateType == 7 || (zoneManager.sources[i2].getState(zoneManager.zones[itemZone].boundInput) != null) != (populateType == 4 || populateType == 8)) && !isSourceHidden(i2, itemZone)) {
                                LayoutItem item = findBySource(i2, existing);
                                if (item == null) {
                                    cloneParams.source = i2;
                                    if (layoutItem instanceof Container) {
                                        Container container = ((Container) layoutItem).cloneWith(cloneParams);
                                        item = container;
                                        container.floating = true;
                                    } else {
                                        item = layoutItem.copyWith(null, cloneParams);
                                    }
                                }
                                created.add(item);
                            }
                        }
                    }
                    if (populateType == 5 || populateType == 8) {
                        // Distributed sources from index 26 upward are added for types 5 and 8
                        // when the input's type is neither 0 nor 1, and only while the source is
                        // not active.
                        byte inputType = zoneManager.zones[itemZone].boundInput.type;
                        if ((inputType != 0 && inputType != 1 ? 1 : 0) != 0) {
                            int i2 = 26;
                            while (true) {
                                ZoneManager.Source[] sources = zoneManager.sources;
                                if (i2 >= sources.length) {
                                    break;
                                }
                                ZoneManager.DistributedSource distributedSource = (ZoneManager.DistributedSource) sources[i2];
                                skip: {
                                    if (!distributedSource.isSourceActive() && !isSourceHidden(i2, itemZone)) {
                                        // Type 8 skips a distributed source whose linked source is
                                        // hidden, and one whose linked source already has an item
                                        // unless the two states differ and either is enabled; link
                                        // types 5 and 20 bypass these checks.
                                        if (populateType == 8) {
                                            byte linkType = distributedSource.zoneLink.type;
                                            if (linkType != 5 && linkType != 20) {
                                                if (isSourceHidden(distributedSource.linkedIndex, itemZone)) {
                                                    break skip;
                                                }
                                                for (LayoutItem item : (ArrayList<LayoutItem>) created) {
                                                    int itemSource = item.getSource();
                                                    int linkedIndex = distributedSource.linkedIndex;
                                                    if (itemSource == linkedIndex) {
                                                        ZoneManager.Source.SourceState state = zoneManager.sources[linkedIndex].getState(zoneManager.zones[itemZone].boundInput);
                                                        ZoneManager.Source.SourceState state2 = zoneManager.sources[distributedSource.linkedIndex].getState(distributedSource.zoneLink);
                                                        if (state != state2
                                                                && (state != null && state.enabled || state2 != null && state2.enabled)) {
                                                            continue;
                                                        }
                                                        break skip;
                                                    }
                                                }
                                            }
                                        }
                                        LayoutItem item = findBySource(i2, existing);
                                        if (item == null) {
                                            cloneParams.source = i2;
                                            if (layoutItem instanceof Container) {
                                                Container container = ((Container) layoutItem).cloneWith(cloneParams);
                                                item = container;
                                                container.floating = true;
                                            } else {
                                                item = layoutItem.copyWith(null, cloneParams);
                                            }
                                        }
                                        created.add(item);
                                    }
                                }
                                i2++;
                            }
                        }
                    }
                    // Each override applies to the first created item with its source: a same-zone
                    // entry always, another zone's entry under the rules of isSourceHidden. A
                    // negative or non-applying order leaves the item where it is, and the search
                    // for that entry ends there.
                    if (sourceOverrides != null) {
                        ArrayList ordered = new ArrayList<>(sourceOverrides.size());
                        for (Map.Entry entry : (Set<Map.Entry>) sourceOverrides.entrySet()) {
                            int key = (Integer) entry.getKey();
                            Iterator iterator = created.iterator();
                            while (iterator.hasNext()) {
                                LayoutItem item = (LayoutItem) iterator.next();
                                int itemSource = item.getSource();
                                if ((key & 0xff) == itemSource) {
                                    int keyZone = key >> 8 & 0xff;
                                    int zOrder;
                                    if (keyZone == itemZone) {
                                        zOrder = (Integer) entry.getValue();
                                    } else if ((key & 0x8000000) == 0) {
                                        CommandHolder input1 = ZoneManager.getInstance().zones[keyZone].boundInput;
                                        CommandHolder input2 = ZoneManager.getInstance().zones[itemZone].boundInput;
                                        if (input1 == input2 || !ZoneManager.getInstance().sources[itemSource].isLinked(input1) && !ZoneManager.getInstance().sources[itemSource].isLinked(input2)) {
                                            zOrder = (Integer) entry.getValue();
                                        } else {
                                            zOrder = -1;
                                        }
                                    } else {
                                        zOrder = -1;
                                    }
                                    if (zOrder >= 0) {
                                        item.getNode().setZOrder(zOrder);
                                        if (item instanceof Container) {
                                            ((Container) item).floating = false;
                                        }
                                        iterator.remove();
                                        ordered.add(item);
                                    }
                                    break;
                                }
                            }
                        }
                        LayoutUtils.sortByZOrder(ordered);
                        created.addAll(ordered);
                    }
                    children.addAll(created);
                    ((ArrayList) existing).removeAll(created);
                    list = existing;
                }
                return list;
            }
            default:
                return null;
        }
    }

    /**
     * With a yoga host or scroll layout the view goes into that container's layout while
     * registerChild records the node with this container; otherwise addChild adds both here.
     */
    public final void attachView(View view, YogaNode node) {
        if (yogaHost != null) {
            registerChild(node, view);
            yogaHost.getContentLayout().addView(view);
        } else if (scrollLayout != null) {
            registerChild(node, view);
            scrollLayout.getLayout().addView(view);
        } else {
            addChild(view, node);
        }
    }

    /**
     * Depth-first over child containers, popup layouts and page contents: each is run, then
     * descended into unless result went negative, which also stops the remaining siblings and
     * every level above.
     */
    public final void visitContainers(ContainerVisitor visitor) {
        for (LayoutItem layoutItem : (ArrayList<LayoutItem>) children) {
            if (visitor.result < 0) {
                break;
            }
            if (layoutItem instanceof Container) {
                Container container = visitor.container = (Container) layoutItem;
                visitor.run();
                if (visitor.result >= 0) {
                    container.visitContainers(visitor);
                }
                continue;
            }
            if (layoutItem instanceof YogaAnimatedView) {
                Container container = visitor.container = ((YogaAnimatedView) layoutItem).getPopUpLayout();
                visitor.run();
                if (visitor.result >= 0) {
                    container.visitContainers(visitor);
                }
                continue;
            }
            if (layoutItem instanceof Page) {
                Container container = visitor.container = ((Page) layoutItem).getContents().detach;
                visitor.run();
                if (visitor.result >= 0) {
                    container.visitContainers(visitor);
                }
            }
        }
    }

    /**
     * Copies toggledNode into the node when toggleState is non-zero, else defaultNode, then
     * relayouts. With behaviourFlags 0x2000000, bit 0x10000000 of visibilityState follows the
     * toggle. Flag 1 lets an untoggled container pass toggle bit 4 to group peers; flag 2 updates
     * rule-4 visibility of direct children. Ends by sending kind 268435464 (0x10000008).
     */
    public final void updateStyleState(boolean withTransition, int flags) {
        NodeStyle nodeStyle = attributes;
        boolean toggled;
        if (nodeStyle.toggleState != 0) {
            toggled = true;
        } else {
            toggled = false;
        }
        containerNode.copyStyle(toggled ? nodeStyle.toggledNode : nodeStyle.defaultNode);
        if (withTransition) {
            TransitionManager.beginDelayedTransition(getRootPage().detach, transitionSet);
        }
        if ((attributes.behaviourFlags & 0x2000000) != 0) {
            updateVisibility(this, 268435456, toggled, false);
        }
        requestLayout();
        if (flags != 0) {
            Container parent = this.parentLayout;
            if (parent != null && parent.attributes != null) {
                boolean isToggled = toggled;
                getRootPage().visitItems(new ContainerVisitor() {
                    @Override
                    public final void run() {
                        NodeStyle itemAttributes = item.getAttributes();
                        Container itemParent = item.getParentLayout();
                        LayoutItem current = item;
                        Container outer = Container.this;
                        if (current != outer && itemAttributes != null && itemParent != null) {
                            NodeStyle parentAttributes = itemParent.attributes;
                            if (parentAttributes != null) {
                                if (current instanceof Container) {
                                    container = (Container) current;
                                    if (!isToggled) {
                                        int groupId = outer.parentLayout.attributes.groupId;
                                        // Peers are containers under parents of this container's
                                        // parent's group, with behaviourFlags 0x800 or 2. Edge-4
                                        // peers need flag 1; position-flag peers are set without
                                        // it. A peer whose zero-ness flips is restyled with flags
                                        // 0, which stops the propagation there.
                                        if (groupId != -1 && parentAttributes.groupId == groupId && (itemAttributes.behaviourFlags & 0x802) != 0) {
                                            int previousState = itemAttributes.toggleState;
                                            if (itemAttributes.hasEdge(4) && (flags & 1) != 0) {
                                                container.applyToggle(4, true);
                                            } else if (itemAttributes.hasPositionFlag(4)) {
                                                container.setToggleBit(4, true);
                                            }
                                            if ((previousState == 0) != (itemAttributes.toggleState == 0)) {
                                                container.updateStyleState(false, 0);
                                            }
                                        }
                                    }
                                }
                                if ((flags & 2) != 0) {
                                    // Direct children with visibility rule 4 get state bit 4 set
                                    // while this container is untoggled and cleared while toggled.
                                    if (itemParent == outer && (itemAttributes.visibilityFlags & 4) != 0) {
                                        Container.updateVisibility(item, 4, outer.attributes.toggleState == 0, false);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
        if (listeners != null) {
            dispatchEvent(new NetworkEvent(this, 268435464, 255));
        }
    }

    @Override
    public final void onStateChanged(NetworkEvent.NetworkListener listener, boolean add) {
        synchronized (this) {
            if (listeners == null) {
                listeners = new HashSet<>();
            }
        }
        synchronized (listeners) {
            if (add) {
                listeners.add(listener);
            } else {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Returns the first item with that source, group containers included, or null.
     */
    public final LayoutItem findBySource(int sourceIndex, List<LayoutItem> list) {
        for (LayoutItem layoutItem : list) {
            if (layoutItem.getSource() == sourceIndex) {
                return layoutItem;
            }
        }
        return null;
    }

    @Override
    public final void dispatchSetActivated(boolean activated) {
        if (getLayout() == this) {
            super.dispatchSetActivated(activated);
        } else {
            for (LayoutItem layoutItem : (ArrayList<LayoutItem>) this.children) {
                layoutItem.getView().setActivated(activated);
            }
        }
    }

    @Override
    public final void dispatchSetSelected(boolean selected) {
        if (getLayout() == this) {
            super.dispatchSetSelected(selected);
        } else {
            for (LayoutItem layoutItem : (ArrayList<LayoutItem>) this.children) {
                layoutItem.getView().setSelected(selected);
            }
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (!drawing) {
            SwipeDeleteView swipeDeleteView = this.deleteView;
            boolean shifted = swipeDeleteView != null && swipeDeleteView.offset > 0;
            if (shifted) {
                canvas.save();
                canvas.translate(-this.deleteView.offset, 0.0F);
            }
            super.draw(canvas);
            if (shifted) {
                canvas.restore();
                canvas.save();
                canvas.translate(getWidth() - this.deleteView.offset, 0.0F);
                drawing = true;
                try {
                    this.deleteView.drawContent(canvas);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                drawing = false;
                canvas.restore();
            }
        } else {
            LogHandler.logWarning("Container", "Ignoring recursive call to draw!");
        }
    }

    /**
     * Returns the first item on the zone, skipping group containers so they are never reused for a
     * single zone.
     */
    public final LayoutItem findByZone(int zoneIndex, List<LayoutItem> list) {
        for (LayoutItem layoutItem : list) {
            if (layoutItem.getZone() == zoneIndex && (!(layoutItem instanceof Container) || ((Container) layoutItem).zoneGroup == null)) {
                return layoutItem;
            }
        }
        return null;
    }

    @Override
    public final LayoutItem copyWith(Container parent, LayoutItem.CloneParams cloneParams) {
        Container container = new Container(getContext(), page);
        copyInto(container, cloneParams);
        container.containerNode.setZOrder(containerNode.getZOrder());
        return container;
    }

    /**
     * This container or its nearest ancestor with a toggledNode; null when none has one.
     */
    public final Container findLayoutContainer() {
        NodeStyle nodeStyle = attributes;
        if (nodeStyle != null && nodeStyle.toggledNode != null) {
            return this;
        }
        Container parent = this.parentLayout;
        if (parent != null) {
            return parent.findLayoutContainer();
        }
        return null;
    }

    @Override
    public Page getEnclosingScrollView() {
        Container parent = this.parentLayout;
        if (parent != null) {
            Page parentScroll = parent.scrollLayout;
            if (parentScroll != null) {
                return parentScroll;
            }
            return LayoutUtils.findScrollContainer(this);
        }
        return null;
    }

    /**
     * The ViewGroup that holds the child views: the host's content layout, the scroll layout's
     * inner layout, or this view.
     */
    public ViewGroup getLayout() {
        LayoutFragment host = this.yogaHost;
        if (host != null) {
            return host.getContentLayout();
        }
        Page scroll = scrollLayout;
        if (scroll != null) {
            return scroll.getLayout();
        }
        return this;
    }

    /**
     * Climbs out of nested pages: a HostView whose root container sits in a YogaAnimatedView
     * defers to that popup's parent, and a LayoutHostView inside a Page, directly or one level
     * down, defers to that page's parent. Any other case returns this container's page.
     * Transitions begin on the root page's container so the whole screen is covered.
     */
    public Page2 getRootPage() {
        Page2 layoutPage = page;
        if (layoutPage instanceof HostView) {
            ViewParent parent = ((HostView) layoutPage).detach.getParent();
            if (parent instanceof YogaAnimatedView) {
                return ((YogaAnimatedView) parent).getParentLayout().getRootPage();
            }
        } else if (layoutPage instanceof LayoutHostView) {
            ViewParent parent = ((LayoutHostView) layoutPage).detach.getParent();
            if (parent instanceof Page) {
                return ((Page) parent).getParentLayout().getRootPage();
            }
            if (parent != null) {
                ViewParent grandParent = parent.getParent();
                if (grandParent instanceof Page) {
                    return ((Page) grandParent).getParentLayout().getRootPage();
                }
            }
        }
        return page;
    }

    @Override
    public final boolean onStatus(int kind) {
        NodeStyle nodeStyle = attributes;
        if (nodeStyle != null) {
            int flags = nodeStyle.behaviourFlags;
            if (((flags & 0x2008) != 0 || nodeStyle.activeColour != 0 || nodeStyle.inactiveColour != 0) && (kind & 1) != 0) {
                return true;
            }
            if (((flags & 0x4010) != 0 || nodeStyle.sourceActiveColour != 0 || nodeStyle.sourceInactiveColour != 0) && (kind & 0x800) != 0) {
                return true;
            }
            ArrayList list = overlayChildren;
            if (list != null && (scrollLayout != null || page instanceof LayoutHostView)) {
                for (LayoutItem layoutItem : (ArrayList<LayoutItem>) list) {
                    int type = layoutItem.getAttributes().populateType;
                    if (type != 1) {
                        if (type != 8 && type != 4 && type != 5) {
                            continue;
                        }
                    } else if ((0x800000 & kind) != 0) {
                        return true;
                    }
                    if ((kind & 0x800) != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final void attachTo(Container container) {
        if (yogaHost != null) {
            if (container.containerNode.indexOf(containerNode) == -1) {
                YogaNode parentNode = container.containerNode;
                parentNode.addChildAt(containerNode, parentNode.getChildCount());
            }
        } else {
            container.attachView(this, containerNode);
            if (isActivated()) {
                setActivated(true);
            }
        }
    }

    /**
     * Depth-first through nested child containers; null when no containerId matches.
     */
    public final Container findById(int id) {
        Container found = null;
        for (LayoutItem layoutItem : (ArrayList<LayoutItem>) children) {
            if (!(layoutItem instanceof Container)) {
                continue;
            }
            found = (Container) layoutItem;
            if (found.containerId == id) {
                break;
            }
            found = found.findById(id);
            if (found != null) {
                break;
            }
        }
        return found;
    }

    /**
     * This container or its nearest ancestor whose selectFlags holds every bit of flags, e.g.
     * flags 5 needs bits 0 and 2.
     */
    public final Container findWithSelectFlags(int flags) {
        NodeStyle nodeStyle = attributes;
        if (nodeStyle != null && (nodeStyle.selectFlags & flags) == flags) {
            return this;
        }
        Container parent = this.parentLayout;
        if (parent != null) {
            return parent.findWithSelectFlags(flags);
        }
        return null;
    }

    @Override
    public final boolean isEnabled2() {
        NodeStyle nodeStyle = attributes;
        boolean changed;
        if (nodeStyle != null && nodeStyle.selectMode != 0) {
            setSelectModeState(10);
            changed = true;
        } else {
            changed = false;
        }
        for (LayoutItem layoutItem : (ArrayList<LayoutItem>) this.children) {
            changed |= layoutItem.isEnabled2();
        }
        return changed;
    }

    @Override
    public final void reset() {
        forceLayout();
        LayoutItem scroll = scrollLayout;
        if (scroll != null) {
            scroll.reset();
        }
        for (LayoutItem layoutItem : (ArrayList<LayoutItem>) children) {
            layoutItem.reset();
        }
        LayoutFragment host = this.yogaHost;
        if (host != null && host.modalLayout.isLayoutRequested()) {
            View hostView = this.yogaHost.modalLayout;
            hostView.measure(View.MeasureSpec.makeMeasureSpec(hostView.getMeasuredWidth(), 1073741824),
                    View.MeasureSpec.makeMeasureSpec(this.yogaHost.modalLayout.getMeasuredHeight(), 1073741824));
            View hostView2 = this.yogaHost.modalLayout;
            hostView2.layout(hostView2.getLeft(), this.yogaHost.modalLayout.getTop(), this.yogaHost.modalLayout.getRight(), this.yogaHost.modalLayout.getBottom());
        }
        Page scroll2 = scrollLayout;
        if (scroll2 instanceof View && ((View) scroll2).isLayoutRequested()) {
            View scrollView = (View) scrollLayout;
            scrollView.measure(View.MeasureSpec.makeMeasureSpec(scrollView.getMeasuredWidth(), 1073741824),
                    View.MeasureSpec.makeMeasureSpec(((View) scrollLayout).getMeasuredHeight(), 1073741824));
            View scrollView2 = (View) scrollLayout;
            scrollView2.layout(scrollView2.getLeft(), ((View) scrollLayout).getTop(), ((View) scrollLayout).getRight(), ((View) scrollLayout).getBottom());
        }
        layout(getLeft(), getTop(), getRight(), getBottom());
    }

    public final View findViewByKey(LayoutItem.LayoutItemFilter viewKey) {
        LayoutItem layoutItem = findChildWithKey(viewKey);
        return layoutItem != null ? layoutItem.getView() : null;
    }

    /**
     * Converts the view's drawing rect into the scroll container's coordinates and lets that
     * container adjust it; a result with non-zero left or top is scrolled to smoothly, offset by
     * the view's own scroll position.
     */
    public final void scrollIntoView(Page scrollContainer, View view) {
        if (tempRect == null) {
            tempRect = new Rect();
        }
        view.getDrawingRect(tempRect);
        ((ViewGroup) scrollContainer).offsetDescendantRectToMyCoords(view, tempRect);
        scrollContainer.getVisibleRect(tempRect);
        Rect rect = tempRect;
        int left = rect.left;
        if (left != 0 || rect.top != 0) {
            int x = view.getScrollX() + left;
            int top = tempRect.top;
            scrollContainer.smoothScrollTo(x, view.getScrollY() + top);
            scrollContainer.isScrolling();
        }
    }

    /**
     * Direct children only, group containers made for that type included.
     */
    public final List<LayoutItem> itemsOfType(int populateType) {
        ArrayList<LayoutItem> list = new ArrayList<>(children.size());
        for (LayoutItem layoutItem : (ArrayList<LayoutItem>) children) {
            NodeStyle attributes = layoutItem.getAttributes();
            if (attributes != null && attributes.populateType == populateType) {
                list.add(layoutItem);
            }
        }
        return list;
    }

    @Override
    public final boolean onDragEvent(DragEvent event) {
        int action = event.getAction();
        SelectState localState = (SelectState) event.getLocalState();
        switch (action) {
            case 1: {
                NodeStyle nodeStyle = attributes;
                if (nodeStyle != null && localState != null) {
                    View dragged = localState.container;
                    // The dragged item hides itself while the drag shadow moves, and returns false
                    // for this event.
                    if (dragged == this) {
                        dragged.setAlpha(0.0F);
                        break;
                    }
                    // A reorderable sibling (selectFlags bits 0 and 2) under a mode-1 parent of
                    // the dragging group saves its z-order in dragZOrders for DRAG_ENDED to
                    // restore.
                    if ((nodeStyle.selectFlags & 5) == 5) {
                        Container parent = this.parentLayout;
                        if (parent != null && parent.attributes != null) {
                            int groupId = localState.containerIdOf();
                            NodeStyle parentAttributes = this.parentLayout.attributes;
                            if (groupId == parentAttributes.groupId && parentAttributes.selectMode == 1) {
                                localState.dragZOrders.put(this, containerNode.getZOrder());
                                return true;
                            }
                        }
                    }
                    // A container of the dragging group accepts too, so locations over its empty
                    // space still reach it.
                    if (localState.containerIdOf() == attributes.groupId) {
                        return true;
                    }
                }
                break;
            }
            case 2: {
                int x = (int) event.getX();
                int y = (int) event.getY();
                Page scroll;
                // Over a sibling item: acts only when this view's left and top equal its scaled
                // Yoga position, so a view still animating toward its place is ignored. Both
                // rectangles are scaled layout values.
                if (selectState == null) {
                    int round = Math.round(containerNode.getLayoutX() * page.host.scaleX);
                    int round1 = Math.round(containerNode.getLayoutY() * page.host.scaleY);
                    if (getLeft() != round || getTop() != round1) {
                        break;
                    }
                    int round2 = Math.round(containerNode.getLayoutWidth() * page.host.scaleX);
                    int round3 = Math.round(containerNode.getLayoutHeight() * page.host.scaleY);
                    int round4 = Math.round(localState.container.containerNode.getLayoutX() * page.host.scaleX);
                    int round5 = Math.round(localState.container.containerNode.getLayoutY() * page.host.scaleY);
                    int right = Math.round(localState.container.containerNode.getLayoutWidth() * page.host.scaleX) + round4;
                    int bottom = Math.round(localState.container.containerNode.getLayoutHeight() * page.host.scaleY) + round5;
                    localState.container.tempRect.set(round + x, round1 + y, 0, 0);
                    Rect rect = localState.container.tempRect;
                    int left = rect.left;
                    // Swaps when the pointer is outside the dragged item and past this item's
                    // midpoint toward it on both axes. Same row, this at x 200 and width 100,
                    // dragged at x 100: the pointer must be beyond 50 inside this item.
                    if ((left < round4 || left > right || rect.top < round5 || rect.top > bottom) && ((round == round4
                            || round > round4 && x > round2 / 2 || round < round4 && x < round2 / 2) && (round1
                            == round5 || round1 > round5 && y > round3 / 2 || round1 < round5 && y < round3 / 2))) {
                        int zOrder = containerNode.getZOrder();
                        if (localState.container.containerNode.getZOrder() != zOrder) {
                            // While transitionDepth is non-zero, the raise is deferred through one
                            // DeferredCallback added to transitionSet, at most one per drag.
                            // Leaving the zone passes it to transitionSet.removeListener and clears the
                            // reference.
                            if (transitionDepth == 0) {
                                localState.zOrderTask = null;
                                localState.raiseZOrder(zOrder);
                            } else if (localState.zOrderTask == null) {
                                DeferredCallback callback = localState.zOrderTask = new DeferredCallback(localState, zOrder);
                                transitionSet.addListener(callback);
                            }
                        }
                    } else {
                        transitionSet.removeListener(localState.zOrderTask);
                        localState.zOrderTask = null;
                    }
                    // Shifts the point by the parent's scroll offset before the edge-scroll test.
                    scroll = this.parentLayout.scrollLayout;
                    if (scroll != null) {
                        localState.container.tempRect.offset(-scroll.getScrollX(), -scroll.getScrollY());
                    }
                } else {
                    // Over the group container itself the event point is already in its
                    // coordinates and its own scroll layout is used.
                    localState.container.tempRect.set(x, y, 0, 0);
                    scroll = scrollLayout;
                }
                // Without a scroll layout, a LayoutHostView page inside a Page scrolls that page,
                // with the point converted into its coordinates.
                if (scroll == null) {
                    Page2 layoutPage = page;
                    if (layoutPage instanceof LayoutHostView) {
                        ViewParent parent = ((LayoutHostView) layoutPage).detach.getParent();
                        if (parent instanceof Page) {
                            scroll = (Page) parent;
                            ((ViewGroup) parent).offsetDescendantRectToMyCoords(this, localState.container.tempRect);
                        } else if (parent != null) {
                            ViewParent grandParent = parent.getParent();
                            if (grandParent instanceof Page) {
                                scroll = (Page) grandParent;
                                ((ViewGroup) grandParent).offsetDescendantRectToMyCoords(this, localState.container.tempRect);
                            }
                        }
                    }
                }
                if (scroll != null) {
                    Rect rect = localState.container.tempRect;
                    localState.animateIntoView(scroll, rect.left, rect.top);
                }
                return true;
            }
            // Centres the dragged view on the drop point, in parent coordinates over an item or in
            // scroll coordinates over the group container, shows it again and lets transitionSet
            // animate it into its laid-out place; it stops floating.
            case 3: {
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (selectState == null) {
                    x = getLeft() + x;
                    y += getTop();
                } else {
                    Page scroll = scrollLayout;
                    if (scroll != null) {
                        x = scroll.getScrollX() + x;
                        y += scrollLayout.getScrollY();
                    }
                }
                int width = localState.container.getWidth();
                int height = localState.container.getHeight();
                localState.container.setLeft(x - width / 2);
                localState.container.setTop(y - height / 2);
                View dragged = localState.container;
                dragged.setRight(dragged.getLeft() + width);
                View dragged2 = localState.container;
                dragged2.setBottom(dragged2.getTop() + height);
                localState.container.setAlpha(1.0F);
                TransitionManager.beginDelayedTransition(getRootPage().detach, transitionSet);
                localState.container.requestLayout();
                localState.container.floating = false;
                return true;
            }
            case 4: {
                // Only items react, and only when the drop failed: the first marks the state busy
                // and runs SuppressZOrderTask over the page, each restores the z-order saved at
                // DRAG_STARTED, and the one that empties dragZOrders runs RestoreZOrderTask and
                // shows the dragged item. Each receiving container cancels the edge-scroll
                // animation.
                if (selectState == null && !event.getResult()) {
                    if (!localState.busy) {
                        TransitionManager.beginDelayedTransition(localState.owner().getRootPage().detach, transitionSet);
                        localState.busy = true;
                        localState.owner().page.visit(new SuppressZOrderTask(localState));
                    }
                    containerNode.setZOrder((Integer) localState.dragZOrders.remove(this));
                    if (localState.dragZOrders.isEmpty()) {
                        localState.owner().page.visit(new RestoreZOrderTask(localState));
                        localState.container.setAlpha(1.0F);
                        localState.container.requestLayout();
                    }
                    requestLayout();
                }
                Animator animator = localState.dragAnimator;
                if (animator != null) {
                    animator.cancel();
                }
                return true;
            }
            case 5: {
                // The dragged container needs tempRect before the first location event writes into
                // it.
                Container dragged = localState.container;
                if (dragged.tempRect == null) {
                    dragged.tempRect = new Rect();
                }
                Animator animator = localState.dragAnimator;
                if (animator != null) {
                    animator.cancel();
                }
                return true;
            }
            case 6:
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = super.onInterceptTouchEvent(event);
        disallowIntercept = false;
        touchHandled = false;
        NodeStyle nodeStyle = attributes;
        if (nodeStyle != null) {
            Container parent = this.parentLayout;
            if (parent != null) {
                NodeStyle parentAttributes = parent.attributes;
                if (parentAttributes != null && parentAttributes.selectMode != 0 && nodeStyle.selectFlags != 0) {
                    setClickable(true);
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    View swipeView = this.deleteView;
                    if (swipeView != null && swipeView.getParent() != null && x >= this.deleteView.getLeft() && y >= this.deleteView.getTop()
                            && x <= this.deleteView.getRight() && y <= this.deleteView.getBottom()) {
                        this.deleteView.onTouchEvent(event);
                    }
                    return true;
                }
            }
            if (ReflectiveGestureDetector.sLongPressHandled) {
                int action = event.getAction();
                int masked = action & 0xff;
                // masked drops the pointer index: 0 DOWN, 1 UP, 2 MOVE, 3 CANCEL, 5 POINTER_DOWN,
                // 6 POINTER_UP.
                if (masked != 0) {
                    if (masked != 1) {
                        if (masked == 2) {
                            ScaleGestureDetector detector = scaleDetector;
                            if (detector != null && !scaleEnded && detector.isInProgress() && ++multiTouchCount > 1) {
                                // Bits 8–15 of the action hold a pointer index, 0 for MOVE, so
                                // pointer 0 is tested. Once it is more than touchSlop outside the
                                // view the pinch ends: the detector gets the event, then the same
                                // event as CANCEL, and the action is put back.
                                int pointerIndex = (0xff00 & action) >> 8;
                                int px = (int) event.getX(pointerIndex);
                                int py = (int) event.getY(pointerIndex);
                                int slop = touchSlop;
                                if (px < -slop || py < -slop || px > getWidth() + touchSlop || py > getHeight() + touchSlop) {
                                    scaleDetector.onTouchEvent(event);
                                    event.setAction(3);
                                    scaleDetector.onTouchEvent(event);
                                    intercepted |= scaleEnded;
                                    event.setAction(action);
                                    scaleConsumed = true;
                                }
                            }
                        } else if (masked != 3) {
                            if (masked == 5 || masked == 6) {
                                pointerCount = event.getPointerCount();
                            }
                        } else {
                            pointerCount = 0;
                        }
                    } else {
                        pointerCount = 0;
                    }
                } else {
                    // A new gesture clears all pinch state.
                    scaleConsumed = false;
                    pointerCount = 1;
                    multiTouchCount = 0;
                    scaleActive = false;
                    // The down point is kept only when a detector exists or this is a selectable
                    // child in a select mode, the same rule onTouchEvent uses.
                    if (!intercepted) {
                        if (scaleDetector == null && gestureDetector == null) {
                            Container parent2 = this.parentLayout;
                            if (parent2 != null) {
                                NodeStyle parentAttributes = parent2.attributes;
                                if (parentAttributes != null && parentAttributes.selectMode != 0 && attributes.selectFlags != 0) {
                                    downX = (int) event.getX();
                                    downY = (int) event.getY();
                                }
                            }
                        } else {
                            downX = (int) event.getX();
                            downY = (int) event.getY();
                        }
                    }
                }
                ScaleGestureDetector detector = scaleDetector;
                if (detector != null && !scaleConsumed) {
                    scaleEnded = false;
                    detector.onTouchEvent(event);
                    intercepted |= scaleEnded;
                }
                ReflectiveGestureDetector gesture = gestureDetector;
                if (gesture != null) {
                    intercepted |= gesture.onTouchEvent(event);
                }
            }
        }
        return intercepted || touchHandled;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        NodeStyle nodeStyle = attributes;
        if (nodeStyle != null && parentLayout != null) {
            int previousState = nodeStyle.toggleState;
            if (nodeStyle.hasEdge(8)) {
                applyToggle(8, ((attributes.behaviourFlags & 0x10000000) != 0 ? parentLayout.containerNode : containerNode).getHadOverflow());
            } else if (attributes.hasPositionFlag(8)) {
                setToggleBit(8, ((attributes.behaviourFlags & 0x10000000) != 0 ? parentLayout.containerNode : containerNode).getHadOverflow());
            }
            if (attributes.hasEdge(128)) {
                NodeStyle nodeStyle2 = attributes;
                applyToggle(128, fitsWidth(nodeStyle2.maxWidth, (nodeStyle2.behaviourFlags & 0x20000000) != 0 ? parentLayout.containerNode : containerNode));
            } else if (attributes.hasPositionFlag(128)) {
                NodeStyle nodeStyle2 = attributes;
                setToggleBit(128, fitsWidth(nodeStyle2.maxWidth, (nodeStyle2.behaviourFlags & 0x20000000) != 0 ? parentLayout.containerNode : containerNode));
            }
            if (attributes.hasEdge(256)) {
                NodeStyle nodeStyle2 = attributes;
                applyToggle(256, fitsHeight(nodeStyle2.maxHeight, (nodeStyle2.behaviourFlags & 0x20000000) != 0 ? parentLayout.containerNode : containerNode));
            } else if (attributes.hasPositionFlag(256)) {
                NodeStyle nodeStyle2 = attributes;
                setToggleBit(256, fitsHeight(nodeStyle2.maxHeight, (nodeStyle2.behaviourFlags & 0x20000000) != 0 ? parentLayout.containerNode : containerNode));
            }
            if ((previousState == 0) != (attributes.toggleState == 0)) {
                updateStyleState(true, 3);
                getRootPage().calculateLayout2();
            }
        }
        // Only a top-level container does this, and only when the orientation is -1. It measures at its
        // final size (MeasureSpec.EXACTLY) and runs MaxLineItemsTask over the page. A result above
        // 1 adds one page relayout. Removing before posting keeps a single pending layoutRunnable.
        if (parentLayout == null) {
            if (page.host.orientation == -1) {
                onMeasure(View.MeasureSpec.makeMeasureSpec(right - left, 1073741824),
                        View.MeasureSpec.makeMeasureSpec(bottom - top, 1073741824));
                if (layoutCounter == null) {
                    layoutCounter = new MaxLineItemsTask();
                }
                page.visit(layoutCounter);
                if (layoutCounter.result > 1) {
                    page.calculateLayout2();
                }
            }
            if (layoutRunnable == null) {
                layoutRunnable = new SwitchRunnable(this, 11);
            }
            removeCallbacks(layoutRunnable);
            post(layoutRunnable);
        }
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            isSelected();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        NodeStyle nodeStyle = attributes;
        if (nodeStyle != null) {
            int masked = event.getAction() & 0xff;
            done: {
                if (masked != 0) {
                    if (masked != 1) {
                        if (masked == 2) {
                            Container parent = this.parentLayout;
                            if (parent != null && parent.attributes != null && downX != -1 && downY != -1) {
                                int x = (int) event.getX();
                                int y = (int) event.getY();
                                boolean selected = isSelected();
                                int mode = this.parentLayout.attributes.selectMode;
                                if (mode != 1 && mode != 2) {
                                    selected = false;
                                }
                                // Reorderable items (selectFlags bits 0 and 2) start a drag after
                                // moving more than touchSlop outside the view; downX and downY
                                // become -1 so this happens once, and an open delete view snaps
                                // shut.
                                if ((attributes.selectFlags & 5) == 5) {
                                    int slop = touchSlop;
                                    if (x < -slop || y < -slop || x > getWidth() + touchSlop || y > getHeight() + touchSlop) {
                                        downX = -1;
                                        downY = -1;
                                        SwipeDeleteView swipeView = this.deleteView;
                                        if (swipeView != null && swipeView.offset != 0) {
                                            swipeView.offset = 0;
                                            invalidate();
                                        }
                                        if (selected) {
                                            // Every container of the group points its state at
                                            // this item, clears busy and gets a dragZOrders map
                                            // before the drag events arrive.
                                            page.visit(new ContainerVisitor() {
                                                @Override
                                                public final void run() {
                                                    Container current = this.container;
                                                    NodeStyle currentAttributes = current.attributes;
                                                    if (currentAttributes != null) {
                                                        int groupId = currentAttributes.groupId;
                                                        Container outer = Container.this;
                                                        if (groupId == outer.parentLayout.attributes.groupId) {
                                                            SelectState state = current.selectState;
                                                            state.container = outer;
                                                            state.busy = false;
                                                            if (state.dragZOrders == null) {
                                                                state.dragZOrders = new HashMap<>();
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                            // startDragAndDrop exists from API 24; startDrag is
                                            // used below that.
                                            if (Build.VERSION.SDK_INT >= 24) {
                                                startDragAndDrop(null, new View.DragShadowBuilder(this), this.parentLayout.selectState, 0);
                                            } else {
                                                startDrag(null, new View.DragShadowBuilder(this), this.parentLayout.selectState, 0);
                                            }
                                        }
                                    }
                                }
                            }
                            break done;
                        }
                        if (masked != 3) {
                            break done;
                        }
                    }
                    setClickable(false);
                    View swipeView = this.deleteView;
                    if (swipeView != null && swipeView.getParent() != null) {
                        SwipeDeleteView deleteView1 = this.deleteView;
                        // A delete view not swiped almost fully open (offset below width minus
                        // touchSlop) is removed, after which onGlobalLayout closes it; otherwise
                        // it snaps fully open.
                        if (deleteView1.offset < deleteView1.getWidth() - touchSlop) {
                            removeView(this.deleteView);
                        } else {
                            SwipeDeleteView deleteView2 = this.deleteView;
                            if (deleteView2.offset != deleteView2.getWidth()) {
                                SwipeDeleteView deleteView3 = this.deleteView;
                                deleteView3.slideTo(deleteView3.getWidth(), false);
                            }
                        }
                        SwipeDeleteView deleteView2 = this.deleteView;
                        if (deleteView2.touching) {
                            deleteView2.onTouchEvent(event);
                        }
                    } else {
                        // Swipe release: velocity in pixels per second, capped at
                        // maxFlingVelocity. fraction is the share of content still in view, e.g.
                        // width 400 and scrollX -100 give 0.75.
                        VelocityTracker tracker = velocityTracker;
                        if (tracker != null) {
                            tracker.computeCurrentVelocity(1000, maxFlingVelocity);
                            int velocityX = (int) velocityTracker.getXVelocity(event.getPointerId(0));
                            float fraction = (float) Math.min(getWidth(), getWidth() - Math.abs(getScrollX())) / getWidth();
                            // A release faster than ten times the minimum fling completes the
                            // swipe in fraction × 250 ms, 187 ms in the example; the action runs
                            // at the end and the content slides back in from the other side.
                            // Otherwise it snaps back in (1 − fraction) × 250 ms, 62 ms.
                            if (masked == 1 && Math.abs(velocityX) > minFlingVelocity * 10) {
                                int[] values = new int[1];
                                int width = getWidth();
                                values[0] = velocityX >= 0 ? -width : width;
                                ObjectAnimator animator = ObjectAnimator.ofInt(this, "scrollX", values);
                                animator.setDuration((long) (fraction * 250.0F));
                                animator.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public final void onAnimationEnd(Animator finished) {
                                        Container outer = Container.this;
                                        // A negative velocity is a leftward swipe.
                                        outer.runAction(velocityX < 0 ? outer.attributes.swipeLeftAction : outer.attributes.swipeRightAction);
                                        View view = Container.this;
                                        Animator back = ObjectAnimator.ofInt(view, "scrollX",
                                                new int[]{velocityX >= 0 ? view.getWidth() : -view.getWidth(), 0});
                                        back.setDuration(250L);
                                        back.start();
                                    }

                                    @Override
                                    public final void onAnimationCancel(Animator cancelled) {
                                        Container.this.scrollTo(0, 0);
                                    }

                                    @Override
                                    public final void onAnimationRepeat(Animator repeated) {
                                    }

                                    @Override
                                    public final void onAnimationStart(Animator started) {
                                    }
                                });
                                animator.start();
                            } else {
                                ObjectAnimator animator = ObjectAnimator.ofInt(this, "scrollX", new int[]{0});
                                animator.setDuration((long) ((1.0F - fraction) * 250.0F));
                                animator.start();
                            }
                        }
                    }
                    VelocityTracker tracker = velocityTracker;
                    if (tracker != null) {
                        tracker.recycle();
                        velocityTracker = null;
                    }
                } else {
                    if (scaleDetector == null && gestureDetector == null) {
                        Container parent = this.parentLayout;
                        if (parent == null) {
                            break done;
                        }
                        NodeStyle parentAttributes = parent.attributes;
                        if (parentAttributes == null || parentAttributes.selectMode == 0 || attributes.selectFlags == 0) {
                            break done;
                        }
                    }
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    scaleActive = false;
                    handled = true;
                }
            }
            if (ReflectiveGestureDetector.sLongPressHandled) {
                ScaleGestureDetector detector = scaleDetector;
                if (detector != null) {
                    scaleEnded = false;
                    detector.onTouchEvent(event);
                    handled |= scaleEnded;
                }
                ReflectiveGestureDetector gesture = gestureDetector;
                if (gesture != null) {
                    handled |= gesture.onTouchEvent(event);
                }
            }
        }
        return handled || touchHandled;
    }

    /**
     * Copies this container into container. cloneParams, when given, supplies a fresh id (nextId
     * increments, so nested copies get consecutive ids) and may fix the zone, source or group; a
     * fixed zone turns autoZone off. The view id follows containerId. Attributes are cloned and
     * the Yoga style copied; SCROLL overflow builds a new scroll view, VISIBLE overflow on an
     * owned node turns clipping off. Children are copied recursively.
     */
    public final void copyInto(Container container, LayoutItem.CloneParams cloneParams) {
        container.containerId = containerId;
        container.zone = zone;
        container.source = source;
        container.zoneGroup = zoneGroup;
        container.autoZone = autoZone;
        if (cloneParams != null) {
            container.containerId = cloneParams.nextId++;
            int cloneZone = cloneParams.zone;
            if (cloneZone != -1) {
                container.zone = cloneZone;
                container.autoZone = false;
            }
            int cloneSource = cloneParams.source;
            if (cloneSource != -1) {
                container.source = cloneSource;
            }
            ZoneManager.ZoneGroup group = cloneParams.group;
            if (group != null) {
                container.zoneGroup = group;
            }
        }
        container.setId(container.containerId);
        container.page = page;
        NodeStyle nodeStyle = attributes;
        if (nodeStyle != null) {
            try {
                container.attributes = (NodeStyle) nodeStyle.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        container.containerNode.copyStyle(containerNode);
        switch (container.getNode().getOverflow()) {
            case SCROLL: {
                YogaContainerView yogaContainerView = new YogaContainerView(getContext());
                PagingScrollView2 scrollView = new PagingScrollView2(getContext());
                scrollView.setHorizontalScrollBarEnabled(false);
                scrollView.setVerticalScrollBarEnabled(false);
                scrollView.addView(yogaContainerView, new ViewGroup.LayoutParams(-3, -3));
                yogaContainerView.setParentItem(scrollView);
                scrollView.setLayout(yogaContainerView);
                scrollView.setOnScrollChangedListener(null);
                container.setScrollLayout(scrollView);
                break;
            }
            case VISIBLE:
                if (container.getNode().getOwner() != null) {
                    container.setClipToPadding(false);
                    container.setClipChildren(false);
                }
                break;
            default:
                break;
        }
        if (yogaHost != null) {
            (container.yogaHost = new LayoutFragment()).attachPage(container);
        }
        for (LayoutItem layoutItem : (ArrayList<LayoutItem>) children) {
            container.children.add(layoutItem.copyWith(container, cloneParams));
        }
    }

    @Override
    public final boolean performClick() {
        Container parent = this.parentLayout;
        if (parent != null) {
            NodeStyle parentAttributes = parent.attributes;
            if (parentAttributes != null) {
                int mode = parentAttributes.selectMode;
                if (mode != 1 && mode != 2) {
                    if (mode == 3 || mode == 4) {
                        setSelectedInGroup(!isSelected());
                    }
                } else if (!isSelected()) {
                    setSelectedInGroup(true);
                }
            }
        }
        return super.performClick();
    }

    /**
     * Sets one toggle bit the way the style declares it, applyToggle for an edge and setToggleBit
     * for a position flag, and restyles with propagation when toggleState moves between zero and
     * non-zero: 0 to 2 restyles, 2 to 6 does not.
     */
    public final void setToggled(boolean on, int bit) {
        NodeStyle nodeStyle = attributes;
        int previousState = nodeStyle.toggleState;
        if (nodeStyle.hasEdge(bit)) {
            applyToggle(bit, on);
        } else if (attributes.hasPositionFlag(bit)) {
            setToggleBit(bit, on);
        }
        if ((previousState == 0) != (attributes.toggleState == 0)) {
            updateStyleState(true, 3);
        }
    }

    @Override
    public final void removeAllViews() {
        super.removeAllViews();
        LayoutFragment host = this.yogaHost;
        if (host != null) {
            host.getContentLayout().removeAllViews();
            registerChild(this.yogaHost.modalLayout.getNode(), this.yogaHost.modalLayout);
            LayoutItem scroll = scrollLayout;
            if (scroll != null) {
                registerChild(scroll.getNode(), (View) scrollLayout);
            }
        } else {
            Page scroll = scrollLayout;
            if (scroll != null) {
                scroll.getLayout().removeAllViews();
                LayoutItem scrollItem = scrollLayout;
                addChild((View) scrollItem, scrollItem.getNode());
            }
        }
    }

    @Override
    public final void requestDisallowInterceptTouchEvent(boolean disallow) {
        super.requestDisallowInterceptTouchEvent(disallow);
        if (disallow) {
            disallowIntercept = true;
        }
    }

    @Override
    public final void onEvent(NetworkEvent networkEvent) {
        NodeStyle nodeStyle = attributes;
        if (nodeStyle != null) {
            int kind = networkEvent.kind;
            if ((0xf0000000 & kind) == 0) {
                int value = networkEvent.value;
                if (zone == value || value == 255) {
                    int previousState = nodeStyle.toggleState;
                    if ((kind & 1) != 0) {
                        if (nodeStyle.hasEdge(16)) {
                            applyToggle(16, !ZoneManager.getInstance().zones[zone].powered);
                        } else if (attributes.hasPositionFlag(16)) {
                            setToggleBit(16, !ZoneManager.getInstance().zones[zone].powered);
                        }
                        NodeStyle nodeStyle2 = attributes;
                        if (nodeStyle2.activeColour != 0 || nodeStyle2.inactiveColour != 0) {
                            post(new PostLayoutTask(this, 0));
                        }
                    }
                    if ((networkEvent.kind & 0x800) != 0) {
                        if (attributes.hasEdge(32)) {
                            applyToggle(32, !LayoutUtils.matchesSource(ZoneManager.getInstance().zones[zone], source));
                        } else if (attributes.hasPositionFlag(32)) {
                            setToggleBit(32, !LayoutUtils.matchesSource(ZoneManager.getInstance().zones[zone], source));
                        }
                        NodeStyle nodeStyle2 = attributes;
                        if (nodeStyle2.sourceActiveColour != 0 || nodeStyle2.sourceInactiveColour != 0) {
                            post(new PostLayoutTask(this, 0));
                        }
                    }
                    if ((previousState == 0) != (attributes.toggleState == 0)) {
                        post(new androidx.emoji2.text.k_2(this, 10));
                    }
                    // Type 5 items refresh only for distributed sources, when the event source is
                    // an Integer of 26 or more.
                    ArrayList list = overlayChildren;
                    if (list != null) {
                        for (LayoutItem layoutItem : (ArrayList<LayoutItem>) list) {
                            int type = layoutItem.getAttributes().populateType;
                            if (type != 1) {
                                if (type != 8 && type != 4) {
                                    if (type != 5) {
                                        continue;
                                    }
                                    if ((networkEvent.kind & 0x800000) != 0) {
                                        Activity activity = LayoutUtils.getActivity(getContext());
                                        if (activity instanceof MainActivity) {
                                            ((MainActivity) activity).scheduleRefresh(16);
                                        }
                                        continue;
                                    }
                                    Object eventSource = networkEvent.getSource();
                                    if ((networkEvent.kind & 0x800) != 0 && eventSource instanceof Integer
                                            && ((Integer) eventSource).intValue() >= 26) {
                                        scheduleItemRefresh(layoutItem);
                                    }
                                    continue;
                                }
                                int currentKind = networkEvent.kind;
                                if ((0x800000 & currentKind) != 0) {
                                    Activity activity = LayoutUtils.getActivity(getContext());
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).scheduleRefresh(16);
                                    }
                                    continue;
                                }
                                if ((currentKind & 0x800) != 0) {
                                    scheduleItemRefresh(layoutItem);
                                }
                                continue;
                            }
                            if ((networkEvent.kind & 0x800000) != 0) {
                                Activity activity = LayoutUtils.getActivity(getContext());
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).scheduleRefresh(16);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        NodeStyle nodeStyle = attributes;
        if (nodeStyle != null && nodeStyle.selectFlags != 0) {
            Container parent = this.parentLayout;
            if (parent != null) {
                NodeStyle parentAttributes = parent.attributes;
                if (parentAttributes != null) {
                    int mode = parentAttributes.selectMode;
                    if (mode != 1 && mode != 2) {
                        if (mode != 3) {
                            if (mode != 4) {
                                clearAnimation();
                                SwipeDeleteView swipeView = this.deleteView;
                                if (swipeView != null) {
                                    removeView(swipeView);
                                }
                            }
                        } else if (parent.selectState.container == this) {
                            // Only the local value changes: super already received the passed
                            // value, so the target becomes selected without becoming activated.
                            activated = true;
                        }
                    } else if (activated) {
                        startAnimation(AnimationUtils.loadAnimation(getContext(), com.jalraren.mobileapp.R.anim.pulse));
                    } else {
                        clearAnimation();
                        SwipeDeleteView swipeView = this.deleteView;
                        if (swipeView != null) {
                            removeView(swipeView);
                        }
                    }
                    if (isSelected() != activated) {
                        setSelected(activated);
                        NodeStyle nodeStyle2 = attributes;
                        if (nodeStyle2.highlightColour != 0 || nodeStyle2.selectedHighlightColour != 0) {
                            setBackgroundColor(getCurrentHighlightColour());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setBackgroundColor(int colour) {
        NodeStyle nodeStyle = attributes;
        if (nodeStyle != null && nodeStyle.roundedBackground) {
            if (getBackground() instanceof CachedColorDrawable) {
                ((CachedColorDrawable) getBackground().mutate()).setColor(colour);
            } else {
                setBackground(CachedColorDrawable.create(getResources(), colour));
            }
        } else if (colour == 0) {
            setBackground(null);
        } else {
            super.setBackgroundColor(colour);
        }
    }

    @Override
    public void setPage(Page2 layoutPage) {
        page = layoutPage;
        if (autoZone) {
            zone = layoutPage.selectedIndex;
        }
    }

    /**
     * Installs a scroll container filling this node: absolute at 0,0, 100% wide and high. Without
     * a yoga host it becomes a child; with one only its node is registered. The previous container
     * is removed first, and setting the same one again does nothing.
     */
    public void setScrollLayout(Page scrollContainer) {
        Page previous = scrollLayout;
        if (previous != scrollContainer) {
            if (previous != null) {
                removeView((View) previous);
            }
            if (scrollContainer != null) {
                YogaNode node = scrollContainer.getNode();
                node.setPositionType(YogaPositionType.ABSOLUTE);
                node.setPosition(YogaEdge.LEFT, 0.0F);
                node.setPosition(YogaEdge.TOP, 0.0F);
                node.setHeightPercent(100.0F);
                node.setWidthPercent(100.0F);
                if (yogaHost == null) {
                    addChild((View) scrollContainer, node);
                } else {
                    registerChild(node, (View) scrollContainer);
                }
                scrollContainer.setParentLayout(this);
            }
            scrollLayout = scrollContainer;
        }
    }

    /**
     * Moves every container of this group into mode, sharing one SelectState. 11 first captures
     * overrides, and containers already in mode are skipped. For 11, mode 1 asks whether the order
     * holds for this zone or any zone, mode 2 saves at once, mode 3 commits the group and mode 4
     * asks before removing items. For 10, each mode cancels through its own path.
     */
    public void setSelectModeState(int mode) {
        if (mode == 11) {
            captureOverrides(1);
        }
        page.visit(new ContainerVisitor() {
            @Override
            public final void run() {
                Container current = container;
                NodeStyle currentAttributes = current.attributes;
                if (currentAttributes != null) {
                    int groupId = currentAttributes.groupId;
                    Container outer = Container.this;
                    if (groupId == outer.attributes.groupId) {
                        int currentMode = currentAttributes.selectMode;
                        if (mode != currentMode) {
                            if (mode != 10) {
                                if (mode != 11) {
                                    // Passing outer.selectState lets the first container create
                                    // the state and the rest adopt it.
                                    outer.selectState = current.applySelectMode(mode, outer.selectState);
                                } else if (currentMode != 1) {
                                    if (currentMode != 2) {
                                        if (currentMode != 3) {
                                            if (currentMode == 4) {
                                                SelectState state = current.selectState;
                                                if (state != null && !state.busy) {
                                                    state.busy = true;
                                                    ArrayList list = new ArrayList<>();
                                                    current.page.visit(new ActivatedCollector(current, list));
                                                    SelectState state1 = current.selectState;
                                                    DispatchRunnable2 task = new DispatchRunnable2(current, list, 14);
                                                    // The question appears only for source-generated
                                                    // items, judged by the first item's populateType,
                                                    // while the state is unconfirmed; otherwise removal
                                                    // runs at once.
                                                    if (!state1.confirmed && !list.isEmpty() && ((Container) list.get(0)).attributes != null
                                                            && NodeStyle.isValidUnit(((Container) list.get(0)).attributes.populateType)) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(LayoutUtils.getActivity(current.getContext()));
                                                        builder.setTitle("Confirm removal");
                                                        builder.setIcon(android.R.drawable.ic_menu_delete);
                                                        builder.setOnDismissListener(new DismissAction(task));
                                                        builder.setNegativeButton("For this zone", new ItemClickListener(list));
                                                        builder.setPositiveButton("For any zone", null);
                                                        builder.create().show();
                                                    } else {
                                                        task.run();
                                                    }
                                                }
                                            }
                                        } else {
                                            Container.handleSelectMode(current, 11);
                                        }
                                    } else {
                                        current.applySelectMode(11, null);
                                    }
                                } else {
                                    SelectState state = current.selectState;
                                    if (state != null && !state.busy) {
                                        state.busy = true;
                                        ArrayList list = new ArrayList<>();
                                        SelectState state1 = current.selectState;
                                        Iterator iterator = state1.zOrdersByParent.values().iterator();
                                        while (iterator.hasNext()) {
                                            // Lists source-generated snapshot children that moved
                                            // or were removed, skipping floating ones still in
                                            // place, and clears their tags.
                                            for (Container child : (Set<Container>) ((Map) iterator.next()).keySet()) {
                                                if (NodeStyle.isValidUnit(child.attributes.populateType)) {
                                                    Container owner = child.parentLayout;
                                                    if (owner == current || owner == null) {
                                                        owner = current;
                                                    }
                                                    if (child.floating && owner == current) {
                                                        continue;
                                                    }
                                                    list.add(child);
                                                    child.setTag(null);
                                                }
                                            }
                                        }
                                        DispatchRunnableCustom task = new DispatchRunnableCustom(current, 6);
                                        if (!state1.confirmed && !list.isEmpty()) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(LayoutUtils.getActivity(current.getContext()));
                                            builder.setTitle("Confirm reordering");
                                            builder.setIcon(android.R.drawable.ic_menu_edit);
                                            builder.setOnDismissListener(new DismissRunnable(task));
                                            builder.setNegativeButton("For this zone", new ItemClickListener(list));
                                            builder.setPositiveButton("For any zone", null);
                                            builder.create().show();
                                        } else {
                                            task.run();
                                        }
                                    }
                                }
                            } else {
                                if (currentMode != 1 && currentMode != 2) {
                                    if (currentMode == 3) {
                                        Container.handleSelectMode(current, 10);
                                        return;
                                    }
                                    if (currentMode != 4) {
                                        return;
                                    }
                                }
                                current.applySelectMode(10, null);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility != getVisibility()) {
            super.setVisibility(visibility);
            LayoutUtils.requestLayoutPass(this);
        }
    }

    @Override
    public void setZone(int newZone) {
        if (zone != newZone) {
            zone = newZone;
            for (LayoutItem layoutItem : (ArrayList<LayoutItem>) children) {
                layoutItem.setZone(newZone);
            }
        }
        autoZone = false;
    }

    /**
     * Flags from calls made before the task runs are ORed into its result, so 1 then 2 give 3 with
     * one task pending; reposting replaces the earlier post. Flag 134217728 (0x8000000) also sets
     * visibilityFlags bit 0x4000000, creating attributes when missing.
     */
    public void setupAndPerformVisibleChildrenRunnable(int flags) {
        if (visibleChildrenAction == null) {
            (visibleChildrenAction = new FlagsUpdateTask()).container = this;
        }
        if (flags == 134217728) {
            if (attributes == null) {
                attributes = new NodeStyle();
            }
            attributes.visibilityFlags |= 0x4000000;
        }
        ContainerVisitor visitor = visibleChildrenAction;
        visitor.result = flags | visitor.result;
        removeCallbacks(visitor);
        post(visibleChildrenAction);
    }

    @Override
    public final void selectAt(int newZone) {
        if (autoZone) {
            zone = newZone;
        }
        if (zone == newZone) {
            for (LayoutItem layoutItem : (ArrayList<LayoutItem>) children) {
                layoutItem.selectAt(zone);
            }
            ArrayList list = overlayChildren;
            if (list != null) {
                for (LayoutItem layoutItem : (ArrayList<LayoutItem>) list) {
                    layoutItem.selectAt(zone);
                }
            }
        }
    }

    /**
     * Runs the visitor on every item, setting item instead of container, and descends into
     * containers, popup layouts and page contents while result stays non-negative; a negative
     * result stops the walk. Unlike visitContainers, the inner popup or page container is not run
     * itself.
     */
    public final void visitAllItems(ContainerVisitor visitor) {
        for (LayoutItem layoutItem : (ArrayList<LayoutItem>) children) {
            if (visitor.result < 0) {
                break;
            }
            visitor.item = layoutItem;
            visitor.run();
            if (visitor.result >= 0) {
                if (layoutItem instanceof Container) {
                    ((Container) layoutItem).visitAllItems(visitor);
                    continue;
                }
                if (layoutItem instanceof YogaAnimatedView) {
                    ((YogaAnimatedView) layoutItem).getPopUpLayout().visitAllItems(visitor);
                    continue;
                }
                if (layoutItem instanceof Page) {
                    ((Page) layoutItem).getContents().detach.visitAllItems(visitor);
                }
            }
        }
    }

    /**
     * Reads a JSON object with integer keys, so {"3":-1} gives {3=-1}. Null input or unparsable
     * JSON gives null; a bad value stops reading and keeps the entries read so far.
     */
    public final Map<Integer, Integer> parseIntMap(String json) {
        HashMap<Integer, Integer> map = null;
        if (json != null) {
            JSONObject object;
            try {
                object = new JSONObject(new JSONTokener(json));
                map = new HashMap<>(object.length());
            } catch (JSONException e) {
                return map;
            }
            try {
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    map.put(Integer.parseInt(key), object.getInt(key));
                }
            } catch (JSONException e) {
            }
        }
        return map;
    }

    /**
     * Turns each key's JSON array text back into an Integer array, "[2,5]" into {2, 5}; errors
     * behave as in parseIntMap. Each load makes new arrays, so keys from separate loads never
     * compare equal.
     */
    public final Map<Integer[], Integer> parseGroupMap(String json) {
        HashMap map = null;
        if (json != null) {
            JSONObject object;
            try {
                object = new JSONObject(new JSONTokener(json));
                map = new HashMap<>(object.length());
            } catch (JSONException e) {
                return map;
            }
            try {
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONArray array = new JSONArray(key);
                    Integer[] integers = new Integer[array.length()];
                    for (int i = array.length() - 1; i >= 0; i--) {
                        integers[i] = array.getInt(i);
                    }
                    map.put(integers, object.getInt(key));
                }
            } catch (JSONException e) {
            }
        }
        return map;
    }

    @Override
    public final void onRecycle() {
        setOnTouchListener(null);
        for (LayoutItem layoutItem : (ArrayList<LayoutItem>) children) {
            layoutItem.onRecycle();
        }
        NodeStyle nodeStyle = attributes;
        if (nodeStyle != null && nodeStyle.selectMode != 0) {
            setSelectModeState(10);
        }
    }

    /**
     * Repopulates from the template after item changes; outside select mode it always does. In
     * mode 3 flag 8 only marks a refresh for when the mode ends. Flags 2 or 4 in modes 1, 2 and 4,
     * or flag 4 in mode 3, repopulate and cancel the mode if the state's target item was dropped.
     */
    public final void onItemsChanged(LayoutItem layoutItem, int flags) {
        SelectState state = selectState;
        if (state == null) {
            populateSelection(layoutItem);
        } else {
            if ((flags & 8) != 0 && attributes.selectMode == 3) {
                state.refreshPending = true;
                return;
            }
            if ((flags & 6) != 0) {
                int mode = attributes.selectMode;
                if (mode == 1 || mode == 2 || (mode != 3 ? mode == 4 : (flags & 4) != 0)) {
                    List<LayoutItem> list = populateSelection(layoutItem);
                    if (list != null && list.contains(selectState.container)) {
                        setSelectModeState(10);
                    }
                    return;
                }
            }
            populateSelection(layoutItem);
        }
    }

    /**
     * Loads all four maps; zone, source and group overrides act later in populateSelection, but
     * idOverrides act now. A non-negative order goes to the child with that id, here or in another
     * container of the group; a negative one removes that child from the children list, here or in
     * another group container, stopping at the first hit.
     */
    public final void loadOverrides(SharedPreferences preferences, String key) {
        zoneOverrides = (HashMap) parseIntMap(preferences.getString(key + "zoneOverrides", null));
        sourceOverrides = (HashMap) parseIntMap(preferences.getString(key + "sourceOverrides", null));
        zoneGroupOverrides = (HashMap) parseGroupMap(preferences.getString(key + "zoneGroupOverrides", null));
        Map map = parseIntMap(preferences.getString(key + "idOverrides", null));
        idOverrides = (HashMap) map;
        if (map != null) {
            containerNode.suppressZOrderDistinction(true);
            entries: for (Map.Entry entry : (Set<Map.Entry>) idOverrides.entrySet()) {
                int id = (Integer) entry.getKey();
                int zOrder = (Integer) entry.getValue();
                if (zOrder >= 0) {
                    for (LayoutItem layoutItem : (ArrayList<LayoutItem>) children) {
                        if (layoutItem instanceof Container) {
                            Container child = (Container) layoutItem;
                            if (child.containerId == id) {
                                child.containerNode.setZOrder(zOrder);
                                continue entries;
                            }
                        }
                    }
                    page.visit(new ContainerVisitor() {
                        @Override
                        public final void run() {
                            Container current = container;
                            NodeStyle currentAttributes = current.attributes;
                            if (currentAttributes != null) {
                                int groupId = currentAttributes.groupId;
                                Container outer = Container.this;
                                if (groupId == outer.attributes.groupId && current != outer) {
                                    for (LayoutItem layoutItem : (ArrayList<LayoutItem>) current.children) {
                                        if (layoutItem instanceof Container) {
                                            Container child = (Container) layoutItem;
                                            if (child.containerId == id) {
                                                child.containerNode.setZOrder(zOrder);
                                                result = -1;
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                    continue;
                }
                Iterator iterator = children.iterator();
                while (iterator.hasNext()) {
                    LayoutItem layoutItem = (LayoutItem) iterator.next();
                    if (layoutItem instanceof Container && ((Container) layoutItem).containerId == id) {
                        iterator.remove();
                        continue entries;
                    }
                }
                page.visit(new ContainerVisitor() {
                    @Override
                    public final void run() {
                        Container current = container;
                        NodeStyle currentAttributes = current.attributes;
                        if (currentAttributes != null) {
                            int groupId = currentAttributes.groupId;
                            Container outer = Container.this;
                            if (groupId == outer.attributes.groupId && current != outer) {
                                Iterator iterator1 = current.children.iterator();
                                LayoutItem layoutItem;
                                do {
                                    if (!iterator1.hasNext()) {
                                        return;
                                    }
                                    layoutItem = (LayoutItem) iterator1.next();
                                } while (!(layoutItem instanceof Container) || ((Container) layoutItem).containerId != id);
                                iterator1.remove();
                                result = -1;
                            }
                        }
                    }
                });
            }
            containerNode.suppressZOrderDistinction(false);
        }
    }

    /**
     * A null or empty map gives null, which removes the stored key when written.
     */
    public final String intMapToJson(Map<Integer, Integer> map) {
        if (map != null && map.size() > 0) {
            try {
                JSONObject object = new JSONObject();
                for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                    object.put(Integer.toString(entry.getKey().intValue()), entry.getValue());
                }
                return object.toString();
            } catch (JSONException e) {
            }
        }
        return null;
    }

    @Override
    public final ViewGroup.LayoutParams createLayoutParams(AttributeSet attributeSet) {
        return generateLayoutParams(attributeSet);
    }

    /**
     * Exposes setMeasuredDimension to callers outside the view.
     */
    public final void setMeasured(int width, int height) {
        setMeasuredDimension(width, height);
    }

    /**
     * True for a page that is neither a HostView nor a LayoutHostView.
     */
    public final boolean isPlainPage() {
        Page2 layoutPage = page;
        return !(layoutPage instanceof HostView) && !(layoutPage instanceof LayoutHostView);
    }

    @Override
    public final void refresh() {
        LayoutUtils.scrollToSibling(this);
    }

    @Override
    public final boolean isAutoZone() {
        return autoZone;
    }

    @Override
    public final void offsetContent(int x, int y) {
    }

    @Override
    public final boolean checkParams(ViewGroup.LayoutParams params) {
        return params instanceof FlexLayout.LayoutParams;
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    @Override
    public TextStyle getApplet() {
        int marker = LayoutUtils.ZERO;
        return null;
    }

    @Override
    public NodeStyle getAttributes() {
        return attributes;
    }

    @Override
    public YogaNode getContainerNode() {
        return containerNode;
    }

    /**
     * setActivated uses this value as background when a highlight colour is set.
     */
    @Override
    public int getCurrentHighlightColour() {
        return LayoutUtils.resolveSpacing(this);
    }

    @Override
    public Object getExtraData() {
        int marker = LayoutUtils.ZERO;
        return null;
    }

    @Override
    public float getHorizontalScalingFactor() {
        return page.host.scaleX;
    }

    @Override
    public int getID() {
        return containerId;
    }

    @Override
    public YogaNode getNode() {
        return containerNode;
    }

    @Override
    public Page2 getPage() {
        return page;
    }

    @Override
    public Container getParentLayout() {
        return parentLayout;
    }

    @Override
    public int getPreset() {
        int marker = LayoutUtils.ZERO;
        return -1;
    }

    public Page getScrollLayout() {
        return scrollLayout;
    }

    @Override
    public int getSource() {
        return source;
    }

    @Override
    public float getVerticalScalingFactor() {
        return page.host.scaleY;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getZone() {
        return zone;
    }

    @Override
    public final ViewGroup.LayoutParams createDefaultLayoutParams() {
        return new FlexLayout.LayoutParams();
    }

    /**
     * Returns the first item accepted by viewKey in visitAllItems order, or null.
     */
    public final LayoutItem findChildWithKey(LayoutItem.LayoutItemFilter viewKey) {
        LayoutItem[] found = new LayoutItem[1];
        visitAllItems(new FindFirstTask(viewKey, found));
        return found[0];
    }

    @Override
    public final ViewGroup.LayoutParams convertLayoutParams(ViewGroup.LayoutParams params) {
        return new FlexLayout.LayoutParams(params);
    }

    @Override
    public void setExtraData(Object extraData) {
        int marker = LayoutUtils.ZERO;
    }

    @Override
    public void setParentLayout(Container container) {
        this.parentLayout = container;
    }

    @Override
    public void setPassive(boolean passive) {
    }

    @Override
    public void setPreset(int preset) {
        int marker = LayoutUtils.ZERO;
    }

    @Override
    public void setSource(int newSource) {
        source = newSource;
    }

    /**
     * Gesture callbacks for the detector built in onDetach; they read and change the outer
     * container's state.
     */
    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean doubleTapping = false;

        /**
         * Under a parent in mode 1 or 2 a double tap commits the order (11). Otherwise it flips
         * toggle bit 2 when behaviourFlags has 0x8000000, then runs doubleTapAction; it reports
         * handled when an action exists or a toggle happened.
         */
        @Override
        public final boolean onDoubleTap(MotionEvent event) {
            Container outer = Container.this;
            Container parent = outer.parentLayout;
            boolean handled = true;
            if (parent != null) {
                NodeStyle parentAttributes = parent.attributes;
                if (parentAttributes != null) {
                    int mode = parentAttributes.selectMode;
                    if (mode == 1 || mode == 2) {
                        parent.setSelectModeState(11);
                        return handled;
                    }
                }
            }
            NodeStyle nodeStyle = outer.attributes;
            int toggleFlag = nodeStyle.behaviourFlags & 0x8000000;
            boolean toggled = false;
            if (toggleFlag != 0) {
                if (nodeStyle.toggleState == 0) {
                    toggled = true;
                }
                outer.setToggled(toggled, 2);
                toggled = true;
            }
            Container outer2 = Container.this;
            String action = outer2.attributes.doubleTapAction;
            if (action != null) {
                outer2.runAction(action);
            } else {
                handled = toggled;
            }
            return handled;
        }

        /**
         * DOWN, UP and pointer events mark a double tap in progress and CANCEL clears the mark;
         * onSingleTapConfirmed reads it to avoid toggling after a double tap.
         */
        @Override
        public final boolean onDoubleTapEvent(MotionEvent event) {
            int masked = event.getAction() & 0xff;
            if (masked != 0 && masked != 1) {
                if (masked == 3) {
                    doubleTapping = false;
                    return true;
                }
                if (masked != 5 && masked != 6) {
                    return true;
                }
            }
            doubleTapping = true;
            return true;
        }

        /**
         * Each new gesture clears the double tap mark.
         */
        @Override
        public final boolean onDown(MotionEvent event) {
            doubleTapping = false;
            return super.onDown(event);
        }

        /**
         * Items with selectFlags bit 2 or 3 start selection from parent mode 0 or 2. The item is
         * clicked to select it, and a MOVE copy of the event is dispatched so the drag check runs
         * now. Parents are told not to intercept, and the detector gets GestureDetector's
         * mInLongPress field made accessible.
         */
        @Override
        public final void onLongPress(MotionEvent event) {
            Container outer = Container.this;
            if (!outer.disallowIntercept) {
                int selectFlags = outer.attributes.selectFlags;
                if ((selectFlags & 0xc) != 0) {
                    // selectFlags 9 gives mode 2; 13, which has bits 0 and 2 too, gives mode 1.
                    boolean reorderOnly = (selectFlags & 9) == 9 && (selectFlags & 5) != 5;
                    Container parent = outer.parentLayout;
                    if (parent != null) {
                        NodeStyle parentAttributes = parent.attributes;
                        if (parentAttributes != null) {
                            int mode = parentAttributes.selectMode;
                            if (mode == 0 || mode == 2) {
                                parent.setSelectModeState(reorderOnly ? 2 : 1);
                            }
                        }
                    }
                    Container.this.performClick();
                    Container.this.touchHandled = true;
                    MotionEvent moveEvent = MotionEvent.obtain(event);
                    moveEvent.setAction(2);
                    Container.this.dispatchTouchEvent(moveEvent);
                    moveEvent.recycle();
                    Container.this.requestDisallowInterceptTouchEvent(true);
                    ReflectiveGestureDetector detector = Container.this.gestureDetector;
                    detector.reflectionActive = true;
                    if (detector.touchHandlingField == null) {
                        try {
                            (detector.touchHandlingField = GestureDetector.class.getDeclaredField("mInLongPress")).setAccessible(true);
                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * event is the gesture's DOWN and event1 the current one, so distances are totals since
         * the press. A selected item in a select mode opens its delete view; otherwise, with swipe
         * actions, the content follows the finger once it has moved more than four times
         * touchSlop.
         */
        @Override
        public final boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY) {
            Container outer = Container.this;
            if (outer.downX != -1 && !outer.scaleActive) {
                if ((outer.attributes.selectFlags & 9) != 0 && outer.isSelected()) {
                    Container outer1 = Container.this;
                    Container parent = outer1.parentLayout;
                    if (parent != null) {
                        NodeStyle parentAttributes = parent.attributes;
                        if (parentAttributes != null && parentAttributes.selectMode != 0) {
                            if (outer1.deleteView == null) {
                                Container outer3 = Container.this;
                                outer1.deleteView = outer3.new SwipeDeleteView(outer3.getContext());
                            }
                            if (Container.this.deleteView.getParent() == null) {
                                SwipeDeleteView swipeView = Container.this.deleteView;
                                swipeView.offset = 0;
                                Container.this.addChild(swipeView, swipeView.yogaNode);
                                Container.this.getViewTreeObserver().addOnGlobalLayoutListener(swipeView);
                            }
                            int width = Container.this.deleteView.getWidth();
                            int offset = Container.this.deleteView.offset;
                            // delta is the total leftward travel clamped so offset stays within
                            // 0..width: width 96, offset 20 and travel 30 give 30 and a slide to
                            // 50. The gesture is claimed once delta passes touchSlop.
                            int delta = Math.min(width - offset, Math.max(0 - offset, (int) (event.getX() - event1.getX())));
                            if (delta != 0) {
                                SwipeDeleteView swipeView = Container.this.deleteView;
                                swipeView.slideTo(swipeView.offset + delta, true);
                                int abs = Math.abs(delta);
                                Container outer3 = Container.this;
                                if (abs > outer3.touchSlop) {
                                    outer3.requestDisallowInterceptTouchEvent(true);
                                    return true;
                                }
                            }
                            return false;
                        }
                    }
                }
                Container outer1 = Container.this;
                NodeStyle nodeStyle = outer1.attributes;
                if (nodeStyle.swipeLeftAction != null || nodeStyle.swipeRightAction != null) {
                    if (outer1.velocityTracker == null) {
                        int abs = Math.abs((int) (event.getX() - event1.getX()));
                        Container outer3 = Container.this;
                        if (abs > outer3.touchSlop * 4) {
                            outer3.velocityTracker = VelocityTracker.obtain();
                            Container.this.velocityTracker.addMovement(event);
                            Container.this.scrollTo((int) (event.getX() - event1.getX()), 0);
                            Container.this.requestDisallowInterceptTouchEvent(true);
                            return true;
                        }
                    }
                    VelocityTracker tracker = Container.this.velocityTracker;
                    if (tracker != null) {
                        tracker.addMovement(event1);
                        Container.this.scrollTo((int) (event.getX() - event1.getX()), 0);
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * No toggling under a parent in a select mode or right after a double tap; with
         * behaviourFlags 0x4000000 a single tap flips toggle bit 2.
         */
        @Override
        public final boolean onSingleTapConfirmed(MotionEvent event) {
            Container outer = Container.this;
            Container parent = outer.parentLayout;
            if (parent != null) {
                NodeStyle parentAttributes = parent.attributes;
                if (parentAttributes != null && parentAttributes.selectMode != 0) {
                    return false;
                }
            }
            if (!doubleTapping) {
                NodeStyle nodeStyle = outer.attributes;
                if ((nodeStyle.behaviourFlags & 0x4000000) != 0) {
                    outer.setToggled(nodeStyle.toggleState == 0, 2);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Turns pinches into toggle bit 2 changes and pinch actions, ignoring small span changes.
     */
    public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public float scaleFactor;
        public float startSpan;

        /**
         * scaleFactor keeps only the latest step's factor, so the direction of the last movement
         * decides the pinch.
         */
        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            float abs = Math.abs(startSpan - detector.getCurrentSpan());
            Container outer = Container.this;
            if (abs > outer.longTouchSlop) {
                scaleFactor = detector.getScaleFactor();
                Container.this.scaleActive = true;
                return true;
            }
            if (outer.scaleActive) {
                outer.scaleActive = false;
            }
            return false;
        }

        /**
         * Records the starting span and accepts the pinch only with both pinch toggle bits or a
         * pinch action.
         */
        @Override
        public final boolean onScaleBegin(ScaleGestureDetector detector) {
            startSpan = detector.getCurrentSpan();
            Container outer = Container.this;
            outer.scaleEnded = false;
            NodeStyle nodeStyle = outer.attributes;
            return (nodeStyle.behaviourFlags & 0x8000001) == 134217729 || nodeStyle.pinchInAction != null || nodeStyle.pinchOutAction != null;
        }

        /**
         * Spreading (factor above 1) clears the toggle and runs pinchOutAction; pinching in sets
         * it and runs pinchInAction. scaleEnded is set either way so the touch handlers consume
         * the event.
         */
        @Override
        public final void onScaleEnd(ScaleGestureDetector detector) {
            Container outer = Container.this;
            if (outer.scaleActive) {
                float factor = scaleFactor;
                if (factor > 1.0F) {
                    outer.scaleEnded = true;
                    NodeStyle nodeStyle = outer.attributes;
                    if (nodeStyle.toggleState != 0 && (nodeStyle.behaviourFlags & 0x8000001) == 134217729) {
                        outer.setToggled(false, 2);
                    }
                    Container outer1 = Container.this;
                    String action = outer1.attributes.pinchOutAction;
                    if (action != null) {
                        outer1.runAction(action);
                    }
                } else if (factor < 1.0F) {
                    outer.scaleEnded = true;
                    NodeStyle nodeStyle = outer.attributes;
                    if (nodeStyle.toggleState == 0 && (nodeStyle.behaviourFlags & 0x8000001) == 134217729) {
                        outer.setToggled(true, 2);
                    }
                    Container outer1 = Container.this;
                    String action = outer1.attributes.pinchInAction;
                    if (action != null) {
                        outer1.runAction(action);
                    }
                }
            }
        }
    }

    /**
     * Delete button uncovered at the right edge by swiping a selected item. Its own draw does
     * nothing; the container paints it through drawContent, and offset animates through
     * slideAnimator.
     */
    public final class SwipeDeleteView extends View implements ViewTreeObserver.OnGlobalLayoutListener, Animator.AnimatorListener,
            ValueAnimator.AnimatorUpdateListener {
        public boolean touching;
        public ValueAnimator slideAnimator;
        /**
         * -1 after an animation ends, so the next slideTo always starts one.
         */
        public int targetOffset;
        /**
         * Pixels currently uncovered; Container.draw shifts the content left by this much.
         */
        public int offset = 0;
        public YogaNode yogaNode;
        public final Container container = Container.this;

        /**
         * The Yoga node is absolute, full height, 48 dp wide in layout units and placed against
         * the right edge; dividing by scaleX converts pixels, so density 2 and scaleX 2 turn 96 px
         * into 48 units.
         */
        public SwipeDeleteView(Context context) {
            super(context);
            setBackgroundResource(com.jalraren.mobileapp.R.drawable.btn_delete);
            setWillNotDraw(true);
            setClickable(true);
            (yogaNode = new YogaNode()).setData(this);
            yogaNode.setZOrder(999999);
            yogaNode.setPositionType(YogaPositionType.ABSOLUTE);
            YogaNode node = yogaNode;
            float width = getResources().getDisplayMetrics().density * 48.0F;
            node.setWidth(1.0F / Container.this.page.host.scaleX * width);
            yogaNode.setHeightPercent(100.0F);
            YogaNode node2 = yogaNode;
            YogaEdge edge = YogaEdge.LEFT;
            float containerWidth = Container.this.getWidth();
            node2.setPosition(edge, 1.0F / Container.this.page.host.scaleX * containerWidth - yogaNode.getWidth().value);
            yogaNode.setPosition(YogaEdge.TOP, 0.0F);
        }

        /**
         * Animates offset to target; repeating the pending target does nothing. Proportional
         * slides are linear and last 100 ms times the share of width travelled, so 0 to 48 over
         * width 96 takes 50 ms; others take 100 ms.
         */
        public final void slideTo(int target, boolean proportional) {
            if (target != targetOffset) {
                targetOffset = target;
                ValueAnimator running = slideAnimator;
                if (running != null) {
                    // Cancelling calls onAnimationCancel, which clears slideAnimator before
                    // onAnimationEnd runs, so the old animation's end does not reset the new one.
                    running.cancel();
                }
                ValueAnimator animator = slideAnimator = ValueAnimator.ofInt(offset, target);
                float fraction = 1.0F;
                if (proportional) {
                    animator.setInterpolator(null);
                    float width = getWidth();
                    if (width > 0.0F) {
                        fraction = Math.abs(target - offset) / width;
                    }
                }
                slideAnimator.setDuration((long) (fraction * 100.0F));
                slideAnimator.addUpdateListener(this);
                slideAnimator.addListener(this);
                slideAnimator.start();
            }
        }

        /**
         * A removed view has its offset forced to 0; targetOffset -1 lets any target be requested
         * again.
         */
        @Override
        public final void onAnimationEnd(Animator animator) {
            if (slideAnimator != null) {
                if (getParent() == null) {
                    offset = 0;
                }
                Container.this.invalidate();
                slideAnimator = null;
                targetOffset = -1;
            }
        }

        @Override
        public final void onAnimationUpdate(ValueAnimator animator) {
            offset = (Integer) animator.getAnimatedValue();
            Container.this.invalidate();
        }

        /**
         * Once removed, an open view animates shut, or snaps for 3 px or less, while the container
         * keeps painting it; the listener then unregisters.
         */
        @Override
        public final void onGlobalLayout() {
            if (getParent() == null) {
                Container.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (offset > 3) {
                    slideTo(0, false);
                } else {
                    offset = 0;
                    Container.this.invalidate();
                }
            }
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public final boolean onTouchEvent(MotionEvent event) {
            // touching runs from DOWN to UP or CANCEL; the container forwards its own UP while it
            // is true.
            int masked = event.getAction() & 0xff;
            if (masked != 0) {
                if (masked == 1 || masked == 3) {
                    touching = false;
                }
            } else {
                touching = true;
            }
            return super.onTouchEvent(event);
        }

        /**
         * Asks for confirmation; source-generated containers get a neutral For this zone choice.
         * When the neutral button is visible, Cancel and it trade places in the button bar.
         */
        @Override
        public final boolean performClick() {
            AlertDialog.Builder builder = new AlertDialog.Builder(LayoutUtils.getActivity(getContext()));
            builder.setTitle("Confirm removal");
            builder.setIcon(android.R.drawable.ic_menu_delete);
            builder.setNegativeButton(android.R.string.cancel, null);
            NodeStyle nodeStyle = Container.this.attributes;
            if (nodeStyle != null && NodeStyle.isValidUnit(nodeStyle.populateType)) {
                ResetTagClickListener listener = new ResetTagClickListener(this);
                builder.setNeutralButton("For this zone", listener);
                builder.setPositiveButton("For any zone", new ConfirmClickListener(this));
            } else {
                builder.setPositiveButton(android.R.string.ok, new ConfirmClickListener(this));
            }
            AlertDialog dialog = builder.create();
            dialog.show();
            View negativeButton = dialog.getButton(-2);
            View neutralButton = dialog.getButton(-3);
            if (negativeButton.getParent() != null && neutralButton.getVisibility() == 0) {
                ViewGroup parent = (ViewGroup) negativeButton.getParent();
                int negativeIndex = parent.indexOfChild(negativeButton);
                int neutralIndex = parent.indexOfChild(neutralButton);
                parent.removeView(negativeButton);
                parent.addView(negativeButton, neutralIndex);
                parent.removeView(neutralButton);
                parent.addView(neutralButton, negativeIndex);
            }
            return super.performClick();
        }

        /**
         * The only path that paints this view, called from Container.draw at the offset strip.
         */
        public final void drawContent(Canvas canvas) {
            super.draw(canvas);
        }

        @Override
        @SuppressLint("MissingSuperCall")
        public final void draw(Canvas canvas) {
        }

        @Override
        public final void onAnimationCancel(Animator animator) {
            slideAnimator = null;
        }

        @Override
        public final void onAnimationRepeat(Animator animator) {
        }

        @Override
        public final void onAnimationStart(Animator animator) {
        }
    }

    /**
     * Shared by all containers of a group for one select mode.
     */
    public final class SelectState {
        /**
         * Item being acted on: the dragged item, or the one that opened group selection.
         */
        public Container container;
        public ZoneManager.ZoneGroup selectedZoneGroup;
        /**
         * Reorder candidates to their z-order at drag start.
         */
        public HashMap dragZOrders;
        /**
         * Pending deferred z-order raise, at most one per drag.
         */
        public DeferredCallback zOrderTask;
        /**
         * Edge-scroll animator, cancelled at drag end, on entering a view and by the next edge
         * scroll.
         */
        public Animator dragAnimator;
        /**
         * Container to its snapshot of child z-orders, filled when a mode is entered.
         */
        public HashMap zOrdersByParent = new HashMap<>();
        /**
         * Set by onItemsChanged in mode 3; applySelectMode refreshes once the mode ends.
         */
        public boolean refreshPending = false;
        public boolean confirmed = false;
        /**
         * Keeps commits and drag-end restores from running twice.
         */
        public boolean busy = false;

        // The container that created this state.
        public final Container owner() {
            return Container.this;
        }

        /**
         * Places the dragged item by target: one past it when coming from a lower z-order, at it
         * otherwise, so 2 toward 5 gives 6 and 7 toward 5 gives 5.
         */
        public final void raiseZOrder(int zOrder) {
            TransitionManager.beginDelayedTransition(Container.this.getRootPage().detach, Container.transitionSet);
            YogaNode node = container.containerNode;
            node.setZOrder(node.getZOrder() < zOrder ? zOrder + 1 : zOrder);
            container.requestLayout();
        }

        // Scrolls the view while a drag is near one of its edges.
        public final void animateIntoView(Page scrollContainer, int x, int y) {
            // Inside the edgeSlop band the step grows smoothly toward the edge: edgeSlop 64 and x
            // 16 give t 0.75, smootherstep about 0.896, dx -57. The duration is edgeSlop × 100
            // over the largest step, 112 ms here. An uncancelled end repeats from the point moved
            // by the step, until neither axis is in a band or the animation is cancelled.
            int width = scrollContainer.getWidth();
            int height = scrollContainer.getHeight();
            int slop = Container.this.edgeSlop;
            int dx;
            if (x < slop) {
                dx = (int) (smoothStep(slop, 0.0F, x) * -slop);
            } else if (x > width - slop) {
                dx = (int) (smoothStep(width - slop, width, x) * slop);
            } else {
                dx = 0;
            }
            int slop2 = Container.this.edgeSlop;
            int dy;
            if (y < slop2) {
                dy = (int) (smoothStep(slop2, 0.0F, y) * -slop2);
            } else if (y <= height - slop2) {
                dy = 0;
            } else {
                dy = (int) (smoothStep(height - slop2, height, y) * slop2);
            }
            if (dx != 0 || dy != 0) {
                Animator running = dragAnimator;
                if (running != null) {
                    running.cancel();
                }
                int stepX = dx;
                int stepY = dy;
                (dragAnimator = scrollContainer.animateScroll(scrollContainer.getScrollX() + dx, scrollContainer.getScrollY() + dy,
                        (int) ((float) (Container.this.edgeSlop * 100) / Math.max(Math.abs(dx), Math.abs(dy))), Page.LINEAR))
                        .addListener(new AnimatorListenerAdapter() {
                    public boolean cancelled = false;

                    @Override
                    public final void onAnimationEnd(Animator animator) {
                        if (!cancelled) {
                            SelectState.this.animateIntoView(scrollContainer, x + stepX, y + stepY);
                        }
                    }

                    @Override
                    public final void onAnimationCancel(Animator animator) {
                        cancelled = true;
                    }
                });
            }
        }

        /**
         * Returns the owning container's groupId, which the drag handlers compare with
         * candidates'.
         */
        public final int containerIdOf() {
            return Container.this.attributes.groupId;
        }

        // Smootherstep of value between edge0 and edge1.
        public final float smoothStep(float edge0, float edge1, float value) {
            // Edges 0 and 10 with value 5 give 0.5; values past edge1 give 1, before edge0 give 0.
            float max = Math.max(0.0F, Math.min((value - edge0) / (edge1 - edge0), 1.0F));
            return ((6.0F * max - 15.0F) * max + 10.0F) * (max * max * max);
        }
    }

    // Visitor over containers; result < 0 stops the walk.
    public abstract static class ContainerVisitor implements Runnable {
        public Container container;
        public LayoutItem item;
        /**
         * Below zero ends visitContainers and visitAllItems; the visitors here use -1 for a hit.
         */
        public int result;
        /**
         * List walked by runForEach; this class never assigns it.
         */
        public ArrayList children;

        /**
         * With a list, result becomes 1 and run is called for each entry without checking result;
         * with no list, result resets to 0. captureOverrides overrides this to count passes.
         */
        public void runForEach() {
            ArrayList list = children;
            if (list != null) {
                result = 1;
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    container = (Container) iterator.next();
                    run();
                }
            } else {
                result = 0;
            }
        }

        @Override
        public abstract void run();
    }
}

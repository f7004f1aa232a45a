/*
 * Implements a vertical ScrollView that is also an item in a Yoga-driven layout tree, and rebuilds
 * a grid of item views for the host it shares through contents. setScrollMode picks one of several
 * fill routines by contents.stackIndex. Each routine snapshots the children of contents.detach and
 * clears that list, then fills it again. It reuses a snapshot entry whose zone, source, preset or
 * button parameters match, clones a template child otherwise, places every entry in an
 * itemsPerRow-column grid and sets the container height from the row count. Scroll state flows
 * through pendingScrollY, a deferred target that isScrolling applies once the view is laid out,
 * and through contents.offsetY, which is kept equal to the scroll position or page offset. In
 * paging mode onLayout derives the page bound and FlingListener moves one page per fling, while
 * onEvent answers status events by posting layoutRunnable after 10 ms.
 */
package app.layout;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ScrollView;

import app.applet.ExportTask;
import app.applet.TaskRunnable;
import app.device.NodeStyle;
import app.flex.FlexLayout;
import app.layout2.ReflectiveGestureDetector;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import app.tasks.DispatchRunnable;
import app.tasks.TouchHandler;
import com.jalraren.mobile.MainActivity;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaOverflow;
import obmelio.command.ArbitraryCommandState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Most item-style setters here (setPage, setPassive, setPreset, setSource, setZone, setExtraData)
 * do nothing, and the matching getters return fixed values: zone -1, source 0, preset -1 and null
 * extra data.
 */
public final class PagingScrollView2 extends ScrollView implements Page {
    public static final int DEFAULT_PAGE = 0;
    /**
     * Receives onPageChanged from onScrollChanged while a drag is in progress.
     * setPagingMode(false) replaces it with a listener whose onPageReady copies the scroll
     * position into contents.offsetY.
     */
    public Page.PageListener scrollListener;
    /**
     * When true, onLayout derives maxPage and the page offset, and scrollTo no longer copies y
     * into contents.offsetY, so page moves set it instead.
     */
    public boolean pagingMode;
    /**
     * Zero-based page index. Forward flings clamp it into 0..maxPage and backward flings stop at
     * 0. onLayout recomputes it from pendingScrollY by rounding to the nearest page.
     */
    public int currentPage;
    /**
     * Index of the last whole page: scaled content height divided by the viewport height, minus
     * one. Content of 3000 px in a 1000 px viewport gives 2. Content shorter than one viewport
     * gives -1, which the forward-fling clamp turns back into 0.
     */
    public int maxPage;
    /**
     * Viewport size from the previous onLayout. A change in either dimension triggers the paging
     * recalculation, and a previous height of 0 marks the first real layout.
     */
    public int lastHeight;
    public int lastWidth;
    /**
     * Integer.MAX_VALUE means no scroll has been recorded. onScrollChanged stores the latest top
     * here, and isAnimating treats any other value as movement in progress.
     */
    public int lastScrollY;
    /**
     * Forces the next onScrollChanged to notify the listener even when the vertical position did
     * not move. While it is set, scrollTo with an unchanged y calls onScrollChanged itself, and
     * the flag is cleared inside that notification.
     */
    public boolean scrollChanged;
    /**
     * Deferred scroll target in pixels, or -1 for none. scrollItemIntoView and offsetContent set
     * it. isScrolling applies and clears it once the view has been laid out, and until then
     * onLayout uses it to pick currentPage.
     */
    public int pendingScrollY;
    /**
     * Starts at 1, is copied into clones by copyWith and is reported by getMode; nothing else in
     * this class changes it.
     */
    public int mode;
    /**
     * Set by onRecycle when embedded in a parent layout and cleared by the next onAttach, so the
     * container's onAttach is forwarded once per recycle.
     */
    public boolean pendingLayout;
    /**
     * True while a finger moves over the view. onTouchEvent sets it on ACTION_MOVE, and both
     * onTouchEvent and onInterceptTouchEvent clear it on ACTION_UP or ACTION_CANCEL.
     */
    public boolean dragging;
    /**
     * Style attributes; copyWith gives each clone its own copy through clone().
     */
    public NodeStyle attributes;
    /**
     * With parentLayout set and layout null the view acts as an embedded node. Layout params then
     * come from the parent Container, and ScrollView's own measuring and child layout are skipped.
     */
    public Container parentLayout;
    /**
     * Optional separate ViewGroup that getLayout returns in place of this view. When it is set,
     * the view measures and lays out as a normal ScrollView even with a parentLayout.
     */
    public ViewGroup layout;
    /**
     * Yoga node whose data points back to this view. copyWith copies its style and z-order into
     * the clone's own node.
     */
    public final YogaNode node;
    /**
     * Shared host state. copyWith hands the same instance to clones, so the id, offsets and
     * children kept here are common to a view and its copies.
     */
    public LayoutHostView contents;
    /**
     * Present only while scrolling is enabled through setScrolling(true). onInterceptTouchEvent
     * feeds it only when ReflectiveGestureDetector.sLongPressHandled is set.
     */
    public GestureDetector gestureDetector;
    /**
     * Posted 33 ms after each notified scroll change. onScrollChanged removes any pending post
     * first, so only one is queued and it runs once scrolling has paused that long.
     */
    public final TaskRunnable scrollCheck;
    /**
     * Posted 10 ms after a matching status event in onEvent. Any pending post is removed first, so
     * a burst of events leads to a single run.
     */
    public final ExportTask layoutRunnable;

    /**
     * Sets the sentinel values the rest of the class tests: no deferred scroll (-1), no recorded
     * scroll position (Integer.MAX_VALUE) and page 0.
     */
    public PagingScrollView2(Context context) {
        super(context);
        this.mode = 1;
        this.maxPage = 0;
        this.node = new YogaNode();
        this.lastScrollY = Integer.MAX_VALUE;
        this.scrollChanged = false;
        this.scrollCheck = new TaskRunnable(this, 4);
        this.pendingScrollY = -1;
        this.currentPage = 0;
        this.layoutRunnable = new ExportTask(this, 5);
        this.pendingLayout = false;
        // Lets code that holds only the Yoga node reach this view.
        this.node.setData(this);
        this.node.setOverflow(YogaOverflow.HIDDEN);
    }

    /**
     * Column spacing in Yoga units, measured between the first template item's right edge and the
     * second one's left edge. Primary left 10, width 100 and secondary left 120 give 10. Without a
     * second template item it falls back to 5.
     */
    private float getHorizontalSpacing() {
        // contents.itemsPerRow is used as the grid column count throughout. With a single column
        // there is no horizontal gap.
        if (this.contents.itemsPerRow == 1) {
            return 0.0f;
        }
        if (this.contents.secondaryChild == null) {
            return 5.0f;
        }
        return this.contents.secondaryChild.getNode().getPosition(YogaEdge.LEFT).value - (this.contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + this.contents.primaryChild.getNode().getWidth().value);
    }

    /**
     * Row spacing: the top of the next-row template item minus the bottom of the first. That item
     * is secondaryChild in a one-column grid and tertiaryChild otherwise. Primary top 8, height 50
     * and next top 63 give 5. Falls back to 5 when that item is absent.
     */
    private float getVerticalSpacing() {
        LayoutItem llayoutitem = this.contents.itemsPerRow == 1 ? this.contents.secondaryChild : this.contents.tertiaryChild;
        if (llayoutitem == null) {
            return 5.0f;
        }
        return llayoutitem.getNode().getPosition(YogaEdge.TOP).value - (this.contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + this.contents.primaryChild.getNode().getHeight().value);
    }

    /**
     * Layout params for children are the parent Container's kind when embedded, otherwise
     * ScrollView's own.
     */
    @Override
    public final ViewGroup.LayoutParams createLayoutParams(AttributeSet attrs) {
        if (this.parentLayout != null && this.layout == null) {
            return this.parentLayout.generateLayoutParams(attrs);
        }
        return this.generateLayoutParams(attrs);
    }

    @Override
    public final void onAttach() {
        // Runs once after onRecycle; the flag ensures the recursive scroll reset is not
        // repeated on later attaches.
        if (this.pendingLayout) {
            this.pendingLayout = false;
            this.contents.detach.onAttach();
        }
    }

    @Override
    public final void setScrolling(boolean enabled) {
        // Enabling keeps an existing detector and its gesture state. Disabling drops it, so
        // onInterceptTouchEvent stops feeding flings to FlingListener.
        if (enabled) {
            if (this.gestureDetector != null) {
                return;
            }
            this.gestureDetector = new GestureDetector(this.getContext(), new FlingListener());
        } else {
            this.gestureDetector = null;
        }
    }

    /**
     * Applies a deferred scroll once, and only after the view has been laid out. Until then
     * pendingScrollY stays set and the call returns false. Returns true only on the call that
     * performs the jump.
     */
    @Override
    public final boolean isScrolling() {
        if (this.pendingScrollY != -1 && app.compat.insets.ViewUtils.isLaidOut(this)) {
            this.smoothScrollBy(0, 0);
            this.smoothScrollBy(0, 0);
            this.scrollTo(0, this.pendingScrollY);
            // Cleared after applying, so later calls such as reset() do nothing until a new target
            // is set.
            this.pendingScrollY = -1;
            return true;
        }
        return false;
    }

    /**
     * Scrolls so the item sits fully on screen with about half a row gap above it. The new scroll
     * position goes into pendingScrollY and contents.offsetY, and is applied at once if the view
     * is laid out, otherwise on a later isScrolling.
     */
    public final void scrollItemIntoView(LayoutItem llayoutitem) {
        int margin;
        // An item in the first row shares its top with primaryChild.
        if (llayoutitem.getNode().getPosition(YogaEdge.TOP).value == this.contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value) {
            // For an item in the first row, the margin is twice the grid's top offset in pixels: a
            // top of 8 with density 2 gives 32. Other rows use the gap between rows, or 5 px when
            // there is no child in the next row.
            margin = Math.round(this.contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value * 2.0F * this.getContents().host.scaleY);
        } else {
            LayoutItem nextRow = this.contents.itemsPerRow == 1 ? this.contents.secondaryChild : this.contents.tertiaryChild;
            margin = nextRow != null ? Math.round((nextRow.getNode().getPosition(YogaEdge.TOP).value - (this.contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + this.contents.primaryChild.getNode().getHeight().value)) * this.getContents().host.scaleY) : 5;
        }

        Rect rect = new Rect();
        // The item's drawing rect is moved into this view's coordinates so ScrollView can compare
        // it with the visible area.
        llayoutitem.getView().getDrawingRect(rect);
        this.offsetDescendantRectToMyCoords(llayoutitem.getView(), rect);
        // Shift up by half the margin, using integer division so a margin of 5 gives 2, to leave
        // that much space above the item.
        rect.offset(0, -(margin / 2));
        // computeScrollDeltaToGetChildRectOnScreen returns 0 when the rect is already fully
        // visible. offsetTo stores that delta in rect.top, so the check below reads it from there.
        rect.offsetTo(0, this.computeScrollDeltaToGetChildRectOnScreen(rect));
        if (rect.top != 0) {
            // Absolute target: a current scroll of 400 plus a delta of 250 gives 650.
            this.pendingScrollY = this.getScrollY() + rect.top;
            this.contents.offsetY = this.pendingScrollY;
            this.isScrolling();
        }

    }

    /**
     * Linear scan that returns the first item with the given source, or null; a later duplicate is
     * never returned. A matched item is left in the list.
     */
    public final LayoutItem findItemBySource(int source, List<LayoutItem> items) {
        for (LayoutItem item : items) {
            if (item.getSource() == source) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same as findItemBySource but keyed by zone. Placeholder callers pass -1 and remove the match
     * themselves so the next lookup finds a different view.
     */
    public final LayoutItem findItemByZone(int zone, List<LayoutItem> items) {
        for (LayoutItem item : items) {
            if (item.getZone() == zone) {
                return item;
            }
        }
        return null;
    }

    /**
     * Fills the grid with one button per non-null command name of the zone's command state. It
     * does nothing unless primaryChild exists, idx is within 0..MAX_ZONES-1, the zone has a bound
     * input of type 9 and its command state is an ArbitraryCommandState.
     */
    public final void populateFromText(int idx, LayoutItem.CloneParams params) {
        ZoneManager zoneManager = ZoneManager.getInstance();
        if (this.contents.primaryChild != null && idx < ZoneManager.MAX_ZONES && idx >= 0 && zoneManager.zones[idx].boundInput != null && zoneManager.zones[idx].boundInput.type == (byte)9 && (zoneManager.zones[idx].commandState instanceof ArbitraryCommandState)) {
            try {
                ArbitraryCommandState commandState = (ArbitraryCommandState)zoneManager.zones[idx].commandState;
                // getDynamicItems returns a copy, so the old children stay available for reuse
                // after the live list is cleared on the next line.
                List<LayoutItem> availableViews = this.getDynamicItems();
                this.contents.detach.children.clear();
                this.contents.pendingIds.clear();
                float horizontalSpace = this.getHorizontalSpacing();
                float verticalSpace = this.getVerticalSpacing();
                int viewCount = 0;
                // One-based position in commandNames, counted before the null check. A null entry
                // therefore leaves a gap in parameter numbers but not in the grid: names a, null,
                // c give parameters 1 and 3 at grid slots 0 and 1.
                byte paramIndex = 0;
                String[] names = commandState.commandNames;
                int nameCount = names.length;

                for (int i = 0; i < nameCount; ++i) {
                    String name = names[i];
                    ++paramIndex;
                    if (name != null) {
                        LayoutItem view = null;
                        Iterator<LayoutItem> iterator = availableViews.iterator();

                        // Reuses an old button whose params carry purpose 2, command 1,
                        // instruction 1 and this parameter index.
                        while (iterator.hasNext()) {
                            LayoutItem item = iterator.next();
                            Object data = item.getExtraData();
                            if (data instanceof ActionButton.ButtonParams) {
                                ActionButton.ButtonParams btnParams = (ActionButton.ButtonParams)data;
                                if (btnParams.purpose == 2 && btnParams.command == 1 && btnParams.instruction == 1 && btnParams.parameter == paramIndex) {
                                    view = item;
                                    break;
                                }
                            }
                        }

                        // With no match, clones primaryChild into the container and tags the copy
                        // with the same four values so the next rebuild can find it.
                        if (view == null) {
                            view = this.contents.primaryChild.copyWith(this.contents.detach, params);
                            ActionButton.ButtonParams btnParams = new ActionButton.ButtonParams();
                            btnParams.purpose = 2;
                            btnParams.command = 1;
                            btnParams.instruction = 1;
                            btnParams.parameter = paramIndex;
                            view.setExtraData(btnParams);
                        }

                        view.getNode().setZOrder(-1);
                        // Grid slot from the running count: with 3 per row, count 4 gives column
                        // 1, row 1. With primary left 10, width 100 and a gap of 5, left becomes
                        // 10 + 105 = 115. Top is computed the same way from heights and the row
                        // gap.
                        int col = viewCount % this.contents.itemsPerRow;
                        int row = viewCount / this.contents.itemsPerRow;
                        view.getNode().setPosition(YogaEdge.LEFT, this.contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (view.getNode().getWidth().value + horizontalSpace) * (float)col);
                        view.getNode().setPosition(YogaEdge.TOP, this.contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (view.getNode().getHeight().value + verticalSpace) * (float)row);
                        // Each placed item is also recorded in pendingIds by its zone.
                        this.contents.detach.children.add(view);
                        this.contents.pendingIds.add(view.getZone());
                        ++viewCount;
                    }
                }

                // Rows are rounded up: 7 items in 3 columns give 2 + 1 = 3 rows, so the height is
                // 3 × itemHeight. When no names were placed, the previous height is kept.
                if (viewCount > 0) {
                    int totalViews = this.contents.detach.children.size();
                    int columns = this.contents.itemsPerRow;
                    // Division by itemsPerRow throws ArithmeticException when it is zero; the
                    // catch below prints it and leaves the container holding only the items added
                    // so far.
                    int rows = totalViews / columns + (totalViews % columns != 0 ? 1 : 0);
                    this.contents.detach.getNode().setHeight((float)rows * this.contents.itemHeight);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fills the grid with one item per preset that has a label. Old items are matched by
     * getPreset() == slot; otherwise primaryChild is cloned and tagged with the slot. Unlike the
     * zone-based routines it needs no zone index.
     */
    public final void populateFromPresets(LayoutItem.CloneParams params) {
        ZoneManager zoneManager = ZoneManager.getInstance();
        if (this.contents.primaryChild != null) {
            try {
                // Snapshot taken before clearing so old items can be reused.
                List<LayoutItem> availableViews = this.getDynamicItems();
                this.contents.detach.children.clear();
                this.contents.pendingIds.clear();
                float horizontalSpace = this.getHorizontalSpacing();
                float verticalSpace = this.getVerticalSpacing();
                int viewCount = 0;
                ZoneManager.Preset[] presets = zoneManager.presets;
                int presetCount = presets.length;

                for (int i = 0; i < presetCount; ++i) {
                    ZoneManager.Preset preset = presets[i];
                    if (preset.label != null) {
                        int slot = preset.slot;
                        LayoutItem view = null;
                        Iterator<LayoutItem> iterator = availableViews.iterator();

                        while (iterator.hasNext()) {
                            LayoutItem item = iterator.next();
                            if (item.getPreset() == slot) {
                                view = item;
                                break;
                            }
                        }

                        if (view == null) {
                            view = this.contents.primaryChild.copyWith(this.contents.detach, params);
                            view.setPreset(preset.slot);
                        }

                        view.getNode().setZOrder(-1);
                        // Same grid placement as in populateFromText.
                        int col = viewCount % this.contents.itemsPerRow;
                        int row = viewCount / this.contents.itemsPerRow;
                        view.getNode().setPosition(YogaEdge.LEFT, this.contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (view.getNode().getWidth().value + horizontalSpace) * (float)col);
                        view.getNode().setPosition(YogaEdge.TOP, this.contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (view.getNode().getHeight().value + verticalSpace) * (float)row);
                        this.contents.detach.children.add(view);
                        this.contents.pendingIds.add(view.getZone());
                        ++viewCount;
                    }
                }

                // Rounded-up row count; an empty preset list keeps the previous height.
                if (viewCount > 0) {
                    int totalViews = this.contents.detach.children.size();
                    int columns = this.contents.itemsPerRow;
                    int rows = totalViews / columns + (totalViews % columns != 0 ? 1 : 0);
                    this.contents.detach.getNode().setHeight((float)rows * this.contents.itemHeight);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Lists each zone with a bound input, zones 1 upward first and zone 0 last, then pads with
     * passive placeholders up to minCount. Zones that belong to an active zone set already listed
     * are skipped, so each set appears as the one zone that brought it in.
     */
    public final void populateWithPages(LayoutItem.CloneParams params, int minCount) {
        if (this.contents.primaryChild != null) {
            try {
                List<LayoutItem> availableViews = this.getDynamicItems();
                this.contents.detach.children.clear();
                this.contents.pendingIds.clear();
                ZoneManager zoneManager = ZoneManager.getInstance();
                float horizontalSpace = this.getHorizontalSpacing();
                float verticalSpace = this.getVerticalSpacing();
                List<ZoneManager.ZoneSet> zoneSets = new ArrayList<>();
                int viewCount = 0;

                for (int zoneIdx = 1; zoneIdx < zoneManager.zones.length; ++zoneIdx) {
                    if (zoneManager.zones[zoneIdx].boundInput != null) {
                        // Tested before the zone's own set is added, so the first member of an
                        // active set is placed and later members are skipped. With zones 2 and 3
                        // in one active set, 2 is listed and 3 is not.
                        if (this.isCovered(zoneManager.zones[zoneIdx], zoneSets)) {
                            continue;
                        }

                        ZoneManager.ZoneSet zoneSet;
                        if ((zoneSet = zoneManager.zoneSetAt(zoneIdx)) != null && zoneSet.active) {
                            zoneSets.add(zoneSet);
                        }

                        // The zone is passed to copyWith through params, so a new clone is built
                        // for this zone; params keeps the last value after the loop.
                        params.zone = zoneManager.zones[zoneIdx].index;
                        LayoutItem view;
                        if ((view = this.findItemByZone(params.zone, availableViews)) == null) {
                            view = this.contents.primaryChild.copyWith(this.contents.detach, params);
                        }

                        view.getNode().setZOrder(-1);
                        int col = viewCount % this.contents.itemsPerRow;
                        int row = viewCount / this.contents.itemsPerRow;
                        view.getNode().setPosition(YogaEdge.LEFT, this.contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (view.getNode().getWidth().value + horizontalSpace) * (float)col);
                        view.getNode().setPosition(YogaEdge.TOP, this.contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (view.getNode().getHeight().value + verticalSpace) * (float)row);
                        this.contents.detach.children.add(view);
                        this.contents.pendingIds.add(view.getZone());
                        ++viewCount;
                    }
                }

                // Zone 0 is handled after the loop so it lands in the last slot, and it is still
                // subject to the covered check.
                if (zoneManager.zones[0].boundInput != null && !this.isCovered(zoneManager.zones[0], zoneSets)) {
                    params.zone = zoneManager.zones[0].index;
                    LayoutItem view;
                    if ((view = this.findItemByZone(params.zone, availableViews)) == null) {
                        view = this.contents.primaryChild.copyWith(this.contents.detach, params);
                    }

                    view.getNode().setZOrder(-1);
                    int col = viewCount % this.contents.itemsPerRow;
                    int row = viewCount / this.contents.itemsPerRow;
                    view.getNode().setPosition(YogaEdge.LEFT, this.contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (view.getNode().getWidth().value + horizontalSpace) * (float)col);
                    view.getNode().setPosition(YogaEdge.TOP, this.contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (view.getNode().getHeight().value + verticalSpace) * (float)row);
                    this.contents.detach.children.add(view);
                    this.contents.pendingIds.add(view.getZone());
                    ++viewCount;
                }

                // Pad with passive placeholders up to the requested count
                if (this.contents.tertiaryChild != null) {
                    // Placeholders are cloned from tertiaryChild with source and zone -1. An old
                    // placeholder found by zone -1 is removed from the snapshot, so the next pass
                    // finds a different one instead of adding the same view twice. Placeholders
                    // are not recorded in pendingIds.
                    while (viewCount < minCount) {
                        LayoutItem llayoutitem;
                        if ((llayoutitem = this.findItemByZone(-1, availableViews)) == null) {
                            llayoutitem = this.contents.tertiaryChild.copyWith(this.contents.detach, params);
                            llayoutitem.setSource(-1);
                            llayoutitem.setZone(-1);
                            llayoutitem.setPassive(true);
                        } else {
                            availableViews.remove(llayoutitem);
                        }

                        llayoutitem.getNode().setZOrder(-1);
                        int col = viewCount % this.contents.itemsPerRow;
                        int row = viewCount / this.contents.itemsPerRow;
                        llayoutitem.getNode().setPosition(YogaEdge.LEFT, this.contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (llayoutitem.getNode().getWidth().value + horizontalSpace) * (float)col);
                        llayoutitem.getNode().setPosition(YogaEdge.TOP, this.contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (llayoutitem.getNode().getHeight().value + verticalSpace) * (float)row);
                        this.contents.detach.children.add(llayoutitem);
                        ++viewCount;
                    }
                }

                // The height is set even when nothing was placed, so an empty list gives 0 rows
                // and a height of 0.
                int totalViews = this.contents.detach.children.size();
                int columns = this.contents.itemsPerRow;
                int rows = totalViews / columns + (totalViews % columns != 0 ? 1 : 0);
                this.contents.detach.getNode().setHeight((float)rows * this.contents.itemHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Decides whether zone zoneIdx is listed for a zone whose source, media source and source
     * state are given. A zone using the same source, or the same non-null media source, is listed
     * unless pinned. Otherwise the source must have a state for that zone's bound input. A linked
     * given state matches only that same state object, while an unlinked one matches any unlinked
     * state.
     */
    public final boolean isVisibleFor(ZoneManager.Source source, ZoneManager.DistributedSource distributedSource, ZoneManager.Source.SourceState state, int zoneIdx) {
        ZoneManager zoneManager = ZoneManager.getInstance();
        if (source != zoneManager.zones[zoneIdx].getSource() && (distributedSource == null || distributedSource != zoneManager.zones[zoneIdx].getMediaSource())) {
            ZoneManager.Source.SourceState zoneState;
            if ((zoneState = source.getState(zoneManager.zones[zoneIdx].boundInput)) == null) {
                return false;
            } else {
                boolean visible = false;
                if (state.linked) {
                    visible = state == zoneState;
                } else {
                    visible = !zoneState.linked;
                }

                // A miss is still listed when a media source is given and the zone's bound input
                // has one of the types below.
                if (!visible && distributedSource != null) {
                    switch(zoneManager.zones[zoneIdx].boundInput.type) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 20:
                            return true;
                        default:
                            return visible;
                    }
                } else {
                    return visible;
                }
            }
        } else {
            return !zoneManager.zones[zoneIdx].pinned;
        }
    }

    /**
     * For stack indices 0, 1, 2, 3, 5 and 6, this runs when a primaryChild exists and the
     * container is taller than the last viewport height. It scrolls to the first toggled
     * ActionButton, or in stack index 3 to the first non-button item in the current zone. Returns
     * without scrolling when no item qualifies.
     */
    @Override
    public final void refresh() {
        int stackIdx;
        if (((stackIdx = this.contents.stackIndex) == 0 || stackIdx == 1 || stackIdx == 2 || stackIdx == 3 || stackIdx == 5 || stackIdx == 6) && this.contents.primaryChild != null && this.contents.detach.getNode().getHeight().value > (float)this.lastHeight) {
            Iterator iterator = this.contents.detach.children.iterator();

            LayoutItem item;
            do {
                if (!iterator.hasNext()) {
                    return;
                }
            } while(!((item = (LayoutItem)iterator.next()) instanceof ActionButton ? ((ActionButton)item).toggled : this.contents.stackIndex == 3 && item.getZone() == ZoneManager.getInstance().currentZone));

            this.scrollItemIntoView(item);
        }
    }

    /**
     * True when any collected set contains the zone; an empty list gives false.
     */
    public final boolean isCovered(ZoneManager.Zone zone, List<ZoneManager.ZoneSet> zoneSets) {
        for (ZoneManager.ZoneSet zoneSet : zoneSets) {
            if (zoneSet.zones.contains(zone)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Embedded views accept only FlexLayout params. The other branch calls
     * super.checkLayoutParams, not this class's override, because that override calls back into
     * this method.
     */
    @Override
    public final boolean checkParams(ViewGroup.LayoutParams params) {
        return this.parentLayout != null && this.layout == null ? params instanceof FlexLayout.LayoutParams : super.checkLayoutParams(params);
    }

    /**
     * Builds a new view that shares contents with this one and copies mode, paging flag, page
     * bound, last size, node style and z-order. Fields are assigned directly, so setters such as
     * setPagingMode and the touch listeners they install are not applied. Scroll state,
     * parentLayout and layout keep their constructor defaults.
     */
    @Override
    public final LayoutItem copyWith(Container container, LayoutItem.CloneParams params) {
        PagingScrollView2 clone = new PagingScrollView2(this.getContext());
        clone.mode = this.mode;
        clone.pagingMode = this.pagingMode;
        clone.maxPage = this.maxPage;
        clone.lastWidth = this.lastWidth;
        clone.lastHeight = this.lastHeight;
        clone.contents = this.contents;
        clone.node.copyStyle(this.node);
        clone.node.setZOrder(this.node.getZOrder());
        // The view id comes from the shared contents, the same value getID reports.
        clone.setId(clone.contents.zOrder);
        if (this.attributes != null) {
            try {
                // If cloning fails, the error is printed and the clone keeps null attributes.
                clone.attributes = (NodeStyle)this.attributes.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        return clone;
    }

    /**
     * Reports whether a status value carries a bit this stack index reacts to, and only while
     * contents.centred is set; other indices give false. Each mask is the union of the bits
     * onEvent tests for the same index: 8390656 is 8388608 + 2048 and 12582912 is 8388608 +
     * 4194304.
     */
    @Override
    public final boolean onStatus(int status) {
        boolean rv = false;
        if (this.contents.centred) {
            switch(this.contents.stackIndex) {
                case 0:
                case 3:
                    rv = (status & 8388608) != 0;
                    break;
                case 1:
                case 2:
                case 4:
                    rv = (status & 8390656) != 0;
                    break;
                case 5:
                    rv = (status & 12582912) != 0;
                    break;
                case 6:
                    rv = (status & 4194304) != 0;
            }
        }

        return rv;
    }

    /**
     * Default params follow the same embedded-or-own rule as createLayoutParams.
     */
    @Override
    public final ViewGroup.LayoutParams createDefaultLayoutParams() {
        return this.parentLayout != null && this.layout == null ? this.parentLayout.generateDefaultLayoutParams() : super.generateDefaultLayoutParams();
    }

    @Override
    @SuppressLint("NewApi")
    public final void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    @SuppressLint("NewApi")
    public final boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent e) {
        // The single | evaluates both sides, so ScrollView sees every event even when the fling
        // detector claims it. The detector is fed only when sLongPressHandled is set, and its true
        // result for a handled page fling makes this view intercept.
        boolean result = super.onInterceptTouchEvent(e) | (ReflectiveGestureDetector.sLongPressHandled && this.gestureDetector != null ? this.gestureDetector.onTouchEvent(e) : false);
        int action = e.getAction();
        // Clears dragging here as well, because once a child takes the gesture onTouchEvent may
        // not see the release.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            this.dragging = false;
        }
        return result;
    }

    @Override
    public final int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    @Override
    public final int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    /**
     * Recalculates paging when the size changes, lets ScrollView lay out its child only when not
     * embedded, and keeps currentPage in step with a deferred scroll.
     */
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (this.lastWidth != right - left || this.lastHeight != bottom - top) {
            int previousHeight = this.lastHeight;
            this.lastWidth = right - left;
            this.lastHeight = bottom - top;
            if (this.pagingMode && this.lastHeight > 0) {
                this.maxPage = this.contents.getScaledHeight() / this.lastHeight - 1;
                // On the first layout with a real height, the starting page comes from
                // contents.startPage. Later size changes keep the current page and only
                // recompute its offset.
                if (previousHeight == 0) {
                    this.currentPage = this.contents.startPage;
                }

                // Page top in pixels: page 2 with a 1000 px viewport gives 2000.
                this.contents.offsetY = this.lastHeight * this.currentPage;
            }

            if (this.pagingMode && this.lastHeight > 0) {
                this.maxPage = this.contents.getScaledHeight() / this.lastHeight - 1;
            }
        }

        if (this.parentLayout == null || this.layout != null) {
            super.onLayout(changed, left, top, right, bottom);
        }

        // Rounds the deferred target to the nearest page: 1600 with a 1000 px viewport gives (1600
        // + 500) / 1000 = 2, while 1400 gives 1.
        if (this.pendingScrollY != -1 && this.lastHeight > 0) {
            this.currentPage = (this.pendingScrollY + this.lastHeight / 2) / this.lastHeight;
        }

    }

    /**
     * When embedded, the two measure specs are recorded directly as the measured size and
     * ScrollView does not measure its child.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.parentLayout != null && this.layout == null) {
            this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * Notifies only when a listener is set and either scrollChanged forces it or the top moved;
     * changes that are only horizontal are ignored. onPageChanged is sent only during a drag,
     * while the scroll check is rescheduled on every notified change.
     */
    @Override
    public final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.scrollListener != null && (this.scrollChanged || t != oldt)) {
            this.scrollChanged = false;
            if (this.dragging) {
                this.scrollListener.onPageChanged(this, t);
            }

            this.lastScrollY = t;
            this.removeCallbacks(this.scrollCheck);
            this.postDelayed(this.scrollCheck, 33L);
        }

    }

    /**
     * Actions 1, 2 and 3 are ACTION_UP, ACTION_MOVE and ACTION_CANCEL: a move marks a drag, and a
     * release or cancel ends it. The event is always passed on to ScrollView.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouchEvent(MotionEvent e) {
        switch(e.getAction()) {
            case 1:
                this.dragging = false;
                break;
            case 2:
                this.dragging = true;
                break;
            case 3:
                this.dragging = false;
        }

        return super.onTouchEvent(e);
    }

    /**
     * Converts foreign params to FlexLayout params when embedded, otherwise to ScrollView's own
     * type.
     */
    @Override
    public final ViewGroup.LayoutParams convertLayoutParams(ViewGroup.LayoutParams params) {
        return this.parentLayout != null && this.layout == null ? new FlexLayout.LayoutParams(params) : this.generateLayoutParams(params);
    }

    @Override
    public final void onDetach() {
        LayoutUtils.applyVisibility(this);
    }

    /**
     * Handles status events for the selected index, or with value 255, which matches any index;
     * kinds with any of the top four bits set are ignored. Most branches post layoutRunnable after
     * 10 ms, and some bits count only when the event arrives off the main thread.
     */
    @Override
    public final void onEvent(NetworkEvent event) {
        if ((event.kind & 0xf0000000) == 0) {
            if (this.contents.selectedIndex == event.value || event.value == 255) {
                // Thread check used so that bit 2048, and bit 8388608 for indices 0 and 3, trigger
                // a rebuild only when the event comes from another thread.
                boolean mainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
                int st;
                switch(this.contents.stackIndex) {
                    case 0:
                    case 3:
                        if ((event.kind & 8388608) != 0) {
                            if (!mainThread) {
                                this.removeCallbacks(this.layoutRunnable);
                                this.postDelayed(this.layoutRunnable, 10L);
                            }
                        }
                        break;
                    case 1:
                        Object source = event.getSource();
                        // Parsed as (bit 2048 and off the main thread) or bit 8388608, so the
                        // second bit triggers on any thread. Only sources numbered 26 and up
                        // count, the same range setScrollMode lists for this index.
                        if ((event.kind & 2048) != 0 && !mainThread || (event.kind & 8388608) != 0) {
                            if (source instanceof Integer && ((Integer)source).intValue() >= 26) {
                                this.removeCallbacks(this.layoutRunnable);
                                this.postDelayed(this.layoutRunnable, 10L);
                            }
                        }
                        break;
                    case 2:
                        if ((event.kind & 2048) != 0 && !mainThread || (event.kind & 8388608) != 0) {
                            this.removeCallbacks(this.layoutRunnable);
                            this.postDelayed(this.layoutRunnable, 10L);
                        }
                        break;
                    case 4:
                        st = 0;
                        // Bit 2048 is checked first, so an event with both bits passes 2 to
                        // scheduleRefresh and does not post to the buttons.
                        if ((event.kind & 2048) != 0) {
                            st = 2;
                        } else if ((event.kind & 8388608) != 0) {
                            st = 4;
                            Iterator iterator = this.contents.detach.children.iterator();

                            while(iterator.hasNext()) {
                                LayoutItem nxt = (LayoutItem)iterator.next();
                                // Each ActionButton child gets a DispatchRunnable posted on its
                                // own queue.
                                if (nxt instanceof ActionButton) {
                                    ((ActionButton)nxt).post(new DispatchRunnable(this, nxt, 10));
                                }
                            }
                        }

                        if (st != 0) {
                            // The refresh is requested only when the context resolves to the app's
                            // main activity class.
                            Activity act = LayoutUtils.getActivity(this.getContext());
                            if (act instanceof MainActivity) {
                                ((MainActivity)act).scheduleRefresh(st);
                            }
                        }
                        break;
                    case 5:
                        // Index 5 reacts to bit 4194304 or 8388608 on any thread; index 6 only to
                        // 4194304.
                        if ((event.kind & 4194304) != 0 || (event.kind & 8388608) != 0) {
                            this.removeCallbacks(this.layoutRunnable);
                            this.postDelayed(this.layoutRunnable, 10L);
                        }
                        break;
                    case 6:
                        if ((event.kind & 4194304) != 0) {
                            this.removeCallbacks(this.layoutRunnable);
                            this.postDelayed(this.layoutRunnable, 10L);
                        }
                }
            }

        }
    }

    /**
     * Outside paging mode, keeps contents.offsetY equal to the requested y, including during
     * animateScroll, which moves scrollY through this method. The copy is skipped while contents
     * is not yet set.
     */
    @Override
    public final void scrollTo(int x, int y) {
        if (!this.pagingMode && this.contents != null) {
            this.contents.offsetY = y;
        }

        // An unchanged y skips ScrollView, which would report no change. If scrollChanged is set,
        // the listener is notified directly with equal old and new values.
        if (y != this.getScrollY()) {
            super.scrollTo(x, y);
        } else {
            if (this.scrollChanged) {
                this.onScrollChanged(x, y, x, y);
            }

        }
    }

    /**
     * Also installs the shared TouchHandler.mapTouch listener, replacing whatever touch listener
     * setPagingMode set.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setOnScrollChangedListener(Page.PageListener pageListener) {
        this.scrollListener = pageListener;
        this.setOnTouchListener(TouchHandler.mapTouch);
    }

    /**
     * A view holds one touch listener, so each call replaces the previous one. Turning paging off
     * also replaces scrollListener with one whose onPageReady only syncs contents.offsetY from the
     * scroll position; turning it on keeps the current listener.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setPagingMode(boolean b) {
        this.pagingMode = b;
        if (this.pagingMode) {
            this.setOnTouchListener(new PageSnapTouchListener(this));
        } else {
            this.scrollListener = new Page.PageListener() {
                @Override
                public final void onPageChanged(Page page, int i) {
                }

                @Override
                @SuppressLint("ClickableViewAccessibility")
                public final void onPageReady(Page page) {
                    PagingScrollView2.this.contents.offsetY = PagingScrollView2.this.getScrollY();
                }
            };
            this.setOnTouchListener(new OwnerTouchListener(this));
        }
    }

    /**
     * Acts only on an actual change. The Yoga display follows visibility, so GONE removes the node
     * from flex layout while INVISIBLE keeps its space.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility != this.getVisibility()) {
            super.setVisibility(visibility);
            LayoutUtils.requestLayoutPass(this);
            if (this.getVisibility() != View.GONE) {
                this.node.setDisplay(YogaDisplay.FLEX);
            } else {
                this.node.setDisplay(YogaDisplay.NONE);
            }

        }
    }

    /**
     * Rebuilds the grid for contents.stackIndex using a fresh id base in params. Index 0 lists
     * zones padded to 8 and index 3 lists them unpadded. Index 1 lists inactive distributed
     * sources not linked to the zone, 2 lists sources enabled for the zone, 4 lists zones matching
     * the zone's source, 5 lists command names and 6 lists presets. Other indices do nothing.
     */
    @Override
    public final void setScrollMode(int zoneIdx) {
        LayoutItem.CloneParams params = new LayoutItem.CloneParams();
        // Each call takes a fresh id base and advances host.idSequence: counter 0 gives 589815,
        // counter 1 gives 589815 + 65535 = 655350.
        params.nextId = 589815 + 0xffff * this.contents.host.idSequence++;
        switch(this.contents.stackIndex) {
            case 0:
                this.populateWithPages(params, 8);
                break;
            case 1: {
                int viewCount = 0;
                // Runs only for a zone index within 0..MAX_ZONES-1 and when a primaryChild
                // template exists.
                if (this.contents.primaryChild != null && zoneIdx < ZoneManager.MAX_ZONES && zoneIdx >= 0) {
                    try {
                        List<LayoutItem> availableViews = this.getDynamicItems();
                        this.contents.detach.children.clear();
                        this.contents.pendingIds.clear();
                        ZoneManager zoneManager = ZoneManager.getInstance();
                        Object boundInput = zoneManager.zones[zoneIdx].boundInput;
                        float horizontalSpace = this.getHorizontalSpacing();
                        float verticalSpace = this.getVerticalSpacing();

                        // Entries from index 26 on are cast to DistributedSource; an entry of a
                        // different type there throws, and the catch leaves the grid partly built.
                        // Only sources that are not active and not linked to this zone's bound
                        // input are listed.
                        for (int sourceIdx = 26; sourceIdx < zoneManager.sources.length; ++sourceIdx) {
                            ZoneManager.DistributedSource distributedSource = (ZoneManager.DistributedSource)zoneManager.sources[sourceIdx];
                            if (!distributedSource.isSourceActive() && distributedSource.zoneLink != boundInput) {
                                LayoutItem view;
                                if ((view = this.findItemBySource(sourceIdx, availableViews)) == null) {
                                    view = this.contents.primaryChild.copyWith(this.contents.detach, params);
                                    view.setSource(sourceIdx);
                                }

                                view.getNode().setZOrder(-1);
                                int col = viewCount % this.contents.itemsPerRow;
                                int row = viewCount / this.contents.itemsPerRow;
                                view.getNode().setPosition(YogaEdge.LEFT, this.contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (view.getNode().getWidth().value + horizontalSpace) * (float)col);
                                view.getNode().setPosition(YogaEdge.TOP, this.contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (view.getNode().getHeight().value + verticalSpace) * (float)row);
                                this.contents.detach.children.add(view);
                                this.contents.pendingIds.add(view.getZone());
                                ++viewCount;
                            }
                        }

                        // Pad with passive placeholders up to eight entries
                        if (this.contents.tertiaryChild != null) {
                            // Fills up to eight slots whatever the number of sources; a reused
                            // placeholder is removed from the snapshot so each slot gets a
                            // different view.
                            for (; viewCount < 8; ++viewCount) {
                                LayoutItem view;
                                if ((view = this.findItemBySource(-1, availableViews)) == null) {
                                    view = this.contents.tertiaryChild.copyWith(this.contents.detach, params);
                                    view.setSource(-1);
                                    view.setZone(-1);
                                    view.setPassive(true);
                                } else {
                                    availableViews.remove(view);
                                }

                                view.getNode().setZOrder(-1);
                                int col = viewCount % this.contents.itemsPerRow;
                                int row = viewCount / this.contents.itemsPerRow;
                                view.getNode().setPosition(YogaEdge.LEFT, this.contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (view.getNode().getWidth().value + horizontalSpace) * (float)col);
                                view.getNode().setPosition(YogaEdge.TOP, this.contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (view.getNode().getHeight().value + verticalSpace) * (float)row);
                                this.contents.detach.children.add(view);
                            }
                        }

                        int totalViews = this.contents.detach.children.size();
                        int columns = this.contents.itemsPerRow;
                        int rows = totalViews / columns + (totalViews % columns != 0 ? 1 : 0);
                        this.contents.detach.getNode().setHeight((float)rows * this.contents.itemHeight);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 2: {
                if (this.contents.primaryChild != null && zoneIdx < ZoneManager.MAX_ZONES && zoneIdx >= 0) {
                    try {
                        List<LayoutItem> availableViews = this.getDynamicItems();
                        this.contents.detach.children.clear();
                        this.contents.pendingIds.clear();
                        ZoneManager zoneManager = ZoneManager.getInstance();
                        float horizontalSpace = this.getHorizontalSpacing();
                        float verticalSpace = this.getVerticalSpacing();
                        ZoneManager.Source[] sources = zoneManager.sources;
                        int sourceCount = sources.length;
                        int viewCount = 0;

                        for (int i = 0; i < sourceCount; ++i) {
                            ZoneManager.Source source = sources[i];
                            ZoneManager.Source.SourceState state = source.getState(zoneManager.zones[zoneIdx].boundInput);
                            // Lists a source when it has an enabled state for this zone's bound
                            // input. A distributed source must also have a non-null zoneLink that
                            // differs from this zone's bound input.
                            if (state != null && state.enabled && (!(source instanceof ZoneManager.DistributedSource) || ((ZoneManager.DistributedSource)source).zoneLink != null && ((ZoneManager.DistributedSource)source).zoneLink != zoneManager.zones[zoneIdx].boundInput)) {
                                LayoutItem view;
                                if ((view = this.findItemBySource(source.index, availableViews)) == null) {
                                    view = this.contents.primaryChild.copyWith(this.contents.detach, params);
                                    view.setSource(source.index);
                                }

                                view.getNode().setZOrder(-1);
                                int col = viewCount % this.contents.itemsPerRow;
                                int row = viewCount / this.contents.itemsPerRow;
                                view.getNode().setPosition(YogaEdge.LEFT, this.contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (view.getNode().getWidth().value + horizontalSpace) * (float)col);
                                view.getNode().setPosition(YogaEdge.TOP, this.contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (view.getNode().getHeight().value + verticalSpace) * (float)row);
                                this.contents.detach.children.add(view);
                                this.contents.pendingIds.add(view.getZone());
                                ++viewCount;
                            }
                        }

                        // When no sources are listed, the previous height is kept.
                        if (viewCount > 0) {
                            int totalViews = this.contents.detach.children.size();
                            int columns = this.contents.itemsPerRow;
                            int rows = totalViews / columns + (totalViews % columns != 0 ? 1 : 0);
                            this.contents.detach.getNode().setHeight((float)rows * this.contents.itemHeight);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 3:
                this.populateWithPages(params, 0);
                break;
            case 4:
                if (this.contents.primaryChild != null && zoneIdx < ZoneManager.MAX_ZONES && zoneIdx >= 0) {
                    try {
                        List<LayoutItem> availableViews = this.getDynamicItems();
                        this.contents.detach.children.clear();
                        this.contents.pendingIds.clear();
                        ZoneManager zoneManager = ZoneManager.getInstance();
                        float horizontalSpace = this.getHorizontalSpacing();
                        float verticalSpace = this.getVerticalSpacing();
                        // The zone's own source, media source and state are the reference that
                        // isVisibleFor compares other zones against.
                        ZoneManager.Source source0 = zoneManager.zones[zoneIdx].getSource();
                        ZoneManager.DistributedSource mediaSource = zoneManager.zones[zoneIdx].getMediaSource();
                        ZoneManager.Source.SourceState state = source0.getState(zoneManager.zones[zoneIdx].boundInput);
                        // Without a state, the break leaves the switch with the children already
                        // cleared and the height unchanged.
                        if (state == null) {
                            break;
                        }

                        ArrayList<ZoneManager.ZoneSet> zoneSets = new ArrayList<>();
                        int viewCount = 0;

                        // Same zone-set check as populateWithPages, also skipping the selected
                        // zone itself and any zone that isVisibleFor rejects.
                        for (int otherIdx = 1; otherIdx < zoneManager.zones.length; ++otherIdx) {
                            if (otherIdx != zoneIdx && zoneManager.zones[otherIdx].boundInput != null && !this.isCovered(zoneManager.zones[otherIdx], zoneSets) && this.isVisibleFor(source0, mediaSource, state, otherIdx)) {
                                ZoneManager.ZoneSet zoneSet;
                                if ((zoneSet = zoneManager.zoneSetAt(otherIdx)) != null && zoneSet.active) {
                                    zoneSets.add(zoneSet);
                                }

                                params.zone = zoneManager.zones[otherIdx].index;
                                LayoutItem item;
                                if ((item = this.findItemByZone(params.zone, availableViews)) == null) {
                                    item = this.contents.primaryChild.copyWith(this.contents.detach, params);
                                }

                                item.getNode().setZOrder(-1);
                                int col = viewCount % this.contents.itemsPerRow;
                                int row = viewCount / this.contents.itemsPerRow;
                                item.getNode().setPosition(YogaEdge.LEFT, this.contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (item.getNode().getWidth().value + horizontalSpace) * (float)col);
                                item.getNode().setPosition(YogaEdge.TOP, this.contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (item.getNode().getHeight().value + verticalSpace) * (float)row);
                                this.contents.detach.children.add(item);
                                this.contents.pendingIds.add(item.getZone());
                                ++viewCount;
                            }
                        }

                        // Zone 0 comes last, unless it is the selected zone.
                        if (zoneIdx != 0 && zoneManager.zones[0].boundInput != null && !this.isCovered(zoneManager.zones[0], zoneSets) && this.isVisibleFor(source0, mediaSource, state, 0)) {
                            params.zone = zoneManager.zones[0].index;
                            LayoutItem item;
                            if ((item = this.findItemByZone(params.zone, availableViews)) == null) {
                                item = this.contents.primaryChild.copyWith(this.contents.detach, params);
                            }

                            item.getNode().setZOrder(-1);
                            int col = viewCount % this.contents.itemsPerRow;
                            int row = viewCount / this.contents.itemsPerRow;
                            item.getNode().setPosition(YogaEdge.LEFT, this.contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (item.getNode().getWidth().value + horizontalSpace) * (float)col);
                            item.getNode().setPosition(YogaEdge.TOP, this.contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (item.getNode().getHeight().value + verticalSpace) * (float)row);
                            this.contents.detach.children.add(item);
                            this.contents.pendingIds.add(item.getZone());
                        }

                        // The height always follows the final count here, reaching 0 when nothing
                        // was listed.
                        int totalViews = this.contents.detach.children.size();
                        int columns = this.contents.itemsPerRow;
                        int rows = totalViews / columns + (totalViews % columns != 0 ? 1 : 0);
                        this.contents.detach.getNode().setHeight((float)rows * this.contents.itemHeight);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 5:
                this.populateFromText(zoneIdx, params);
                break;
            case 6:
                this.populateFromPresets(params);
                break;
            default:
                break;
        }
    }

    /**
     * Only embedded views forward the recycle and set pendingLayout, so onAttach later forwards
     * the attach once.
     */
    @Override
    public final void onRecycle() {
        if (this.parentLayout != null) {
            this.pendingLayout = true;
            this.contents.detach.onRecycle();
        }
    }

    @Override
    public final boolean isPassive() {
        return false;
    }

    /**
     * Animates scrollY only, starting at once, with the given duration and interpolator; the
     * returned animator lets callers cancel it. Each frame goes through scrollTo, so offsetY
     * follows outside paging mode.
     */
    @Override
    public final Animator animateScroll(int x, int y, int duration, Interpolator interpolator) {
        ObjectAnimator obj;
        (obj = ObjectAnimator.ofInt(this, "scrollY", new int[]{y})).setDuration((long)duration);
        obj.setInterpolator(interpolator);
        obj.start();
        return obj;
    }

    /**
     * Only records the target. It is applied on the next isScrolling or reset call, and onLayout
     * uses it meanwhile for currentPage.
     */
    @Override
    public final void offsetContent(int x, int y) {
        this.pendingScrollY = y;
    }

    /**
     * Routes ViewGroup's params check through checkParams so embedded views reject non-Flex
     * params.
     */
    @Override
    public final boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return this.checkParams(params);
    }

    @Override
    public TextStyle getApplet() {
        return null;
    }

    @Override
    public NodeStyle getAttributes() {
        return this.attributes;
    }

    /**
     * Returns the parent Yoga node, which is null until the node has an owner.
     */
    @Override
    public YogaNode getContainerNode() {
        return this.node.getOwner();
    }

    @Override
    public LayoutHostView getContents() {
        return this.contents;
    }

    @Override
    public int getCurrentHighlightColour() {
        return LayoutUtils.resolveSpacing(this);
    }

    /**
     * Returns a copy, so fill routines can clear and rebuild the container's live list while still
     * scanning and removing from this snapshot.
     */
    public List<LayoutItem> getDynamicItems() {
        return new ArrayList<>(this.contents.detach.children);
    }

    @Override
    public int getDynamicMode() {
        return this.getContents().stackIndex;
    }

    @Override
    public Page getEnclosingScrollView() {
        return LayoutUtils.findScrollContainer(this);
    }

    @Override
    public Object getExtraData() {
        return null;
    }

    /**
     * The id lives on the shared contents, so setID on one view changes getID for every view
     * sharing it.
     */
    @Override
    public int getID() {
        return this.contents.zOrder;
    }

    @Override
    public ViewGroup getLayout() {
        // Returns the separate layout when set, otherwise this view.
        return this.layout != null ? this.layout : this;
    }

    @Override
    public int getMode() {
        return this.mode;
    }

    @Override
    public YogaNode getNode() {
        return this.node;
    }

    @Override
    public Page2 getPage() {
        return this.contents.detach.getRootPage();
    }

    @Override
    public boolean getPagingMode() {
        return this.pagingMode;
    }

    @Override
    public Container getParentLayout() {
        return this.parentLayout;
    }

    @Override
    public int getPreset() {
        return -1;
    }

    @Override
    public int getSource() {
        return 0;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getZone() {
        return -1;
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    @Override
    public void setContents(LayoutHostView layoutHostView) {
        this.contents = layoutHostView;
    }

    @Override
    public void setExtraData(Object object) {
    }

    @Override
    public void setID(int id) {
        this.contents.zOrder = id;
    }

    public void setLayout(ViewGroup viewGroup) {
        this.layout = viewGroup;
    }

    @Override
    public void setPage(Page2 page) {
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
    }

    @Override
    public void setSource(int source) {
    }

    @Override
    public void setZone(int zone) {
    }

    @Override
    public final void reset() {
        this.isScrolling();
    }

    /**
     * True during a drag or once any scroll position has been recorded in lastScrollY.
     */
    @Override
    public final boolean isAnimating() {
        return this.dragging || this.lastScrollY != Integer.MAX_VALUE;
    }

    @Override
    public final boolean isEnabled2() {
        // Enabled only when embedded and the shared container reports enabled.
        return this.parentLayout != null && this.contents.detach.isEnabled2();
    }

    /**
     * Sets the rect's left to 0 and its top to the scroll delta that would bring it on screen,
     * keeping its size; the rect must already be in this view's coordinates.
     */
    @Override
    public final void getVisibleRect(Rect rect) {
        rect.offsetTo(0, this.computeScrollDeltaToGetChildRectOnScreen(rect));
    }

    @Override
    public final void selectAt(int index) {
        this.contents.selectIndex(index);
    }

    @Override
    public final void scrollToTop() {
        smoothScrollTo(0, 0);
    }

    @Override
    public final void attachTo(Container container) {
        // Registers this view together with its Yoga node in the given container.
        container.attachView(this, this.getNode());
    }

    /**
     * Turns a vertical fling into a one-page move, active when scrolling is enabled through
     * setScrolling and ReflectiveGestureDetector.sLongPressHandled is set. Both the travelled
     * distance and the vertical speed must exceed the platform's paging touch slop and minimum
     * fling velocity.
     */
    public final class FlingListener extends GestureDetector.SimpleOnGestureListener {
        public final int pagingTouchSlop;
        public final int minFlingVelocity;

        public FlingListener() {
            ViewConfiguration config = ViewConfiguration.get(PagingScrollView2.this.getContext());
            this.pagingTouchSlop = config.getScaledPagingTouchSlop();
            this.minFlingVelocity = config.getScaledMinimumFlingVelocity();
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (ReflectiveGestureDetector.sLongPressHandled) {
                int start = (int)e1.getY();
                int end = (int)e2.getY();
                // Finger moved up: next page, clamped to maxPage. With page 1, maxPage 2 and a
                // 1000 px viewport, the page becomes 2 and scrollY animates to 2000 over 250 ms.
                // At the last page it animates again to the same offset.
                if (start - end > this.pagingTouchSlop && Math.abs(velocityY) > (float)this.minFlingVelocity) {
                    PagingScrollView2.this.currentPage = Math.max(0, Math.min(PagingScrollView2.this.maxPage, PagingScrollView2.this.currentPage + 1));
                    int targetY = PagingScrollView2.this.currentPage * PagingScrollView2.this.lastHeight;
                    PagingScrollView2.this.animateScroll(0, targetY, 250, Page.DECELERATE);
                    // offsetY is set to the target at once, not when the animation ends.
                    PagingScrollView2.this.contents.offsetY = targetY;
                    return true;
                } else if (end - start > this.pagingTouchSlop && Math.abs(velocityY) > (float)this.minFlingVelocity) {
                    PagingScrollView2.this.currentPage = Math.max(0, PagingScrollView2.this.currentPage - 1);
                    int targetY = PagingScrollView2.this.currentPage * PagingScrollView2.this.lastHeight;
                    PagingScrollView2.this.animateScroll(0, targetY, 250, Page.DECELERATE);
                    PagingScrollView2.this.contents.offsetY = targetY;
                    return true;
                } else {
                    // A short or slow fling returns false, so onInterceptTouchEvent relies on
                    // ScrollView's own result.
                    return false;
                }
            } else {
                return false;
            }
        }
    }
}

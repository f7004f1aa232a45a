/*
 * Hosts a horizontally scrolling grid that serves both as a pageable scroll view and as a layout
 * item in a Yoga flex tree, and rebuilds the grid's items inside contents.detach according to
 * contents.stackIndex. setScrollMode picks a fill routine for the stack index. Each routine first
 * snapshots the current children and clears the container. It then reuses a matching item or
 * clones contents.primaryChild, positions each item from the primary item's position plus the
 * measured spacing, and finally sets the container width. Network events for the selected index
 * post settleRunnable or schedule an activity refresh, and refresh scrolls a toggled or current
 * item into view. In paging mode, flings, layout and pendingScrollX keep currentPage, lastPage and
 * contents.offsetX in step with scrollX; otherwise scrollTo and the page-ready listener copy
 * scrollX into contents.offsetX.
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
import android.widget.HorizontalScrollView;

import app.action.TouchForwardListener;
import app.applet.DispatchRunnable;
import app.compat.insets.ViewUtils;
import app.device.NodeStyle;
import app.flex.FlexLayout;
import app.layout2.ReflectiveGestureDetector;
import app.logging.CommandHolder;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import app.tasks.DispatchTask2;
import app.tasks.SwitchRunnable;
import com.jalraren.mobile.MainActivity;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaOverflow;
import obmelio.command.ArbitraryCommandState;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Page so the same object can also be handled as a layout item. Most of the item
 * identity accessors near the end are fixed values or do nothing.
 */
public final class PagingScrollView
        extends HorizontalScrollView
        implements Page
{
    public static final int DEFAULT_PAGE = 0;

    /**
     * Flex container this view sits in. While it is set and layout is null, layout params come
     * from it, onMeasure takes the specs as given, and onLayout skips HorizontalScrollView's own
     * child layout.
     */
    public Container parentLayout;
    /**
     * Optional separate view group returned by getLayout; once set, the layout-param, measure and
     * layout overrides fall back to HorizontalScrollView behaviour.
     */
    public ViewGroup layout;
    public GestureDetector gestureDetector;
    public PageListener scrollListener;
    /**
     * Chooses the touch listener in setPagingMode. When false, scrollTo copies every x into
     * contents.offsetX and onLayout leaves the page fields alone.
     */
    public boolean pagingMode;
    public NodeStyle attributes;
    public int mode = 0;
    public int pageWidth, pageHeight;
    /**
     * Set on ACTION_MOVE and cleared on up or cancel in both touch callbacks. While it is set,
     * scroll changes are reported through onPageChanged and isAnimating returns true.
     */
    public boolean touchActive;
    /**
     * Highest page index, computed in onLayout as the scaled content width / pageWidth - 1; a
     * forward fling never moves past it.
     */
    public int lastPage = 0;
    public LayoutHostView contents;
    public final YogaNode node = new YogaNode();
    /**
     * Integer.MAX_VALUE means no scroll is being tracked. onScrollChanged stores the latest x
     * here, which makes isAnimating return true.
     */
    public int scrollTarget = Integer.MAX_VALUE;
    /**
     * Posted 33 ms after a scroll change; each new change removes and reposts it, so it runs only
     * once scrolling pauses for that long.
     */
    public final DispatchTask2 scrollRunnable = new DispatchTask2(this, 7);
    /**
     * -1 means no scroll is waiting. Any other value is applied by isScrolling once the view is
     * laid out, and onLayout derives currentPage from it.
     */
    public int pendingScrollX = -1;
    public int currentPage = DEFAULT_PAGE;
    /**
     * Posted 10 ms after qualifying events in onEvent. Every repost first removes the pending one,
     * so a burst of events runs it only once.
     */
    public final SwitchRunnable settleRunnable = new SwitchRunnable(this, 10);
    /**
     * Set by onRecycle and cleared by the next onAttach, so the detach container receives onAttach
     * only after it has been recycled, and only once.
     */
    public boolean layoutPending = false;

    /**
     * Returns the gap between the primary item's right edge and the secondary item's left edge,
     * for example left 120 minus (10 + 100) = 10. Without a secondary child it falls back to 5.
     */
    private float getHorizontalSpacing() {
		final LayoutItem tertiary = contents.secondaryChild;
		if(tertiary != null) {
			return tertiary.getNode().getPosition(YogaEdge.LEFT).value -
					(contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value +
							contents.primaryChild.getNode().getWidth().value);
		} else return 5;
	}

	/**
	 * Returns 0 for a single item per row; otherwise the gap between the primary item's bottom and
	 * the tertiary item's top, or 5 when there is no tertiary child.
	 */
	private float getVerticalSpacing() {
		if(contents.itemsPerRow == 1) return 0;
		final LayoutItem tertiary = contents.tertiaryChild;
		if(tertiary != null) {
			return tertiary.getNode().getPosition(YogaEdge.TOP).value -
					(contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value +
							contents.primaryChild.getNode().getHeight().value);
		} else return 5;
	}

    /**
     * Stores this view as the Yoga node's data and sets the node's overflow to hidden.
     */
    public PagingScrollView(Context context) {
        super(context);
        node.setData(this);
        node.setOverflow(YogaOverflow.HIDDEN);
    }

    /**
     * All four layout-param hooks share one rule. When the view is hosted by parentLayout with no
     * separate layout, the flex parent's params (FlexLayout.LayoutParams) apply; otherwise
     * HorizontalScrollView's defaults apply.
     */
    @Override
    public final ViewGroup.LayoutParams createDefaultLayoutParams() {
        final Container parent;
        if((parent = parentLayout) != null && layout == null)
            return parent.generateDefaultLayoutParams();
        else
            return super.generateDefaultLayoutParams();
    }

    @Override
    public final ViewGroup.LayoutParams createLayoutParams(final AttributeSet attrs) {
        final Container parent;
        if((parent = parentLayout) != null && layout == null)
            return parent.generateLayoutParams(attrs);
        else
            return super.generateLayoutParams(attrs);
    }

    @Override
    public final ViewGroup.LayoutParams convertLayoutParams(final ViewGroup.LayoutParams params) {
        if(parentLayout != null && layout == null)
            return new FlexLayout.LayoutParams(params);
        else
            return super.generateLayoutParams(params);
    }

    @Override
    public final boolean checkParams(final ViewGroup.LayoutParams params) {
        if(parentLayout != null && layout == null)
            return params instanceof FlexLayout.LayoutParams;
        else
            return super.checkLayoutParams(params);
    }

    /**
     * Sends the framework's check through checkParams so both entry points use the same rule.
     */
    @Override
    public final boolean checkLayoutParams(final ViewGroup.LayoutParams params) {
        return checkParams(params);
    }

    /**
     * Turns a horizontal fling into a one-page step. It uses the platform's paging touch slop and
     * minimum fling velocity, read once per listener, as thresholds.
     */
    public final class FlingListener
            extends GestureDetector.SimpleOnGestureListener
    {
        public final int touchSlop;
        public final int minFlingVelocity;

        {
            final ViewConfiguration vc = ViewConfiguration.get(PagingScrollView.this.getContext());
            touchSlop = vc.getScaledPagingTouchSlop();
            minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        }

        @Override
        public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            // Flings count only while ReflectiveGestureDetector.sLongPressHandled is set;
            // returning false otherwise leaves the gesture to normal scroll handling.
            if(ReflectiveGestureDetector.sLongPressHandled) {
                final int x1 = (int)e1.getX(), x2 = (int)e2.getX();
                // A finger moving left by more than the slop, fast enough, goes to the next page.
                // Example: pageWidth 400, currentPage 1 and lastPage 3 give page 2 and a 250 ms
                // animation to x 800.
                if(x1 - x2 > touchSlop && Math.abs(velocityX) > minFlingVelocity) {
                    // If lastPage is -1, because the content is narrower than one page, the outer
                    // max keeps the page at 0.
                    currentPage = Math.max(0, Math.min(lastPage, currentPage + 1));
                    final int x = currentPage * pageWidth;
                    animateScroll(x, 0, 250, Page.DECELERATE);
                    // contents.offsetX jumps to the target at once rather than following the
                    // animation.
                    contents.offsetX = x;
                    return true;
                } else if(x2 - x1 > touchSlop && Math.abs(velocityX) > minFlingVelocity) {
                    currentPage = Math.max(0, currentPage - 1);
                    final int x = currentPage * pageWidth;
                    animateScroll(x, 0, 250, Page.DECELERATE);
                    contents.offsetX = x;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The detector exists only while scrolling is enabled, and onInterceptTouchEvent skips it when
     * it is null. Enabling twice keeps the existing detector and its listener.
     */
    @Override
    public final void setScrolling(final boolean enable) {
        if(enable) {
            if(gestureDetector == null)
                gestureDetector = new GestureDetector(getContext(), new FlingListener());
        } else {
            gestureDetector = null;
        }
    }

    /**
     * Applies a waiting pendingScrollX once the view is laid out, then clears it. Returns true
     * only when a scroll was applied; before layout the value is kept for a later call such as
     * reset.
     */
    @Override
    public final boolean isScrolling() {
        int x = pendingScrollX;
        if(x != -1 && ViewUtils.isLaidOut(this)) {
            smoothScrollBy(0, 0);  // reset any lingering velocity
            smoothScrollBy(0, 0);
            scrollTo(x, 0);
            pendingScrollX = -1;
            return true;
        }
        return false;
    }

    /**
     * Outside paging mode every requested x is copied into contents.offsetX, even when the view is
     * already at x. The super call runs only when x differs from the current scrollX.
     */
    @Override
    public final void scrollTo(final int x, final int y) {
        if(!pagingMode) {
            final LayoutHostView contents = this.contents;
            if(contents != null)
                contents.offsetX = x;
        }
        if(x != getScrollX())
            super.scrollTo(x, y);
    }

    @Override
    public final void onDetach() {
        LayoutUtils.applyVisibility(this);
    }

    /**
     * Scrolls just far enough to show item with half a gap of margin on its left. An item in the
     * first column uses twice the primary item's left inset as the gap; other items use the
     * spacing between primary and secondary. Both are scaled by host.scaleX, and the gap is a
     * fixed 5 without a secondary child.
     */
    public final void scrollItemIntoView(final LayoutItem item) {
        int gap;
		if(item.getNode().getPosition(YogaEdge.LEFT).value == contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value) {
			gap = Math.round(contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value * 2 * getContents().host.scaleX);
		} else if(contents.secondaryChild != null) {
			gap = Math.round((contents.secondaryChild.getNode().getPosition(YogaEdge.LEFT).value -
					(contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value +
							contents.primaryChild.getNode().getWidth().value)) * getContents().host.scaleX);
		} else gap = 5;
        final Rect rect = new Rect();
        final View ab = item.getView();
        ab.getDrawingRect(rect);
        // Converts the item's drawing rect into this view's coordinates, so the delta computed
        // below compares it with the visible area.
        offsetDescendantRectToMyCoords(ab, rect);
        // Example: a gap of 10 moves the rect 5 px left, so that much margin shows before the
        // item.
        rect.offset(-(gap / 2), 0);
        // The rect's left becomes the scroll delta; zero means the item is already fully visible
        // and nothing is queued.
        rect.offsetTo(computeScrollDeltaToGetChildRectOnScreen(rect), 0);
        int offx = rect.left;
        if(offx != 0) {
            // The delta is made absolute by adding the current scrollX. It is stored as pending
            // and in contents.offsetX, then applied immediately when the view is laid out.
            offx += getScrollX();
            pendingScrollX = offx;
            contents.offsetX = offx;
            isScrolling();
        }
    }

    /**
     * Reports whether status has any of the bits that matter for the current stack index. Each
     * index from 0 to 6 tests its own fixed mask; contents that are not centred, or any other
     * index, give false.
     */
    @Override
    public final boolean onStatus(final int status) {
        final LayoutHostView contents = this.contents;
        if(contents.centred) {
            switch(contents.stackIndex){
                case 0:
                case 3:
                    return (status & 0x800000) != 0;
                case 1:
                case 2:
                case 4:
                    return (status & 0x800800) != 0;
                case 5:
                    return (status & 0xc00000) != 0;
                case 6:
                    return (status & 0x400000) != 0;
                default:
                    break;
            }
        }
        return false;
    }

	/**
	 * Linear search returning the first item whose source equals source, or null when none matches
	 * or items is empty.
	 */
	public final LayoutItem findItemBySource(final int source, final List<LayoutItem> items) {
		for(final LayoutItem item : items) {
			if(item.getSource() == source) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Linear search returning the first item whose zone equals zone, or null when none matches or
	 * items is empty.
	 */
	public final LayoutItem findItemByZone(final int zone, final List<LayoutItem> items) {
		for(final LayoutItem item : items) {
			if(item.getZone() == zone) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Rebuilds the items in contents.detach for the current stack index; zone is checked against
	 * ZoneManager.MAX_ZONES in the inline cases and in fillSlots. Cases 0 and 3 share fillItems
	 * and differ only in how many placeholders pad the grid, 8 against 0.
	 */
	@Override
	public final void setScrollMode(final int zone) {
		final LayoutItem.CloneParams ip = new LayoutItem.CloneParams();
		// Every call advances contents.host.idSequence, so the id base moves by 65535 per call:
		// sequence 0 gives 589815 and sequence 1 gives 655350.
		ip.nextId = 589815 + contents.host.idSequence++ * 65535;
		switch(contents.stackIndex){
			case 0: {
				fillItems(ip, 8);
				break;
			}
			case 1: {
				// Every branch clones contents.primaryChild, so without it nothing is rebuilt and
				// the container keeps its old children.
				if (contents.primaryChild != null) {
					if(zone >= 0 && zone < ZoneManager.MAX_ZONES) {
						try {
							int count = 0;
							// getDynamicItems copies the children before the clear below, so
							// existing items can still be found and reused instead of being cloned
							// again.
							final List<LayoutItem> dynamicItems = getDynamicItems();
							contents.detach.children.clear();
							contents.pendingIds.clear();
							final ZoneManager zm = ZoneManager.getInstance();
							// Sources linked to this zone's own bound input are skipped when the
							// loop below compares each zoneLink with boundInput.
							final CommandHolder boundInput = zm.zones[zone].boundInput;
							final float xSpacing = getHorizontalSpacing();
							final float ySpacing = getVerticalSpacing();
							// rows is itemCount / itemsPerRow, for example 8 / 2 = 4, or 1 in a
							// single-column layout. An itemsPerRow of 0 throws ArithmeticException
							// here, after the container has already been cleared, so the catch
							// leaves it empty.
							final int cols = contents.itemsPerRow, rows = contents.itemsPerRow == 1 ? 1 : contents.itemCount / contents.itemsPerRow;
							LayoutItem item;
							// sources from index 26 on are distributed sources
							for(int index = 26; index < zm.sources.length; ++index) {
								final ZoneManager.DistributedSource source = (ZoneManager.DistributedSource) zm.sources[index];
								if(source.zoneLink != null && source.zoneLink != boundInput) {
									item = findItemBySource(index, dynamicItems);
									if(item == null) {
										item = contents.primaryChild.copyWith(contents.detach, ip);
										item.setSource(index);
									}
									item.getNode().setZOrder(-1);
									// Items fill columns top to bottom: count / cols gives the
									// column and count % cols the row. Example: cols 2, item width
									// 100, xSpacing 10 and the primary item at left 20 place count
									// 3 at left 20 + 110 * 1 = 130, in row 1.
									item.getNode().setPosition(YogaEdge.LEFT, contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (item.getNode().getWidth().value + xSpacing) * (count / cols));
									item.getNode().setPosition(YogaEdge.TOP, contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (item.getNode().getHeight().value + ySpacing) * (count % cols));
									contents.detach.children.add(item);
									// pendingIds records each placed item's zone in placement
									// order; the placeholders added below are not recorded.
									contents.pendingIds.add(item.getZone());
									++count;
								}
							}
							// Without a tertiary child no placeholders are made, and the grid
							// holds only the linked sources.
							if(contents.tertiaryChild != null) {
								// Pads the grid with passive placeholders up to 8 entries; with 8
								// or more real items the loop does not run.
								for(; count < 8; ++count) {
									item = findItemBySource(-1, dynamicItems);
									if(item == null) {
										item = contents.tertiaryChild.copyWith(contents.detach, ip);
										item.setSource(-1);
										item.setZone(-1);
										item.setPassive(true);
									} else {
										// A reused placeholder is removed from the snapshot, so
										// the next lookup for source -1 returns a different one
										// instead of adding the same item twice.
										dynamicItems.remove(item);
									}
									item.getNode().setZOrder(-1);
									item.getNode().setPosition(YogaEdge.LEFT, contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (item.getNode().getWidth().value + xSpacing) * (count / cols));
									item.getNode().setPosition(YogaEdge.TOP, contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (item.getNode().getHeight().value + ySpacing) * (count % cols));
									contents.detach.children.add(item);
								}
							}
							int nodeCount = contents.detach.children.size();
							// Worked example of the width formula: itemsPerRow 2, itemCount 8
							// gives rows 4. Eight items give ((8 + 3) / 4) * 4 = 8, and 8 / 2 = 4,
							// times itemWidth. Nine items give ((9 + 3) / 4) * 4 = 12, and 12 / 2 = 6,
							// times itemWidth. With no items the width becomes 0.
							contents.detach.getNode().setWidth((((nodeCount + rows - 1) / rows) * rows) / (float)contents.itemsPerRow * contents.itemWidth);
						} catch(final Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
			// Places every source that has an enabled state for this zone's bound input.
			// Distributed sources also need a zoneLink other than that input.
			case 2: {
				if (contents.primaryChild != null) {
					if(zone >= 0 && zone < ZoneManager.MAX_ZONES) {
						try {
							int count = 0;
							final List<LayoutItem> dynamicItems = getDynamicItems();
							contents.detach.children.clear();
							contents.pendingIds.clear();
							final ZoneManager zm = ZoneManager.getInstance();
							final float xSpacing = getHorizontalSpacing();
							final float ySpacing = getVerticalSpacing();
							final int cols = contents.itemsPerRow, rows = contents.itemsPerRow == 1 ? 1 : contents.itemCount / contents.itemsPerRow;
							for(final ZoneManager.Source source : zm.sources) {
								final ZoneManager.Source.SourceState status = source.getState(zm.zones[zone].boundInput);
								// && binds tighter than ||, so the last clause reads: not
								// distributed, or distributed with a non-null zoneLink that
								// differs from the bound input.
								if(status != null && status.enabled && (!(source instanceof ZoneManager.DistributedSource) || ((ZoneManager.DistributedSource)source).zoneLink != null && ((ZoneManager.DistributedSource)source).zoneLink != zm.zones[zone].boundInput)) {
									LayoutItem item;
									item = findItemBySource(source.index, dynamicItems);
									if(item == null) {
										item = contents.primaryChild.copyWith(contents.detach, ip);
										item.setSource(source.index);
									}
									item.getNode().setZOrder(-1);
									item.getNode().setPosition(YogaEdge.LEFT, contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (item.getNode().getWidth().value + xSpacing) * (count / cols));
									item.getNode().setPosition(YogaEdge.TOP, contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (item.getNode().getHeight().value + ySpacing) * (count % cols));
									contents.detach.children.add(item);
									contents.pendingIds.add(item.getZone());
									++count;
								}
							}
							// An empty result leaves the container's previous width in place,
							// whereas case 1 sets it to 0.
							if(count > 0) {
								int nodeCount = contents.detach.children.size();
								contents.detach.getNode().setWidth((((nodeCount + rows - 1) / rows) * rows) / (float)contents.itemsPerRow * contents.itemWidth);
							}
						} catch(final Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
			case 3: {
				fillItems(ip, 0);
				break;
			}
			// Lists the other zones this zone's source may be placed on, each checked with
			// isPlacementAllowed; zone 0 is considered last.
			case 4: {
				if (contents.primaryChild != null) {
					if (zone < ZoneManager.MAX_ZONES && zone >= 0) {
						try {
							final List<LayoutItem> dynamicItems = getDynamicItems();
							contents.detach.children.clear();
							contents.pendingIds.clear();
							final ZoneManager zm = ZoneManager.getInstance();
							final float xSpacing = getHorizontalSpacing();
							final float ySpacing = getVerticalSpacing();
							final int cols = contents.itemsPerRow, rows = contents.itemsPerRow == 1 ? 1 : contents.itemCount / contents.itemsPerRow;
							int count = 0;
							final ZoneManager.Source source = zm.zones[zone].getSource();
							final ZoneManager.DistributedSource mediaSource = zm.zones[zone].getMediaSource();
							final ZoneManager.Source.SourceState myStatus = source.getState(zm.zones[zone].boundInput);
							// With no state for its own bound input, this break leaves the switch
							// after the container was already cleared, so the container stays
							// empty and keeps its old width.
							if(myStatus == null) {
								break;
							}
							LayoutItem item;
							final List<ZoneManager.ZoneSet> groups = new ArrayList<>();
							// Only the first zone of an active ZoneSet gets an item; its set is
							// added to groups and isSlotGrouped then skips the other members. Each
							// zone of an inactive set gets its own item.
							for(int slotIndex = 1; slotIndex < zm.zones.length; ++slotIndex) {
								if(slotIndex != zone && zm.zones[slotIndex].boundInput != null && !isSlotGrouped(zm.zones[slotIndex], groups) && isPlacementAllowed(source, mediaSource, myStatus, slotIndex)) {
									final ZoneManager.ZoneSet group = zm.zoneSetAt(slotIndex);
									if(group != null && group.active) {
										groups.add(group);
									}
									// ip.zone is filled in before the lookup, so an item already
									// showing that zone is reused and a new copy is cloned with
									// these params otherwise.
									ip.zone = zm.zones[slotIndex].index;
									item = findItemByZone(ip.zone, dynamicItems);
									if (item == null) {
										item = contents.primaryChild.copyWith(contents.detach, ip);
									}
									item.getNode().setZOrder(-1);
									item.getNode().setPosition(YogaEdge.LEFT, contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (item.getNode().getWidth().value + xSpacing) * (count / cols));
									item.getNode().setPosition(YogaEdge.TOP, contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (item.getNode().getHeight().value + ySpacing) * (count % cols));
									contents.detach.children.add(item);
									contents.pendingIds.add(item.getZone());
									++count;
								}
							}
							// Zone 0 is handled after the loop so that, when placed, its item
							// comes last; it is skipped when it is the zone being shown.
							if(zone != 0 && zm.zones[0].boundInput != null && !isSlotGrouped(zm.zones[0], groups) && isPlacementAllowed(source, mediaSource, myStatus, 0)) {
								ip.zone = zm.zones[0].index;
								item = findItemByZone(ip.zone, dynamicItems);
								if(item == null) {
									item = contents.primaryChild.copyWith(contents.detach, ip);
								}
								item.getNode().setZOrder(-1);
								item.getNode().setPosition(YogaEdge.LEFT, contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (item.getNode().getWidth().value + xSpacing) * (count / cols));
								item.getNode().setPosition(YogaEdge.TOP, contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (item.getNode().getHeight().value + ySpacing) * (count % cols));
								contents.detach.children.add(item);
								contents.pendingIds.add(item.getZone());
							}
							int nodeCount = contents.detach.children.size();
							contents.detach.getNode().setWidth((((nodeCount + rows - 1) / rows) * rows) / (float)contents.itemsPerRow * contents.itemWidth);
						} catch (final Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
			case 5: {
				fillSlots(zone, ip);
				break;
			}
			case 6: {
				fillPresets(ip);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Fills the grid with one item per bound zone, zones 1 upward first and zone 0 last, then pads
	 * with passive placeholders up to slotCount when a tertiary child exists. Unlike the other
	 * routines it lays items out along rows: count % rows is the column and count / rows the row,
	 * so with rows 4 the item at count 5 sits in column 1 of row 1.
	 */
	public final void fillItems(final LayoutItem.CloneParams ip, final int slotCount) {
		if (contents.primaryChild == null) return;
		try {
			final List<LayoutItem> dynamicItems = getDynamicItems();
			contents.detach.children.clear();
			contents.pendingIds.clear();
			final ZoneManager zm = ZoneManager.getInstance();
			final float xSpacing = getHorizontalSpacing();
			final float ySpacing = getVerticalSpacing();
			int count = 0;
			final int rows = contents.itemsPerRow == 1 ? 1 : contents.itemCount / contents.itemsPerRow;
			LayoutItem item;
			final List<ZoneManager.ZoneSet> groups = new ArrayList<>();
			for(int zone = 1; zone < zm.zones.length; ++zone) {
				// Uses the same ZoneSet rule as case 4 of setScrollMode: one item per active set,
				// keyed on its first bound zone.
				if(zm.zones[zone].boundInput != null && !(isSlotGrouped(zm.zones[zone], groups))) {
					final ZoneManager.ZoneSet group = zm.zoneSetAt(zone);
					if(group != null && group.active) {
						groups.add(group);
					}
					ip.zone = zm.zones[zone].index;
					item = findItemByZone(ip.zone, dynamicItems);
					if(item == null) {
						item = contents.primaryChild.copyWith(contents.detach, ip);
					}
					item.getNode().setZOrder(-1);
					item.getNode().setPosition(YogaEdge.LEFT, contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (item.getNode().getWidth().value + xSpacing) * (count % rows));
					item.getNode().setPosition(YogaEdge.TOP, contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (item.getNode().getHeight().value + ySpacing) * (count / rows));
					contents.detach.children.add(item);
					contents.pendingIds.add(item.getZone());
					++count;
				}
			}
			if(zm.zones[0].boundInput != null && !(isSlotGrouped(zm.zones[0], groups))) {
				ip.zone = zm.zones[0].index;
				item = findItemByZone(ip.zone, dynamicItems);
				if(item == null) {
					item = contents.primaryChild.copyWith(contents.detach, ip);
				}
				item.getNode().setZOrder(-1);
				item.getNode().setPosition(YogaEdge.LEFT, contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (item.getNode().getWidth().value + xSpacing) * (count % rows));
				item.getNode().setPosition(YogaEdge.TOP, contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (item.getNode().getHeight().value + ySpacing) * (count / rows));
				contents.detach.children.add(item);
				contents.pendingIds.add(item.getZone());
				++count;
			}
			if(contents.tertiaryChild != null) {
				// slotCount 0, used for stack index 3, adds no placeholders; slotCount 8 pads the
				// grid to eight entries.
				for(; count < slotCount; ++count) {
					// Placeholders are found by zone -1, the value they get when created. A reused
					// one is taken out of the snapshot so it is not found again.
					item = findItemByZone(-1, dynamicItems);
					if(item == null) {
						item = contents.tertiaryChild.copyWith(contents.detach, ip);
						item.setSource(-1);
						item.setZone(-1);
						item.setPassive(true);
					} else {
						dynamicItems.remove(item);
					}
					item.getNode().setZOrder(-1);
					item.getNode().setPosition(YogaEdge.LEFT, contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (item.getNode().getWidth().value + xSpacing) * (count % rows));
					item.getNode().setPosition(YogaEdge.TOP, contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (item.getNode().getHeight().value + ySpacing) * (count / rows));
					contents.detach.children.add(item);
				}
			}
			int nodeCount = contents.detach.children.size();
			// Here an empty result still sets the width, which then becomes 0.
			contents.detach.getNode().setWidth((((nodeCount + rows - 1) / rows) * rows) / (float)contents.itemsPerRow * contents.itemWidth);
		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one button for each non-null command name of the slot's ArbitraryCommandState, and
	 * only when the slot's bound input has type 9. Any other slot, including an unbound one,
	 * leaves the container untouched.
	 */
	public final void fillSlots(final int slot, final LayoutItem.CloneParams ip) {
		final ZoneManager zm = ZoneManager.getInstance();
		if (contents.primaryChild == null) return;
		if(slot >= 0 && slot < ZoneManager.MAX_ZONES && zm.zones[slot].boundInput != null) {
			if (zm.zones[slot].boundInput.type == 9) {
				if (zm.zones[slot].commandState instanceof ArbitraryCommandState) {
					try {
						final ArbitraryCommandState cs = (ArbitraryCommandState) zm.zones[slot].commandState;
						final List<LayoutItem> dynamicItems = getDynamicItems();
						contents.detach.children.clear();
						contents.pendingIds.clear();
						final float xSpacing = getHorizontalSpacing();
						final float ySpacing = getVerticalSpacing();
						final int cols = contents.itemsPerRow, rows = contents.itemsPerRow == 1 ? 1 : contents.itemCount / contents.itemsPerRow;
						LayoutItem item;
						ActionButton.ButtonParams params;
						int count = 0;
						// counter counts every entry, null ones too, so a button's parameter is
						// the 1-based position of its name in commandNames. Because it is a byte,
						// it wraps to negative values after 127 entries.
						byte counter = 0;
						for (String command : cs.commandNames) {
							++counter;
							if(command != null) {
								item = null;
								// An existing button is reused only when its ButtonParams hold
								// purpose 2, command 1, instruction 1 and this position, the same
								// values set on a new button below.
								for(final LayoutItem button : dynamicItems) {
									if(button.getExtraData() instanceof ActionButton.ButtonParams) {
										params = (ActionButton.ButtonParams)button.getExtraData();
										if (params.purpose == 2) {
											if(params.command == 1) {
												if (params.instruction == 1) {
													if(params.parameter == counter) {
														item = button;
														break;
													}
												}
											}
										}
									}
								}
								if(item == null) {
									item = contents.primaryChild.copyWith(contents.detach, ip);
									params = new ActionButton.ButtonParams();
									params.purpose = 2;
									params.command = 1;
									params.instruction = 1;
									params.parameter = counter;
									item.setExtraData(params);
								}
								item.getNode().setZOrder(-1);
								item.getNode().setPosition(YogaEdge.LEFT, contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (item.getNode().getWidth().value + xSpacing) * (count / cols));
								item.getNode().setPosition(YogaEdge.TOP, contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (item.getNode().getHeight().value + ySpacing) * (count % cols));
								contents.detach.children.add(item);
								contents.pendingIds.add(item.getZone());
								++count;
							}
						}
						if(count > 0) {
							int nodeCount = contents.detach.children.size();
							contents.detach.getNode().setWidth((((nodeCount + rows - 1) / rows) * rows) / (float)contents.itemsPerRow * contents.itemWidth);
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Builds one item for each preset with a non-null label, reusing an existing item whose preset
	 * equals the preset's slot. An empty result leaves the previous width.
	 */
	public final void fillPresets(final LayoutItem.CloneParams ip) {
		final ZoneManager zm = ZoneManager.getInstance();
		if (contents.primaryChild == null) return;
		try {
			final List<LayoutItem> dynamicItems = getDynamicItems();
			contents.detach.children.clear();
			contents.pendingIds.clear();
			final float xSpacing = getHorizontalSpacing();
			final float ySpacing = getVerticalSpacing();
			final int cols = contents.itemsPerRow, rows = contents.itemsPerRow == 1 ? 1 : contents.itemCount / contents.itemsPerRow;
			int count = 0;
			for (ZoneManager.Preset preset : zm.presets) {
				if(preset.label != null) {
					final int slot = preset.slot;
					LayoutItem item = null;
					for(final LayoutItem button : dynamicItems) {
						if(button.getPreset() == slot) {
							item = button;
							break;
						}
					}
					if(item == null) {
						item = contents.primaryChild.copyWith(contents.detach, ip);
						item.setPreset(preset.slot);
					}
					item.getNode().setZOrder(-1);
					item.getNode().setPosition(YogaEdge.LEFT, contents.primaryChild.getNode().getPosition(YogaEdge.LEFT).value + (item.getNode().getWidth().value + xSpacing) * (count / cols));
					item.getNode().setPosition(YogaEdge.TOP, contents.primaryChild.getNode().getPosition(YogaEdge.TOP).value + (item.getNode().getHeight().value + ySpacing) * (count % cols));
					contents.detach.children.add(item);
					contents.pendingIds.add(item.getZone());
					++count;
				}
			}
			if(count > 0) {
				int nodeCount = contents.detach.children.size();
				contents.detach.getNode().setWidth((((nodeCount + rows - 1) / rows) * rows) / (float)contents.itemsPerRow * contents.itemWidth);
			}
		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when the item container is taller than the page. It takes the first toggled
	 * ActionButton, or in stack index 3 the first non-button item for ZoneManager's current zone,
	 * and scrolls it into view. Stack index 4 is never handled here.
	 */
	@Override
	public final void refresh() {
		final LayoutHostView contents = this.contents;
		final int stackIndex = contents.stackIndex;
		if(stackIndex == 0 || stackIndex == 1 || stackIndex == 2 || stackIndex == 3 || stackIndex == 5 || stackIndex == 6) {
			if(contents.primaryChild != null && contents.detach.getNode().getHeight().value > pageHeight) {
				for(final LayoutItem item : (ArrayList<LayoutItem>) contents.detach.children) {
					if(item instanceof ActionButton) {
						if(((ActionButton)item).toggled) {
							scrollItemIntoView(item);
							break;
						}
					} else if(this.contents.stackIndex == 3 && item.getZone() == ZoneManager.getInstance().currentZone) {
						scrollItemIntoView(item);
						break;
					}
				}
			}
		}
	}

	/**
	 * True when slot belongs to any set already collected in groups; an empty list gives false.
	 */
	public final boolean isSlotGrouped(final ZoneManager.Zone slot, final List<ZoneManager.ZoneSet> groups) {
		for(final ZoneManager.ZoneSet group : groups) {
			if(group.zones.contains(slot)) return true;
		}
		return false;
	}

	/**
	 * Decides whether an item for the zone at slot may be placed, given this zone's source, media
	 * source and state.
	 */
	public final boolean isPlacementAllowed(final ZoneManager.Source mySource, final ZoneManager.DistributedSource myGroup, final ZoneManager.Source.SourceState myStatus, final int slot) {
		final ZoneManager zm = ZoneManager.getInstance();
		boolean valid = false;
		final ZoneManager.Source source = zm.zones[slot].getSource();
		if(mySource == source || (myGroup != null && myGroup == zm.zones[slot].getMediaSource())) {
			// Zones that share the source, or share a non-null media source, accept the item
			// unless they are pinned.
			valid = !zm.zones[slot].pinned;
		} else {
			final ZoneManager.Source.SourceState status = mySource.getState(zm.zones[slot].boundInput);
			// Without a state of this source for the other zone's input, the zone is rejected
			// outright.
			if(status == null) {
				return false;
			} else {
				// If this zone's state is linked, the other zone must hold the very same state
				// object; if it is not linked, the other zone's state must be unlinked too.
				valid = myStatus.linked ? myStatus == status : !status.linked;
				// A failed match is still accepted when a media source exists and the other zone's
				// input type is one of those listed below.
				if(!valid && myGroup != null) {
					switch(zm.zones[slot].boundInput.type) {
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
							break;
					}
				}
			}
		}
		return valid;
	}

    @Override
    public Page2 getPage() {
        return contents.detach.getRootPage();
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
     * Recycles the detach container only when hosted by a parent layout, and marks it so onAttach
     * can restore it.
     */
    @Override
    public final void onRecycle() {
        if(parentLayout != null) {
            layoutPending = true;
            contents.detach.onRecycle();
        }
    }

    @Override
    public final void onAttach() {
        if(layoutPending) {
            layoutPending = false;
            contents.detach.onAttach();
        }
    }

    @Override
    public boolean getPagingMode() {
        return pagingMode;
    }

    /**
     * Installs the touch listener for the chosen mode. The non-paging branch also replaces
     * scrollListener with one that copies scrollX into contents.offsetX on onPageReady and ignores
     * page changes; enabling paging keeps whatever listener was set before.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setPagingMode(final boolean enable) {
        pagingMode = enable;
        if(enable) {
            setOnTouchListener(new ScrollTouchListener(this));
        } else {
            scrollListener = new PageListener() {
                @Override
                public final void onPageChanged(final Page page, final int optionIndex){}
                @Override
                public final void onPageReady(final Page page) {
                    contents.offsetX = getScrollX();
                }
            };
            setOnTouchListener(new TouchHandler(this, 0));
        }
    }

    /**
     * Only records x, ignoring y; the scroll happens at the next isScrolling call, for example
     * through reset.
     */
    @Override
    public final void offsetContent(final int x, final int y) {
        pendingScrollX = x;
    }

    /**
     * True while a finger is moving or while onScrollChanged has stored a scroll target.
     */
    @Override
    public final boolean isAnimating() {
        return touchActive || scrollTarget != Integer.MAX_VALUE;
    }

    /**
     * Acts only when a listener exists and x changed. During a touch the listener gets
     * onPageChanged with the new y, then the scroll target is stored and scrollRunnable is
     * rescheduled.
     */
    @Override
    public final void onScrollChanged(final int x, final int y, final int oldX, final int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        final PageListener listener = scrollListener;
        if(listener != null && x != oldX) {
            if(touchActive)
                listener.onPageChanged(this, y);
            scrollTarget = x;
            removeCallbacks(scrollRunnable);
            postDelayed(scrollRunnable, 33);
        }
    }

    @Override
    public final void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public final boolean overScrollBy(final int deltaX, final int deltaY, final int scrollX, final int scrollY, final int scrollRangeX, final int scrollRangeY, final int maxOverScrollX, final int maxOverScrollY, final boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    /**
     * Replacing the touch listener overrides whatever setPagingMode installed, so the order of the
     * two calls decides which listener is active.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setOnScrollChangedListener(final PageListener listener) {
        this.scrollListener = listener;
        setOnTouchListener(TouchForwardListener.INSTANCE);
    }

    @Override
    public void setParentLayout(final Container container) {
        parentLayout = container;
    }

    @Override
    public Container getParentLayout() {
        return parentLayout;
    }

    public void setLayout(final ViewGroup layout) {
        this.layout = layout;
    }

    /**
     * Falls back to this view when no separate layout was set.
     */
    @Override
    public ViewGroup getLayout() {
        final ViewGroup layout = this.layout;
        if(layout != null)
            return layout;
        else
            return this;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public Page getEnclosingScrollView() {
        return LayoutUtils.findScrollContainer(this);
    }

    @Override
    public final boolean isPassive() {
        return false;
    }

    /**
     * Only tracks touchActive; the event itself is always handled by HorizontalScrollView.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                touchActive = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchActive = false;
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Feeds the gesture detector only when sLongPressHandled is set and setScrolling(true) created
     * the detector; a handled fling makes this return true, which intercepts the gesture.
     * touchActive is cleared here too, so it resets even when the up or cancel goes to a child
     * instead of onTouchEvent.
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean handled = super.onInterceptTouchEvent(ev);
        if(ReflectiveGestureDetector.sLongPressHandled) {
            final GestureDetector gestureDetector = this.gestureDetector;
            if (gestureDetector != null)
                handled |= gestureDetector.onTouchEvent(ev);
        }
        switch(ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchActive = false;
                break;
        }
        return handled;
    }

    /**
     * When the size changes in paging mode, lastPage is recomputed and contents.offsetX is moved
     * to the current page. Example: scaled width 1200 and width 400 give lastPage 2, and
     * currentPage 1 puts offsetX at 400.
     */
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        final int wdth = r - l, hght = b - t;
        if(pageWidth != wdth || pageHeight != hght) {
            final int oldWidth = this.pageWidth;
            this.pageWidth = wdth;
            this.pageHeight = hght;
            if(pagingMode && wdth > 0) {
                lastPage = contents.getScaledWidth() / pageWidth - 1;
                // On the first non-zero width, paging starts at the page given by
                // contents.startPage.
                if(oldWidth == 0)
                    currentPage = contents.startPage;
                int x = pageWidth * currentPage;
                contents.offsetX = x;
            }
        }
        if(parentLayout == null || layout != null)
            super.onLayout(changed, l, t, r, b);
        // A waiting scroll sets currentPage to the nearest page: width 400 and pendingScrollX 700
        // give (200 + 700) / 400 = 2.
        if(pendingScrollX != -1) {
            if(pageWidth > 0) currentPage = (pageWidth / 2 + pendingScrollX) / pageWidth;
        }
    }

    /**
     * Under a flex parent with no separate layout, the size is taken straight from the specs
     * without measuring children.
     */
    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if(parentLayout != null && layout == null)
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Hands this view and its Yoga node to the container.
     */
    @Override
    public final void attachTo(final Container child) {
        child.attachView(this, getNode());
    }

    @Override
    public final void selectAt(final int i) {
        contents.selectIndex(i);
    }

    @Override
    public YogaNode getNode() {
        return node;
    }

    @Override
    public YogaNode getContainerNode() {
        return node.getOwner();
    }

    /**
     * Acts only on a real change. GONE sets the Yoga display to NONE so flex layout leaves out the
     * node, while INVISIBLE keeps FLEX and still takes space.
     */
    @Override
    public void setVisibility(final int visibility) {
        if(visibility != getVisibility()) {
            super.setVisibility(visibility);
            LayoutUtils.requestLayoutPass(this);
            if(getVisibility() != View.GONE) {
				node.setDisplay(YogaDisplay.FLEX);
            } else {
				node.setDisplay(YogaDisplay.NONE);
            }
        }
    }

    /**
     * Handles only events whose top four kind bits are clear and that target the selected index or
     * carry value 255. Depending on the stack index, it either debounces settleRunnable or
     * schedules an activity refresh.
     */
    @Override
    public final void onEvent(final NetworkEvent event) {
        if((event.kind & 0xf0000000) == 0) {
            if (contents.selectedIndex == event.value || event.value == 255) {
                // Several cases react to some bits only off the main thread, so the same event can
                // behave differently depending on the calling thread.
                final boolean mainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
                int refresh = 0;
                switch (contents.stackIndex) {
                    case 0:
                    case 3:
                        if ((event.kind & 0x800000) != 0 && !mainThread) {
                            removeCallbacks(settleRunnable);
                            postDelayed(settleRunnable, 10);
                        }
                        break;
                    case 1: {
                        final Object source = event.getSource();
                        // The thread condition joins only the 0x800 test, and the source must be
                        // an Integer of at least 26 for either bit to count.
                        if (((event.kind & 0x800) != 0 && !mainThread || (event.kind & 0x800000) != 0) && source instanceof Integer && (Integer) source >= 26) {
                            removeCallbacks(settleRunnable);
                            postDelayed(settleRunnable, 10);
                        }
                        break;
                    }
                    case 2: {
                        final boolean dynamicProperty = (event.kind & 0x800) != 0;
                        if (dynamicProperty && !mainThread || (event.kind & 0x800000) != 0) {
                            removeCallbacks(settleRunnable);
                            postDelayed(settleRunnable, 10);
                        }
                        break;
                    }
                    // Case 4 asks MainActivity for a refresh of level 2 or 4, where the first bit
                    // test takes priority over the second.
                    case 4: {
                        if ((event.kind & 0x800) != 0) {
                            refresh = 2;
                        } else if ((event.kind & 0x800000) != 0) {
                            refresh = 4;
                            for (final LayoutItem item : (ArrayList<LayoutItem>) contents.detach.children) {
                                if (item instanceof ActionButton) {
                                    final ActionButton ab = (ActionButton) item;
                                    // Each ActionButton gets a DispatchRunnable posted to its own
                                    // queue rather than run here.
                                    ab.post(new DispatchRunnable(this, item, 14));
                                }
                            }
                        }
                        if(refresh != 0) {
                            final Activity activity = LayoutUtils.getActivity(getContext());
                            // A refresh is scheduled only when the context resolves to
                            // MainActivity; otherwise the event has no further effect.
                            if(activity instanceof MainActivity)
                                ((MainActivity)activity).scheduleRefresh(refresh);
                        }
                        break;
                    }
                    case 5:
                        if ((event.kind & 0x400000) != 0 || (event.kind & 0x800000) != 0) {
                            removeCallbacks(settleRunnable);
                            postDelayed(settleRunnable, 10);
                        }
                        break;
                    case 6:
                        if ((event.kind & 0x400000) != 0) {
                            removeCallbacks(settleRunnable);
                            postDelayed(settleRunnable, 10);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item identity setters below ignore their arguments, and the getters return fixed values
     * (0, -1, false or null); only ID, mode and the dynamic mode read real state.
     */
    @Override
    public void setPassive(final boolean passive) {

    }

    /**
     * Reset only applies any waiting pendingScrollX.
     */
    @Override
    public final void reset() {
        isScrolling();
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    @Override
    public int getSource() {
        return 0;
    }

    @Override
    public void setSource(final int source) {

    }

    /**
     * The ID lives in contents.zOrder, so every copy made by copyWith shares it, since the copies
     * reference the same contents.
     */
    @Override
    public int getID() {
        return contents.zOrder;
    }

    @Override
    public void setID(final int id) {
        contents.zOrder = id;
    }

    @Override
    public int getZone() {
        return -1;
    }

    @Override
    public void setZone(final int zone) {

    }

    @Override
    public int getPreset() {
        return -1;
    }

    @Override
    public void setPreset(final int preset) {

    }

    @Override
    public Object getExtraData() {
        return null;
    }

    @Override
    public void setExtraData(final Object params) {

    }

    @Override
    public TextStyle getApplet() {
        return null;
    }

    @Override
    public void setPage(final Page2 page) {

    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public int getDynamicMode() {
        return contents.stackIndex;
    }

    /**
     * Moves rect so its left edge equals the horizontal scroll delta needed to bring it on screen,
     * and sets its top to 0.
     */
    @Override
    public final void getVisibleRect(final Rect rect) {
        rect.offsetTo(computeScrollDeltaToGetChildRectOnScreen(rect), 0);
    }

    /**
     * Without a parent layout this reports false.
     */
    @Override
    public final boolean isEnabled2() {
        if(parentLayout != null)
            return contents.detach.isEnabled2();
        else
            return false;
    }

    @Override
    public final void scrollToTop() {
        smoothScrollTo(0, 0);
    }

    /**
     * Animates the scrollX property to x, ignoring y. ObjectAnimator drives setScrollX, which
     * calls scrollTo, so every frame passes through the override above. Each call starts a new
     * animator, which is returned.
     */
    @Override
    public final Animator animateScroll(final int x, final int y, final int duration, final Interpolator interpolator) {
        final ObjectAnimator animator = ObjectAnimator.ofInt(this, "scrollX", x);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.start();
        return animator;
    }

    @Override
    public int getCurrentHighlightColour() {
        return LayoutUtils.resolveSpacing(this);
    }

    /**
     * Copies the mode, paging and page fields and the Yoga style and z-order, and shares the same
     * contents object. The view id is taken from contents.zOrder. If cloning the attributes fails,
     * the stack trace is printed and the copy has no attributes.
     */
    @Override
    public final LayoutItem copyWith(final Container parent, final LayoutItem.CloneParams params) {
        final PagingScrollView copy = new PagingScrollView(getContext());
        copy.mode = mode;
        copy.pagingMode = pagingMode;
        copy.lastPage = lastPage;
        copy.pageWidth = pageWidth;
        copy.pageHeight = pageHeight;
        copy.contents = contents;
        copy.node.copyStyle(node);
        copy.node.setZOrder(node.getZOrder());
        copy.setId(copy.contents.zOrder);
        if(attributes != null) {
            try {
                copy.attributes = (NodeStyle) attributes.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return copy;
    }

    @Override
    public NodeStyle getAttributes() {
        return attributes;
    }

    @Override
    public LayoutHostView getContents() {
        return contents;
    }

    @Override
    public void setContents(final LayoutHostView contents) {
        this.contents = contents;
    }

    /**
     * Returns a snapshot of the container's children, so callers can clear the container and still
     * look up items to reuse.
     */
    public List<LayoutItem> getDynamicItems() {
        return new ArrayList<>(contents.detach.children);
    }
}

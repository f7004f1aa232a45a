/*
 * Static helpers over LayoutItem: id allocation from the shared counter, z-order sorting,
 * scrolling to a zone-linked sibling, picking an item's colour from selection, source and zone
 * power, resolving visibility from flag bits, reposting the parent's visibility task, and Activity
 * lookup. Zone state is read from the ZoneManager singleton, and matchesSource is the common test
 * of whether a zone shows a given source, used by both scrolling and colour choice.
 * applyVisibility depends on getCurrentHighlightColour, which implementations may derive from
 * resolveSpacing.
 */
package app.layout;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewParent;

import app.device.NodeStyle;
import app.logging.ZoneManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LayoutUtils {
    public static final int ZERO;

    static {
        ZERO = 0;
        short[] counter = LayoutItem.COUNTER;
    }

    // Hands out the next id from the shared counter, offset into a reserved range
    public static int nextId() {
        short[] counterArray = LayoutItem.COUNTER;
        int id = counterArray[0];
        counterArray[0] = (short) (id + 1);
        // Worked example: counter 0 returns 327675 and stores 1; after 32767 the short wraps to
        // -32768, which masking with 65535 turns into 32768, so ids run from 327675 to 393210
        // before repeating.
        return (id & 65535) + 327675;
    }

    public static void sortByZOrder(List<? extends LayoutItem> items) {
        // Sorts in place by ascending node z-order, so the list must be modifiable.
        Collections.sort(items, ZOrderComparator.INSTANCE);
    }

    // Scrolls the enclosing scroll view to the sibling that is linked to the item's active zone or source
    public static void scrollToSibling(LayoutItem item) {
        Page page = item.getEnclosingScrollView();
        // Nothing happens when the item has no enclosing scroll view or that view is currently
        // animating.
        if (page == null || page.isAnimating()) {
            return;
        }
        ZoneManager zoneManager = ZoneManager.getInstance();
        int currentZone = zoneManager.currentZone;
        // A current zone of -1 falls back to the last zone, so a match can still be found when no
        // zone is active.
        if (currentZone == -1) {
            currentZone = zoneManager.lastZone;
        }

        // The item's attributes and parent layout are dereferenced below without checks, so both
        // must be non-null.
        NodeStyle attrs = item.getAttributes();
        Container parent = item.getParentLayout();
        for (LayoutItem child : (ArrayList<LayoutItem>) parent.children) {
            int childZone = child.getZone();
            NodeStyle childAttrs = child.getAttributes();
            if (childZone != -1 && childAttrs != null && childAttrs.linkType == attrs.linkType) {
                // Link type 1 matches on the current zone, types 4 and 5 on the zone's shown
                // source; the first hit is scrolled into view and ends the search, while other
                // link types never scroll.
                switch (attrs.linkType) {
                    case 1:
                        if (child.getZone() == currentZone) {
                            parent.scrollIntoView(page, child.getView());
                            return;
                        }
                        break;
                    case 4:
                    case 5:
                        if (matchesSource(zoneManager.zones[child.getZone()], child.getSource())) {
                            parent.scrollIntoView(page, child.getView());
                            return;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns a colour by priority: selection highlight, then source-match colours, then zone
     * power colours with group before item, then defaultValue, else 0; a zero colour counts as
     * unset and falls through to the next stage.
     */
    public static int resolveSpacing(LayoutItem item) {
        NodeStyle attrs = item.getAttributes();
        if (attrs != null) {
            Container parent = item.getParentLayout();
            // The selection stage applies only when some highlight colour is set, selectFlags is
            // non-zero and the parent has attributes.
            if (!(attrs.selectedHighlightColour == 0 && attrs.highlightColour == 0) && attrs.selectFlags != 0 && parent != null && parent.attributes != null) {
                // Modes 1 and 2 colour only selected items; modes 3 and 4 also give unselected
                // items highlightColour. Example: mode 3, unselected, non-zero highlightColour
                // returns it; a selected item with no selectedHighlightColour falls through.
                switch (parent.attributes.selectMode) {
                    case 1:
                    case 2:
                        if (item.isSelected() && attrs.selectedHighlightColour != 0) {
                            return attrs.selectedHighlightColour;
                        }
                        break;
                    case 3:
                    case 4:
                        if (item.isSelected()) {
                            if (attrs.selectedHighlightColour != 0) {
                                return attrs.selectedHighlightColour;
                            }
                        } else if (attrs.highlightColour != 0) {
                            return attrs.highlightColour;
                        }
                }
            }
            if (item.getZone() >= 0) {
                // The zone index is used directly into the ZoneManager zone array, so it must lie
                // within that array.
                ZoneManager.Zone zone = ZoneManager.getInstance().zones[item.getZone()];
                // Source colours win over power colours; a source match with only an inactive
                // colour set falls through to the power stage.
                if (attrs.sourceActiveColour != 0 || attrs.sourceInactiveColour != 0) {
                    if (matchesSource(zone, item.getSource())) {
                        if (attrs.sourceActiveColour != 0) {
                            return attrs.sourceActiveColour;
                        }
                    } else if (attrs.sourceInactiveColour != 0) {
                        return attrs.sourceInactiveColour;
                    }
                }
                // Group colours are considered only when the item has a power colour of its own,
                // and never for pinned zones.
                if (attrs.activeColour != 0 || attrs.inactiveColour != 0) {
                    ZoneManager.ZoneGroup group = zone.group;
                    if (group != null && !zone.pinned && (group.activeColour != 0 || group.inactiveColour != 0)) {
                        if (zone.powered) {
                            if (group.activeColour != 0) {
                                return group.activeColour;
                            }
                        } else if (group.inactiveColour != 0) {
                            return group.inactiveColour;
                        }
                    }
                    if (zone.powered) {
                        if (attrs.activeColour != 0) {
                            return attrs.activeColour;
                        }
                    } else if (attrs.inactiveColour != 0) {
                        return attrs.inactiveColour;
                    }
                }
            }
            if (attrs.defaultValue != 0) {
                return attrs.defaultValue;
            }
        }
        return 0;
    }

    // Finds the scroll view that hosts an embedded page, looking at most two levels up
    public static Page findScrollContainer(LayoutItem item) {
        // Only an item whose page is a LayoutHostView can have a scroll container; the root
        // container's parent and grandparent are checked, nothing higher.
        if (item.getPage() instanceof LayoutHostView) {
            ViewParent parent = ((LayoutHostView) item.getPage()).detach.getParent();
            if (parent instanceof Page) {
                return (Page) parent;
            }
            if (parent != null) {
                ViewParent grandParent = parent.getParent();
                if (grandParent instanceof Page) {
                    return (Page) grandParent;
                }
            }
        }
        return null;
    }

    public static void applyVisibility(LayoutItem item) {
        NodeStyle attrs = item.getAttributes();
        if (attrs == null) {
            return;
        }
        Container parent = item.getParentLayout();
        // The background is refreshed from the current highlight colour before any visibility
        // decision, even when no visibility flags are set.
        item.setBackgroundColor(item.getCurrentHighlightColour());
        if (attrs.visibilityFlags != 0) {
            // Flag bit 0x8000000 asks the parent to run its visible-children update with that same
            // bit.
            if ((attrs.visibilityFlags & 0x8000000) != 0) {
                parent.setupAndPerformVisibleChildrenRunnable(134217728);
            }
            // Flag bit 0x10 clears state bit 0x10 and then asks the parent to update with that
            // bit.
            if ((attrs.visibilityFlags & 0x10) != 0) {
                int flags = attrs.visibilityState;
                int inverted = 0x10;
                attrs.visibilityState = flags & (~inverted);
                parent.setupAndPerformVisibleChildrenRunnable(inverted);
            }
            // State bit 0x20 follows the zone: it is set only while the zone has a bound input and
            // is powered.
            if (item.getZone() >= 0 && (attrs.visibilityFlags & 0x20) != 0) {
                ZoneManager zoneManager = ZoneManager.getInstance();
                if (zoneManager.zones[item.getZone()].boundInput == null || !ZoneManager.getInstance().zones[item.getZone()].powered) {
                    attrs.visibilityState &= ~0x20;
                } else {
                    attrs.visibilityState |= 0x20;
                }
            }
            // State bits 0x20000000 or 0x10000000 force GONE; when the flags hold none of the
            // condition bits in 0x3001fc7f the item is simply shown.
            if ((attrs.visibilityState & 0x20000000) != 0 || (attrs.visibilityState & 0x10000000) != 0) {
                item.setVisibility(View.GONE);
            } else if ((attrs.visibilityFlags & 0x3001fc7f) == 0) {
                item.setVisibility(View.VISIBLE);
            } else {
                // Low seven state bits against the inverted-condition bits held at bits 10..16 of the flags
                int displayMask = (attrs.visibilityState & 127) ^ ((attrs.visibilityFlags & 0x1fc00) >> 10);
                // State bits 10 to 16 join the flags' low bits as the required set for the
                // all-conditions check below.
                int combinedMask = attrs.visibilityState >> 10;
                // No surviving bit hides the item. With flag bit 0x80000000, every required bit
                // must be present: flags 0x80000003 with displayMask 1 compare 1 against 3, giving
                // GONE; without that bit, displayMask 1 shows it.
                if (displayMask == 0) {
                    item.setVisibility(View.GONE);
                } else if ((attrs.visibilityFlags & 0x80000000) != 0 && (displayMask & attrs.visibilityFlags) != ((attrs.visibilityFlags | combinedMask) & 127)) {
                    item.setVisibility(View.GONE);
                } else {
                    item.setVisibility(View.VISIBLE);
                }
            }
        }
        // State bit 0x20000000 is cleared after every evaluation, so a forced hide through it
        // lasts one pass only.
        attrs.visibilityState &= ~0x20000000;
    }

    public static void requestLayoutPass(LayoutItem item) {
        Container view = item.getParentLayout();
        if (view != null) {
            FlagsUpdateTask action = view.visibleChildrenAction;
            if (action != null) {
                // Removing before posting keeps only one copy of the task queued by this path;
                // with no parent or no task nothing is posted.
                view.removeCallbacks(action);
                view.post(view.visibleChildrenAction);
            }
        }
    }

    public static Activity getActivity(Context context) {
        if (context == null) {
            return null;
        }
        // Walks the base contexts of ContextWrapper chains recursively; a context that is neither
        // an Activity nor a wrapper ends the search with null.
        if (!(context instanceof ContextWrapper)) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        return getActivity(((ContextWrapper) context).getBaseContext());
    }

    // Checks whether the given source index is the one the zone currently shows
    public static boolean matchesSource(ZoneManager.Zone zone, int index) {
        // Without an alternate index the zone matches on sourceIndex alone, for example
        // sourceIndex 3 with index 3 gives true.
        if (zone.alternateIndex == -1) {
            return zone.sourceIndex == index;
        }
        // Below 26, an input-index source with an alternate below 26 needs alternate equal to
        // index and boundInput equal to the zoneLink of the source at sourceIndex; otherwise
        // sourceIndex must equal index with boundInput equal to the alternate source's zoneLink,
        // and those sources entries must be DistributedSource instances.
        if (index < 26) {
            if (ZoneManager.Source.isInputIndex(zone.sourceIndex) && zone.alternateIndex < 26) {
                if (zone.alternateIndex == index && zone.boundInput == ((ZoneManager.DistributedSource) ZoneManager.getInstance().sources[zone.sourceIndex]).zoneLink) {
                    return true;
                }
                return false;
            } else if (zone.sourceIndex != index || zone.boundInput != ((ZoneManager.DistributedSource) ZoneManager.getInstance().sources[zone.alternateIndex]).zoneLink) {
                return false;
            } else {
                return true;
            }
        } else if (ZoneManager.Source.isInputIndex(zone.sourceIndex) && zone.alternateIndex < 26) {
            if (zone.sourceIndex == index) {
                return true;
            }
            return false;
        } else if (zone.alternateIndex == index) {
            return true;
        } else {
            return false;
        }
    }
}

package app.layout;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.widget.RemoteViews;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaNode;
import app.action.LayoutInfo;
import app.action.TouchHoldRunnable;
import app.device.FontStyle;
import app.device.IntPairArray;
import app.device.NodeStyle;
import app.device.TextViewHelper;
import app.layout2.CachedColorDrawable;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import app.tasks.ButtonPressTask;
import app.tasks.ControlUpdateTask;
import app.tasks.ViewStateTask2;
import app.widget.NodeView;

@RemoteViews.RemoteView
@SuppressLint("ViewConstructor")
public final class ActionButton extends AXTextView implements LayoutItem.AppletItem, NetworkEvent.SessionListener {
    public NodeView overlayView;
    public Typeface normalTypeface;
    public boolean pageSyncEnabled;
    public Typeface boldTypeface;
    public int normalPaintFlags;
    public int boldPaintFlags;
    public float normalTextSize;
    public float boldTextSize;
    public boolean released;
    public String normalText;
    public String altText;
    public boolean toggled;
    public int normalTextColor;
    public int altTextColor;
    public int normalGravity;
    public int altGravity;
    public int ellipsizeMode;
    public boolean pressPending;
    public int fallbackWidth;
    public int fallbackHeight;
    public FontStyle normalFontStyle;
    public NodeStyle attributes;
    public FontStyle altFontStyle;
    public YogaNode layoutNode;
    public YogaNode altNode;
    public Container parentLayout;
    public boolean normalShowsZone;
    public boolean altShowsZone;
    public String displayText;
    public int bottomPosition;
    public ButtonPressTask clickState;
    public LayoutInfo.CacheEntry backgroundEntry;
    public LayoutInfo.CacheEntry fillStyle;
    public LayoutInfo.CacheEntry disabledEntry;
    public LayoutInfo.CacheEntry checkedEntry;
    public ViewStateTask2 delayedPressTask;
    public boolean longPressEnabled;
    public boolean touchDisabled;
    public String actionSpec;
    public String actionTarget;
    public TouchHoldRunnable animator;
    public String label;
    public IntPairArray touchShape;
    public ButtonParams buttonParams;
    public boolean enabled = false;
    public int sourceCode = -1;
    public int index = -1;
    public int longPressMode = 0;
    public byte actionFlags = 0;
    public YogaNode baseNode;
    public int delayMs;
    public int allowedFlags;
    public final ControlUpdateTask binding;
    public final DeferredActionRunnable clickAction;
    public boolean suppressLayout;
    public boolean touchHandled;
    public boolean touchInside;
    public boolean longPressed;
    public int pressCount;
    public boolean delayedPressPending;
    public boolean actionDone;
    public boolean pressedFlag;
    public boolean heldDown;
    public boolean heldDownDuringAnimation;
    public long lastClickTime;
    public boolean blocked;
    public Page page;

    public static final class BlankView extends View {
        public BlankView(Context context) {
            super(context);
        }

        // Drawable state changes are ignored.
        @Override
        @SuppressLint("MissingSuperCall")
        public final void drawableStateChanged() {}
    }

    /**
     * Returns true when allowedFlags is -1 or contains every requested bit. Otherwise it falls
     * back to a fixed mask chosen by buttonParams.command, used only when purpose is 2 and index
     * is in 0..95. Every requested bit must still be in that mask.
     */
    @Override
    public final boolean supportsAction(int flags) {
        int allowed = this.allowedFlags;
        if (allowed != -1 && (allowed & flags) != flags) {
            if (this.buttonParams != null) {
                int index = this.index;
                if (index >= 0 && index < 96) {
                    ButtonParams params = this.buttonParams;
                    int zoneFlags;
                    if (params.purpose == 2) {
                        byte command = params.command;
                        if (command == 1) {
                            zoneFlags = 6291456;
                        } else if (command == 2) {
                            zoneFlags = 64;
                        } else if (command == 3) {
                            zoneFlags = 128;
                        } else if (command == 4) {
                            zoneFlags = 256;
                        } else if (command == 5) {
                            zoneFlags = 8192;
                        } else {
                            zoneFlags = 0;
                        }
                    } else {
                        zoneFlags = 0;
                    }
                    return (zoneFlags & flags) == flags;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Only acts when either style shows the zone. A non-empty group name wins. Otherwise the zones
     * of the group are listed, and the zone at index is the last fallback.
     */
    public final void updateDisplayText() {
        if (normalShowsZone || altShowsZone) {
            if (parentLayout != null) {
                Container container = Container.findAncestor(this, 3, false);
                if (container != null) {
                    ZoneManager.Group group = container.zoneGroup;
                    if (group != null) {
                        String name = group.name;
                        if (name != null && !name.isEmpty()) {
                            displayText = container.zoneGroup.name;
                            return;
                        }
                        // List the names of the zones in this group, limited in length
                        StringBuilder builder = new StringBuilder(64).append("[ ");
                        // Starts at 1 so zone 0 can be appended last without a trailing separator.
                        // Scanning stops once the text reaches 64 chars.
                        for (int i = 1; i < ZoneManager.getInstance().zones.length && builder.length() < 64; i++) {
                            ZoneManager.Zone zone = ZoneManager.getInstance().zones[i];
                            if (zone.group == container.zoneGroup && !zone.hidden) {
                                builder.append(zone.getDisplayName(getContext()));
                                builder.append(", ");
                            }
                        }
                        ZoneManager.Zone firstZone = ZoneManager.getInstance().zones[0];
                        if (builder.length() < 64 && firstZone.group == container.zoneGroup && !firstZone.hidden) {
                            builder.append(firstZone.getDisplayName(getContext()));
                        } else {
                            // Zone 0 was not appended, so the trailing ", " from the loop is
                            // dropped.
                            builder.delete(builder.length() - 2, builder.length());
                        }
                        // Caps the list: a 70-char builder is cut to 60 chars plus "...", which is
                        // 63, and becomes 65 with " ]".
                        if (builder.length() > 65) {
                            builder.replace(60, builder.length(), "...");
                        }
                        displayText = builder.append(" ]").toString();
                        return;
                    }
                }
            }
            // Index must be a valid position in the zones array here.
            displayText = ZoneManager.getInstance().zones[index].getDisplayName(getContext());
        }
    }

    @Override
    public final void attachTo(Container container) {
        NodeView view = overlayView;
        if (view != null) {
            container.addChild(view, view.getYogaNode());
        } else {
            container.addChild(this, getNode());
        }
    }

    /**
     * Reapplies the stored size of the active font style unless sizeLocked. An alternate style
     * without a typeface or size falls back to the normal style.
     */
    @Override
    public final void reset() {
        if (toggled) {
            FontStyle fontStyle = altFontStyle;
            if (fontStyle != null && fontStyle.typeface != null && fontStyle.textSize > 0.0F) {
                float textSize = getTextSize();
                float styleSize = altFontStyle.textSize;
                if (textSize != styleSize && !sizeLocked) {
                    setTextSizeDimension(0, styleSize);
                }
                return;
            }
        }
        FontStyle fontStyle = normalFontStyle;
        if (fontStyle != null && fontStyle.typeface != null && fontStyle.textSize > 0.0F) {
            float textSize = getTextSize();
            float styleSize = normalFontStyle.textSize;
            if (textSize != styleSize && !sizeLocked) {
                setTextSizeDimension(0, styleSize);
            }
        }
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        // When set, by setManuallyPressed, restyling is skipped but super.onLayout and the size
        // bookkeeping below still run.
        if (!suppressLayout) {
            YogaNode alt = altNode;
            YogaNode normal = layoutNode;
            // Only the node for the current toggle state is displayed. The other is set to NONE
            // before the overlay is laid out again.
            if (alt != normal) {
                if (toggled) {
                    if (alt != null && alt.getDisplay() == YogaDisplay.NONE) {
                        layoutNode.setDisplay(YogaDisplay.NONE);
                        altNode.setDisplay(YogaDisplay.FLEX);
                        layoutOverlay(altNode, true);
                    }
                } else if (normal != null && normal.getDisplay() == YogaDisplay.NONE) {
                    layoutNode.setDisplay(YogaDisplay.FLEX);
                    altNode.setDisplay(YogaDisplay.NONE);
                    layoutOverlay(layoutNode, true);
                }
            }

            boolean measureNeeded = false;
            if (toggled ? altShowsZone || boldTypeface != null : normalShowsZone || normalTypeface != null) {
                final String text;
                if (toggled) {
                    text = altShowsZone ? displayText : altText;
                } else {
                    text = normalShowsZone ? displayText : normalText;
                }
                if (text == null || !text.contentEquals(getText())) {
                    setText(text);
                    measureNeeded = true;
                }

                setGravity(toggled ? altGravity : normalGravity);
                setTextColor(toggled ? altTextColor : normalTextColor);
                setTypeface(toggled ? boldTypeface : normalTypeface);

                int paintFlags = getPaintFlags();
                int styleFlags = toggled ? boldPaintFlags : normalPaintFlags;
                // Bits 4 and 8 only add underline and strike-through; these lines never remove
                // them.
                if ((styleFlags & 4) != 0) {
                    paintFlags |= Paint.UNDERLINE_TEXT_FLAG;
                }
                if ((styleFlags & 8) != 0) {
                    paintFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
                }
                setPaintFlags(paintFlags);

                boolean paddingChanged;
                // With exactly one style showing the zone, the fixed 10/5 padding applies only
                // while that style is active. Otherwise padding is left as is.
                if (page.layoutInfo.height != -1 && (normalShowsZone ^ altShowsZone)) {
                    paddingChanged = toggled == altShowsZone && setPaddingIfChanged(10, 5, 10, 5);
                } else {
                    final YogaNode node = toggled ? altNode : layoutNode;
                    if (node != null) {
                        final float nodeX = node.getLayoutX() + node.getLayoutPadding(YogaEdge.LEFT);
                        final float nodeY = node.getLayoutY() + node.getLayoutPadding(YogaEdge.TOP);
                        // Insets are the node's offset inside baseNode plus its own padding. For
                        // example, baseNode width 200, node width 100, x 30 and left padding 5
                        // give nodeX 35. The right inset is 65 plus the node's right padding, and
                        // it is then scaled by scaleX.
                        final float nodeRight = baseNode.getLayoutWidth() - node.getLayoutWidth() - nodeX + node.getLayoutPadding(YogaEdge.RIGHT);
                        final float nodeBottom = baseNode.getLayoutHeight() - node.getLayoutHeight() - nodeY + node.getLayoutPadding(YogaEdge.BOTTOM);
                        paddingChanged = setPaddingIfChanged((int) Math.round(nodeX * page.layoutInfo.scaleX), (int) Math.round(nodeY * page.layoutInfo.scaleY), (int) Math.round(nodeRight * page.layoutInfo.scaleX), (int) Math.round(nodeBottom * page.layoutInfo.scaleY));
                    } else if ((toggled ? layoutNode : altNode) != null) {
                        // The active state has no node of its own, so the padding inherited from
                        // the other state's node is cleared.
                        paddingChanged = setPaddingIfChanged(0, 0, 0, 0);
                    } else {
                        paddingChanged = false;
                    }
                }
                measureNeeded = measureNeeded || paddingChanged;

                if (!sizeLocked) {
                    // Zone text is kept to one line.
                    setMaxLines((toggled ? altShowsZone : normalShowsZone) ? 1 : 10);

                    switch (ellipsizeMode) {
                        case 0:
                            setEllipsize((toggled ? altShowsZone : normalShowsZone) ? TextUtils.TruncateAt.MIDDLE : TextUtils.TruncateAt.END);
                            break;
                        case 1:
                            setEllipsize(TextUtils.TruncateAt.START);
                            break;
                        case 2:
                            setEllipsize(TextUtils.TruncateAt.MIDDLE);
                            break;
                        case 3:
                            setEllipsize(TextUtils.TruncateAt.END);
                            break;
                        case 4:
                            TextViewHelper.applyEllipsize(this, null, TextUtils.TruncateAt.MARQUEE, 2);
                            break;
                        default:
                            break;
                    }

                    float fontScale = toggled ? boldTextSize : normalTextSize;
                    // A positive size scales the text. Otherwise auto-size falls back to the
                    // stored width and height, but only when a layout node exists.
                    if (fontScale > 0f) {
                        float previousFontSize = getTextSize();
                        TextViewHelper.applyScaledTextSize(this, fontScale);
                        if (!measureNeeded) {
                            measureNeeded = getTextSize() != previousFontSize;
                        }
                    } else if (layoutNode != null || altNode != null) {
                        setAutoSizeBounds(fallbackWidth, fallbackHeight);
                    }
                }
            }

            if (measureNeeded) {
                // Remeasures at exactly the current bounds so text, padding or size changes show
                // in this same layout pass.
                measure(View.MeasureSpec.makeMeasureSpec(r - l, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(b - t, View.MeasureSpec.EXACTLY));
            }
        }

        super.onLayout(changed, l, t, r, b);
        if (changed) {
            updateStateDrawable(r - l, b - t);
        }

        // remember the laid-out text size in the active font style
        if (toggled) {
            FontStyle fontStyle = altFontStyle;
            if (fontStyle != null && fontStyle.typeface != null) {
                float textSize = getTextSize();
                // A stored size of 0 is unset and takes the first laid-out size. After that it
                // only shrinks, to the smallest positive size seen.
                if (fontStyle.textSize == 0f || (fontStyle.textSize > textSize && textSize > 0f)) {
                    fontStyle.textSize = textSize;
                }
                return;
            }
        }
        FontStyle fontStyle = normalFontStyle;
        if (fontStyle != null && fontStyle.typeface != null) {
            float textSize = getTextSize();
            if (fontStyle.textSize == 0f || (fontStyle.textSize > textSize && textSize > 0f)) {
                fontStyle.textSize = textSize;
            }
        }
    }

    // clickable buttons default to the hand cursor
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getPointerIcon() == null && isClickable() && isEnabled() ? PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_HAND) : super.onResolvePointerIcon(event, pointerIndex);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (touchDisabled) {
            return false;
        }

        // Once a gesture has been cancelled by moving out, its remaining events share the same
        // down time and are swallowed here.
        if (blocked && lastClickTime == event.getDownTime()) {
            setManuallyPressed(false);
            return true;
        }
        blocked = false;
        lastClickTime = event.getDownTime();

        final int x = (int) event.getX();
        final int y = (int) event.getY();

        int action = event.getAction();
        if (action == MotionEvent.ACTION_MOVE) {
            // Bounds are inclusive on both edges.
            if (x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight()) {
                touchInside = true;
            } else {
                touchInside = false;
                // Without long press, leaving the button cancels the whole gesture.
                if (!longPressEnabled) {
                    cancelTouch();
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    handleTouch(event);
                    blocked = true;
                    return true;
                }
            }
        } else if (action != MotionEvent.ACTION_CANCEL && (action != MotionEvent.ACTION_UP || touchInside)) {
            if (action == MotionEvent.ACTION_DOWN) {
                actionDone = false;

                // even-odd test of the touch point against the button's shape, if one is defined
                IntPairArray shape = this.touchShape;
                boolean inside;
                if (shape != null) {
                    float pointX = x;
                    float pointY = y;
                    int count = shape.count;
                    int crossings = 0;
                    // Shapes with fewer than three points never count as hit.
                    if (count >= 3) {
                        int previous = count - 1;
                        for (int current = 0; current < shape.count; current++) {
                            int[] ys = shape.yValues;
                            // The half-open test counts a vertex lying on the horizontal line only
                            // once.
                            if (ys[current] < pointY && ys[previous] >= pointY || ys[previous] < pointY && ys[current] >= pointY) {
                                int[] xs = shape.xValues;
                                // Edges lying wholly right of the point cannot cross to its left.
                                if (xs[current] <= pointX || xs[previous] <= pointX) {
                                    float startX = xs[current];
                                    // Toggles when the edge crosses the horizontal line left of
                                    // the point. For the square (0,0),(10,0),(10,10),(0,10) and
                                    // point (5,5), only the left edge, crossing at x 0, counts, so
                                    // the point is inside.
                                    crossings ^= (pointY - ys[current]) / (ys[previous] - ys[current]) * (xs[previous] - xs[current]) + startX < pointX ? 1 : 0;
                                }
                            }
                            previous = current;
                        }
                    }
                    inside = crossings != 0;
                } else {
                    inside = true;
                }
                touchInside = inside;
                if (!inside) {
                    pressPending = false;
                    setManuallyPressed(false);
                    touchHandled = true;
                    return false;
                }

                setPressed(true);

                // A delay of -1 shows the pressed state immediately.
                if (delayMs == -1) {
                    setManuallyPressed(true);
                }

                // With no action spec and a source code below -1, a button without an action does
                // nothing more on press.
                if (actionSpec == null && sourceCode < -1) {
                    if (hasAction()) {
                        heldDown = true;
                        heldDownDuringAnimation = false;
                        post(animator);
                    }
                } else if (hasAction()) {
                    heldDown = true;
                    heldDownDuringAnimation = false;
                    post(animator);
                } else if (delayMs > -1) {
                    delayedPressPending = true;
                    // The press is committed after 200 ms unless an UP or CANCEL removes the task
                    // first.
                    postDelayed(delayedPressTask, 200L);
                } else {
                    onPressRelease();
                }
            } else if (action == MotionEvent.ACTION_UP) {
                setPressed(false);
                setManuallyPressed(false);
            }
        } else {
            cancelTouch();
            action = MotionEvent.ACTION_CANCEL;
        }

        // Long press is detected by clickState firing 500 ms after DOWN. A label turns this
        // handling off.
        if (longPressEnabled && label == null) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchHandled = true;
                    removeCallbacks(clickState);
                    postDelayed(clickState, 500L);
                    pressCount = 0;
                    break;
                case MotionEvent.ACTION_UP:
                    removeCallbacks(clickState);
                    if (longPressed) {
                        longPressed = false;
                        if (longPressMode != 0) {
                            trackClick();
                        }
                    } else {
                        pressPending = false;
                        if (delayMs > -1) {
                            touchHandled = true;
                            if (delayedPressPending) {
                                removeCallbacks(delayedPressTask);
                                onPressRelease();
                                pressCount = 0;
                                handleTouch(event);
                                if (touchInside) {
                                    if (!actionDone) {
                                        // The click runs 10 ms later, after the release has been
                                        // handled.
                                        postDelayed(clickAction, 10L);
                                    }
                                    actionDone = false;
                                }
                            } else {
                                setManuallyPressed(false);
                                synchronized (this) {
                                    dispatchAction();
                                    trackClick();
                                }
                            }
                        } else {
                            touchHandled = false;
                            setManuallyPressed(false);
                            synchronized (this) {
                                dispatchAction();
                                trackClick();
                            }
                        }
                    }

                    // Only the path with delayMs at -1 or below clears touchHandled. It runs the
                    // target actions with flag 64 and returns without calling super.onTouchEvent.
                    if (touchHandled) {
                        break;
                    }
                    touchHandled = true;
                    pressPending = false;
                    setManuallyPressed(false);
                    pressCount = 0;
                    handleTouch(event);
                    if (touchInside) {
                        actionFlags = 64;
                        runActions(actionTarget, false);
                    }
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    longPressed = false;
                    removeCallbacks(clickState);
                    if (delayedPressTask != null) {
                        removeCallbacks(delayedPressTask);
                    }
                    pressPending = false;
                    setManuallyPressed(false);
                    touchHandled = true;
                    pressCount = 0;
                    break;
                default:
                    break;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            pressPending = false;
            if (x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight()) {
                handleRelease();
            }
        }

        // All other paths reach this point, so handleTouch sees every event not returned early.
        handleTouch(event);
        super.onTouchEvent(event);
        return true;
    }

    @Override
    public final void onEvent(NetworkEvent event) {
        // Without a main handler the event is dropped.
        Handler handler = JalrarenHelper.getHandler();
        if (handler == null) {
            return;
        }

        // zone events only concern this button when they target its zone or a set containing it
        if ((event.kind & 0xf0000000) == 0) {
            // Value 255 addresses every button. Otherwise the event must name this index or a zone
            // set containing it.
            if (index != event.value && event.value != 255) {
                if (index >= 0 && index < 96) {
                    ZoneManager.ZoneSet zoneSet = ZoneManager.getInstance().zoneSetAt(event.value);
                    if (zoneSet == null || !zoneSet.zones.contains(ZoneManager.getInstance().zones[index])) {
                        return;
                    }
                    // A set forwards the event when strictA meets bit 0x800, when strictB meets
                    // bit 1, or when strictC meets bit 0x20 or 2.
                    if ((!zoneSet.strictA || (event.kind & 0x800) != 2048) && (!zoneSet.strictB || (event.kind & 1) != 1)) {
                        if (!zoneSet.strictC) {
                            return;
                        }
                        int kind = event.kind;
                        if ((kind & 0x20) != 32 && (kind & 2) != 2) {
                            return;
                        }
                    }
                } else {
                    return;
                }
            }
        }

        // The binding update runs on the handler's thread, not on the caller's.
        handler.post(this.binding);
    }

    @Override
    public void setBackgroundColor(int col) {
        // Any state entry disables direct colour changes, so every call is ignored while one is
        // set.
        if (fillStyle == null && checkedEntry == null && disabledEntry == null) {
            NodeStyle style = attributes;
            if (style != null && style.dirty) {
                // Dirty styles reuse the colour drawable, mutated so the change stays on this
                // view.
                if (getBackground() instanceof CachedColorDrawable) {
                    ((CachedColorDrawable) getBackground().mutate()).setColor(col);
                } else {
                    setBackground(CachedColorDrawable.create(getResources(), col));
                }
            } else if (col == 0) {
                // Colour 0 removes the background.
                setBackground(null);
            } else {
                super.setBackgroundColor(col);
            }
        }
    }

    /**
     * When not released, suppressLayout is true during setPressed so onLayout skips restyling, and
     * it is always cleared afterwards.
     */
    public void setManuallyPressed(boolean b) {
        if (released) {
            super.setPressed(b);
        } else {
            // layout is skipped while the pressed state is applied
            suppressLayout = b;
            super.setPressed(b);
            if (b) {
                super.drawableStateChanged();
            }
            suppressLayout = false;
        }
    }

    @Override
    public void setPage(Page page) {
        this.page = page;
        // Syncing ties index to the page's selection each time a page is set.
        if (pageSyncEnabled) {
            this.index = page.selectedIndex;
        }
    }

    @Override
    public void setPreset(int zone) {
        // Only source codes already in a preset range (127, 13..18 or 60..67) are remapped. Once
        // -1 is set, later calls do nothing.
        if (sourceCode != 127 && (sourceCode < 13 || sourceCode > 18) && (sourceCode < 60 || sourceCode > 67)) {
            return;
        }
        if (zone == 0) {
            sourceCode = 127;
        } else if (zone >= 1 && zone <= 6) {
            sourceCode = zone + 13 - 1;
        } else if (zone >= 7 && zone <= 14) {
            sourceCode = zone + 60 - 7;
        } else {
            sourceCode = -1;
        }
    }
}

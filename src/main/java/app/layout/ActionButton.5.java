package app.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import applet.Applet;
import app.applet.HandlerHolder;
import images.ImageCache;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import style.Binding;
import app.device.NodeStyle;
import style.StyleRef;
import app.tasks.ButtonPressTask;
import app.tasks.ControlUpdateTask;
import app.widget.NodeView;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.UIElements.AXTextView;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaNode;

import java.util.Iterator;
import java.util.regex.Matcher;

@RemoteViews.RemoteView
@SuppressLint("ViewConstructor")
public final class ActionButton extends AXTextView implements LayoutItem.AppletItem, NetworkEvent.SessionListener {
    /**
     * State set applied to backgrounds while the button is toggled but not pressed.
     */
    public static final int[] UNPRESSED_ACTIVE_STATE_SET = {com.jalraren.mobileapp.R.attr.state_unpressed_active};
    public ActionBinding actionBinding;
    public NodeView nodeView;
    public int actionCode;
    public Typeface normalTypeface;
    public boolean usesDefaultZone;
    public Typeface pressedTypeface;
    public boolean showPressedBackground;
    public int normalTextFlags;
    public boolean overlayOnly;
    public int pressedTextFlags;
    public float normalTextSize;
    public float pressedTextSize;
    public String normalText;
    public String pressedText;
    public boolean toggled;
    public int normalTextColor;
    public int pressedTextColor;
    public boolean suppressNextSound;
    public int normalGravity;
    public boolean downActionSent;
    public int pressedGravity;
    public int borderWidth;
    public boolean pressActive;
    public int borderColor;
    public int cornerRadius;
    public StyleRef normalStyle;
    public NodeStyle nodeStyle;
    public StyleRef pressedStyle;
    public BlankView overlayView;
    public byte[] extraBytes;
    public YogaNode layoutNode;
    public YogaNode altNode;
    public boolean actionPending;
    public boolean normalUsesDisplayText;
    public boolean pressedUsesDisplayText;
    public String displayText;
    public int iconRes;
    public ButtonPressTask pressTask;
    public ImageCache.Entry iconImage;
    public ImageCache.Entry pressedIconImage;
    public ImageCache.Entry disabledIconImage;
    public ImageCache.Entry backgroundImage;
    public ImageCache.Entry pressedBackgroundImage;
    public boolean hasAction;
    public boolean animating;
    public String altPressAction;
    public String releaseAction;
    public String pressAction;
    public String dataKey;
    public Object tag;
    public String extraText;
    public String soundSpec;
    public Binding dataBinding;
    public ButtonParams buttonParams;
    public boolean pageSyncEnabled = false;
    public int groupId = -1;
    public int rowIndex = -1;
    public int columnIndex = -1;
    public int controlType = -1;
    /**
     * -1 means no zone is assigned; getSource then returns 0 for zone-based types.
     */
    public int zoneIndex = -1;
    public int displayMode = 0;
    public int pressMode = 0;
    public byte eventType = 0;
    public boolean soundEnabled = true;
    public YogaNode baseNode;
    public int iconGap;
    public int fallbackWidth;
    public int fallbackHeight;
    public final ControlUpdateTask updateTask;
    public final DeferredActionRunnable clickAction;

    /** Set while the overlay is laid out again, so state changes are ignored meanwhile. */
    public boolean relayoutInProgress;
    public boolean cancelOnRelease;
    public Page page;

    /** Plain view that ignores drawable state changes; its background is driven by the button. */
    public static final class BlankView extends View {
        public BlankView(Context context) {
            super(context);
        }

        /**
         * Left empty so the view's own pressed or enabled state never overwrites the background
         * state set by the button.
         */
        @Override
        @SuppressLint("MissingSuperCall")
        public final void drawableStateChanged() {
        }
    }

    /**
     * A primary press marks an action pending only if pressAction exists, runs it with eventType
     * 32 and records in downActionSent that the down action was sent; onPressRelease checks that
     * flag.
     */
    public final void onPressDown() {
        boolean z = this.pressAction != null;
        this.actionPending = z;
        resetState();
        // eventType is set just before each runActions call; keep each value paired with its call
        // when reordering steps.
        this.eventType = 32;
        runActions(this.pressAction, true);
        this.pressActive = true;
        setManuallyPressed(true);
        this.downActionSent = true;
        // Only the first applet on this page that supports controlType gets message 11; the loop
        // returns after that applet even when no handler is available.
        if (this.actionBinding != null && this.controlType >= 300) {
            Activity scanForActivity = LayoutUtils.getActivity(getContext());
            if (scanForActivity instanceof MainActivity) {
                Iterator<?> it = ((MainActivity) scanForActivity).applets.iterator();
                while (true) {
                    if (it.hasNext()) {
                        Applet next = (Applet) it.next();
                        if (next.isOnPage(this) && next.isSupportedType(this.controlType)) {
                            Handler handlerC = HandlerHolder.getInstance().getHandler();
                            if (handlerC != null) {
                                handlerC.obtainMessage(11, new HandlerHolder.HandlerMessage(next, this)).sendToTarget();
                            }
                            return;
                        }
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * A secondary press runs altPressAction with eventType 16 and clears downActionSent, so the
     * following release does not repeat pressAction.
     */
    public final void onSecondaryPressDown() {
        String action = this.altPressAction;
        this.actionPending = action != null;
        this.eventType = 16;
        runActions(action, true);
        this.pressActive = true;
        setManuallyPressed(true);
        this.downActionSent = false;
        if (this.actionBinding != null && this.controlType >= 300) {
            Activity scanForActivity = LayoutUtils.getActivity(getContext());
            if (scanForActivity instanceof MainActivity) {
                Iterator<?> it = ((MainActivity) scanForActivity).applets.iterator();
                while (true) {
                    if (it.hasNext()) {
                        Applet next = (Applet) it.next();
                        if (next.isOnPage(this) && next.isSupportedType(this.controlType)) {
                            Handler handlerC = HandlerHolder.getInstance().getHandler();
                            if (handlerC != null) {
                                handlerC.obtainMessage(11, new HandlerHolder.HandlerMessage(next, this)).sendToTarget();
                            }
                            return;
                        }
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Release always ends by running releaseAction with eventType 64; in pressMode 1, after a
     * primary press, it first runs pressAction again with eventType 0.
     */
    public final void onPressRelease() {
        this.actionPending = false;
        this.pressActive = false;
        setManuallyPressed(false);
        // Removing the callback and playing the sound share one lock on this button.
        synchronized (this) {
            unRegisterCallback();
            playPressSound();
        }
        if (this.downActionSent && this.pressMode == 1) {
            resetState();
            this.eventType = 0;
            runActions(this.pressAction, false);
        }
        this.eventType = 64;
        runActions(this.releaseAction, false);
    }

    /**
     * Sound priority is the button's soundSpec, then the page host's clickSound, then the default
     * click only when sounds are enabled globally; suppressNextSound swallows exactly one sound.
     */
    public final void playPressSound() {
        if (this.soundEnabled) {
            if (this.suppressNextSound) {
                this.suppressNextSound = false;
                return;
            }
            String str = this.soundSpec;
            String soundUrl = null;
            if (str != null) {
                Matcher matcher = JalrarenHelper.pattern.matcher(str);
                // The first group of the last match wins; with no match soundUrl stays null, is
                // still passed to playSound, and the later fallbacks are not tried.
                while (matcher.find()) {
                    soundUrl = matcher.group(1);
                }
                JalrarenHelper.SoundPlayer.playSound(soundUrl);
                return;
            }
            // Reached only when soundSpec is null; page and page.host must be set by then.
            String str2 = this.page.host.clickSound;
            if (str2 != null) {
                Matcher matcher2 = JalrarenHelper.pattern.matcher(str2);
                while (matcher2.find()) {
                    soundUrl = matcher2.group(1);
                }
                JalrarenHelper.SoundPlayer.playSound(soundUrl);
                return;
            }
            if (JalrarenHelper.soundsEnabled) {
                JalrarenHelper.SoundPlayer.playClickSound();
            }
        }
    }

    @Override
    public final void drawableStateChanged() {
        boolean z3;
        boolean z4;
        if (this.relayoutInProgress) {
            return;
        }
        super.drawableStateChanged();
        if (this.toggled) {
            if (this.showPressedBackground) {
                // 16842919 is android.R.attr.state_pressed; the unpressed-active state is applied
                // only when the background is not currently pressed, so an ongoing press keeps its
                // pressed look.
                int[] state = getBackground().getState();
                int length = state.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        z4 = false;
                        break;
                    } else {
                        if (state[i] == 16842919) {
                            z4 = true;
                            break;
                        }
                        i++;
                    }
                }
                // setState returns true only when the state actually changed, so invalidation and
                // updateStateDrawable run once per change.
                if (!z4 && getBackground().setState(UNPRESSED_ACTIVE_STATE_SET)) {
                    invalidateDrawable(getBackground());
                    updateStateDrawable(getWidth(), getHeight());
                }
            }
            YogaNode yogaNode = this.altNode;
            // The swap runs only if the two nodes differ and altNode is still hidden, so repeated
            // state changes while toggled do not lay out the overlay again.
            if (yogaNode != this.layoutNode && yogaNode != null && yogaNode.getDisplay() == YogaDisplay.NONE) {
                this.layoutNode.setDisplay(YogaDisplay.NONE);
                this.altNode.setDisplay(YogaDisplay.FLEX);
                layoutOverlay(this.altNode, false);
            }
            // Clears the normal text before the pressed text is applied below.
            if (this.normalTypeface != null) {
                setText((CharSequence) null);
            }
            // overlayOnly requires overlayView to be set; it is used here without a null check.
            if (this.overlayOnly) {
                if (this.overlayView.getBackground().setState(UNPRESSED_ACTIVE_STATE_SET)) {
                    invalidateDrawable(this.overlayView.getBackground());
                }
            } else {
                BlankView blankView = this.overlayView;
                if (blankView != null && blankView.getBackground().setState(UNPRESSED_ACTIVE_STATE_SET)) {
                    invalidateDrawable(this.overlayView.getBackground());
                }
                if (this.pressedTypeface != null) {
                    if (this.pressedUsesDisplayText) {
                        // Padding is added only when the host has a text size and only this state
                        // uses displayText.
                        if (this.page.host.textSize != -1 && !this.normalUsesDisplayText) {
                            setPadding(10, 5, 10, 5);
                        }
                        String str = this.displayText;
                        // setText runs only when the text differs, which avoids redundant text
                        // updates on each state change; a null displayText always goes through.
                        if (str == null || !str.contentEquals(getText())) {
                            setText(this.displayText);
                        }
                    } else {
                        String str2 = this.pressedText;
                        if (str2 == null || !str2.contentEquals(getText())) {
                            setText(this.pressedText);
                        }
                    }
                    setGravity(this.pressedGravity);
                    setTextColor(this.pressedTextColor);
                    setTypeface(this.pressedTypeface);
                    int paintFlags = getPaintFlags();
                    // Flag 4 adds an underline, flag 8 a strike-through.
                    if ((this.pressedTextFlags & 4) != 0) {
                        paintFlags |= 8;
                    }
                    if ((this.pressedTextFlags & 8) != 0) {
                        paintFlags |= 16;
                    }
                    setPaintFlags(paintFlags);
                }
            }
        } else {
            if (this.showPressedBackground && getBackground() != null) {
                int[] state2 = getBackground().getState();
                int length2 = state2.length;
                int i2 = 0;
                while (true) {
                    if (i2 >= length2) {
                        z3 = false;
                        break;
                    } else {
                        if (state2[i2] == 16842919) {
                            z3 = true;
                            break;
                        }
                        i2++;
                    }
                }
                // Only a background that is not pressed is refreshed, so a pressed state is left
                // as it is.
                if (!z3) {
                    updateStateDrawable(getWidth(), getHeight());
                }
            }
            YogaNode yogaNode3 = this.layoutNode;
            // Mirror of the toggled swap: layoutNode is shown again only while it is hidden.
            if (this.altNode != yogaNode3 && yogaNode3 != null && yogaNode3.getDisplay() == YogaDisplay.NONE) {
                this.layoutNode.setDisplay(YogaDisplay.FLEX);
                this.altNode.setDisplay(YogaDisplay.NONE);
                layoutOverlay(this.layoutNode, false);
            }
            if (this.overlayOnly) {
                if (this.overlayView.getBackground().setState(TextView.ENABLED_STATE_SET)) {
                    invalidateDrawable(this.overlayView.getBackground());
                }
            } else {
                if (this.pressedTypeface != null) {
                    setText((CharSequence) null);
                }
                BlankView blankView2 = this.overlayView;
                if (blankView2 != null && blankView2.getBackground().setState(TextView.ENABLED_STATE_SET)) {
                    invalidateDrawable(this.overlayView.getBackground());
                }
            }
            if (this.normalTypeface != null) {
                if (this.normalUsesDisplayText) {
                    if (this.page.host.textSize != -1 && !this.pressedUsesDisplayText) {
                        setPadding(10, 5, 10, 5);
                    }
                    String str3 = this.displayText;
                    if (str3 == null || !str3.contentEquals(getText())) {
                        setText(this.displayText);
                    }
                } else {
                    String str4 = this.normalText;
                    if (str4 == null || !str4.contentEquals(getText())) {
                        setText(this.normalText);
                    }
                }
                setGravity(this.normalGravity);
                setTextColor(this.normalTextColor);
                setTypeface(this.normalTypeface);
                int paintFlags2 = getPaintFlags();
                // Same mapping as in the pressed branch: 4 adds Paint flag 8 (underline), 8 adds
                // Paint flag 16 (strike-through).
                if ((this.normalTextFlags & 4) != 0) {
                    paintFlags2 |= 8;
                }
                if ((this.normalTextFlags & 8) != 0) {
                    paintFlags2 |= 16;
                }
                setPaintFlags(paintFlags2);
            }
        }
    }

    public final void layoutOverlay(YogaNode yogaNode, boolean z) {
        // Layout is computed first so the node's position and size below are current.
        this.page.calculateLayout();
        if (this.overlayView != null) {
            // Node values are in layout units and scaling turns them into pixels, e.g. a width of
            // 50 with scaleX 2.0 gives 100 px.
            int iRound = Math.round(yogaNode.getLayoutWidth() * this.page.host.scaleX);
            int iRound2 = Math.round(yogaNode.getLayoutHeight() * this.page.host.scaleY);
            this.overlayView.measure(iRound, iRound2);
            // The button's left and top are added, placing the overlay in the parent's
            // coordinates; x 10 with scaleX 2.0 in a button at left 200 puts the overlay at 220.
            int iRound3 = Math.round(yogaNode.getLayoutX() * this.page.host.scaleX) + getLeft();
            int iRound4 = Math.round(yogaNode.getLayoutY() * this.page.host.scaleY) + getTop();
            this.overlayView.layout(iRound3, iRound4, iRound + iRound3, iRound2 + iRound4);
        }
        // With z true only the overlay is moved and the button's own text layout is left
        // unchanged.
        if (!z) {
            this.relayoutInProgress = true;
            forceLayout();
            // 1073741824 is MeasureSpec.EXACTLY, so the text is measured again at the button's
            // current size without the button changing size; relayoutInProgress makes
            // drawableStateChanged return early for states raised during this pass.
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), 1073741824), View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), 1073741824));
            int left = getLeft();
            int top = getTop();
            onLayout(false, left, top, getMeasuredWidth() + left, getMeasuredHeight() + top);
            this.relayoutInProgress = false;
        }
    }

    /**
     * Only pressMode 1 reacts to touches; action 1 is up, 2 is move and 3 is cancel, and anything
     * else, such as down, is ignored.
     */
    public final void handleTouch(MotionEvent motionEvent) {
        if (this.pressMode == 1) {
            int action = motionEvent.getAction();
            if (action != 1) {
                if (action != 2) {
                    if (action != 3) {
                        return;
                    }
                    startRequest();
                    return;
                } else {
                    // Moving outside the view cancels the touch.
                    if (motionEvent.getX() < 0.0f || motionEvent.getX() > getWidth() || motionEvent.getY() < 0.0f || motionEvent.getY() > getHeight()) {
                        // A copy of the event is sent as ACTION_CANCEL through onTouchEvent and
                        // then recycled, leaving the original event unchanged.
                        MotionEvent motionEventObtain = MotionEvent.obtain(motionEvent);
                        motionEventObtain.setAction(3);
                        onTouchEvent(motionEventObtain);
                        motionEventObtain.recycle();
                        return;
                    }
                    return;
                }
            }
            // An up ends with startRequest only when the press is no longer active or
            // cancelOnRelease is set.
            if (this.pressActive && !this.cancelOnRelease) {
                return;
            }
            startRequest();
        }
    }

    @Override
    public final LayoutItem copyWith(Container container, LayoutItem.ItemParams params) {
        // Fields set here may be overridden by params below; buttonParams and nodeStyle are
        // cloned, while texts, images, styles and bindings are shared by reference.
        ActionButton copy = new ActionButton(getContext(), this.page);
        copy.actionCode = this.actionCode;
        copy.zoneIndex = this.zoneIndex;
        copy.usesDefaultZone = this.usesDefaultZone;
        copy.controlType = this.controlType;
        ButtonParams params2 = this.buttonParams;
        copy.buttonParams = params2 != null ? (ButtonParams) params2.clone() : null;
        if (params != null) {
            // Post-increment: the copy takes the current nextId and params moves on for the next
            // copy; setId below reuses this value as the view id.
            copy.actionCode = params.nextId++;
            int zone = params.zoneIndex;
            // A zone from params replaces the copied zone and turns off the default zone.
            if (zone != -1) {
                copy.zoneIndex = zone;
                copy.usesDefaultZone = false;
            }
            int source = params.source;
            if (source != -1) {
                copy.setSource(source);
            }
            if (params.linkTarget != null) {
                int type = this.controlType;
                // With a link target, types 3 and 4 become 211 and 212; other types keep their
                // value.
                if (type == 3) {
                    copy.controlType = 211;
                } else if (type == 4) {
                    copy.controlType = 212;
                }
            }
        }
        if (this.overlayView != null) {
            copy.overlayView = new BlankView(getContext());
            copy.overlayView.setClickable(false);
            Drawable background = this.overlayView.getBackground();
            if (background != null) {
                // newDrawable gives the copy its own Drawable instance, so setState calls made by
                // one button do not change the other button's background.
                copy.overlayView.setBackground(background.getConstantState().newDrawable());
            }
        }
        Drawable background2 = getBackground();
        if (background2 != null) {
            copy.setBackground(background2.getConstantState().newDrawable());
        }
        copy.setId(copy.actionCode);
        copy.hasAction = this.hasAction;
        copy.actionBinding = this.actionBinding;
        copy.iconGap = this.iconGap;
        copy.dataKey = this.dataKey;
        copy.tag = this.tag;
        copy.rowIndex = this.rowIndex;
        copy.columnIndex = this.columnIndex;
        copy.groupId = this.groupId;
        copy.normalTypeface = this.normalTypeface;
        copy.pressedTypeface = this.pressedTypeface;
        copy.normalTextSize = this.normalTextSize;
        copy.pressedTextSize = this.pressedTextSize;
        copy.normalTextFlags = this.normalTextFlags;
        copy.pressedTextFlags = this.pressedTextFlags;
        copy.normalGravity = this.normalGravity;
        copy.pressedGravity = this.pressedGravity;
        copy.normalText = this.normalText;
        copy.pressedText = this.pressedText;
        copy.normalTextColor = this.normalTextColor;
        copy.pressedTextColor = this.pressedTextColor;
        copy.extraBytes = this.extraBytes;
        copy.showPressedBackground = this.showPressedBackground;
        copy.overlayOnly = this.overlayOnly;
        copy.dataBinding = this.dataBinding;
        copy.pressAction = this.pressAction;
        copy.animating = this.animating;
        copy.altPressAction = this.altPressAction;
        copy.releaseAction = this.releaseAction;
        copy.page = this.page;
        copy.fallbackWidth = this.fallbackWidth;
        copy.fallbackHeight = this.fallbackHeight;
        copy.extraText = this.extraText;
        copy.displayMode = this.displayMode;
        copy.pageSyncEnabled = this.pageSyncEnabled;
        copy.normalUsesDisplayText = this.normalUsesDisplayText;
        copy.pressedUsesDisplayText = this.pressedUsesDisplayText;
        copy.displayText = this.displayText;
        copy.iconRes = this.iconRes;
        copy.pressedBackgroundImage = this.pressedBackgroundImage;
        copy.pressedIconImage = this.pressedIconImage;
        copy.disabledIconImage = this.disabledIconImage;
        copy.iconImage = this.iconImage;
        copy.backgroundImage = this.backgroundImage;
        copy.normalStyle = this.normalStyle;
        copy.pressedStyle = this.pressedStyle;
        copy.borderWidth = this.borderWidth;
        copy.borderColor = this.borderColor;
        copy.cornerRadius = this.cornerRadius;
        copy.baseNode.copyStyle(this.baseNode);
        copy.baseNode.setZOrder(this.baseNode.getZOrder());
        NodeStyle style = this.nodeStyle;
        if (style != null) {
            try {
                // If cloning fails, the copy keeps a null nodeStyle.
                copy.nodeStyle = (NodeStyle) style.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        if (this.nodeView != null) {
            copy.nodeView = new NodeView(getContext());
            copy.nodeView.getYogaNode().copyStyle(this.nodeView.getYogaNode());
            copyChildren(this.nodeView.getYogaNode(), copy.nodeView.getYogaNode());
            copy.nodeView.addChild(copy, copy.getNode());
            YogaNode nodeFindNodeByData = findNodeByData(this.nodeView.getYogaNode(), this.overlayView);
            // The copied children still carry the original overlayView as their data, so the
            // copy's tree is searched for that same view; the loop below then rebinds each of
            // those nodes to copy.overlayView.
            YogaNode nodeFindNodeByData2 = copy.findNodeByData(copy.nodeView.getYogaNode(), this.overlayView);
            YogaNode owner = nodeFindNodeByData.getOwner();
            YogaNode owner2 = nodeFindNodeByData2.getOwner();
            // Nodes are paired by index, so both owners must hold the same children in the same
            // order; layoutNode and altNode are remapped by their position.
            for (int childCount = owner.getChildCount() - 1; childCount >= 0; childCount--) {
                YogaNode childAt = owner.getChildAt(childCount);
                YogaNode childAt2 = owner2.getChildAt(childCount);
                if (this.layoutNode == childAt) {
                    copy.layoutNode = childAt2;
                } else if (this.altNode == childAt) {
                    copy.altNode = childAt2;
                }
                childAt2.setData(copy.overlayView);
                copy.nodeView.addChild(copy.overlayView, childAt);
            }
        } else {
            copyChildren(this.baseNode, copy.baseNode);
            YogaNode nodeFindNodeByData3 = findNodeByData(this.baseNode, this.overlayView);
            YogaNode nodeFindNodeByData4 = copy.findNodeByData(copy.baseNode, this.overlayView);
            if (nodeFindNodeByData3 != null && nodeFindNodeByData4 != null) {
                YogaNode owner3 = nodeFindNodeByData3.getOwner();
                YogaNode owner4 = nodeFindNodeByData4.getOwner();
                for (int childCount2 = owner3.getChildCount() - 1; childCount2 >= 0; childCount2--) {
                    YogaNode childAt3 = owner3.getChildAt(childCount2);
                    YogaNode childAt4 = owner4.getChildAt(childCount2);
                    if (this.layoutNode == childAt3) {
                        copy.layoutNode = childAt4;
                    } else if (this.altNode == childAt3) {
                        copy.altNode = childAt4;
                    }
                    childAt4.setData(copy.overlayView);
                }
            }
        }
        // The loop uses else-if, so when both fields point at one node only layoutNode is
        // remapped; this keeps the copy's two fields pointing at one node as well.
        if (this.layoutNode == this.altNode) {
            copy.altNode = copy.layoutNode;
        }
        return copy;
    }

    public final void refreshText() {
        // Only the current state's text is refreshed, and only if that state uses displayText.
        boolean z = this.toggled ? this.pressedUsesDisplayText : this.normalUsesDisplayText;
        if (z) {
            setText(this.displayText);
        }
    }

    @Override
    public int getSource() {
        // Each source number is reached from two control types, e.g. 6 and 109 both give 1; no
        // type gives 17, and unlisted types give 0.
        int i;
        switch (this.controlType) {
            case 6:
            case 109:
                i = 1;
                break;
            case 7:
            case 110:
                i = 2;
                break;
            case 8:
            case 111:
                i = 3;
                break;
            case 9:
            case 112:
                i = 4;
                break;
            case 10:
            case 113:
                i = 5;
                break;
            case 11:
            case 114:
                i = 6;
                break;
            case 12:
            case 115:
                i = 7;
                break;
            case 40:
            case 116:
                i = 8;
                break;
            case 41:
            case 117:
                i = 9;
                break;
            case 42:
            case 118:
                i = 10;
                break;
            case 43:
            case 119:
                i = 11;
                break;
            case 44:
            case 120:
                i = 12;
                break;
            case 45:
            case 121:
                i = 13;
                break;
            case 46:
            case 122:
                i = 14;
                break;
            case 47:
            case 123:
                i = 15;
                break;
            case 126:
            case 129:
                i = 16;
                break;
            case 50:
            case 124:
                i = 18;
                break;
            case 125:
            case 128:
                i = 19;
                break;
            case 213:
            case 219:
                i = 20;
                break;
            case 214:
            case 220:
                i = 21;
                break;
            case 215:
            case 221:
                i = 22;
                break;
            case 216:
            case 222:
                i = 23;
                break;
            case 217:
            case 223:
                i = 24;
                break;
            case 218:
            case 224:
                i = 25;
                break;
            case 131:
            case 163:
                i = 26;
                break;
            case 132:
            case 164:
                i = 27;
                break;
            case 133:
            case 165:
                i = 28;
                break;
            case 134:
            case 166:
                i = 29;
                break;
            case 135:
            case 167:
                i = 30;
                break;
            case 136:
            case 168:
                i = 31;
                break;
            case 137:
            case 169:
                i = 32;
                break;
            case 138:
            case 170:
                i = 33;
                break;
            case 139:
            case 171:
                i = 34;
                break;
            case 140:
            case 172:
                i = 35;
                break;
            case 141:
            case 173:
                i = 36;
                break;
            case 142:
            case 174:
                i = 37;
                break;
            case 143:
            case 175:
                i = 38;
                break;
            case 144:
            case 176:
                i = 39;
                break;
            case 145:
            case 177:
                i = 40;
                break;
            case 146:
            case 178:
                i = 41;
                break;
            case 147:
            case 179:
                i = 42;
                break;
            case 148:
            case 180:
                i = 43;
                break;
            case 149:
            case 181:
                i = 44;
                break;
            case 150:
            case 182:
                i = 45;
                break;
            case 151:
            case 183:
                i = 46;
                break;
            case 152:
            case 184:
                i = 47;
                break;
            case 153:
            case 185:
                i = 48;
                break;
            case 154:
            case 186:
                i = 49;
                break;
            case 155:
            case 187:
                i = 50;
                break;
            case 156:
            case 188:
                i = 51;
                break;
            case 157:
            case 189:
                i = 52;
                break;
            case 158:
            case 190:
                i = 53;
                break;
            case 159:
            case 191:
                i = 54;
                break;
            case 160:
            case 192:
                i = 55;
                break;
            case 161:
            case 193:
                i = 56;
                break;
            case 162:
            case 194:
                i = 57;
                break;
            case 38:
            case 39:
            case 48:
            case 197:
            case 282:
            case 294:
            case 296:
                // These types take their source from the assigned zone.
                int zone = this.zoneIndex;
                // A zoneIndex outside 0..95, including the unset value -1, gives 0 instead of
                // indexing zones.
                if (zone >= 0 && zone < 96) {
                    return ZoneManager.getInstance().zones[this.zoneIndex].getSourceInfo().source;
                }
                i = 0;
                break;
            default:
                i = 0;
                break;
        }
        return i;
    }
}

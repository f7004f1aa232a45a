package app.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RemoteViews;
import com.jalraren.mobile.UIElements.AXTextView;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaOverflow;

import app.action.LayoutInfo;
import app.action.TouchHoldRunnable;
import app.device.FontStyle;
import app.device.IntPairArray;
import app.device.NodeStyle;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import app.widget.NodeView;
import app.tasks.ButtonPressTask;
import app.tasks.ControlUpdateTask;
import app.tasks.ViewStateTask;

/**
 * The only constructor also takes a Page, so this view cannot be inflated from XML and lint's
 * ViewConstructor check is suppressed.
 */
@RemoteViews.RemoteView
@SuppressLint("ViewConstructor")
public final class ActionButton extends AXTextView implements LayoutItem.AppletHost, NetworkEvent.SessionListener {

    public static final class BlankView extends View {
        public BlankView(Context context) {
            super(context);
        }

        // Ignores drawable state changes on purpose.
        @Override
        @SuppressLint("MissingSuperCall")
        public final void drawableStateChanged() {}
    }
    /**
     * A one-attribute drawable state set, in the int[] form that state lists match against.
     */
    public static final int[] STATE_UNPRESSED_ACTIVE = {com.jalraren.mobileapp.R.attr.state_unpressed_active};
    public TextStyle textStyle;
    public NodeView overlayView;
    public int orientation;
    public Typeface normalTypeface;
    public boolean checked;
    public Typeface boldTypeface;
    public boolean hovered;
    public int ellipsizeMode;
    public boolean showPressedBackground;
    public int maxLines;
    public float letterSpacing;
    public float boldTextSize;
    public boolean dragging;
    public String normalText;
    public NetworkEvent.ChangeListener activeBinding;
    public String boldText;
    public boolean confirmRequired;
    public int actionCode;
    public int gravityMode;
    public boolean canSend;
    public int altGravity;
    public boolean animating;
    public int iconRes;
    public boolean autoSize;
    public int iconGap;
    public boolean altVisible;
    public int normalTextColor;
    public int altTextColor;
    public FontStyle altStyleHolder;
    public IntPairArray dataBinding;
    public FontStyle backgroundSpec;
    public ActionButton.BlankView blankView;
    public byte[] extraBytes;
    public YogaNode node;
    public ZoneManager.Zone zone;
    public YogaNode layoutNode;
    public boolean pageSyncEnabled;
    public ActionBinding actionBinding;
    public boolean released;
    public boolean toggled;
    public String action;
    public int borderWidth;
    public ButtonPressTask clickState;
    public LayoutInfo.CacheEntry fillStyle;
    public LayoutInfo.CacheEntry backgroundDrawable;
    public LayoutInfo.CacheEntry disabledDrawable;
    public LayoutInfo.CacheEntry checkedDrawable;
    public LayoutInfo.CacheEntry pressAnimation;
    public ViewStateTask viewState;
    public boolean delayedPressPending;
    public boolean loading;
    public String label;
    public String actionArgument;
    public TouchHoldRunnable animator;
    public String actionSpec;
    public String actionTarget;
    public Object tag;
    public String dataKey;
    public String displayText;
    public NodeStyle attributes;
    public ActionButton.ButtonParams buttonParams;
    /**
     * The initializers from here to drawBackground run after the superclass constructor, in
     * declaration order; the index and size fields start at -1 rather than 0.
     */
    public boolean active = false;
    public int index = -1;
    public int lastWidth = -1;
    public int delayMs = -1;
    public int bottomPosition = -1;
    public int sourceCode = -1;
    public int animationDuration = 0;
    public int pressCount = 0;
    public byte actionFlags = 0;
    public boolean drawBackground = true;
    public YogaNode baseNode;
    public int minWidth;
    public int requestedId;
    public int hoverIndex;
    public int focusedIndex;
    public final ControlUpdateTask binding;
    public final DeferredActionRunnable clickAction;
    public boolean cancelled;
    public boolean autoFit;
    public boolean showText;
    public boolean heldDown;
    public int actionDone;
    public boolean attached;
    public boolean requestedState;
    public boolean blocked;
    public boolean actionPending;
    public int pressState;
    public boolean blockViewCreation;
    public long lastClickTime;
    public boolean measured;
    public Page page;

    public ActionButton(Context context, Page page) {
        // No AttributeSet is passed, so no XML attributes or style apply and all setup happens in
        // code.
        super(context, null);
        YogaNode rootNode = baseNode = new YogaNode();
        // These assignments and the field initializers run only after super(context, null)
        // returns, so any overridden method the superclass constructor calls sees 0, false or null
        // here.
        minWidth = -1;
        requestedId = -1;
        hoverIndex = -1;
        focusedIndex = -1;
        binding = new ControlUpdateTask(this, 3);
        clickAction = new DeferredActionRunnable(this, 1);
        cancelled = false;
        autoFit = true;
        showText = true;
        heldDown = false;
        actionDone = 0;
        attached = false;
        requestedState = false;
        blocked = false;
        actionPending = false;
        pressState = 0;
        blockViewCreation = false;
        lastClickTime = 0L;
        measured = false;
        this.page = page;
        // Links the Yoga node back to this view, so code holding only the node can reach the
        // button.
        rootNode.setData(this);
        // Content outside the node's layout bounds is clipped.
        baseNode.setOverflow(YogaOverflow.HIDDEN);
        // Taps make no system click sound.
        setSoundEffectsEnabled(false);
        // Label text keeps the case it is given.
        setAllCaps(false);
        // Children are centred on both axes.
        baseNode.setJustifyContent(YogaJustify.CENTER);
        baseNode.setAlignItems(YogaAlign.CENTER);
    }
}

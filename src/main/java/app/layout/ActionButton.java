/*
 * Implements an Android text-view button on a Yoga-laid-out control page that both shows and
 * changes the shared zone state held by ZoneManager. onAttach reads that state to set toggled,
 * displayText and the event mask bottomPosition for the button's sourceCode, and onEvent and
 * onStatus then decide which NetworkEvents repost the binding task that refreshes the view.
 * Touches enter onTouchEvent, which hit-tests an optional polygon and routes into press, release,
 * long-press and delayed-press paths. Those paths run command strings through runActions and the
 * per-code dispatchAction, which edits ZoneManager state, notifies listeners and sends a text
 * packet over the AppRuntime connection. drawableStateChanged and onLayout switch text, style and
 * the layoutNode/altNode overlay between the normal and toggled looks, ButtonParams ties a
 * four-byte command descriptor to a zone's command state, and copyWith clones the whole button
 * including its node tree.
 */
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
import obmelio.command.CommandSource;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewParent;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.RetryRunnable;
import com.jalraren.mobileapp.R;
import app.applet.AppletBase;
import app.core.CommandUtils;
import app.device.IpCommandThread;
import app.device.IrCommandThread;
import app.device.MacroRunner;
import app.device.RouterCommand;
import app.device2.Device;
import app.tasks.ControlViewTask;
import app.tasks.ViewStateTask2;
import java.util.ArrayList;
import java.util.regex.Matcher;
import app.logging.AppRuntime;
import androidx.appcompat.app.AlertDialog;
import com.jalraren.mobile.Preferences;
import app.applet.HandlerHolder;
import app.device2.AddressUtil;
import app.logging.ByteSearch;
import java.net.InetAddress;
import android.view.MotionEvent;
import android.widget.TextView;
import com.facebook.yoga.YogaDisplay;
import java.util.Iterator;
import android.annotation.TargetApi;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.view.PointerIcon;
import com.facebook.yoga.YogaEdge;
import app.device.TextViewHelper;
import app.layout2.CachedColorDrawable;
import app.action.AppState;
import obmelio.command.ArbitraryCommandState;
import obmelio.command.CommandSource;
import app.logging.CommandHolder;

/**
 * The public fields are written directly by other classes and copied one by one in copyWith; a
 * field added here reaches copies only if copyWith copies it too.
 */
@RemoteViews.RemoteView
@SuppressLint("ViewConstructor")
public final class ActionButton extends AXTextView implements LayoutItem.AppletHost, NetworkEvent.SessionListener {

    /**
     * Overlay view used as clickListener. ActionButton sets its background state itself, either to
     * STATE_UNPRESSED_ACTIVE or to the enabled set, and the empty drawableStateChanged keeps this
     * view's own state changes from overwriting that background state.
     */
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
     * State set given to backgrounds while toggled and not pressed. updateStateDrawable compares a
     * background's state with this array by reference, so this same array instance must be the one
     * passed to setState.
     */
    public static final int[] STATE_UNPRESSED_ACTIVE = {com.jalraren.mobileapp.R.attr.state_unpressed_active};
    /**
     * Applet attached to this button. When set, the default branch of onAttach leaves toggled
     * alone and the final binding call is skipped, and codes from 300 up are forwarded to applets
     * on press and dispatch.
     */
    public TextStyle actionListener;
    /**
     * Optional NodeView that hosts this button and its overlay nodes; attachTo adds it to the
     * container in place of the button, and copyWith rebuilds it for the copy.
     */
    public NodeView overlayView;
    /**
     * Press mode set by runActions command type 8 and by startRequest: 1 after a user press of a
     * button whose hasAction field is set, 2 on the following non-user call and for requests, else
     * 0. handleTouch acts only in mode 1, onPressRelease and onPressCancel rerun actionSpec only
     * in mode 1, and onAttach resets it to 0.
     */
    public int orientation;
    /**
     * drawableStateChanged applies the untoggled text, gravity, colour and style bits only while
     * this is set; onLayout also applies them when loading is set.
     */
    public Typeface normalTypeface;
    public boolean checked;
    /**
     * Toggled counterpart of normalTypeface, used together with altGravity, altTextColor and
     * boldPaintFlags.
     */
    public Typeface boldTypeface;
    public boolean hovered;
    /**
     * Ellipsize choice applied in onLayout: 0 picks MIDDLE for live text and END otherwise, 1 to 3
     * pick START, MIDDLE and END, 4 uses a marquee, and other values leave the setting unchanged.
     */
    public int ellipsizeMode;
    /**
     * When set, drawableStateChanged puts the toggled state on the background and recomputes the
     * hit shape, unless the background state already contains the one attribute value it scans
     * for.
     */
    public boolean showPressedBackground;
    /**
     * Holds style bits for the untoggled text: bit 4 adds an underline and bit 8 a strike-through
     * in drawableStateChanged and onLayout.
     */
    public int maxLines;
    /**
     * Text scale for the untoggled look, passed to applyScaledTextSize in onLayout when positive;
     * zero or less makes onLayout use setAutoSizeBounds instead.
     */
    public float letterSpacing;
    /**
     * Text scale for the toggled look, used the same way as letterSpacing.
     */
    public float boldTextSize;
    public boolean dragging;
    /**
     * Fixed text of the untoggled look, shown when loading is false.
     */
    public String normalText;
    /**
     * Listener told of this button's toggled state. onAttach picks the ZoneManager by default, or
     * a container or applet for some codes, and clears it in other branches; onRecycle sends it a
     * final false and clears it.
     */
    public NetworkEvent.ChangeListener activeBinding;
    public String boldText;
    /**
     * Set by a primary press and cleared by a secondary one; onPressRelease and onPressCancel
     * rerun actionSpec only while it is set and orientation is 1.
     */
    public boolean confirmRequired;
    /**
     * View id and LayoutItem id; copyWith gives the copy a fresh value from CloneParams.nextId
     * when params are passed.
     */
    public int actionCode;
    public int gravityMode;
    /**
     * Reset to true at the start of dispatchAction and set false by the volume step codes when the
     * zone already sits at its limit.
     */
    public boolean canSend;
    /**
     * Gravity of the toggled look; the untoggled gravity is kept in borderWidth.
     */
    public int altGravity;
    public boolean animating;
    /**
     * Used by selectAt with followZone as the 1-based rank among zones that share the active
     * zone's bound input; for example 2 picks the second such zone.
     */
    public int iconRes;
    /**
     * When set, the toggled branch of drawableStateChanged switches only clickListener's
     * background and applies no text styling; clickListener is then used without a null check.
     */
    public boolean autoSize;
    /**
     * Parsed by setupVariable from the third pattern group of action; it selects the device whose
     * pinger receives the subscription and the attribute requests sent by dispatchAction.
     */
    public int iconGap;
    /**
     * While toggled, shows the live displayText on one line instead of boldText.
     */
    public boolean altVisible;
    public int normalTextColor;
    public int altTextColor;
    /**
     * Font style of the toggled look; reset restores its stored text size, and onLayout lowers
     * that stored size to the smallest positive size seen.
     */
    public FontStyle altStyleHolder;
    /**
     * Hit polygon in view pixels, scaled from a drawable's point data by updateStateDrawable;
     * onTouchEvent treats a down outside it as a miss, and null accepts the whole view.
     */
    public IntPairArray dataBinding;
    /**
     * Font style of the untoggled look, handled like altStyleHolder.
     */
    public FontStyle backgroundSpec;
    public ActionButton.BlankView blankView;
    /**
     * Identifier bytes parsed by setupVariable and used as the subscription key at the device
     * pinger; getData returns them, and once they are set later setupVariable calls skip parsing.
     */
    public byte[] extraBytes;
    public YogaNode node;
    public ZoneManager.Zone zone;
    /**
     * Overlay node shown in the untoggled look, while altNode is shown when toggled; when both are
     * the same node no swap happens.
     */
    public YogaNode layoutNode;
    /**
     * When set, the zone index follows page.selectedIndex through setPage and selectAt; setZone
     * clears it.
     */
    public boolean pageSyncEnabled;
    /**
     * Set by onRecycle and cleared by onAttach; while set, setManuallyPressed changes the pressed
     * state without suppressing layout.
     */
    public boolean released;
    /**
     * Checked look of the button, derived from zone state in onAttach and flipped or set by
     * dispatchAction; drawableStateChanged, onLayout, reset and onDetach all render or record from
     * it.
     */
    public boolean toggled;
    /**
     * Variable spec handed to setupVariable on attach and again when the button is enabled.
     */
    public String action;
    /**
     * Gravity of the untoggled look, applied by drawableStateChanged and onLayout.
     */
    public int borderWidth;
    /**
     * Long-press task posted 500 ms after touch-down; created once in onAttach when the hasAction
     * field is set and dropped in onRecycle.
     */
    public ButtonPressTask clickState;
    /**
     * Drawable whose point data gives the hit polygon when the background is not in the toggled
     * state.
     */
    public LayoutInfo.CacheEntry fillStyle;
    public LayoutInfo.CacheEntry backgroundDrawable;
    public LayoutInfo.CacheEntry disabledDrawable;
    /**
     * Drawable whose point data gives the hit polygon while the background holds
     * STATE_UNPRESSED_ACTIVE.
     */
    public LayoutInfo.CacheEntry checkedDrawable;
    public LayoutInfo.CacheEntry pressAnimation;
    /**
     * Set on touch-down for delayed-press buttons until attachment fires or the release consumes
     * it; handleRelease and onPressCancel branch on it.
     */
    public boolean delayedPressPending;
    /**
     * Untoggled counterpart of altVisible: shows displayText on one line instead of normalText.
     */
    public boolean loading;
    public String label;
    /**
     * Sound spec: playPressSound plays the last pattern group found in it, ahead of the page
     * host's click sound.
     */
    public String actionArgument;
    /**
     * Hold task posted on touch-down when hasAction() is true; created in onAttach and removed on
     * release, cancel and recycle.
     */
    public TouchHoldRunnable animator;
    /**
     * Command string run with actionFlags 32 on a primary press, and again with 0 on release in
     * orientation 1.
     */
    public String actionSpec;
    /**
     * Command string run with actionFlags 64 at the end of the release paths.
     */
    public String actionTarget;
    public Object tag;
    public String dataKey;
    /**
     * Live text derived from zone, preset, source or attribute state in onAttach; shown instead of
     * the fixed text when loading or altVisible selects it.
     */
    public String displayText;
    /**
     * Per-item style; bit 0x40 of visibilityFlags ties the visibility of related items to toggled,
     * and copyWith clones it.
     */
    public NodeStyle attributes;
    /**
     * Command descriptor used by code 297; onAttach and selectAt register it with the zone's
     * command state, and onRecycle unregisters it.
     */
    public ActionButton.ButtonParams buttonParams;
    public boolean active = false;
    /**
     * Zone index; -1 means unset, and a value outside 0..MAX_ZONES-1 makes the valid and validZone
     * checks fail, so those branches skip their zone work.
     */
    public int index = -1;
    /**
     * When greater than -1, runActions command type 3 uses it as the target view id instead of the
     * parsed id or an enclosing YogaAnimatedView's id.
     */
    public int lastWidth = -1;
    /**
     * -1 turns the delayed press off. Otherwise touch-down defers the pressed look and posts
     * attachment after 200 ms, and release takes the delayed-press branches.
     */
    public int delayMs = -1;
    /**
     * Mask of NetworkEvent kinds this button accepts in onStatus; -1 accepts every kind. onAttach
     * sets it per sourceCode, and some branches leave it unchanged.
     */
    public int bottomPosition = -1;
    /**
     * Behavior selector read by onAttach, dispatchAction, getSource, setSource and setPreset; -1
     * means none, and codes from 300 up are forwarded to applets.
     */
    public int sourceCode = -1;
    /**
     * Hold length checked by handleRelease: 500 or more ends the hold with onPressDown, less with
     * onPressRelease.
     */
    public int animationDuration = 0;
    public int pressCount = 0;
    /**
     * Phase flags for the next runActions call, set just before it: 32 press, 16 secondary press,
     * 64 release, 0 repeat. They are OR'd into router commands when the protocol version is above
     * 2.3 and reset to 0 when runActions ends.
     */
    public byte actionFlags = 0;
    public boolean drawBackground = true;
    /**
     * Root Yoga node of the button; its data is the button itself, cloneTree leaves it out, and
     * setVisibility switches its display.
     */
    public YogaNode baseNode;
    public int minWidth;
    public int requestedId;
    public int hoverIndex;
    public int focusedIndex;
    /**
     * Refresh task posted to the main handler by onEvent; onRecycle removes pending posts of it.
     */
    public final ControlUpdateTask binding;
    /**
     * Deferred action task in mode 1, posted 10 ms after a release whose action is not yet marked
     * done, and removed on recycle.
     */
    public final DeferredActionRunnable clickAction;
    public boolean cancelled;
    public boolean autoFit;
    public boolean showText;
    public boolean heldDown;
    public boolean actionDone;
    public boolean attached;
    public boolean requestedState;
    /**
     * Set after a gesture is cancelled by moving out; together with lastClickTime it makes
     * onTouchEvent swallow the rest of that gesture.
     */
    public boolean blocked;
    /**
     * Set on press when a press action exists; onPressCancel then runs the release actions once
     * and clears it.
     */
    public boolean actionPending;
    public int pressState;
    public boolean blockViewCreation;
    /**
     * Down time of the current gesture, so later events of a blocked gesture can be recognized.
     */
    public long lastClickTime;
    /**
     * While false, onRecycle calls restoreState to refresh the background.
     */
    public boolean measured;
    public Page2 page;
    /**
     * Press flag kept apart from View.isClickable: set by the press handlers, cleared by release
     * and cancel, and read by handleTouch.
     */
    public boolean clickable;
    /**
     * Width passed to setAutoSizeBounds in onLayout when no text scale is set; fallbackHeight is
     * the matching height.
     */
    public int fallbackWidth;
    /**
     * Attribute whose type and value feed the default branch of onAttach.
     */
    public ZoneManager.Attribute variable;
    /**
     * Delayed-press task created in onAttach when delayMs is above -1 and posted 200 ms after
     * touch-down.
     */
    public ViewStateTask2 attachment;
    /**
     * Separate from the hasAction() method: this field makes onAttach create clickState, enables
     * orientation 1 in runActions and selects the action-running branch of onPressCancel, while
     * hasAction() tests altPressAction.
     */
    public boolean hasAction;
    public boolean selectable;
    /**
     * Overlay node shown while toggled; see layoutNode.
     */
    public YogaNode altNode;
    public YogaNode contentNode;
    public int extraSpacing;
    public boolean enabled = false;
    /**
     * Latest attribute reported through onReport and cleared by onEnabled; the attribute codes
     * send requests only when it has the expected type and is not flagged.
     */
    public ZoneManager.Attribute pendingRequest;
    /**
     * Spec parsed by startRequest: group 1 is the command, group 2 the device index and group 3 an
     * optional value.
     */
    public String requestSpec;
    /**
     * Overlay view drawn over the button; its background carries the toggled or enabled state, and
     * layoutOverlay sizes it to the visible overlay node.
     */
    public BlankView clickListener;
    /**
     * When set and page sync is off, selectAt moves the button to the iconRes-th zone sharing the
     * active zone's input; copyWith clears it when params fix a zone.
     */
    public boolean followZone;
    /**
     * Style bits for the toggled text, with the same meaning as maxLines for the untoggled text.
     */
    public int boldPaintFlags;
    /**
     * Swallows the next press sound once, then resets itself.
     */
    public boolean suppressNextSound;
    public int borderColor;
    public int cornerRadius;
    public String altPressAction;
    public String extraText;
    public int groupId = -1;
    public int rowIndex = -1;
    public int columnIndex = -1;
    public int displayMode = 0;
    /**
     * Master switch for playPressSound; when false no sound plays.
     */
    public boolean soundEnabled = true;
    public int fallbackHeight;
    /** Set while the overlay is laid out again, so state changes are ignored meanwhile. */
    public boolean relayoutInProgress;
    /**
     * When set, an up event in handleTouch starts the request even while clickable is still set.
     */
    public boolean cancelOnRelease;
    public boolean pressPending;
    public Container parentLayout;
    /**
     * When true and no altPressAction exists, onTouchEvent runs the clickState long-press path;
     * when false, moving out of the view cancels the gesture.
     */
    public boolean longPressEnabled = true;
    /**
     * Makes onTouchEvent ignore every event and return false.
     */
    public boolean touchDisabled;
    /**
     * Non-zero makes the up that ends a long press play the press sound.
     */
    public int longPressMode = 0;
    public int allowedFlags;
    /**
     * Set by setManuallyPressed during a pressed redraw so onLayout skips its text and overlay
     * work.
     */
    public boolean suppressLayout;
    /**
     * Marks the up event as handled; when it is still false at the end of the up branch,
     * onTouchEvent also runs actionTarget and returns early.
     */
    public boolean touchHandled;
    /**
     * Whether the current touch is inside the view or its hit polygon; the release actions and
     * clickAction posts depend on it.
     */
    public boolean touchInside;
    /**
     * Checked and cleared on an up in the long-press path; while set, that up skips the dispatch.
     */
    public boolean longPressed;
    public boolean pressedFlag;
    public boolean heldDownDuringAnimation;
    /**
     * Stops reset and onLayout from changing text size, max lines and ellipsize.
     */
    public boolean sizeLocked;
    public boolean latchAction;
    public int deviceIndex;
    public boolean held;
    public int packetFlags;

    /**
     * Creates the root Yoga node and the two tasks every button needs; the other tasks are created
     * lazily in onAttach.
     */
    public ActionButton(Context context, Page2 page) {
        super(context, null);
        // The root node carries the button as data so tree searches and copies can map nodes back
        // to views.
        YogaNode rootNode = baseNode = new YogaNode();
        minWidth = -1;
        requestedId = -1;
        hoverIndex = -1;
        focusedIndex = -1;
        // binding and clickAction are final, so they survive recycling; onRecycle only removes
        // their pending posts.
        binding = new ControlUpdateTask(this, 3);
        clickAction = new DeferredActionRunnable(this, 1);
        cancelled = false;
        autoFit = true;
        showText = true;
        heldDown = false;
        actionDone = false;
        attached = false;
        requestedState = false;
        blocked = false;
        actionPending = false;
        pressState = 0;
        blockViewCreation = false;
        lastClickTime = 0L;
        measured = false;
        this.page = page;
        rootNode.setData(this);
        baseNode.setOverflow(YogaOverflow.HIDDEN);
        // Platform sound effects are off because playPressSound chooses the click sound itself.
        setSoundEffectsEnabled(false);
        setAllCaps(false);
        // Children of the root node are centered both ways and clipped to it by the hidden
        // overflow above.
        baseNode.setJustifyContent(YogaJustify.CENTER);
        baseNode.setAlignItems(YogaAlign.CENTER);
    }



    /**
     * Four-byte command descriptor; while owner is set it sits in that command source's
     * pendingCommands list.
     */
    public static final class ButtonParams implements Cloneable {
        public byte command;
        public byte instruction;
        public byte parameter;
        public byte purpose;
        public CommandSource owner;
        public boolean attached;

        /**
         * Unpacks from the most significant byte down: parameter, instruction, command, purpose.
         * For example 0x04030201 gives parameter 4, instruction 3, command 2 and purpose 1; a zero
         * purpose or command byte returns null instead.
         */
        public static ButtonParams fromPacked(int i) {
            ButtonParams buttonParams = new ButtonParams();
            buttonParams.parameter = (byte) ((i >> 24) & 255);
            buttonParams.instruction = (byte) ((i >> 16) & 255);
            buttonParams.command = (byte) ((i >> 8) & 255);
            buttonParams.purpose = (byte) (i & 255);
            if (buttonParams.purpose == 0 || buttonParams.command == 0) {
                return null;
            }
            return buttonParams;
        }

        @Override
        public final String toString() {
            StringBuilder builder = new StringBuilder("ButtonClassParameters: purpose: ");
            builder.append(this.purpose);
            builder.append(" command: ");
            builder.append(this.command);
            builder.append(" instruction: ");
            builder.append(this.instruction);
            builder.append(" parameter: ");
            builder.append(this.parameter);
            return builder.toString();
        }

        /**
         * Removes this descriptor from the owner's pending list under the owner's lock, then
         * forgets the owner; without an owner nothing happens. The owner must be an
         * ArbitraryCommandState, or the cast throws.
         */
        public final void detach() {
            if (this.owner != null) {
                ArbitraryCommandState source = (ArbitraryCommandState) this.owner;
                synchronized (source) {
                    source.pendingCommands.remove(this);
                    this.attached = false;
                }
                this.owner = null;
            }
        }

        /**
         * Moves registration to commandSource. Nothing happens when it is already the owner;
         * otherwise the old registration is removed first, and null leaves the descriptor
         * unregistered.
         */
        public final void bindSource(CommandSource commandSource) {
            if (this.owner != commandSource) {
                detach();
                if (commandSource != null) {
                    ArbitraryCommandState source = (ArbitraryCommandState) commandSource;
                    synchronized (source) {
                        source.pendingCommands.add(this);
                    }
                }
                this.owner = commandSource;
            }
        }

        /**
         * Shallow copy that also copies owner without adding the copy to the owner's list.
         * copyWith clears owner on the copy, because bindSource does nothing when the owner is
         * unchanged and the copy would otherwise never be registered.
         */
        @Override
        public final Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

	/**
	 * Runs on attach: resets gesture flags, derives toggled, displayText and bottomPosition from
	 * shared state for the current sourceCode, reports to the chosen binding, and creates the
	 * touch tasks the configuration needs.
	 */
	@Override
	public final void onAttach()
	{
		// Clears the flags left by onRecycle and by a blocked gesture so touches work again.
		released = false;
		cancelled = false;
		blocked = false;
		// Buttons with an applet on a page post a DeferredActionRunnable in mode 0; clickAction
		// uses mode 1.
		if (actionListener != null && page != null)
			post(new DeferredActionRunnable(this, 0));

		if (page != null)
		{
			released = false;
			final ZoneManager manager = ZoneManager.getInstance();
			// Subscribes to the variable's device so attribute reports reach this button through
			// onReport.
			if (action != null) setupVariable(action);
			// The ZoneManager is the default binding; container cases replace it, and the applet
			// and default branches clear it.
			activeBinding = manager;
			// The zone-based cases check this, so an unset index skips their state reads but still
			// sets bottomPosition.
			final boolean valid = index >= 0 && index < ZoneManager.MAX_ZONES;
			switch (sourceCode)
			{
				// Power and mute buttons mirror the zone flags; masks 1 and 33 cover kinds 1 and
				// 32, the kinds dispatchAction posts for codes 1 and 2.
				case 1: toggled = valid && manager.zones[index].powered; bottomPosition = 1; break;
				case 2: toggled = valid && manager.zones[index].muted; bottomPosition = 33; break;
				// Source buttons: code 5 + n reads source n, so code 7 reads source 2, shows that
				// source's name and is toggled when the zone plays it. Mask 34816 is 0x8800 and so
				// includes 0x800, the source-change kind 2048.
				case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12: { final int srcNum = sourceCode - 5; if (valid) { displayText = manager.sources[srcNum].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], srcNum); } bottomPosition = 34816; break; }
				// Preset buttons 13..18 read presets 1..6 and need no valid zone; preset 0 belongs
				// to code 127 and presets 7..14 to codes 60..67.
				case 13: case 14: case 15: case 16: case 17: case 18: { final int presetNum = sourceCode - 13 + 1; final ZoneManager.Preset[] presets = manager.presets; toggled = presets[presetNum].selected; displayText = presets[presetNum].getLabel(getContext()); bottomPosition = 6291456; break; }
				// Group-edit membership: toggled only when page sync is off, manager.paused is set
				// and the pending set contains this zone.
				case 23:
				{
					if (valid)
					{
						updateDisplayText();
						final ZoneManager.ZoneSet set = manager.pending;
						toggled = !pageSyncEnabled && manager.paused && set != null && set.zones.contains(manager.zones[index]);
					}
					bottomPosition = 33558528; break;
				}
				// Same as 23 while editing; outside editing, or with page sync on, it shows the
				// zone's power state instead.
				case 24:
				{
					if (valid)
					{
						updateDisplayText();
						if (!pageSyncEnabled && manager.paused)
						{
							final ZoneManager.ZoneSet set = manager.pending;
							toggled = set != null && set.zones.contains(manager.zones[index]);
						}
						else toggled = manager.zones[index].powered;
					}
					bottomPosition = 33558529; break;
				}
				// Zone select buttons are toggled when the page's selected index is this zone.
				case 25: case 196: { if (valid) { updateDisplayText(); toggled = page.selectedIndex == index; } bottomPosition = 8392704; break; }
				// Zone cycling codes only register the mask; dispatchAction posts that same kind
				// after a change.
				case 32: case 33: bottomPosition = 8388608; break;
				// Editing controls read manager.paused and the pending set's active and locked
				// flags.
				case 34: case 35: bottomPosition = 33554432; toggled = manager.paused; break;
				case 36: { bottomPosition = 33554432; final ZoneManager.ZoneSet set = manager.pending; toggled = manager.paused && set != null && set.active; break; }
				case 37: { bottomPosition = 33554432; final ZoneManager.ZoneSet set = manager.pending; toggled = manager.paused && set != null && set.locked; break; }
				// These codes show the name of the source the zone currently plays; only 197 is
				// toggled, when that source number is an input index.
				case 38: case 39: case 48: case 197:
				{
					if (valid)
					{
						final int srcNum = manager.zones[index].getSource().index;
						displayText = manager.sources[srcNum].getSourceName(getContext(), manager.zones[index].boundInput);
						if (sourceCode == 197) toggled = ZoneManager.Source.isInputIndex(srcNum);
					}
					bottomPosition = 34816; break;
				}
				// Code 40 + n reads source 8 + n, so 40..47 cover sources 8..15.
				case 40: case 41: case 42: case 43: case 44: case 45: case 46: case 47: { final int srcNum = sourceCode - 40 + 8; if (valid) { displayText = manager.sources[srcNum].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], srcNum); } bottomPosition = 34816; break; }
				// Fixed-source buttons: 50 and 124 both read source 18; the other fixed pairs
				// below follow the same shape.
				case 50: case 124: { if (valid) { displayText = manager.sources[18].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 18); } bottomPosition = 34816; break; }
				case 294:
				{
					if (valid)
					{
						// A missing state for the bound input leaves displayText null.
						final ZoneManager.Source.SourceState entry = (ZoneManager.Source.SourceState) manager.zones[index].getSource().states.get(manager.zones[index].boundInput);
						displayText = entry != null ? entry.feedback : null;
					}
					bottomPosition = 67584; break;
				}
				case 296:
				{
					if (valid)
					{
						final int srcNum = manager.zones[index].getSource().index;
						displayText = manager.sources[srcNum].getSourceName(getContext(), manager.zones[index].boundInput);
					}
					bottomPosition = 8423424; break;
				}
				case 297:
				{
					// Without buttonParams nothing changes, not even bottomPosition.
					final ButtonParams params = buttonParams;
					if (params != null)
					{
						if (valid)
						{
							final ZoneManager.Zone[] zones = manager.zones;
							// Needs a command state on the zone; both the toggle and the text come
							// from that state for these params.
							if (zones[index].commandState != null)
							{
								toggled = zones[index].commandState.matches(params);
								final CommandSource state = manager.zones[index].commandState;
								getContext();
								displayText = state.valueText(buttonParams);
								refreshDrawableState();
							}
						}
						bottomPosition = 67108864;
					}
					break;
				}
				// Both 131..162 and 163..194 map onto sources 26..57: 131 and 163 read source 26,
				// 162 and 194 read source 57.
				case 131: case 132: case 133: case 134: case 135: case 136: case 137: case 138: case 139: case 140: case 141: case 142: case 143: case 144: case 145: case 146: case 147: case 148: case 149: case 150: case 151: case 152: case 153: case 154: case 155: case 156: case 157: case 158: case 159: case 160: case 161: case 162: { final int srcNum = sourceCode - 131 + 26; if (valid) { displayText = manager.sources[srcNum].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], srcNum); } bottomPosition = 34816; break; }
				case 163: case 164: case 165: case 166: case 167: case 168: case 169: case 170: case 171: case 172: case 173: case 174: case 175: case 176: case 177: case 178: case 179: case 180: case 181: case 182: case 183: case 184: case 185: case 186: case 187: case 188: case 189: case 190: case 191: case 192: case 193: case 194: { final int srcNum = sourceCode - 163 + 26; if (valid) { displayText = manager.sources[srcNum].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], srcNum); } bottomPosition = 34816; break; }
				// Code 60 + n reads preset 7 + n, so 67 reads preset 14.
				case 60: case 61: case 62: case 63: case 64: case 65: case 66: case 67: { final int presetNum = sourceCode - 60 + 7; final ZoneManager.Preset[] presets = manager.presets; toggled = presets[presetNum].selected; displayText = presets[presetNum].getLabel(getContext()); bottomPosition = 6291456; break; }
				// Option buttons read the zone's option flag and option bits; they all use mask
				// 8192, the kind dispatchAction posts for codes 100..107.
				case 100: { if (valid) toggled = manager.zones[index].optionEnabled; bottomPosition = 8192; break; }
				case 101: { if (valid) toggled = (manager.zones[index].optionFlags & 1) != 0; bottomPosition = 8192; break; }
				case 102: { if (valid) toggled = (manager.zones[index].optionFlags & 4) != 0; bottomPosition = 8192; break; }
				case 103: { if (valid) toggled = (manager.zones[index].optionFlags & 0x10) != 0; bottomPosition = 8192; break; }
				// Codes 104..107 build a mask from their mode in the top two bits; for example 105
				// builds 1 << 6 = 0x40 and is toggled when optionFlags has that bit.
				case 104: case 105: case 106: case 107: { final byte mask = (byte)((sourceCode - 104) << 6); if (valid) toggled = ((manager.zones[index].optionFlags & mask) == mask); bottomPosition = 8192; break; }
				// Code 108 + n reads source n, the same sources as 5..12 and 40..47;
				// dispatchAction sends them with mask 128.
				case 108: case 109: case 110: case 111: case 112: case 113: case 114: case 115: case 116: case 117: case 118: case 119: case 120: case 121: case 122: case 123: { final int srcNum = sourceCode - 108; if (valid) { displayText = manager.sources[srcNum].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], srcNum); } bottomPosition = 34816; break; }
				case 125: case 128: { if (valid) { displayText = manager.sources[19].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 19); } bottomPosition = 34816; break; }
				case 126: case 129: { if (valid) { displayText = manager.sources[16].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 16); } bottomPosition = 34816; break; }
				// Preset 0, read without a zone check.
				case 127: { final ZoneManager.Preset[] presets = manager.presets; toggled = presets[0].selected; displayText = presets[0].getLabel(getContext()); bottomPosition = 6291456; break; }
				// Tone and limit steppers only set the mask of the kind dispatchAction posts for
				// them, such as 64 for 198 and 199.
				case 198: case 199: bottomPosition = 64; break;
				case 200: case 201: bottomPosition = 128; break;
				case 202: case 203: bottomPosition = 256; break;
				case 204: case 205: bottomPosition = 512; break;
				case 206: case 207: bottomPosition = 8; break;
				case 208: case 209: bottomPosition = 16; break;
				// Pairs 213/219 up to 218/224 read sources 20..25.
				case 213: case 219: { if (valid) { displayText = manager.sources[20].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 20); } bottomPosition = 34816; break; 	}
				case 214: case 220: { if (valid) { displayText = manager.sources[21].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 21); } bottomPosition = 34816; break; 	}
				case 215: case 221: { if (valid) { displayText = manager.sources[22].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 22); } bottomPosition = 34816; break; 	}
				case 216: case 222: { if (valid) { displayText = manager.sources[23].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 23); } bottomPosition = 34816; break; 	}
				case 217: case 223: { if (valid) { displayText = manager.sources[24].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 24); } bottomPosition = 34816; break; 	}
				case 218: case 224: { if (valid) { displayText = manager.sources[25].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 25); } bottomPosition = 34816; break; 	}
				case 277: case 288: { bottomPosition = 268435968; break; }
				// Container cases bind to a found container instead of the ZoneManager; without
				// one, activeBinding stays null and the mask is unchanged.
				case 278:
				{
					activeBinding = null;
					final Container target = Container.findContainerForItem(this);
					if (target != null)
					{
						bottomPosition = 268435464;
						activeBinding = target;
						target.onStateChanged(this, true);
						// Toggled when the container's toggleState is non-zero.
						toggled = target.attributes.toggleState != 0;
					}
					break;
				}
				case 279:
				{
					activeBinding = null;
					final Container target = Container.findGroupContainer(this, 3, true);
					if (target != null)
					{
						bottomPosition = 268435728;
						activeBinding = target;
						target.onStateChanged(this, true);
						toggled = target.attributes.selectMode == 3;
					}
					break;
				}
				case 280:
				{
					activeBinding = null;
					final Container target = Container.findGroupContainer(this, 9, true);
					if (target != null)
					{
						bottomPosition = 268435744;
						activeBinding = target;
						target.onStateChanged(this, true);
						toggled = target.attributes.selectMode == 4;
					}
					break;
				}
				case 281:
				{
					activeBinding = null;
					if (valid)
					{
						final Container target = Container.findGroupContainer(this, 1, true);
						if (target != null)
						{
							bottomPosition = 268435776;
							activeBinding = target;
							target.onStateChanged(this, true);
						}
					}
					break;
				}
				case 282:
				{
					activeBinding = null;
					final Container target = Container.findGroupContainer(this, 1, true);
					if (target != null)
					{
						bottomPosition = 268435840;
						activeBinding = target;
						target.onStateChanged(this, true);
					}
					break;
				}
				case 283:
				{
					activeBinding = null;
					final Container target = Container.findGroupContainer(this, 1, true);
					if (target != null)
					{
						bottomPosition = 268435712;
						activeBinding = target;
						target.onStateChanged(this, true);
						toggled = target.attributes.selectMode == 3;
					}
					break;
				}
				case 284: case 285:
				{
					activeBinding = null;
					final Container target = Container.findGroupContainer(this, 1, true);
					if (target != null)
					{
						bottomPosition = 268435712;
						activeBinding = target;
						target.onStateChanged(this, true);
						final int state = target.attributes.selectMode;
						// Toggled for select modes 1 to 4; code 286 below accepts only 3 and 4.
						toggled = state == 1 || state == 2 || state == 3 || state == 4;
					}
					break;
				}
				case 286:
				{
					activeBinding = null;
					final Container target = Container.findGroupContainer(this, 1, true);
					if (target != null)
					{
						bottomPosition = 268435712;
						activeBinding = target;
						target.onStateChanged(this, true);
						final int state = target.attributes.selectMode;
						toggled = state == 3 || state == 4;
					}
					break;
				}
				case 287: { if (valid) { updateDisplayText(); toggled = false; } bottomPosition = 268439808; break; }
				// 289 shows this zone and is toggled when the page's selected zone is a different
				// member of this zone's group with its grouped flag set.
				case 289:
				{
					if (valid)
					{
						final int selected = page.selectedIndex;
						if (selected >= 0 && selected < ZoneManager.MAX_ZONES)
						{
							updateDisplayText();
							toggled = false;
							final ZoneManager.Zone[] zones = manager.zones;
							final ZoneManager.ZoneGroup group = zones[index].group;
							// selection is read again, the display update may have changed it
							final int current = page.selectedIndex;
							if (current != index && group != null && zones[current].group == group && zones[current].grouped) toggled = true;
						}
					}
					bottomPosition = 33558528; break;
				}
				case 290:
				{
					// 290 and 291 read the page's selected zone, not this button's zone, and need
					// no valid index.
					final int selected = page.selectedIndex;
					if (selected >= 0 && selected < ZoneManager.MAX_ZONES)
					{
						final ZoneManager.Zone[] zones = manager.zones;
						toggled = zones[selected].grouped && zones[selected].receivesVolume;
						refreshDrawableState();
					}
					bottomPosition = 33554432; break;
				}
				case 291:
				{
					final int selected = page.selectedIndex;
					if (selected >= 0 && selected < ZoneManager.MAX_ZONES)
					{
						final ZoneManager.Zone[] zones = manager.zones;
						toggled = zones[selected].grouped && zones[selected].receivesPfl;
						refreshDrawableState();
					}
					bottomPosition = 33554432; break;
				}
				default:
				{
					// Codes 68..99 mirror manager.flags 0..31, so code 70 reads flags[2].
					if (sourceCode >= 68 && sourceCode <= 99)
					{
						toggled = manager.flags[sourceCode - 68];
						bottomPosition = 268435457;
						break;
					}
					// Buttons owned by an applet take their state from it, not from a variable.
					if (actionListener != null)
					{
						activeBinding = null;
						break;
					}
					// Every other button starts untoggled with no binding and then takes its look
					// from the bound variable, if any.
					toggled = false;
					activeBinding = null;
					// show the bound variable: 0 = boolean, 1 = number, 2 = text
					final ZoneManager.Attribute var = variable;
					if (var != null)
					{
						final byte type = var.getType();
						if (type == 0)
						{
							toggled = (Boolean) var.getValue();
							refreshDrawableState();
						}
						else if (type == 1)
						{
							// 26 and 27 show the number as text without toggling.
							if (sourceCode == 26 || sourceCode == 27) displayText = var.getValue().toString();
							else if (sourceCode == 49)
							{
								// 49 shows "0" and is toggled when the value is 0.
								displayText = "0";
								toggled = ((Integer) var.getValue()).intValue() == 0;
								refreshDrawableState();
							}
							else if (sourceCode >= 51 && sourceCode <= 59)
							{
								// 51..59 show 1..9 and are toggled on their own number, so 53 is
								// toggled at 3.
								final int num = sourceCode - 51 + 1;
								displayText = Integer.toString(num);
								toggled = ((Integer) var.getValue()).intValue() == num;
								refreshDrawableState();
							}
							else
							{
								displayText = var.getValue().toString();
								// Other numeric codes show the value and, when the attribute has
								// flag 2, are toggled while it is positive.
								if ((var.flags & 2) != 0) toggled = ((Integer) var.getValue()).intValue() > 0;
							}
						}
						else if (type == 2) displayText = (String) var.getValue();
					}
					break;
				}
			}
			// Non-applet buttons with a code report true to the chosen binding; onRecycle later
			// reports false.
			if (actionListener == null && sourceCode != -1)
			{
				final NetworkEvent.ChangeListener binding = activeBinding;
				if (binding != null) binding.onStateChanged(this, true);
			}
			final NodeStyle style = attributes;
		  	// Visibility of items tied through flag 0x40 follows the new toggled state.
		  	if (style != null && (style.visibilityFlags & 0x40) != 0) Container.updateVisibility(this, 64, toggled, false);
		}
		
		//configure click events
		if (hasAction)
		{
			// clickState is created only once and kept until onRecycle.
			if (clickState == null) clickState = new ButtonPressTask(this, 3);
			attached = true;
		}
	    // attachment exists only for delayed-press buttons.
	    if (delayMs > -1 && attachment == null) attachment = new ViewStateTask2(this, 2);
	    // animator exists only for buttons with a long-press action.
	    if (hasAction() && animator == null) animator = new TouchHoldRunnable(this, 2);
	    
	    // Each attach starts outside the request mode.
	    orientation = 0;
	    // bind the command parameters to the zone's command state
	    final ButtonParams params = buttonParams;
	    if (params != null && index >= 0 && index < ZoneManager.MAX_ZONES)
	    	params.bindSource(ZoneManager.getInstance().zones[index].commandState);
	}

    /**
     * Because && binds tighter, this reads actionSpec != null || (sourceCode == 195 &&
     * actionTarget == null): a press action, or the config-page code without a release action.
     */
    public final boolean isActionable() {
        return actionSpec != null || sourceCode == 195 && actionTarget == null;
    }

    /**
     * Drops the last reported attribute and, when enabled again with a variable spec, resubscribes
     * so fresh reports arrive.
     */
    @Override
    public final void onEnabled(boolean enabled) {
        this.pendingRequest = null;
        if (enabled && this.action != null)
            this.setupVariable(this.action);
    }

    /**
     * Recomputes the hit polygon for a view actualWidth by i1 pixels from the drawable's point
     * data, scaled by view size over the drawable's intrinsic size. For example data for a 100 by
     * 50 drawable on a 200 by 100 view is doubled both ways; when neither drawable has data,
     * dataBinding keeps its old value.
     */
    public final void updateStateDrawable(int actualWidth, int i1) {
        Drawable d2;
        // The checked shape is used only while the background holds the exact
        // STATE_UNPRESSED_ACTIVE array set in drawableStateChanged.
        if (this.checkedDrawable != null && this.checkedDrawable.data != null && this.getBackground().getState() == STATE_UNPRESSED_ACTIVE) {
            d2 = this.checkedDrawable.drawable;
            this.dataBinding = IntPairArray.scale(this.checkedDrawable.data, (float) actualWidth / (float) d2.getIntrinsicWidth(), (float) i1 / (float) this.checkedDrawable.drawable.getIntrinsicHeight());
        } else if (this.fillStyle != null && this.fillStyle.data != null) {
            d2 = this.fillStyle.drawable;
            this.dataBinding = IntPairArray.scale(this.fillStyle.data, (float) actualWidth / (float) d2.getIntrinsicWidth(), (float) i1 / (float) this.fillStyle.drawable.getIntrinsicHeight());
        }

    }

    // Binds this button to the first applet in the item tree that accepts it.
    public final boolean attachAction(Container arr) {
        // Walks children in order and descends into pages, animated views and nested containers,
        // stopping at the first applet on this page that supports sourceCode. A binding already in
        // place is kept, but the search still reports success.
        for (LayoutItem v : (ArrayList<LayoutItem>) arr.children) {
            if (v instanceof WidgetElement) {
                AppletBase sourceObj = ((WidgetElement) v).getRenderer();
                if (sourceObj != null && sourceObj.isOnPage(this) && sourceObj.isSupportedType(this.sourceCode)) {
                    if (this.activeBinding == null) {
                        this.activeBinding = sourceObj;
                        sourceObj.onStateChanged(this, true);
                    }
                    return true;
                }
            } else {
                boolean b;
                if (v instanceof Page) {
                    b = this.attachAction(((Page) v).getContents().detach);
                    if (b) {
                        return true;
                    }
                    continue;
                }

                if (v instanceof YogaAnimatedView) {
                    b = this.attachAction(((YogaAnimatedView) v).host.detach);
                    if (b) {
                        return true;
                    }
                    continue;
                }

                if (v instanceof Container) {
                    b = this.attachAction((Container) v);
                    if (b) {
                        return true;
                    }
                    continue;
                }
            }
        }

        return false;
    }

    /**
     * Before detaching, records toggled in bit 64 of visibilityState when that bit is tracked,
     * then applies visibility so related items keep the last state.
     */
    @Override
    public final void onDetach() {
        if (this.attributes != null) {
            if (this.attributes.visibilityFlags != 0 && (this.attributes.visibilityFlags & 64) != 0) {
                if (this.toggled) {
                    this.attributes.visibilityState |= 64;
                } else {
                    // -65 is ~64, so only bit 64 is cleared.
                    this.attributes.visibilityState &= -65;
                }
            }

            LayoutUtils.applyVisibility(this);
        }

    }

    /**
     * Ends a press without a normal release. The full reset runs unless a delayed press is still
     * waiting with no press action pending; in that case the waiting task is dropped and the press
     * is marked done.
     */
    public final void onPressCancel() {
        if (this.delayMs == -1 || !this.delayedPressPending || this.actionPending) {
            if (this.delayMs != -1) {
                // Delayed-press buttons post a follow-up task 10 ms later.
                this.postDelayed(new ButtonPressTask(this, 2), 10L);
            }

            this.clickable = false;
            this.setManuallyPressed(false);
            this.autoFit = false;
            this.attached = false;
            this.canSend = true;
            this.pressCount = 0;
            // A pending press action still gets its release: buttons without the hasAction field
            // post a ControlViewTask, and those with it run the same steps as onPressRelease.
            if (this.actionPending) {
                if (!this.hasAction) {
                    this.post(new ControlViewTask(this, 2));
                } else {
                    if (this.confirmRequired && this.orientation == 1) {
                        this.openConfigPage();
                        this.actionFlags = 0;
                        this.runActions(this.actionSpec, false);
                    }

                    this.actionFlags = 64;
                    this.runActions(this.actionTarget, false);
                }

                this.actionDone = true;
                this.actionPending = false;
            }

            this.delayedPressPending = false;
        } else {
            if (this.attachment != null) {
                this.removeCallbacks(this.attachment);
            }

            this.actionDone = true;
            this.actionPending = false;
        }

        // The hold task is dropped on both paths.
        if (this.animator != null) {
            this.removeCallbacks(this.animator);
        }

    }

    /**
     * Chooses how an up inside the view ends the press. Actionable buttons held down end with
     * onPressDown when held 500 ms or more and onPressRelease otherwise, then post clickAction;
     * delayed-press buttons finish or cancel depending on whether the delay is still pending; the
     * rest cancel unless the action already ran.
     */
    public final void handleRelease() {
        if (this.isActionable()) {
            if (this.heldDown) {
                this.removeCallbacks(this.animator);
                if (this.animationDuration >= 500) {
                    this.onPressDown();
                } else {
                    this.onPressRelease();
                }

                // An action already marked done needs no clickAction; both flags are reset
                // afterwards for the next press.
                if (!this.actionDone) {
                    this.postDelayed(this.clickAction, 10L);
                }

                this.actionDone = false;
                this.heldDown = false;
                this.animationDuration = 0;
            } else if (!this.blocked) {
                this.onPressCancel();
            }
        } else if (this.delayMs > -1) {
            if (this.delayedPressPending) {
                this.removeCallbacks(this.attachment);
                this.onPressRelease();
                if (!this.actionDone) {
                    this.postDelayed(this.clickAction, 10L);
                }

                this.actionDone = false;
            } else {
                this.onPressCancel();
            }
        } else if (!this.actionDone) {
            this.onPressCancel();
        }

    }

    // --- Utility: copy children of YogaNode from src to dst ---
    public final void copyChildren(YogaNode src, YogaNode dst) {
        final int n = src.getChildCount();
        // Each child is deep-cloned and appended at the end of dst, keeping order; a child that is
        // the base node is left out.
        for (int i = 0; i < n; i++) {
            YogaNode child = src.getChildAt(i);
            YogaNode stripped = cloneTree(child);
            if (stripped != null) {
                dst.addChildAt(stripped, dst.getChildCount());
            }
        }
    }

    // Deep-clones a node tree, leaving out the base node and its subtree.
    public final YogaNode cloneTree(YogaNode src) {
        // Returning null for the base node keeps the button's own node out of copied overlay
        // trees; callers skip null results.
        if (src == this.baseNode) return null;
        YogaNode n = src.cloneWithNewChildren();
        int cc = src.getChildCount();
        for (int i = 0; i < cc; i++) {
            YogaNode ch = cloneTree(src.getChildAt(i));
            if (ch != null) {
                n.addChildAt(ch, n.getChildCount());
            }
        }
        // Data is carried over so findNodeByData can locate the clickListener nodes in the copy.
        n.setData(src.getData());
        return n;
    }

    /**
     * Sends the router command described by requestSpec in orientation 2, parsed with the same
     * shared pattern as runActions. Groups 1 and 2 must exist, since group 2 is parsed as the
     * device index, and more than 7 matches throw ArrayIndexOutOfBoundsException. Only the first
     * device with that index receives the command; no match sends nothing.
     */
    public final void startRequest() {
        if (this.requestSpec == null) return;

        this.orientation = 2;

        String f2 = this.requestSpec;
        int n2 = 0;
        Matcher m2 = JalrarenHelper.pattern.matcher(f2);

        String[] j2 = new String[7];

        while (m2.find()) {
            j2[n2] = m2.group(1);
            n2++;
        }

        // With 3 or fewer groups the value is 0; with 4 or more, group 3 is parsed.
        int b3 = (n2 <= 3) ? 0 : Integer.parseInt(j2[3]);

        int n5 = Integer.parseInt(j2[2]);

        for (Device ai3 : JalrarenHelper.session.devices) {
            if (ai3.index == n5) {
                (new RouterCommand(ai3, j2[1], b3, orientation)).start();
                break;
            }
        }
    }

    /**
     * Depth-first search below root, from the last child to the first; root itself is not tested.
     * Matches by identity or equals, so a null marker matches a node with null data, and null is
     * returned when nothing matches.
     */
    public final YogaNode findNodeByData(YogaNode root, Object marker) {
        final int count = root.getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            YogaNode child = root.getChildAt(i);
            Object childMarker = child.getData();
            if (marker == childMarker || (marker != null && marker.equals(childMarker))) {
                return child;
            }
            YogaNode deeper = findNodeByData(child, marker);
            if (deeper != null) return deeper;
        }
        return null;
    }

    // Runs the action, executing the action command or hiding/showing view
    public final void runActions(String f2, boolean isUserInitiated) {
        // Splits the command into up to 7 pattern groups; group 0 names the command type and at
        // least one more group is needed, so a single group does nothing. actionFlags is reset to
        // 0 at the end either way.
        if (f2 != null) {
            String[] f4 = new String[7];
            int n2 = 0;
            Matcher matchedCommand = JalrarenHelper.pattern.matcher(f2);

            while (matchedCommand.find()) {
                f4[n2] = matchedCommand.group(1);
                n2++;
            }

            if (n2 > 1) {
                int cmdType = CommandUtils.parseCommandType(f4[0]);
                // An unknown type name is treated as type 11, which plays group 1 as a sound.
                if (cmdType == -1) cmdType = 11;

                switch (cmdType) {
                    case 0:
                        // Types 0, 3 and 4 first finish this button's own press when called from a
                        // user press of a configured button: unpress, dispatch the code, run
                        // actionTarget with flags 64, play the sound and mark the action done.
                        if (isUserInitiated && (this.actionTarget != null || this.actionArgument != null || this.action != null || this.sourceCode != -1)) {
                            this.clickable = false;
                            this.setManuallyPressed(false);
                            this.dispatchAction();
                            this.actionFlags = 64;
                            this.runActions(this.actionTarget, false);
                            this.trackClick();
                            this.actionDone = true;
                            this.actionPending = false;
                        }

                        // Type 0 hands the parsed groups to the helper's dispatchAction with this
                        // button as source.
                        JalrarenHelper.dispatchAction(LayoutUtils.getActivity(this.getContext()), n2, f4, cmdType, null, this);
                        break;
                    case 3: {
                        if (isUserInitiated && (this.actionTarget != null || this.actionArgument != null || this.action != null || this.sourceCode != -1)) {
                            this.clickable = false;
                            this.setManuallyPressed(false);
                            this.dispatchAction();
                            this.actionFlags = 64;
                            this.runActions(this.actionTarget, false);
                            this.trackClick();
                            this.actionDone = true;
                            this.actionPending = false;
                        }

                        // Type 3 animates a view: group 1 is the target id and group 2 the
                        // animation; lastWidth, or else a visible enclosing YogaAnimatedView,
                        // overrides the target.
                        int targetViewId = Integer.parseInt(f4[1]);
                        int animationType = Integer.parseInt(f4[2]);

                        int targetId = targetViewId;
                        if (lastWidth > -1) {
                            targetId = lastWidth;
                        } else {
                            ViewParent parent = getParent();
                            while (parent != null && !(parent instanceof YogaAnimatedView))
                                parent = parent.getParent();
                            if (parent != null) {
                                YogaAnimatedView View = (YogaAnimatedView) parent;
                                if (View.getVisibility() == VISIBLE)
                                    targetId = View.getID();
                            }
                        }

                        Activity activity = LayoutUtils.getActivity(this.getContext());
                        if (activity instanceof MainActivity)
                            ((MainActivity) activity).animateViewById(targetId, animationType);
                        break;
                    }
                    case 4: {
                        if (isUserInitiated && (this.actionTarget != null || this.actionArgument != null || this.action != null || this.sourceCode != -1)) {
                            this.clickable = false;
                            this.setManuallyPressed(false);
                            this.dispatchAction();
                            this.actionFlags = 64;
                            this.runActions(this.actionTarget, false);
                            this.trackClick();
                            this.actionDone = true;
                            this.actionPending = false;
                        }

                        // Type 4 animates all views with the type in group 1.
                        Activity activity = LayoutUtils.getActivity(this.getContext());
                        if (activity instanceof MainActivity)
                            ((MainActivity) activity).animateAllViews(Integer.parseInt(f4[1]));
                        break;
                    }
                    // Type 10 does nothing.
                    case 10:
                        break;
                    // Type 7 constructs a macro runner for the id in group 1.
                    case 7:
                        new MacroRunner(LayoutUtils.getActivity(this.getContext()), Integer.parseInt(f4[1]), this);
                        break;
                    // Type 8 sends a router command: group 1 command, group 2 device index, group
                    // 3 optional value. orientation goes to 1 on a user press of a hasAction
                    // button and from 1 to 2 on the next call, so a press sends 1 | 32 = 33 and
                    // the repeat of actionSpec on release sends 2 | 0 = 2 when the version is
                    // above 2.3.
                    case 8: {
                        int device;
                        f2 = f4[2];
                        if (isUserInitiated && this.hasAction) {
                            this.orientation = 1;
                        } else if (this.orientation == 1) {
                            this.orientation = 2;
                        } else {
                            this.orientation = 0;
                        }

                        if (n2 <= 3) {
                            device = 0;
                        } else {
                            device = Integer.parseInt(f4[3]);
                        }

                        int deviceId = Integer.parseInt(f2);
                        // Protocol 2.3 or lower gets the bare orientation without the phase flags.
                        if (JalrarenHelper.adpVersion <= 2.3F) {
                            for (Device d : JalrarenHelper.session.devices) {
                                if (d.index == deviceId) {
                                    (new RouterCommand(d, f4[1], device, this.orientation)).start();
                                    break;
                                }
                            }
                        } else {
                            for (Device d : JalrarenHelper.session.devices) {
                                if (d.index == deviceId) {
                                    (new RouterCommand(d, f4[1], device, this.orientation | this.actionFlags)).start();
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Type 9 starts an IR command thread with group 1 and the integer in group 2.
                    case 9:
                        new IrCommandThread(this.getContext(), f4[1], Integer.parseInt(f4[2])).start();
                        break;
                    // Type 6 starts an IP command thread with groups 1 to 3.
                    case 6: {
                        String f3 = f4[1];
                        new IpCommandThread(f3, f4[2], f4[3]).start();
                        break;
                    }
                    // Type 12 posts message 13 to the helper's handler with groups 1 and 2 as
                    // integer arguments; nothing is posted when no handler exists.
                    case 12:
                        int i2 = Integer.parseInt(f4[1]);
                        n2 = Integer.parseInt(f4[2]);
                        Handler aHandler = JalrarenHelper.getHandler();
                        if (aHandler != null) {
                            aHandler.obtainMessage(13, i2, n2).sendToTarget();
                        }
                        break;
                    // Type 1 switches to page id group 1 with animation group 2, only when a page
                    // is showing and it is not already the current one.
                    case 1: {
                        Activity activity = LayoutUtils.getActivity(this.getContext());
                        if (activity instanceof MainActivity) {
                            int targetId1 = Integer.parseInt(f4[1]);
                            int animationType = Integer.parseInt(f4[2]);
                            if (((MainActivity) activity).currentPage != null && targetId1 != ((MainActivity) activity).currentPageId) {
                                new RetryRunnable((MainActivity) activity, targetId1, animationType, this).run();
                            }
                        }
                        break;
                    }
                    // Type 2 hides the view with id group 1 using group 2.
                    case 2:
                        Activity activity = LayoutUtils.getActivity(this.getContext());
                        if (activity instanceof MainActivity)
                            ((MainActivity) activity).hideViewById(Integer.parseInt(f4[1]), Integer.parseInt(f4[2]));
                        break;
                    case 11:
                        JalrarenHelper.SoundPlayer.playSound(f4[1]);
                        break;
                    // Any other parsed type shows the action error string.
                    default:
                        JalrarenHelper.sendStatus(this.getContext().getString(R.string.action_err));
                        break;
                }
            }
        }

        // Reset so the next call starts without phase flags unless its caller sets them again.
        this.actionFlags = 0;
    }

    /**
     * Only code 195 without a release action opens the device's config page, through helper
     * message 14 with a view intent built from the runtime's device address; a null address opens
     * nothing.
     */
    public final void openConfigPage() {
        if (this.sourceCode == 195 && this.actionTarget == null) {
            String f3 = AppRuntime.getInstance().getDeviceAddress();
            if (f3 != null) {
                JalrarenHelper.sendMessage(14, new Intent("android.intent.action.VIEW", Uri.parse("http://" + f3 + "/config/")));
            }
        }
    }

	/*
	 * Runs the action bound to this button and sends the resulting command,
	 * if any. Returns false only when a command was built but could not be sent.
	 */
	public boolean dispatchAction() {
		// canSend starts true on each call; the volume steps clear it when the zone is already at
		// its limit.
		canSend = true;
		final ZoneManager zm = ZoneManager.getInstance();
		boolean validZone = index >= 0 && index < ZoneManager.MAX_ZONES;

		// Stays null for codes that only change local state; a null packet makes the method return
		// true without sending.
		byte[] packet2 = null;

		switch (sourceCode) {
		case 1:
			if (validZone) {
				// A powered zone sends 00 and an unpowered one 01, the requested state.
				String val = zm.zones[index].powered ? "00" : "01";
				packet2 = new StringBuilder("01")
						.append(ByteSearch.toHexIndex(index))
						.append(val).append("\r\n").toString().getBytes();
				ZoneManager.ZoneSet zoneSet = zm.zoneSetAt(index);
				// With a power-linked set (locked), every member takes the new power state of this zone.
				if (zoneSet != null && zoneSet.locked) {
					boolean on = !zm.zones[index].powered;
					for (ZoneManager.Zone zone : zoneSet.zones) {
						if (on && !zone.powered && zone.muted) {
							zone.muted = false;
						}
						zone.powered = on;
					}
				} else {
					zm.zones[index].powered = !zm.zones[index].powered;
					if (zm.zones[index].powered && zm.zones[index].muted) {
						zm.zones[index].muted = false;
					}
				}
				// Listeners get kind 1 for this zone; onEvent passes it to buttons of other zones
				// only through a locked set.
				toggled = !toggled;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 1, index));
			}
			break;
		// A muted zone sends 01 and an unmuted one 00; in an active set every member takes the new
		// mute state.
		case 2:
			if (validZone) {
				String val = zm.zones[index].muted ? "01" : "00";
				packet2 = new StringBuilder("02")
						.append(ByteSearch.toHexIndex(index))
						.append(val).append("\r\n").toString().getBytes();
				ZoneManager.ZoneSet zoneSet = zm.zoneSetAt(index);
				if (zoneSet != null && zoneSet.active) {
					boolean mute = !zm.zones[index].muted;
					for (ZoneManager.Zone zone : zoneSet.zones) {
						zone.muted = mute;
					}
				} else {
					zm.zones[index].muted = !zm.zones[index].muted;
				}
				toggled = !toggled;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 32, index));
			}
			break;
		// Volume up always builds the step packet; while the manager is not ready, the local
		// volume is raised by 4 below 160, for example 100 becomes 104, and a mute is lifted with
		// its own event.
		case 3:
			if (validZone) {
				packet2 = new StringBuilder("11")
						.append(ByteSearch.toHexIndex(index))
						.append("00\r\n").toString().getBytes();
				if (zm.zones[index].volume == zm.zones[index].maxVolume) {
					// At the maximum the packet is still built; only canSend records the limit.
					canSend = false;
				}
				if (!zm.ready && zm.zones[index].volume < 160) {
					if (zm.zones[index].muted) {
						zm.zones[index].muted = false;
						zm.notifyMatching(new NetworkEvent(this, 32, index));
					}
					zm.zones[index].volume += 4;
					zm.notifyMatching(new NetworkEvent(this, 2, index));
				}
			}
			break;
		// Volume down mirrors volume up, stepping 4 down while above 0.
		case 4:
			if (validZone) {
				packet2 = new StringBuilder("12")
						.append(ByteSearch.toHexIndex(index))
						.append("00\r\n").toString().getBytes();
				if (zm.zones[index].volume == 0) {
					canSend = false;
				}
				if (!zm.ready && zm.zones[index].volume > 0) {
					if (zm.zones[index].muted) {
						zm.zones[index].muted = false;
						zm.notifyMatching(new NetworkEvent(this, 32, index));
					}
					zm.zones[index].volume -= 4;
					zm.notifyMatching(new NetworkEvent(this, 2, index));
				}
			}
			break;
		// Code 5 + n selects source n; for example 9 sends source 4 and posts kind 2048 carrying
		// the source number.
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			if (validZone) {
				int pw = sourceCode - 5;
				packet2 = new StringBuilder("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexSource(pw)).append("\r\n").toString()
						.getBytes();
				zm.zones[index].selectSourceIndex(pw);
				toggled = true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(pw), 2048, index));
			}
			break;
		// Presets 1..6 send byte values 130..135, for example 15 sends 132.
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			packet2 = new StringBuilder("1EFF")
					.append(ByteSearch.toHexByte((byte) (sourceCode - 13 + 130)))
					.append("\r\n").toString().getBytes();
			break;
		// Codes 19 to 21 send fixed packets and change no local state.
		case 19:
			packet2 = "23FFFF00\r\n".getBytes();
			break;
		case 20:
			packet2 = "23FFFF01\r\n".getBytes();
			break;
		case 21:
			packet2 = "23FFFF02\r\n".getBytes();
			break;
		// All zones off; value 255 makes onEvent pass the event to every button.
		case 22:
			packet2 = "01FF00\r\n".getBytes();
			for (ZoneManager.Zone zone : zm.zones) {
				zone.powered = false;
			}
			zm.notifyMatching(new NetworkEvent(this, 1, 255));
			break;
		// Adds or removes this zone in the pending set while editing; with no pending set, one is
		// started from a clone of the zone's current set, or a new set holding just this zone.
		case 23:
			if (validZone && !pageSyncEnabled && zm.paused) {
				if (zm.pending != null) {
					if (!zm.pending.zones.contains(zm.zones[index])) {
						zm.pending.addZone(index);
						toggled = true;
					} else {
						zm.pending.removeZoneAt(index);
						toggled = false;
					}
				} else {
					ZoneManager.ZoneSet zoneSet = zm.zoneSetAt(index);
					zm.pending = zoneSet;
					if (zoneSet == null) {
						zm.pending = zm.new ZoneSet();
						zm.pending.addZone(index);
					} else {
						zm.pending = zoneSet.clone();
					}
					toggled = true;
				}
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
			}
			break;
		// Outside editing or with page sync on, behaves like code 1; otherwise like code 23.
		case 24:
			if (validZone) {
				if (pageSyncEnabled || !zm.paused) {
					String val = zm.zones[index].powered ? "00" : "01";
					packet2 = new StringBuilder("01")
							.append(ByteSearch.toHexIndex(index))
							.append(val).append("\r\n").toString().getBytes();
					ZoneManager.ZoneSet zoneSet = zm.zoneSetAt(index);
					if (zoneSet != null && zoneSet.locked) {
						boolean on = !zm.zones[index].powered;
						for (ZoneManager.Zone zone : zoneSet.zones) {
							if (on && !zone.powered && zone.muted) {
								zone.muted = false;
							}
							zone.powered = on;
						}
					} else {
						zm.zones[index].powered = !zm.zones[index].powered;
						if (zm.zones[index].powered && zm.zones[index].muted) {
							zm.zones[index].muted = false;
						}
					}
					toggled = !toggled;
					refreshDrawableState();
					zm.notifyMatching(new NetworkEvent(this, 1, index));
					break;
				}
				if (zm.pending != null) {
					if (!zm.pending.zones.contains(zm.zones[index])) {
						zm.pending.addZone(index);
						toggled = true;
					} else {
						zm.pending.removeZoneAt(index);
						toggled = false;
					}
				} else {
					ZoneManager.ZoneSet zoneSet = zm.zoneSetAt(index);
					zm.pending = zoneSet;
					if (zoneSet == null) {
						zm.pending = zm.new ZoneSet();
						zm.pending.addZone(index);
					} else {
						zm.pending = zoneSet.clone();
					}
					toggled = true;
				}
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
			}
			break;
		// zoneChanged is computed before selection moves lastZone and currentZone; only a real
		// change broadcasts kind 8388608 with notifyAll.
		case 25:
		case 296: {
			// Makes this button's zone the active one.
			boolean zoneChanged = !(zm.lastZone == index && zm.currentZone == index);
			if (JalrarenHelper.session != null) {
				Activity act = LayoutUtils.getActivity(getContext());
				zm.setActiveZone(act, JalrarenHelper.session, index);
				// currentZone takes the page's resulting selectedIndex after selectIndex.
				if (page != null) {
					page.selectIndex(index);
					zm.currentZone = page.selectedIndex;
				}
				// The visible page is updated too when this button sits on another page.
				if (act instanceof MainActivity) {
					Page2 current = ((MainActivity) act).currentPage;
					if (current != page) {
						current.selectIndex(index);
					}
				}
			}
			// Only 25 flips the button; 296 leaves toggled as it is.
			if (sourceCode == 25) {
				toggled = !toggled;
				refreshDrawableState();
			}
			if (zoneChanged) {
				zm.notifyAll(new NetworkEvent(this, 8388608, 255));
			}
			break;
		}
		case 26:
			// Applies only to a type-1 attribute that is not offline. iconGap is matched against
			// Device.index, and −1 means no device.
			if (pendingRequest != null && pendingRequest.getType() == 1 && iconGap > -1
					&& !pendingRequest.isFlagged()) {
				for (Device device : JalrarenHelper.session.devices) {
					if (device.index == iconGap) {
						device.ensurePinger().sendCommand(pendingRequest.bytes, 1, Integer.valueOf(1));
						break;
					}
				}
			}
			break;
		// 27 sends the same request as 26 with mode 2 instead of 1.
		case 27:
			if (pendingRequest != null && pendingRequest.getType() == 1 && iconGap > -1
					&& !pendingRequest.isFlagged()) {
				for (Device device : JalrarenHelper.session.devices) {
					if (device.index == iconGap) {
						device.ensurePinger().sendCommand(pendingRequest.bytes, 2, Integer.valueOf(1));
						break;
					}
				}
			}
			break;
		// 30 and 31 call changePage with true and false as the first argument.
		case 30: {
			Activity activity = LayoutUtils.getActivity(getContext());
			if (activity instanceof MainActivity) {
				((MainActivity) activity).changePage(true, true);
			}
			break;
		}
		case 31: {
			Activity activity = LayoutUtils.getActivity(getContext());
			if (activity instanceof MainActivity) {
				((MainActivity) activity).changePage(false, true);
			}
			break;
		}
		// Steps lastZone to the next (32) or previous (33) zone with a bound input, wrapping
		// around. For example with lastZone 3 and only zones 1 and 6 bound, 32 picks 6 and 33
		// picks 1; when no other zone qualifies, nothing changes.
		case 32:
		case 33: {
			int newSelectedIndex = zm.lastZone;
			int i;
			if (sourceCode == 32) {
				for (i = newSelectedIndex + 1; i < zm.zones.length; i++) {
					if (zm.zones[i].boundInput != null) {
						newSelectedIndex = i;
						break;
					}
				}
				if (newSelectedIndex == zm.lastZone) {
					for (i = 0; i < zm.zones.length; i++) {
						if (zm.zones[i].boundInput != null) {
							newSelectedIndex = i;
							break;
						}
					}
				}
			} else {
				for (i = newSelectedIndex - 1; i >= 0; i--) {
					if (zm.zones[i].boundInput != null) {
						newSelectedIndex = i;
						break;
					}
				}
				if (newSelectedIndex == zm.lastZone) {
					for (i = zm.zones.length - 1; i >= 0; i--) {
						if (zm.zones[i].boundInput != null) {
							newSelectedIndex = i;
							break;
						}
					}
				}
			}
			// Selection follows the same steps as code 25.
			if (newSelectedIndex != zm.lastZone) {
				if (JalrarenHelper.session != null) {
					Activity act = LayoutUtils.getActivity(getContext());
					zm.setActiveZone(act, JalrarenHelper.session, newSelectedIndex);
					if (page != null) {
						page.selectIndex(newSelectedIndex);
						zm.currentZone = page.selectedIndex;
					}
					if (act instanceof MainActivity) {
						Page2 current = ((MainActivity) act).currentPage;
						if (current != page) {
							current.selectIndex(newSelectedIndex);
						}
					}
				}
				zm.notifyAll(new NetworkEvent(this, 8388608, 255));
			}
			break;
		}
		// Toggles group editing. Entering copies the zone's set, or a one-zone set, into pending;
		// leaving builds the grouping packet from pending, stores sets of two or more zones and
		// clears pending.
		case 34:
			if (validZone) {
				if (zm.paused) {
					zm.paused = false;
					toggled = false;
					if (zm.pending != null) {
						// Bit 0 is always set, bit 1 follows active (volume and mute) and bit 2
						// follows locked (power). For example, both linked gives 7, and neither
						// gives 1. shared (source) is not encoded in this byte.
						byte zoneFlags = (byte) ((!zm.pending.active ? 0 : 2) | 1
								| (!zm.pending.locked ? 0 : 4));
						StringBuilder builder = new StringBuilder("30FF");
						builder.append(ByteSearch.toHexByte(zoneFlags));
						int controllerIndex = 255;
						// The controller starts as the lowest-numbered member, and each member is
						// removed from every stored set so it belongs only to the new one.
						ZoneManager.Zone controlZone = null;
						for (ZoneManager.Zone zone : zm.pending.zones) {
							int number = zone.index;
							if (number < controllerIndex) {
								controlZone = zone;
								controllerIndex = number;
							}
							synchronized (zm.zoneSets) {
								for (int i2 = zm.zoneSets.size() - 1; i2 >= 0; i2--) {
									((ZoneManager.ZoneSet) zm.zoneSets.get(i2)).removeZone(zone);
								}
							}
						}
						// Read as (pageSyncEnabled && page zone found) || last zone found: a
						// member matching the page's zone, else one matching lastZone, replaces
						// the lowest-numbered controller.
						ZoneManager.Zone preferred;
						if (pageSyncEnabled && (preferred = zm.pending.findZone(zm.currentZone)) != null
								|| (preferred = zm.pending.findZone(zm.lastZone)) != null) {
							controlZone = preferred;
						}
						// Every member is listed in the packet; members other than the controller
						// copy its source, its volume and mute, or its power as the set's shared,
						// active and locked flags allow.
						for (ZoneManager.Zone zone2 : zm.pending.zones) {
							builder.append(ByteSearch.toHexIndex(zone2.index));
							if (zone2 != controlZone) {
								if (zm.pending.shared) {
									zone2.setSourceIndex(controlZone.sourceIndex, controlZone.alternateIndex);
								}
								if (zm.pending.active) {
									zone2.volume = controlZone.volume;
									zone2.muted = controlZone.muted;
								}
								if (zm.pending.locked) {
									zone2.powered = controlZone.powered;
								}
							}
						}
						builder.append("\r\n");
						// A single-zone set is not stored and gets no follow-up commands; a larger
						// one gets source, mute plus volume, and power commands for the controller
						// as its flags allow.
						if (zm.pending.zones.size() > 1) {
							zm.addZoneSet(zm.pending);
							if (zm.pending.shared) {
								builder.append("03");
								builder.append(ByteSearch.toHexIndex(controlZone.index));
								builder.append(ByteSearch.toHexSource(controlZone.sourceIndex));
								builder.append("\r\n");
							}
							if (zm.pending.active) {
								builder.append("02");
								builder.append(ByteSearch.toHexIndex(controlZone.index));
								builder.append(controlZone.muted ? "00" : "01").append("\r\n")
										.append("04");
								builder.append(ByteSearch.toHexIndex(controlZone.index));
								builder.append(ByteSearch.toHexVolume(controlZone.volume));
								builder.append("\r\n");
							}
							if (zm.pending.locked) {
								builder.append("01");
								builder.append(ByteSearch.toHexIndex(controlZone.index));
								builder.append(controlZone.powered ? "01" : "00");
								builder.append("\r\n");
							}
						}
						packet2 = builder.toString().getBytes();
					}
					// pending is dropped whether or not a packet was built.
					zm.pending = null;
				} else {
					zm.paused = true;
					toggled = true;
					ZoneManager.ZoneSet zoneSet = zm.zoneSetAt(index);
					zm.pending = zoneSet;
					if (zoneSet == null) {
						zm.pending = zm.new ZoneSet();
						zm.pending.addZone(index);
					} else {
						zm.pending = zoneSet.clone();
					}
				}
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
			}
			break;
		// Cancels editing without sending anything.
		case 35:
			if (zm.paused) {
				zm.paused = false;
				zm.pending = null;
				toggled = false;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
			}
			break;
		// ^= true flips the flag and yields the new value, so toggled matches it.
		case 36:
			if (zm.paused && zm.pending != null) {
				toggled = zm.pending.active ^= true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
			}
			break;
		case 37:
			if (zm.paused && zm.pending != null) {
				toggled = zm.pending.locked ^= true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
			}
			break;
		// 38 and 39 send command 2C or 2D for the zone with no local change.
		case 38:
		case 39:
			if (validZone) {
				String command = sourceCode == 38 ? "2C" : "2D";
				packet2 = new StringBuilder(command)
						.append(ByteSearch.toHexIndex(index))
						.append("00\r\n").toString().getBytes();
			}
			break;
		// Code 40 + n selects source 8 + n, for example 42 selects 10.
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
			if (validZone) {
				int pw = sourceCode - 40 + 8;
				packet2 = new StringBuilder("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexSource(pw)).append("\r\n").toString()
						.getBytes();
				zm.zones[index].selectSourceIndex(pw);
				toggled = true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(pw), 2048, index));
			}
			break;
		// 49 sends the attribute request with mode 0 and value 0; 51..59 send values 1..9.
		case 49:
			if (pendingRequest != null && pendingRequest.getType() == 1 && iconGap > -1
					&& !pendingRequest.isFlagged()) {
				for (Device device : JalrarenHelper.session.devices) {
					if (device.index == iconGap) {
						device.ensurePinger().sendCommand(pendingRequest.bytes, 0, Integer.valueOf(0));
						break;
					}
				}
			}
			break;
		// With on (124) the source byte gets mask 128 and the zone is powered, and members of a
		// shared and locked set are powered as well; 50 selects source 18 with mask 0 and changes
		// no power.
		case 50:
		case 124:
			if (validZone) {
				boolean on = sourceCode == 124;
				packet2 = new StringBuilder("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(18, on ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target = zm.zones[index];
				ZoneManager.ZoneSet zoneSet = zm.zoneSetAt(index);
				if (zoneSet != null && zoneSet.shared) {
					for (ZoneManager.Zone member : zoneSet.zones) {
						if (member != target && on && zoneSet.locked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target.selectSourceIndex(18);
				if (on && !target.powered) {
					target.powered = true;
				}
				toggled = true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(18), 2048, index));
			}
			break;
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 59: {
			// For example 55 sends value 5.
			int vol = sourceCode - 51 + 1;
			if (pendingRequest != null && pendingRequest.getType() == 1 && iconGap > -1
					&& !pendingRequest.isFlagged()) {
				for (Device device : JalrarenHelper.session.devices) {
					if (device.index == iconGap) {
						device.ensurePinger().sendCommand(pendingRequest.bytes, 0, Integer.valueOf(vol));
						break;
					}
				}
			}
			break;
		}
		// Presets 7..14 send bytes 136..143.
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
			packet2 = new StringBuilder("1EFF")
					.append(ByteSearch.toHexByte((byte) (sourceCode - 60 + 136)))
					.append("\r\n").toString().getBytes();
			break;
		// Sends the inverse of optionEnabled, flips it locally and posts kind 8192.
		case 100:
			if (validZone) {
				String state = !zm.zones[index].optionEnabled ? "01" : "00";
				packet2 = new StringBuilder("0C")
						.append(ByteSearch.toHexIndex(index))
						.append(state).append("\r\n").toString().getBytes();
				zm.zones[index].optionEnabled = !zm.zones[index].optionEnabled;
				toggled = !toggled;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(this, 8192, index));
			}
			break;
		// Flips bit 0 of optionFlags but sends only when bit 1 is set in the result: 0x02 becomes
		// 0x03 and is sent, while 0x00 sends nothing and, before the manager is ready, only flips
		// the button.
		case 101:
			if (validZone) {
				byte flags = (byte) (zm.zones[index].optionFlags ^ 1);
				if ((flags & 2) != 0) {
					packet2 = new StringBuilder("0C")
							.append(ByteSearch.toHexIndex(index))
							.append(ByteSearch.toHexByte((byte) (zm.zones[index].optionEnabled ? 1 : 0)))
							.append(ByteSearch.toHexByte(flags)).append("\r\n").toString()
							.getBytes();
					zm.zones[index].optionFlags = flags;
					toggled = !toggled;
					refreshDrawableState();
					zm.notifyMatching(new NetworkEvent(this, 8192, index));
				} else if (!zm.ready) {
					toggled = !toggled;
				}
			}
			break;
		// Same as 101 for bit 2, gated by bit 3.
		case 102:
			if (validZone) {
				byte flags = (byte) (zm.zones[index].optionFlags ^ 4);
				if ((flags & 8) != 0) {
					packet2 = new StringBuilder("0C")
							.append(ByteSearch.toHexIndex(index))
							.append(ByteSearch.toHexByte((byte) (zm.zones[index].optionEnabled ? 1 : 0)))
							.append(ByteSearch.toHexByte(flags)).append("\r\n").toString()
							.getBytes();
					zm.zones[index].optionFlags = flags;
					toggled = !toggled;
					refreshDrawableState();
					zm.notifyMatching(new NetworkEvent(this, 8192, index));
				} else if (!zm.ready) {
					toggled = !toggled;
				}
			}
			break;
		// Same as 101 for bit 4, gated by bit 5.
		case 103:
			if (validZone) {
				byte flags = (byte) (zm.zones[index].optionFlags ^ 0x10);
				if ((flags & 0x20) != 0) {
					packet2 = new StringBuilder("0C")
							.append(ByteSearch.toHexIndex(index))
							.append(ByteSearch.toHexByte((byte) (zm.zones[index].optionEnabled ? 1 : 0)))
							.append(ByteSearch.toHexByte(flags)).append("\r\n").toString()
							.getBytes();
					zm.zones[index].optionFlags = flags;
					toggled = !toggled;
					refreshDrawableState();
					zm.notifyMatching(new NetworkEvent(this, 8192, index));
				} else if (!zm.ready) {
					toggled = !toggled;
				}
			}
			break;
		case 104:
		case 105:
		case 106:
		case 107:
			if (validZone) {
				int mode = sourceCode - 104;
				// The mode is kept in the two top bits of the option flags.
				byte flags = (byte) ((byte) (mode << 6) | zm.zones[index].optionFlags & ~0xc0);
				// Sent only when bit 5 is set and the mode changes; for example flags 0x20 with
				// code 106 become 0xA0.
				if ((flags & 0x20) != 0 && zm.zones[index].optionFlags != flags) {
					packet2 = new StringBuilder("0C")
							.append(ByteSearch.toHexIndex(index))
							.append(ByteSearch.toHexByte((byte) (zm.zones[index].optionEnabled ? 1 : 0)))
							.append(ByteSearch.toHexByte(flags)).append("\r\n").toString()
							.getBytes();
					zm.zones[index].optionFlags = flags;
					toggled = true;
					refreshDrawableState();
					zm.notifyMatching(new NetworkEvent(this, 8192, index));
				} else if (!zm.ready) {
					toggled = !toggled;
				}
			}
			break;
		// Code 108 + n selects source n with mask 128 and powers the zone; members of a shared,
		// locked set are powered too, and kind 1 follows the source event.
		case 108:
		case 109:
		case 110:
		case 111:
		case 112:
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121:
		case 122:
		case 123:
			if (validZone) {
				int pw2 = sourceCode - 108;
				packet2 = new StringBuilder("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(pw2, 128)).append("\r\n")
						.toString().getBytes();
				ZoneManager.Zone target = zm.zones[index];
				ZoneManager.ZoneSet zoneSet2 = zm.zoneSetAt(index);
				if (zoneSet2 != null && zoneSet2.shared) {
					for (ZoneManager.Zone member : zoneSet2.zones) {
						if (member != target && zoneSet2.locked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target.selectSourceIndex(pw2);
				target.powered = true;
				toggled = !toggled;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(pw2), 2048, index));
				zm.notifyMatching(new NetworkEvent(this, 1, index));
			}
			break;
		// Source 19 with mask 128 for code 128 and 0 for 125, handled like 50 and 124.
		case 125:
		case 128:
			if (validZone) {
				boolean on = sourceCode == 128;
				packet2 = new StringBuilder("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(19, on ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target2 = zm.zones[index];
				ZoneManager.ZoneSet zoneSet3 = zm.zoneSetAt(index);
				if (zoneSet3 != null && zoneSet3.shared) {
					for (ZoneManager.Zone member : zoneSet3.zones) {
						if (member != target2 && on && zoneSet3.locked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target2.selectSourceIndex(19);
				if (on && !target2.powered) {
					target2.powered = true;
				}
				toggled = true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(19), 2048, index));
			}
			break;
		// Source 16 with mask 128 for 129 and 0 for 126, handled like 50 and 124.
		case 126:
		case 129:
			if (validZone) {
				boolean on = sourceCode == 129;
				packet2 = new StringBuilder("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(16, on ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target3 = zm.zones[index];
				ZoneManager.ZoneSet zoneSet4 = zm.zoneSetAt(index);
				if (zoneSet4 != null && zoneSet4.shared) {
					for (ZoneManager.Zone member : zoneSet4.zones) {
						if (member != target3 && on && zoneSet4.locked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target3.selectSourceIndex(16);
				if (on && !target3.powered) {
					target3.powered = true;
				}
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(16), 2048, index));
			}
			break;
		// Fixed packet for preset 0.
		case 127:
			packet2 = "1EFF81\r\n".getBytes();
			break;
		// Code 131 + n selects source 26 + n with mask 0, for example 140 selects 35.
		case 131:
		case 132:
		case 133:
		case 134:
		case 135:
		case 136:
		case 137:
		case 138:
		case 139:
		case 140:
		case 141:
		case 142:
		case 143:
		case 144:
		case 145:
		case 146:
		case 147:
		case 148:
		case 149:
		case 150:
		case 151:
		case 152:
		case 153:
		case 154:
		case 155:
		case 156:
		case 157:
		case 158:
		case 159:
		case 160:
		case 161:
		case 162:
			if (validZone) {
				int pw3 = sourceCode - 131 + 26;
				packet2 = new StringBuilder("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(pw3, 0)).append("\r\n")
						.toString().getBytes();
				zm.zones[index].selectSourceIndex(pw3);
				toggled = true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(pw3), 2048, index));
				zm.notifyMatching(new NetworkEvent(this, 1, index));
			}
			break;
		// Code 163 + n selects source 26 + n with mask 128 and powers the zone, like 108..123.
		case 163:
		case 164:
		case 165:
		case 166:
		case 167:
		case 168:
		case 169:
		case 170:
		case 171:
		case 172:
		case 173:
		case 174:
		case 175:
		case 176:
		case 177:
		case 178:
		case 179:
		case 180:
		case 181:
		case 182:
		case 183:
		case 184:
		case 185:
		case 186:
		case 187:
		case 188:
		case 189:
		case 190:
		case 191:
		case 192:
		case 193:
		case 194:
			if (validZone) {
				int pw4 = sourceCode - 163 + 26;
				packet2 = new StringBuilder("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(pw4, 128)).append("\r\n")
						.toString().getBytes();
				ZoneManager.Zone target = zm.zones[index];
				ZoneManager.ZoneSet zoneSet = zm.zoneSetAt(index);
				if (zoneSet != null && zoneSet.shared) {
					for (ZoneManager.Zone member : zoneSet.zones) {
						if (member != target && zoneSet.locked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target.selectSourceIndex(pw4);
				target.powered = true;
				toggled = true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(pw4), 2048, index));
				zm.notifyMatching(new NetworkEvent(this, 1, index));
			}
			break;
		// Without a release action, opens the config page of the device whose cache is the zone's
		// bound input, or of the runtime host when none is found.
		case 195:
			if (actionTarget == null) {
				String host = null;
				if (validZone && zm.zones[index].boundInput != null) {
					for (Device device : JalrarenHelper.session.devices) {
						for (int i = 0; i < ZoneManager.MAX_ZONES; i++) {
							if (device.cache == zm.zones[index].boundInput) {
								InetAddress address = device.address;
								if (address != null) {
									host = AddressUtil.format(address);
								}
								break;
							}
						}
					}
				}
				if (host == null) {
					host = AppRuntime.instance().getHostAddress();
				}
				if (host != null) {
					JalrarenHelper.sendMessage(14,
							new Intent("android.intent.action.VIEW",
									Uri.parse("http://" + host + "/config/")));
				}
			}
			break;
		// Selects this zone through the manager and broadcasts only when currentZone changes.
		case 196: {
			boolean doUpdate = zm.currentZone != index;
			zm.selectZone(LayoutUtils.getActivity(getContext()), page, index);
			toggled = !toggled;
			refreshDrawableState();
			if (doUpdate) {
				zm.notifyAll(new NetworkEvent(this, 8388608, 255));
			}
			break;
		}
		case 197:
			break;
		// Bass steps by 2 within -12..12; for example 11 becomes 12 and a further press sends
		// nothing. The packet is the result of b_2.c called with the zone, the prefix builder and
		// the new value.
		case 198:
			if (validZone) {
				int n = Math.min(zm.zones[index].bass + 2, 12);
				if (n != zm.zones[index].bass) {
					StringBuilder packetBuilder = new StringBuilder("05");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].bass = n;
					zm.notifyMatching(new NetworkEvent(this, 64, index));
				}
			}
			break;
		case 199:
			if (validZone) {
				int n = Math.max(zm.zones[index].bass - 2, -12);
				if (n != zm.zones[index].bass) {
					StringBuilder packetBuilder = new StringBuilder("05");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].bass = n;
					zm.notifyMatching(new NetworkEvent(this, 64, index));
				}
			}
			break;
		// Treble steps like bass, by 2 within -12..12.
		case 200:
			if (validZone) {
				int n = Math.min(zm.zones[index].treble + 2, 12);
				if (n != zm.zones[index].treble) {
					StringBuilder packetBuilder = new StringBuilder("06");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].treble = n;
					zm.notifyMatching(new NetworkEvent(this, 128, index));
				}
			}
			break;
		case 201:
			if (validZone) {
				int n = Math.max(zm.zones[index].treble - 2, -12);
				if (n != zm.zones[index].treble) {
					StringBuilder packetBuilder = new StringBuilder("06");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].treble = n;
					zm.notifyMatching(new NetworkEvent(this, 128, index));
				}
			}
			break;
		// Balance steps by 1 within -20..20.
		case 202:
			if (validZone) {
				int n = Math.max(zm.zones[index].balance - 1, -20);
				if (n != zm.zones[index].balance) {
					StringBuilder packetBuilder = new StringBuilder("07");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].balance = n;
					zm.notifyMatching(new NetworkEvent(this, 256, index));
				}
			}
			break;
		case 203:
			if (validZone) {
				int n = Math.min(zm.zones[index].balance + 1, 20);
				if (n != zm.zones[index].balance) {
					StringBuilder packetBuilder = new StringBuilder("07");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].balance = n;
					zm.notifyMatching(new NetworkEvent(this, 256, index));
				}
			}
			break;
		// maxBass steps by 2 within -12..12.
		case 204:
			if (validZone) {
				int n = Math.min(zm.zones[index].maxBass + 2, 12);
				if (n != zm.zones[index].maxBass) {
					StringBuilder packetBuilder = new StringBuilder("44");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].maxBass = n;
					zm.notifyMatching(new NetworkEvent(this, 512, index));
				}
			}
			break;
		case 205:
			if (validZone) {
				int n = Math.max(zm.zones[index].maxBass - 2, -12);
				if (n != zm.zones[index].maxBass) {
					StringBuilder packetBuilder = new StringBuilder("44");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].maxBass = n;
					zm.notifyMatching(new NetworkEvent(this, 512, index));
				}
			}
			break;
		// maxVolume steps by 4 within 32..160. When the current volume is above the new maximum it
		// is lowered to it and the packet also carries a 04 command; for example maxVolume 100 and
		// volume 100 both become 96 on code 207.
		case 206:
			if (validZone) {
				int n = Math.min(zm.zones[index].maxVolume + 4, 160);
				if (n != zm.zones[index].maxVolume) {
					if (zm.zones[index].volume > n) {
						zm.zones[index].volume = n;
						StringBuilder packetBuilder2 = new StringBuilder("0D")
								.append(ByteSearch.toHexIndex(index))
								.append(ByteSearch.toHexVolume(n)).append("\r\n04");
						packet2 = android.support.v4.media.b_2.c(index, packetBuilder2, n, "\r\n");
						zm.notifyMatching(new NetworkEvent(this, 2, index));
					} else {
						StringBuilder packetBuilder = new StringBuilder("0D");
						packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					}
					zm.zones[index].maxVolume = n;
					zm.notifyMatching(new NetworkEvent(this, 8, index));
				}
			}
			break;
		case 207:
			if (validZone) {
				int n = Math.max(zm.zones[index].maxVolume - 4, 32);
				if (n != zm.zones[index].maxVolume) {
					if (zm.zones[index].volume > n) {
						zm.zones[index].volume = n;
						StringBuilder packetBuilder2 = new StringBuilder("0D")
								.append(ByteSearch.toHexIndex(index))
								.append(ByteSearch.toHexVolume(n)).append("\r\n04");
						packet2 = android.support.v4.media.b_2.c(index, packetBuilder2, n, "\r\n");
						zm.notifyMatching(new NetworkEvent(this, 2, index));
					} else {
						StringBuilder packetBuilder = new StringBuilder("0D");
						packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					}
					zm.zones[index].maxVolume = n;
					zm.notifyMatching(new NetworkEvent(this, 8, index));
				}
			}
			break;
		// minVolume steps by 4 within 0..160.
		case 208:
			if (validZone) {
				int n = Math.min(zm.zones[index].minVolume + 4, 160);
				if (n != zm.zones[index].minVolume) {
					StringBuilder packetBuilder = new StringBuilder("48");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].minVolume = n;
					zm.notifyMatching(new NetworkEvent(this, 16, index));
				}
			}
			break;
		case 209:
			if (validZone) {
				int n = Math.max(zm.zones[index].minVolume - 4, 0);
				if (n != zm.zones[index].minVolume) {
					StringBuilder packetBuilder = new StringBuilder("48");
					packet2 = android.support.v4.media.b_2.c(index, packetBuilder, n, "\r\n");
					zm.zones[index].minVolume = n;
					zm.notifyMatching(new NetworkEvent(this, 16, index));
				}
			}
			break;
		// Checks for updates and sends an empty request.
		case 210: {
			Activity activity3 = LayoutUtils.getActivity(getContext());
			if (activity3 instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity) activity3;
				mainActivity.checkForUpdates();
				mainActivity.sendRequest(null, 0, new String[0][]);
			}
			break;
		}
		// Steps the zone group's value by 4 within 0..160, only when the zone has a group and
		// receivesPfl is set; the event carries the group.
		case 211:
			if (validZone) {
				ZoneManager.ZoneGroup group = zm.zones[index].group;
				if (group != null && zm.zones[index].receivesPfl) {
					int gg = Math.min(group.value + 4, 160);
					if (gg != group.value) {
						StringBuilder packetBuilder = new StringBuilder("19");
						packet2 = android.support.v4.media.b_2.c(index, packetBuilder, gg, "\r\n");
						group.value = gg;
						zm.notifyMatching(new NetworkEvent(this, 4, index, group));
					}
				}
			}
			break;
		case 212:
			if (validZone) {
				ZoneManager.ZoneGroup group = zm.zones[index].group;
				if (group != null && zm.zones[index].receivesPfl) {
					int gg = Math.max(group.value - 4, 0);
					if (gg != group.value) {
						StringBuilder packetBuilder = new StringBuilder("19");
						packet2 = android.support.v4.media.b_2.c(index, packetBuilder, gg, "\r\n");
						group.value = gg;
						zm.notifyMatching(new NetworkEvent(this, 4, index, group));
					}
				}
			}
			break;
		// Codes 213..218 and 219..224 select sources 20..25, with mask 128 and power-on for the
		// higher code of each pair.
		case 213:
		case 219:
			if (validZone) {
				boolean on2 = sourceCode == 219;
				packet2 = new StringBuilder("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(20, on2 ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target7 = zm.zones[index];
				ZoneManager.ZoneSet zoneSet5 = zm.zoneSetAt(index);
				if (zoneSet5 != null && zoneSet5.shared) {
					for (ZoneManager.Zone member : zoneSet5.zones) {
						if (member != target7 && on2 && zoneSet5.locked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target7.selectSourceIndex(20);
				if (on2 && !target7.powered) {
					target7.powered = true;
				}
				toggled = true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(20), 2048, index));
			}
			break;
		case 214:
		case 220:
			if (validZone) {
				boolean on3 = sourceCode == 220;
				packet2 = new StringBuilder("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(21, on3 ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target8 = zm.zones[index];
				ZoneManager.ZoneSet zoneSet6 = zm.zoneSetAt(index);
				if (zoneSet6 != null && zoneSet6.shared) {
					for (ZoneManager.Zone member : zoneSet6.zones) {
						if (member != target8 && on3 && zoneSet6.locked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target8.selectSourceIndex(21);
				if (on3 && !target8.powered) {
					target8.powered = true;
				}
				toggled = true;
				refreshDrawableState();
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(21), 2048, index));
			}
			break;
		case 215:
		case 221:
			if (validZone) {
				boolean on4 = sourceCode == 221;
				packet2 = new StringBuilder("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(22, on4 ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target9 = zm.zones[index];
				ZoneManager.ZoneSet zoneSet7 = zm.zoneSetAt(index);
				if (zoneSet7 != null && zoneSet7.shared) {
					for (ZoneManager.Zone member : zoneSet7.zones) {
						if (member != target9 && on4 && zoneSet7.locked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target9.selectSourceIndex(22);
				if (on4 && !target9.powered) {
					target9.powered = true;
				}
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(22), 2048, index));
			}
			break;
		case 216:
		case 222:
			if (validZone) {
				boolean on5 = sourceCode == 222;
				packet2 = new StringBuilder("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(23, on5 ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target10 = zm.zones[index];
				ZoneManager.ZoneSet zoneSet8 = zm.zoneSetAt(index);
				if (zoneSet8 != null && zoneSet8.shared) {
					for (ZoneManager.Zone member : zoneSet8.zones) {
						if (member != target10 && on5 && zoneSet8.locked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target10.selectSourceIndex(23);
				if (on5 && !target10.powered) {
					target10.powered = true;
				}
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(23), 2048, index));
			}
			break;
		case 217:
		case 223:
			if (validZone) {
				boolean on6 = sourceCode == 223;
				packet2 = new StringBuilder("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(24, on6 ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target11 = zm.zones[index];
				ZoneManager.ZoneSet zoneSet9 = zm.zoneSetAt(index);
				if (zoneSet9 != null && zoneSet9.shared) {
					for (ZoneManager.Zone member : zoneSet9.zones) {
						if (member != target11 && on6 && zoneSet9.locked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target11.selectSourceIndex(24);
				if (on6 && !target11.powered) {
					target11.powered = true;
				}
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(24), 2048, index));
			}
			break;
		case 218:
		case 224:
			if (validZone) {
				boolean on7 = sourceCode == 224;
				packet2 = new StringBuilder("03")
						.append(ByteSearch.toHexIndex(index))
						.append(ByteSearch.toHexMasked(25, on7 ? 128 : 0))
						.append("\r\n").toString().getBytes();
				ZoneManager.Zone target12 = zm.zones[index];
				ZoneManager.ZoneSet zoneSet10 = zm.zoneSetAt(index);
				if (zoneSet10 != null && zoneSet10.shared) {
					for (ZoneManager.Zone member : zoneSet10.zones) {
						if (member != target12 && on7 && zoneSet10.locked && !member.powered) {
							member.powered = true;
						}
					}
				}
				target12.selectSourceIndex(25);
				if (on7 && !target12.powered) {
					target12.powered = true;
				}
				zm.notifyMatching(new NetworkEvent(Integer.valueOf(25), 2048, index));
			}
			break;
		case 277: {
			// Shows a confirmation dialog; ConfirmDialogListener runs on OK, and cancel does
			// nothing.
			AlertDialog.Builder ab = new AlertDialog.Builder(LayoutUtils.getActivity(getContext()));
			// The title, message and icon calls lost their arguments; only the buttons are known.
			ab.setPositiveButton(android.R.string.ok, new ConfirmDialogListener(this));
			ab.setNegativeButton(android.R.string.cancel, null);
			ab.create().show();
			break;
		}
		// Flips the enclosing container's toggle state, passing 2 along.
		case 278: {
			Container container = Container.findContainerForItem(this);
			if (container != null) {
				container.setToggled(container.attributes.toggleState == 0, 2);
			}
			break;
		}
		// 279 and 280 start group or multi selection on the matching container, if found.
		case 279: {
			Container container = Container.findGroupContainer(this, 3, false);
			if (container != null) {
				container.startGroupSelection();
			}
			break;
		}
		case 280: {
			Container container = Container.findGroupContainer(this, 9, true);
			if (container != null) {
				container.startMultiSelection();
			}
			break;
		}
		case 281:
			Container.findGroupContainer(this, 1, false);
			break;
		case 282:
			Container.findGroupContainer(this, 1, false);
			break;
		// 283..286 act on the first container in the root page's content.
		case 283: {
			Container container = Container.findFirstContainer(page.getRootPage().detach);
			if (container != null) {
				container.editCurrentGroup();
			}
			break;
		}
		case 284: {
			Container container = Container.findFirstContainer(page.getRootPage().detach);
			if (container != null) {
				container.setSelectModeState(11);
				break;
			}
			// Without a container, 284 scrolls a page obtained from the root content to the top,
			// when there is one.
			Page page2 = android.support.v4.media.e_2.c(page.getRootPage().detach);
			if (page2 != null) {
				page2.scrollToTop();
			}
			break;
		}
		case 285: {
			Container container = Container.findFirstContainer(page.getRootPage().detach);
			if (container != null) {
				container.setSelectModeState(10);
			}
			break;
		}
		case 286: {
			Container container = Container.findFirstContainer(page.getRootPage().detach);
			if (container != null) {
				container.toggleAllActivated();
			}
			break;
		}
		// 287 flips only its own look.
		case 287:
			toggled = !toggled;
			refreshDrawableState();
			break;
		case 288:
			break;
		// Puts the page's selected zone into this zone's group. The flag byte starts at 17,
		// becomes 19 when the selected zone does not receive volume and gains bit 4 when
		// receivesPfl is false; for example neither gives 19 | 4 = 23.
		case 289:
			if (validZone) {
				int selected = page.selectedIndex;
				if (selected >= 0 && selected < ZoneManager.MAX_ZONES && selected != index) {
					byte ids = 17;
					if (!zm.zones[selected].receivesVolume) {
						ids = (byte) 19;
					}
					packet2 = String.format("18FF%s%02X%02X\r\n",
							ByteSearch.toHexByte(!zm.zones[selected].receivesPfl ? (byte) (ids | 4) : ids),
							Integer.valueOf(page.selectedIndex),
							Integer.valueOf(index)).getBytes();
					zm.zones[page.selectedIndex].group = zm.zones[index].group;
					zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
				}
			}
			break;
		// Flips receivesVolume of the page's selected zone when its grouped flag is set and, when
		// it has a group, sends the same flag byte as 289 for the first zone in that group whose
		// grouped flag is false.
		case 290: {
			int selected = page.selectedIndex;
			if (selected >= 0 && selected < ZoneManager.MAX_ZONES && zm.zones[selected].grouped) {
				zm.zones[selected].receivesVolume = !zm.zones[selected].receivesVolume;
				if (zm.zones[selected].group != null) {
					byte ids2 = 17;
					if (!zm.zones[selected].receivesVolume) {
						ids2 = (byte) 19;
					}
					byte flags2 = !zm.zones[selected].receivesPfl ? (byte) (ids2 | 4) : ids2;
					StringBuilder pb = new StringBuilder("18FF")
							.append(ByteSearch.toHexByte(flags2))
							.append(String.format("%02X", Integer.valueOf(page.selectedIndex)));
					for (ZoneManager.Zone zone : zm.zones) {
						if (zone.group == zm.zones[page.selectedIndex].group && !zone.grouped) {
							packet2 = pb.append(String.format("%02X\r\n", Integer.valueOf(zone.index)))
									.toString().getBytes();
							zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
							break;
						}
					}
				}
			}
			break;
		}
		// Same as 290 for receivesPfl.
		case 291: {
			int selected = page.selectedIndex;
			if (selected >= 0 && selected < ZoneManager.MAX_ZONES && zm.zones[selected].grouped) {
				zm.zones[selected].receivesPfl = !zm.zones[selected].receivesPfl;
				if (zm.zones[selected].group != null) {
					byte ids3 = 17;
					if (!zm.zones[selected].receivesVolume) {
						ids3 = (byte) 19;
					}
					byte flags3 = !zm.zones[selected].receivesPfl ? (byte) (ids3 | 4) : ids3;
					StringBuilder pb2 = new StringBuilder("18FF")
							.append(ByteSearch.toHexByte(flags3))
							.append(String.format("%02X", Integer.valueOf(page.selectedIndex)));
					for (ZoneManager.Zone zone : zm.zones) {
						if (zone.group == zm.zones[page.selectedIndex].group && !zone.grouped) {
							packet2 = pb2.append(String.format("%02X\r\n", Integer.valueOf(zone.index)))
									.toString().getBytes();
							zm.notifyMatching(new NetworkEvent(this, 33554432, 255));
							break;
						}
					}
				}
			}
			break;
		}
		// Opens the Preferences activity.
		case 295: {
			Activity act2 = LayoutUtils.getActivity(getContext());
			if (act2 != null) {
				act2.startActivity(new Intent(act2.getBaseContext(), Preferences.class));
			}
			break;
		}
		// Builds a command from buttonParams through the zone's command state; nothing is sent
		// when appendCommand returns false.
		case 297:
			if (buttonParams != null && validZone && zm.zones[index].commandState != null) {
				StringBuilder builder = new StringBuilder("57");
				builder.append(ByteSearch.toHexIndex(index));
				if (zm.zones[index].commandState.appendCommand(buttonParams, builder)) {
					packet2 = builder.append("\r\n").toString().getBytes();
				}
			}
			break;
		// Outside 68..99, attribute buttons send a boolean request with mode 9, and buttons with
		// no variable or applet flip their own look.
		default:
			if (sourceCode < 68 || sourceCode > 99) {
				ZoneManager.Attribute request = pendingRequest;
				if (request != null && request.getType() == 0 && iconGap > -1) {
					if (!request.isFlagged()) {
						for (Device device : JalrarenHelper.session.devices) {
							if (device.index == iconGap) {
								device.ensurePinger().sendCommand(request.bytes, 9, Boolean.TRUE);
								break;
							}
						}
					}
				} else if (action == null && actionListener == null) {
					toggled = !toggled;
					refreshDrawableState();
				}
			}
			// Codes from 300 up are handed to the applet that owns this button.
			if (actionListener != null && sourceCode >= 300) {
				Activity activity = LayoutUtils.getActivity(getContext());
				if (activity instanceof MainActivity) {
					// Only the first matching applet gets message 11.
					for (Object item : ((MainActivity) activity).applets) {
						AppletBase applet = (AppletBase) item;
						if (applet.isOnPage(this) && applet.isSupportedType(sourceCode)) {
							Handler handler = HandlerHolder.getInstance().getHandler();
							if (handler != null) {
								handler.obtainMessage(11, new HandlerHolder.Request(applet, this)).sendToTarget();
							}
							break;
						}
					}
				}
			}
			break;
		}

		// Visibility of linked items follows the final toggled state.
		NodeStyle style = attributes;
		if (style != null && (style.visibilityFlags & 0x40) != 0) {
			Container.updateVisibility(this, 64, toggled, false);
		}
		// True when nothing had to be sent, or when connected and the send succeeded; false only
		// when a packet existed and could not be sent.
		return (packet2 == null || (AppRuntime.instance().isConnected() && AppRuntime
				.instance().send(packet2, packet2.length)));
	}

    /**
     * A primary press marks an action pending only if actionSpec exists, runs it with actionFlags
     * 32 and records in confirmRequired that the down action was sent; onPressRelease checks that
     * flag.
     */
    public final void onPressDown() {
        boolean z = this.actionSpec != null;
        this.actionPending = z;
        // Code 195 without a release action opens the config page first.
        openConfigPage();
        // actionFlags is set just before each runActions call; keep each value paired with its call
        // when reordering steps.
        this.actionFlags = 32;
        runActions(this.actionSpec, true);
        // clickable and the pressed look stay set until release or cancel.
        this.clickable = true;
        setManuallyPressed(true);
        this.confirmRequired = true;
        // Only the first applet on this page that supports sourceCode gets message 11; the loop
        // returns after that applet even when no handler is available.
        if (this.actionListener != null && this.sourceCode >= 300) {
            Activity scanForActivity = LayoutUtils.getActivity(getContext());
            if (scanForActivity instanceof MainActivity) {
                Iterator<?> it = ((MainActivity) scanForActivity).applets.iterator();
                while (true) {
                    if (it.hasNext()) {
                        AppletBase next = (AppletBase) it.next();
                        if (next.isOnPage(this) && next.isSupportedType(this.sourceCode)) {
                            Handler handlerC = HandlerHolder.getInstance().getHandler();
                            if (handlerC != null) {
                                handlerC.obtainMessage(11, new HandlerHolder.Request(next, this)).sendToTarget();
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
     * A secondary press runs altPressAction with actionFlags 16 and clears confirmRequired, so the
     * following release does not repeat actionSpec.
     */
    public final void onSecondaryPressDown() {
        String action = this.altPressAction;
        this.actionPending = action != null;
        this.actionFlags = 16;
        runActions(action, true);
        this.clickable = true;
        setManuallyPressed(true);
        this.confirmRequired = false;
        // Applets are notified the same way as in onPressDown.
        if (this.actionListener != null && this.sourceCode >= 300) {
            Activity scanForActivity = LayoutUtils.getActivity(getContext());
            if (scanForActivity instanceof MainActivity) {
                Iterator<?> it = ((MainActivity) scanForActivity).applets.iterator();
                while (true) {
                    if (it.hasNext()) {
                        AppletBase next = (AppletBase) it.next();
                        if (next.isOnPage(this) && next.isSupportedType(this.sourceCode)) {
                            Handler handlerC = HandlerHolder.getInstance().getHandler();
                            if (handlerC != null) {
                                handlerC.obtainMessage(11, new HandlerHolder.Request(next, this)).sendToTarget();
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
     * Release always ends by running actionTarget with actionFlags 64; in orientation 1, after a
     * primary press, it first runs actionSpec again with actionFlags 0.
     */
    public final void onPressRelease() {
        this.actionPending = false;
        this.clickable = false;
        setManuallyPressed(false);
        // Stopping the repeat and playing the sound happen under the button's lock, the same lock
        // onTouchEvent holds around dispatchAction.
        synchronized (this) {
            unRegisterCallback();
            playPressSound();
        }
        if (this.confirmRequired && this.orientation == 1) {
            openConfigPage();
            this.actionFlags = 0;
            runActions(this.actionSpec, false);
        }
        this.actionFlags = 64;
        runActions(this.actionTarget, false);
    }

    /**
     * Sound priority is the button's actionArgument, then the page host's clickSound, then the default
     * click only when sounds are enabled globally; suppressNextSound swallows exactly one sound.
     */
    public final void playPressSound() {
        if (this.soundEnabled) {
            if (this.suppressNextSound) {
                this.suppressNextSound = false;
                return;
            }
            String str = this.actionArgument;
            String soundUrl = null;
            if (str != null) {
                // The last group found wins; if the pattern matches nothing, null is passed to
                // playSound.
                Matcher matcher = JalrarenHelper.pattern.matcher(str);
                while (matcher.find()) {
                    soundUrl = matcher.group(1);
                }
                JalrarenHelper.SoundPlayer.playSound(soundUrl);
                return;
            }
            // Reached only when actionArgument is null; page and page.host must be set by then.
            String str2 = this.page.host.clickSound;
            if (str2 != null) {
                Matcher matcher2 = JalrarenHelper.pattern.matcher(str2);
                while (matcher2.find()) {
                    soundUrl = matcher2.group(1);
                }
                JalrarenHelper.SoundPlayer.playSound(soundUrl);
                return;
            }
            if (JalrarenHelper.sounds) {
                JalrarenHelper.SoundPlayer.playClickSound();
            }
        }
    }

    /**
     * Applies the toggled or normal look after a state change: background state, hit shape,
     * overlay node and text style. It returns early during layoutOverlay's relayout so that
     * relayout cannot re-enter it.
     */
    @Override
    public final void drawableStateChanged() {
        boolean z3;
        boolean z4;
        if (this.relayoutInProgress) {
            return;
        }
        super.drawableStateChanged();
        if (this.toggled) {
            // The background gets STATE_UNPRESSED_ACTIVE only when its state lacks the scanned
            // attribute value; setState returns true only on a real change, and then the drawable
            // is redrawn and the hit shape recomputed.
            if (this.showPressedBackground && getBackground() != null) {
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
                if (!z4 && getBackground().setState(STATE_UNPRESSED_ACTIVE)) {
                    invalidateDrawable(getBackground());
                    updateStateDrawable(getWidth(), getHeight());
                }
            }
            YogaNode yogaNode = this.altNode;
            // Swaps to altNode only when it is hidden, so repeated calls do not relayout.
            if (yogaNode != this.layoutNode && yogaNode != null && yogaNode.getDisplay() == YogaDisplay.NONE) {
                this.layoutNode.setDisplay(YogaDisplay.NONE);
                this.altNode.setDisplay(YogaDisplay.FLEX);
                layoutOverlay(this.altNode, false);
            }
            // With a normal typeface, the text is cleared here; it is set again below only when
            // boldTypeface is set.
            if (this.normalTypeface != null) {
                setText((CharSequence) null);
            }
            // autoSize requires clickListener to be set; it is used here without a null check.
            if (this.autoSize) {
                if (this.clickListener.getBackground().setState(STATE_UNPRESSED_ACTIVE)) {
                    invalidateDrawable(this.clickListener.getBackground());
                }
            } else {
                BlankView blankView = this.clickListener;
                if (blankView != null && blankView.getBackground().setState(STATE_UNPRESSED_ACTIVE)) {
                    invalidateDrawable(this.clickListener.getBackground());
                }
                if (this.boldTypeface != null) {
                    if (this.altVisible) {
                        // Live text gets fixed padding when the host orientation is not -1 and
                        // loading is off.
                        if (this.page.host.orientation != -1 && !this.loading) {
                            setPadding(10, 5, 10, 5);
                        }
                        String str = this.displayText;
                        if (str == null || !str.contentEquals(getText())) {
                            setText(this.displayText);
                        }
                    } else {
                        String str2 = this.boldText;
                        if (str2 == null || !str2.contentEquals(getText())) {
                            setText(this.boldText);
                        }
                    }
                    setGravity(this.altGravity);
                    setTextColor(this.altTextColor);
                    setTypeface(this.boldTypeface);
                    int paintFlags = getPaintFlags();
                    // Flag 4 adds an underline, flag 8 a strike-through.
                    if ((this.boldPaintFlags & 4) != 0) {
                        paintFlags |= 8;
                    }
                    if ((this.boldPaintFlags & 8) != 0) {
                        paintFlags |= 16;
                    }
                    setPaintFlags(paintFlags);
                }
            }
        } else {
            // Untoggled: the hit shape is recomputed unless the background holds the scanned
            // attribute value.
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
                if (!z3) {
                    updateStateDrawable(getWidth(), getHeight());
                }
            }
            // Swaps back to layoutNode only when it is hidden.
            YogaNode yogaNode3 = this.layoutNode;
            if (this.altNode != yogaNode3 && yogaNode3 != null && yogaNode3.getDisplay() == YogaDisplay.NONE) {
                this.layoutNode.setDisplay(YogaDisplay.FLEX);
                this.altNode.setDisplay(YogaDisplay.NONE);
                layoutOverlay(this.layoutNode, false);
            }
            if (this.autoSize) {
                if (this.clickListener.getBackground().setState(TextView.ENABLED_STATE_SET)) {
                    invalidateDrawable(this.clickListener.getBackground());
                }
            } else {
                // With a bold typeface, the toggled text is cleared before the normal text is
                // applied below.
                if (this.boldTypeface != null) {
                    setText((CharSequence) null);
                }
                BlankView blankView2 = this.clickListener;
                if (blankView2 != null && blankView2.getBackground().setState(TextView.ENABLED_STATE_SET)) {
                    invalidateDrawable(this.clickListener.getBackground());
                }
            }
            if (this.normalTypeface != null) {
                if (this.loading) {
                    if (this.page.host.orientation != -1 && !this.altVisible) {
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
                setGravity(this.borderWidth);
                setTextColor(this.normalTextColor);
                setTypeface(this.normalTypeface);
                int paintFlags2 = getPaintFlags();
                if ((this.maxLines & 4) != 0) {
                    paintFlags2 |= 8;
                }
                if ((this.maxLines & 8) != 0) {
                    paintFlags2 |= 16;
                }
                setPaintFlags(paintFlags2);
            }
        }
    }

    /**
     * Recalculates the page layout, then sizes clickListener to the node's box scaled by the
     * host's factors and offset by this view's position; for example a node 40 units wide with
     * scaleX 1.5 gives 60 px.
     */
    public final void layoutOverlay(YogaNode yogaNode, boolean z) {
        this.page.calculateLayout2();
        if (this.clickListener != null) {
            int iRound = Math.round(yogaNode.getLayoutWidth() * this.page.host.scaleX);
            int iRound2 = Math.round(yogaNode.getLayoutHeight() * this.page.host.scaleY);
            this.clickListener.measure(View.MeasureSpec.makeMeasureSpec(iRound, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iRound2, View.MeasureSpec.EXACTLY));
            int iRound3 = Math.round(yogaNode.getLayoutX() * this.page.host.scaleX) + getLeft();
            int iRound4 = Math.round(yogaNode.getLayoutY() * this.page.host.scaleY) + getTop();
            this.clickListener.layout(iRound3, iRound4, iRound + iRound3, iRound2 + iRound4);
        }
        // When z is false, this view is remeasured at its current size and laid out again, with
        // relayoutInProgress making drawableStateChanged ignore changes meanwhile; onLayout passes
        // true so it does not re-enter itself.
        if (!z) {
            this.relayoutInProgress = true;
            forceLayout();
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), 1073741824), View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), 1073741824));
            int left = getLeft();
            int top = getTop();
            onLayout(false, left, top, getMeasuredWidth() + left, getMeasuredHeight() + top);
            this.relayoutInProgress = false;
        }
    }

    /**
     * Only orientation 1 reacts to touches; action 1 is up, 2 is move and 3 is cancel, and anything
     * else, such as down, is ignored.
     */
    public final void handleTouch(MotionEvent motionEvent) {
        if (this.orientation == 1) {
            int action = motionEvent.getAction();
            if (action != 1) {
                if (action != 2) {
                    if (action != 3) {
                        return;
                    }
                    // A cancel, including the synthetic one built below, runs startRequest.
                    startRequest();
                    return;
                } else {
                    // Moving outside the view cancels the touch.
                    if (motionEvent.getX() < 0.0f || motionEvent.getX() > getWidth() || motionEvent.getY() < 0.0f || motionEvent.getY() > getHeight()) {
                        // The synthetic cancel goes through onTouchEvent, which resets the press
                        // and calls back here with action 3.
                        MotionEvent motionEventObtain = MotionEvent.obtain(motionEvent);
                        motionEventObtain.setAction(3);
                        onTouchEvent(motionEventObtain);
                        motionEventObtain.recycle();
                        return;
                    }
                    return;
                }
            }
            // An up while clickable is still set and cancelOnRelease is off sends nothing.
            if (this.clickable && !this.cancelOnRelease) {
                return;
            }
            startRequest();
        }
    }

    @Override
    public final LayoutItem copyWith(Container container, LayoutItem.CloneParams params) {
        // Fields set here may be overridden by params below; buttonParams and attributes are
        // cloned, while texts, images, styles and bindings are shared by reference.
        ActionButton copy = new ActionButton(getContext(), this.page);
        copy.actionCode = this.actionCode;
        copy.index = this.index;
        copy.followZone = this.followZone;
        copy.sourceCode = this.sourceCode;
        ButtonParams params2 = this.buttonParams;
        // buttonParams is cloned and its owner cleared, so bindSource in the copy's onAttach
        // registers it.
        copy.buttonParams = params2 != null ? (ButtonParams) params2.clone() : null;
        if (copy.buttonParams != null) {
            copy.buttonParams.owner = null;
        }
        if (params != null) {
            // Each copy gets the next id from params, and a fixed zone stops zone following.
            copy.actionCode = params.nextId++;
            int zone = params.zone;
            if (zone != -1) {
                copy.index = zone;
                copy.followZone = false;
            }
            int source = params.source;
            if (source != -1) {
                // setSource maps the source into the copy's code range, which is why sourceCode is
                // copied first.
                copy.setSource(source);
            }
            // With a group, volume up and down (3, 4) become group value steps (211, 212).
            if (params.group != null) {
                int type = this.sourceCode;
                if (type == 3) {
                    copy.sourceCode = 211;
                } else if (type == 4) {
                    copy.sourceCode = 212;
                }
            }
        }
        if (this.clickListener != null) {
            copy.clickListener = new BlankView(getContext());
            copy.clickListener.setClickable(false);
            Drawable background = this.clickListener.getBackground();
            if (background != null) {
                // New drawables from the constant state let the copy's state change without
                // changing the original's.
                copy.clickListener.setBackground(background.getConstantState().newDrawable());
            }
        }
        Drawable background2 = getBackground();
        if (background2 != null) {
            copy.setBackground(background2.getConstantState().newDrawable());
        }
        copy.setId(copy.actionCode);
        copy.hasAction = this.hasAction;
        copy.actionListener = this.actionListener;
        copy.iconGap = this.iconGap;
        copy.dataKey = this.dataKey;
        copy.tag = this.tag;
        copy.rowIndex = this.rowIndex;
        copy.columnIndex = this.columnIndex;
        copy.groupId = this.groupId;
        copy.normalTypeface = this.normalTypeface;
        copy.boldTypeface = this.boldTypeface;
        copy.letterSpacing = this.letterSpacing;
        copy.boldTextSize = this.boldTextSize;
        copy.maxLines = this.maxLines;
        copy.boldPaintFlags = this.boldPaintFlags;
        copy.borderWidth = this.borderWidth;
        copy.altGravity = this.altGravity;
        copy.normalText = this.normalText;
        copy.boldText = this.boldText;
        copy.normalTextColor = this.normalTextColor;
        copy.altTextColor = this.altTextColor;
        copy.extraBytes = this.extraBytes;
        copy.showPressedBackground = this.showPressedBackground;
        copy.autoSize = this.autoSize;
        copy.dataBinding = this.dataBinding;
        copy.actionSpec = this.actionSpec;
        copy.animating = this.animating;
        copy.altPressAction = this.altPressAction;
        copy.actionTarget = this.actionTarget;
        copy.page = this.page;
        copy.fallbackWidth = this.fallbackWidth;
        copy.fallbackHeight = this.fallbackHeight;
        copy.extraText = this.extraText;
        copy.displayMode = this.displayMode;
        copy.pageSyncEnabled = this.pageSyncEnabled;
        copy.loading = this.loading;
        copy.altVisible = this.altVisible;
        copy.displayText = this.displayText;
        copy.iconRes = this.iconRes;
        copy.checkedDrawable = this.checkedDrawable;
        copy.pressAnimation = this.pressAnimation;
        copy.disabledDrawable = this.disabledDrawable;
        copy.backgroundDrawable = this.backgroundDrawable;
        copy.fillStyle = this.fillStyle;
        copy.backgroundSpec = this.backgroundSpec;
        copy.altStyleHolder = this.altStyleHolder;
        copy.borderWidth = this.borderWidth;
        copy.borderColor = this.borderColor;
        copy.cornerRadius = this.cornerRadius;
        // Node style and z order are copied; children are added below.
        copy.baseNode.copyStyle(this.baseNode);
        copy.baseNode.setZOrder(this.baseNode.getZOrder());
        NodeStyle style = this.attributes;
        if (style != null) {
            try {
                // If cloning fails, the copy keeps a null attributes.
                copy.attributes = (NodeStyle) style.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        // With an overlay view, the copy gets its own NodeView holding cloned children and the
        // copy's base node.
        if (this.overlayView != null) {
            copy.overlayView = new NodeView(getContext());
            copy.overlayView.getYogaNode().copyStyle(this.overlayView.getYogaNode());
            copyChildren(this.overlayView.getYogaNode(), copy.overlayView.getYogaNode());
            copy.overlayView.addChild(copy, copy.getNode());
            YogaNode nodeFindNodeByData = findNodeByData(this.overlayView.getYogaNode(), this.clickListener);
            // The copied children still carry the original clickListener as their data, so the
            // copy's tree is searched for that same view; the loop below then rebinds each of
            // those nodes to copy.clickListener.
            YogaNode nodeFindNodeByData2 = copy.findNodeByData(copy.overlayView.getYogaNode(), this.clickListener);
            YogaNode owner = nodeFindNodeByData.getOwner();
            YogaNode owner2 = nodeFindNodeByData2.getOwner();
            // Siblings are paired by position, so the copy's layout and alt nodes sit at the same
            // slots, and each paired node is added to the overlay view with copy.clickListener.
            for (int childCount = owner.getChildCount() - 1; childCount >= 0; childCount--) {
                YogaNode childAt = owner.getChildAt(childCount);
                YogaNode childAt2 = owner2.getChildAt(childCount);
                if (this.layoutNode == childAt) {
                    copy.layoutNode = childAt2;
                } else if (this.altNode == childAt) {
                    copy.altNode = childAt2;
                }
                childAt2.setData(copy.clickListener);
                copy.overlayView.addChild(copy.clickListener, childAt2);
            }
        } else {
            // Without an overlay, children are copied under the base node, and the pairing runs
            // only when both lookups succeed.
            copyChildren(this.baseNode, copy.baseNode);
            YogaNode nodeFindNodeByData3 = findNodeByData(this.baseNode, this.clickListener);
            YogaNode nodeFindNodeByData4 = copy.findNodeByData(copy.baseNode, this.clickListener);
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
                    childAt4.setData(copy.clickListener);
                }
            }
        }
        // A shared layout and alt node stays shared in the copy.
        if (this.layoutNode == this.altNode) {
            copy.altNode = copy.layoutNode;
        }
        return copy;
    }

    /**
     * Sets displayText only when the current look shows live text: altVisible while toggled,
     * loading otherwise.
     */
    public final void refreshText() {
        boolean z = this.toggled ? this.altVisible : this.loading;
        if (z) {
            setText(this.displayText);
        }
    }

    /**
     * Returns the source number a source-selecting code stands for, the inverse of setSource: 110
     * and 7 both give 2, and 163 gives 26. Codes 5 and 108 fall to the default and give 0, which
     * is also their source.
     */
    @Override
    public int getSource() {
        int i;
        switch (this.sourceCode) {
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
                int zone = this.index;
                // A index outside 0..95, including the unset value -1, gives 0 instead of
                // indexing zones.
                if (zone >= 0 && zone < ZoneManager.MAX_ZONES) {
                    return ZoneManager.getInstance().zones[this.index].getSource().index;
                }
                i = 0;
                break;
            default:
                i = 0;
                break;
        }
        return i;
    }

    /**
     * Accepts an event kind set when bottomPosition is -1 or holds every bit of flags; for example
     * mask 34816 accepts 2048 but not 1. Otherwise only descriptor buttons with purpose 2 and a
     * valid zone may still accept, through a mask chosen by their command byte.
     */
    @Override
    public final boolean onStatus(int flags) {
        int allowed = this.bottomPosition;
        if (allowed != -1 && (allowed & flags) != flags) {
            if (this.buttonParams != null) {
                int index = this.index;
                if (index >= 0 && index < ZoneManager.MAX_ZONES) {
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
     * Computes displayText for buttons showing live text. Inside a group container, a named group
     * shows its name, and an unnamed one lists its unpinned member zones from zone 1 up with zone
     * 0 last, in brackets.
     */
    public final void updateDisplayText() {
        if (loading || altVisible) {
            if (parentLayout != null) {
                Container container = Container.findGroupContainer(this, 3, false);
                if (container != null) {
                    ZoneManager.ZoneGroup group = container.zoneGroup;
                    if (group != null) {
                        String name = group.name;
                        if (name != null && !name.isEmpty()) {
                            displayText = container.zoneGroup.name;
                            return;
                        }
                        // List the names of the zones in this group, limited in length
                        StringBuilder builder = new StringBuilder(64).append("[ ");
                        // Zones are appended while the text is shorter than 64 characters; zone 0
                        // is added only if room remains, otherwise the trailing comma and space
                        // are removed.
                        for (int i = 1; i < ZoneManager.getInstance().zones.length && builder.length() < 64; i++) {
                            ZoneManager.Zone zone = ZoneManager.getInstance().zones[i];
                            if (zone.group == container.zoneGroup && !zone.pinned) {
                                builder.append(zone.getDisplayName(getContext()));
                                builder.append(", ");
                            }
                        }
                        ZoneManager.Zone firstZone = ZoneManager.getInstance().zones[0];
                        if (builder.length() < 64 && firstZone.group == container.zoneGroup && !firstZone.pinned) {
                            builder.append(firstZone.getDisplayName(getContext()));
                        } else {
                            builder.delete(builder.length() - 2, builder.length());
                        }
                        // Text longer than 65 characters is cut at 60 and ended with "...",
                        // leaving 63 characters before the closing bracket.
                        if (builder.length() > 65) {
                            builder.replace(60, builder.length(), "...");
                        }
                        displayText = builder.append(" ]").toString();
                        return;
                    }
                }
            }
            // Otherwise the zone's own name; onAttach calls this only with a valid index.
            displayText = ZoneManager.getInstance().zones[index].getDisplayName(getContext());
        }
    }

    /**
     * Adds the overlay view when there is one, since it holds the button; otherwise the button
     * itself with its base node.
     */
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
     * Restores the stored text size of the active font style unless sizeLocked. While toggled,
     * altStyleHolder is used when it has a typeface and a positive size; otherwise backgroundSpec
     * is used, also while toggled.
     */
    @Override
    public final void reset() {
        if (toggled) {
            FontStyle fontStyle = altStyleHolder;
            if (fontStyle != null && fontStyle.typeface != null && fontStyle.textSize > 0.0F) {
                float textSize = getTextSize();
                float styleSize = altStyleHolder.textSize;
                if (textSize != styleSize && !sizeLocked) {
                    setTextSizeDimension(0, styleSize);
                }
                return;
            }
        }
        FontStyle fontStyle = backgroundSpec;
        if (fontStyle != null && fontStyle.typeface != null && fontStyle.textSize > 0.0F) {
            float textSize = getTextSize();
            float styleSize = backgroundSpec.textSize;
            if (textSize != styleSize && !sizeLocked) {
                setTextSizeDimension(0, styleSize);
            }
        }
    }

    /**
     * Brings the view in line with toggled before the platform layout: overlay node, text, style,
     * padding, lines, ellipsize and size, remeasuring once if any of these changed. The whole step
     * is skipped while setManuallyPressed holds suppressLayout.
     */
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!suppressLayout) {
            YogaNode alt = altNode;
            YogaNode normal = layoutNode;
            if (alt != normal) {
                if (toggled) {
                    if (alt != null && alt.getDisplay() == YogaDisplay.NONE) {
                        layoutNode.setDisplay(YogaDisplay.NONE);
                        altNode.setDisplay(YogaDisplay.FLEX);
                        // true keeps layoutOverlay from laying out this view again inside
                        // onLayout.
                        layoutOverlay(altNode, true);
                    }
                } else if (normal != null && normal.getDisplay() == YogaDisplay.NONE) {
                    layoutNode.setDisplay(YogaDisplay.FLEX);
                    altNode.setDisplay(YogaDisplay.NONE);
                    layoutOverlay(layoutNode, true);
                }
            }

            boolean measureNeeded = false;
            // Styling runs only when the active look has live text or its own typeface.
            if (toggled ? altVisible || boldTypeface != null : loading || normalTypeface != null) {
                final String text;
                if (toggled) {
                    text = altVisible ? displayText : boldText;
                } else {
                    text = loading ? displayText : normalText;
                }
                if (text == null || !text.contentEquals(getText())) {
                    setText(text);
                    measureNeeded = true;
                }

                setGravity(toggled ? altGravity : borderWidth);
                setTextColor(toggled ? altTextColor : normalTextColor);
                setTypeface(toggled ? boldTypeface : normalTypeface);

                int paintFlags = getPaintFlags();
                int styleFlags = toggled ? boldPaintFlags : maxLines;
                if ((styleFlags & 4) != 0) {
                    paintFlags |= Paint.UNDERLINE_TEXT_FLAG;
                }
                if ((styleFlags & 8) != 0) {
                    paintFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
                }
                setPaintFlags(paintFlags);

                boolean paddingChanged;
                // Live text in exactly one of the two looks gets fixed padding, and only when the
                // current look is the one showing it; otherwise padding comes from the active
                // overlay node.
                if (page.host.orientation != -1 && (loading ^ altVisible)) {
                    paddingChanged = toggled == altVisible && setPaddingIfChanged(10, 5, 10, 5);
                } else {
                    final YogaNode node = toggled ? altNode : layoutNode;
                    if (node != null) {
                        // Padding is the node's box inside baseNode plus the node's own padding,
                        // scaled to pixels; for example x 10 and left padding 2 with scaleX 1.5
                        // give a left padding of 18.
                        final float nodeX = node.getLayoutX() + node.getLayoutPadding(YogaEdge.LEFT);
                        final float nodeY = node.getLayoutY() + node.getLayoutPadding(YogaEdge.TOP);
                        final float nodeRight = baseNode.getLayoutWidth() - node.getLayoutWidth() - nodeX + node.getLayoutPadding(YogaEdge.RIGHT);
                        final float nodeBottom = baseNode.getLayoutHeight() - node.getLayoutHeight() - nodeY + node.getLayoutPadding(YogaEdge.BOTTOM);
                        paddingChanged = setPaddingIfChanged((int) Math.round(nodeX * page.host.scaleX), (int) Math.round(nodeY * page.host.scaleY), (int) Math.round(nodeRight * page.host.scaleX), (int) Math.round(nodeBottom * page.host.scaleY));
                    } else if ((toggled ? layoutNode : altNode) != null) {
                        paddingChanged = setPaddingIfChanged(0, 0, 0, 0);
                    } else {
                        paddingChanged = false;
                    }
                }
                measureNeeded = measureNeeded || paddingChanged;

                if (!sizeLocked) {
                    // Live text is kept to one line, other text to ten.
                    setMaxLines((toggled ? altVisible : loading) ? 1 : 10);

                    switch (ellipsizeMode) {
                        case 0:
                            setEllipsize((toggled ? altVisible : loading) ? TextUtils.TruncateAt.MIDDLE : TextUtils.TruncateAt.END);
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

                    // A positive scale sets the text size and counts as a change if the size
                    // moved; without one, auto-size bounds come from fallbackWidth and
                    // fallbackHeight when an overlay node exists.
                    float fontScale = toggled ? boldTextSize : letterSpacing;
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

            // One exact remeasure at the current bounds lets the new text and padding take effect
            // before super.onLayout.
            if (measureNeeded) {
                measure(View.MeasureSpec.makeMeasureSpec(r - l, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(b - t, View.MeasureSpec.EXACTLY));
            }
        }

        super.onLayout(changed, l, t, r, b);
        // A size change rescales the hit polygon.
        if (changed) {
            updateStateDrawable(r - l, b - t);
        }

        // remember the laid-out text size in the active font style
        if (toggled) {
            FontStyle fontStyle = altStyleHolder;
            if (fontStyle != null && fontStyle.typeface != null) {
                float textSize = getTextSize();
                // Keeps the smallest positive size seen: stored 0 takes the current size, stored
                // 20 with current 16 becomes 16, and stored 20 with current 24 stays 20.
                if (fontStyle.textSize == 0f || (fontStyle.textSize > textSize && textSize > 0f)) {
                    fontStyle.textSize = textSize;
                }
                // A toggled look with a usable altStyleHolder stops here; otherwise backgroundSpec
                // records the size.
                return;
            }
        }
        FontStyle fontStyle = backgroundSpec;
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
        // An explicit pointer icon, or an unclickable or disabled view, falls back to the
        // platform's choice.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getPointerIcon() == null && isClickable() && isEnabled() ? PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_HAND) : super.onResolvePointerIcon(event, pointerIndex);
    }

    /**
     * Central touch handler. It returns false only when touch is disabled or a down misses the hit
     * polygon, and it lets handleTouch and the platform handler see the event at the end unless a
     * branch returned early.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (touchDisabled) {
            return false;
        }

        // A gesture blocked by a move-out cancel is recognized by its down time and swallowed
        // until a new down time arrives.
        if (blocked && lastClickTime == event.getDownTime()) {
            setManuallyPressed(false);
            return true;
        }
        blocked = false;
        lastClickTime = event.getDownTime();

        final int x = (int) event.getX();
        final int y = (int) event.getY();

        int action = event.getAction();
        // Moves track whether the finger is inside; leaving with long press off cancels the press,
        // tells handleTouch, blocks the gesture and returns.
        if (action == MotionEvent.ACTION_MOVE) {
            if (x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight()) {
                touchInside = true;
            } else {
                touchInside = false;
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
                IntPairArray shape = this.dataBinding;
                boolean inside;
                if (shape != null) {
                    float pointX = x;
                    float pointY = y;
                    int count = shape.count;
                    int crossings = 0;
                    // Fewer than 3 points leave crossings at 0, so the touch counts as outside.
                    // For a square (0,0) (10,0) (10,10) (0,10) and point (5,5), only the left edge
                    // crosses at x 0 < 5, giving one crossing: inside.
                    if (count >= 3) {
                        int previous = count - 1;
                        for (int current = 0; current < shape.count; current++) {
                            int[] ys = shape.ys;
                            if (ys[current] < pointY && ys[previous] >= pointY || ys[previous] < pointY && ys[current] >= pointY) {
                                int[] xs = shape.xs;
                                if (xs[current] <= pointX || xs[previous] <= pointX) {
                                    float startX = xs[current];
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
                // A miss clears the press and returns false, so the event is not consumed.
                if (!inside) {
                    pressPending = false;
                    setManuallyPressed(false);
                    touchHandled = true;
                    return false;
                }

                // This setPressed is the overridden one and only records checked; the pressed look
                // comes from setManuallyPressed.
                setPressed(true);

                // Delayed-press buttons show the pressed look later.
                if (delayMs == -1) {
                    setManuallyPressed(true);
                }

                // When actionSpec is null and sourceCode is below -1, only the hold task may
                // start. Otherwise a long-press button starts the hold task, a delayed-press
                // button waits 200 ms for attachment, and any other button runs onPressRelease
                // right at touch-down.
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
                    postDelayed(attachment, 200L);
                } else {
                    onPressRelease();
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // An up inside ends the pressed state; the actions follow in the switch below.
                setPressed(false);
                setManuallyPressed(false);
            }
        } else {
            cancelTouch();
            action = MotionEvent.ACTION_CANCEL;
        }

        // Long press is detected by clickState firing 500 ms after DOWN. A long-press action
        // turns this handling off.
        if (longPressEnabled && altPressAction == null) {
            switch (action) {
                // Down restarts the 500 ms long-press timer and the press count.
                case MotionEvent.ACTION_DOWN:
                    touchHandled = true;
                    removeCallbacks(clickState);
                    postDelayed(clickState, 500L);
                    pressCount = 0;
                    break;
                case MotionEvent.ACTION_UP:
                    removeCallbacks(clickState);
                    // After a long press the up does not dispatch; longPressMode decides whether a
                    // sound plays.
                    if (longPressed) {
                        longPressed = false;
                        if (longPressMode != 0) {
                            trackClick();
                        }
                    } else {
                        pressPending = false;
                        // Delayed-press buttons finish a still-pending delay like handleRelease;
                        // if the delay already fired, they dispatch now under the lock.
                        if (delayMs > -1) {
                            touchHandled = true;
                            if (delayedPressPending) {
                                removeCallbacks(attachment);
                                onPressRelease();
                                pressCount = 0;
                                handleTouch(event);
                                if (touchInside) {
                                    if (!actionDone) {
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
                            // Plain buttons dispatch on up; touchHandled false makes the block
                            // below finish the gesture.
                            touchHandled = false;
                            setManuallyPressed(false);
                            synchronized (this) {
                                dispatchAction();
                                trackClick();
                            }
                        }
                    }

                    // Handled ups leave the switch; an unhandled one runs actionTarget when inside
                    // and returns without calling the platform handler.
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

                // Cancel stops both timers and clears the press state.
                case MotionEvent.ACTION_CANCEL:
                    longPressed = false;
                    removeCallbacks(clickState);
                    if (attachment != null) {
                        removeCallbacks(attachment);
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

        // Paths that reach here let handleTouch see the event and then the platform handler.
        handleTouch(event);
        super.onTouchEvent(event);
        return true;
    }

    @Override
    public final void onEvent(NetworkEvent event) {
        // Without the main handler nothing is posted.
        Handler handler = JalrarenHelper.getHandler();
        if (handler == null) {
            return;
        }

        // zone events only concern this button when they target its zone or a set containing it
        if ((event.kind & 0xf0000000) == 0) {
            // Kinds with any of the top four bits bypass this filter. Value 255 and events for
            // this zone pass; other zones pass only through a set containing this zone, for
            // example a button on zone 3 gets a kind 2 event for zone 5 when both share an active
            // set.
            if (index != event.value && event.value != 255) {
                if (index >= 0 && index < ZoneManager.MAX_ZONES) {
                    ZoneManager.ZoneSet zoneSet = ZoneManager.getInstance().zoneSetAt(event.value);
                    if (zoneSet == null || !zoneSet.zones.contains(ZoneManager.getInstance().zones[index])) {
                        return;
                    }
                    // A set forwards the event when shared meets bit 0x800, when locked meets
                    // bit 1, or when active meets bit 0x20 or 2.
                    if ((!zoneSet.shared || (event.kind & 0x800) != 2048) && (!zoneSet.locked || (event.kind & 1) != 1)) {
                        if (!zoneSet.active) {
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

        // The refresh runs later on the handler's thread.
        handler.post(this.binding);
    }

    /**
     * Ignored when a shape drawable is configured. Rounded styles reuse or create a
     * CachedColorDrawable, colour 0 removes the background, and other colours use the platform
     * colour background.
     */
    @Override
    public void setBackgroundColor(int col) {
        if (fillStyle == null && checkedDrawable == null && disabledDrawable == null) {
            NodeStyle style = attributes;
            if (style != null && style.roundedBackground) {
                if (getBackground() instanceof CachedColorDrawable) {
                    ((CachedColorDrawable) getBackground().mutate()).setColor(col);
                } else {
                    setBackground(CachedColorDrawable.create(getResources(), col));
                }
            } else if (col == 0) {
                setBackground(null);
            } else {
                super.setBackgroundColor(col);
            }
        }
    }

    /**
     * Changes the real pressed state through super.setPressed, because this class's setPressed
     * only records checked. Before recycle, layout is suppressed while pressing, and a press runs
     * the superclass drawable-state update at once rather than this class's override.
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

    /**
     * With page sync on, the zone follows the new page's selection.
     */
    @Override
    public void setPage(Page2 page) {
        this.page = page;
        if (pageSyncEnabled) {
            this.index = page.selectedIndex;
        }
    }

    /**
     * Only preset codes 13..18, 60..67 and 127 change. Preset 0 maps to 127, 1..6 to 13..18 and
     * 7..14 to 60..67, so 3 becomes 15 and 10 becomes 63; any other number clears the code to -1.
     * getPreset is the inverse.
     */
    @Override
    public void setPreset(int zone) {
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

    @Override
    public CharSequence getAccessibilityClassName() {
        return ActionButton.class.getName();
    }

    /**
     * Mirrors a real visibility change to clickListener and the Yoga base node and requests a
     * layout pass; a value of 8 gives the node display NONE, any other value FLEX.
     */
    @Override
    public void setVisibility(int i) {
        if (i != getVisibility()) {
            View view = this.clickListener;
            if (view != null) {
                view.setVisibility(i);
            }
            super.setVisibility(i);
            LayoutUtils.requestLayoutPass(this);
            if (getVisibility() != 8) {
                this.baseNode.setDisplay(YogaDisplay.FLEX);
            } else {
                this.baseNode.setDisplay(YogaDisplay.NONE);
            }
        }
    }

    /**
     * An explicit zone turns page sync off so setPage and selectAt stop overriding it.
     */
    @Override
    public void setZone(int i) {
        this.index = i;
        this.pageSyncEnabled = false;
    }

    /**
     * Subscribes this button at the pinger of the device named in params. The first call reads up
     * to three pattern groups, group 1 becoming the identifier bytes and group 2 the device index;
     * fewer than three groups or no session subscribe nothing. Later calls reuse the stored bytes
     * and index.
     */
    public void setupVariable(String params) {
        if (this.extraBytes == null) {
            String[] groups = new String[3];
            Matcher matcher = JalrarenHelper.pattern.matcher(params);
            int count = 0;
            while (count < groups.length && matcher.find()) {
                groups[count] = matcher.group(1);
                count++;
            }
            // Only the first device with a matching index is used.
            if (count > 2 && JalrarenHelper.session != null) {
                this.extraBytes = JalrarenHelper.uuidFromString(groups[1]);
                this.iconGap = Integer.parseInt(groups[2]);
                Iterator<Device> iterator = JalrarenHelper.session.devices.iterator();
                while (iterator.hasNext()) {
                    Device device = iterator.next();
                    if (device.index == this.iconGap) {
                        device.ensurePinger().subscribe(this.extraBytes, this);
                        return;
                    }
                }
            }
        } else {
            AppState session = JalrarenHelper.session;
            if (session != null) {
                Iterator<Device> iterator = session.devices.iterator();
                while (iterator.hasNext()) {
                    Device device = iterator.next();
                    if (device.index == this.iconGap) {
                        device.ensurePinger().subscribe(this.extraBytes, this);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Follows the page selection. With page sync on, the zone becomes i and buttonParams is
     * rebound to its command state; otherwise followZone picks a zone by rank among those sharing
     * the last zone's input.
     */
    @Override
    public final void selectAt(int i) {
        if (this.pageSyncEnabled) {
            if (this.index != i) {
                this.index = i;
                if (!(this.buttonParams == null || this.index < 0 || this.index >= ZoneManager.MAX_ZONES)) {
                    this.buttonParams.bindSource(ZoneManager.getInstance().zones[this.index].commandState);
                }
            }
        } else if (this.followZone && this.index >= 0 && this.index < ZoneManager.MAX_ZONES && ZoneManager.getInstance().lastZone > -1) {
            CommandHolder boundInput = ZoneManager.getInstance().zones[ZoneManager.getInstance().lastZone].boundInput;
            if (boundInput != null) {
                int i2 = 0;
                ZoneManager.Zone[] zoneArr = ZoneManager.getInstance().zones;
                int length = zoneArr.length;
                int i3 = 0;
                // Picks the n-th zone (n = iconRes) that shares the active zone's input.
                while (i3 < length) {
                    ZoneManager.Zone zone = zoneArr[i3];
                    // The counter advances only on zones with the same input, because || skips the
                    // increment otherwise; with iconRes 2 and zones at positions 1, 4 and 7
                    // sharing the input, the zone at position 4 is picked. No match leaves index
                    // unchanged.
                    if (zone.boundInput != boundInput || this.iconRes != (i2 = i2 + 1)) {
                        i3++;
                    } else {
                        this.index = zone.index;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Any requested Z translation is replaced with 0, so the button never lifts.
     */
    @Override
    @TargetApi(21)
    public void setTranslationZ(float f) {
        super.setTranslationZ(0.0f);
    }

    /**
     * Inverse of setPreset: 15 gives 3, 63 gives 10, 127 gives 0 and non-preset codes -1.
     */
    @Override
    public int getPreset() {
        switch (this.sourceCode) {
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                return (this.sourceCode - 13) + 1;
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
                return (this.sourceCode - 60) + 7;
            case 127:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Tears the button down for reuse: unpresses it, marks it released, drops every posted task
     * and nulls the lazily made ones so onAttach recreates them, sends the binding a last false
     * and unregisters buttonParams.
     */
    @Override
    public final void onRecycle() {
        setManuallyPressed(false);
        // released is set after unpressing, so that call still takes the layout-suppressing path.
        this.released = true;
        this.blocked = false;
        if (!this.measured) {
            restoreState();
        }
        Handler handler = JalrarenHelper.getHandler();
        if (handler != null) {
            handler.removeCallbacks(this.binding);
        }
        if (this.clickState != null) {
            removeCallbacks(this.clickState);
            this.clickState = null;
        }
        if (this.attachment != null) {
            removeCallbacks(this.attachment);
            this.attachment = null;
        }
        if (this.animator != null) {
            removeCallbacks(this.animator);
            this.animator = null;
        }
        removeCallbacks(this.clickAction);
        this.autoFit = false;
        setLongClickable(false);
        this.confirmRequired = false;
        this.dragging = false;
        this.hovered = false;
        if (this.hasAction) {
            this.clickable = false;
            this.drawBackground = true;
            this.packetFlags = 0;
        }
        this.minWidth = -1;
        this.focusedIndex = -1;
        this.hoverIndex = -1;
        this.tag = null;
        // toggled is reset before the call, so the binding is told false.
        if (this.activeBinding != null) {
            this.cancelled = true;
            this.toggled = false;
            this.activeBinding.onStateChanged(this, this.toggled);
            this.activeBinding = null;
        }
        if (this.buttonParams != null) {
            this.buttonParams.detach();
        }
    }

    /**
     * Maps source number i into the code family the button already uses; -1 clears the code, and
     * codes outside both families ignore the call. Sources 16 and 18..25 have fixed codes, and 17
     * leaves the code unchanged.
     */
    @Override
    public void setSource(int i) {
        if (i == -1) {
            this.sourceCode = -1;
            return;
        }
        // The current code decides which code range the new source number is mapped into.
        switch (this.sourceCode) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 50:
            case 125:
            case 126:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149:
            case 150:
            case 151:
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160:
            case 161:
            case 162:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217:
            case 218:
                // First family: i below 16 becomes i + 5, so 3 gives 8; 18 gives 50; 26 and up
                // become i - 26 + 131, so 30 gives 135.
                switch (i) {
                    case 16:
                        this.sourceCode = 126;
                        break;
                    case 18:
                        this.sourceCode = 50;
                        break;
                    case 19:
                        this.sourceCode = 125;
                        break;
                    case 20:
                        this.sourceCode = 213;
                        break;
                    case 21:
                        this.sourceCode = 214;
                        break;
                    case 22:
                        this.sourceCode = 215;
                        break;
                    case 23:
                        this.sourceCode = 216;
                        break;
                    case 24:
                        this.sourceCode = 217;
                        break;
                    case 25:
                        this.sourceCode = 218;
                        break;
                    default:
                        if (i < 16) {
                            this.sourceCode = i + 5;
                        } else if (i >= 26) {
                            this.sourceCode = (i - 26) + 131;
                        }
                        break;
                }
                return;
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 128:
            case 129:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
            case 168:
            case 169:
            case 170:
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
            case 178:
            case 179:
            case 180:
            case 181:
            case 182:
            case 183:
            case 184:
            case 185:
            case 186:
            case 187:
            case 188:
            case 189:
            case 190:
            case 191:
            case 192:
            case 193:
            case 194:
            case 219:
            case 220:
            case 221:
            case 222:
            case 223:
            case 224:
                // Second family: i below 16 becomes i + 108, so 3 gives 111; 26 and up become i -
                // 26 + 163, so 30 gives 167.
                switch (i) {
                    case 16:
                        this.sourceCode = 129;
                        break;
                    case 18:
                        this.sourceCode = 124;
                        break;
                    case 19:
                        this.sourceCode = 128;
                        break;
                    case 20:
                        this.sourceCode = 219;
                        break;
                    case 21:
                        this.sourceCode = 220;
                        break;
                    case 22:
                        this.sourceCode = 221;
                        break;
                    case 23:
                        this.sourceCode = 222;
                        break;
                    case 24:
                        this.sourceCode = 223;
                        break;
                    case 25:
                        this.sourceCode = 224;
                        break;
                    default:
                        if (i < 16) {
                            this.sourceCode = i + 108;
                        } else if (i >= 26) {
                            this.sourceCode = (i - 26) + 163;
                        }
                        break;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public Container getParentLayout() {
        return this.parentLayout;
    }

    @Override
    public void setParentLayout(Container container) {
        this.parentLayout = container;
    }

    /**
     * Keeps the reported attribute for the request codes in dispatchAction.
     */
    @Override
    public final void onReport(ZoneManager.Attribute attribute) {
        this.pendingRequest = attribute;
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    @Override
    public TextStyle getApplet() {
        return this.actionListener;
    }

    @Override
    public void setApplet(TextStyle applet) {
        this.actionListener = applet;
    }

    @Override
    public Object getExtraData() {
        return this.buttonParams;
    }

    /**
     * The extra data is buttonParams; the cast throws ClassCastException for any other type.
     */
    @Override
    public void setExtraData(Object obj) {
        this.buttonParams = (ButtonParams) obj;
    }

    @Override
    public int getID() {
        return this.actionCode;
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getZone() {
        return this.index;
    }

    @Override
    public final boolean followsPageZone() {
        return this.pageSyncEnabled;
    }

    /**
     * Only records checked, so calls to setPressed, including those from the platform's touch
     * handling, leave the pressed look alone; setManuallyPressed changes it through
     * super.setPressed.
     */
    @Override
    public void setPressed(boolean z) {
        this.checked = z;
    }

    @Override
    public final void refresh() {
        LayoutUtils.scrollToSibling(this);
    }

    public final boolean isToggleable() {
        int state = LayoutUtils.ZERO;
        return false;
    }

    /**
     * Any requested elevation is replaced with 0.
     */
    @Override
    @TargetApi(21)
    public void setElevation(float f) {
        super.setElevation(0.0f);
    }

    @Override
    public void setPassive(boolean z) {
        this.animating = z;
    }

    @Override
    public int getCurrentHighlightColour() {
        return LayoutUtils.resolveSpacing(this);
    }

    @Override
    public final byte[] getData() {
        return this.extraBytes;
    }

    @Override
    public final void onMeasure(int i, int i2) {
        super.onMeasure(i, i2);
    }

    @Override
    public NodeStyle getAttributes() {
        return this.attributes;
    }

    @Override
    public Page2 getPage() {
        return this.page;
    }

    @Override
    public Page getEnclosingScrollView() {
        return LayoutUtils.findScrollContainer(this);
    }

    @Override
    public YogaNode getNode() {
        return this.baseNode;
    }

    /**
     * Replacing the base node also changes what getNode returns and which node cloneTree leaves
     * out.
     */
    public void setNode(YogaNode yogaNode) {
        this.baseNode = yogaNode;
    }
    /**
     * A hold is tracked only for buttons with a long-press action.
     */
    public final boolean hasAction() {
        // Differs from the hasAction field; this method gates animator creation in onAttach and
        // the hold paths in onTouchEvent.
        return altPressAction != null;
    }

    /**
     * Ends the auto-repeat of a held button.
     */
    public final void unRegisterCallback() {
        // Only clickState is removed; the other tasks stay queued.
        removeCallbacks(clickState);
    }

    /**
     * Each click that went through is heard as the press sound.
     */
    public final void trackClick() {
        playPressSound();
    }

    /**
     * Drops the queued press tasks and the pressed look when a touch leaves the button.
     */
    public final void cancelTouch() {
        removeCallbacks(clickState);
        if (attachment != null) {
            removeCallbacks(attachment);
        }
        if (animator != null) {
            removeCallbacks(animator);
        }
        delayedPressPending = false;
        heldDown = false;
        pressPending = false;
        setManuallyPressed(false);
    }

    public final void restoreState() {
        // The background goes back to the toggled or normal look.
        refreshDrawableState();
    }
}

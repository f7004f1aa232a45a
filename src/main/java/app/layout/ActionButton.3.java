package app.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewParent;
import android.widget.RemoteViews;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.RetryRunnable;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;
import com.facebook.yoga.YogaNode;
import app.action.LayoutInfo;
import app.action.TouchHoldRunnable;
import app.applet.AppletBase;
import app.core.CommandUtils;
import app.device.FontStyle;
import app.device.IntPairArray;
import app.device.IpCommandThread;
import app.device.IrCommandThread;
import app.device.MacroRunner;
import app.device.NodeStyle;
import app.device.RouterCommand;
import app.device2.Device;
import app.tasks.ButtonPressTask;
import app.tasks.ControlViewTask;
import app.tasks.ViewStateTask2;
import java.util.ArrayList;
import java.util.regex.Matcher;
import app.logging.AppRuntime;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;

@SuppressLint("ViewConstructor")
@RemoteViews.RemoteView
public final class ActionButton extends AXTextView implements LayoutItem.AppletHost, NetworkEvent.SessionListener {
    public static final int[] STATE_UNPRESSED_ACTIVE = {R.attr.state_unpressed_active};
    public String action;
    public String actionSpec;
    public int actionCode;
    public float letterSpacing;
    public YogaNode altNode;
    public YogaNode contentNode;
    public YogaNode baseNode;
    public int altGravity;
    public boolean altVisible;

    public FontStyle backgroundSpec;
    public FontStyle altStyleHolder;
    public LayoutInfo.CacheEntry fillStyle;
    public LayoutInfo.CacheEntry checkedDrawable;
    public NodeStyle attributes;
    public int animationDuration;
    public boolean clickable;
    public boolean autoFit;
    public boolean attached;
    public boolean heldDown;
    public boolean blocked;
    public int lastWidth;
    public String actionArgument;
    public String actionTarget;
    public int sourceCode = -1;
    public int pressCount;
    public boolean actionDone;
    public int orientation = 0;
    public byte actionFlags = 0;
    public int delayMs;
    public int fallbackWidth;
    public int extraSpacing;
    public boolean canSend = true;
    public boolean delayedPressPending;
    public boolean actionPending;
    public boolean confirmRequired;
    public boolean loading;
    public boolean toggled;
    public TouchHoldRunnable animator;
    public final DeferredActionRunnable clickAction;
    public boolean hasAction;
    public int ellipsizeMode;
    public boolean enabled = false;
    public NetworkEvent.ChangeListener activeBinding;
    public ZoneManager.Attribute pendingRequest;
    public IntPairArray dataBinding;
    public String label;
    public String requestSpec;
    public ViewStateTask2 attachment;
    public BlankView clickListener;

    public final boolean isActionable() {
        // && binds tighter than ||. The button is actionable when it has an actionSpec, or when
        // sourceCode is 195 with no actionTarget.
        return actionSpec != null || sourceCode == 195 && actionTarget == null;
    }

    @Override
    public final void onEnabled(boolean enabled) {
        // The pending request is always dropped. The variable is set up again only when enabling a
        // button that has an action.
        this.pendingRequest = null;
        if (enabled && this.action != null)
            this.setupVariable(this.action);
    }

    public final void updateStateDrawable(int actualWidth, int i1) {
        Drawable d2;
        // The state array is compared by reference, so the checked drawable applies only when the
        // background reports this exact array instance.
        if (this.checkedDrawable != null && this.checkedDrawable.data != null && this.getBackground().getState() == STATE_UNPRESSED_ACTIVE) {
            d2 = this.checkedDrawable.drawable;
            // Scales the hit data to the laid-out size. For example, a width of 200 over an
            // intrinsic width of 100 gives a factor of 2.0. If neither branch applies, the
            // previous dataBinding is kept.
            this.dataBinding = IntPairArray.scale(this.checkedDrawable.data, (float) actualWidth / (float) d2.getIntrinsicWidth(), (float) i1 / (float) this.checkedDrawable.drawable.getIntrinsicHeight());
        } else if (this.fillStyle != null && this.fillStyle.data != null) {
            d2 = this.fillStyle.drawable;
            this.dataBinding = IntPairArray.scale(this.fillStyle.data, (float) actualWidth / (float) d2.getIntrinsicWidth(), (float) i1 / (float) this.fillStyle.drawable.getIntrinsicHeight());
        }

    }

    // Binds this button to the first applet in the item tree that accepts it.
    public final boolean attachAction(ActionBinding arr) {
        for (LayoutItem v : (ArrayList<LayoutItem>) arr.items) {
            if (v instanceof AppletWidget) {
                AppletBase sourceObj = ((AppletWidget) v).getApplet();
                if (sourceObj != null && sourceObj.canBind(this)) {
                    // Only the first successful binding is registered as a listener. A later match
                    // still returns true but keeps the existing binding.
                    if (this.activeBinding == null) {
                        this.activeBinding = sourceObj;
                        sourceObj.addListener(this, true);
                    }
                    return true;
                }
            } else {
                boolean b;
                if (v instanceof ListController) {
                    b = this.attachAction(((ListController) v).getContents().root);
                    if (b) {
                        return true;
                    }
                    continue;
                }

                if (v instanceof PopUpContainer) {
                    b = this.attachAction(((PopUpContainer) v).content.root);
                    if (b) {
                        return true;
                    }
                    continue;
                }

                if (v instanceof ActionBinding) {
                    b = this.attachAction((ActionBinding) v);
                    if (b) {
                        return true;
                    }
                    continue;
                }
            }
        }

        return false;
    }

    @Override
    public final void onDetach() {
        if (this.attributes != null) {
            // Bit 64 of marginLeft enables mirroring the toggled state into bit 64 of marginTop.
            // -65 is ~64, so only that bit is cleared.
            if (this.attributes.marginLeft != 0 && (this.attributes.marginLeft & 64) != 0) {
                if (this.toggled) {
                    this.attributes.marginTop |= 64;
                } else {
                    this.attributes.marginTop &= -65;
                }
            }

            // Runs whenever attributes is present, whether or not the flag was mirrored.
            LayoutUtils.applyVisibility(this);
        }

    }

    public final void resetPressState() {
        // A full reset happens when no delay is configured (-1), when no delayed press is waiting,
        // or when an action is already pending. Otherwise only the queued delayed-press task is
        // cancelled.
        if (this.delayMs == -1 || !this.delayedPressPending || this.actionPending) {
            if (this.delayMs != -1) {
                // When a delay is configured, the deferred call runs 10 ms after the reset.
                this.postDelayed(new ButtonPressTask(this, 2), 10L);
            }

            this.clickable = false;
            this.setManuallyPressed(false);
            this.autoFit = false;
            this.attached = false;
            this.canSend = true;
            this.pressCount = 0;
            if (this.actionPending) {
                if (!this.hasAction) {
                    // Without an action, the press is handed to a control task on the UI queue.
                    this.post(new ControlViewTask(this, 2));
                } else {
                    // The confirm step runs actionSpec first with no flags. actionTarget then runs
                    // with flag 64, so the target always comes after the spec.
                    if (this.confirmRequired && this.orientation == 1) {
                        this.openConfigPage();
                        this.actionFlags = 0;
                        this.runActions(this.actionSpec, false);
                    }

                    // This must be set after the actionSpec call, because runActions clears
                    // actionFlags back to 0 when it returns.
                    this.actionFlags = 64;
                    this.runActions(this.actionTarget, false);
                }

                this.actionDone = true;
                this.actionPending = false;
            }

            this.delayedPressPending = false;
        } else {
            // A delayed press is still waiting and no action is pending, so only that scheduled
            // task is cancelled.
            if (this.attachment != null) {
                this.removeCallbacks(this.attachment);
            }

            this.actionDone = true;
            this.actionPending = false;
        }

        // Pending hold callbacks are cancelled on every path.
        if (this.animator != null) {
            this.removeCallbacks(this.animator);
        }

    }

    public final void handleRelease() {
        if (this.isActionable()) {
            if (this.heldDown) {
                this.removeCallbacks(this.animator);
                // A hold of 500 ms or more counts as a long press.
                if (this.animationDuration >= 500) {
                    this.onPressDown();
                } else {
                    this.onPressRelease();
                }

                // The click is posted 10 ms later unless the action already fired during the hold.
                // Clearing actionDone afterwards lets the next press start fresh.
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
            // For a non-actionable button with a delay, a release while the delayed press is still
            // waiting counts as a click.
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
        for (int i = 0; i < n; i++) {
            YogaNode child = src.getChildAt(i);
            // Children are appended after any existing ones in dst. The baseNode subtree is left
            // out.
            YogaNode stripped = cloneTree(child);
            if (stripped != null) {
                dst.addChildAt(stripped, dst.getChildCount());
            }
        }
    }

    // Deep-clones a node tree, leaving out the base node and its subtree.
    public final YogaNode cloneTree(YogaNode src) {
        // The base node and everything under it are excluded from the copy.
        if (src == this.baseNode) return null;
        YogaNode n = src.cloneWithNewChildren();
        int cc = src.getChildCount();
        for (int i = 0; i < cc; i++) {
            YogaNode ch = cloneTree(src.getChildAt(i));
            if (ch != null) {
                n.addChildAt(ch, i);
            }
        }
        // Node data is carried over by reference, so lookups by data still work on the clone.
        n.setData(src.getData());
        return n;
    }

    public final void startRequest() {
        if (this.requestSpec == null) return;

        // A request always goes out with orientation 2.
        this.orientation = 2;

        String f2 = this.requestSpec;
        int n2 = 0;
        Matcher m2 = JalrarenHelper.pattern.matcher(f2);

        String[] j2 = new String[7];

        // More than seven tokens overflow the array and throw ArrayIndexOutOfBoundsException.
        while (m2.find()) {
            j2[n2] = m2.group(1);
            n2++;
        }

        // Token 3 is optional and defaults to 0. Fewer than three tokens leave j2[2] null, and the
        // parse below then throws.
        int b3 = (n2 <= 3) ? 0 : Integer.parseInt(j2[3]);

        int n5 = Integer.parseInt(j2[2]);

        // Only the first device with a matching index is used. If none matches, nothing is sent.
        for (Device ai3 : JalrarenHelper.session.devices) {
            if (ai3.index == n5) {
                (new RouterCommand(ai3, j2[1], b3, orientation)).start();
                break;
            }
        }
    }

    /**
     * Children are searched from last to first, depth-first. Each child is tested before its
     * descendants, and the root itself is never tested. A null marker matches a child whose data
     * is null.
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
        if (f2 != null) {
            String[] f4 = new String[7];
            int n2 = 0;
            Matcher matchedCommand = JalrarenHelper.pattern.matcher(f2);

            while (matchedCommand.find()) {
                f4[n2] = matchedCommand.group(1);
                n2++;
            }

            // At least two tokens are needed, a command word plus one argument. With fewer,
            // nothing runs.
            if (n2 > 1) {
                int cmdType = CommandUtils.parseCommandType(f4[0]);
                // An unrecognised command word is treated as type 11, which plays the sound named
                // by f4[1].
                if (cmdType == -1) cmdType = 11;

                switch (cmdType) {
                    case 0:
                        // A user-initiated command first finishes the button's own press.
                        // actionTarget is run with isUserInitiated false, so this block cannot
                        // recurse into itself.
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

                        int targetViewId = Integer.parseInt(f4[1]);
                        int animationType = Integer.parseInt(f4[2]);

                        int targetId = targetViewId;
                        // A lastWidth of zero or more overrides the target view. Otherwise the
                        // nearest visible enclosing PopUpContainer is used, and f4[1] is the
                        // fallback when there is none.
                        if (lastWidth > -1) {
                            targetId = lastWidth;
                        } else {
                            ViewParent parent = getParent();
                            while (parent != null && !(parent instanceof PopUpContainer))
                                parent = parent.getParent();
                            if (parent != null) {
                                PopUpContainer View = (PopUpContainer) parent;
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

                        Activity activity = LayoutUtils.getActivity(this.getContext());
                        if (activity instanceof MainActivity)
                            ((MainActivity) activity).animateAllViews(Integer.parseInt(f4[1]));
                        break;
                    }
                    // Type 10 is accepted but does nothing.
                    case 10:
                        break;
                    case 7:
                        new MacroRunner(LayoutUtils.getActivity(this.getContext()), Integer.parseInt(f4[1]), this);
                        break;
                    case 8: {
                        int device;
                        f2 = f4[2];
                        // Orientation acts as a small state machine. A user press on a button with
                        // an action gives 1, the next non-user call after a 1 gives 2, and
                        // anything else gives 0.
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

                        // f2 now holds the device index token, not the whole command.
                        int deviceId = Integer.parseInt(f2);
                        // Protocol 2.3 and below gets the bare orientation. Newer ones also get
                        // actionFlags ORed in, for example 2 | 64 = 66.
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
                    case 9:
                        new IrCommandThread(this.getContext(), f4[1], Integer.parseInt(f4[2])).start();
                        break;
                    case 6: {
                        String f3 = f4[1];
                        new IpCommandThread(f3, f4[2], f4[3]).start();
                        break;
                    }
                    case 12:
                        int i2 = Integer.parseInt(f4[1]);
                        n2 = Integer.parseInt(f4[2]);
                        Handler aHandler = JalrarenHelper.getHandler();
                        if (aHandler != null) {
                            // Sent as message 13 with both numbers as arguments. It is dropped
                            // when no handler exists.
                            aHandler.obtainMessage(13, i2, n2).sendToTarget();
                        }
                        break;
                    case 1: {
                        Activity activity = LayoutUtils.getActivity(this.getContext());
                        if (activity instanceof MainActivity) {
                            int targetId1 = Integer.parseInt(f4[1]);
                            int animationType = Integer.parseInt(f4[2]);
                            // The page switch happens only when a page is already shown and the
                            // target differs from it.
                            if (((MainActivity) activity).currentPage != null && targetId1 != ((MainActivity) activity).currentPageId) {
                                new RetryRunnable((MainActivity) activity, targetId1, animationType, this).run();
                            }
                        }
                        break;
                    }
                    case 2:
                        Activity activity = LayoutUtils.getActivity(this.getContext());
                        if (activity instanceof MainActivity)
                            ((MainActivity) activity).hideViewById(Integer.parseInt(f4[1]), Integer.parseInt(f4[2]));
                        break;
                    case 11:
                        JalrarenHelper.SoundPlayer.playSound(f4[1]);
                        break;
                    // Any other known type reports an action error status.
                    default:
                        JalrarenHelper.sendStatus(this.getContext().getString(R.string.action_err));
                        break;
                }
            }
        }

        // Always runs, even when f2 is null or has too few tokens, so actionFlags lasts for
        // exactly one call. Callers set the flag immediately before each runActions call.
        this.actionFlags = 0;
    }

    public final void openConfigPage() {
        // The condition matches isActionable's second case. The page is opened through message 14
        // only when a device address is known.
        if (this.sourceCode == 195 && this.actionTarget == null) {
            String f3 = AppRuntime.getInstance().getDeviceAddress();
            if (f3 != null) {
                JalrarenHelper.sendMessage(14, new Intent("android.intent.action.VIEW", Uri.parse("http://" + f3 + "/config/")));
            }
        }
    }

    /**
     * Empty view whose drawable-state changes are ignored on purpose. The lint rule for the
     * missing super call is suppressed for that reason.
     */
    public static final class BlankView extends View {
        public BlankView(Context context) {
            super(context);
        }

        @Override
        @SuppressLint("MissingSuperCall")
        public final void drawableStateChanged() {
        }
    }
}

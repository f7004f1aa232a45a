package app.layout;

import app.action.AppState;
import app.action.TouchHoldRunnable;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaNode;
import command.BaseCommandSource;
import obmelio.command.CommandSource;
import app.device2.Device;
import app.logging.CommandHolder;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import app.device.NodeStyle;
import app.tasks.ButtonPressTask;
import app.tasks.ControlUpdateTask;
import app.tasks.ViewStateTask2;
import java.util.Iterator;
import java.util.regex.Matcher;

@SuppressLint({"ViewConstructor"})
@RemoteViews.RemoteView
public final class ActionButton extends AXTextView implements LayoutItem.AppletHost, NetworkEvent.SessionListener {
    public Applet actionListener;
    public int actionCode;
    public boolean pageSyncEnabled;
    public float boldTextSize;
    public boolean released;
    public NetworkEvent.ChangeListener activeBinding;
    public boolean toggled;
    public boolean hovered;
    public boolean confirmRequired;
    public boolean dragging;
    public boolean clickable;
    public int rowIndex;
    public NodeStyle attributes;
    public BlankView clickListener;
    public byte[] extraBytes;
    public ZoneManager.Attribute pendingRequest;
    public Container parentLayout;
    public int iconRes;
    public ButtonPressTask clickState;
    public ViewStateTask2 attachment;
    public boolean hasAction;
    public boolean animating;
    public TouchHoldRunnable animator;
    public Object tag;
    public ButtonParams actionListener2;
    public boolean followZone = false;
    public int minWidth = -1;
    public final ControlUpdateTask binding;
    public int deviceIndex;
    public int focusedIndex = -1;
    public int hoverIndex = -1;
    public final DeferredActionRunnable clickAction;
    public boolean drawBackground;
    public boolean autoFit;
    public int sourceCode = -1;
    public int index = -1;
    public boolean blocked;
    public boolean held;
    public boolean cancelled;
    public boolean checked;
    public YogaNode baseNode;
    public int packetFlags;
    public Page page;
    public boolean measured;

    public static final class BlankView extends View {
        public BlankView(Context context) {
            super(context);
        }

        @Override
        @SuppressLint("MissingSuperCall")
        public final void drawableStateChanged() {
        }
    }

    public static final class ButtonParams implements Cloneable {
        public byte command;
        public byte instruction;
        public byte parameter;
        public byte purpose;
        public CommandSource owner;
        public boolean attached;

        /**
         * Unpacks one int into four bytes, high to low: parameter, instruction, command, purpose.
         * For example, 0x01020304 gives parameter 1, instruction 2, command 3 and purpose 4. A
         * zero purpose or zero command yields null, not a params object.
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
            StringBuilder builder = android.support.v4.media.c_2.h("ButtonClassParameters: purpose: ");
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
         * The list removal and the attached flag change together under the source's lock. Owner is
         * cleared afterwards, so a second call does nothing.
         */
        public final void detach() {
            if (this.owner != null) {
                BaseCommandSource source = (BaseCommandSource) this.owner;
                synchronized (source) {
                    source.pendingCommands.remove(this);
                    this.attached = false;
                }
                this.owner = null;
            }
        }

        /**
         * Passing the current owner again does nothing. Otherwise the params are first removed
         * from the old source's pendingCommands, then added to the new one, with each list changed
         * only while holding its source's lock. Passing null just detaches.
         */
        public final void bindSource(CommandSource commandSource) {
            if (this.owner != commandSource) {
                detach();
                if (commandSource != null) {
                    BaseCommandSource source = (BaseCommandSource) commandSource;
                    synchronized (source) {
                        source.pendingCommands.add(this);
                    }
                }
                this.owner = commandSource;
            }
        }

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

    @Override
    public CharSequence getAccessibilityClassName() {
        return ActionButton.class.getName();
    }

    @Override
    public void setVisibility(int i) {
        // Only an actual change is applied, and the overlay view follows it. baseNode must already
        // be set here.
        if (i != getVisibility()) {
            View view = this.clickListener;
            if (view != null) {
                view.setVisibility(i);
            }
            super.setVisibility(i);
            ActivityUtil.updateVisibility(this);
            // Only GONE removes the node from Yoga layout. INVISIBLE keeps FLEX, so the button
            // still takes its space.
            if (getVisibility() != 8) {
                this.baseNode.setDisplay(YogaDisplay.FLEX);
            } else {
                this.baseNode.setDisplay(YogaDisplay.NONE);
            }
        }
    }

    @Override
    public void setZone(int i) {
        this.index = i;
        this.pageSyncEnabled = false;
    }

    public void setupVariable(String params) {
        // The first call parses the pattern matches and caches the uuid and device index. Later
        // calls skip parsing and only register again with the matching device.
        if (this.extraBytes == null) {
            String[] groups = new String[3];
            Matcher matcher = JalrarenHelper.pattern.matcher(params);
            int count = 0;
            // groups holds at most three matches.
            while (matcher.find()) {
                groups[count] = matcher.group(1);
                count++;
            }
            // With no session, extraBytes stays null, so a later call parses again.
            if (count > 1 && JalrarenHelper.session != null) {
                this.extraBytes = JalrarenHelper.uuidFromString(groups[1]);
                this.deviceIndex = Integer.parseInt(groups[2]);
                Iterator<Device> iterator = JalrarenHelper.session.devices.iterator();
                while (iterator.hasNext()) {
                    Device device = iterator.next();
                    // Only the first device with this index is registered with. If none matches,
                    // nothing is registered.
                    if (device.index == this.deviceIndex) {
                        device.ensurePinger().register(this.extraBytes, this);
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
                    if (device.index == this.deviceIndex) {
                        device.ensurePinger().register(this.extraBytes, this);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final void updateZone(int i) {
        // With page sync on, the zone number is copied, and the params are rebound only when the
        // zone actually changes. The rebind also needs the index to be within 0 to 95, the zone
        // slots indexed here.
        if (this.pageSyncEnabled) {
            if (this.index != i) {
                this.index = i;
                if (!(this.actionListener2 == null || this.index < 0 || this.index >= 96)) {
                    this.actionListener2.bindSource(ZoneManager.getInstance().zones[this.index].commandSource);
                }
            }
        } else if (this.followZone && this.index >= 0 && this.index < 96 && ZoneManager.getInstance().lastZone > -1) {
            CommandHolder boundInput = ZoneManager.getInstance().zones[ZoneManager.getInstance().lastZone].boundInput;
            if (boundInput != null) {
                int i2 = 0;
                ZoneManager.Zone[] zoneArr = ZoneManager.getInstance().zones;
                int length = zoneArr.length;
                int i3 = 0;
                // Picks the n-th zone (n = iconRes) that shares the active zone's input.
                while (i3 < length) {
                    ZoneManager.Zone zone = zoneArr[i3];
                    // The counter is bumped before the compare, so iconRes counts from 1. For
                    // example, iconRes 2 selects the second zone sharing the input. With fewer
                    // matches, the index stays as it was.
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

    @Override
    @TargetApi(21)
    public void setTranslationZ(float f) {
        // Any requested Z is replaced by 0, so the button never casts a shadow.
        super.setTranslationZ(0.0f);
    }

    @Override
    public int getPreset() {
        // Codes 13 to 18 give presets 1 to 6, and codes 60 to 67 give 7 to 14. For example, 15
        // gives 3 and 62 gives 9. Code 127 gives 0, and anything else gives -1.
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

    @Override
    public final void releasePress() {
        setManuallyPressed(false);
        this.released = true;
        this.blocked = false;
        if (!this.measured) {
            restoreState();
        }
        // binding is posted on the shared handler, not on this view, so it has to be removed
        // there.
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
        // These three fields are reset only for buttons that have an action.
        if (this.hasAction) {
            this.clickable = false;
            this.drawBackground = true;
            this.packetFlags = 0;
        }
        this.minWidth = -1;
        this.focusedIndex = -1;
        this.hoverIndex = -1;
        this.tag = null;
        // The listener is told the toggle is off, with cancelled set so it can tell a cancel
        // apart, before the reference is dropped.
        if (this.activeBinding != null) {
            this.cancelled = true;
            this.toggled = false;
            this.activeBinding.onStateChanged(this, this.toggled);
            this.activeBinding = null;
        }
        // This takes the params out of their command source's pending list.
        if (this.actionListener2 != null) {
            this.actionListener2.detach();
        }
    }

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
                // First group: i below 16 maps to i + 5 (3 gives 8), and i of 26 or more maps from
                // 131 upward (30 gives 135). 16 and 18 to 25 have fixed targets. An i of 17 leaves
                // the code unchanged.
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
                // Second group, same layout: i below 16 maps to i + 108 (3 gives 111), and i of 26
                // or more maps from 163 upward (30 gives 167). 17 again leaves the code unchanged.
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

    @Override
    public final void onReport(ZoneManager.Attribute attribute) {
        this.pendingRequest = attribute;
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    @Override
    public Applet getApplet() {
        return this.actionListener;
    }

    @Override
    public void setApplet(Applet applet) {
        this.actionListener = applet;
    }

    @Override
    public Object getExtraData() {
        return this.actionListener2;
    }

    @Override
    public void setExtraData(Object obj) {
        // Any object other than ButtonParams or null throws ClassCastException.
        this.actionListener2 = (ButtonParams) obj;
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
    public final boolean isPageSynced() {
        return this.pageSyncEnabled;
    }

    @Override
    public void setPressed(boolean z) {
        this.checked = z;
    }

    @Override
    public final void refresh() {
        ActivityUtil.refresh(this);
    }

    @Override
    public final boolean isToggleable() {
        int state = ActivityUtil.state;
        return false;
    }

    @Override
    @TargetApi(21)
    public void setElevation(float f) {
        // Any requested elevation is forced to 0 for the same reason.
        super.setElevation(0.0f);
    }

    @Override
    public void setPassive(boolean z) {
        this.animating = z;
    }

    @Override
    public int getCurrentHighlightColour() {
        return ActivityUtil.getHighlightColour(this);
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
    public Page getPage() {
        return this.page;
    }

    @Override
    public ListController getEnclosingScrollView() {
        return ActivityUtil.findEnclosingScrollView(this);
    }

    @Override
    public YogaNode getNode() {
        return this.baseNode;
    }

    public void setNode(YogaNode yogaNode) {
        this.baseNode = yogaNode;
    }
}

/*
 * Flex-layout element that shows one text label whose content comes either from a zone value held
 * by ZoneManager or from a device variable subscribed through the session. onAttach picks the
 * initial text and a status mask, then registers the element as a listener. After that, onEvent
 * posts a shared refresh task to the helper's handler when a packet concerns its zone, and
 * onRecycle cancels that task and unregisters. onLayout copies the stored text and style into the
 * label before measuring, and records the smallest font size in a shared FontStyle, which reset
 * later applies so elements sharing it match. copyWith builds an unattached duplicate with its own
 * Yoga subtree.
 */
package app.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import app.action.LayoutInfo;
import app.applet.AppletBase;
import app.device.FontStyle;
import app.device.NodeStyle;
import app.device.TextViewHelper;
import app.device2.Device;
import app.layout2.CachedColorDrawable;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import app.tasks.DispatchTask;
import app.tasks.SwitchRunnable;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaOverflow;

import java.util.ArrayList;
import java.util.regex.Matcher;

@SuppressLint("ViewConstructor")
public final class TextElement extends app.flex.FlexLayout implements LayoutItem.AppletHost, NetworkEvent.SessionListener
{
    /**
     * The three state fields start at -1, return to -1 in onRecycle, and are copied to clones.
     */
    public int stateY;
    public int stateZ;
    public TextStyle applet;
    public int id;
    public int stateX;
    /**
     * Zone index, or -1 for none. Every lookup first checks that it lies between 0 and MAX_ZONES -
     * 1.
     */
    public int zone;
    /**
     * Device index parsed by setupVariable. -1 means no variable has been parsed, and in that case
     * onAttach shows zone values instead.
     */
    public int variableId;
    public int columnIndex;
    /**
     * Chooses which zone value onAttach shows. -1 and any unlisted value take the default branch.
     */
    public int valueKind;
    public Object extraData;
    public Page2 page;
    public LayoutInfo.CacheEntry cacheEntry;
    /**
     * When true, setPage and selectAt overwrite zone. setZone and a copyWith zone override turn it
     * off.
     */
    public boolean zoneFollowsPage;
    /**
     * Identifier parsed by setupVariable. Once it is non-null, later calls only subscribe again.
     */
    public byte[] data;
    /**
     * Listener this element registered with, either a widget renderer or ZoneManager. While
     * non-null it blocks a second registration, and onRecycle unregisters and clears it.
     */
    public NetworkEvent.ChangeListener binding;
    public NodeStyle attributes;
    public Container parentLayout;
    public AXTextView label;
    public Typeface typeface;
    public String variableName;
    public int flags;
    public float textSize;
    public String text;
    /**
     * 0 leaves the label's own colour in place during onLayout.
     */
    public int textColour;
    public int minFontSize;
    public int maxFontSize;
    public int gravity;
    public boolean singleLine;
    public String formatPattern;
    public FontStyle fontStyle;
    /**
     * Values 0 to 4 select an ellipsize mode in onLayout. Any other value leaves the label's
     * setting unchanged.
     */
    public int ellipsizeMode;
    /**
     * Set by onReport and cleared by onEnabled.
     */
    public ZoneManager.Attribute highlight;
    /**
     * Status bits this element reacts to. -1 accepts every mask.
     */
    public int allowedMask;
    
    /**
     * A single instance is posted for each relevant event, so onRecycle can cancel every pending
     * post with one removeCallbacks call.
     */
    public final DispatchTask refreshTask = new DispatchTask(this, 9);
    
    /**
     * Starts with no zone, variable, binding or label and an accept-all mask. The page can be
     * replaced later through setPage.
     */
    public TextElement(Context ctx, Page2 initPage)
    {
        super(ctx, null, 0);
        
        this.stateX = -1;
        this.stateY = -1;
        this.stateZ = -1;
        this.valueKind = -1;
        this.zone = -1;
        this.columnIndex = -1;
        this.variableId = -1;
        this.zoneFollowsPage = false;
        this.data = null;
        this.binding = null;
        this.label = null;
        this.singleLine = false;
        this.highlight = null;
        this.allowedMask = -1;
        
        this.page = initPage;
        this.containerNode.setMeasureFunction(null);
        this.containerNode.setOverflow(YogaOverflow.HIDDEN);
    }
    
    @Override
    public TextStyle getApplet()
    {
        return this.applet;
    }
    
    @Override
    public NodeStyle getAttributes()
    {
        return this.attributes;
    }
    
    @Override
    public int getCurrentHighlightColour()
    {
        return LayoutUtils.resolveSpacing(this);
    }
    
    @Override
    public Page getEnclosingScrollView()
    {
        return LayoutUtils.findScrollContainer(this);
    }
    
    @Override
    public Object getExtraData()
    {
        return null;
    }

    /**
     * Both scaling factors read the page host, so page must be non-null when they are called.
     */
    @Override
    public float getHorizontalScalingFactor()
    {
        return this.page.host.scaleX;
    }

    @Override
    public int getID()
    {
        return this.id;
    }

    @Override
    public YogaNode getNode()
    {
        return this.containerNode;
    }

    @Override
    public Page2 getPage()
    {
        return this.page;
    }
    
    @Override
    public Container getParentLayout()
    {
        return this.parentLayout;
    }
    
    @Override
    public int getPreset()
    {
        return -1;
    }

    @Override
    public int getSource()
    {
        return 0;
    }
    
    @Override
    public float getVerticalScalingFactor()
    {
        return this.page.host.scaleY;
    }
    
    @Override
    public View getView()
    {
        return this;
    }
    
    @Override
    public int getZone()
    {
        return this.zone;
    }
    
    /**
     * Android uses this to decide whether alpha needs an offscreen layer. It returns true only
     * once a label exists.
     */
    @Override
    public final boolean hasOverlappingRendering()
    {
        return this.label != null;
    }
    
    @Override
    public final boolean isActive()
    {
        return false;
    }
    
    @Override
    public final boolean isPassive()
    {
        return false;
    }
    
    @Override
    public final boolean followsPageZone()
    {
        return this.zoneFollowsPage;
    }
    
    @Override
    public final boolean isReady()
    {
        return true;
    }
    
    /**
     * A mask passes when all of its bits are allowed. Example: with allowedMask 1024, mask 1024
     * passes but 1026 fails because bit 2 is not allowed. With -1, any mask passes.
     */
    @Override
    public final boolean onStatus(int mask)
    {
        return (mask & this.allowedMask) == mask || this.allowedMask == -1;
    }
    
    @Override
    public final void attachTo(Container container)
    {
        container.attachView(this, this.containerNode);
    }
    
    /**
     * A page change moves a page-following element to the page's selected index.
     */
    @Override
    public void setPage(Page2 page)
    {
        this.page = page;
        if (this.zoneFollowsPage)
        {
            this.zone = page.selectedIndex;
        }
    }
    
    /**
     * Only a real change reaches super and requests a layout pass, so repeated calls with the same
     * value do nothing.
     */
    @Override
    public void setVisibility(int visibility)
    {
        if (visibility != this.getVisibility())
        {
            super.setVisibility(visibility);
            LayoutUtils.requestLayoutPass(this);
        }
    }
    
    /**
     * An explicit zone ends page following, so later page changes no longer move it.
     */
    @Override
    public void setZone(int zone)
    {
        this.zone = zone;
        this.zoneFollowsPage = false;
    }
    
    @Override
    public final byte[] getData()
    {
        return this.data;
    }
    
    @Override
    public void setApplet(TextStyle applet)
    {
        this.applet = applet;
    }
    
    @Override
    public void setExtraData(Object data)
    {
    }
    
    @Override
    public void setParentLayout(Container container)
    {
        this.parentLayout = container;
    }
    
    @Override
    public void setPassive(boolean passive)
    {
    }
    
    @Override
    public void setPreset(int preset)
    {
    }

    @Override
    public void setSource(int source)
    {
    }

    /**
     * Depth-first search of a container tree for a WidgetElement whose renderer reports this
     * element as on its page. The first such renderer becomes binding and registers this element.
     * If binding is already set, the match still returns true without rebinding. Page and
     * YogaAnimatedView children are tested before the plain Container case and searched through
     * their detach containers. Returns false when nothing in the tree matches.
     */
    public final boolean bindVariableIn(Container container)
    {
        for (LayoutItem child : (ArrayList<LayoutItem>) container.children)
        {
            if (child instanceof WidgetElement)
            {
                AppletBase bindTarget = ((WidgetElement) child).getRenderer();
                if (bindTarget != null && bindTarget.isOnPage(this))
                {
                    if (this.binding == null)
                    {
                        this.binding = bindTarget;
                        bindTarget.onStateChanged(this, true);
                    }
                    return true;
                }
                continue;
            }
            if (child instanceof Page)
            {
                if (bindVariableIn(((Page) child).getContents().detach)) return true;
                continue;
            }
            if (child instanceof YogaAnimatedView)
            {
                if (bindVariableIn(((YogaAnimatedView) child).host.detach)) return true;
                continue;
            }
            if (child instanceof Container)
            {
                if (bindVariableIn((Container) child)) return true;
            }
        }
        return false;
    }
    
    @Override
    @SuppressLint("SetTextI18n")
    public final void onAttach()
    {
        // Posted through View.post, so the switch task runs on the UI thread after the current
        // work finishes.
        if (this.applet != null && this.page != null)
        {
            this.post(new SwitchRunnable(this, 14));
        }
        // Values are only computed for single-line labels that sit on a page. Otherwise onAttach
        // stops here.
        if (this.page != null && this.label != null && this.singleLine)
        {
            // bind the variable, if there is one
            if (this.variableName != null)
            {
                // A dash shows until the subscribed variable reports a value.
                this.text = "-";
                setupVariable(this.variableName);
            }
            boolean hasValue = false;
            // Zone values are read only when no variable has been parsed. An out-of-range zone
            // leaves the text unchanged, but each case still sets its mask and marks a value.
            if (this.variableId == -1)
            {
                switch (this.valueKind)
                {
                    case 5:
                    {
                        if (this.zone >= 0 && this.zone < ZoneManager.MAX_ZONES)
                        {
                            // Shows the page's selected index rather than a value taken from the
                            // zone.
                            this.text = Integer.toString(this.page.selectedIndex);
                        }
                        this.allowedMask = 32768 << 8; // 0x800000
                        hasValue = true;
                        break;
                    }
                    case 6:
                    {
                        if (this.zone >= 0 && this.zone < ZoneManager.MAX_ZONES)
                        {
                            ZoneManager.Zone z = ZoneManager.getInstance().zones[this.zone];
                            // A column outside 0 to 15 falls back to level 0. Stored levels are
                            // multiplied by 5, so level 4 shows as 20.
                            if (this.columnIndex >= 0 && this.columnIndex < 16)
                            {
                                this.text = Integer.toString(z.levels[this.columnIndex] * 5);
                            }
                            else
                            {
                                int first = z.levels[0];
                                this.text = Integer.toString(first * 5);
                            }
                        }
                        this.allowedMask = 1024;
                        hasValue = true;
                        break;
                    }
                    case 7:
                    {
                        // Unlike the other cases, the mask is set only for a valid column. With an
                        // invalid column the mask keeps its old value, but hasValue is still set.
                        if (this.columnIndex >= 0 && this.columnIndex < 16)
                        {
                            if (this.zone >= 0 && this.zone < ZoneManager.MAX_ZONES)
                            {
                                // Shows the priority that the source at this column gives to the
                                // zone's bound input.
                                this.text = Integer.toString(ZoneManager.getInstance().sources[this.columnIndex].getPriority(ZoneManager.getInstance().zones[this.zone].boundInput));
                            }
                            this.allowedMask = 16384;
                        }
                        hasValue = true;
                        break;
                    }
                    case 8:
                    {
                        if (this.zone >= 0 && this.zone < ZoneManager.MAX_ZONES)
                        {
                            this.text = Integer.toString(ZoneManager.getInstance().zones[this.zone].maxBass);
                        }
                        this.allowedMask = 512;
                        hasValue = true;
                        break;
                    }
                    case 2:
                    {
                        if (this.zone >= 0 && this.zone < ZoneManager.MAX_ZONES)
                        {
                            this.text = Integer.toString(ZoneManager.getInstance().zones[this.zone].treble);
                        }
                        this.allowedMask = 128;
                        hasValue = true;
                        break;
                    }
                    case 3:
                    {
                        if (this.zone >= 0 && this.zone < ZoneManager.MAX_ZONES)
                        {
                            this.text = Integer.toString(ZoneManager.getInstance().zones[this.zone].balance);
                        }
                        this.allowedMask = 256;
                        hasValue = true;
                        break;
                    }
                    case 4:
                    {
                        if (this.zone >= 0 && this.zone < ZoneManager.MAX_ZONES)
                        {
                            // The stored value is divided by 1.6 and truncated toward zero: 80
                            // shows as 50, and 81 gives 50.625, which also shows as 50. Cases 9, 0
                            // and 10 scale the same way.
                            this.text = Integer.toString((int) (ZoneManager.getInstance().zones[this.zone].maxVolume / 1.6));
                        }
                        this.allowedMask = 8;
                        hasValue = true;
                        break;
                    }
                    case 9:
                    {
                        if (this.zone >= 0 && this.zone < ZoneManager.MAX_ZONES)
                        {
                            this.text = Integer.toString((int) (ZoneManager.getInstance().zones[this.zone].minVolume / 1.6));
                        }
                        this.allowedMask = 16;
                        hasValue = true;
                        break;
                    }
                    case 1:
                    {
                        if (this.zone >= 0 && this.zone < ZoneManager.MAX_ZONES)
                        {
                            this.text = Integer.toString(ZoneManager.getInstance().zones[this.zone].bass);
                        }
                        this.allowedMask = 64;
                        hasValue = true;
                        break;
                    }
                    case 0:
                    {
                        if (this.zone >= 0 && this.zone < ZoneManager.MAX_ZONES)
                        {
                            int level = ZoneManager.getInstance().zones[this.zone].volume;
                            this.text = Integer.toString((int) (level / 1.6));
                        }
                        this.allowedMask = 2;
                        hasValue = true;
                        break;
                    }
                    case 10:
                    {
                        if (this.zone >= 0 && this.zone < ZoneManager.MAX_ZONES)
                        {
                            // a zone that follows its group shows the group's level
                            int effectiveVol = ZoneManager.getInstance().zones[this.zone].volume;
                            ZoneManager.ZoneGroup grp = ZoneManager.getInstance().zones[this.zone].group;
                            // receivesVolume must also be set. A grouped zone without it shows its
                            // own volume.
                            if (grp != null && ZoneManager.getInstance().zones[this.zone].receivesVolume)
                                effectiveVol = grp.value;
                            this.text = Integer.toString((int) (effectiveVol / 1.6));
                        }
                        this.allowedMask = 4;
                        hasValue = true;
                        break;
                    }
                    default:
                    {
                        // Without an applet there is nothing to show, so onAttach returns before
                        // any registration.
                        if (this.applet == null)
                        {
                            return;
                        }
                        // An empty label gets a dash. hasValue stays false here, so no ZoneManager
                        // registration follows.
                        if (this.label.getText().length() == 0)
                        {
                            this.text = "-";
                        }
                        break;
                    }
                }
            }
            else if (this.variableName != null)
            {
                // A parsed variable that also has a name counts as having a value, so the element
                // registers with ZoneManager below as well.
                hasValue = true;
            }
            else
            {
                // A variable id without a name shows only a dash and registers nothing.
                this.text = "-";
            }
            // register to receive zone updates
            if (this.binding == null && hasValue)
            {
                // ZoneManager becomes the binding only when no widget renderer bound first.
                // onRecycle unregisters from whichever listener is held.
                this.binding = ZoneManager.getInstance();
                this.binding.onStateChanged(this, true);
            }
        }
    }

    @Override
    public final void onDetach()
    {
        LayoutUtils.applyVisibility(this);
    }
    
    /**
     * Enabling reruns setupVariable. That call subscribes again when the variable was already
     * parsed, or tries parsing again if it was not.
     */
    @Override
    public final void onEnabled(boolean isEnabled)
    {
        this.highlight = null;
        if (isEnabled && this.variableName != null)
        {
            this.setupVariable(this.variableName);
        }
    }
    
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b)
    {
        boolean needsSizeUpdate = false;
        // apply any data-dependent attributes -- control alignment,
        // text and colour -- before we measure
        if (this.label != null)
        {
            this.label.setGravity(this.gravity);
            // A null text counts as changed on every pass, so the label is set and remeasured each
            // time.
            boolean textChanged = (this.text == null || !this.text.contentEquals(this.label.getText()));
            if (textChanged)
            {
                this.label.setText(this.text);
                needsSizeUpdate = true;
            }
            
            if (this.textColour != 0)
            {
                this.label.setTextColor(this.textColour);
            }
            
            this.label.setTypeface(this.typeface);
            
            // A label with a fixed text size keeps its line count, ellipsizing and size untouched.
            if (!this.label.fixedTextSize)
            {
                // Single-line labels get one line, and all others get up to ten.
                this.label.setMaxLines(this.singleLine ? 1 : 10);
                switch (this.ellipsizeMode)
                {
                    case 1: this.label.setEllipsize(TextUtils.TruncateAt.START); break;
                    case 2: this.label.setEllipsize(TextUtils.TruncateAt.MIDDLE); break;
                    case 3: this.label.setEllipsize(TextUtils.TruncateAt.END); break;
                    // Mode 4 sets marquee through the helper instead of setEllipsize.
                    case 4: TextViewHelper.applyEllipsize(this.label, null, TextUtils.TruncateAt.MARQUEE, 2); break;
                    // Mode 0 chooses middle ellipsizing for a single line and end ellipsizing
                    // otherwise.
                    case 0: this.label.setEllipsize(this.singleLine ? TextUtils.TruncateAt.MIDDLE : TextUtils.TruncateAt.END); break;
                }
                // A positive textSize is a fixed size scaled through the helper. Zero or less
                // hands sizing to the min and max bounds.
                if (this.textSize > 0.0F)
                {
                    // scale the font size
                    float oldSize = this.label.getTextSize();
                    TextViewHelper.applyScaledTextSize(this.label, this.textSize);
                    // A size change alone also forces a remeasure. When the text changed, that
                    // flag is already set.
                    if (!textChanged && this.label.getTextSize() != oldSize)
                    {
                        needsSizeUpdate = true;
                    }
                }
                else
                {
                    this.label.setAutoSizeBounds(this.minFontSize, this.maxFontSize);
                }
            }
            
            int tmpFlags = this.label.getPaintFlags();
            // Bit 0x04 of flags adds paint flag 0x08 and bit 0x08 adds 0x10, which are Android's
            // Paint underline and strike-through flags. Example: flags 0x0C sets both.
            if ((this.flags & 0x04) != 0)
            {
                tmpFlags |= 0x08;
            }
            if ((this.flags & 0x08) != 0)
            {
                tmpFlags |= 0x10;
            }
            this.label.setPaintFlags(tmpFlags);
        }
        // Measuring at exactly the current bounds before super.onLayout lets the children be
        // placed using the new text or size.
        if (needsSizeUpdate)
        {
            this.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        }
        super.onLayout(changed, l, t, r, b);
        // store the smallest font size in the shared font style
        if (this.fontStyle != null && this.fontStyle.typeface != null)
        {
            // label is read without a check, so it must exist whenever the font style has a
            // typeface.
            float size = this.label.getTextSize();
            // 0 means no size has been recorded yet. After that, only a smaller positive size
            // replaces it. Example: sizes 14 and then 12 from two elements leave 12, which reset
            // then applies to both.
            if (this.fontStyle.textSize == 0.0F || (this.fontStyle.textSize > size && size > 0.0F))
            {
                this.fontStyle.textSize = size;
            }
        }
    }
    
    @Override
    public final void onEvent(NetworkEvent packet)
    {
        // Events only post work to the handler. With no handler, the event is dropped.
        Handler messageHandler = JalrarenHelper.getHandler();
        if (messageHandler != null)
        {
            // Any bit in the top four bits of kind triggers a refresh regardless of zone.
            if ((0xf0000000 & packet.kind) != 0)
            {
                messageHandler.post(this.refreshTask);
            }
            else if (this.zone != packet.value && packet.value != 0xff)
            {
                // For another zone, a refresh needs kind bit 0x02 and a valid own zone, and the
                // zone set at packet.value must be active and contain this element's zone.
                // Example: zone 3 receiving value 5 refreshes only if set 5 is active and holds
                // zone 3.
                if (this.zone >= 0 && this.zone < ZoneManager.MAX_ZONES && (packet.kind & 0x02) == 0x02)
                {
                    ZoneManager.ZoneSet codeSet = ZoneManager.getInstance().zoneSetAt(packet.value);
                    if (codeSet != null && codeSet.active && codeSet.zones.contains(ZoneManager.getInstance().zones[this.zone]))
                    {
                        messageHandler.post(this.refreshTask);
                    }
                }
            }
            else
            {
                // A packet for this exact zone, or one with value 0xff, always refreshes.
                messageHandler.post(this.refreshTask);
            }
        }
    }
    
    /**
     * Returns the element to an unbound state before reuse: state fields are reset, pending
     * refreshes removed and the binding released, so events stop reaching a recycled view.
     */
    @Override
    public final void onRecycle()
    {
        this.stateX = -1;
        this.stateY = -1;
        this.stateZ = -1;
        this.extraData = null;
        
        Handler messageHandler = JalrarenHelper.getHandler();
        if (messageHandler != null)
        {
            messageHandler.removeCallbacks(this.refreshTask);
        }
        if (this.binding != null)
        {
            // unregister
            this.binding.onStateChanged(this, false);
            this.binding = null;
        }
    }
    
    @Override
    public final void onReport(ZoneManager.Attribute dispatchType)
    {
        this.highlight = dispatchType;
    }
    
    @Override
    public final void refresh()
    {
        LayoutUtils.scrollToSibling(this);
    }
    
    /**
     * A non-null cacheEntry makes this do nothing. A rounded background reuses its
     * CachedColorDrawable, mutated before recolouring so other users of its constant state keep
     * their colour. For a plain background, colour 0 removes it entirely.
     */
    @Override
    public void setBackgroundColor(int colour)
    {
        if (this.cacheEntry == null)
        {
            if (this.attributes != null && this.attributes.roundedBackground)
            {
                if (this.getBackground() instanceof CachedColorDrawable)
                {
                    ((CachedColorDrawable) this.getBackground().mutate()).setColor(colour);
                }
                else
                {
                    this.setBackground(CachedColorDrawable.create(this.getResources(), colour));
                }
            }
            else if (colour == 0)
            {
                this.setBackground(null);
            }
            else
            {
                super.setBackgroundColor(colour);
            }
        }
    }

    public void setupVariable(String value)
    {
        // Parsing runs only on the first call. Group 1 of up to three pattern matches is collected. The
        // second match becomes the data id and the third the device index. Registration goes to
        // the first session device with that index, and nothing happens without a session.
        if (this.data == null)
        {
            String[] indexArray = new String[3];

            Matcher matcher = JalrarenHelper.pattern.matcher(value);
            int i = 0;
            // At most three matches are read, and any later matches are ignored.
            while (i < indexArray.length && matcher.find())
            {
                indexArray[i++] = matcher.group(1);
            }

            // All three matches and a session are required. Otherwise data stays null and the next
            // call parses again.
            if (i > 2 && JalrarenHelper.session != null)
            {
                this.data = JalrarenHelper.uuidFromString(indexArray[1]);
                // parseInt throws NumberFormatException if the third match is not a decimal
                // integer.
                this.variableId = Integer.parseInt(indexArray[2]);
                // Only the first device with a matching index is subscribed. If none matches,
                // nothing subscribes, though data and variableId are already set.
                for (Device device : JalrarenHelper.session.devices)
                {
                    if (device.index == this.variableId)
                    {
                        device.ensurePinger().subscribe(this.data, this);
                        break;
                    }
                }
            }
        }
        else if (JalrarenHelper.session != null)
        {
            for (Device device : JalrarenHelper.session.devices)
            {
                if (device.index == this.variableId)
                {
                    device.ensurePinger().subscribe(this.data, this);
                    break;
                }
            }
        }
    }

    /**
     * Ignored unless the element follows the page's zone.
     */
    @Override
    public final void selectAt(int targetIndex)
    {
        if (this.zoneFollowsPage)
        {
            this.zone = targetIndex;
        }
    }
    
    /**
     * Recursively copies a Yoga subtree and keeps each node's data object. This element's own
     * container node yields null and is left out, so a subtree that reaches it does not pull it
     * in.
     */
    public final YogaNode cloneNodeTree(YogaNode node)
    {
        if (node != this.containerNode)
        {
            YogaNode target = node.cloneWithNewChildren();
            
            // add all children
            int childCount = node.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                YogaNode childClone = this.cloneNodeTree(node.getChildAt(i));
                if (childClone != null)
                {
                    target.addChildAt(childClone, i);
                }
            }
            
            target.setData(node.getData());
            
            return target;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Builds a fresh element on the same page that is not attached, bound or subscribed. When
     * clone params are given, they assign the next id and may replace zone and column. A group
     * also turns a plain volume display (kind 0) into the group-following kind 10.
     */
    @Override
    public final LayoutItem copyWith(Container parentNode, LayoutItem.CloneParams params)
    {
        // create new instance
        TextElement clone = new TextElement(this.getContext(), this.page);
        
        clone.id = this.id; // default; overridden below if params present
        clone.zone = this.zone;
        clone.zoneFollowsPage = this.zoneFollowsPage;
        clone.columnIndex = this.columnIndex;
        clone.valueKind = this.valueKind;
        if (params != null)
        {
            // Post-increment: with nextId 40, the clone gets 40 and params moves on to 41.
            clone.id = params.nextId++;
            if (params.zone != -1)
            {
                clone.zone = params.zone;
                // An explicit zone stops page following, as setZone does.
                clone.zoneFollowsPage = false;
            }
            if (params.subIndex != -1)
            {
                clone.columnIndex = params.subIndex;
            }
            if (params.group != null && this.valueKind == 0)
            {
                clone.valueKind = 10;
            }
        }
        
        // copy properties
        if (this.getBackground() != null)
            clone.setBackground(this.getBackground().getConstantState().newDrawable());
        
        // The background above is a new drawable from the source's constant state. The View id is
        // set to the element id chosen above.
        clone.setId(clone.id);

        // These fields are shared by reference rather than duplicated, so clone and source use the
        // same applet, data, cache entry and, below, font style and typeface.
        clone.applet = this.applet;
        clone.variableId = this.variableId;
        clone.formatPattern = this.formatPattern;
        clone.extraData = this.extraData;
        
        // copy any meta-data
        clone.stateY = this.stateY;
        clone.stateZ = this.stateZ;
        clone.stateX = this.stateX;
        clone.data = this.data;
        clone.page = this.page;
        clone.variableName = this.variableName;
        clone.allowedMask = this.allowedMask;
        clone.cacheEntry = this.cacheEntry;
        
        // copy the styles
        clone.containerNode.copyStyle(this.containerNode);
        
        // Z order is set on the clone's node separately from the copied style.
        clone.containerNode.setZOrder(this.containerNode.getZOrder());
        
        // hierarchy
        YogaNode targetNode = clone.containerNode;
        YogaNode sourceNode = this.containerNode;
        
        // add all children
        int count = sourceNode.getChildCount();
        // Child subtrees are appended in order, and a null from cloneNodeTree is skipped.
        for (int i = 0; i < count; i++)
        {
            YogaNode newNode = cloneNodeTree(sourceNode.getChildAt(i));
            if (newNode != null)
            {
                targetNode.addChildAt(newNode, targetNode.getChildCount());
            }
        }
            
        // clone the attributes
        if (this.attributes != null)
        {
            try {
                // Attributes are cloned so that edits to one element's style do not reach the
                // other. If cloning fails, the clone keeps null attributes.
                clone.attributes = (NodeStyle)this.attributes.clone();
            } catch (CloneNotSupportedException exc) {
                exc.printStackTrace();
            }
        }
        
        // copy text field properties
        clone.typeface = this.typeface;
        clone.flags = this.flags;
        clone.textSize = this.textSize;
        clone.text = this.text;
        clone.textColour = this.textColour;
        clone.gravity = this.gravity;
        clone.fontStyle = this.fontStyle;
        clone.singleLine = this.singleLine;
        clone.ellipsizeMode = this.ellipsizeMode;
        clone.minFontSize = this.minFontSize;
        clone.maxFontSize = this.maxFontSize;
        // Only a blank label with base settings is created here. Its text, colour and sizing come
        // from the copied fields when onLayout runs.
        if (this.label != null)
        {
            clone.label = new AXTextView(this.getContext());
            clone.label.setIncludeFontPadding(false);
            clone.label.setLineSpacing(0.0f, 1.0f);
            clone.label.setMaxLines(10);
            clone.label.setAllCaps(false);
        }

        // done
        return clone;
    }

    /**
     * Pushes the smallest size recorded in the shared font style into the label, unless the label
     * has a fixed size or already matches. label must exist whenever the style has a typeface.
     */
    @Override
    public final void reset()
    {
        // apply the shared font size of the font style
        if (this.fontStyle != null && this.fontStyle.typeface != null && this.fontStyle.textSize > 0.0F)
        {
            float size = this.label.getTextSize();
            if (size != this.fontStyle.textSize && !this.label.fixedTextSize)
            {
                this.label.setTextSizeDimension(0, this.fontStyle.textSize);
            }
        }
    }
}

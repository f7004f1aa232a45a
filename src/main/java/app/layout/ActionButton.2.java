package app.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;
import com.jalraren.mobile.UIElements.AXTextView;

import app.action.LayoutInfo;
import app.action.TouchHoldRunnable;
import obmelio.command.CommandSource;
import app.style.FillStyle;
import app.tasks.ButtonPressTask;
import app.tasks.ControlUpdateTask;
import app.tasks.ViewStateTask;
import net.Bindings;
import app.logging.ZoneManager;

/**
 * Button view whose toggled state and label are read from the zone manager, a container or a
 * variable, picked by sourceCode. onAttach recomputes toggled, displayText and bottomPosition each
 * time the view is attached.
 */
@RemoteViews.RemoteView
@SuppressLint("ViewConstructor")
public final class ActionButton extends AXTextView implements LayoutItem.AppletItem, Bindings.ChangeListener
{
	public Applet actionListener;
	public boolean pageSyncEnabled;
	public boolean released;
	public Bindings.StateSource activeBinding;
	public String boldText;
	public boolean toggled;
	public boolean clickable;
	public int fallbackWidth;
	public FillStyle attributes;
	public ZoneManager.Variable variable;
	public String displayText;
	public ButtonPressTask clickState;
	public LayoutInfo.Entry layoutEntry;
	public ViewStateTask attachment;
	public boolean hasAction;
	public TouchHoldRunnable animator;
	public String action;
	public ButtonParams actionListener2;
	/**
	 * -1 means no source. With -1, the listener registration after the switch is skipped.
	 */
	public int sourceCode = -1;
	/**
	 * -1 fails the 0..95 bounds test, so zone-based cases leave their fields untouched.
	 */
	public int index = -1;
	public int orientation = 0;
	public int delayMs;
	public int bottomPosition;
	public final ControlUpdateTask updateTask;
	public final DeferredActionRunnable deferredAction;
	public boolean cancelled;
	public boolean attached;
	public boolean drawBackground;
	public boolean selectable;
	public boolean blocked;
	public Page page;

	/**
	 * The empty override skips the superclass call, so drawable state changes such as pressed or
	 * focused are never passed on to this view's drawables.
	 */
	public static final class BlankView extends View
	{
		public BlankView(Context context) { super(context); }
		
		@Override
        @SuppressLint("MissingSuperCall")
		public final void drawableStateChanged() { }
	}

	/**
	 * Every branch that reads manager.zones[index] first checks that index is in 0..95. Preset,
	 * switch and selection cases do not depend on index.
	 */
	@Override
	public final void onAttach()
	{
		// Reset on every attach, so a view that is attached again does not keep a stale release,
		// cancel or block state.
		released = false;
		cancelled = false;
		blocked = false;
		// Posted rather than run inline, so it runs after this attach pass has finished.
		if (actionListener != null && page != null)
			post(new DeferredActionRunnable(this, 0));

		// With no page, all state binding is skipped, but click handling below is still set up.
		if (page != null)
		{
			released = false;
			final ZoneManager manager = ZoneManager.getInstance();
			// Runs before the switch because the default branch reads variable.
			if (action != null) setupVariable(action);
			// The manager is the default binding. Container cases replace it, and some branches
			// clear it so nothing is registered.
			activeBinding = manager;
			final boolean valid = index >= 0 && index < 96;
			switch (sourceCode)
			{
				case 1: toggled = valid && manager.zones[index].powered; bottomPosition = 1; break;
				case 2: toggled = valid && manager.zones[index].secondary; bottomPosition = 33; break;
				// Maps codes 5..12 to sources 0..7.
				case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12: { final int srcNum = sourceCode - 5; if (valid) { displayText = manager.sources[srcNum].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], srcNum); } bottomPosition = 34816; break; }
				// Maps codes 13..18 to presets 1..6. Preset 0 is only reached through code 127.
				case 13: case 14: case 15: case 16: case 17: case 18: { final int presetNum = sourceCode - 13 + 1; final ZoneManager.Preset[] presets = manager.presets; toggled = presets[presetNum].active; displayText = presets[presetNum].getLabel(getContext()); bottomPosition = 6291456; break; }
				case 23:
				{
					if (valid)
					{
						updateDisplayText();
						final ZoneManager.ZoneSet set = manager.pending;
						// Lit only while paused with page sync off and this zone in the pending
						// set.
						toggled = !pageSyncEnabled && manager.paused && set != null && set.zones.contains(manager.zones[index]);
					}
					bottomPosition = 33558528; break;
				}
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
				// Lit when this zone is the page's current selection.
				case 25: case 196: { if (valid) { updateDisplayText(); toggled = page.selectedIndex == index; } bottomPosition = 8392704; break; }
				case 32: case 33: bottomPosition = 8388608; break;
				case 34: case 35: bottomPosition = 33554432; toggled = manager.paused; break;
				case 36: { bottomPosition = 33554432; final ZoneManager.ZoneSet set = manager.pending; toggled = manager.paused && set != null && set.primaryEnabled; break; }
				case 37: { bottomPosition = 33554432; final ZoneManager.ZoneSet set = manager.pending; toggled = manager.paused && set != null && set.secondaryEnabled; break; }
				case 38: case 39: case 48: case 197:
				{
					if (valid)
					{
						final int srcNum = manager.zones[index].getSource().index;
						displayText = manager.sources[srcNum].getSourceName(getContext(), manager.zones[index].boundInput);
						// Only 197 sets toggled here. The other codes keep whatever toggled
						// already held.
						if (sourceCode == 197) toggled = ZoneManager.Source.isInputIndex(srcNum);
					}
					bottomPosition = 34816; break;
				}
				// Maps codes 40..47 to sources 8..15.
				case 40: case 41: case 42: case 43: case 44: case 45: case 46: case 47: { final int srcNum = sourceCode - 40 + 8; if (valid) { displayText = manager.sources[srcNum].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], srcNum); } bottomPosition = 34816; break; }
				case 50: case 124: { if (valid) { displayText = manager.sources[18].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 18); } bottomPosition = 34816; break; }
				case 294:
				{
					if (valid)
					{
						// The entry is looked up by boundInput. A missing entry leaves the label
						// null.
						final ZoneManager.Source.Entry entry = (ZoneManager.Source.Entry) manager.zones[index].getSource().states.get(manager.zones[index].boundInput);
						displayText = entry != null ? entry.text : null;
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
					// Without actionListener2 nothing changes, not even bottomPosition.
					final ButtonParams params = actionListener2;
					if (params != null)
					{
						if (valid)
						{
							final ZoneManager.Zone[] zones = manager.zones;
							if (zones[index].commandState != null)
							{
								toggled = zones[index].commandState.matches(params);
								final CommandSource state = manager.zones[index].commandState;
								getContext();
								displayText = state.valueText(actionListener2);
								refreshDrawableState();
							}
						}
						bottomPosition = 67108864;
					}
					break;
				}
				// Maps codes 131..162 to sources 26..57. Codes 163..194 below map onto the same
				// sources.
				case 131: case 132: case 133: case 134: case 135: case 136: case 137: case 138: case 139: case 140: case 141: case 142: case 143: case 144: case 145: case 146: case 147: case 148: case 149: case 150: case 151: case 152: case 153: case 154: case 155: case 156: case 157: case 158: case 159: case 160: case 161: case 162: { final int srcNum = sourceCode - 131 + 26; if (valid) { displayText = manager.sources[srcNum].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], srcNum); } bottomPosition = 34816; break; }
				case 163: case 164: case 165: case 166: case 167: case 168: case 169: case 170: case 171: case 172: case 173: case 174: case 175: case 176: case 177: case 178: case 179: case 180: case 181: case 182: case 183: case 184: case 185: case 186: case 187: case 188: case 189: case 190: case 191: case 192: case 193: case 194: { final int srcNum = sourceCode - 163 + 26; if (valid) { displayText = manager.sources[srcNum].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], srcNum); } bottomPosition = 34816; break; }
				// Maps codes 60..67 to presets 7..14.
				case 60: case 61: case 62: case 63: case 64: case 65: case 66: case 67: { final int presetNum = sourceCode - 60 + 7; final ZoneManager.Preset[] presets = manager.presets; toggled = presets[presetNum].active; displayText = presets[presetNum].getLabel(getContext()); bottomPosition = 6291456; break; }
				case 100: { if (valid) toggled = manager.zones[index].paused; bottomPosition = 8192; break; }
				case 101: { if (valid) toggled = (manager.zones[index].flags & 1) != 0; bottomPosition = 8192; break; }
				case 102: { if (valid) toggled = (manager.zones[index].flags & 4) != 0; bottomPosition = 8192; break; }
				case 103: { if (valid) toggled = (manager.zones[index].flags & 0x10) != 0; bottomPosition = 8192; break; }
				// Mask from the code offset shifted into the top bits. For example, 105 gives 1 <<
				// 6 = 64, and all masked bits must be set.
				case 104: case 105: case 106: case 107: { final byte mask = (byte)((sourceCode - 104) << 6); if (valid) toggled = ((manager.zones[index].flags & mask) == mask); bottomPosition = 8192; break; }
				// Maps codes 108..123 to sources 0..15.
				case 108: case 109: case 110: case 111: case 112: case 113: case 114: case 115: case 116: case 117: case 118: case 119: case 120: case 121: case 122: case 123: { final int srcNum = sourceCode - 108; if (valid) { displayText = manager.sources[srcNum].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], srcNum); } bottomPosition = 34816; break; }
				case 125: case 128: { if (valid) { displayText = manager.sources[19].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 19); } bottomPosition = 34816; break; }
				case 126: case 129: { if (valid) { displayText = manager.sources[16].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 16); } bottomPosition = 34816; break; }
				case 127: { final ZoneManager.Preset[] presets = manager.presets; toggled = presets[0].active; displayText = presets[0].getLabel(getContext()); bottomPosition = 6291456; break; }
				case 198: case 199: bottomPosition = 64; break;
				case 200: case 201: bottomPosition = 128; break;
				case 202: case 203: bottomPosition = 256; break;
				case 204: case 205: bottomPosition = 512; break;
				case 206: case 207: bottomPosition = 8; break;
				case 208: case 209: bottomPosition = 16; break;
				case 213: case 219: { if (valid) { displayText = manager.sources[20].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 20); } bottomPosition = 34816; break; 	}
				case 214: case 220: { if (valid) { displayText = manager.sources[21].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 21); } bottomPosition = 34816; break; 	}
				case 215: case 221: { if (valid) { displayText = manager.sources[22].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 22); } bottomPosition = 34816; break; 	}
				case 216: case 222: { if (valid) { displayText = manager.sources[23].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 23); } bottomPosition = 34816; break; 	}
				case 217: case 223: { if (valid) { displayText = manager.sources[24].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 24); } bottomPosition = 34816; break; 	}
				case 218: case 224: { if (valid) { displayText = manager.sources[25].getSourceName(getContext(), manager.zones[index].boundInput); toggled = LayoutUtils.matchesSource(manager.zones[index], 25); } bottomPosition = 34816; break; 	}
				case 277: case 288: { bottomPosition = 268435968; break; }
				case 278:
				{
					// Cleared first, so when no container is found nothing is bound or registered.
					activeBinding = null;
					final Container target = Container.findContainer(this);
					if (target != null)
					{
						bottomPosition = 268435464;
						activeBinding = target;
						target.registerListener(this, true);
						toggled = target.attributes.mode != 0;
					}
					break;
				}
				case 279:
				{
					activeBinding = null;
					final Container target = Container.findContainerByFlags(this, 3, true);
					if (target != null)
					{
						bottomPosition = 268435728;
						activeBinding = target;
						target.registerListener(this, true);
						toggled = target.attributes.state == 3;
					}
					break;
				}
				case 280:
				{
					activeBinding = null;
					final Container target = Container.findContainerByFlags(this, 9, true);
					if (target != null)
					{
						bottomPosition = 268435744;
						activeBinding = target;
						target.registerListener(this, true);
						toggled = target.attributes.state == 4;
					}
					break;
				}
				case 281:
				{
					activeBinding = null;
					// Unlike 282..286, this case also requires a valid zone index.
					if (valid)
					{
						final Container target = Container.findContainerByFlags(this, 1, true);
						if (target != null)
						{
							bottomPosition = 268435776;
							activeBinding = target;
							target.registerListener(this, true);
						}
					}
					break;
				}
				case 282:
				{
					activeBinding = null;
					final Container target = Container.findContainerByFlags(this, 1, true);
					if (target != null)
					{
						bottomPosition = 268435840;
						activeBinding = target;
						target.registerListener(this, true);
					}
					break;
				}
				case 283:
				{
					activeBinding = null;
					final Container target = Container.findContainerByFlags(this, 1, true);
					if (target != null)
					{
						bottomPosition = 268435712;
						activeBinding = target;
						target.registerListener(this, true);
						toggled = target.attributes.state == 3;
					}
					break;
				}
				case 284: case 285:
				{
					activeBinding = null;
					final Container target = Container.findContainerByFlags(this, 1, true);
					if (target != null)
					{
						bottomPosition = 268435712;
						activeBinding = target;
						target.registerListener(this, true);
						final int state = target.attributes.state;
						// Lit for any state from 1 to 4.
						toggled = state == 1 || state == 2 || state == 3 || state == 4;
					}
					break;
				}
				case 286:
				{
					activeBinding = null;
					final Container target = Container.findContainerByFlags(this, 1, true);
					if (target != null)
					{
						bottomPosition = 268435712;
						activeBinding = target;
						target.registerListener(this, true);
						final int state = target.attributes.state;
						toggled = state == 3 || state == 4;
					}
					break;
				}
				case 287: { if (valid) { updateDisplayText(); toggled = false; } bottomPosition = 268439808; break; }
				case 289:
				{
					if (valid)
					{
						final int selected = page.selectedIndex;
						// The selection must be a valid zone before the group comparison below.
						if (selected >= 0 && selected < 96)
						{
							updateDisplayText();
							toggled = false;
							final ZoneManager.Zone[] zones = manager.zones;
							final ZoneManager.Group group = zones[index].group;
							// selection is read again, the display update may have changed it
							final int current = page.selectedIndex;
							if (current != index && group != null && zones[current].group == group && zones[current].grouped) toggled = true;
						}
					}
					bottomPosition = 33558528; break;
				}
				case 290:
				{
					// Uses the page's selected zone, not this button's index.
					final int selected = page.selectedIndex;
					if (selected >= 0 && selected < 96)
					{
						final ZoneManager.Zone[] zones = manager.zones;
						toggled = zones[selected].grouped && zones[selected].groupPrimaryOption;
						refreshDrawableState();
					}
					bottomPosition = 33554432; break;
				}
				case 291:
				{
					final int selected = page.selectedIndex;
					if (selected >= 0 && selected < 96)
					{
						final ZoneManager.Zone[] zones = manager.zones;
						toggled = zones[selected].grouped && zones[selected].groupSecondaryOption;
						refreshDrawableState();
					}
					bottomPosition = 33554432; break;
				}
				default:
				{
					// Maps codes 68..99 to switches 0..31.
					if (sourceCode >= 68 && sourceCode <= 99)
					{
						toggled = manager.switches[sourceCode - 68];
						bottomPosition = 268435457;
						break;
					}
					// A button with an action listener shows no variable and binds to nothing.
					if (actionListener != null)
					{
						activeBinding = null;
						break;
					}
					toggled = false;
					activeBinding = null;
					// show the bound variable: 0 = boolean, 1 = number, 2 = text
					final ZoneManager.Variable var = variable;
					if (var != null)
					{
						final byte type = var.getType();
						if (type == 0)
						{
							// Type 0 values must be non-null Booleans, or the cast and unboxing
							// throw.
							toggled = (Boolean) var.getValue();
							refreshDrawableState();
						}
						else if (type == 1)
						{
							if (sourceCode == 26 || sourceCode == 27) displayText = var.getValue().toString();
							else if (sourceCode == 49)
							{
								// Code 49 always shows "0" and is lit when the value is 0.
								displayText = "0";
								toggled = ((Integer) var.getValue()).intValue() == 0;
								refreshDrawableState();
							}
							else if (sourceCode >= 51 && sourceCode <= 59)
							{
								// Codes 51..59 show 1..9 and are lit when the value equals that
								// number.
								final int num = sourceCode - 51 + 1;
								displayText = Integer.toString(num);
								toggled = ((Integer) var.getValue()).intValue() == num;
								refreshDrawableState();
							}
							else
							{
								displayText = var.getValue().toString();
								// Flag bit 2 lights the button for positive values. Otherwise
								// toggled stays false from the reset above.
								if ((var.flags & 2) != 0) toggled = ((Integer) var.getValue()).intValue() > 0;
							}
						}
						else if (type == 2) displayText = (String) var.getValue();
					}
					break;
				}
			}
			// Registration is skipped for buttons with an action listener and for buttons with no
			// source code.
			if (actionListener == null && sourceCode != -1)
			{
				final Bindings.StateSource binding = activeBinding;
				if (binding != null) binding.registerListener(this, true);
			}
			final FillStyle style = attributes;
		  	// Runs after the switch, so visibility follows the final toggled value.
		  	if (style != null && (style.flags & 0x40) != 0) Container.updateVisibility(this, 64, toggled, false);
		}
		
		//configure click events
		if (hasAction)
		{
			// Created once and reused across later attaches.
			if (clickState == null) clickState = new ButtonPressTask(this, 3);
			attached = true;
		}
	    // A delay of -1 or less means no ViewStateTask is created.
	    if (delayMs > -1 && attachment == null) attachment = new ViewStateTask(this, 2);
	    if (hasAction() && animator == null) animator = new TouchHoldRunnable(this, 2);
	    
	    orientation = 0;
	    // bind the command parameters to the zone's command state
	    final ButtonParams params = actionListener2;
	    // Uses the same 0..95 bounds as the zone cases, but runs even when page is null.
	    if (params != null && index >= 0 && index < 96)
	    	params.attach(ZoneManager.getInstance().zones[index].commandState);
	}
}

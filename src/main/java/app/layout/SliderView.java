package app.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaOverflow;

import app.action.AppState;
import app.action.LayoutInfo;
import app.applet.AppletBase;
import app.applet.ExportTask;
import app.applet.TaskRunnable;
import app.device.NodeStyle;
import app.device2.Device;
import app.layout2.CachedColorDrawable;
import app.layout2.LayoutListener;
import app.layout2.ReflectiveGestureDetector;
import app.logging.AppRuntime;
import app.logging.ByteSearch;
import app.logging.CommandHolder;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import app.widget.NodeView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;

/** Slider bound to a zone setting, a device attribute or an applet. */
@SuppressLint("ViewConstructor")
public class SliderView extends AppCompatSeekBar implements LayoutItem.AppletHost, NetworkEvent.SessionListener, LayoutListener {
	public NodeView wrapperView;
	public View labelView;
	public NodeStyle attributes;
	public Page2 page;
	public Container parentLayout;
	public LayoutListener sliderListener;
	/**
	 * A value of -1 in these fields means unset. allowedFlags -1 accepts every status.
	 */
	public int id, zone = -1, subIndex = -1, controlType = -1, colour = 0, source = -1, passive = -1, preset = -1, allowedFlags = -1;
	public int orientation, occurrence, moduleId = -1;
	public byte[] commandBytes = null;
	public ZoneManager.Attribute attribute = null;
	public boolean zoneBound = false, touchWithinView = false, thumbLayout = false, zoneFollowsPage = false, paddingAdjusted = true, interactive = true;
	public boolean released = false, moved = false;
	public static Method setProgressMethod;
	public LayoutInfo.CacheEntry sourceA, sourceB;
	public String variableName, variableLabel;
	public TextStyle applet;
	public NetworkEvent.ChangeListener dataSource = null;
	public Rect bounds = new Rect();
	public YogaNode node;
	public Object extraData;
	public final int touchSlop;
	public final ExportTask longPressAction = new ExportTask(this, 8);
	public float touchOrigin;
	public int lastProgress = 0;
	public final ProgressRunnable progressUpdater = new ProgressRunnable();
	public final ReentrantLock updateLock = new ReentrantLock();
	public boolean needsInitialLayout = true;
	public SliderView(Context context, Page2 page) {
		super(context, null);
		
		this.page = page;
		
		//Only views placed on a page take part in the Yoga layout.
		if (page != null) {
			node = new YogaNode();
			node.setData(this);
			node.setOverflow(YogaOverflow.HIDDEN);
		}
		
		setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public final void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
				LayoutListener sliderListener = SliderView.this.sliderListener;
				
				//Notify the assigned listener...
				if (sliderListener != null)
					sliderListener.onItemChanged((SliderView) seek, progress, fromTouch);
			}
			public final void onStartTrackingTouch(SeekBar seek) {
				final LayoutListener sliderListener = SliderView.this.sliderListener;
				if (sliderListener != null) sliderListener.onShown();
			}
			public final void onStopTrackingTouch(SeekBar seek) {
				final LayoutListener sliderListener = SliderView.this.sliderListener;
				if (sliderListener != null) sliderListener.onHidden();
			}
		});
		
		// The slider starts at zero before any binding sets its range.
		setProgress(0);
		
		//Fetch the touch slop used by onTouchEvent()...
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	//Sets the progress with animation where the platform allows it.
	public static void setProgressCompat(SliderView view, int progress) {
		// From API 24 the platform offers an animated setProgress. Older versions use the hidden
		// method found by reflection.
		if (Build.VERSION.SDK_INT >= 24) {
			view.setProgressInternal(progress, true);
		} else {
			// The reflective lookup runs once under the class lock. If it fails, later calls keep
			// retrying it and fall back to an unanimated update.
			synchronized (SliderView.class) {
				if (SliderView.setProgressMethod == null) {
					try {
						final Method method = ProgressBar.class.getDeclaredMethod("setProgress", int.class, boolean.class);
						method.setAccessible(true);
						SliderView.setProgressMethod = method;
					} catch (NoSuchMethodException ignored) {}
				}
			}
			final Method method = SliderView.setProgressMethod;
			if (method != null) {
				try {
					method.invoke(view, progress, Boolean.TRUE);
				} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ignored) {}
			} else {
				view.setProgressInternal(progress);
			}
		}
	}
	//Creates a clone of the current instance.
	@Override
	public LayoutItem copyWith(Container newLayout, LayoutItem.CloneParams params) {
		//Create a new SliderView instance and copy all properties over to it.
		final SliderView imageView = new SliderView(getContext(), this.page);
		copyTo(params, imageView);
		return imageView;
	}
	//Copies the configuration, drawables and Yoga nodes of this view to the given copy.
	public final void copyTo(LayoutItem.CloneParams params, SliderView copy) {
		copy.id = this.id;
		copy.zone = this.zone;
		copy.zoneFollowsPage = this.zoneFollowsPage;
		copy.subIndex = this.subIndex;
		copy.controlType = this.controlType;
		if (params != null) {
			// Each copy made with params takes the next free id and advances the counter.
			copy.id = params.nextId++;
			final int paramZone = params.zone;
			if (paramZone != -1) {
				copy.zone = paramZone;
				copy.zoneFollowsPage = false;
			}
			final int paramSubIndex = params.subIndex;
			if (paramSubIndex != -1)
				copy.subIndex = paramSubIndex;
			// A plain level slider copied into a group becomes a group level slider, control type
			// 10.
			if (params.group != null && this.controlType == 0)
				copy.controlType = 10;
		}
		if (this.labelView != null) {
			copy.labelView = new View(getContext());
			final Drawable labelBackground = this.labelView.getBackground();
			if (labelBackground != null) {
				// newDrawable gives the copy its own drawable instance built from the shared
				// constant state.
				final Drawable drawable = labelBackground.getConstantState().newDrawable();
				copy.labelView.setBackground(drawable);
			}
		}
		final Drawable background = getBackground();
		if (background != null)
			copy.setBackground(background.getConstantState().newDrawable());
		final Drawable thumb = getThumb();
		if (thumb != null)
			copy.setThumb(thumb.getConstantState().newDrawable());
		copy.setId(copy.id);
		copy.applet = this.applet;
		copy.moduleId = this.moduleId;
		copy.variableLabel = this.variableLabel;
		copy.extraData = this.extraData;
		copy.passive = this.passive;
		copy.preset = this.preset;
		copy.source = this.source;
		copy.commandBytes = this.commandBytes;
		copy.page = this.page;
		copy.variableName = this.variableName;
		copy.zoneBound = this.zoneBound;
		copy.occurrence = this.occurrence;
		copy.orientation = this.orientation;
		copy.colour = this.colour;
		copy.touchWithinView = this.touchWithinView;
		copy.sourceA = this.sourceA;
		copy.sourceB = this.sourceB;
		copy.paddingAdjusted = this.paddingAdjusted;
		copy.allowedFlags = this.allowedFlags;
		copy.interactive = this.interactive;
		copy.thumbLayout = this.thumbLayout;
		final YogaNode ownNode = this.node;
		if (ownNode != null) {
			// copy.node exists only if the copy was built with a non-null page. The z order is set
			// separately from the copied style.
			copy.node.copyStyle(ownNode);
			copy.node.setZOrder(this.node.getZOrder());
			copyChildren(this.node, copy.node);
			if (this.wrapperView != null) {
				copy.wrapperView = new NodeView(getContext());
				copy.wrapperView.getYogaNode().copyStyle(this.wrapperView.getYogaNode());
				copyChildren(this.wrapperView.getYogaNode(), copy.wrapperView.getYogaNode());
				// The copy's node goes first in the wrapper, in the slot left empty by
				// cloneNodeTree skipping the original node.
				copy.wrapperView.getYogaNode().addChildAt(copy.node, 0);
				// Finds the cloned label node by the original label view it still carries, then
				// points it at the copy's label.
				final YogaNode labelNode = copy.findNodeByData(copy.wrapperView.getYogaNode(), this.labelView);
				labelNode.setData(copy.labelView);
				copy.wrapperView.addChild(copy, copy.getNode());
				copy.wrapperView.addChild(copy.labelView, labelNode);
			}
		}
		final NodeStyle ownAttributes = this.attributes;
		if (ownAttributes != null) {
			try {
				copy.attributes = (NodeStyle) ownAttributes.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		copy.applyColor();
	}
	//Appends clones of the children of one Yoga node to another.
	public final void copyChildren(YogaNode from, YogaNode to) {
		final int childCount = from.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final YogaNode child = cloneNodeTree(from.getChildAt(i));
			if (child != null)
				to.addChildAt(child, to.getChildCount());
		}
	}
	//Deep-clones a Yoga subtree, leaving out this view's own node.
	public final YogaNode cloneNodeTree(YogaNode original) {
		// Leaves out this view's own node, because copyTo inserts the copy's node into the cloned
		// wrapper itself, at index 0.
		if (original != this.node) {
			final YogaNode clone = original.cloneWithNewChildren();
			final int childCount = original.getChildCount();
			for (int i = 0; i < childCount; i++) {
				final YogaNode child = cloneNodeTree(original.getChildAt(i));
				if (child != null)
					clone.addChildAt(child, i);
			}
			clone.setData(original.getData());
			return clone;
		}
		return null;
	}
	//Searches the subtree (last child first) for a node carrying the given data.
	public final YogaNode findNodeByData(YogaNode parent, Object data) {
		int index = parent.getChildCount();
		// Uses data.equals, so data must not be null. The search goes depth-first from the last
		// child, so with duplicates the last match wins.
		while (--index >= 0) {
			final YogaNode child = parent.getChildAt(index);
			if (data.equals(child.getData()))
				return child;
			final YogaNode match = findNodeByData(child, data);
			if (match != null)
				return match;
		}
		return null;
	}
	//Returns the attached Page2 instance.
	@Override
	public Page2 getPage() {
		return this.page;
	}
	//Attaches the view (or it's wrapper container) to the specified layout object.
	@Override
	public final void attachTo(Container layout) {
		if (this.wrapperView != null)
			layout.attachView(this.wrapperView, this.wrapperView.getYogaNode());
		else layout.attachView(this, this.getNode());
	}
	@Override
	public final void onAttach() {
		//Applet-bound sliders are refreshed by a posted task.
		if (this.applet != null) {
			if (this.page != null)
				this.post(new TaskRunnable(this, 6));
			return;
		}
		
		this.setOnSliderChangeListener(this);
		if (this.variableName != null) setupVariable(this.variableName);
		
		//Set the slider's range and value based on the assigned control type.
		if (this.zone >= 0 && this.zone < ZoneManager.MAX_ZONES) {
			final ZoneManager manager = ZoneManager.getInstance();
			switch (this.controlType) {
				case 0:
					this.setMax(160);
					// The arguments mean animated, not from the user, and posted instead of run at
					// once.
					applyProgress(manager.zones[this.zone].volume, true, false, false);
					allowedFlags = 0x2;
					break;
				case 1:
					this.setMax(24);
					// The stored setting is offset by 12 to fit a 0..24 bar, so -12..12 maps to
					// 0..24. Cases 2 and 8 do the same.
					applyProgress(manager.zones[this.zone].bass + 12, true, false, false);
					allowedFlags = 0x40;
					break;
				case 2:
					this.setMax(24);
					applyProgress(manager.zones[this.zone].treble + 12, true, false, false);
					allowedFlags = 0x80;
					break;
				case 3:
					this.setMax(40);
					// The offset here is 20, giving -20..20 on a 0..40 bar.
					applyProgress(manager.zones[this.zone].balance + 20, true, false, false);
					allowedFlags = 0x100;
					break;
				case 4:
					this.setMax(160);
					applyProgress(manager.zones[this.zone].maxVolume, true, false, false);
					allowedFlags = 0x8;
					break;
				case 6:
					this.setMax(120);
					//Set initial value...
					final ZoneManager.Zone zone = manager.zones[this.zone];
					// Valid sub-indices are 0..15. Any other value shows the first level.
					if (this.subIndex >= 0 && this.subIndex < 16)
						applyProgress(zone.levels[subIndex], true, false, false);
					else applyProgress(zone.levels[0], true, false, false);
					allowedFlags = 0x400;
					break;
				case 7:
					// Without a valid source index the range and value stay unchanged. The slider
					// still registers for changes below.
					if (this.subIndex >= 0 && this.subIndex < 16) {
						this.setMax(18);
						//Show the source's priority for the zone's bound input...
						applyProgress(manager.sources[this.subIndex].getPriority(manager.zones[this.zone].boundInput), true, false, false);
						allowedFlags = 0x4000;
				 	}
					break;
				case 8:
					this.setMax(24);
					applyProgress(manager.zones[this.zone].maxBass + 12, true, false, false);
					allowedFlags = 0x200;
					break;
				case 9:
					this.setMax(160);
					applyProgress(manager.zones[this.zone].minVolume, true, false, false);
					allowedFlags = 0x10;
					break;
				case 10:
					//Determine the initial value to be displayed...
					int initialValue = manager.zones[this.zone].volume;
					final ZoneManager.ZoneGroup group = manager.zones[this.zone].group;
					if (group != null && manager.zones[this.zone].receivesVolume)
						initialValue = group.value;
					//Set max range and initial position...
					this.setMax(160);
					applyProgress(initialValue, true, false, false);
					allowedFlags = 0x4;
					break;
				// Unknown control types are left unbound and never register for changes.
				default: return;
			}
			//Register for change notifications if needed...
			if (this.dataSource == null) {
				this.dataSource = manager;
				this.dataSource.onStateChanged(this, true);
			}
		}
	}
	public final class ProgressRunnable implements Runnable {
		public int value;
		public boolean compat, fromUser;
		@Override
		public final void run() {
			if (this.compat) setProgressCompat(SliderView.this, this.value);
			else SliderView.this.setProgress(value);
			//If the widget isn't being rendered yet...
			final int width = SliderView.this.getWidth();
			final int height = SliderView.this.getHeight();
			// A view with no size yet has no bar bounds. The update waits for the first layout.
			if (width == 0 || height == 0) {
				//Perform the operation after the next layout pass...
				deferLayoutUpdate();
			} else {
				updateLayoutBounds();
			}
			//Only notify when the value actually changed.
			if (this.value == SliderView.this.lastProgress) return;
			SliderView.this.lastProgress = this.value;
			//Notify the assigned listener...
			if (SliderView.this.sliderListener != null)
				SliderView.this.sliderListener.onItemChanged(SliderView.this, this.value, this.fromUser);
		}
	}
	/**
	 * Refreshes the slider when an event concerns its zone, the zone set containing it,
	 * or carries any of the high flags.
	 */
	@Override
	public final void onEvent(NetworkEvent event) {
		final int kind = event.kind;
		// Any of the four high bits forces a refresh, whatever zone the event names.
		if ((kind & 0xf0000000) != 0) {
			refreshValue();
		} else if (this.zone == event.value || event.value == 0xff) {
			refreshValue();
		} else if (this.zone >= 0 && this.zone < ZoneManager.MAX_ZONES && (kind & 0x2) == 0x2) {
			//If the active zone set contains this zone, perform the refresh.
			final ZoneManager manager = ZoneManager.getInstance();
			// For these events the value is a zone set index, not a zone index.
			final ZoneManager.ZoneSet zoneSet = manager.zoneSetAt(event.value);
			if (zoneSet != null && zoneSet.active && zoneSet.zones.contains(manager.zones[this.zone]))
				refreshValue();
		}
	}
	//Initializes or changes targets and attribute bindings.
	public void setupVariable(String target) {
		if (this.commandBytes != null) {
			//Register with the device's pinger so this view gets updated
			//when the associated device values change.
			final AppState connection = JalrarenHelper.session;
			if (connection != null)
				for (final Device device : connection.devices)
					if (device.index == this.moduleId) {
						device.ensurePinger().subscribe(this.commandBytes, this);
						break;
					}
		} else {
			//Collect the first group of each pattern match as a token.
			final Matcher match = JalrarenHelper.pattern.matcher(target);
			final String[] tokens = new String[3];
			int count = 0;
			while (count < tokens.length && match.find())
				tokens[count++] = match.group(1);
			// Three matches are needed. The second token is read as the command bytes and
			// the third as the module index.
			if (count > 2 && JalrarenHelper.session != null) {
				this.commandBytes = JalrarenHelper.uuidFromString(tokens[1]);
				this.moduleId = Integer.parseInt(tokens[2]);
				//Register with the device's pinger so this view gets updated
				//when the associated device values change.
				for (final Device device : JalrarenHelper.session.devices) {
					if (device.index != this.moduleId) continue;
					device.ensurePinger().subscribe(this.commandBytes, this);
					break;
				}
			}
		}
	}
	//Drops the bound attribute and optionally binds the variable again.
	@Override
	public final void onEnabled(boolean rebind) {
		this.attribute = null;
		if (rebind && this.variableName != null)
			setupVariable(this.variableName);
	}
	//Model change notification.
	@Override
	public final void onReport(ZoneManager.Attribute attribute) {
		this.attribute = attribute;
	}
	//Binds this slider to the first applet in the layout tree that claims it.
	public final boolean bindApplet(Container layout) {
		boolean bound = false;
		// Stops at the first applet that claims the slider, searching nested containers
		// depth-first.
		for (final LayoutItem item : (ArrayList<LayoutItem>) layout.children) {
			if (item instanceof WidgetElement) {
				final AppletBase appletBase = ((WidgetElement) item).getRenderer();
				if (appletBase == null || !appletBase.isOnPage(this))
					continue;
				if (this.dataSource == null) {
					this.dataSource = appletBase;
					appletBase.onStateChanged(this, true);
				}
				// The applet handles changes, so the zone listener is removed.
				this.setOnSliderChangeListener(null);
				appletBase.onMaxChanged(this);
				bound = true;
			} else if (item instanceof Page) {
				bound = bindApplet(((Page) item).getContents().detach);
				if (!bound) continue;
			} else if (item instanceof YogaAnimatedView) {
				bound = bindApplet(((YogaAnimatedView) item).host.detach);
				if (!bound) continue;
			} else {
				if (!(item instanceof Container)) continue;
				bound = bindApplet((Container) item);
				if (!bound) continue;
			}
			break;
		}
		return bound;
	}
	//Refreshes the value on the seek bar based on the connected Jalraren configuration.
	public final void refreshValue() {
		//Ignore update if the user is changing a value.
		if (!ReflectiveGestureDetector.sLongPressHandled && this.isPressed()) return;
		if (this.moduleId == -1) {
			//If neither a zone nor an applet is bound, ignore the update...
			if (this.zone <= -1 && this.applet == null)
				return;
			final ZoneManager manager = ZoneManager.getInstance();
			switch (this.controlType) {
				case 0:
					//Limit level to max volume...
					if (manager.zones[this.zone].volume > manager.zones[this.zone].maxVolume)
						manager.zones[this.zone].volume = manager.zones[this.zone].maxVolume;
					this.setValue(manager.zones[this.zone].volume, true, false);
					break;
				case 1:
					this.setValue(manager.zones[this.zone].bass + 12, true, false);
					break;
				case 2:
					this.setValue(manager.zones[this.zone].treble + 12, true, false);
					break;
				case 3:
					this.setValue(manager.zones[this.zone].balance + 20, true, false);
					break;
				case 4:
					this.setValue(manager.zones[this.zone].maxVolume, true, false);
					break;
				case 6:
					ZoneManager.Zone zone = manager.zones[this.zone];
					if (this.subIndex >= 0 && this.subIndex < 16)
						setValue(zone.levels[subIndex], true, false);
					else setValue(zone.levels[0], true, false);
					break;
				case 7:
					if (this.subIndex >= 0 && this.subIndex < 16)
						setValue(manager.sources[this.subIndex].getPriority(manager.zones[this.zone].boundInput), true, false);
					break;
				case 8:
					this.setValue(manager.zones[this.zone].maxBass + 12, true, false);
					break;
				case 9:
					this.setValue(manager.zones[this.zone].minVolume, true, false);
					break;
				case 10:
					//Only grab values if grouped.
					ZoneManager.ZoneGroup group = manager.zones[this.zone].group;
					if (group != null && manager.zones[this.zone].receivesVolume)
						this.setValue(group.value, true, false);
					break;
				default:
					if (this.applet != null) {
						try {
							final Activity activity = LayoutUtils.getActivity(this.getContext());
							if (activity instanceof MainActivity) {
								//Find the matching applet.
								for (final AppletBase applet : ((MainActivity) activity).applets) {
									if (!applet.isOnPage(this)) continue;
									//Set the value in the view.
									this.setMax(applet.getMaxValue(this));
									this.setValue(applet.getValue(this), true, false);
									break;
								}
							}
						} catch (Exception ignored) {}
					}
					break;
			}
		} else if (this.attribute != null) {
			if (this.attribute.getType() == 0) {
				this.setMax(1);
				this.setValue(((Boolean) this.attribute.getValue()).booleanValue() ? 1 : 0, true, false);
			} else if (this.attribute.getType() == 1) {
				int value = ((Integer) this.attribute.getValue()).intValue();
				int min = this.attribute.min, max = this.attribute.max;
				//If the attribute is flagged, cap the range...
				if ((this.attribute.flags & 2) != 0) {
					// With flag bit 2 the top is capped and the bottom raised to offset - 1. For
					// example, min 0, max 100, cap 80 and offset 10 give min 9 and a range of 71.
					// A value of 50 shows as progress 41.
					max = Math.min(this.attribute.max, this.attribute.maxIndex);
					if (this.attribute.minIndex != 0)
						min = Math.max(min, this.attribute.minIndex - 1);
				}
				this.setMax(max - min);
				// Progress is always stored relative to the lower bound.
				this.setValue(value - min, true, false);
			}
		}
	}
	//Picks the zone to control when the selected zone changes.
	@Override
	public final void selectAt(int zone) {
		//Sliders following the page take the zone as is...
		if (this.zoneFollowsPage)
			this.zone = zone;
		else if (!this.zoneBound || this.zone < 0 || this.zone >= ZoneManager.MAX_ZONES)
			return;
		else {
			final ZoneManager manager = ZoneManager.getInstance();
			if (manager.lastZone <= -1) return;
			//Take the input bound to the last zone and find the Nth zone sharing it.
			final ZoneManager.Zone lastZone = manager.zones[manager.lastZone];
			final CommandHolder variant = lastZone.boundInput;
			// Walks the zones in index order. The Nth zone sharing the last zone's input is the
			// one this slider controls.
			for (int i = 0, count = 0; i < manager.zones.length; i++) {
				// count is incremented before the comparison, so occurrence is 1-based. An
				// occurrence of 0 or less never matches and leaves the zone unchanged.
				if (manager.zones[i].boundInput == variant && this.occurrence == ++count) {
					this.zone = manager.zones[i].index;
					break;
				}
			}
		}
	}
	//Updates the value from the position of the touch.
	public void updateFromTouch(MotionEvent touch) {
		//Do nothing if the user has released the view...
		if (this.released) return;
		else if (this.thumbLayout) {
			//Paddings won't be included in the drawable bounds.
			this.bounds = this.getProgressDrawable().getBounds();
		}
		//Clamp the touch to the bar...
		float touchX = touch.getX();
		if (touchX < this.bounds.left)
			touchX = this.bounds.left;
		if (touchX > this.bounds.right)
			touchX = this.bounds.right;
		final float tempLocation = touchX - this.bounds.left;
		int location = 0;
		//A two-state slider is on when touched near the start of the bar.
		if (this.getMax() == 1) {
			// With max 1 the slider is a two-state switch. A touch within 10 px of the bar start
			// gives 1 and anywhere else gives 0.
			if (tempLocation < 10)
				location = 1;
		} else location = (int) (this.getMax() * tempLocation / this.bounds.width());
		if (location < 0) location = 0;
		if (location > this.getMax()) location = this.getMax();
		this.applyProgress(location, false, true, true);
	}
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if (this.interactive && this.isEnabled()) {
			boolean handled = false;
			int flag = -1;

			if (this.orientation == 1) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_UP:
						handled = true;
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						flag = 1;
						handled = true;
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						// Cross-axis arrows return false so focus can move on.
						return false;
					default: flag = 0;
				}
			} else {
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
						return false;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						handled = true;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						flag = 1;
						handled = true;
						break;
					default: flag = 0;
				}
			}

			if (handled) {
				// flag is -1 for up and left, +1 for down and right. Vertical sliders therefore
				// decrease on up.
				final int progress = flag * this.getKeyProgressIncrement() + this.getProgress();
				// A step past either end is consumed but leaves the value unchanged.
				if (progress >= 0 && progress <= this.getMax())
					this.setValue(progress, true, true);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Updates the bar bounds from the Yoga layout and moves the label
	 * to follow the thumb position.
	 */
	public void updateLayoutBounds() {
		if (!this.thumbLayout && this.node != null) {
			// The node whose data is the string "BOUNDS" marks the bar area inside the slider's
			// layout.
			YogaNode bounds = this.findNodeByData(this.node, "BOUNDS");
			if (bounds != null) {
				this.bounds.left = Math.round(bounds.getLayoutX() * this.page.host.scaleX);
				this.bounds.top = Math.round(bounds.getLayoutY() * this.page.host.scaleY);
				this.bounds.right = this.bounds.left + Math.round(bounds.getLayoutWidth() * this.page.host.scaleX);
				this.bounds.bottom = this.bounds.top + Math.round(bounds.getLayoutHeight() * this.page.host.scaleY);
				// Paddings are subtracted, because the progress drawable is drawn inside them.
				if (this.paddingAdjusted) {
					this.bounds.left -= this.getPaddingLeft(); this.bounds.top -= this.getPaddingTop();
					this.bounds.right -= this.getPaddingRight(); this.bounds.bottom -= this.getPaddingBottom();
				}
				this.getProgressDrawable().setBounds(this.bounds);
			}
			//Move the label along with the thumb...
			if (this.labelView != null) {
				bounds = this.findNodeByData(this.wrapperView.getYogaNode(), this.labelView);
				final float w = bounds.getLayoutWidth() * this.page.host.scaleX, h = bounds.getLayoutHeight() * this.page.host.scaleY;
				if (this.orientation != 1)
					bounds.setPosition(YogaEdge.LEFT, this.getThumbPosition(w, true));
				else bounds.setPosition(YogaEdge.TOP, this.getThumbPosition(h, true));
				// The layout is recalculated so the label's position reflects the new thumb offset
				// before it is read.
				this.page.calculateLayout2();
				final int width = Math.round(w), height = Math.round(h);
				this.labelView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
				//Position the label based on the Yoga layout.
				final int x = Math.round(bounds.getLayoutX() * this.page.host.scaleX) + this.getLeft();
				final int y = Math.round(bounds.getLayoutY() * this.page.host.scaleY) + this.getTop();
				this.labelView.layout(x, y, width + x, height + y);
			}
		} else super.onSizeChanged(this.getWidth(), this.getHeight(), -1, -1);
	}
	//Handles user-interaction events.
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public final boolean onTouchEvent(MotionEvent event) {
		if (!this.interactive || !this.isEnabled()) return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				final float x = event.getX(), y = event.getY();
				this.released = this.moved = false;
				// touchOrigin holds the down position on the slider's axis until the drag starts.
				// After that it is set to -1.
				this.touchOrigin = this.orientation == 1 ? y : x;
				//Only accept touches starting on the label or the thumb area.
				if (this.touchWithinView) {
					int left, top, right, bottom;
					if (this.labelView != null) {
						left = Math.max(this.labelView.getLeft() - this.getLeft(), 0); top = Math.max(this.labelView.getTop() - this.getTop(), 0);
						//Allow for a hit-box at least twice the touch slop...
						right = Math.max(this.labelView.getWidth() + left, this.touchSlop * 2); bottom = Math.max(this.labelView.getHeight() + top, this.touchSlop * 2);
						if (right > this.getRight()) {
							right = this.getRight();
							left = right - this.labelView.getWidth();
						}
						if (bottom > this.getBottom()) {
							bottom = this.getBottom();
							top = bottom - this.labelView.getHeight();
						}
					} else if (this.orientation == 1) {
						top = (int) this.getThumbPosition(0, false); left = 0;
						right = this.getWidth(); bottom = top + this.touchSlop * 2;
					} else {
						left = (int) this.getThumbPosition(0, false); top = 0;
						right = left + this.touchSlop * 2; bottom = this.getHeight();
					}
					// A touch outside the hit box is refused, so the rest of the gesture goes to
					// other views.
					if (x < left || x > right || y < top || y > bottom)
						return false;
				}
				//Trigger the press action after a 100ms delay to allow for scroll detection.
				this.removeCallbacks(longPressAction);
				// Delays the press action by 100 ms so a scroll can take over first.
				this.postDelayed(longPressAction, 100);
				this.setPressed(true);
				break;
			}
			case MotionEvent.ACTION_MOVE:
				//Follow the touch once it has moved beyond the touch slop.
				if (this.touchOrigin == -1.0f || (Math.abs((this.orientation == 1 ? event.getY() : event.getX()) - touchOrigin) > this.touchSlop)) {
					this.touchOrigin = -1.0f;
					if (!ReflectiveGestureDetector.sLongPressHandled)
						this.updateFromTouch(event);
				}
				break;
			case MotionEvent.ACTION_CANCEL: {
				this.removeCallbacks(this.longPressAction);
				// The flag is static, so ending this gesture also clears the long-press state for
				// every other slider.
				ReflectiveGestureDetector.sLongPressHandled = true;
				this.released = true;
				//Remove highlighted render states (pressed/selected)...
				this.setPressed(false);
				this.setSelected(false);
				if (this.labelView != null) {
					this.labelView.setPressed(false);
					this.labelView.setSelected(false);
				}
				final ViewParent parentView = getParent();
				if (parentView != null) parentView.requestDisallowInterceptTouchEvent(false);
				break;
			}
			case MotionEvent.ACTION_UP: {
				this.removeCallbacks(this.longPressAction);
				ReflectiveGestureDetector.sLongPressHandled = true;
				//Set the position unless the touch stayed on the thumb of a thumb-only slider.
				if (!this.touchWithinView || this.touchOrigin == -1.0f || Math.abs((this.orientation == 1 ? event.getY() : event.getX()) - touchOrigin) > this.touchSlop) {
					this.updateFromTouch(event);
				}
				this.released = true;
				//Remove highlighted render states (pressed/selected)...
				this.setPressed(false);
				this.setSelected(false);
				if (this.labelView != null) {
					this.labelView.setPressed(false);
					this.labelView.setSelected(false);
				}
				final ViewParent parentView = getParent();
				if (parentView != null) parentView.requestDisallowInterceptTouchEvent(false);
				break;
			}
		}
		return true;
	}
	public final void setValue(int value, boolean compat, boolean fromUser) {
		// Runs the update at once on the main thread and posts it from any other thread, because
		// the progress can only be set from the UI thread.
		this.applyProgress(value, compat, fromUser, Looper.myLooper() == Looper.getMainLooper());
	}
	//Skips the update if another one is in progress.
	public final void applyProgress(int value, boolean compat, boolean fromUser, boolean immediate) {
		// tryLock never waits. A call that arrives while another thread holds the lock is dropped,
		// not queued. Because the lock is reentrant, a nested call on the same thread still goes
		// through, for example a listener reacting to run() below.
		if (this.updateLock.tryLock()) {
			// Drops any posted update that has not run yet, so only the latest value is applied.
			this.removeCallbacks(this.progressUpdater);
			//update the value to set...
			this.progressUpdater.value = value;
			this.progressUpdater.compat = compat;
			this.progressUpdater.fromUser = fromUser;
			//If called from UI thread, handle operation immediately...
			if (immediate) this.progressUpdater.run();
			else this.post(this.progressUpdater);
			this.updateLock.unlock();
		}
	}
	@SuppressLint("RtlHardcoded")
	public final void applyColor() {
		if (this.colour != 0) {
			if (this.thumbLayout) {
				this.getProgressDrawable().setColorFilter(this.colour, PorterDuff.Mode.SRC_IN);
				this.getThumb().setColorFilter(this.colour, PorterDuff.Mode.SRC_IN);
			} else {
				final ColorDrawable drawable = new ColorDrawable(this.colour);
				if (this.orientation != 1)
					this.setProgressDrawable(new ClipDrawable(drawable, Gravity.TOP | Gravity.LEFT, ClipDrawable.HORIZONTAL));
				else this.setProgressDrawable(new ClipDrawable(drawable, Gravity.BOTTOM | Gravity.RIGHT, ClipDrawable.VERTICAL));
			}
		}
		if (this.labelView != null)
			this.labelView.setClickable(false);
	}
	@Override
	public int getZone() {
		return this.zone;
	}
	@Override
	public final boolean onStatus(int status) {
		// Every status bit must be within allowedFlags. With 0x2, a status of 0x2 passes and 0x3
		// fails. A status of 0 always passes, and -1 accepts everything.
		return (status & this.allowedFlags) == status || this.allowedFlags == -1;
	}
	//Calculates the position of the seek bar handle from the current progress.
	public float getThumbPosition(float thumbWidth, boolean includeParentOffset) {
		if (this.thumbLayout) return this.getThumb().getBounds().left;
		// A zero progress gives a step of 0, which the next line treats as the start of the bar
		// instead of dividing by it.
		final float step = this.getProgress() != 0 ? (float) this.getMax() / this.getProgress() : 0;
		final float leftOffset = this.getPaddingLeft(), rightOffset = this.getPaddingRight();
		//Avoid dividing by zero when no progress is set...
		float thumbPosition = step == 0 ? bounds.left - thumbWidth / 2 + leftOffset : bounds.left - thumbWidth / 2 + (int) (this.bounds.width() / step) + leftOffset;
		//Convert to page units.
		if (includeParentOffset) {
			// Divides by the page scale to turn view pixels into page units. Yoga positions are
			// set in page units.
			thumbPosition *= (1 / this.page.host.scaleX);
		}
		return thumbPosition;
	}
	//Updates the layout bounds once after the next layout change.
	public final void deferLayoutUpdate() {
		// This listener removes itself after the first layout change, so it runs once.
		this.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				SliderView.this.updateLayoutBounds();
				SliderView.this.removeOnLayoutChangeListener(this);
			}
		});
	}
	//Applies a user change to the zone setting or device attribute and sends it out.
	@Override
	public final void onItemChanged(SliderView view, int newValue, boolean fromUser) {
		if (!fromUser) return;
		//Snap values near the middle of large ranges to the middle.
		if (this.getMax() >= 100 && newValue <= (this.getMax() / 2) + 1 && newValue >= (this.getMax() / 2) - 1)
			newValue = this.getMax() / 2;
		if (this.moduleId == -1) {
			if (this.zone < 0 || this.zone >= ZoneManager.MAX_ZONES)
				return;
			final ZoneManager mgr = ZoneManager.getInstance();
			byte[] zoneVolume = null;
			switch (this.controlType) {
				case 0:
					if (newValue == mgr.zones[this.zone].volume) return;
					//Limit level to max volume...
					if (newValue > mgr.zones[this.zone].maxVolume) newValue = mgr.zones[this.zone].maxVolume;
					// The command is a two-character code, the encoded zone, the encoded value and
					// CRLF. The other cases follow this pattern.
					zoneVolume = ("04" + ByteSearch.encodeZone(this.zone) + ByteSearch.encodeValue(newValue) + "\r\n").getBytes();
					final ZoneManager.ZoneSet zoneSet1 = mgr.zoneSetAt(this.zone);
					if (zoneSet1 != null && zoneSet1.active) {
						for (final ZoneManager.Zone z : zoneSet1.zones) {
							//Limit linked zones to their maximum volume...
							z.volume = Math.min(newValue, z.maxVolume);
							z.dirty = false;
						}
					} else {
						mgr.zones[this.zone].volume = newValue;
						mgr.zones[this.zone].dirty = false;
					}
					mgr.notifyMatching(new NetworkEvent(this, 2, this.zone));
					mgr.notifyMatching(new NetworkEvent(this, 32, this.zone));
					break;
				case 1:
					if (newValue - 12 == mgr.zones[this.zone].bass) return;
					zoneVolume = ("05" + ByteSearch.encodeZone(this.zone) + ByteSearch.encodeValue(newValue - 12) + "\r\n").getBytes();
					mgr.zones[this.zone].bass = newValue - 12;
					mgr.notifyMatching(new NetworkEvent(this, 64, this.zone));
					break;
				case 2:
					if (newValue - 12 == mgr.zones[this.zone].treble) return;
					zoneVolume = ("06" + ByteSearch.encodeZone(this.zone) + ByteSearch.encodeValue(newValue - 12) + "\r\n").getBytes();
					mgr.zones[this.zone].treble = newValue - 12;
					mgr.notifyMatching(new NetworkEvent(this, 128, this.zone));
					break;
				case 3:
					if (newValue - 20 == mgr.zones[this.zone].balance) return;
					zoneVolume = ("07" + ByteSearch.encodeZone(this.zone) + ByteSearch.encodeValue(newValue - 20) + "\r\n").getBytes();
					mgr.zones[this.zone].balance = newValue - 20;
					mgr.notifyMatching(new NetworkEvent(this, 256, this.zone));
					break;
				case 4:
					if (newValue == mgr.zones[this.zone].maxVolume) return;
					// The maximum volume never goes below 32.
					if (newValue < 32) newValue = 32;
					//Lower the level as well if it is above the new maximum...
					if (mgr.zones[this.zone].volume > newValue) {
						mgr.zones[this.zone].volume = newValue;
						// When the level is above the new maximum, both commands go out in one
						// buffer, the volume first and then the lowered level.
						zoneVolume = ("0D" + ByteSearch.encodeZone(this.zone) + ByteSearch.encodeValue(newValue) + "\r\n04" + ByteSearch.encodeZone(this.zone) + ByteSearch.encodeValue(newValue) + "\r\n").getBytes();
					} else {
						zoneVolume = ("0D" + ByteSearch.encodeZone(this.zone) + ByteSearch.encodeValue(newValue) + "\r\n").getBytes();
					}
					mgr.zones[this.zone].maxVolume = newValue;
					mgr.notifyMatching(new NetworkEvent(this, 2, this.zone));
					mgr.notifyMatching(new NetworkEvent(this, 8, this.zone));
					break;
				case 6:
					final ZoneManager.Zone zone = mgr.zones[this.zone];
					// An unchanged value returns early, so nothing is sent and no event is raised.
					if (newValue == ((this.subIndex >= 0 && this.subIndex < 16) ? zone.levels[this.subIndex] : zone.levels[0]))
						return;
					if (this.subIndex >= 0 && this.subIndex < 16) {
						zone.levels[this.subIndex] = newValue;
						//Encode every level of the zone...
						final StringBuilder levels = new StringBuilder(32);
						for (int i = 0; i < zone.levels.length; i++)
							levels.append(ByteSearch.encodeValue(zone.levels[i]));
						zoneVolume = ("31" + ByteSearch.encodeZone(this.zone) + levels.toString() + "\r\n").getBytes();
					} else {
						// Without a valid sub-index every level is set, and the command carries
						// one value instead of the full list.
						Arrays.fill(zone.levels, newValue);
						zoneVolume = ("31" + ByteSearch.encodeZone(this.zone) + ByteSearch.encodeValue(newValue) + "\r\n").getBytes();
					}
					mgr.notifyMatching(new NetworkEvent(this, 1024, this.zone));
					break;
				case 7:
					// Without a valid source index nothing is sent. The value is still shown
					// below.
					if (this.subIndex < 0 || this.subIndex >= 16) break;
					if (newValue == mgr.sources[this.subIndex].getPriority(mgr.zones[this.zone].boundInput))
						return;
					zoneVolume = ("32FF" + ByteSearch.encodeSource(this.subIndex, 0) + ByteSearch.encodeValue(newValue) + "\r\n").getBytes();
					//Find the source binding...
					final ZoneManager.Source.SourceState state = mgr.sources[this.subIndex].getState(mgr.zones[this.zone].boundInput);
					if (state != null) state.priority = newValue;
					mgr.notifyMatching(new NetworkEvent(this, 16384, this.zone));
					break;
				case 8:
					if (newValue - 12 == mgr.zones[this.zone].maxBass) return;
					zoneVolume = ("44" + ByteSearch.encodeZone(this.zone) + ByteSearch.encodeValue(newValue - 12) + "\r\n").getBytes();
					mgr.zones[this.zone].maxBass = newValue - 12;
					mgr.notifyMatching(new NetworkEvent(this, 512, this.zone));
					break;
				case 9:
					if (newValue == mgr.zones[this.zone].minVolume) return;
					zoneVolume = ("48" + ByteSearch.encodeZone(this.zone) + ByteSearch.encodeValue(newValue) + "\r\n").getBytes();
					mgr.zones[this.zone].minVolume = newValue;
					mgr.notifyMatching(new NetworkEvent(this, 16, this.zone));
					break;
				case 10:
					final ZoneManager.ZoneGroup group = mgr.zones[this.zone].group;
					// Outside an active group nothing is sent. The value is still shown below.
					if (group == null || !mgr.zones[this.zone].receivesVolume) break;
					if (newValue == group.value) return;
					group.value = newValue;
					zoneVolume = ("19" + ByteSearch.encodeZone(this.zone) + ByteSearch.encodeValue(newValue) + "\r\n").getBytes();
					mgr.notifyMatching(new NetworkEvent(this, 4, this.zone, group));
					break;
				default:
					break;
			}
			//Display this updated value...
			this.setValue(newValue, false, true);
			//Send the command when connected...
			if (zoneVolume != null && AppRuntime.getInstance().connected) {
				final int limit = zoneVolume.length;
				AppRuntime.getInstance().send(zoneVolume, limit);
			}
		} else if (this.attribute != null) {
			if (this.attribute.getType() == 0) {
				//If the attribute is not flagged, apply the change to the device...
				if (!this.attribute.isFlagged()) {
					for (final Device candidate : JalrarenHelper.session.devices) {
						if (candidate.index != this.moduleId) continue;
						candidate.ensurePinger().sendCommand(this.attribute.bytes, 9, Boolean.TRUE);
						break;
					}
				} else newValue = ((Boolean) this.attribute.getValue()).booleanValue() ? 1 : 0;
			} else if (this.attribute.getType() == 1) {
				if (!this.attribute.isFlagged()) {
					int min = this.attribute.min;
					final int lengthFlags = this.attribute.flags & 0x1e;
					// Here the lower bound is raised only when bits 1 to 4 of the flags equal 2 or
					// 6.
					if ((lengthFlags == 2 || lengthFlags == 6) && this.attribute.minIndex != 0)
						min = Math.max(min, this.attribute.minIndex - 1);
					//The lowest position is sent as zero.
					int target = newValue + min;
					// The lowest position is sent as 0 instead of min. With min 9, position 0
					// sends 0 and position 1 sends 10.
					if (target == min) target = 0;
					//Dispatch the value to the device...
					for (final Device candidate : JalrarenHelper.session.devices) {
						if (candidate.index != this.moduleId) continue;
						candidate.ensurePinger().sendCommand(this.attribute.bytes, 0, target);
						break;
					}
				} else newValue = ((Integer) this.attribute.getValue()).intValue() - this.attribute.min;
			}
			//Display this updated value...
			this.setValue(newValue, false, true);
		}
	}
	public void setOnSliderChangeListener(LayoutListener listener) {
		this.sliderListener = listener;
	}
	/* LIFECYCLE MANAGEMENT */
	@Override
	public final void onHidden() {
		ReflectiveGestureDetector.sLongPressHandled = true;
	}
	@Override
	public final void onShown() {
		// Tracking start clears the flag so model refreshes stop while the user drags. onHidden
		// sets it again.
		ReflectiveGestureDetector.sLongPressHandled = false;
	}
	@Override
	public final void onRecycle() {
		this.setOnTouchListener(null);
		this.source = this.passive = this.preset = -1;
		this.extraData = null;
		this.setOnSliderChangeListener(null);
		// Unregisters from the model or applet so a recycled view gets no further events.
		if (this.dataSource != null) {
			this.dataSource.onStateChanged(this, false);
			this.dataSource = null;
		}
	}
	/* LAYOUT ACCESSORS */
	@Override
	public final void reset() {
		//Nothing to reset for sliders.
	}
	@Override
	public final void refresh() {
		LayoutUtils.scrollToSibling(this);
	}
	@Override
	public final void onDetach() {
		LayoutUtils.applyVisibility(this);
	}
	@Override
	public int getID() {
		return this.id;
	}
	@Override
	public final boolean followsPageZone() {
		return this.zoneFollowsPage;
	}
	@Override
	public View getView() {
		return this;
	}
	@Override
	public YogaNode getNode() {
		return this.node;
	}
	@Override
	public void setZone(int newZone) {
		this.zone = newZone;
		// An explicit zone stops the slider from following the page's selected zone.
		this.zoneFollowsPage = false;
	}
	@Override
	public final boolean isReady() {
		return true;
	}
	@Override
	public final synchronized void onDraw(Canvas canvas) {
		//Lay out the bar once before the first draw.
		if (this.needsInitialLayout) {
			// Passing -1 as the old size forces the bounds to be computed once before the first
			// draw.
			this.onSizeChanged(this.getWidth(), this.getHeight(), -1, -1);
			this.needsInitialLayout = false;
		}
		super.onDraw(canvas);
	}
	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.updateLayoutBounds();
	}
	@Override
	public void setVisibility(int visibility) {
		//Don't set visibility if it hasn't changed (Prevent redundant calls to requestLayout()).
		if (visibility != this.getVisibility()) {
			super.setVisibility(visibility);
			//Update the visibility in the Yoga node if the view is on a page.
			if (this.page != null) {
				LayoutUtils.requestLayoutPass(this);
				// Yoga takes a GONE view out of the layout. INVISIBLE still takes up space.
				if (this.getVisibility() != View.GONE) node.setDisplay(YogaDisplay.FLEX);
				else node.setDisplay(YogaDisplay.NONE);
			}
		}
	}
	@Override
	public void setPage(Page2 page) {
		this.page = page;
		//Follow the page's selected zone if requested.
		if (this.zoneFollowsPage)
			this.zone = page.selectedIndex;
	}
	@Override
	public Container getParentLayout() {
		return this.parentLayout;
	}
	@Override
	public void setParentLayout(Container parentLayout) {
		this.parentLayout = parentLayout;
	}
	/* INTERFACE IMPLEMENTATION */
	@Override
	public NodeStyle getAttributes() {
		return attributes;
	}
	@Override
	public void setPreset(int presetNumber) {
		//Not used by sliders.
	}
	@Override
	public void setPassive(boolean passive) {
		//Not used by sliders.
	}
	@Override
	public int getPreset() {
		return -1;
	}
	@Override
	public void setSource(int srcUnusedArgument) {
		//Not used by sliders.
	}
	@Override
	public int getSource() {
		return 0;
	}
	@Override
	public void setApplet(TextStyle applet) {
		this.applet = applet;
	}
	@Override
	public Object getExtraData() {
		return null;
	}
	@Override
	public void setExtraData(Object extraData) {
		//Not used by sliders.
	}
	@Override
	public TextStyle getApplet() {
		return this.applet;
	}
	@Override
	public final byte[] getData() {
		return this.commandBytes;
	}
	@Override
	public final boolean isActive() {
		return false;
	}
	@Override
	public final boolean isEnabled2() {
		return false;
	}
	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		// A non-interactive slider lets touches pass to the views behind it.
		return this.interactive && super.dispatchTouchEvent(event);
	}
	@Override
	public int getCurrentHighlightColour() {
		return LayoutUtils.resolveSpacing(this);
	}
	@Override
	public void setBackgroundColor(int colour) {
		// When sourceA is set the background colour is ignored, unless the slider uses a thumb
		// layout.
		if (this.sourceA == null || this.thumbLayout) {
			//Styled views use a drawable that can be recoloured in place...
			if (this.attributes != null && this.attributes.roundedBackground) {
				if (this.getBackground() instanceof CachedColorDrawable)
					((CachedColorDrawable) this.getBackground().mutate()).setColor(colour);
				else setBackground(CachedColorDrawable.create(this.getResources(), colour));
			} else if (colour == 0) this.setBackground(null);
			else super.setBackgroundColor(colour);
		}
	}
	@Override
	public Page getEnclosingScrollView() {
		return LayoutUtils.findScrollContainer(this);
	}
	public void setNode(YogaNode node) {
		this.node = node;
	}
	public void setUserInteractionEnabled(boolean interactive) {
		this.interactive = interactive;
	}
	private void setProgressInternal(int progress, boolean animate) {
		super.setProgress(progress, animate);
	}
	private void setProgressInternal(int progress) {
		super.setProgress(progress);
	}
}

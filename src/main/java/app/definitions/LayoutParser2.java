/*
 * Builds an AppState from a layout XML stream. parse sets up the context and an image path prefix,
 * then parseLayout walks the pull-parser events. It uses the in* flags to track which element is
 * open and sends each END_TAG's text to that element, or to the page, popup, scroll panel or
 * device that holds it. Image file names found during parsing become LayoutInfo cache entries,
 * which pooled ImageLoadTask objects decode on a fixed thread pool through the one shared
 * pathBuilder. After parsing, sortWidgets orders every container's children by ZOrderComparator
 * rank, parse waits for the decoding threads, and applyDrawables turns the loaded bitmaps into
 * button state lists, slider images and text backgrounds. These steps must run in that order,
 * since applyDrawables reads drawables that only the finished tasks fill in.
 */
package app.definitions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaPositionType;

import app.action.AppState;
import app.action.LayoutInfo;

import app.device.FontStyle;
import app.device.IntPairArray;

import app.device2.Device;

import app.layout.ActionButton;
import app.layout.Container;
import app.layout.ElementState;
import app.layout.HostView;
import app.layout.LayoutHostView;
import app.layout.LayoutItem;
import app.layout.NodeLayoutItem;
import app.layout.Page;
import app.layout.Page2;
import app.layout.PagingScrollView;
import app.layout.PagingScrollView2;
import app.layout.SliderView;
import app.layout.TextElement;
import app.layout.TextStyle;
import app.layout.VerticalSliderView;
import app.layout.WidgetElement;
import app.layout.YogaAnimatedView;

import app.layout2.ScaledBitmapDrawable;

import app.logging.AppRuntime;
import app.logging.LogHandler;
import app.logging.ZoneManager;

import app.pool.ObjectPool;
import app.pool.PoolTask;
import app.pool.PoolTaskFactory;

import app.widget.NodeView;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One instance keeps all parse state in fields, so it handles one parse at a time. parse does not
 * reset the in* flags; they return to false only through the end tags that close each element.
 */
public final class LayoutParser2 {
	/**
	 * One-entry state specs for the StateListDrawable entries built in applyDrawables;
	 * unpressedActiveState uses an app-defined attribute rather than a platform one.
	 */
	public static final int[] enabledState = { android.R.attr.state_enabled };
	public static final int[] pressedState = { android.R.attr.state_pressed };
	public static final int[] unpressedActiveState = { R.attr.state_unpressed_active };
	/**
	 * Shared transparent fill. wrapDrawable returns it unchanged because it is not a
	 * BitmapDrawable, so every button that falls back to it gets this same instance.
	 */
	public static final ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);

	/**
	 * The element currently open in the document. Each is replaced when its start tag is seen (for
	 * the slider, when its MODE end tag is seen) and keeps pointing at the last one after its
	 * element closes.
	 */
	public ActionButton button = null;
	public SliderView slider = null;
	public TextElement image = null;
	public NodeLayoutItem webView = null;
	public WidgetElement applet = null;
	public YogaAnimatedView popup = null;
	public FrameLayout scrollContainer = null;

	/**
	 * Nesting flags for the open elements. END_TAG handling and currentNode test them innermost
	 * first (button, image, slider, web view, applet, then scroll panel, popup, page), so a value
	 * tag goes to the deepest open element.
	 */
	public boolean inPage = false;
	public boolean inPopup = false;
	public boolean inScroll = false;
	public boolean inImage = false;
	public boolean inButton = false;
	public boolean inSlider = false;
	public boolean inApplet = false;
	public boolean inWebView = false;
	public boolean inDevice = false;
	/**
	 * Toggled by IMAGE start tags so that a nested IMAGE element can be told apart from the outer
	 * one; the IMAGE start and end handling depend on it.
	 */
	public boolean imageLoading = false;

	/**
	 * Content of the most recent TEXT event. It persists across tags until the next TEXT event or
	 * until a handler sets it to null, and END_TAG turns a null into an empty string before
	 * dispatch.
	 */
	public String text = null;
	public Context context = null;

	/**
	 * Scratch list shared between applyDrawables and setupButtonOverlay: applyDrawables fills it
	 * before calling setupButtonOverlay, which installs it as the overlay view's background.
	 */
	public StateListDrawable stateDrawable;
	/**
	 * Set in parse to the platform transparent colour; used for slider thumbs and for the
	 * backgrounds of sliders without a frame image.
	 */
	public int backgroundColour = 0;

	/**
	 * One fewer than the processor count, kept within 1 to 8: 4 cores give 3 threads, 1 core gives
	 * 1, and 16 cores give 8.
	 */
	public final int threadCount = Math.min(8, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));


	/**
	 * Orders layout items by a fixed rank per kind, lowest first. Collections.sort is stable, so
	 * items of equal rank keep their document order.
	 */
	public static final class ZOrderComparator implements Comparator<Object> {
		@Override
		public final int compare(Object o1, Object o2) {
			LayoutItem w1 = (LayoutItem) o1;
			LayoutItem w2 = (LayoutItem) o2;
			// Ranks run from 0 to 7, so the subtraction cannot overflow.
			return getZOrderRank(w1) - getZOrderRank(w2);
		}

		/**
		 * A text element with no zone, no applet and no variable name ranks 1, ahead of widgets;
		 * one bound to any of those ranks 4, after web views. Kinds not listed rank 0 and sort
		 * first.
		 */
		private static int getZOrderRank(LayoutItem w) {
			if (w instanceof TextElement txt) {
				return (txt.zone == -1 && txt.applet == null && txt.variableName == null) ? 1 : 4;
			}
			if (w instanceof WidgetElement) return 2;
			if (w instanceof NodeLayoutItem) return 3;
			if (w instanceof ActionButton) return 5;
			if (w instanceof SliderView) return 6;
			if (w instanceof Page) return 7;
			return 0;
		}
	}

	/**
	 * Decodes one image file on an executor thread, stores the result in the cache entry the
	 * parser gave it, then returns itself to imageTaskPool for reuse.
	 */
	public final class ImageLoadTask implements Runnable, PoolTask {
		public LayoutInfo.CacheEntry imageRef;

		@Override
		public final void run() {
			String path;
			// All tasks share pathBuilder. The lock makes truncate, append and copy one step, and
			// truncating to baseLength keeps the images directory prefix that parse wrote, so each
			// path is that prefix followed by the entry name.
			synchronized (LayoutParser2.this.pathBuilder) {
				LayoutParser2.this.pathBuilder.setLength(LayoutParser2.this.baseLength);
				LayoutParser2.this.pathBuilder.append(this.imageRef.name);
				path = LayoutParser2.this.pathBuilder.toString();
			}
			// BitmapFactory.decodeFile returns null when the file does not exist or cannot be
			// decoded, and that null is passed on to ScaledBitmapDrawable.
			ScaledBitmapDrawable drawable = new ScaledBitmapDrawable(LayoutParser2.this.resources, BitmapFactory.decodeFile(path));
			// This write happens on a pool thread; parse reads the drawable only after waiting for
			// the executor to terminate.
			this.imageRef.drawable = drawable;
			// Releasing only after the entry is filled lets the parser reacquire this object for a
			// later image. Because recycle and reset are empty, imageRef is simply overwritten on
			// reuse.
			LayoutParser2.this.imageTaskPool.release(this);
		}

		@Override
		public final void recycle() {
		}

		@Override
		public final void reset() {
		}
	}

	/**
	 * Lets imageTaskPool create ImageLoadTask instances bound to this parser instance.
	 */
	public final class ImageTaskFactory implements PoolTaskFactory {
		@Override
		public final PoolTask create() {
			return new ImageLoadTask();
		}
	}


	/**
	 * Created fresh by each parseLayout call, shut down by parse, and set to null once its tasks
	 * have finished.
	 */
	public ExecutorService executor = null;
	/**
	 * Sized at twenty tasks per thread, so 3 threads give a capacity of 60.
	 */
	public final ObjectPool imageTaskPool = new ObjectPool(new ImageTaskFactory(), this.threadCount * 20);
	/**
	 * Its first baseLength characters hold the images directory prefix; tasks truncate back to
	 * that length before appending a name.
	 */
	public StringBuilder pathBuilder;
	public int baseLength;
	/**
	 * Filled by parse, after loading, with every decoded bitmap in the drawable cache.
	 */
	public ArrayList bitmaps;
	public Resources resources;

	/**
	 * Each call wraps a bitmap drawable in a new ScaledBitmapDrawable, so buttons that share one
	 * cache entry get separate drawable objects. Other drawables come back unchanged.
	 */
	public final Drawable wrapDrawable(final Resources res, final Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return new ScaledBitmapDrawable(res, (BitmapDrawable) drawable);
		}
		return drawable;
	}

	/**
	 * Walks the pull-parser events once, building pages, popups, scroll panels, devices and fonts.
	 * START_TAG mostly creates objects and sets nesting flags, TEXT keeps the content, and END_TAG
	 * applies that content to whichever open element matches first.
	 */
	public final AppState parseLayout(final XmlPullParser parser) throws IOException, XmlPullParserException {
		List<Page2> allPages = new ArrayList<>(24);
		Set<Device> devices = new HashSet<>(6);
		// Maps applet ids to their TextStyle so that later buttons, sliders and images can refer
		// to a defined applet by id.
		SparseArray<TextStyle> sharedStyles = new SparseArray<>(10);
		List<HostView> popups = new ArrayList<>(10);
		List<LayoutHostView> scrollPanels = new ArrayList<>(10);
		List<FontStyle> loadedFonts = new ArrayList<>();
		// Next key for drawableCache. It grows only when a new file name is cached, so keys run 0,
		// 1, 2, … in append order and each key equals its position in the SparseArray.
		int imageCount = 0;
		// bitmaps and executor are fields because parse still uses them after this method returns.
		this.bitmaps = new ArrayList(64);
		this.executor = Executors.newFixedThreadPool(this.threadCount);

		LayoutInfo info = new LayoutInfo();
		// Holds a slider's ID until the slider's MODE tag creates the slider object.
		int zoneCounter = -1;
		// Set by the NAME or AXIUMAMPSTACK start tags from the text seen before them, and copied
		// into the device's guid when AXIUMDEVICE closes.
		String deviceName = null;
		Page2 currentPage = null;
		Device currentDevice = null;

		int event = parser.next();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					switch (tag) {
						// A device's index is the size of the set when it opens, so the first
						// device gets 0.
						case "AXIUMDEVICE":
							this.inDevice = true;
							currentDevice = new Device();
							currentDevice.index = devices.size();
							break;
						case "SCROLLPANEL":
							this.inScroll = true;
							break;
						case "PAGE":
							this.inPage = true;
							currentPage = new Page2(this.context, info);
							break;
						// IMAGE can nest. The outer start tag creates the element and sets
						// imageLoading, and an inner start tag clears it. The inner end tag then
						// reads the file name and sets it again, and the outer end tag sees it set
						// and attaches the element. Without an inner IMAGE, the outer end tag
						// attaches the element directly.
						case "IMAGE":
							if (this.imageLoading) {
								this.imageLoading = false;
							} else {
								this.imageLoading = true;
								this.inImage = true;
								if (this.inPopup) {
									this.image = new TextElement(this.context, currentPage);
								} else {
									this.image = new TextElement(this.context, currentPage);
								}
							}
							break;
						// The host is registered in popups at once so that sortWidgets can order
						// its children later.
						case "POPUP":
							this.inPopup = true;
							this.popup = new YogaAnimatedView(this.context);
							this.popup.host = new HostView(this.context, info);
							popups.add(this.popup.host);
							break;
						case "WEBVIEW":
							this.inWebView = true;
							if (this.inPopup) {
								this.webView = new NodeLayoutItem();
							} else {
								this.webView = new NodeLayoutItem();
							}
							this.webView.state = new ElementState();
							break;
						// Only the flag is set here; the slider's MODE end tag creates the
						// SliderView itself.
						case "SLIDER":
							this.inSlider = true;
							break;
						// delayMs is 0 inside a scroll panel and -1 elsewhere. lastWidth is 0 only
						// for a button directly in a popup and -1 otherwise, including a popup
						// button that sits inside a scroll panel.
						case "BUTTON":
							this.inButton = true;
							this.button = new ActionButton(this.context, currentPage);
							this.button.delayMs = this.inScroll ? 0 : -1;
							this.button.lastWidth = (!this.inPopup || this.inScroll) ? -1 : 0;
							break;
						// Inside a button, slider or image, an APPLET element is a reference by id
						// rather than a definition, so no WidgetElement is created.
						case "APPLET":
							if (!this.inButton && !this.inSlider && !this.inImage) {
								this.inApplet = true;
								if (this.inPopup) {
									this.applet = new WidgetElement();
								} else {
									this.applet = new WidgetElement();
								}
								this.applet.applet = new TextStyle();
							}
							break;
						// Runs on the start tag, so it reads the text captured before NAME opened;
						// a value of TRUE is ignored.
						case "NAME":
							if (this.text != null && !this.text.equals("TRUE")) {
								deviceName = this.text;
							}
							break;
						case "AXIUMAMPSTACK":
							if (this.text != null) {
								deviceName = this.text;
							}
							break;
					}
					break;

				// Whitespace between tags also arrives as TEXT and replaces the stored content.
				case XmlPullParser.TEXT:
					this.text = parser.getText();
					break;

				case XmlPullParser.END_TAG:
					String endTag = parser.getName();
					// Tags with no text event still get a non-null text, so string handlers never
					// see null; numeric handlers given the empty string throw from readInt.
					if (this.text == null) {
						this.text = "";
					}
					// With orientation 2, a page paired to the previous one at its ID tag is not
					// listed itself. Instead, both pages end up sharing one pendingIds collection
					// that holds the ids of both. Other pages are appended in document order.
					if (this.inPage && endTag.equals("PAGE")) {
						this.inPage = false;
						if (info.orientation == 2) {
							if (currentPage.parentPage == null) {
								allPages.add(currentPage);
							} else {
								currentPage.pendingIds.addAll(currentPage.parentPage.pendingIds);
								currentPage.parentPage.pendingIds = currentPage.pendingIds;
							}
						} else {
							allPages.add(currentPage);
						}
					} else {
						// Each element end puts the item in the innermost container (a scroll
						// panel's contents, else the popup host, else the page) and makes its node
						// absolutely positioned. currentNode still returns this element's node
						// because its flag is cleared only afterwards.
						if (this.inButton && endTag.equals("BUTTON")) {
							if (this.inScroll) {
								((Page) this.scrollContainer).getContents().detach.children.add(this.button);
							} else if (this.inPopup) {
								this.popup.host.detach.children.add(this.button);
							} else {
								currentPage.detach.children.add(this.button);
							}
							YogaNode n = this.currentNode();
							if (n != null) {
								n.setPositionType(YogaPositionType.ABSOLUTE);
							}
							this.inButton = false;
							break;
						}
						if (this.inSlider && endTag.equals("SLIDER")) {
							if (this.inScroll) {
								((Page) this.scrollContainer).getContents().detach.children.add(this.slider);
							} else if (this.inPopup) {
								this.popup.host.detach.children.add(this.slider);
							} else {
								currentPage.detach.children.add(this.slider);
							}
							YogaNode n = this.currentNode();
							if (n != null) {
								n.setPositionType(YogaPositionType.ABSOLUTE);
							}
							this.inSlider = false;
							break;
						}
						if (this.inWebView && endTag.equals("WEBVIEW")) {
							if (this.inScroll) {
								((Page) this.scrollContainer).getContents().detach.children.add(this.webView);
							} else if (this.inPopup) {
								this.popup.host.detach.children.add(this.webView);
							} else {
								currentPage.detach.children.add(this.webView);
							}
							YogaNode n = this.currentNode();
							if (n != null) {
								n.setPositionType(YogaPositionType.ABSOLUTE);
							}
							this.inWebView = false;
							break;
						}
						// Inside a button, slider or image, an applet end tag looks up an applet
						// defined earlier by the id in its text; if the definition comes later in
						// the document, get returns null. A standalone applet is attached like
						// other elements and registered in sharedStyles under its id.
						if (endTag.equals("APPLET")) {
							if (this.inButton) {
								this.button.actionListener = sharedStyles.get(this.readInt());
							} else if (this.inSlider) {
								this.slider.applet = sharedStyles.get(this.readInt());
							} else if (this.inImage) {
								this.image.applet = sharedStyles.get(this.readInt());
							} else {
								if (this.inScroll) {
									((Page) this.scrollContainer).getContents().detach.children.add(this.applet);
								} else if (this.inPopup) {
									this.popup.host.detach.children.add(this.applet);
								} else {
									currentPage.detach.children.add(this.applet);
								}
								YogaNode n = this.currentNode();
								if (n != null) {
									n.setPositionType(YogaPositionType.ABSOLUTE);
								}
								this.inApplet = false;
								TextStyle sc = this.applet.applet;
								sharedStyles.append(sc.id, sc);
							}
							break;
						}
						// The end of an inner IMAGE, with imageLoading cleared, only resolves the
						// file name. The end of the outer IMAGE attaches the element and clears
						// both flags.
						if (this.inImage && endTag.equals("IMAGE")) {
							if (this.imageLoading) {
								if (this.inScroll) {
									((Page) this.scrollContainer).getContents().detach.children.add(this.image);
								} else if (this.inPopup) {
									this.popup.host.detach.children.add(this.image);
								} else {
									currentPage.detach.children.add(this.image);
								}
								YogaNode n = this.currentNode();
								if (n != null) {
									n.setPositionType(YogaPositionType.ABSOLUTE);
								}
								this.inImage = false;
								this.imageLoading = false;
							} else {
								this.imageLoading = true;
								if (this.text != null) {
									// An image name already in the cache reuses that entry, so
									// each file is decoded once; the position found also serves as
									// the key, because keys equal positions.
									int foundIdx = this.findImageIndex(info.drawableCache);
									if (foundIdx < 0) {
										this.image.cacheEntry = new LayoutInfo.CacheEntry(this.text);
										info.drawableCache.append(imageCount, this.image.cacheEntry);
										// The task is queued at once, so decoding overlaps the
										// rest of the parse.
										ImageLoadTask imgTask = (ImageLoadTask) imageTaskPool.acquire();
										imgTask.imageRef = this.image.cacheEntry;
										this.executor.execute(imgTask);
										++imageCount;
									} else {
										this.image.cacheEntry = info.drawableCache.get(foundIdx);
									}
								}
							}
							break;
						}
						// A popup always attaches to the page, even when a scroll panel is open.
						// Its popup layout node then takes the popup node's width and height,
						// which the popup's WIDTH and HEIGHT tags set earlier.
						if (this.inPopup && endTag.equals("POPUP")) {
							currentPage.detach.children.add(this.popup);
							YogaNode n = this.currentNode();
							if (n != null) {
								n.setPositionType(YogaPositionType.ABSOLUTE);
							}
							this.inPopup = false;
							this.popup.getPopUpLayout().getNode().setWidth(this.popup.getNode().getWidth().value);
							this.popup.getPopUpLayout().getNode().setHeight(this.popup.getNode().getHeight().value);
							break;
						}
						// Mode 0 and mode 1 containers are the two scroll view types created at
						// MODE. Both have their scroll bars turned off before the container goes
						// into the popup or the page.
						if (this.inScroll && endTag.equals("SCROLLPANEL")) {
							if (((Page) this.scrollContainer).getMode() == 0) {
								PagingScrollView scroll = (PagingScrollView) this.scrollContainer;
								scroll.setHorizontalScrollBarEnabled(false);
								scroll.setVerticalScrollBarEnabled(false);
							} else if (((Page) this.scrollContainer).getMode() == 1) {
								PagingScrollView2 scroll2 = (PagingScrollView2) this.scrollContainer;
								scroll2.setHorizontalScrollBarEnabled(false);
								scroll2.setVerticalScrollBarEnabled(false);
							}
							if (this.inPopup) {
								this.popup.host.detach.children.add(this.scrollContainer);
							} else {
								currentPage.detach.children.add(this.scrollContainer);
							}
							YogaNode n = this.currentNode();
							if (n != null) {
								n.setPositionType(YogaPositionType.ABSOLUTE);
							}
							this.inScroll = false;
							break;
						}
						// An ID tag goes to the innermost open element. Buttons, images, scroll
						// panels and popups also get a view id made by adding a fixed constant per
						// kind to the number read. A slider keeps its number in zoneCounter until
						// MODE.
						if (endTag.equals("ID")) {
							if (this.inButton) {
								this.button.actionCode = this.readInt();
								this.button.setId(this.button.actionCode + 65535);
								break;
							}
							if (this.inImage) {
								this.image.id = this.readInt();
								this.image.setId(this.image.id + 196605);
								break;
							}
							if (this.inSlider) {
								zoneCounter = this.readInt();
								break;
							}
							if (this.inWebView) {
								this.webView.state.id = this.readInt();
								break;
							}
							if (this.inApplet) {
								this.applet.applet.id = this.readInt();
								this.applet.applet.uid = this.applet.applet.id;
								break;
							}
							if (this.inScroll) {
								((Page) this.scrollContainer).setID(this.readInt());
								this.scrollContainer.setId(((LayoutItem) this.scrollContainer).getID() + 393210);
								break;
							}
							if (this.inPopup) {
								this.popup.host.zOrder = this.readInt();
								this.popup.setId(this.popup.host.zOrder + 458745);
								break;
							}
							// With orientation 2, a page whose ID matches the last listed page is
							// paired with it. Each page points at the other through parentPage,
							// and the second page starts with copies of the first page's string
							// fields and selectedIndex. Tags that follow on the second page
							// overwrite those copies.
							if (this.inPage) {
								currentPage.zOrder = this.readInt();
								if (info.orientation == 2 && !allPages.isEmpty() && allPages.get(allPages.size() - 1).zOrder == currentPage.zOrder) {
									currentPage.parentPage = allPages.get(allPages.size() - 1);
									currentPage.parentPage.parentPage = currentPage;
									currentPage.suffix = currentPage.parentPage.suffix;
									currentPage.text = currentPage.parentPage.text;
									currentPage.unit = currentPage.parentPage.unit;
									currentPage.value = currentPage.parentPage.value;
									currentPage.origin = currentPage.parentPage.origin;
									currentPage.prefix = currentPage.parentPage.prefix;
									currentPage.query = currentPage.parentPage.query;
									currentPage.reference = currentPage.parentPage.reference;
									currentPage.label = currentPage.parentPage.label;
									currentPage.key = currentPage.parentPage.key;
									currentPage.selectedIndex = currentPage.parentPage.selectedIndex;
								}
								break;
							}
							break;
						}
						// Position and size tags apply to currentNode. At page level it returns
						// null, and the text is dropped without being parsed.
						if (endTag.equals("LEFT")) {
							YogaNode n = this.currentNode();
							if (n != null) {
								n.setPosition(YogaEdge.LEFT, (float) this.readInt());
							}
							break;
						}
						if (endTag.equals("TOP")) {
							YogaNode n = this.currentNode();
							if (n != null) {
								n.setPosition(YogaEdge.TOP, (float) this.readInt());
							}
							break;
						}
						// Web views and applets narrower than 25 are widened to 100; a web view is
						// then marked frozen, and an applet is instead hidden from layout. For
						// example, WIDTH 10 on an applet gives width 100 with display NONE.
						if (endTag.equals("WIDTH")) {
							YogaNode n = this.currentNode();
							if (n != null) {
								n.setWidth((float) this.readInt());
							}
							if (this.inWebView) {
								if (n.getWidth().value < 25.0f) {
									n.setWidth(100.0f);
									this.webView.frozen = true;
								}
							} else if (this.inApplet && n.getWidth().value < 25.0f) {
								n.setWidth(100.0f);
								n.setDisplay(YogaDisplay.NONE);
							}
							break;
						}
						// Same below-25-becomes-100 rule as WIDTH, applied to height.
						if (endTag.equals("HEIGHT")) {
							YogaNode n = this.currentNode();
							if (n != null) {
								n.setHeight((float) this.readInt());
							}
							if (this.inWebView) {
								if (n.getHeight().value < 25.0f) {
									n.setHeight(100.0f);
									this.webView.frozen = true;
								}
							} else if (this.inApplet && n.getHeight().value < 25.0f) {
								n.setHeight(100.0f);
								n.setDisplay(YogaDisplay.NONE);
							}
							break;
						}
						// Zone numbers from 0 to ZoneManager.MAX_ZONES - 1 are added to the page's
						// pendingIds. -100 instead sets the item's pageSyncEnabled or
						// zoneFollowsPage flag.
						if (endTag.equals("ZONE")) {
							int zoneVal = this.readInt();
							if (this.inButton) {
								this.button.index = zoneVal;
								if (zoneVal >= 0 && zoneVal < ZoneManager.MAX_ZONES) {
									currentPage.pendingIds.add(zoneVal);
								} else if (zoneVal == -100) {
									this.button.pageSyncEnabled = true;
								}
							} else if (this.inImage) {
								// low byte holds the zone, the next byte the 1-based column
								this.image.zone = (byte) (zoneVal & 255);
								// For example, 0x0305 gives zone 5 and column index 2, and a
								// column byte of 0 or above 16 gives -1. A zone of -100 survives
								// the byte cast, since -100 & 255 is 156 and (byte) 156 is -100.
								this.image.columnIndex = (byte) (((zoneVal & 65280) >> 8) <= 16 ? ((zoneVal & 65280) >> 8) - 1 : -1);
								if (this.image.zone >= 0 && this.image.zone < ZoneManager.MAX_ZONES) {
									currentPage.pendingIds.add((int) this.image.zone);
								} else if (this.image.zone == -100) {
									this.image.zoneFollowsPage = true;
								}
							} else if (this.inSlider) {
								this.slider.zone = (byte) (zoneVal & 255);
								this.slider.subIndex = (byte) (((zoneVal & 65280) >> 8) <= 16 ? ((zoneVal & 65280) >> 8) - 1 : -1);
								if (this.slider.zone >= 0 && this.slider.zone < ZoneManager.MAX_ZONES) {
									currentPage.pendingIds.add((int) this.slider.zone);
								} else if (this.slider.zone == -100) {
									this.slider.zoneFollowsPage = true;
								}
								// Only the slider branch clears text here, so a later empty tag
								// inside the slider reads as an empty string instead of this zone.
								this.text = null;
							} else if (this.inPage) {
								// A page's ZONE becomes its selectedIndex; only values inside the
								// zone range are recorded in pendingIds.
								currentPage.selectedIndex = zoneVal;
								if (currentPage.selectedIndex >= 0 && currentPage.selectedIndex < ZoneManager.MAX_ZONES) {
									// info.homePage is the HOMEPAGE value, so HOMEPAGE must precede
									// the pages for the home page to seed ZoneManager.
									if (currentPage.zOrder == info.homePage) {
										ZoneManager.getInstance().lastZone = Math.min(ZoneManager.MAX_ZONES - 1, currentPage.selectedIndex);
										ZoneManager.getInstance().currentZone = Math.min(ZoneManager.MAX_ZONES - 1, currentPage.selectedIndex);
									}
									currentPage.pendingIds.add(currentPage.selectedIndex);
								}
							}
							break;
						}
						// CLASS sets a different integer field for each element kind; in any other
						// context the text is not parsed.
						if (endTag.equals("CLASS")) {
							if (this.inButton) {
								this.button.sourceCode = this.readInt();
							} else if (this.inImage) {
								this.image.valueKind = this.readInt();
							} else if (this.inSlider) {
								this.slider.controlType = this.readInt();
							}
							break;
						}
						if (endTag.equals("ORIENTATION")) {
							if (this.inPage) {
								// Inside a page, ORIENTATION is stored one higher. Outside a page
								// it sets info.orientation, whose value 2 turns on page pairing, so it
								// must precede the pages.
								currentPage.pageIndex = this.readInt() + 1;
							} else {
								info.orientation = this.readInt();
							}
							break;
						}
						// The scroll panel check comes before the popup check, so a scroll panel
						// inside a popup gets the background string for its own contents.
						if (endTag.equals("BACKGROUND")) {
							if (this.inScroll) {
								((Page) this.scrollContainer).getContents().attach = this.text;
							} else if (this.inPopup) {
								this.popup.host.attach = this.text;
							} else if (this.inPage) {
								currentPage.attach = this.text;
							}
							break;
						}
						// Gesture, sound and macro strings go to the popup host when a popup is
						// open, else to the page. Inside a scroll panel they still go to the popup
						// or the page.
						if (endTag.equals("SWIPE_LEFT")) {
							if (this.inPopup) {
								this.popup.host.origin = this.text;
							} else if (this.inPage) {
								currentPage.origin = this.text;
							}
							break;
						}
						if (endTag.equals("SWIPE_RIGHT")) {
							if (this.inPopup) {
								this.popup.host.prefix = this.text;
							} else if (this.inPage) {
								currentPage.prefix = this.text;
							}
							break;
						}
						if (endTag.equals("SWIPE_UP")) {
							if (this.inPopup) {
								this.popup.host.query = this.text;
							} else if (this.inPage) {
								currentPage.query = this.text;
							}
							break;
						}
						if (endTag.equals("SWIPE_DOWN")) {
							if (this.inPopup) {
								this.popup.host.reference = this.text;
							} else if (this.inPage) {
								currentPage.reference = this.text;
							}
							break;
						}
						if (endTag.equals("DUAL_SWIPE_LEFT")) {
							if (this.inPopup) {
								this.popup.host.suffix = this.text;
							} else if (this.inPage) {
								currentPage.suffix = this.text;
							}
							break;
						}
						if (endTag.equals("DUAL_SWIPE_RIGHT")) {
							if (this.inPopup) {
								this.popup.host.text = this.text;
							} else if (this.inPage) {
								currentPage.text = this.text;
							}
							break;
						}
						if (endTag.equals("DUAL_SWIPE_UP")) {
							if (this.inPopup) {
								this.popup.host.unit = this.text;
							} else if (this.inPage) {
								currentPage.unit = this.text;
							}
							break;
						}
						if (endTag.equals("DUAL_SWIPE_DOWN")) {
							if (this.inPopup) {
								this.popup.host.value = this.text;
							} else if (this.inPage) {
								currentPage.value = this.text;
							}
							break;
						}
						if (endTag.equals("LOADSOUND")) {
							if (this.inPopup) {
								this.popup.host.key = this.text;
							} else if (this.inPage) {
								currentPage.key = this.text;
							}
							break;
						}
						if (endTag.equals("LOADMACRO")) {
							if (this.inPopup) {
								this.popup.host.label = this.text;
							} else if (this.inPage) {
								currentPage.label = this.text;
							}
							break;
						}
						if (endTag.equals("CLOSEMACRO")) {
							if (this.inPopup) {
								this.popup.host.getClass();
							} else if (this.inPage) {
								currentPage.getClass();
							}
							break;
						}
						// OVERLAY_LEFT skips this whole chain and reaches the button block at the
						// end, which creates layoutNode and altNode. Within a button, OVERLAY_LEFT
						// must therefore come before OVERLAY_TOP, OVERLAY_WIDTH and
						// OVERLAY_HEIGHT, which write to those nodes.
						if (!endTag.equals("OVERLAY_LEFT")) {
							if (endTag.equals("OVERLAY_TOP")) {
								if (this.inButton) {
									// The value packs two signed 16-bit positions: the low half
									// for layoutNode and the high half for altNode, so 0x0014000A
									// gives 10 and 20. A zero high half, or a -1 from the sign
									// extension of a negative low half, makes both use the low
									// half: -5 (0xFFFFFFFB) gives -5 for both.
									int val = this.readInt();
									short lower = (short) (val & 0xFFFF);
									short upper = (short) (val >> 16);
									if ((lower < 0 && upper == -1) || upper == 0) {
										upper = lower;
									}
									this.button.layoutNode.setPosition(YogaEdge.TOP, (float) lower);
									this.button.altNode.setPosition(YogaEdge.TOP, (float) upper);
								}
								break;
							}
							if (endTag.equals("OVERLAY_WIDTH")) {
								if (this.inButton) {
									// The low 16 bits size layoutNode. If any high bit is set,
									// altNode takes the high half; otherwise both share the low
									// half. So 0x00C80064 gives 100 and 200, and 0x64 gives 100
									// for both.
									int val = this.readInt();
									this.button.layoutNode.setWidth((float) (val & 0xFFFF));
									if ((val & 0xFFFF0000) != 0) {
										val >>= 16;
									}
									this.button.altNode.setWidth((float) (val & 0xFFFF));
								} else if (this.inScroll) {
									((Page) this.scrollContainer).getContents().detach.getNode().setWidth((float) this.readInt());
								}
								break;
							}
							if (endTag.equals("OVERLAY_HEIGHT")) {
								if (this.inButton) {
									int val = this.readInt();
									this.button.layoutNode.setHeight((float) (val & 0xFFFF));
									if ((val & 0xFFFF0000) != 0) {
										val >>= 16;
									}
									this.button.altNode.setHeight((float) (val & 0xFFFF));
									// When the alternate node matches the main one in left, top,
									// width and height, altNode becomes the same object, and
									// setupButtonOverlay then adds one child instead of two
									// toggled ones.
									if (this.button.layoutNode.getPosition(YogaEdge.LEFT).equals(this.button.altNode.getPosition(YogaEdge.LEFT))) {
										if (this.button.layoutNode.getPosition(YogaEdge.TOP).equals(this.button.altNode.getPosition(YogaEdge.TOP)) && this.button.layoutNode.getWidth().equals(this.button.altNode.getWidth()) && this.button.layoutNode.getHeight().equals(this.button.altNode.getHeight())) {
											this.button.altNode = this.button.layoutNode;
										}
									}
								} else if (this.inScroll) {
									((Page) this.scrollContainer).getContents().detach.getNode().setHeight((float) this.readInt());
								}
								break;
							}
							if (this.inButton && endTag.equals("SOUND")) {
								this.button.actionArgument = this.text;
								break;
							}
							// For a web view, both action tags write state.key, with alpha 0
							// marking press-up and 1 marking press-down; whichever comes last
							// wins.
							if (endTag.equals("PRESSUPACTION")) {
								if (this.inButton) {
									this.button.actionTarget = this.text;
								} else if (this.inWebView) {
									this.webView.state.key = this.text;
									this.webView.state.alpha = 0;
								}
								break;
							}
							if (endTag.equals("PRESSDOWNACTION")) {
								if (this.inButton) {
									this.button.actionSpec = this.text;
								} else if (this.inWebView) {
									this.webView.state.key = this.text;
									this.webView.state.alpha = 1;
								}
								break;
							}
							// Each button image tag caches its file name the same way as IMAGE: it
							// reuses a matching entry or appends a new one and queues its
							// decoding. OVERLAY_IMAGE fills backgroundDrawable,
							// ACTIVE_OVERLAY_IMAGE fills pressAnimation, NORMAL_IMAGE fills
							// fillStyle and PRESSED_IMAGE fills disabledDrawable.
							if (this.inButton && endTag.equals("OVERLAY_IMAGE")) {
								int foundIdx = this.findImageIndex(info.drawableCache);
								if (foundIdx < 0) {
									this.button.backgroundDrawable = new LayoutInfo.CacheEntry(this.text);
									info.drawableCache.append(imageCount, this.button.backgroundDrawable);
									ImageLoadTask imgTask = (ImageLoadTask) imageTaskPool.acquire();
									imgTask.imageRef = this.button.backgroundDrawable;
									this.executor.execute(imgTask);
									++imageCount;
								} else {
									this.button.backgroundDrawable = info.drawableCache.get(foundIdx);
								}
								break;
							}
							if (this.inButton && endTag.equals("ACTIVE_OVERLAY_IMAGE")) {
								int foundIdx = this.findImageIndex(info.drawableCache);
								if (foundIdx < 0) {
									this.button.pressAnimation = new LayoutInfo.CacheEntry(this.text);
									info.drawableCache.append(imageCount, this.button.pressAnimation);
									ImageLoadTask imgTask = (ImageLoadTask) imageTaskPool.acquire();
									imgTask.imageRef = this.button.pressAnimation;
									this.executor.execute(imgTask);
									++imageCount;
								} else {
									this.button.pressAnimation = info.drawableCache.get(foundIdx);
								}
								break;
							}
							if (this.inButton && endTag.equals("NORMAL_IMAGE")) {
								int foundIdx = this.findImageIndex(info.drawableCache);
								if (foundIdx < 0) {
									this.button.fillStyle = new LayoutInfo.CacheEntry(this.text);
									info.drawableCache.append(imageCount, this.button.fillStyle);
									ImageLoadTask imgTask = (ImageLoadTask) imageTaskPool.acquire();
									imgTask.imageRef = this.button.fillStyle;
									this.executor.execute(imgTask);
									++imageCount;
								} else {
									this.button.fillStyle = info.drawableCache.get(foundIdx);
								}
								break;
							}
							if (this.inButton && endTag.equals("PRESSED_IMAGE")) {
								int foundIdx = this.findImageIndex(info.drawableCache);
								if (foundIdx < 0) {
									this.button.disabledDrawable = new LayoutInfo.CacheEntry(this.text);
									info.drawableCache.append(imageCount, this.button.disabledDrawable);
									ImageLoadTask imgTask = (ImageLoadTask) imageTaskPool.acquire();
									imgTask.imageRef = this.button.disabledDrawable;
									this.executor.execute(imgTask);
									++imageCount;
								} else {
									this.button.disabledDrawable = info.drawableCache.get(foundIdx);
								}
								break;
							}
							// ACTIVE_IMAGE in a button skips this chain and is cached into
							// checkedDrawable just after it.
							if (!this.inButton || !endTag.equals("ACTIVE_IMAGE")) {
								if (this.inButton && endTag.equals("ACTIONREPEATONHOLD")) {
									this.button.hasAction = true;
									break;
								}
								if (this.inButton && endTag.equals("HITREGION")) {
									this.button.dataBinding = IntPairArray.parse(this.text);
									break;
								}
								// Each font name is loaded once. A match in loadedFonts is reused;
								// otherwise the fonts directory plus the name plus .ttf is loaded
								// if that file exists. If it does not, typeStyle ends up null even
								// though the loop left it pointing at another font.
								if (endTag.equals("FONT")) {
									FontStyle typeStyle = null;
									boolean fontFound = false;
									for (int i = 0; i < loadedFonts.size(); ++i) {
										typeStyle = loadedFonts.get(i);
										if (typeStyle.fontName.equals(this.text)) {
											fontFound = true;
											break;
										}
									}
									if (!fontFound) {
										File fontFile = new File(JalrarenHelper.getFontsDir() + this.text + ".ttf");
										if (fontFile.exists()) {
											Typeface tf = Typeface.createFromFile(fontFile);
											typeStyle = new FontStyle(tf, this.text);
											loadedFonts.add(typeStyle);
										} else {
											typeStyle = null;
										}
									}
									// A button always gets some typeface, falling back to its
									// current one. applyDrawables later treats a button with a
									// non-null normalTypeface and no overlay image as a text
									// button.
									if (this.inButton) {
										if (typeStyle != null) {
											this.button.normalTypeface = typeStyle.typeface;
										} else {
											this.button.normalTypeface = this.button.getTypeface();
										}
										this.button.borderWidth = Gravity.CENTER;
									} else {
										if (this.inImage) {
											if (typeStyle != null) {
												this.image.typeface = typeStyle.typeface;
											}
											this.image.gravity = Gravity.CENTER;
											break;
										}
										if (this.inApplet) {
											if (typeStyle != null) {
												this.applet.applet.typeface = typeStyle.typeface;
											}
											this.applet.applet.gravity = Gravity.CENTER;
										}
									}
									break;
								}
								// FONT_STYLE ignores its text and zeroes the style field of the
								// open element.
								if (endTag.equals("FONT_STYLE")) {
									if (this.inButton) {
										this.button.maxLines = 0;
									} else if (this.inImage) {
										this.image.flags = 0;
									} else if (this.inApplet) {
										this.applet.applet.fontStyle = 0;
									}
									break;
								}
								// The font size is read as an integer and marked FontStyle.SCALED;
								// for images, applyDrawables checks that mark before borrowing the
								// label's typeface.
								if (endTag.equals("FONT_SIZE")) {
									if (this.inButton) {
										this.button.letterSpacing = this.readInt();
										this.button.backgroundSpec = FontStyle.SCALED;
									} else if (this.inImage) {
										this.image.textSize = this.readInt();
										this.image.fontStyle = FontStyle.SCALED;
									} else if (this.inApplet) {
										this.applet.applet.fontSize = this.readInt();
										this.applet.applet.background = FontStyle.SCALED;
									}
									break;
								}
								// Colours are hex with no alpha and are forced opaque, so FF0000
								// becomes 0xFFFF0000. Eight hex digits above 7FFFFFFF do not fit
								// an int and make parseInt throw.
								if (endTag.equals("TEXT_COLOUR")) {
									if (this.inButton) {
										this.button.normalTextColor = Integer.parseInt(this.text, 16) | 0xFF000000;
									} else if (this.inImage) {
										this.image.textColour = Integer.parseInt(this.text, 16) | 0xFF000000;
									} else if (this.inApplet) {
										this.applet.applet.textColor = Integer.parseInt(this.text, 16) | 0xFF000000;
									}
									break;
								}
								if (this.inButton && endTag.equals("ACTIVE_TEXT_COLOUR")) {
									this.button.altTextColor = Integer.parseInt(this.text, 16) | 0xFF000000;
									break;
								}
								// Bounds are left,top,right,bottom. For an image, 10,20,110,60
								// gives a label node at 10,20 sized 100 by 40, added as the
								// image's first child. For a slider, the node is shifted by the
								// slider's padding: with 5 on each side it sits at left 5 with
								// width 100.
								if (endTag.equals("DISPLAY_BOUNDS")) {
									String[] parts = JalrarenHelper.splitChar(this.text, ',', 4);
									int[] bounds = new int[parts.length];
									for (int i = 0; i < parts.length; ++i) {
										bounds[i] = Integer.parseInt(parts[i]);
									}
									if (this.inImage) {
										this.image.label = new AXTextView(this.context);
										YogaNode childNode = new YogaNode();
										childNode.setPosition(YogaEdge.LEFT, (float) bounds[0]);
										childNode.setPosition(YogaEdge.TOP, (float) bounds[1]);
										childNode.setWidth(bounds[2] - bounds[0]);
										childNode.setHeight(bounds[3] - bounds[1]);
										this.image.getNode().addChildAt(childNode, 0);
										this.image.addChild(this.image.label, childNode);
										this.image.label.setIncludeFontPadding(false);
										this.image.label.setLineSpacing(0.0f, 1.0f);
									} else if (this.inSlider) {
										YogaNode childNode = new YogaNode();
										childNode.setPositionType(YogaPositionType.ABSOLUTE);
										childNode.setPosition(YogaEdge.LEFT, (float) (bounds[0] - this.slider.getPaddingLeft()));
										childNode.setPosition(YogaEdge.TOP, (float) bounds[1]);
										childNode.setWidth(bounds[2] - this.slider.getPaddingRight() - (bounds[0] - this.slider.getPaddingLeft()));
										childNode.setHeight(bounds[3] - bounds[1]);
										this.slider.getNode().addChildAt(childNode, 0);
									}
									break;
								}
								if (endTag.equals("MODE")) {
									int modeVal;
									// Slider tags that write to this.slider, such as ZONE, CLASS
									// and DISPLAY_BOUNDS, need to follow MODE; before it, the
									// field still refers to the previous slider or is null.
									if (this.inSlider) {
										modeVal = this.readInt();
										// Slider MODE creates the slider: 1 and 129 vertical, 0
										// and other values horizontal. Its view id uses the ID
										// saved in zoneCounter.
										switch (modeVal) {
											default:
											case 0:
												this.slider = new SliderView(this.context, currentPage);
												this.slider.orientation = 0;
												this.slider.id = zoneCounter;
												break;
											case 1:
											case 129:
												this.slider = new VerticalSliderView(this.context, currentPage);
												this.slider.orientation = 1;
												this.slider.id = zoneCounter;
												break;
										}
										this.slider.setId(zoneCounter + 131070);
									} else {
										if (!this.inWebView) {
											// A scroll panel's MODE creates the container: the low
											// seven bits pick the view type and bit 128 turns on
											// paging, so 129 gives a PagingScrollView2 with
											// paging. Its contents host is created and listed
											// here, so the panel's other tags must follow MODE.
											if (this.inScroll) {
												modeVal = this.readInt();
												boolean pagingMode = (modeVal & 128) != 0;
												switch (modeVal & 127) {
													case 0:
														this.scrollContainer = new PagingScrollView(this.context);
														break;
													case 1:
														this.scrollContainer = new PagingScrollView2(this.context);
														break;
												}
												((Page) this.scrollContainer).setContents(new LayoutHostView(this.context, info));
												scrollPanels.add(((Page) this.scrollContainer).getContents());
												((Page) this.scrollContainer).setPagingMode(pagingMode);
											}
											break;
										}
										// A web view takes MODE as its state gravity. This check
										// comes before the scroll check, so a web view inside a
										// scroll panel does not create a container.
										this.webView.state.gravity = this.readInt();
										break;
									}
									break;
								}
								// Slider images follow the same cache-or-queue rule. FRAME_IMAGE
								// becomes sourceA, used as the slider background, and SLIDER_IMAGE
								// becomes sourceB, which applyDrawables puts on labelView.
								if (inSlider && endTag.equals("FRAME_IMAGE")) {
									if (this.text != null) {
										int foundIdx = findImageIndex(info.drawableCache);
										if (foundIdx < 0) {
											this.slider.sourceA = new LayoutInfo.CacheEntry(this.text);
											info.drawableCache.append(imageCount, this.slider.sourceA);
											ImageLoadTask imgTask = (ImageLoadTask) this.imageTaskPool.acquire();
											imgTask.imageRef = this.slider.sourceA;
											this.executor.execute(imgTask);
											++imageCount;
										} else {
											this.slider.sourceA = info.drawableCache.get(foundIdx);
										}
									}
									break;
								}
								if (this.inSlider && endTag.equals("SLIDER_IMAGE")) {
									if (this.text != null) {
										int foundIdx = findImageIndex(info.drawableCache);
										if (foundIdx < 0) {
											this.slider.sourceB = new LayoutInfo.CacheEntry(this.text);
											info.drawableCache.append(imageCount, this.slider.sourceB);
											ImageLoadTask imgTask = (ImageLoadTask) this.imageTaskPool.acquire();
											imgTask.imageRef = this.slider.sourceB;
											this.executor.execute(imgTask);
											++imageCount;
										} else {
											this.slider.sourceB = info.drawableCache.get(foundIdx);
										}
									}
									break;
								}
								if (this.inSlider && endTag.equals("PROGRESS_COLOUR")) {
									this.slider.colour = Integer.parseInt(this.text, 16) | 0xFF000000;
									break;
								}
								if (endTag.equals("EXTENDER")) {
									if (this.inSlider) {
										this.slider.variableLabel = this.text;
									} else if (this.inImage) {
										this.image.formatPattern = this.text;
									} else if (this.inButton) {
										this.button.dataKey = this.text;
									} else if (this.inApplet) {
										this.applet.name = this.text;
									}
									break;
								}
								if (endTag.equals("VARIABLE")) {
									if (this.inButton) {
										this.button.action = this.text;
									} else if (this.inSlider) {
										this.slider.variableName = this.text;
									} else if (this.inImage) {
										this.image.variableName = this.text;
									}
									break;
								}
								if (this.inApplet && endTag.equals("BACKGROUND_COLOUR")) {
									this.applet.applet.backgroundColor = Integer.parseInt(this.text, 16) | 0xFF000000;
									break;
								}
								if (this.inApplet && endTag.equals("TRANSPARENT")) {
									this.applet.applet.transparent = true;
									break;
								}
								if (this.inApplet && endTag.equals("APPLETCLASS")) {
									this.applet.applet.appletClass = this.text;
									break;
								}
								if (this.inApplet && endTag.equals("OPTIONAL_DATA")) {
									this.applet.applet.optionalData = this.text;
									break;
								}
								// Inside a device, DEVICE must precede URL and PORT, because both
								// are read according to deviceType.
								if (endTag.equals("DEVICE")) {
									if (this.inApplet) {
										this.applet.applet.deviceIndex = this.readInt();
									} else if (this.inDevice) {
										currentDevice.deviceType = this.readInt();
									}
									break;
								}
								if (endTag.equals("URL")) {
									if (this.inWebView) {
										this.webView.state.label = this.text;
									} else if (this.inDevice) {
										// Type 1 takes the URL text as an integer. Type 2 keeps
										// only the host of a well-formed URL, or the raw text if
										// it cannot be parsed. Other types ignore the URL.
										switch (currentDevice.deviceType) {
											case 1:
												currentDevice.resolvedId = this.readInt();
												break;
											case 2:
												try {
													URL url = new URL(this.text);
													currentDevice.host = url.getHost();
												} catch (MalformedURLException e) {
													currentDevice.host = this.text;
												}
												break;
										}
									}
									break;
								}
								if (this.inWebView && endTag.equals("REFRESH_TIME")) {
									this.webView.state.zoom = this.readInt();
									break;
								}
								// The device gets the name captured at the NAME or AXIUMAMPSTACK
								// start tag, and deviceName is then cleared for the next device.
								if (this.inDevice && endTag.equals("AXIUMDEVICE")) {
									currentDevice.guid = deviceName;
									devices.add(currentDevice);
									this.inDevice = false;
									deviceName = null;
									break;
								}
								// Setting type 6 here must happen before IP_ADDRESS, which checks
								// it.
								if (this.inDevice && endTag.equals("AXIUMAMPSTACK")) {
									currentDevice.deviceType = 6;
									break;
								}
								// The NAME element's own text becomes the device name; text is
								// then cleared so it does not carry into later tags.
								if (this.inDevice && endTag.equals("NAME")) {
									currentDevice.name = this.text;
									this.text = null;
									break;
								}
								// getByName may resolve a host name through DNS. On failure the
								// address stays unset, but staticIp is still marked.
								if (this.inDevice && endTag.equals("IP_ADDRESS")) {
									try {
										currentDevice.address = InetAddress.getByName(this.text);
									} catch (UnknownHostException e) {
										e.printStackTrace();
									}
									currentDevice.staticIp = true;
									this.text = null;
									// For type 6, the runtime starts right away with the devices
									// completed so far. This device is added to that set only when
									// AXIUMDEVICE closes, so it is passed on its own through
									// addDevice.
									if (currentDevice.deviceType == 6) {
										try {
											ZoneManager.getInstance();
											AppRuntime.getInstance().setDevices(devices);
											AppRuntime.getInstance().setHandler(null);
											AppRuntime.getInstance().addDevice(currentDevice);
											AppRuntime.getInstance().start();
										} catch (IOException ignored) {
										}
									}
									break;
								}
								if (this.inDevice && endTag.equals("PORT")) {
									// Type 1 devices store the port offset by a fixed amount.
									currentDevice.lastIndex = this.readInt();
									if (currentDevice.deviceType == 1) {
										currentDevice.lastIndex += 17039;
									}
									this.text = null;
									break;
								}
								// Project-wide values stored on info, which is returned as the
								// result's sessionHandle.
								if (endTag.equals("HSIZE")) {
									info.hSize = this.readInt();
									break;
								}
								if (endTag.equals("VSIZE")) {
									info.vSize = this.readInt();
									break;
								}
								if (endTag.equals("HOMEPAGE")) {
									info.homePage = this.readInt();
									break;
								}
								if (endTag.equals("STANDARD_SOUND")) {
									info.clickSound = this.text;
									this.text = null;
									break;
								}
								if (endTag.equals("FOCUS_ACTION")) {
									info.focusAction = this.text;
									this.text = null;
									break;
								}
								if (endTag.equals("UNFOCUS_ACTION")) {
									info.unfocusAction = this.text;
									this.text = null;
									break;
								}
								if (endTag.equals("PROJECTGUID")) {
									info.projectGuid = JalrarenHelper.uuidFromString(this.text);
									break;
								}
								break;
							}
							// ACTIVE_IMAGE in a button is cached like the other button images and
							// stored as checkedDrawable.
							int foundIdx = this.findImageIndex(info.drawableCache);
							if (foundIdx < 0) {
								this.button.checkedDrawable = new LayoutInfo.CacheEntry(this.text);
								info.drawableCache.append(imageCount, this.button.checkedDrawable);
								ImageLoadTask imgTask = (ImageLoadTask) this.imageTaskPool.acquire();
								imgTask.imageRef = this.button.checkedDrawable;
								this.executor.execute(imgTask);
								++imageCount;
							} else {
								this.button.checkedDrawable = info.drawableCache.get(foundIdx);
							}
							break;
						}
						// Reached only by OVERLAY_LEFT. In a button it replaces both overlay nodes
						// and splits its text into two left positions, the same way OVERLAY_TOP
						// does.
						if (this.inButton) {
							this.button.layoutNode = new YogaNode();
							this.button.altNode = new YogaNode();
							int value = this.readInt();
							short lower = (short) (value & 0xFFFF);
							short upper = (short) (value >> 16);
							if ((lower < 0 && upper == -1) || upper == 0) {
								upper = lower;
							}
							this.button.layoutNode.setPosition(YogaEdge.LEFT, (float) lower);
							this.button.altNode.setPosition(YogaEdge.LEFT, (float) upper);
						}
						break;
					}
					break;
			}
			event = parser.next();
		}

		// Sorting runs after all items are attached, so rank order, not document order, decides
		// the child order within each container.
		sortWidgets(allPages, popups, scrollPanels);
		AppState result = new AppState();
		result.hostViews = popups;
		result.layoutHostViews = scrollPanels;
		result.devices = new CopyOnWriteArraySet<>(devices);
		result.fontStyles = loadedFonts;
		result.pages = allPages;
		result.sessionHandle = info;
		return result;
	}

	/**
	 * Wraps a button in a NodeView overlay. The overlay's node takes over the button's style and z
	 * order, the button's node is reset to fill the overlay, and a non-clickable BlankView with
	 * this.stateDrawable as its background is laid out by layoutNode and altNode. With two
	 * distinct nodes, setAltActive chooses which one is displayed.
	 */
	public final void setupButtonOverlay(final ActionButton btn, final boolean setAltActive) {
		btn.overlayView = new NodeView(this.context);
		btn.clickListener = new ActionButton.BlankView(this.context);
		btn.clickListener.setClickable(false);
		btn.clickListener.setBackground(this.stateDrawable);
		// Copying must come before the reset below, which clears the button node's position and
		// size that the overlay needs.
		btn.overlayView.getYogaNode().copyStyle(btn.getNode());
		btn.overlayView.getYogaNode().setZOrder(btn.getNode().getZOrder());
		btn.getNode().clearChildren();
		btn.getNode().reset();
		btn.getNode().setData(btn);
		btn.getNode().setWidthPercent(100.0f);
		btn.getNode().setHeightPercent(100.0f);
		btn.layoutNode.setData(btn.clickListener);
		btn.getNode().addChildAt(btn.layoutNode, 0);
		btn.overlayView.addChild(btn, btn.getNode());
		if (btn.layoutNode != null && btn.altNode != null) {
			btn.layoutNode.setData(btn.clickListener);
			// A shared node, set when both overlay geometries matched, gets one child. Otherwise
			// both nodes hold the same view and only one of them is displayed.
			if (btn.altNode == btn.layoutNode) {
				btn.overlayView.addChild(btn.clickListener, btn.layoutNode);
			} else {
				btn.altNode.setData(btn.clickListener);
				if (setAltActive) {
					btn.layoutNode.setDisplay(YogaDisplay.NONE);
					btn.altNode.setDisplay(YogaDisplay.FLEX);
				} else {
					btn.layoutNode.setDisplay(YogaDisplay.FLEX);
					btn.altNode.setDisplay(YogaDisplay.NONE);
				}
				btn.overlayView.addChild(btn.clickListener, btn.layoutNode);
				btn.overlayView.addChild(btn.clickListener, btn.altNode);
			}
		} else {
			LogHandler.logWarning("LayoutParse [2]", "Button overlay nodes missing!");
		}
	}

	/**
	 * Returns the layout node of the innermost open element, or null at page or document level.
	 */
	public final YogaNode currentNode() {
		if (this.inButton) {
			return this.button.getNode();
		}
		if (this.inImage) {
			return this.image.getNode();
		}
		if (this.inSlider) {
			return this.slider.getNode();
		}
		if (this.inWebView) {
			return this.webView.node;
		}
		if (this.inApplet) {
			return this.applet.node;
		}
		if (this.inScroll) {
			return ((LayoutItem) this.scrollContainer).getNode();
		}
		if (this.inPopup) {
			return this.popup.getNode();
		}
		return null;
	}

	/**
	 * Entry point: prepares the shared image path prefix and resources, runs parseLayout, then
	 * waits for image decoding and applies the drawables. XML and IO errors are swallowed and give
	 * a null result.
	 */
	public final AppState parse(final Context context, final FileReader reader) {
		this.context = context;
		String buttonImagesDir = JalrarenHelper.getButtonImagesDir();
		// The builder starts with room for the prefix plus 30 characters; baseLength records the
		// prefix length that tasks truncate back to.
		this.pathBuilder = new StringBuilder((this.baseLength = buttonImagesDir.length()) + 30);
		this.resources = this.context.getResources();
		this.pathBuilder.append(buttonImagesDir);
		this.backgroundColour = context.getResources().getColor(android.R.color.transparent);
		AppState result = null;
		try {
			// A new pull parser reads from the given reader, which the finally block closes in
			// every case.
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(reader);
			long start = System.currentTimeMillis();
			result = this.parseLayout(parser);
			// The parse time in milliseconds is logged at warning level.
			LogHandler.logWarning("XMLParse", Long.toString(System.currentTimeMillis() - start));
		} catch (XmlPullParserException ignored) {
		} catch (IOException ignored) {
		} finally {
			try {
				reader.close();
			} catch (IOException ignored) {
			}
			// With no result, the executor is shut down here and no drawables are applied.
			if (result == null && this.executor != null) {
				this.executor.shutdown();
			}
		}

		// Waits up to 120 seconds for the queued image tasks, because applyDrawables reads the
		// drawables they fill in. Paired pages are not in result.pages, so they are reached
		// through parentPage.
		if (!this.executor.isTerminated() && result != null) {
			this.executor.shutdown();
			try {
				this.executor.awaitTermination(120L, TimeUnit.SECONDS);
				this.executor = null;
				for (Page2 p : result.pages) {
					this.applyDrawables(p.detach);
					if (p.parentPage != null) {
						this.applyDrawables(p.parentPage.detach);
					}
				}
			} catch (InterruptedException ignored) {
			}
		}
		if (result != null) {
			// Collects every decoded bitmap in the cache into bitmaps.
			int cacheSize = result.sessionHandle.drawableCache.size();
			for (int i = 0; i < cacheSize; ++i) {
				Drawable drawable = result.sessionHandle.drawableCache.valueAt(i).drawable;
				if (drawable instanceof ScaledBitmapDrawable) {
					this.bitmaps.add(((ScaledBitmapDrawable) drawable).getBitmap());
				}
			}
		}
		System.gc();
		return result;
	}

	/**
	 * Sorts the children of each scroll panel's contents, each popup host and each page by
	 * ZOrderComparator. Paired pages are sorted through parentPage because they are not in the
	 * page list.
	 */
	public final void sortWidgets(List<Page2> allPages, List<HostView> popups, List<LayoutHostView> scrollPanels) {
		for (LayoutHostView sp : scrollPanels) {
			Collections.sort(sp.detach.children, new ZOrderComparator());
		}
		for (HostView popup : popups) {
			Collections.sort(popup.detach.children, new ZOrderComparator());
		}
		for (Page2 page : allPages) {
			Collections.sort(page.detach.children, new ZOrderComparator());
			if (page.parentPage != null) {
				Collections.sort(page.parentPage.detach.children, new ZOrderComparator());
			}
		}
	}

	/**
	 * Searches linearly for a cache entry whose name equals the current text. It returns the
	 * position in the SparseArray, which callers pass to get as a key; this works because keys
	 * equal positions. Returns -1 when the name is absent or the cache is empty.
	 */
	public final int findImageIndex(final SparseArray<LayoutInfo.CacheEntry> cache) {
		int size = cache.size();
		for (int i = 0; i < size; ++i) {
			if (cache.valueAt(i).name.equals(this.text)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Parses text as a decimal int. Null or non-numeric text throws NumberFormatException, which
	 * neither parseLayout nor parse catches.
	 */
	public final int readInt() {
		return Integer.parseInt(this.text);
	}

	/**
	 * Visits a container's children once image loading is done. Buttons get their state-list
	 * backgrounds and overlays, sliders and text elements get their bitmaps, and scroll panels and
	 * popups are handled by recursing into their own containers.
	 */
	public final void applyDrawables(final Container container) {
		for (Object child : container.children) {
			LayoutItem widget = (LayoutItem) child;
			if (widget instanceof ActionButton) {
				ActionButton button = (ActionButton) widget;
				boolean hasNormalBg = false;
				Drawable normalDrawable = null;
				// The overlay list starts with the normal overlay image for the enabled state.
				// setupButtonOverlay receives this same list, so the active entry added below
				// still lands in it.
				if (button.backgroundDrawable != null) {
					this.stateDrawable = new StateListDrawable();
					normalDrawable = wrapDrawable(this.context.getResources(), button.backgroundDrawable.drawable);
					this.stateDrawable.addState(enabledState, normalDrawable);
					this.setupButtonOverlay(button, false);
					hasNormalBg = true;
				}
				// With an active overlay image but no normal one, the list gets a transparent
				// enabled entry and the overlay is set up showing altNode. With only a normal
				// image, that image is reused for the active state.
				if (button.pressAnimation != null) {
					if (!hasNormalBg) {
						this.stateDrawable = new StateListDrawable();
						this.stateDrawable.addState(enabledState, wrapDrawable(this.context.getResources(), transparentDrawable));
					}
					Drawable pressedDrawable = wrapDrawable(this.context.getResources(), button.pressAnimation.drawable);
					this.stateDrawable.addState(unpressedActiveState, pressedDrawable);
					button.autoSize = true;
					if (!hasNormalBg) {
						this.setupButtonOverlay(button, true);
					}
				} else if (hasNormalBg) {
					this.stateDrawable.addState(unpressedActiveState, normalDrawable);
				}
				// The overlay list is now complete and held by the overlay view, so a new list is
				// built for the button's own background.
				this.stateDrawable = null;
				// StateListDrawable uses the first entry whose state set matches, so the pressed
				// image, added first, takes precedence over the enabled and active entries added
				// after it.
				if (button.disabledDrawable != null) {
					this.stateDrawable = new StateListDrawable();
					Drawable disabledDrawable = wrapDrawable(this.context.getResources(), button.disabledDrawable.drawable);
					this.stateDrawable.addState(pressedState, disabledDrawable);
				}
				if (button.fillStyle != null) {
					if (this.stateDrawable == null) {
						this.stateDrawable = new StateListDrawable();
					}
					Drawable fillDrawable = wrapDrawable(this.context.getResources(), button.fillStyle.drawable);
					this.stateDrawable.addState(enabledState, fillDrawable);
				}
				if (button.checkedDrawable != null) {
					if (this.stateDrawable == null) {
						this.stateDrawable = new StateListDrawable();
					}
					Drawable checkedDrawable = wrapDrawable(this.context.getResources(), button.checkedDrawable.drawable);
					this.stateDrawable.addState(unpressedActiveState, checkedDrawable);
					button.showPressedBackground = true;
				}
				// A transparent enabled entry is added when there is no NORMAL_IMAGE; a button
				// with none of these images gets a plain transparent background.
				if (this.stateDrawable != null) {
					if (button.fillStyle == null) {
						this.stateDrawable.addState(enabledState, wrapDrawable(this.context.getResources(), transparentDrawable));
					}
					button.setBackground(this.stateDrawable);
				} else {
					button.setBackground(wrapDrawable(this.context.getResources(), transparentDrawable));
				}
				// A button with no overlay image but a typeface is treated as text-only. It gets
				// padding 10,5,10,5, and the fields set by FONT, FONT_STYLE and FONT_SIZE are
				// copied into the bold and alternate fields. The alternate text colour falls back
				// to the normal one when unset, and altNode becomes layoutNode.
				button.loading = !hasNormalBg && button.normalTypeface != null;
				if (button.loading) {
					button.setPadding(10, 5, 10, 5);
					button.altVisible = true;
					button.boldTypeface = button.normalTypeface;
					button.boldPaintFlags = button.maxLines;
					button.boldTextSize = button.letterSpacing;
					if (button.altTextColor == 0) {
						button.altTextColor = button.normalTextColor;
					}
					button.altGravity = button.borderWidth;
					button.altNode = button.layoutNode;
					button.altStyleHolder = button.backgroundSpec;
				}
			} else if (widget instanceof SliderView) {
				// The thumb is always transparent. SLIDER_IMAGE's bitmap goes on a new labelView
				// and FRAME_IMAGE's on the slider background, with transparent as the fallback.
				// Each one builds a new ScaledBitmapDrawable from the cached bitmap, so sliders
				// that share an image get separate drawables.
				SliderView slider = (SliderView) widget;
				slider.setThumb(new ColorDrawable(this.backgroundColour));
				if (slider.sourceB != null) {
					slider.labelView = new View(this.context);
					ScaledBitmapDrawable thumbDrawable = new ScaledBitmapDrawable(this.context.getResources(), ((ScaledBitmapDrawable) slider.sourceB.drawable).getBitmap());
					slider.labelView.setBackground(thumbDrawable);
				}
				if (slider.sourceA != null) {
					slider.setBackground(new ScaledBitmapDrawable(this.context.getResources(), ((ScaledBitmapDrawable) slider.sourceA.drawable).getBitmap()));
					slider.deferLayoutUpdate();
				} else {
					slider.setBackground(new ColorDrawable(this.backgroundColour));
				}
				slider.applyColor();
			} else if (widget instanceof TextElement) {
				// An image's cached bitmap is stretched to fill the element. When a label exists,
				// a SCALED font size with no loaded typeface borrows the label's typeface, and
				// singleLine follows whether a typeface is now set.
				TextElement text = (TextElement) widget;
				if (text.cacheEntry != null) {
					Drawable formatDrawable = new ScaledBitmapDrawable(this.context.getResources(), ((ScaledBitmapDrawable) text.cacheEntry.drawable).getBitmap());
					((BitmapDrawable) formatDrawable).setGravity(Gravity.FILL);
					text.setBackground(formatDrawable);
				}
				if (text.label != null) {
					if (text.typeface == null && text.fontStyle == FontStyle.SCALED) {
						text.typeface = text.label.getTypeface();
					}
					text.singleLine = (text.typeface != null);
				}
			} else if (widget instanceof Page) {
				Page p = (Page) widget;
				this.applyDrawables(p.getContents().detach);
			} else if (widget instanceof YogaAnimatedView) {
				YogaAnimatedView popup = (YogaAnimatedView) widget;
				this.applyDrawables(popup.getPopUpLayout());
			}
		}
	}
}

package com.jalraren.mobile.Applets.Impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.TypedValue;
import android.view.View;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;
import com.facebook.yoga.YogaUnit;
import com.facebook.yoga.YogaValue;

import app.tasks.PlayerTask2;
import app.tasks.PlayerStateTask;
import app.tasks.MediaPlayerTask3;
import app.tasks.MediaPlayerUiTask;
import app.tasks.PlayerCommandTask;
import app.device.FontStyle;
import app.device.TextViewHelper;
import app.action.AppState;
import app.applet.AppletBase;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.layout.Page;
import app.layout.Page2;
import app.layout.WidgetElement;
import app.http.CachedResponse;
import app.http.ContentDirectoryService;
import app.http.DeviceListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.logging.ByteSearch;
import app.logging.CommandHolder;
import net.NetworkMonitor;
import app.logging.ZoneManager;
import app.logging.ZoneManager.DistributedSource;
import app.logging.ZoneManager.Source;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class JalrarenMediaPlayer extends AppletBase implements NetworkMonitor.NetworkListener, Page.PageListener, DeviceListener {
	public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
	public Source currentItem;
	public String nextUrl;
	public int stateFlags;
	public int alternatePrimary;
	public int updateFlags;
	public String currentTitle;
	public boolean listening;
	public boolean filterActive;
	public CachedResponse currentContainer;
	public ContentDirectoryService avTransport;
	public int pendingLowFlags;
	public int maxPosition;
	public boolean advancing;
	public int itemCount;
	public int currentIndex2;
	public byte flags;
	public PlaybackTask listener;
	public boolean active;
	public HashMap drawableCache;
	public CommandHolder connection;
	public boolean avTransportSubscribed;
	public final HashMap bitmapCache = new HashMap<>();
	public boolean autoAdvance = true;
	public boolean autoplay = true;
	public short currentSubId = -1;
	public final ArrayList playlist = new ArrayList<>();
	public boolean isFirstDevice = true;
	public int errorCount = 0;
	public final String[] columnLabels = new String[20];
	public String baseUrl = "";
	public boolean dirty3 = false;
	public boolean closing = false;
	public final MediaPlayerTask3 completionListener = new MediaPlayerTask3(this, 0);
	public final MediaPlayerUiTask refreshTask = new MediaPlayerUiTask(this, 0);
	public final PlayerState state = new PlayerState();

	public static final class PlayerState implements Cloneable {
		public boolean valid;
		public byte[] buffer;
		public byte mode;
		public byte flags;
		public byte currentId;
		public int index = -1;
		public byte group = -1;

		public final boolean hasValidIndex() {
			// 96 slots, matching the zone array bound used in onVisibilityChanged.
			return index >= 0 && index < 96;
		}

		public final boolean hasAudioOutput() {
			// True if bit 2 or bit 8 is set (0xa = 2 | 8).
			return (flags & 0xa) != 0;
		}

		@Override
		public final Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException _e) {
				return null;
			}
		}

		public final boolean isActive() {
			return (flags & 1) != 0;
		}

		public final boolean isLocked() {
			return (flags & 4) != 0;
		}
	}

	public static final class MediaItem implements Cloneable {
		public int index;
		public int flags;
		public int kind;
		public byte kind2;
		public boolean selected;
		public String objectId;
		public String title;
		public String albumArtUri;
		public String album;
		public String artist;
		public String subtitle;
		public Object payload;
		public TextStyle style;
		public Map<Bitmap, Drawable> drawables;

		public MediaItem(Map<Bitmap, Drawable> drawables) {
			this.drawables = drawables;
		}

		public final void applyStyle(TextStyle _styleInfo, AXTextView _targetText, AXTextView _firstItem) {
			// Reapplies when either the item's cached style or the view's tag differs from the
			// requested style.
			if (style != _styleInfo || _targetText.getTag() != _styleInfo) {
				style = _styleInfo;
				// Copies only the text size from the first item rather than the full style.
				if (_firstItem != null)
					_targetText.setTextSizeDimension(TypedValue.COMPLEX_UNIT_PX, _firstItem.getTextSize());
				else
					TextViewHelper.applyTextStyle(_targetText, _styleInfo);

				_targetText.setTypeface(style.typeface);
				int _fontStyle = style.lineCount;
			}
		}

		@Override
		public final Object clone() {
			try {
				// Clearing style makes the copy's next applyStyle call reapply the styling. The
				// drawables map stays shared.
				MediaItem _ai = (MediaItem) super.clone();
				_ai.style = null;
				return _ai;
			} catch (CloneNotSupportedException _e) {
				return null;
			}
		}
	}

	public static final class PlayerSetup extends PageHostView.StackedPageView {
		@Override
		public final void setInstance(AppletBase applet) {
			super.setInstance(applet);
			MediaInfo.PlayerOverlayView _overlaySurface = trackLayout;
			if (_overlaySurface != null)
				_overlaySurface.setDatastore(((JalrarenMediaPlayer) applet).datastore);
		}

		public PlayerSetup(Context context, WidgetElement _w, AppletBase _applet) {
			super(context, _w, _applet);
		}
	}

	public static final class ControlBar extends PageHostView.DualTrackPageView {
		@Override
		public final void switchTrack(boolean _changeTrack) {
			if (_changeTrack) {
				indicator.setVisibility(View.VISIBLE);
				// 0 and 8 are the View.VISIBLE and View.GONE values, mirroring the indicator.
				constraints.setChildVisibility(4096, 0);
			} else {
				indicator.setVisibility(View.GONE);
				constraints.setChildVisibility(4096, 8);
			}
			super.switchTrack(_changeTrack);
		}

		@Override
		public final void setInstance(AppletBase applet) {
			super.setInstance(applet);
			MediaInfo.PlayerOverlayView _overlaySurface = trackLayout;
			if (_overlaySurface != null)
				_overlaySurface.setDatastore(((JalrarenMediaPlayer) applet).datastore);
		}

		public ControlBar(Context context, WidgetElement _w, AppletBase _applet) {
			super(context, _w, _applet);
		}
	}

	public static final class MediaSessionHolder {
		public static MediaBrowserCompat browser;
		public static MediaControllerCompat.f_2 controller;
		/**
		 * A weak reference, so the holder never keeps a player alive. Only the current owner can
		 * fetch or release the browser.
		 */
		public static WeakReference<JalrarenMediaPlayer> owner = new WeakReference<>(null);

		public static synchronized void clearController() {
			controller = null;
		}

		public static synchronized MediaBrowserCompat getBrowser(JalrarenMediaPlayer _player) {
			if (_player == owner.get())
				return browser;
			return null;
		}

		public static synchronized void setController(MediaControllerCompat _controller) {
			controller = _controller.a.a();
		}

		public static synchronized void release(JalrarenMediaPlayer player) {
			if (player == owner.get()) {
				if (browser != null) {
					if (browser.a.b())
						browser.a.d();
					browser = null;
				}
				owner = new WeakReference<>(null);
			}
		}
	}

	public interface PlaybackTask extends Runnable {
	}

	@Override
	public final boolean addApplet(WidgetElement _stackLayout) {
		// The manager's dirty flag is consumed here, so only the first call after it is set sees
		// true. That call also skips the item-count check in layer 3.
		boolean navImages = appletManager.dirty;
		if (navImages) {
			appletManager.dirty = false;
		}
		if (_stackLayout.layer == -1) {
			TextStyle nav;
			if (_stackLayout.name == null) {
				_stackLayout.layer = 0;
				nav = null;
			} else {
				// The name holds the layer, optionally followed by '|'-separated style fields
				String[] navAll = JalrarenHelper.splitChar(_stackLayout.name, '|', 32);
				_stackLayout.layer = Integer.parseInt(navAll[0]);
				// Once any style field is present, fields 1 to 9 are read unconditionally. A name
				// with fewer than ten fields throws.
				if (navAll.length > 1) {
					final int flags;
					TextStyle textStyle = (TextStyle) TextStyle.fromElement(_stackLayout).copyStyle();
					_stackLayout.zoneHolder = textStyle;
					// OR-ing 255 << 24 forces full alpha on a six-digit hex colour. For example,
					// "FF0000" becomes 0xFFFF0000.
					textStyle.paddingLeft = Integer.parseInt(navAll[1], 16) | (255 << 24);
					textStyle.textColor = Integer.parseInt(navAll[2], 16) | (255 << 24);
					textStyle.bold = navAll[3].equalsIgnoreCase("YES");
					textStyle.accentColor = Integer.parseInt(navAll[4], 16) | (255 << 24);
					textStyle.minWidth = Integer.parseInt(navAll[5], 16) | (255 << 24);
					textStyle.minHeight = Integer.parseInt(navAll[6], 16) | (255 << 24);
					// The outer split already consumed raw '|' characters, so style letters inside
					// field 7 are separated by "&pipe;". It is turned back into '|' before the
					// second split.
					navAll[7] = navAll[7].replace("&pipe;", "|");
					String[] styles = JalrarenHelper.splitChar(navAll[7], '|', 8);
					int _fontStyle = 0;
					for (String style : styles) {
						switch (style) {
							case "B":
								_fontStyle |= Typeface.BOLD;
								break;
							case "I":
								_fontStyle |= Typeface.ITALIC;
								break;
							case "U":
								// Bits 4 and 8 sit above Typeface.BOLD (1) and ITALIC (2), so all
								// four letters combine without collision.
								_fontStyle |= 4;
								break;
							case "S":
								_fontStyle |= 8;
								break;
						}
					}

					textStyle.lineCount = _fontStyle;
					textStyle.letterSpacing = Integer.parseInt(navAll[8]);
					String fileName = navAll[9];
					int fontStyle = textStyle.lineCount;
					AppState appState = JalrarenHelper.appState;
					Typeface typeface;
					if (!JalrarenHelper.systemFonts) {
						int bold = fontStyle & 1;
						// When bit 1 or 2 is set, the file name from field 9 is replaced by a
						// style-suffix name. Both bits set give "+B+I".
						if (bold != 0 && (fontStyle & 2) != 0) {
							fileName = "+B+I";
						} else if ((fontStyle & 2) != 0) {
							fileName = "+B";
						} else if (bold != 0) {
							fileName = "+I";
						}

						// Reuse an already loaded font, else load it from the font directory
						FontStyle font = null;
						boolean found = false;
						// Fonts are cached in appState.fontStyles by name, so each file is loaded at
						// most once. A missing file leaves the typeface null.
						for (int i = 0; i < appState.fontStyles.size(); i++) {
							font = appState.fontStyles.get(i);
							if (font.name.equals(fileName)) {
								found = true;
								break;
							}
						}
						if (!found) {
							File file = new File(JalrarenHelper.getFontsDir() + fileName + ".ttf");
							if (file.exists()) {
								font = new FontStyle(Typeface.createFromFile(file), fileName);
								appState.fontStyles.add(font);
							} else {
								font = null;
							}
						}
						if (font != null) {
							typeface = font.typeface;
						} else {
							typeface = null;
						}
					} else {
						typeface = null;
					}
					textStyle.typeface = typeface;

					textStyle.gravity = appletManager.paddingTop;
					// The extended fields 10 to 18 exist only when there are at least 19 fields.
					// Otherwise fontFamily falls back to SCALED.
					if (navAll.length > 18) {
						textStyle.isBold = navAll[10].equalsIgnoreCase("YES");
						textStyle.isItalic = navAll[11].equalsIgnoreCase("YES");
						textStyle.isSelectable = navAll[12].equalsIgnoreCase("YES");
						flags = Integer.parseInt(navAll[13]);
						// Values other than 0, 1 and 2 keep the fontFamily copied from the
						// element's style.
						switch (flags) {
							case 0:
								textStyle.fontFamily = FontStyle.SCALED;
								break;
							case 1:
								textStyle.fontFamily = FontStyle.FONT;
								break;
							case 2:
								textStyle.fontFamily = null;
								break;
						}
						textStyle.maxLines = Integer.parseInt(navAll[14]);
						textStyle.lineHeight = Integer.parseInt(navAll[15]);
						textStyle.width = Integer.parseInt(navAll[16]);

						float unitValue = Float.parseFloat(navAll[17]);
						int unitType = Integer.parseInt(navAll[18]);
						YogaUnit unit = YogaUnit.fromInt(unitType);
						// A size is taken only for a concrete unit with a non-zero value; AUTO,
						// UNDEFINED or 0 keep the copied value.
						if (unit != YogaUnit.AUTO && unit != YogaUnit.UNDEFINED && unitValue != 0.0) {
							textStyle.unitValue = YogaValue.obtainFrom(unitValue, unit);
						}
					} else {
						textStyle.fontFamily = FontStyle.SCALED;
					}
					nav = textStyle;
				} else {
					nav = null;
				}
			}

			// With no style fields, the manager's shared TextStyle object is assigned and
			// overwritten. Every such element therefore shares one instance.
			if (nav == null) {
				if (appletManager.content instanceof TextStyle) {
					TextStyle cfg = (TextStyle) appletManager.content;
					_stackLayout.zoneHolder = cfg;
					cfg.paddingLeft = appletManager.paddingLeft;
					cfg.textColor = appletManager.lineSpacing;
					cfg.bold = appletManager.visible;
					cfg.lineCount = appletManager.fontSize;
					cfg.letterSpacing = appletManager.scale;
					cfg.typeface = appletManager.typeface;
					cfg.gravity = appletManager.paddingTop;
					cfg.fontFamily = appletManager.background;
					cfg.unitValue = appletManager.width;
					cfg.maxLines = appletManager.marginLeft;
					cfg.lineHeight = appletManager.marginTop;
					cfg.width = appletManager.marginRight;
				}
			}
		}

		if ((_stackLayout.zoneHolder instanceof TextStyle)) {
			((TextStyle) _stackLayout.zoneHolder).zoneState = state;
		}

		boolean result = true;
		switch (_stackLayout.layer) {
			case 0:
			case 6: {
				if (avTransport != null) {
					if (!avTransport.isSubscribed()) {
						avTransportSubscribed = false;
						// This sets the sign bit, so stateFlags turns negative.
						stateFlags = stateFlags | 0x80000000;
						updateFlags |= 1;
					}
				}

				if (nextUrl != null) {
					thread.postToWorker(new PlayerCommandTask(this, 2));
				}
			}
			break;
			case 1:
			case 5:
			case 7: {
				if (avTransport != null) {
					if (!avTransport.isSubscribed()) {
						avTransportSubscribed = false;
						stateFlags |= 0x80000000;
						updateFlags |= 1;
					}
				}

				if (nextUrl != null) {
					thread.postToWorker(new PlayerStateTask(this, 3));
				}
			}
			break;
			case 3:
				if (listener == null) {
					listener = new PlaybackTask() {
						public final void execute(ContentDirectoryService service, int errorCode) {
							PlayerTask2 task = new PlayerTask2(this, errorCode, service);
							Integer token = callbackToken;
							Handler handler = thread.handler;
							if (handler != null) {
								handler.removeCallbacksAndMessages(token);
								// Any callback already queued under the same token is dropped
								// before reposting 100 ms ahead. Bursts of calls within that
								// window therefore collapse into one PlayerTask2 run. Nothing is
								// posted while the handler is null.
								thread.handler.postAtTime(task, token, SystemClock.uptimeMillis() + 100);
							}
						}

						@Override
						public final void run() {
							execute(null, 0);
						}
					};
				}

				if (!navImages) {
					int iCount = _stackLayout.view != null ? ((PageHostView.SlidingPageView) _stackLayout.view).trackContainer.getChildCount() : 0;
					if (itemCount != iCount) {
						scheduleSubtitleUpdate(currentIndex2, currentSubId);
					}
				}
			// Layer 3 falls through here, which has no further effect.
			default:
				break;
		}

		stateFlags |= 4;
		// The dirty flag read at entry forces a true result even when the superclass refuses the
		// element. False comes back only when super returns false and the flag was clear.
		return !super.addApplet(_stackLayout) && !navImages ? false : result;
	}

	public final boolean seekToItem(String value) {
		// Locks the playlist so index moves and list reads stay consistent. The value must be
		// non-null; an empty playlist or no matching title returns false.
		synchronized (playlist) {
			int playlistSize = playlist.size();
			boolean found = false;
			if (currentIndex2 < playlistSize) {
				if (currentIndex2 > 0 && value.equals(((MediaItem) playlist.get(currentIndex2 - 1)).title)) {
					// When the match is item 0 the index becomes 0 but found stays false. The
					// wrap-around search below then confirms item 0.
					if (--currentIndex2 > 0) {
						found = true;
					}
				}

				if (!found && currentIndex2 < playlistSize - 1 && value.equals(((MediaItem) playlist.get(currentIndex2 + 1)).title)) {
					// Always true given the guard above; neighbour moves change the index without
					// scheduling a refresh.
					if (++currentIndex2 < playlistSize) {
						found = true;
					}
				}
			}

			if (!found && playlistSize > 0) {
				// Search forwards from the current position
				for (int i = currentIndex2 + 1; i < playlistSize; i++) {
					if (value.equals(((MediaItem) playlist.get(i)).title)) {
						currentIndex2 = i;
						scheduleRefresh();
						return true;
					}
				}

				// Then search from the start up to the current position
				for (int ix = 0; ix <= currentIndex2; ix++) {
					if (value.equals(((MediaItem) playlist.get(ix)).title)) {

						// Only need to change if the item we're on doesn't match
						if (currentIndex2 != ix) {
							currentIndex2 = ix;
							scheduleRefresh();
						}

						return true;
					}
				}
			}

			return found;
		}
	}

	@Override
	public final boolean setPage(Page2 page) {
		// Reference comparison; returns true only when the page object actually changes.
		if (thread.settings != page) {
			thread.settings = page;
			return true;
		}

		return false;
	}

	/**
	 * Returns count plus the number of items seen. Starting at count 10 with two items gives
	 * indices 10 and 11 and a result of 12. Parse errors end the loop silently, returning the
	 * count so far.
	 */
	public final int parseDidlXml(XmlPullParser xpp, List<String> containers, ContentDirectoryService connection, int level, int count, PlaybackTask listener) {
		int currentPosition = count;
		try {
			MediaItem currentItem = null;
			String value = null;

			int eventType = xpp.next();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String name = xpp.getName();
						switch (name) {
							case "container":
								// Attribute 0 is taken as the id whatever its name.
								containers.add(xpp.getAttributeValue(0));
								break;
							case "item":
								currentItem = new MediaItem(drawableCache);
								currentItem.objectId = xpp.getAttributeValue(0);
								currentPosition++;
								currentItem.index = currentPosition - 1;
								currentItem.kind2 = 1;
								break;
						}

						break;
					case XmlPullParser.TEXT:
						value = xpp.getText();
						break;
					case XmlPullParser.END_TAG:
						switch (xpp.getName()) {
							case "item":
								enqueueRequest(currentItem, connection, level, listener);
								break;
							case "title":
								if (currentItem != null) {
									currentItem.album = value;
								}
								break;
							case "albumArtURI":
								if (currentItem != null) {
									currentItem.albumArtUri = value;
								}
								break;
							case "res":
								// Only the first res with text sets the title, with '&'
								// re-escaped.
								if (currentItem != null && currentItem.title == null && value != null) {
									currentItem.title = value.replace("&", "&amp;");
								}
								break;
						}

						// Cleared after every end tag so text belongs only to the element just
						// closed.
						value = null;
						break;
				}

				eventType = xpp.next();
			}
		} catch (XmlPullParserException | IOException ignored) {
		}

		return currentPosition;
	}

	@Override
	public final void onVisibilityChanged(int currentTouchTarget) {
		// -1 with a valid state closes the player instead of switching zones.
		if (currentTouchTarget == -1) {
			if (state.valid) {
				close2();
				return;
			}
		}

		if (state.valid && state.index != currentTouchTarget) {
			queueNext();
			if ((state.flags & 8) != 0) {
				// Zones are indexed 0 to 95, matching PlayerState.hasValidIndex.
				Source zo = (currentTouchTarget < 0 || currentTouchTarget >= 96) ? null : ZoneManager.getInstance().zones[currentTouchTarget].getSource();
				if (zo == null) {
					if ((state.flags & 0x10) != 0) {
						state.flags |= 1;
						state.mode = -1;
					} else {
						hideItemViews();
						return;
					}
				} else if (state.currentId != (byte) zo.index) {
					state.currentId = (byte) zo.index;

					if (canRegister(zo, currentTouchTarget)) {
						state.flags |= 1;
						state.mode = -1;
					} else {
						state.flags &= ~1;
						if (Source.isInputIndex(state.currentId)) {
							state.mode = ByteSearch.modeOf(state.currentId);
						} else {
							state.mode = (byte) (state.currentId - 18);
						}
					}

					onIdle();
				}
			}

			if (!state.isActive()) {
				if (!isValidSource(currentTouchTarget, true)) {
					hideItemViews();
					return;
				}
			} else {
				if (state.hasAudioOutput() && state.currentId == -1) {
					Source zo = ZoneManager.getInstance().zones[currentTouchTarget].getSource();
					if (zo != null) {
						state.currentId = (byte) zo.index;
					}
				}

				if (!isValidSource(currentTouchTarget, false)) {
					if (state.hasAudioOutput()) {
						if (state.index <= -1) {
							selectDeviceAt(currentTouchTarget);
						}

						state.index = currentTouchTarget;
						Source zo = ZoneManager.getInstance().zones[currentTouchTarget].getSource();
						if (zo != null) {
							state.currentId = (byte) zo.index;
						}

						stateFlags |= 1;
					}

					hideItemViews();
					return;
				}
			}

			// Check for a player
			CommandHolder player = ZoneManager.getInstance().zones[currentTouchTarget].player;
			if (player == null) {
				hideItemViews();
				return;
			} else if (state.hasValidIndex()) {
				if (ZoneManager.getInstance().zones[state.index].player != player) {
					if (ZoneManager.getInstance().zones[currentTouchTarget].getDistributedSource() == null) {
						hideItemViews();
						return;
					}
				}
			}

			if (state.index <= -1) {
				if (!state.hasAudioOutput()) {
					if (state.mode != -1 && state.mode < 8) {
						int flags = 0;
						final Source primarySrc = ZoneManager.getInstance().zones[currentTouchTarget].getSource();
						if (primarySrc instanceof DistributedSource) {
							final DistributedSource primaryDist = (DistributedSource) primarySrc;
							final CommandHolder destination = primaryDist.zoneLink;
							if (destination != null && (destination.kind == 20 || destination.isRemote()))
								flags = 1;
						} else if (primarySrc != null && primarySrc.isMediaSource() && ZoneManager.getInstance().zones[currentTouchTarget].player != null && ZoneManager.getInstance().zones[currentTouchTarget].player.isRemote()) {
							flags = 1;
						}

						if (state.isActive()) {
							if (flags == 0)
								state.flags = 0;
						} else {
							if (flags != 0)
								state.flags = 1;
						}
					}
				}

				selectDeviceAt(currentTouchTarget);
				// Bits 1 and 8 both clear.
				if ((state.flags & 9) == 0) {
					final DistributedSource primarySrc = ZoneManager.getInstance().zones[currentTouchTarget].getDistributedSource();
					if (primarySrc != null && primarySrc.zoneLink != player) {
						if (primarySrc.index2 - 18 == state.mode) {
							state.group = state.mode;
							state.currentId = (byte) primarySrc.index;
							state.mode = ByteSearch.modeOf(state.currentId);
						}
					}
				}
			}

			showAllViews();
			state.index = currentTouchTarget;

			if (appletManager.id > 589815 && state.isActive()) {
				stateFlags = stateFlags | 1;
			}

			selectMatchingItem(true, false);
		}

		if (!state.isActive() && state.hasValidIndex() && (ZoneManager.getInstance().zones[state.index].player != null)) {
			final CommandHolder player = ZoneManager.getInstance().zones[state.index].player;
			// Major and minor are compared separately, so 3.9 fails because 9 > 5.
			autoplay = player.kind == 0 || (player.kind == 1 && player.versionMajor <= 4 && player.versionMinor <= 5);
		} else {
			autoplay = false;
		}
	}

	public final void setItemText(AXTextView _prev, int index, String text) {
		if (index < maxPosition) {
			int itemSize = text.length() - 1;
			// With filterActive, a trailing backslash is stripped: "abc\" shows "abc". Other texts
			// are shown unchanged. The view tag must be a MediaItem.
			if (itemSize > 0 && (!filterActive || text.charAt(itemSize) == '\\')) {
				if (filterActive)
					_prev.setText(text.substring(0, itemSize));
				else
					_prev.setText(text);
			} else {
				_prev.setText(text);
			}

			((MediaItem) _prev.getTag()).kind2 = 2;
			return;
		}

		_prev.setText(text);

		((MediaItem) _prev.getTag()).kind2 = 1;
	}
}

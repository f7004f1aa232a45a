package com.jalraren.mobile.Applets.Impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Misc.MediaPlayerService;
import com.jalraren.mobile.UIElements.AXTextView;
import app.action.LogFormatter;
import app.applet.AppletBase;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.applet.PageHostView.SlidingPageView;
import app.applet.PageHostView.StackedPageView;
import app.device.TextViewHelper;
import app.layout2.ScaledBitmapDrawable;
import app.http.ContentDirectoryService;
import app.http.CachedResponse;
import app.http.DeviceListener;
import app.http.HttpResourceLoader;
import app.layout.ActionButton;
import app.layout.Page;
import app.layout.WidgetElement;
import app.device2.Registry;
import app.device2.WifiWakeLock;
import app.tasks.DispatchTask3;
import app.tasks.MediaPlayerArtLoader;
import app.tasks.MediaPlayerContextMenuListener;
import app.tasks.MediaPlayerUiTask;
import app.tasks.PlayerStateTask;
import app.tasks.PlaylistMenuClickListener;
import app.tasks.ViewTask;
import app.tasks.XmlResultCallback;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import app.logging.CommandHolder;
import app.logging.IconCache;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import radio.client.PandoraClient;
import radio.client.Song;
import radio.client.Station;
import net.jalvovia.header.NameValuePair;

public final class JalrarenMediaPlayer extends AppletBase implements NetworkEvent.NetworkListener, Page.PageListener, DeviceListener {

	public interface PlaybackTask extends Runnable {

	}

	public static final class ItemData implements Cloneable {
		public int index;
		public int flags;
		public String objectId;
		public int kind;
		public Object payload;
		public Map<Bitmap, Drawable> drawables;
		public TextStyle style;
		public String title;
		public String artist;
		public String album;
		public String subtitle;
		public String albumArtUri;
		public boolean selected;
		public byte kind2;

		public ItemData(Map<Bitmap, Drawable> drawables) {
			this.drawables = drawables;
		}

		public final void applyStyle(TextStyle style, AXTextView item, AXTextView caption) {
			// Re-styling is skipped only when both the stored style and the view's tag already
			// match.
			if ((this.style != style) || (item.getTag() != style)) {
				this.style = style;

				// A caption, when given, supplies the text size in place of the style's.
				if (caption != null)
					item.setTextSizeDimension(0, caption.getTextSize());
				else
					TextViewHelper.applyTextStyle(item, style);

				item.setTypeface(this.style.typeface);

				int lineCount = this.style.lineCount;
			}
		}

		@Override
		public final Object clone() {
			try {
				ItemData data = (ItemData)super.clone();

				// The copy is shallow, so drawables and payload are shared. Clearing style makes
				// the next applyStyle on the clone apply it again.
				data.style = null;

				return data;
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}

	// Singleton for the MediaBrowser
	public static final class MediaSessionHolder {

		public static MediaControllerCompat.f_2 controller = null;
		public static MediaBrowserCompat browser = null;
		public static WeakReference<JalrarenMediaPlayer> owner = new WeakReference(null);

		public static synchronized MediaBrowserCompat getBrowser(JalrarenMediaPlayer player) {
			// Callers other than the owner always get null.
			return (player == owner.get()) ? browser : null;
		}

		public static synchronized void setController(MediaControllerCompat media) {
			controller = media.a.a();
		}

		public static synchronized void clearController() {
			controller = null;
		}

		/**
		 * Only the registered owner may tear the browser down. Disconnect is called only while
		 * connected, and the owner slot is then emptied so a later onInit can claim it.
		 */
		public static synchronized void release(JalrarenMediaPlayer player) {
			if (player == owner.get()) {
				if (browser != null) {
					if (browser.a.b())
						browser.a.d();

					browser = null;
				}

				owner = new WeakReference(null);
			}
		}
	}

	/**
	 * This is a sentinel compared by identity in bitmapCache. It is never drawn.
	 */
	public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
	public ZoneManager.Source currentItem;
	public boolean dataLoaded;
	public String currentPath;
	public boolean autoPlay;
	public String lastUri;
	public int lastIndex;
	public HttpResourceLoader resourceLoader;
	public boolean connected;
	public boolean active;
	public CachedResponse currentContainer;
	public CachedResponse currentDevice;
	public ContentDirectoryService avTransport;
	public int totalItems;
	public ContentDirectoryService controlPoint;
	public ContentDirectoryService browseService;
	public int selectedIndex;
	public boolean compactMode;
	public byte flagBits;
	public int loadCount;
	public int currentIndex2;
	public Station currentItemData;
	public PlayerListener listener;
	public String nextUrl;
	public boolean paused2;
	public int options;
	public MediaInfo datastore;
	public HashMap iconMap;
	public CommandHolder connection;
	public boolean avTransportSubscribed;
	public final HashMap bitmapCache = new HashMap();
	public boolean canNavigate = true;
	public short currentSubId = -1;
	public short lastSubId = -1;
	public final ArrayList playlist = new ArrayList();
	public final ArrayList pendingViews = new ArrayList();
	public String rootTag = "_axroot_";
	public int errorCount = 0;
	public final String[] columnLabels = new String[20];
	public String baseUrl = "";
	public String currentTitle = "";
	public PandoraClient session = new PandoraClient();
	public boolean closing = false;
	public boolean dragEnabled = false;
	public boolean buffering = false;
	public final PlayerState state = new PlayerState();

	public static final class PlayerSetup extends StackedPageView {

		public PlayerSetup(Context context, WidgetElement element, AppletBase applet) {
			super(context, element, applet);
		}

		@Override
		public final void setInstance(AppletBase applet) {
			super.setInstance(applet);

			if (datastoreClient != null)
				datastoreClient.setDatastore(((JalrarenMediaPlayer)applet).datastore);
		}
	}

	@Override
	public final void onInit() {
		if (needsReconnect()) {
			boolean unbound = true;
			synchronized (MediaSessionHolder.class) {
				// The owner is held weakly. A player that was collected reads as null, which
				// counts as free, while a live different owner blocks this one from binding.
				if ((MediaSessionHolder.owner.get() != null) && (MediaSessionHolder.owner.get() != this))
					unbound = false;
			}

			if (unbound) {
				// The browser is built outside the lock. It is thrown away unused if another
				// player connected in the meantime.
				MediaBrowserCompat browser = new MediaBrowserCompat(thread.activity, new ComponentName(thread.activity, MediaPlayerService.class), new ConnectionCallback(this));
				synchronized (MediaSessionHolder.class) {
					// A browser that is still connected is left in place. Only a missing or
					// disconnected one is replaced.
					if ((MediaSessionHolder.browser == null) || (!MediaSessionHolder.browser.a.b())) {
						MediaSessionHolder.owner = new WeakReference(this);
						MediaSessionHolder.browser = browser;

						Log.d("MediaBrowserCompat", "Connecting to a MediaBrowserService.");

						browser.a.e();
					}
				}
			}
		}
	}

	@Override
	public final boolean handleEvent(int id, ActionButton button) {
		// 10026 and 10027 are the rating buttons. Under option 0x200 they follow datastore.volume;
		// otherwise they follow the current playlist song.
		if ((id != 10026) && (id != 10027)) {
			switch (id) {
				case 10001:
				case 10005:
				case 10006: {
					ZoneManager.Source source = findZoneState();

					return ((source != null) && ((source.getShortValue(connection) & 4) != 0));
				}
				case 10002:
				case 10003: {
					return isTransportEnabled();
				}
				case 10004: {
					return isExternalPlayback();
				}
				case 10015: {
					// In compact mode the local flagBits replace the zone source's flags.
					if (compactMode)
						return ((flagBits & 0x20) != 0);

					ZoneManager.Source source = findZoneState();

					return ((source != null) && ((source.getShortValue(connection) & 0x20) != 0));
				}
				case 10016: {
					if (compactMode)
						return ((flagBits & 0x40) != 0);

					ZoneManager.Source source = findZoneState();

					return ((source != null) && ((source.getShortValue(connection) & 0x40) != 0));
				}
				case 10017: {
					return isQueueEnabled(false);
				}
			}
		}
		else if ((options & 0x200) != 0) {
			applyVisibility(button, true);

			if (id == 10026)
				return datastore.volume == 1;
			if (id == 10027)
				return datastore.volume == 2;
		}
		else {
			// rating buttons follow the current playlist song, if it belongs to this source
			if (!isExternalPlayback() && (currentIndex2 < playlist.size())) {
				ItemData data = (ItemData)playlist.get(currentIndex2);
				// The song counts only if its row belongs to the current source, matched by
				// baseUrl.
				if (baseUrl.equals(data.title) && (data.payload instanceof Song)) {
					applyVisibility(button, true);

					if (id == 10026)
						return (((Song)data.payload).rating == 1);
					if (id == 10027)
						return (((Song)data.payload).rating == 2);
					return false;
				}
			}

			applyVisibility(button, false);
		}

		return false;
	}

	public final void addPlayerItem(int index, String title, String objectId, int kind, Drawable icon, boolean online) {
		Set<WidgetElement> visiblePages = getVisibleApplets(69);

		try {
			if (online) {
				for (WidgetElement element : visiblePages) {
					PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) element.view;
					for (int k = 0; k < totalItems - getPlayingState(); k++) {
						AXTextView item = page.getTextViewAt(k);
						// An objectId already shown means no new row is created.
						if (item != null && objectId.equals(((ItemData) item.getTag()).objectId)) {
							LogFormatter.format(item.getText());
							return;
						}
					}
				}
			} else {
				for (AXTextView textview2 : (ArrayList<AXTextView>) pendingViews) {
					if (objectId.equals(((ItemData) textview2.getTag()).objectId)) {
						LogFormatter.format(textview2.getText());
						return;
					}
				}
			}
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
			return;
		}

		AXTextView item = new AXTextView(thread.activity);
		item.setHorizontalFadingEdgeEnabled(true);
		item.setMaxLines(1);
		item.setAllCaps(false);
		item.setIncludeFontPadding(false);
		item.setLineSpacing(0, 1.0F);
		// This value is Gravity.START | CENTER_VERTICAL.
		item.setGravity(8388627);

		if (icon != null) {
			item.setPadding(3, 0, 0, 0);
			item.setCompoundDrawablePadding(5);
			item.setCompoundDrawables(icon, null, (Drawable) iconMap.get(IconCache.getInstance().normalBitmap), null);
		}

		ItemData data = new ItemData(iconMap);
		data.index = index;
		data.kind2 = 2;
		data.objectId = objectId;
		data.title = "";
		data.kind = kind;

		item.setTag(data);

		item.setId(data.index);
		item.setClickable(true);
		item.setText(title);

		if (kind == 1) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(thread.activity);
			if (preferences.getString("axpandora", null) != null) {
				item.setHapticFeedbackEnabled(true);
				item.setOnCreateContextMenuListener(new MediaPlayerContextMenuListener(this, new PlaylistMenuClickListener(this, item, kind, preferences), 0));
			}
		}

		item.setOnTouchListener(new JalrarenMediaPlayerFocusListener(this));

		// Online rows are posted straight to the visible pages. Offline rows wait in pendingViews
		// until reset distributes them.
		if (online) {
			totalItems++;
			postNow(new ViewTask(this, item, visiblePages, 0));
		} else {
			// This lock is shared with reset so the count and the queue change together.
			synchronized (pendingViews) {
				pendingViews.add(item);
				totalItems++;
			}
		}
	}

	public final ZoneManager.Source findZoneState() {
		// While active and locked with no zone state, a private source 255 is created once and
		// reused.
		if (state.isActive() && state.isLocked() && ((state.currentId == -1) || (ZoneManager.getInstance().sources[state.currentId].getState(connection) == null))) {
			if (currentItem == null) {
				currentItem = new ZoneManager.Source(255);
				currentItem.bindState(connection, new ZoneManager.Source.SourceState());
			}

			return currentItem;
		}

		if (state.currentId >= 0)
			return ZoneManager.getInstance().sources[state.currentId];

		return null;
	}

	public final void queueBrowse(ContentDirectoryService file, String container, int position, int n, List<String> items, PlaybackTask nextTask) {
		// One call asks for at most the first 500 children, ordered by track number.
		NameValuePair[] args = new NameValuePair[]{
				new NameValuePair("ObjectID", container),
				new NameValuePair("BrowseFlag", "BrowseDirectChildren"),
				new NameValuePair("Filter", "*"),
				new NameValuePair("StartingIndex", "0"),
				new NameValuePair("RequestedCount", "500"),
				new NameValuePair("SortCriteria", "+upnp:originalTrackNumber")
		};

		try {
			file.invokeAction("Browse", args, null, null, new XmlResultCallback(this, file, position, n, nextTask, items));
		} catch (Exception e) {
			return;
		}
	}

	@Override
	public final void close2() {
		// Listeners are told first, before any state is torn down.
		ZoneManager.getInstance().onStateChanged(this, false);

		// The flag is set before the services are unsubscribed.
		closing = true;

		if (avTransport != null) {
			avTransport.unsubscribe();
			avTransportSubscribed = false;
			avTransport = null;
		}

		if (controlPoint != null) {
			controlPoint.unsubscribe();
			dataLoaded = false;
			controlPoint = null;
		}

		currentContainer = null;
		currentDevice = null;
		currentPath = null;
		playlist.clear();

		session = null;
		currentItemData = null;

		WifiWakeLock wakeLocks = JalrarenHelper.wifiAndPower;
		if (wakeLocks != null)
			wakeLocks.release(this);

		if (resourceLoader != null) {
			new Thread(new MediaPlayerUiTask(this, 1)).start();
		}

		if (active) {
			active = false;
			Registry.release();
		}

		synchronized (bitmapCache) {
			bitmapCache.clear();
		}

		// The session is released only if this player owns the browser.
		if (MediaSessionHolder.getBrowser(this) != null) {
			MediaSessionHolder.clearController();
			MediaSessionHolder.release(this);
		}

		// This removes only the messages posted with playlist as their token.
		thread.uiHandler.removeCallbacksAndMessages(playlist);

		// The base close runs last, after this class's teardown.
		super.close2();
	}

	public final void applySelectedStyle(AXTextView item) {
		ItemData data = (ItemData)item.getTag();

		// This requires data.style to be set. A clone has a null style until applyStyle runs on
		// it.
		item.setTextColor(data.style.minWidth);
		item.setBackgroundColor(data.style.minHeight);
		item.setSelected(true);

		// Only the end drawable is swapped, and only when one exists. The start icon is kept.
		if (item.getCompoundDrawables()[2] != null)
			item.setCompoundDrawables(item.getCompoundDrawables()[0], null, data.drawables.get(IconCache.getInstance().selectedBitmap), null);
	}

	public final boolean testFlag(byte flag) {
		if (compactMode)
			return ((flagBits & flag) != 0);

		ZoneManager.Source source = findZoneState();

		// zone sources are only checked against the high bits
		return ((source != null) && ((source.getShortValue(connection) & ~0x7f) != 0));
	}

	@Override
	public final void reset() {
		synchronized (mediaPlayers) {
			mediaPlayers.clear();
		}
		int state = this.state.index;
		// Both -100 and -1 refresh source 255.
		if (state == -100)
			postRefresh(255);
		else
			postRefresh(state == -1 ? 255 : state);

		boolean layout = false;
		boolean media = false;
		boolean playlist = false;
		for (WidgetElement player : getVisibleApplets(-1))
			switch (player.layer) {
				// Cases 0 and 6 fall through on purpose, so they set both media and layout.
				case 0:
					media = true;
				case 1: {
					layout = true;
					break;
				}
				case 2: {
					media = true;
					break;
				}
				case 3: {
					playlist = true;
					break;
				}
				case 6:
					media = true;
				case 5:
				case 7: {
					layout = true;
					break;
				}
			}

		// The worker state task runs only when no layout page is visible and no reconnect is
		// needed.
		if (!layout && !needsReconnect()) {
			thread.postToWorker(new PlayerStateTask(this, 2));
		}
		if (!playlist)
			listener = null;
		if (media && paused2) {
			Set<WidgetElement> views = getVisibleApplets(69);
			synchronized (pendingViews) {
				if (autoPlay) {
					for (AXTextView item : (ArrayList<AXTextView>)pendingViews) {
						ItemData data = (ItemData)item.getTag();
						// the first page takes the pending view itself, the others get clones
						AXTextView cloned = item;

						// The first page takes the queued view itself, and every further page gets
						// a clone with its own ItemData.
						for (WidgetElement element : views) {
							PageHostView.SlidingPageView page = (PageHostView.SlidingPageView)element.view;

							if (cloned == null) {
								cloned = cloneTextView(item);
								data = (ItemData)data.clone();
								cloned.setTag(data);
							}

							addItemView(cloned, page);

							cloned = null;
						}
					}

					// The queue is cleared even when no page is visible, so in that case the
					// queued rows are discarded.
					pendingViews.clear();

					autoPlay = false;
				}
			}
		}

		ZoneManager.getInstance().replayBuffered(this);
	}

	public final void applyUnselectedStyle(AXTextView item) {
		ItemData data = (ItemData)item.getTag();

		item.setTextColor(data.style.paddingLeft);
		item.setBackgroundColor(0);
		item.setSelected(false);

		if (item.getCompoundDrawables()[2] != null)
			item.setCompoundDrawables(item.getCompoundDrawables()[0], null, data.drawables.get(IconCache.getInstance().normalBitmap), null);
	}

	public final void loadArt(final AXTextView item, final ItemData data, final SlidingPageView page, final Map<Bitmap, Drawable> drawables) {
		Bitmap bitmap;

		synchronized (bitmapCache) {
			bitmap = (Bitmap)bitmapCache.get(data.albumArtUri);
			if (bitmap == null) {
				// The placeholder is stored before the lock is released, so a second request for
				// the same art sees it and does not post a second loader.
				bitmapCache.put(data.albumArtUri, placeholderBitmap);
			}
		}

		if (bitmap == null) {
			thread.postToWorker(new MediaPlayerArtLoader(this, data, page, drawables));
		}
		else if (bitmap != placeholderBitmap) {
			Drawable bitmapDrawable;
			synchronized (bitmapCache) {
				// Each drawables map keeps one scaled drawable per bitmap, so rows sharing a map
				// reuse it.
				bitmapDrawable = drawables.get(bitmap);
				if (bitmapDrawable == null) {
					bitmapDrawable = new ScaledBitmapDrawable(page.getResources(), bitmap);
					// The art is a square whose side is four pixels less than the track height, so
					// a height of 40 gives 36 by 36. textBounds is shared, so it is set while the
					// bitmapCache lock is held.
					textBounds.set(0, 0, page.trackParams.height - 4, page.trackParams.height - 4);
					bitmapDrawable.setBounds(textBounds);
					drawables.put(bitmap, bitmapDrawable);
				}
			}

			postNow(new DispatchTask3(this, data, item, bitmapDrawable, 0));
		}
	}
}

package com.jalraren.mobile.Applets.Impl;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.applet.AppletBase;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.http.ContentDirectoryService;
import app.http.DeviceListener;
import app.layout.Page;
import app.layout.WidgetElement;
import app.logging.ByteSearch;
import app.logging.CommandHolder;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import app.media.MediaLibrary;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public final class JalrarenMediaPlayer extends AppletBase implements NetworkEvent.NetworkListener, Page.PageListener, DeviceListener {
	public ZoneManager.Source currentItem;
	public int stateFlags;
	public int pendingFlags;
	public String currentTitle;
	public int selectedIndex;
	public boolean isShuffled;
	public boolean extendedMode;
	public boolean mediaLibraryInitialized;
	public boolean dragEnabled;
	public boolean canScroll;
	public boolean filterActive;
	public ContentDirectoryService browseService;
	public int maxPosition;
	public byte flagBits;
	public boolean dirty;
	public String containerId;
	public boolean playerHidden;
	public MediaInfo datastore;
	public HashMap mediaDrawables;
	public HashMap queueDrawables;
	public CommandHolder connection;
	public final HashMap bitmapCache = new HashMap<>();
	public boolean autoplay = true;
	public boolean autoAdvance = true;
	public int fadeCounter = -5000;
	public boolean canNavigate = true;
	public short scaleFactor = 256;
	public final ArrayList playlist = new ArrayList<>();
	public String currentNodeId = "_axroot_";
	public int historySize = 0;
	/**
	 * History of node ids with a fixed length; historySize counts the used slots starting at index
	 * 0.
	 */
	public final String[] history = new String[20];
	public boolean expectingReply = false;
	public boolean buffering = false;
	public final PlayerState state = new PlayerState();

	public static final class PlayerSetup extends PageHostView.StackedPageView {
		@Override
		public final void setInstance(AppletBase applet) {
			super.setInstance(applet);
			MediaInfo.InfoView view = trackLayout;
			// The track layout may not exist yet; when it does, it is bound to the new applet's
			// datastore. The cast requires the applet to be an JalrarenMediaPlayer.
			if (view != null) {
				view.setDatastore(((JalrarenMediaPlayer) applet).datastore);
			}
		}

		public PlayerSetup(Context context, WidgetElement element, AppletBase applet) {
			super(context, element, applet);
		}
	}

	public static final class VerticalPlayerPage extends PageHostView.PlayerListPageView {
		@Override
		public final void setPlayerVisible(boolean visible) {
			// 0 = visible, 8 = gone; 4096 is the player view's id in the constraint set
			if (visible) {
				body.setVisibility(0);
				constraints.r(4096, 0);
			} else {
				body.setVisibility(8);
				constraints.r(4096, 8);
			}
			super.setPlayerVisible(visible);
		}

		@Override
		public final void setInstance(AppletBase applet) {
			super.setInstance(applet);
			MediaInfo.InfoView view = playerView;
			if (view != null) {
				view.setDatastore(((JalrarenMediaPlayer) applet).datastore);
			}
		}

		public VerticalPlayerPage(Context context, WidgetElement element, AppletBase applet) {
			super(context, element, applet);
		}
	}

	/**
	 * Session state shared by all player instances, with every method synchronized on this class.
	 * The owner is held weakly so a discarded player can still be collected.
	 */
	public static final class MediaSessionHolder {
		public static MediaBrowserCompat browser;
		public static MediaControllerCompat.f_2 controller;
		public static WeakReference<JalrarenMediaPlayer> owner = new WeakReference<>(null);

		public static synchronized void clearController() {
			controller = null;
		}

		public static synchronized MediaBrowserCompat getBrowser(JalrarenMediaPlayer player) {
			// The shared browser is handed only to its owning player; every other caller gets
			// null.
			if (player == owner.get()) {
				return browser;
			}
			return null;
		}

		public static synchronized void setController(MediaControllerCompat compat) {
			controller = compat.a.a();
		}

		/**
		 * Only the player that owns the shared browser can tear it down; calls from any other
		 * instance change nothing. Afterwards the owner becomes an empty reference, so no instance
		 * matches until a new owner is set.
		 */
		public static synchronized void release(JalrarenMediaPlayer player) {
			if (player == owner.get()) {
				MediaBrowserCompat current = browser;
				if (current != null) {
					if (current.a.b()) {
						browser.a.d();
					}
					browser = null;
				}
				owner = new WeakReference<>(null);
			}
		}
	}

	public interface PlaybackTask extends Runnable {}

	// Builds the page that matches the element's layout type.
	@Override
	public final PageHostView createPage(WidgetElement element) {
		// Type 4 and any unknown type get a bare page with no setup.
		int type = element.type;
		int size = -1;
		PageHostView page;
		PageHostView.ListPageView listPage;
		switch (type) {
			case 0:
				{
					PageHostView.PlayerListPageView playerPage = new PageHostView.PlayerListPageView(host.context, element, this);
					listPage = playerPage;
					page = listPage;
					WidgetConfig config = WidgetConfig.from(element);
					// The media library is initialized once per applet, by whichever of page types
					// 0, 2 or 6 is built first.
					if (!mediaLibraryInitialized) {
						mediaLibraryInitialized = true;
						MediaLibrary.initialize(host.context);
					}
					listPage.setup(config, config.titledBorder, host.context.getString(com.jalraren.mobileapp.R.string.media));
					int height = computeListHeight(listPage.body, page, config);
					// The -1 width is MATCH_PARENT for each item. The 0 width in the
					// ConstraintLayout params is MATCH_CONSTRAINT, so the body's width comes from
					// its constraints.
					listPage.itemLayoutParams = new LinearLayout.LayoutParams(-1, height);
					listPage.body.setLayoutParams(new ConstraintLayout.LayoutParams(0, height));
					listPage.setHeaderVisible(true);
					listPage.scroller.setOnScrollChangedListener(this);
					playerPage.bindPlayer(this.datastore, config, false, config.infoCompact, config.seekDisabled, null);
					if (config.infoCompact) {
						// Visibility 4 hides the title but keeps its space, so the rest of the
						// layout does not move.
						playerPage.playerView.titleView.setVisibility(4);
					}
					// Besides being hidden, the seek bar is made non-interactive, unclickable and
					// thumbless, so it cannot be used even if it becomes visible again.
					if (config.seekDisabled) {
						playerPage.playerView.seekBar.setUserInteractionEnabled(false);
						playerPage.playerView.seekBar.setClickable(false);
						playerPage.playerView.seekBar.setThumb(null);
						playerPage.playerView.seekBar.setVisibility(4);
					}
					if (config.showArtwork) {
						playerPage.playerView.showArtwork(false, 0);
						loadArtwork(playerPage.playerView);
					}
					playerPage.playerView.applyLayout(0);
					listPage.scroller.container.addView(playerPage.playerView);
					// The assignment records the hidden flag, and the player is shown only when
					// one is available.
					playerPage.setPlayerVisible(!(playerHidden = !isPlayerAvailable()));
					if (!config.transparent) {
						page.setBackgroundColor(config.backgroundColor);
					}
					listPage.items = new ArrayList<>();
					if (mediaDrawables == null) {
						mediaDrawables = new HashMap<>();
					}
					populateList(listPage, mediaDrawables);
					break;
				}
			case 1:
				{
					PageHostView.StackedPageView stackedPage = new PageHostView.StackedPageView(host.context, element, this);
					page = stackedPage;
					WidgetConfig config = WidgetConfig.from(element);
					stackedPage.setup(config, config.titledBorder, host.context.getString(com.jalraren.mobileapp.R.string.now_playing));
					stackedPage.bindMedia(this.datastore, config, false, config.infoCompact, config.seekDisabled, null);
					stackedPage.body.setLayoutParams(new ConstraintLayout.LayoutParams(0, stackedPage.trackLayout.preferredSize));
					if (config.infoCompact) {
						stackedPage.trackLayout.titleView.setVisibility(4);
					}
					if (config.seekDisabled) {
						stackedPage.trackLayout.seekBar.setUserInteractionEnabled(false);
						stackedPage.trackLayout.seekBar.setClickable(false);
						stackedPage.trackLayout.seekBar.setThumb(null);
						stackedPage.trackLayout.seekBar.setVisibility(4);
					}
					if (config.showArtwork) {
						stackedPage.trackLayout.showArtwork(false, 0);
						loadArtwork(stackedPage.trackLayout);
					}
					stackedPage.trackLayout.applyLayout(0);
					if (!config.transparent) {
						page.setBackgroundColor(config.backgroundColor);
					}
					// Within this method, only types 1 and 7 set this bit.
					stateFlags |= 4;
					break;
				}
			case 2:
				{
					listPage = new PageHostView.ListPageView(host.context, element, this);
					page = listPage;
					WidgetConfig config = WidgetConfig.from(element);
					if (!mediaLibraryInitialized) {
						mediaLibraryInitialized = true;
						MediaLibrary.initialize(host.context);
					}
					listPage.setup(config, config.titledBorder, host.context.getString(com.jalraren.mobileapp.R.string.media));
					int height = computeListHeight(listPage.body, page, config);
					listPage.itemLayoutParams = new LinearLayout.LayoutParams(-1, height);
					listPage.body.setLayoutParams(new ConstraintLayout.LayoutParams(0, height));
					listPage.setHeaderVisible(true);
					listPage.scroller.setOnScrollChangedListener(this);
					if (!config.transparent) {
						page.setBackgroundColor(config.backgroundColor);
					}
					listPage.items = new ArrayList<>();
					if (mediaDrawables == null) {
						mediaDrawables = new HashMap<>();
					}
					populateList(listPage, mediaDrawables);
					break;
				}
			case 3:
				{
					listPage = new PageHostView.ListPageView(host.context, element, this);
					page = listPage;
					WidgetConfig config = WidgetConfig.from(element);
					listPage.setup(config, config.titledBorder, host.context.getString(com.jalraren.mobileapp.R.string.queue));
					int height = computeListHeight(listPage.body, page, config);
					listPage.itemLayoutParams = new LinearLayout.LayoutParams(-1, height);
					listPage.body.setLayoutParams(new ConstraintLayout.LayoutParams(0, height));
					listPage.setHeaderVisible(false);
					listPage.scroller.setOnScrollChangedListener(this);
					if (!config.transparent) {
						page.setBackgroundColor(config.backgroundColor);
					}
					// The queue keeps a drawable map of its own, separate from the one used by the
					// media lists.
					if (queueDrawables == null) {
						queueDrawables = new HashMap<>();
					}
					populateList(listPage, queueDrawables);
					break;
				}
			case 4:
				page = new PageHostView(host.context, element, this);
				break;
			case 5:
				{
					ArtworkPage artworkPage = new ArtworkPage(host.context, element, this);
					page = artworkPage;
					WidgetConfig config = WidgetConfig.from(element);
					artworkPage.setup(config, config.border, "");
					artworkPage.infoView.placeIn(artworkPage.body, 0, 0);
					if (config.showArtwork) {
						artworkPage.infoView.showArtwork(false, 3);
						artworkPage.infoView.artworkView.setHapticFeedbackEnabled(false);
						// artwork takes at most a quarter of the page width
						int min = Math.min(page.getMeasuredWidth() / 4, artworkPage.infoView.preferredSize);
						// On a page not yet measured the width is 0, so min is 0 and size stays
						// -1. For example, a width of 800 and a preferred size of 150 give 150.
						if (min > 0) {
							size = min;
						}
						MediaInfo.InfoView view = artworkPage.infoView;
						view.setViewSize(view.artworkView, size, size);
						MediaInfo.InfoView infoView = artworkPage.infoView;
						View artwork = infoView.artworkView;
						int height = infoView.preferredSize;
						infoView.layoutConstraints.h(artwork.getId(), height);
					}
					artworkPage.infoView.applyLayout(0);
					if (!config.transparent) {
						page.setBackgroundColor(config.backgroundColor);
					}
					break;
				}
			case 6:
				{
					VerticalPlayerPage verticalPage = new VerticalPlayerPage(host.context, element, this);
					page = verticalPage;
					WidgetConfig config = WidgetConfig.from(element);
					if (!mediaLibraryInitialized) {
						mediaLibraryInitialized = true;
						MediaLibrary.initialize(host.context);
					}
					verticalPage.setup(config, config.titledBorder, host.context.getString(com.jalraren.mobileapp.R.string.media));
					int height = computeListHeight(verticalPage.body, page, config);
					verticalPage.itemLayoutParams = new LinearLayout.LayoutParams(-1, height);
					verticalPage.body.setLayoutParams(new ConstraintLayout.LayoutParams(0, height));
					verticalPage.setHeaderVisible(true);
					verticalPage.scroller.setOnScrollChangedListener(this);
					MediaInfo datastore = this.datastore;
					JalrarenMediaPlayer instance = (JalrarenMediaPlayer) page.getInstance();
					// The player view is built only when the page has an instance attached.
					if (instance != null) {
						androidx.constraintlayout.widget.ConstraintSet constraintSet;
						MediaInfo.InfoView view;
						(verticalPage.playerView = view = new MediaInfo.InfoView(page.getContext(), datastore, page,
								(constraintSet = verticalPage.listConstraints) != page.constraints ? (ConstraintLayout) verticalPage.scroller.container : page, constraintSet, 0)).setId(4097);
						verticalPage.playerView.setOrientation(1);
						verticalPage.playerView.setGravity(1);
						if (config.showArtwork) {
							verticalPage.playerView.showArtwork(true, 6);
							verticalPage.playerView.artworkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							instance.loadArtwork(verticalPage.playerView);
						}
						verticalPage.playerView.addTitle(1, config, 3);
						// In this layout the seek bar stays visible, drawn as a plain bar with no
						// thumb, background or padding.
						if (config.seekDisabled) {
							verticalPage.playerView.addSeekBar(null, 3, false);
							verticalPage.playerView.seekBar.setUserInteractionEnabled(false);
							verticalPage.playerView.seekBar.setClickable(false);
							verticalPage.playerView.seekBar.setThumb(null);
							verticalPage.playerView.seekBar.setBackground(null);
							verticalPage.playerView.seekBar.setPadding(0, 0, 0, 0);
						}
						if (config.infoCompact) {
							verticalPage.playerView.addDetails(0, config, 3);
						}
						verticalPage.playerView.applyLayout(3);
					}
					verticalPage.scroller.container.addView(verticalPage.playerView);
					verticalPage.setPlayerVisible(!(playerHidden = !isPlayerAvailable()));
					if (!config.transparent) {
						page.setBackgroundColor(config.backgroundColor);
					}
					verticalPage.items = new ArrayList<>();
					if (mediaDrawables == null) {
						mediaDrawables = new HashMap<>();
					}
					populateList(verticalPage, mediaDrawables);
					break;
				}
			case 7:
				{
					PlayerSetup setupPage = new PlayerSetup(host.context, element, this);
					page = setupPage;
					WidgetConfig config = WidgetConfig.from(element);
					setupPage.setup(config, config.titledBorder, host.context.getString(com.jalraren.mobileapp.R.string.media));
					setupPage.bindMedia(this.datastore, config, false, config.infoCompact, config.seekDisabled, null);
					setupPage.body.setLayoutParams(new ConstraintLayout.LayoutParams(0, setupPage.trackLayout.preferredSize));
					stateFlags |= 4;
					break;
				}
			default:
				page = new PageHostView(host.context, element, this);
				break;
		}
		return page;
	}

	public final void browse(String objectId, int start, PlaybackTask task) {
		ContentDirectoryService service = browseService;
		// When no browse service is set, browsing is skipped without notice. The current playlist
		// length is passed along with the start index.
		if (service != null) {
			requestBrowse(service, objectId, start, playlist.size(), null, task);
		}
	}

	public final boolean syncPlayMode(int mode) {
		boolean linked = state.isLinked();
		byte none = -1;
		if (linked) {
			byte code = ByteSearch.codeOf(currentStatus());
			if (mode == 1) {
				// Mode 1 sends the normalized source code when the state is an override, is not
				// valid, or has a source code set. Only a valid, non-override state whose source
				// is -1 sends -1.
				return sendZoneMode(mode, code, state.isOverride() || !state.isValid() || state.sourceCode != -1 ? ByteSearch.normalize(state.sourceCode) : none);
			}
			byte queued = state.queueCode;
			// Other modes send only when a queue code is pending. With none, nothing is sent and
			// the call still reports success.
			if (queued != -1) {
				return sendZoneMode(mode, code, ByteSearch.normalize(queued));
			}
			return true;
		}
		byte normalized = ByteSearch.normalize(state.sourceCode);
		// A standalone source is sent with -1 in place of the status code.
		if (ZoneManager.Source.isStandalone(normalized)) {
			return sendDeviceMode(mode, (byte) -1, normalized);
		}
		return sendDeviceMode(mode, ByteSearch.codeOf(currentStatus()), normalized);
	}

	// Remembers the current node; the oldest entry is dropped once the history is full.
	public final void pushHistory() {
		// With no container the history is emptied by resetting the count only. Old ids stay in
		// the array until they are overwritten.
		if (containerId == null) {
			this.historySize = 0;
		} else {
			int size = this.historySize;
			String[] entries = this.history;
			// When all 20 slots are used, every entry shifts down one so the oldest falls off and
			// the last slot is freed for the append. For example, size 20 drops to 19 here and
			// returns to 20 after the new id is stored.
			if (size == entries.length) {
				System.arraycopy(entries, 1, entries, 0, entries.length - 1);
				int last = --this.historySize;
				this.history[last] = null;
			}
			String node = currentNodeId;
			String[] target = this.history;
			int count = this.historySize;
			target[count] = node;
			this.historySize = count + 1;
		}
	}
}

package com.jalraren.mobile.Applets.Impl;

import app.tasks.TrackArtUpdater;
import app.tasks.JalrarenMediaPlayerResultHandler;
import app.tasks.MediaResultCallback;
import app.tasks.PlaybackMenuClickListener;
import app.tasks.JalrarenPlayerTask;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import com.jalraren.mobile.AccountCredentialsForm;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;
import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.logging.IconCache;
import app.logging.NetworkEvent;
import app.device.ChainableRunnable;
import app.device.TextViewHelper;
import app.layout.ActionButton;
import app.layout.Page;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;
import app.layout.LayoutItem;
import app.device2.WifiWakeLock;
import radio.client.ApiException;
import radio.client.PandoraClient;
import radio.client.PartnerConfig;
import radio.client.Song;
import radio.client.Station;
import net.jalvovia.header.ActionArgument;
import app.tasks.CredentialSaveTask;
import app.tasks.IndexedTask;
import app.tasks.MediaEventListener;
import app.tasks.MediaPlayerRefreshTask;
import app.tasks.MediaPlayerRefresher;
import app.tasks.MediaPlayerTask3;
import app.tasks.PlayerActionTask;
import app.tasks.PlaylistContextMenuListener;
import app.http.DeviceListener;
import app.http.ContentDirectoryService;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import com.facebook.yoga.YogaUnit;
import com.facebook.yoga.YogaValue;
import app.tasks.PlayerTask2;
import app.tasks.PlayerStateTask;
import app.tasks.MediaPlayerUiTask;
import app.tasks.PlayerCommandTask;
import app.device.FontStyle;
import app.action.AppState;
import app.layout.Page2;
import app.http.CachedResponse;
import java.io.File;
import java.io.IOException;
import app.logging.ByteSearch;
import app.logging.CommandHolder;
import app.logging.ZoneManager;
import app.logging.ZoneManager.DistributedSource;
import app.logging.ZoneManager.Source;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import app.logging.AppRuntime;
import app.logging.ListenerRegistry;
import app.tasks.ActionTask;
import app.tasks.BufferingMessageTask;
import app.tasks.BufferingStatusTask;
import app.tasks.IconApplyTask;
import app.tasks.MediaPlayerScroller;
import app.tasks.MediaPlayerTask2;
import app.tasks.PlayerItemUpdater;
import app.tasks.PlayerRefreshRunnable;
import app.tasks.PlayerViewTask;
import app.tasks.PlayerViewUpdater;
import app.tasks.ScrollTask;
import app.tasks.SetNotifyTask;
import app.tasks.StateEncoder;
import app.tasks.TrackUpdateTask;
import app.tasks.ViewBatchAction;
import app.tasks.ViewSetTask;
import java.util.Iterator;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import com.jalraren.mobile.Misc.MediaPlayerService;
import app.action.LogFormatter;
import app.applet.PageHostView.SlidingPageView;
import app.applet.PageHostView.StackedPageView;
import app.layout2.ScaledBitmapDrawable;
import app.http.HttpResourceLoader;
import app.device2.Registry;
import app.tasks.DispatchTask3;
import app.tasks.MediaPlayerArtLoader;
import app.tasks.MediaPlayerContextMenuListener;
import app.tasks.PlaylistMenuClickListener;
import app.tasks.ViewTask;
import app.tasks.XmlResultCallback;
import java.util.ConcurrentModificationException;
import net.jalvovia.header.NameValuePair;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.tasks.ControlSourceTask;
import app.tasks.ListRefreshTask2;
import app.tasks.BrowseCallback;
import app.tasks.PlayerSetRunnable;
import android.graphics.Rect;
import android.view.ViewGroup;
import app.tasks.MultiCallback;
import app.tasks.PlayerMenuListener;
import app.tasks.PlayerResultHandler;
import app.tasks.PlayerTask3;
import app.tasks.PlayerThenRunnable;
import app.tasks.RefreshTask;
import app.tasks.ViewUpdateRunnable;
import android.annotation.SuppressLint;
import android.provider.Settings;
import app.applet.HandlerHolder;
import app.device2.AddressUtil;
import app.device2.Device;
import app.tasks.PlaybackStartTask;
import app.tasks.PlayerTaskRunnable;
import app.tasks.ResultParserHandler;
import app.tasks.TrackActionTask;
import app.http.XmlElementHandler;
import java.net.InetAddress;
import java.net.URL;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;
import java.io.ByteArrayInputStream;
import org.xmlpull.v1.XmlPullParserFactory;
import app.tasks.PlayerRefreshTask;
import app.device.Charsets;
import app.device.AesCipher;
import app.device.Base91Codec;
import escape.Escapers;
import app.logging.LogHandler;
import app.logging.ZoneManager.Zone;
import app.layout.Styleable;
import java.util.Random;
import app.tasks.AvTransportUriCallback;
import app.tasks.EventCursorReader;
import app.tasks.DeviceTask;
import app.tasks.PlaylistInsertTask;
import app.tasks.JalrarenMediaPlayerRefresher;
import app.tasks.MediaPlayerUpdater;
import app.tasks.DeferredTask;
import app.tasks.MediaContextMenuListener;
import app.tasks.ViewScrollAction;
import app.tasks.ViewAttacher;
import app.tasks.MenuClickListener;
import app.tasks.SwitchRunnable2;
import java.io.InputStream;
import java.util.jar.Attributes;
import android.view.Gravity;
import androidx.constraintlayout.widget.ConstraintSet;

public final class JalrarenMediaPlayer extends AppletBase implements NetworkEvent.NetworkListener, Page.PageListener, DeviceListener {


	/**
	 * Identity sentinel stored in bitmapCache. Lookups compare against this exact instance, so it
	 * must stay a single shared object.
	 */
	public static final Bitmap placeholderBitmap =
			Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);


  public boolean dataLoaded;


  public int stateFlags;


  public boolean isStarted;


	public int				updateFlags;

	public int				generation;

	public boolean dragEnabled = false;


  public ContentDirectoryService avTransport;


	// UPnP ContentDirectory service
	public ContentDirectoryService	browseService;


  public int stationCount;

	public int				selectedIndex;


	public boolean			compactMode;


  public boolean itemChanged;


  public String containerId;


  public boolean elapsedFrozen;


  public int savedScrollIndex;


  public int currentScrollIndex;


	public int				itemCount;


  public String lastUri;


  public String savedCredentials;


  public boolean isShuffled;


  public HashMap<Bitmap, Drawable> iconMap;


  public boolean avTransportSubscribed;


  public final HashMap bitmapCache = new HashMap<>();


  public int primaryIndex = -5000;


  public boolean canNavigate = true;


  public short pageSize = 256;


  public boolean autoPlay2 = true;

    /**
     * 10000 is the threshold checked before posting a player refresh.
     */
    public int elapsedMs = 10000;


	public int				elapsed			= 0;


  public final ArrayList<MediaItem> playlist = new ArrayList<>();

	/**
	 * History of node ids with a fixed length; historySize counts the used slots starting at index
	 * 0.
	 */
	public final String[] history = new String[20];


  public String rootTag = "_axroot_";


  public String baseUrl = "";


  public String nextUri = "";

	public String			currentPath		= "";


  public PandoraClient session = new PandoraClient();


  public boolean needsUpdate = false;


  public boolean dirty3 = false;


  public final MediaPlayerTask3 completionListener = new MediaPlayerTask3(this, 0);


  public boolean connected = false;


  public final PlayerState state = new PlayerState();


  public final MediaEventListener callback = new MediaEventListener(this);

	public ZoneManager.Source currentItem;

	public String nextUrl;

	public int alternatePrimary;

	public boolean listening;

	public boolean			filterActive;

	public CachedResponse currentContainer;

	public int pendingLowFlags;

	public int maxPosition;

	public boolean advancing;

	public int currentIndex2;

	public byte flags;

	public PlaybackTask listener;

	public boolean active;

	public HashMap drawableCache;

	public CommandHolder connection;

	public boolean autoAdvance = true;

	public boolean autoplay = true;

	public short currentSubId = -1;

	public boolean isFirstDevice = true;

	public int errorCount = 0;

	public final String[] columnLabels = new String[20];

	public boolean closing = false;

	public final MediaPlayerUiTask refreshTask = new MediaPlayerUiTask(this, 0);

    // 1x1 placeholder for artwork that has no real bitmap yet
    public static final Bitmap PLACEHOLDER_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    public ZoneManager.Source activeSource;

    public long lastUpdateMillis;

    public int flagsAndPagerState;

    public int extraFlags;

    public int viewMode;

    public int selectedZone;

    public boolean restored;

    public boolean subList;

    public boolean partialList;

    public boolean partialQueue;

    public int partialEnd;

    public int resultCode;

    public boolean hidden;

    public int listStart;

    public int queuePartialEnd;

    public int queueCount;

    public boolean durationPending;

    public int seekInt;

    public boolean refreshPosted;

    public boolean playerExpanded;

    public int pendingCount;

    public int queueScroll;

    public int queueLoaded;

    public String lastArtworkUrl;

    public int queueSelected;

	public ContentDirectoryService controlPoint;

    public int requestedCount;

    public String deviceName;

    public int scrollTarget;

    public boolean fetching;

    public boolean hasPandora;

    public boolean fetchPending;

    public int queueRequested;

    public int queueScrollStart;

    public boolean queueFetching;

    public int options;

	public final MediaInfo datastore = new MediaInfo();

    public boolean firstStatus = true;

    public boolean notifyEnabled = true;

    /**
     * -5000 is the value restored whenever a list header or a selection arrives.
     */
    public int pendingScroll = -5000;

    /**
     * Starts above 255 so it cannot equal a one-byte wire sequence until a peer supplies one.
     */
    public short listSequence = 256;

    public short queueSequence = -1;

    public short selectionSequence = -1;

    public boolean scrollPending = false;

    public int uptimeMs = 0;

    public final ArrayList queueItems = new ArrayList<>();

    public short maxInputValue = 255;

    public byte pagerState = 0;

    public String searchText = "";

    public boolean optionPending = false;

    public boolean keepScroll = false;



	public boolean autoPlay;

	public int lastIndex;

	public CachedResponse currentDevice;

	public int totalItems;

	public byte flagBits;

	public int loadCount;

	public Station currentItemData;

	public boolean paused2;

	public short lastSubId = -1;

	public final ArrayList pendingViews = new ArrayList();

	public boolean buffering = false;

	public boolean			extendedMode;

	public boolean canScroll;

	public boolean dirty;

	public boolean playerHidden;

    /**
     * Starting at -5000 with steps of 20, the first wait lasts 250 passes.
     */
    public int fadeCounter = -5000;

	public short scaleFactor = 256;

	public String currentNodeId = "_axroot_";

	public int historySize = 0;

	public boolean expectingReply = false;

    /**
     * Bits 1 and 2 queued for flushCommands(1073741824).
     */
    public int pendingZoneFlags;

    public String pendingText;

    public boolean playing;

    public boolean inputSent;

    public int maxRows;

    public int entryCount;

    public boolean startWhenReady;

    public int currentIndex;

    public int retryCount;

    public int nextFetchIndex;

    public int anchorIndex;

    public int anchorEnd;

    public boolean fetchStarted;

    public boolean fetchComplete;

    public int nextEntryIndex;

    public int entryAnchor;

    public int entryAnchorEnd;

    public boolean entryFetchStarted;

    /**
     * Sent as a Short with %02X, so 255 prints as "FF", while values above 255 would print more
     * digits.
     */
    public short maxVolume = 255;

    public int pendingState;

    public int stateFlags2;

    public boolean refreshPending = false;

    public int limitItems;

    public int refreshCount;

    public int duration;

    public int firstVisible;

    public int requestId;

    public int bufferLevel;

    public int rangeLength;

    public String containerTitle = "";

    public int listFlags;

    public int activeFlags;

    public boolean busy;

    public boolean stopped;

    public boolean hasMoreItems;

    public boolean hasMoreAlbums;

    public int availableItems;

    public int availableAlbums;

    public boolean initialized;

    public int loadedAlbums;

    public boolean dualListMode;

    public int firstVisible2;

    public byte trackFlags;

    public Device currentEntry;



    public boolean pandoraPremium;

    public short selectedSource = -1;


	/**
	 * Holds Integer generations of outstanding browses. Access is synchronized on the list itself.
	 */
	public final ArrayList	pendingRequests = new ArrayList<>();

    public String currentLabel = "";

    public String currentUrl = "";

    public PandoraClient pandoraClient = new PandoraClient();

    public boolean isDirty = false;

    public boolean pandoraStarted = false;

    /**
     * A 1 x 1 ALPHA_8 bitmap, created once and shared by all instances.
     */
    public static final Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    public boolean browsing = false;

    public HttpResourceLoader currentTask;

    public boolean optionsEnabled;

    public int itemWidth;

    public int itemHeight;

    public boolean layoutDone;

    public final LoadTask browseCallback = new LoadTask(this);

    public int lastVisible;

    public String pendingTitle;

    public int requestCount;

    public boolean shuffle;

    public boolean repeat;

    public int volume;

    public int position;

    public final HashMap imageCache = new HashMap<>();

    public final ArrayList rowItems = new ArrayList<>();

    public int pageIndex = 0;

    public final String[] titles = new String[20];

    public String currentUri = "";


	public boolean			loading 	= false;

    public boolean selectionLocked = false;


    public int auxValue;

    public boolean isPaused;

    public boolean optionEnabled;

    public byte auxCode;

    public String auxText;

    public int auxCount;

    public HashMap auxMap;

    public short auxLevel = 255;

    public String altUrl = "";



    public boolean updatePending = false;

    public boolean resumePending = false;

    public int auxIndex;

    public ContentDirectoryService transportService;

    public int queueOffset;

    public String deviceHost;

    public int lastCommand;

    public boolean sessionStarted;

	public Bitmap			albumArt;

    public HashMap metadataCache;

    public boolean showArt = true;

    public final ArrayList pendingTasks = new ArrayList<>();

    public boolean seekPending = false;

    public boolean released = false;


	public String			deviceLocation;

	public String			nextContainerId;

	public int				pageOffset;



	public short			scale			= 256;


	public boolean			initialLoad		= true;


	public String			currentContainerId	= "_axroot_";

	public boolean			restoreSelection = false;



    public int itemOffset;

    public String statusText;

    public int columnCount;

    public int layoutWidth;

    public int layoutHeight;

    public byte pendingCommand;

    public int pollCount;

    public CommandHolder commandLink;

    public int lastRefreshTime = -5000;

    public boolean showArtwork = true;

    public short maxItems = 256;

    public int titleCount = 0;


  public JalrarenMediaPlayer(AppletSocketThread thread) {
    super(thread);
    thread.device = this;
    // The Pandora service is reached at the address the "axpandora_url" setting gives; the partner
    // login and keys stay unset. login picks one of the two partner accounts, so both take it.
    String pandoraUrl = PreferenceManager.getDefaultSharedPreferences(thread.context).getString("axpandora_url", null);
    for (PartnerConfig partner : new PartnerConfig[] {PartnerConfig.STANDARD, PartnerConfig.ENTERPRISE}) {
      partner.baseUrl = partner.secureBaseUrl = pandoraUrl;
    }
  }

  public static final class MediaItem implements Cloneable {
    public int index;
    public int flags;
    public int kind;
    public byte kind2;
    public boolean selected;
    public String objectId;
    public String albumArtUri;
    public String title;
    public String artist;
    public String album;
    public String subtitle;
    public Object payload;
    public TextStyle style;
    public Map<Bitmap, Drawable> drawables;

    public MediaItem(Map<Bitmap, Drawable> drawables) {
      this.drawables = drawables;
    }

    public final void applyStyle(TextStyle style, AXTextView view, AXTextView template) {
      // Restyling is skipped when the item already has this style and the view is tagged with it.
      if (this.style != style || view.getTag() != style) {
        this.style = style;
        // A template's text size takes precedence over the size in the style. The typeface always
        // comes from the style.
        if (template != null) {
          view.setTextSizeDimension(0, template.getTextSize());
        } else {
          TextViewHelper.applyTextStyle(view, style);
        }
        view.setTypeface(this.style.typeface);
        int fontStyle = this.style.fontStyle;
      }
    }

    @Override
    public final Object clone() {
      try {
        // Shallow copy: fields are shared with the original except style, which is cleared so that
        // the next init restyles the copy's view.
        MediaItem mediaItem = (MediaItem) super.clone();
        mediaItem.style = null;
        return mediaItem;
      } catch (CloneNotSupportedException e) {
        // Unreachable while MediaItem implements Cloneable.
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


  /**
   * Static state shared by all players. Every method is synchronized, and the browser is handed
   * out or released only for the player held in owner.
   */
  public static final class MediaSessionHolder {
    public static MediaBrowserCompat browser;

    public static MediaControllerCompat.TransportControls controller;

    public static WeakReference<JalrarenMediaPlayer> owner = new WeakReference<>(null);

    public static synchronized void clearController() {
      controller = null;
    }

    public static synchronized MediaBrowserCompat getBrowser(JalrarenMediaPlayer player) {
      if (player == owner.get()) {
        return browser;
      }
      return null;
    }

    public static synchronized void setController(MediaControllerCompat compat) {
      controller = compat.getTransportControls();
    }

    public static synchronized void release(JalrarenMediaPlayer player) {
      if (player == owner.get()) {
        MediaBrowserCompat current = browser;
        if (current != null) {
          if (current.isConnected()) {
            browser.disconnect();
          }
          browser = null;
        }
        // After release, getBrowser returns null for every player.
        owner = new WeakReference<>(null);
      }
    }
  }


  public static final class LoginTask implements ChainableRunnable {
    public final JalrarenMediaPlayer player;
    public final String username;
    public final String password;
    public final boolean premium;
    public final int resultCode;
    public boolean persist = false;

    public LoginTask(JalrarenMediaPlayer player, String username, String password, boolean premium, int resultCode) {
      this.player = player;
      this.username = username;
      this.password = password;
      this.premium = premium;
      this.resultCode = resultCode;
    }

    @Override
    public final void run() {
      AppletSocketThread appletThread = player.thread;
      appletThread.postToWorker(new CredentialSaveTask(this, username, password, premium, resultCode));
      player.canNavigate = true;
    }

    @Override
    public final ChainableRunnable withArgs(Object... args) {
      // args[0] must be a Boolean; any other type throws ClassCastException.
      this.persist = (Boolean) args[0];
      return this;
    }
  }

  public static final class PlaybackRequest implements ChainableRunnable {
    public final JalrarenMediaPlayer player;
    public final int resultCode;
    public String username = null;
    public String password = null;
    public boolean params = false;

    public PlaybackRequest(JalrarenMediaPlayer player, int resultCode) {
      this.player = player;
      this.resultCode = resultCode;
    }

    @Override
    public final void run() {
      AppletSocketThread appletThread = player.thread;
      appletThread.postToWorker(new IndexedTask(this, resultCode, 0));
      player.canNavigate = true;
    }

    @Override
    public final ChainableRunnable withArgs(Object... args) {
      this.username = (String) args[0];
      this.password = (String) args[1];
      this.params = (Boolean) args[2];
      return this;
    }
  }

  // Touch listener of the Pandora station rows.
  public static final class ItemPressListener implements AppletBase.AppletListener {
    public final JalrarenMediaPlayer outer;

    public ItemPressListener(JalrarenMediaPlayer outer) {
      this.outer = outer;
    }

    @Override
    public final void onTextBound(AXTextView itemView) {
      outer.elapsed = 0;
      // Only station items (type 1) open the context menu on a long press.
      if (((MediaItem) itemView.getTag()).kind2 == 1) {
        itemView.setPressed(true);
        itemView.performLongClick();
      }
    }

    @Override
    public final void onTextUnbound(AXTextView itemView) {
      int itemIndex = ((MediaItem) itemView.getTag()).index;
      JalrarenMediaPlayer player = outer;
      // The selected item keeps its highlight after release.
      if (itemIndex != player.selectedIndex) {
        player.applyUnselectedStyle(itemView);
      }
    }

    @Override
    public final int getHighlightColor() {
      return 0;
    }

    @Override
    public final boolean isEnabled() {
      return outer.dragEnabled;
    }

    @Override
    public final Runnable createUpdate(AXTextView itemView) {
      return new app.fragment.DispatchRunnable(this, itemView, 6);
    }

    @Override
    public final boolean onTouch(View touchedView, MotionEvent event) {
      android.support.v4.media.c_2.b(this, touchedView, event);
      return false;
    }
  }

  public interface PlaybackTask extends Runnable {}

  public static final class PlaybackCallback implements PlaybackTask {
    public final JalrarenMediaPlayer player;
    public final Integer callbackToken = new Integer(0);

    public PlaybackCallback(JalrarenMediaPlayer player) {
      this.player = player;
    }

						public final void onResponse(ContentDirectoryService service, int errorCode) {
							PlayerTask2 task = new PlayerTask2(this, errorCode, service);
							Integer token = callbackToken;
							Handler handler = player.thread.handler;
							if (handler != null) {
								handler.removeCallbacksAndMessages(token);
								// Any callback already queued under the same token is dropped
								// before reposting 100 ms ahead. Bursts of calls within that
								// window therefore collapse into one PlayerTask2 run. Nothing is
								// posted while the handler is null.
								player.thread.handler.postAtTime(task, token, SystemClock.uptimeMillis() + 100);
							}
						}

						@Override
						public final void run() {
							onResponse(null, 0);
						}
  }


    /**
     * Zone binding of one player. index -1 and group -1 mean unset, and index -100 marks a valid
     * state. In flags, 0x01 is active, 0x04 is locked, and 0x02 or 0x08 means audio output. 0x08
     * also makes the player register with a fresh random tag.
     */
    public static final class PlayerState implements Cloneable
    {
        public static final byte FLAG_ACTIVE = 0x01;

        public static final byte FLAG_ZONE_SET = 0x40;

        public static final byte FLAG_SOURCE_SET = (byte) 0x80;

        public boolean valid;

        public byte[] buffer;

        /**
         * The Z:index number currently targeted by this state.
         */
        public int index;

        public byte mode;

        public byte flags;

        public byte currentId;

        public byte group;

        /**
         * Zone indices 0 to 95 address ZoneManager zones. Station slots 240 to 244, used by locked
         * players, fall outside this range.
         */
        public final boolean hasValidIndex()
        {
            return index >= 0 && index < ZoneManager.MAX_ZONES;
        }

        public final boolean hasAudioOutput()
        {
            return (flags & 0xa) != 0;
        }

        /**
         * Object.clone gives a shallow copy, so the clone shares the same buffer array. Since the
         * class is Cloneable, the null branch is not reached.
         */
        @Override
        public final Object clone()
        {
            try
            {
                return super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }

        public final boolean isActive()
        {
            return (flags & 1) != 0;
        }

        public final boolean isLocked()
        {
            return (flags & 4) != 0;
        }

        public PlayerState()
        {
            index = -1;
            group = -1;
        }
    }


	public static final class ControlBar extends PageHostView.DualTrackPageView {
		public ControlBar(Context context, WidgetElement definition, AppletBase applet) {
			super(context, definition, applet);
		}

		@Override
		public final void switchTrack(boolean direction) {
			// The text view and constraint flag are kept in step before the base class switches
			// tracks.
			if (direction) {
				this.textView.setVisibility(View.VISIBLE);
				this.constraints.setVisibility(4096, View.VISIBLE);
			} else {
				this.textView.setVisibility(View.GONE);
				this.constraints.setVisibility(4096, View.GONE);
			}
			super.switchTrack(direction);
		}

		@Override
		public final void setInstance(AppletBase applet) {
			super.setInstance(applet);
			if (trackLayout != null) {
				trackLayout.setDatastore(((JalrarenMediaPlayer) applet).datastore);
			}
		}
	}


    public static final class SmallPlayerView extends PageHostView.StackedPageView {
        @Override
        public final void setInstance(AppletBase applet) {
            super.setInstance(applet);
            // The track layout exists only after super.setInstance, and it must read this applet's
            // datastore. The applet must be an JalrarenMediaPlayer or the cast fails.
            MediaInfo.PlayerOverlayView current = trackLayout;
            if (current != null) {
                current.setDatastore(((JalrarenMediaPlayer) applet).datastore);
            }
        }

        public SmallPlayerView(Context context, WidgetElement element, AppletBase applet) {
            super(context, element, applet);
        }
    }


    public static final class LargePlayerView extends PageHostView.DualTrackPageView {
        @Override
        public final void switchTrack(boolean visible) {
            // 0 and 8 are View.VISIBLE and View.GONE. The overlay and toolbar item 4096 are always
            // switched together, before super runs.
            if (visible) {
                textView.setVisibility(0);
                constraints.setVisibility(4096, 0);
            } else {
                textView.setVisibility(8);
                constraints.setVisibility(4096, 8);
            }
            super.switchTrack(visible);
        }

        @Override
        public final void setInstance(AppletBase applet) {
            super.setInstance(applet);
            MediaInfo.PlayerOverlayView current = trackLayout;
            if (current != null) {
                current.setDatastore(((JalrarenMediaPlayer) applet).datastore);
            }
        }

        public LargePlayerView(Context context, WidgetElement element, AppletBase applet) {
            super(context, element, applet);
        }
    }


	public static final class VerticalPlayerPage extends PageHostView.DualTrackPageView {
		@Override
		public final void switchTrack(boolean visible) {
			// 0 = visible, 8 = gone; 4096 is the player view's id in the constraint set
			if (visible) {
				textView.setVisibility(0);
				constraints.setVisibility(4096, 0);
			} else {
				textView.setVisibility(8);
				constraints.setVisibility(4096, 8);
			}
			super.switchTrack(visible);
		}

		@Override
		public final void setInstance(AppletBase applet) {
			super.setInstance(applet);
			MediaInfo.PlayerOverlayView view = trackLayout;
			if (view != null) {
				view.setDatastore(((JalrarenMediaPlayer) applet).datastore);
			}
		}

		public VerticalPlayerPage(Context context, WidgetElement element, AppletBase applet) {
			super(context, element, applet);
		}
	}


    public static final class InfoPage extends PageHostView.StackedPageView {
        @Override
        public final void setInstance(AppletBase applet) {
            super.setInstance(applet);
            MediaInfo.PlayerOverlayView panel = trackLayout;
            if (panel != null) {
                panel.setDatastore(((JalrarenMediaPlayer) applet).datastore);
            }
        }

        public InfoPage(Context context, WidgetElement element, AppletBase applet) {
            super(context, element, applet);
        }
    }


	public static final class DidlParser {
		public static void parseDidl(XmlPullParser parser, final JalrarenMediaPlayer player,
				InputStream inputStream, int flags) {
			try {
				parser.setInput(inputStream, "UTF-8");
				// XmlPullParser event codes used below: 1 is END_DOCUMENT, 2 START_TAG, 3 END_TAG,
				// 4 TEXT.
				int event = parser.next();
				if ("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/"
						.equals(parser.getNamespace())) {
					if (flags == 0) {
						parseBrowseItems(parser, player, event);
					} else {
						parseMetadata(parser, player, event, flags);
					}
				} else if ("urn:schemas-upnp-org:metadata-1-0/AVT/".equals(parser.getNamespace())) {
					parseEvents(parser, player, event);
				} else if ("urn:schemas-upnp-org:metadata-1-0/RCS/".equals(parser.getNamespace())) {
					while (event != 1) {
						if (event == 2) {
							parser.getName().equals("X_ControlledSource");
						}
						event = parser.next();
					}
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Closed after both caught parse failures as well as after success.
			try {
				inputStream.close();
			} catch (IOException ignored) {
			}
		}

		public static void parseBrowseItems(XmlPullParser parser, final JalrarenMediaPlayer player, int event)
				throws IOException, XmlPullParserException {
			// An empty set ends the parse with the list state left as it was.
			Set<WidgetElement> applets = player.getVisibleApplets(69);
			if (applets.isEmpty()) {
				return;
			}
			player.postNow(new PlayerViewTask(applets, player));
			if (player.browseService != null) {
				// Browse request for up to 500 results from index 0. Any failure is ignored and
				// the listing still proceeds.
				ActionArgument[] args = new ActionArgument[6];
				args[0] = new ActionArgument("ObjectID", player.nextContainerId);
				args[1] = new ActionArgument("BrowseFlag", "BrowseMetadata");
				args[2] = new ActionArgument("Filter", "*");
				args[3] = new ActionArgument("StartingIndex", "0");
				args[4] = new ActionArgument("RequestedCount", "500");
				args[5] = new ActionArgument("SortCriteria", "");

				try {
					player.browseService.invokeAction("Browse", args, null, null, new BrowseCallback(player, applets));
				} catch (Exception ignored) {
				}
			}
			// Read once and cleared. -1 means the restore target is not found yet; the finally
			// block turns an unmatched -1 into 0.
			boolean restore = player.restoreSelection;
			player.restoreSelection = false;
			player.selectedIndex = restore ? -1 : 0;

			int requestGeneration;
			int numItems = 0;
			try {
				// Only the newest pending request may fill the list. indexOf gives the first
				// match, so the current generation must sit at the last index and nowhere earlier;
				// otherwise a stale reply is dropped without touching the list.
				synchronized (player.pendingRequests) {
					int genIndex = player.pendingRequests.size() - 1;
					if (genIndex == -1
							|| player.pendingRequests.indexOf(Integer.valueOf(player.generation)) != genIndex) {
						return;
					}
					requestGeneration = (Integer) player.pendingRequests.get(genIndex);
				}
				if (requestGeneration == player.generation) {
					String currentText = null;
					AXTextView textView = null;
					int nextIndex = 0;
					// Set when an entry starts; the entry's next <res> value becomes its resource.
					boolean expectResource = false;
					boolean isItem = false;
					while (event != 1) {
						switch (event) {
							case 2: {
								String startName = parser.getName();
								if (startName.equals("item")) {
									textView = new AXTextView(player.thread.context);
									textView.setHorizontalFadingEdgeEnabled(true);
									textView.setMaxLines(1);
									textView.setAllCaps(false);
									textView.setIncludeFontPadding(false);
									textView.setLineSpacing(0.0F, 1.0F);
									// 8388627 is Gravity.START | Gravity.CENTER_VERTICAL.
									textView.setGravity(8388627);
									MediaItem item = new MediaItem(player.iconMap);
									item.index = nextIndex++;
									item.kind2 = 1;
									// The object id is read from the first attribute by position,
									// so it depends on attribute order.
									item.objectId = parser.getAttributeValue(0);
									textView.setTag(item);

									textView.setId(item.index);
									textView.setClickable(true);
									expectResource = true;
									isItem = true;
								} else if (startName.equals("container")) {
									textView = new AXTextView(player.thread.context);
									textView.setHorizontalFadingEdgeEnabled(true);
									textView.setMaxLines(1);
									textView.setAllCaps(false);
									textView.setIncludeFontPadding(false);
									textView.setLineSpacing(0.0F, 1.0F);
									textView.setGravity(8388627);
									textView.setPadding(3, 0, 0, 0);
									textView.setCompoundDrawables(
											(Drawable) player.iconMap.get(IconCache.getDefault().containerIcon), null,
											(Drawable) player.iconMap.get(IconCache.getDefault().chevronIcon), null);
									textView.setCompoundDrawablePadding(5);

									if (restore && parser.getAttributeValue(0).equals(player.currentContainerId)) {
										// Taken before the increment below, so it equals this
										// container's own index.
										player.selectedIndex = nextIndex;
									}
									MediaItem item = new MediaItem(player.iconMap);
									item.index = nextIndex++;
									item.kind2 = 2;
									item.objectId = parser.getAttributeValue(0);
									textView.setTag(item);
									textView.setId(item.index);
									textView.setClickable(true);
									expectResource = true;
								}
								break;
							}
							case 3: {
								String elementName = parser.getName();
								String value = currentText != null ? currentText : "";
								switch (elementName) {
									case "res":
										// Only the first <res> of an entry is kept as its
										// resource.
										if (expectResource) {
											((MediaItem) textView.getTag()).title = value
													.replace("&", "&amp;");
											expectResource = false;
										}
										break;
									case "item":
									case "container":
										// Rechecked at the end of each entry so a newer browse
										// stops this parse before another view is attached.
										if (requestGeneration != player.generation) {
											return;
										}
										if (((MediaItem) textView.getTag()).title != null
												|| ((MediaItem) textView.getTag()).kind2 == 2) {
											textView.setHapticFeedbackEnabled(true);
											MenuClickListener listener2 =
													new MenuClickListener(textView, player, 1);

											textView.setOnCreateContextMenuListener(new MediaContextMenuListener(player,
													listener2, 1));
										}
										// Items without artwork get the default item icon. The
										// existing right-hand drawable at index 2 is kept.
										if (isItem
												&& (((MediaItem) textView.getTag()).albumArtUri == null
														|| !((MediaItem) textView.getTag()).selected)) {
											textView.setPadding(3, 0, 0, 0);
											textView.setCompoundDrawablePadding(5);
											textView.setCompoundDrawables(
													(Drawable) player.iconMap
															.get(IconCache.getDefault().itemIcon),
													null,
													textView.getCompoundDrawables()[2],
													null);
										}
										// Counts finished entries of both kinds. This becomes
										// alternatePrimary.
										numItems++;
										textView.setOnTouchListener(new AppletBase.AppletListener() {
											@Override
											public void onTextBound(AXTextView view) {
												player.elapsed = 0;
												MediaItem info = (MediaItem) view.getTag();
												// kind 1 is an item and takes the long-click path.
												// kind 2 is a container, which becomes selected and
												// is opened.
												if (((MediaItem) view.getTag()).kind2 == 1) {
													view.setPressed(true);
													view.performLongClick();
												} else if (((MediaItem) view.getTag()).kind2 == 2) {
													player.applySelectedStyle(view);
													// Finds the old selection by child position, which
													// relies on children being attached in index order.
													AXTextView currentSelected = (AXTextView) player.findContainer(view).trackContainer
															.getChildAt(player.selectedIndex);
													if (currentSelected != null && currentSelected != view) {
														player.applyUnselectedStyle(currentSelected);
													}
													player.selectedIndex = info.index;
													android.support.v4.media.c_2.c(info.style.span.genre,
															player.thread.settings.host);

													player.nextContainerId = info.objectId;
													player.openContainer(info);
												}
											}

											@Override
											public void onTextUnbound(AXTextView view) {
												int index = ((MediaItem) view.getTag()).index;
												// The selected entry keeps its highlight when
												// unbound.
												if (index != player.selectedIndex) {
													player.applyUnselectedStyle(view);
												}
											}

											@Override
											public int getHighlightColor() {
												return 0;
											}

											@Override
											public boolean onTouch(View v, MotionEvent event) {
												android.support.v4.media.c_2.b(this, v, event);
												return false;
											}

											@Override
											public boolean isEnabled() {
												return player.dragEnabled;
											}

											@Override
											public Runnable createUpdate(AXTextView view) {
												return new SwitchRunnable2(view, player, 3);
											}
										});
										player.postNow(new ViewAttacher(textView, applets, player));
										// Cleared so each entry gets its own view.
										textView = null;
										isItem = false;
										break;
									case "albumArtURI":
										((MediaItem) textView.getTag()).albumArtUri = value;
										Bitmap media = (Bitmap) player.bitmapCache.get(value);
										// A cached placeholder means the URI has no usable bitmap.
										// The icon is only replaced when a drawable is mapped to
										// the real bitmap.
										if (media != null && media != placeholderBitmap) {
											Drawable drawable = (Drawable) player.iconMap.get(media);
											if (drawable != null) {
												((MediaItem) textView.getTag()).selected = true;
												textView.setPadding(3, 0, 0, 0);
												textView.setCompoundDrawablePadding(5);
												textView.setCompoundDrawables(drawable, null,
														textView.getCompoundDrawables()[2], null);
											}
										}
										break;
									case "title":
										textView.setText(value);
										((MediaItem) textView.getTag()).album = value;
										break;
								}
								// Reset so one element's text is never reused for the next end
								// tag.
								currentText = null;
								break;
							}
							case 4: {
								currentText = parser.getText();
								break;
							}
						}
						event = parser.next();
					}
				}
			} finally {
				// A restore that found no matching container falls back to the first entry.
				if (player.selectedIndex == -1) {
					player.selectedIndex = 0;
				}
			}

			player.alternatePrimary = numItems;
			player.currentContainerId = player.nextContainerId;
			player.nextContainerId = null;
			player.initialLoad = false;
			float progress = 0.0F;
			// Checked again because the generation can move on while parsing. If it has, the newer
			// request's pending entries are left in place and no scroll is posted.
			synchronized (player.pendingRequests) {
				if (requestGeneration != player.generation) {
					return;
				}
				player.pendingRequests.clear();
			}
			// Restores the scroll as secondary/primary, e.g. 30/120 gives 0.25. When primary is 0
			// it stays at 0. A fresh listing scrolls to the top instead.
			if (restore) {
				int primary = player.getPrimary();
				int secondary = player.getSecondary();
				if (primary > 0) {
					progress = (float) secondary / (float) primary;
				}
				player.postNow(new DeferredTask(player, applets, progress, 1));
			} else {
				player.postNow(new ViewScrollAction(applets, 0));
			}
		}

		public static void parseMetadata(XmlPullParser parser, final JalrarenMediaPlayer player, int event, int flags)
				throws IOException, XmlPullParserException {
			String text = null;
			boolean hasThumbnail = false;
			Set<WidgetElement> applets = player.getVisibleApplets(227);
			if (applets.isEmpty()) {
				return;
			}
			while (event != 1) {
				switch (event) {
					case 2: {
						if (parser.getName().equals("res") && parser.getAttributeCount() > 0) {
							String name = parser.getAttributeName(0);
							if (!name.equals("duration")) {
								name.equals("protocolInfo");
							}
						}
						break;
					}
					case 3: {
						String elementName = parser.getName();
						String value = text != null ? text : "";
						
						if (elementName.equals("res") && flags != 2) {
							text = null;
						} else if (flags == 1 && elementName.equals("albumArtURI")) {
							// Only http URLs are fetched. A malformed URL counts as unsupported,
							// but the art element still counts as seen.
							boolean supported = false;
							try {
								supported = "http".equals(new URL(value).getProtocol());
							} catch (Exception ignored) {
							}
							
							if (supported) {
								Bitmap remoteArt = JalrarenHelper.loadBitmapRawPath(value);
								// A failed fetch falls back to the placeholder, unless the
								// placeholder is already shown, which avoids a redundant update.
								if (remoteArt == null &&
										player.albumArt != IconCache.getDefault().placeholder) {
									remoteArt = IconCache.getDefault().placeholder;
								}
								if (remoteArt != null) {
									player.albumArt = remoteArt;
									player.dispatchMediaCommand(3);
									player.postNow(new MediaPlayerUpdater(applets, player));
								}		
							}
							hasThumbnail = true;
							text = null;
						} else {
							if (elementName.equals("title")) {
								player.datastore.title = value;
								// A title pushes updates for flags 1 and 3. Creator and album push
								// only for flag 1.
								if (flags == 1 || flags == 3) {
									player.postNow(new SetNotifyTask(applets, 1));
									player.dispatchMediaCommand(0);
								}
							} else if (elementName.equals("creator")) {
								player.datastore.artist = value;
								if (flags == 1) {
									player.postNow(new ViewSetTask(applets, 1));
									player.dispatchMediaCommand(2);
								}
							} else if (elementName.equals("album")) {
								player.datastore.album = value;
								if (flags == 1) {
									player.postNow(new TrackUpdateTask(applets, 1));
									player.dispatchMediaCommand(1);
								}
							}
							text = null;
						}
						break;
					}
					case 4: {
						text = parser.getText();
						break;
					}
				}
				event = parser.next();
			}
			// Flag 1 with no albumArtURI element refreshes the art, unless the placeholder is
			// already shown.
			if (flags == 1 && !hasThumbnail && player.albumArt != IconCache.getDefault().placeholder) {
				player.postNow(new MediaPlayerRefresher(player, applets, 1));
			}
		}
	
        public static void parseEvents(XmlPullParser xmlPullParser, JalrarenMediaPlayer player, int eventType)
                throws IOException, XmlPullParserException {
            // Runs until END_DOCUMENT (1) and acts only on START_TAG (2), reading each element's
            // first attribute as its value. Element names not listed keep -1 and are skipped.
            while (eventType != 1) {
                if (eventType == 2) {
                    String name = xmlPullParser.getName();
                    // Throws NullPointerException on a start tag with no name, before the switch
                    // is reached.
                    name.getClass();
                    int element = -1;
                    switch (name) {
                        case "TransportStatus": {
                            element = 0;
                            break;
                        }
                        case "X_RequestedTransportAction": {
                            element = 1;
                            break;
                        }
                        case "AVTransportURI": {
                            element = 2;
                            break;
                        }
                        case "TransportState": {
                            element = 3;
                            break;
                        }
                    }
                    switch (element) {
                        case 0: {
                            // The status text is kept in deviceHost, and the STOPPED branch below
                            // checks it for NO_NEXT_URI.
                            player.deviceHost = xmlPullParser.getAttributeValue(0);
                            if (!"OK".equals(player.deviceHost)) {
                                if ("NO_NEXT_URI".equals(player.deviceHost)) {
                                    // flags is 0 after STOPPED, so this branch advances only while
                                    // the device is in some other state; when it is stopped, the
                                    // TransportState branch does the advance.
                                    if (player.flags != 0) {
                                        int next = JalrarenMediaPlayer.findNextIndex(player);
                                        if (next != -1) {
                                            if (next < player.playlist.size()) {
                                                player.browseMetadata((MediaItem) player.playlist.get(next), true);
                                            }
                                        } else {
                                            WifiWakeLock wifiWakeLock = JalrarenHelper.wifiAndPower;
                                            if (wifiWakeLock != null) {
                                                wifiWakeLock.release(player);
                                            }
                                            // clearController must come before release, because
                                            // release leaves controller set.
                                            if (MediaSessionHolder.getBrowser(player) != null) {
                                                MediaSessionHolder.clearController();
                                                MediaSessionHolder.release(player);
                                            }
                                        }
                                    }
                                } else if (player.seekToItem(player.baseUrl)) {
                                    player.playNextItem(new MediaPlayerRefreshTask(player, 4));
                                }
                            }
                            break;
                        }
                        case 1: {
                            if (!player.playlist.isEmpty()) {
                                try {
                                    String serviceHost;
                                    String uriHost = null;
                                    if (player.browseService != null && !"".equals(player.baseUrl)) {
                                        int serviceStart = player.browseService.controlUrl.indexOf("://")
                                                + 3;
                                        String controlUrl = player.browseService.controlUrl;
                                        // With no '/' after the host, indexOf returns -1 and
                                        // substring throws; the catch below logs it.
                                        serviceHost = controlUrl.substring(serviceStart, controlUrl.indexOf(47, serviceStart));
                                        int uriStart = player.baseUrl.indexOf("://") + 3;
                                        String url = player.baseUrl;
                                        uriHost = url.substring(uriStart, url.indexOf(47,
                                                uriStart));
                                    } else {
                                        serviceHost = "";
                                    }
                                    if (serviceHost.equals(uriHost) ||
                                            player.seekToItem(player.baseUrl)) {
                                        String attributeValue = xmlPullParser.getAttributeValue(0);
                                        int action;
                                        switch (attributeValue) {
                                            case "PREVIOUS": {
                                                action = 4;
                                                break;
                                            }
                                            case "NEXT": {
                                                action = 3;
                                                break;
                                            }
                                            case "PAUSE": {
                                                action = 2;
                                                break;
                                            }
                                            case "STOP": {
                                                action = 1;
                                                break;
                                            }
                                            case "PLAY": {
                                                action = 0;
                                                break;
                                            }
                                            default: {
                                                action = -1;
                                                break;
                                            }
                                        }
                                        // Only NEXT and PREVIOUS take effect; PLAY, PAUSE and STOP
                                        // are mapped but ignored. Each bit is cleared from
                                        // updateFlags after handleAction has run with it.
                                        if (action != 3) {
                                            if (action == 4) {
                                                player.handleAction(4096);
                                                player.updateFlags &= -4097;
                                            }
                                        } else {
                                            player.handleAction(2048);
                                            player.updateFlags &= -2049;
                                        }
                                    }
                                } catch (IndexOutOfBoundsException e2) {
                                    LogHandler.logDebugWithTrace("X_RquestdTrnsprtAction",
                                            player.baseUrl, e2);
                                }
                            }
                            break;
                        }
                        case 2: {
                            String str = xmlPullParser.getAttributeValue(0);
                            // An empty URI drops the session state. With options bit 1024 clear
                            // the playlist is also emptied, under its lock. The wake lock and
                            // media session are released either way.
                            if (str.equals("")) {
                                player.nextUri = "";
                                player.baseUrl = "";
                                player.currentItemData = null;
                                if ((player.options & 1024) == 0) {
                                    synchronized (player.playlist) {
                                        player.playlist.clear();
                                        player.currentIndex2 = 0;
                                    }
                                    WifiWakeLock wifiWakeLock = JalrarenHelper.wifiAndPower;
                                    if (wifiWakeLock != null) {
                                        wifiWakeLock.release(player);
                                    }
                                    player.scheduleSubtitleUpdate(0, player.currentSubId);
                                    // An index of -1 is sent as 255.
                                    NetworkEvent networkEvent = new NetworkEvent(player, 131072, player.state.index != -1 ? player.state.index : 255);
                                    player.postResult(networkEvent);
                                } else {
                                    WifiWakeLock wifiWakeLock2 = JalrarenHelper.wifiAndPower;
                                    if (wifiWakeLock2 != null) {
                                        wifiWakeLock2.release(player);
                                    }
                                }
                                if (MediaSessionHolder.getBrowser(player) != null) {
                                    MediaSessionHolder.clearController();
                                    MediaSessionHolder.release(player);
                                }
                            } else if (!str.equals(player.baseUrl) || str.equals(player.nextUri)) {
                                // Reached for a new URI, or for the queued next URI even when it
                                // equals baseUrl.
                                try {
                                    player.baseUrl = str;
                                    // A URI equal to currentPath is consumed once: currentPath is
                                    // cleared and no advance takes place.
                                    if (!str.equals(player.currentPath)) {
                                        if (str.equals(player.nextUri)) {
                                            player.advancing = true;
                                            MediaItem item;
                                            try {
                                                // Without flag 32 the index is pre-incremented and
                                                // the item after it is read. With currentIndex2 = 2,
                                                // the index becomes 3 and item 4 is taken.
                                                item = player.testFlag((byte) 32) ? (MediaItem) player.playlist.get(player.currentIndex2) :
                                                        (MediaItem) player.playlist.get(++player.currentIndex2 + 1);
                                            } catch (IndexOutOfBoundsException e2) {
                                                // Wrapping needs flag 64 and an index past the end.
                                                // get(1) then needs at least two items, or it throws
                                                // to the outer catch.
                                                if (player.testFlag((byte) 64) && player.currentIndex2 >= player.playlist.size()) {
                                                    player.currentIndex2 = 0;
                                                    item = (MediaItem) player.playlist.get(1);
                                                } else {
                                                    player.nextUri = "";
                                                    if (player.currentItemData != null) {
                                                        player.postRunnable(new PlayerStateTask(player, 6), player.playlist.size());
                                                    }
                                                    item = null;
                                                }
                                            }
                                            if (item != null) {
                                                player.browseMetadata(item, false);
                                                // nextUri takes the item's title, and later
                                                // AVTransportURI values are compared against it.
                                                player.nextUri = item.title;
                                            }
                                            player.scheduleRefresh();
                                        } else if (!"".equals(player.nextUri) &&
                                                !player.seekToItem(str)) {
                                            // Here the URI was neither the queued one nor found by
                                            // seekToItem while a next URI was pending, so the
                                            // playback state is reset and released.
                                            player.currentIndex2 = 0;
                                            player.nextUri = "";
                                            player.currentItemData = null;
                                            WifiWakeLock wifiWakeLock3 = JalrarenHelper.wifiAndPower;
                                            if (wifiWakeLock3 != null) {
                                                wifiWakeLock3.release(player);
                                            }
                                            if (MediaSessionHolder.getBrowser(player) != null) {
                                                MediaSessionHolder.clearController();
                                                MediaSessionHolder.release(player);
                                            }
                                        }
                                    } else {
                                        player.currentPath = "";
                                    }
                                    // True only when supported, with currentIndex2 in range,
                                    // baseUrl equal to that item's title, and a Song payload.
                                    player.queueSeek(!player.isUnsupported() &&
                                            player.currentIndex2 < player.playlist.size() && player.baseUrl.equals(((MediaItem) player.playlist.get(player.currentIndex2)).title) && ((MediaItem) player.playlist.get(player.currentIndex2)).payload instanceof Song);
                                } catch (Exception ignored) {
                                }
                                // The catch above swallows any exception, so this event is still
                                // posted with whatever state was set before the throw.
                                NetworkEvent networkEvent2 = new NetworkEvent(player, 131072, player.state.index != -1 ? player.state.index : 255);
                                player.postResult(networkEvent2);
                            }
                            break;
                        }
                        case 3: {
                            // States not listed leave flags unchanged.
                            switch (xmlPullParser.getAttributeValue(0)) {
                                case "PLAYING": {
                                    player.flags = 1;
                                    break;
                                }
                                case "PAUSED_PLAYBACK": {
                                    player.flags = 2;
                                    break;
                                }
                                case "TRANSITIONING": {
                                    player.flags = 3;
                                    break;
                                }
                                case "NO_MEDIA_PRESENT": {
                                    player.flags = 4;
                                    break;
                                }
                                case "STOPPED": {
                                    player.flags = 0;
                                    if ("NO_NEXT_URI".equals(player.deviceHost)) {
                                        int next = JalrarenMediaPlayer.findNextIndex(player);
                                        if (next == -1 || next >= player.playlist.size()) {
                                            player.playlist.size();
                                            WifiWakeLock wifiWakeLock4 = JalrarenHelper.wifiAndPower;
                                            if (wifiWakeLock4 != null) {
                                                wifiWakeLock4.release(player);
                                            }
                                            if (MediaSessionHolder.getBrowser(player) != null) {
                                                MediaSessionHolder.clearController();
                                                MediaSessionHolder.release(player);
                                            }
                                        } else {
                                            MediaItem item = (MediaItem) player.playlist.get(next);
                                            // currentIndex2 moves to next before either request is
                                            // sent.
                                            player.currentIndex2 = next;
                                            DeviceTask deviceTask = new DeviceTask(player, next, 0);
                                            // Items of any kind but 1 fetch metadata first through
                                            // a Browse request (BrowseMetadata, up to 500), and
                                            // the reply goes to EventCursorReader with deviceTask.
                                            // Without a browse service nothing happens, and invoke
                                            // failures are ignored.
                                            if (item.kind != 1) {
                                                if (player.browseService != null) {
                                                    NameValuePair[] nameValuePairArr = new NameValuePair[6];
                                                    nameValuePairArr[0] = new NameValuePair("ObjectID",
                                                            item.objectId);
                                                    nameValuePairArr[1] = new NameValuePair("BrowseFlag",
                                                            "BrowseMetadata");
                                                    nameValuePairArr[2] = new NameValuePair("Filter",
                                                            "*");
                                                    nameValuePairArr[3] = new NameValuePair("StartingIndex",
                                                            "0");
                                                    nameValuePairArr[4] = new NameValuePair("RequestedCount",
                                                            "500");
                                                    nameValuePairArr[5] = new NameValuePair("SortCriteria",
                                                            "");
                                                    try {
                                                        player.browseService.invokeAction("Browse", nameValuePairArr, null, null, new EventCursorReader(player,
                                                                item, deviceTask));
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            } else if (((Song) item.payload).isFresh()) {
                                                // Reached only for kind 1 items, whose payload must
                                                // be a Song or the cast throws. Playback starts only
                                                // when isFresh is true.
                                                player.playUri(item.title, player.buildDidl(item), false, deviceTask);
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
                eventType = xmlPullParser.next();
            }
        }
	}


	public final class BrowseResultHandler implements XmlElementHandler {
		@Override
		public final void onElement(String namespace, int status, Attributes headers, Object context, Object payload) {
			// This value is passed on as parseDidl's flags: 0 parses a browse listing, any other
			// value parses metadata.
			int generationToken = (Integer) context;
			if (status == 0) {
				// When true, history is pushed before the new listing replaces the current one.
				if ((Boolean) payload) {
					pushHistory();
				}
				XmlPullParser parser = null;

				try {
					XmlPullParserFactory parserFactory =
							XmlPullParserFactory.newInstance();
					// parseDidl picks its branch from getNamespace(), which only returns the URN
					// when the parser is namespace aware.
					parserFactory.setNamespaceAware(true);
					parser = parserFactory.newPullParser();
				} catch (XmlPullParserException ignored) {
				}

				// The Result argument carries escaped DIDL XML. It is unescaped and re-encoded
				// before being fed to the parser.
				DidlParser.parseDidl(parser,
						JalrarenMediaPlayer.this,
						new ByteArrayInputStream(Escapers.unescapeXml(headers.getValue("Result"))
								.getBytes(Charsets.DEFAULT)), generationToken);
				restoreSelection = false;
			} else {
				LogHandler.logWarning("CtntBrwsInvkeHndlr",
						"Err: " + status);
				// On a failed browse, return to the root container and the default scale, matching
				// the field initial values.
				currentContainerId = "_axroot_";
				scale = 256;
				onIdle();
			}
		}
	}

    public static final class ListItemView extends PageHostView.TextPageView implements PageHostView.PlayingTrackHolder {

        public final class TrackInfoLayout extends MediaInfo.PlayerOverlayView {

            public static final int DEFAULT_MODE = 0;

            public TrackInfoLayout(Context context, MediaInfo datastore, PageHostView presenter, ConstraintLayout parentLayout, ConstraintSet constraintSet) {
                super(context, datastore, presenter, parentLayout, constraintSet, 0);
                // updateText writes into the row's own text view rather than a view of this
                // layout.
                titleView = ListItemView.this.textView;
            }

            /**
             * When showTitle is false, the parts are joined with " - " and null parts are skipped.
             * For example, "A", null, "C" gives "A - C" with no leading separator.
             */
            public final void updateText() {
                StringBuilder title = new StringBuilder();

                ListItemView listItemView = ListItemView.this;
                if (!listItemView.showTitle) {
                    String primary = info.title;
                    if (primary != null)
                        title.append(primary);
                    if (info.artist != null) {
                        if (title.length() > 0)
                            title.append(" - ");
                        title.append(info.artist);
                    }
                    if (info.album != null) {
                        if (title.length() > 0)
                            title.append(" - ");
                        title.append(info.album);
                    }
                }

                // With no track text, the zone's source name is shown and the icon is hidden. If
                // the index is invalid, the text becomes empty and the icon keeps its visibility.
                if (title.length() == 0) {
                    JalrarenMediaPlayer instance = (JalrarenMediaPlayer) listItemView.getInstance();
                    if (instance != null && instance.state.hasValidIndex()) {
                        ZoneManager.Source source = ZoneManager.getInstance().zones[instance.state.index].getSource();
                        if (source != null)
                            title.append(source.getSourceName(getContext(), ZoneManager.getInstance().zones[instance.state.index].boundInput));

                        ImageView view = iconView;
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                } else {
                    ImageView view = iconView;
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                }

                titleView.setText(title);
            }

            /**
             * Start, pause and stop all refresh the text, since any of them can change what is
             * playing.
             */
            @Override
            public final void setTitleText() {
                updateText();
            }

            @Override
            public final void setAlbumText() {
                updateText();
            }

            @Override
            public final void setArtistText() {
                updateText();
            }
        }

        public boolean showTitle;
        public TrackInfoLayout trackInfo;

        public ListItemView(Context context, WidgetElement widgetElement, AppletBase instance) {
            super(context, widgetElement, instance);
        }

        @Override
        public final void setInstance(AppletBase instance) {
            super.setInstance(instance);
            if (trackInfo != null)
                trackInfo.setDatastore(((JalrarenMediaPlayer) instance).datastore);
        }

        /**
         * trackInfo is dereferenced without a check, so setupText must have created it first.
         * previousSize is captured before any rescale so a size change can be detected.
         */
        @Override
        public final void updateHeight() {
            JalrarenMediaPlayer instance = (JalrarenMediaPlayer) getInstance();

            if (instance != null) {
                Styleable styleable = container.zoneHolder;

                YogaValue widthValue = styleable.getLineHeight();
                FontStyle fontStyle = styleable.getFontRef();
                // with neither a width nor a font of its own, the text is fitted to the view's height
                boolean fitToHeight = widthValue == YogaValue.UNDEFINED && (fontStyle == null || fontStyle.typeface == null);

                int previousSize = trackInfo.textSize;
                int iconSize = -1;
                // Rescales when no size exists yet (0) or when the width is a percentage, because
                // the available space then changes with the parent.
                if (previousSize == 0 || !fitToHeight && widthValue.unit == YogaUnit.PERCENT) {
                    boolean curFontApplied = ((fontStyle == FontStyle.FONT) || (fontStyle != null && fontStyle.typeface != null));
                    // Forcing -1 guarantees newSize differs below, so a font applied before layout
                    // still triggers a remeasure.
                    if (curFontApplied && textView.getHeight() == 0)
                        previousSize = -1;

                    trackInfo.applyScale(instance.measureTextHeight(textView, this, styleable), textView.getTextSize());
                    constraints.constrainHeight(4096, trackInfo.textSize);
                }

                if (fitToHeight) {
                    TextViewHelper.applyTextStyle(textView, styleable);

                    int textSize = instance.fitTextLines(textView, getHeight(), 0, 1);
                    trackInfo.applyScale(textSize, textView.getTextSize());
                    constraints.constrainHeight(4096, trackInfo.textSize);
                }

                if (trackInfo.iconView != null) {
                    // The icon is capped at a quarter of the row width. For example, width 200 and
                    // text size 40 gives min(50, 40) = 40. A result of 0 leaves iconSize at -1.
                    int width = Math.min(getMeasuredWidth() / 4, trackInfo.textSize);
                    if (width > 0)
                        iconSize = width;

                    trackInfo.setMargins(trackInfo.iconView, iconSize, iconSize);
                }

                int newSize = trackInfo.textSize;
                if (newSize != previousSize) {
                    constraints.constrainHeight(4096, newSize);
                    remeasure();
                }

                // Reports whether the size changed, so the applet can skip work when it did not.
                instance.onAppletChanged(container, trackInfo.textSize != previousSize);
            }
        }

        @Override
        public final void setupText(Styleable styleable, int width, String string) {
            JalrarenMediaPlayer instance = (JalrarenMediaPlayer) getInstance();

            if (instance != null) {
                // The passed string is ignored. The text comes from trackInfo.updateText instead.
                super.setupText(styleable, width, "");
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textView.setHorizontalFadingEdgeEnabled(true);
                // The marquee relies on the horizontal fading edge enabled just above.
                TextViewHelper.applyEllipsize(textView, styleable, TextUtils.TruncateAt.MARQUEE, 2);

                trackInfo =
                        new TrackInfoLayout(getContext(), instance.datastore, this, this, constraints);

                trackInfo.textSize = instance.measureTextHeight(textView, this, styleable);
                trackInfo.setId(4097);
                trackInfo.setOrientation(LinearLayout.HORIZONTAL);
                trackInfo.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

                addView(trackInfo);
                constraints.clear(4096);
                constraints.getParameters(4096).layout.mWidth = 0;
                constraints.setHorizontalWeight(4096, 1.0f);

                removeView(textView);
            }
        }

        @Override
        public final MediaInfo.PlayerOverlayView getPlayingTrackLayout() {
            return trackInfo;
        }
    }


    public static final class TextStyle implements Styleable {

        /**
         * Prefers the element's own zoneHolder and falls back to the applet's styleTag. Throws
         * IllegalStateException if neither is a TextStyle, and ClassCastException if zoneHolder is
         * some other Styleable.
         */
        public static TextStyle fromElement(WidgetElement element) {
            Styleable style = element.zoneHolder;

            if (style != null)
                return (TextStyle) style;

            Object tag = element.applet.optionalData;
            if (!(tag instanceof TextStyle))
                throw new IllegalStateException();

            return (TextStyle) tag;
        }

        public static void refreshZone(PlayerState playerState) {
            // Runs only when a zone was set and no source was chosen explicitly, so a source set
            // through setSource is never replaced by the zone's current source.
            if ((playerState.flags & PlayerState.FLAG_ZONE_SET) != 0 && (playerState.flags & PlayerState.FLAG_SOURCE_SET) == 0) {

                if(playerState.hasValidIndex()) {
                    ZoneManager.Source audioZone = ZoneManager.getInstance().zones[playerState.index].getSource();

                    if (audioZone != null)
                        applySource(playerState, audioZone.index);
                }
            }
        }

        /**
         * Recomputes currentId, FLAG_ACTIVE and mode for a slot. The previous id and flags are
         * saved first, so mode is reset to -1 only when one of them actually changed.
         */
        public static void applySource(PlayerState playerState, int nextSlot) {
            final byte cur = playerState.currentId;
            final byte curFlags = playerState.flags;

            playerState.currentId = -1;
            // clears every flag but the zone and source ones
            playerState.flags &= ~0x3f;
            // isInputIndex is tested first, so any slot it accepts never reaches the numeric
            // ranges below. The cast throws ClassCastException if that source is not a
            // DistributedSource.
            if (ZoneManager.Source.isInputIndex(nextSlot)) {
                ZoneManager.DistributedSource source =
                        (ZoneManager.DistributedSource) ZoneManager.getInstance().sources[nextSlot];

                if (source.zoneLink == null) {
                    playerState.mode = -1;
                } else {
                    playerState.currentId = (byte) nextSlot;
                    if (source.isMediaSource()) {
                        CommandHolder link = source.zoneLink;
                        // A ready link marks the zone active and returns early, skipping the
                        // modeFor branch below.
                        if (link.type == 5 || link.type == 20 || link.isHost()) {
                            playerState.flags |= PlayerState.FLAG_ACTIVE;

                            if (cur != playerState.currentId || curFlags != playerState.flags)
                                playerState.mode = -1;

                            return;
                        }

                        playerState.mode = ByteSearch.modeFor(nextSlot);
                        playerState.flags &= ~PlayerState.FLAG_ACTIVE;
                    } else {
                        // Active only if this source has a route to the player's zone. currentId
                        // is still set to the slot either way.
                        if (source.findRouteValue(playerState.index) != -1)
                            playerState.flags |= PlayerState.FLAG_ACTIVE;

                        if (cur != playerState.currentId || curFlags != playerState.flags)
                            playerState.mode = -1;

                    }


                }
            } else if (nextSlot >= ZoneManager.MEDIA_BASE_INDEX && nextSlot < ZoneManager.MEDIA_BASE_INDEX + ZoneManager.MAX_MEDIA_SOURCES) {
                if (playerState.hasValidIndex()
                        && ZoneManager.getInstance().zones[playerState.index].boundInput != null
                        && ZoneManager.getInstance().zones[playerState.index].boundInput.isHost()) {
                    playerState.flags |= PlayerState.FLAG_ACTIVE;
                    playerState.currentId = (byte) nextSlot;

                    if (cur != playerState.currentId || curFlags != playerState.flags)
                        playerState.mode = -1;
                } else {
                    playerState.currentId = (byte) nextSlot;
                    // The slot maps to mode 0 to 7, for example slot 20 gives mode 2.
                    playerState.mode = (byte)(nextSlot - 18);
                    playerState.flags &= ~PlayerState.FLAG_ACTIVE;
                }
            } else if (playerState.hasValidIndex() && nextSlot >= 0 && nextSlot < 16) {
                if(ZoneManager.getInstance().sources[nextSlot].findRouteValue(playerState.index) != -1) {
                    playerState.flags |= PlayerState.FLAG_ACTIVE;
                    playerState.currentId = (byte) nextSlot;
                }

                if (cur != playerState.currentId || curFlags != playerState.flags)
                    playerState.mode = -1;
            } else {
                playerState.mode = -1;
            }
        }

        public static final class TrackMetadata {
            public String title = null;
            public String artist = null;
            public String album = null;
            public String genre = null;
        }

        public int backgroundColor;
        public int glowColor;
        public int accentColor;
        public int highlightTextColor;
        public int highlightColor;

        public int textColor;
        public int fontStyle;
        public int fontSize;

        public float minFontSize;
        public Typeface typeface;

        public boolean transparent;

        public int gravity;
        public int maxFontSize;

        public FontStyle fontFamily;

        public int ellipsize;
        public int zIndex;

        public YogaValue lineHeight = YogaValue.UNDEFINED;

        public boolean isBold = false;
        public boolean isItalic = false;
        public boolean isUnderlined = false;
        public boolean isSelectable = false;

        public final TrackMetadata span = new TrackMetadata();

        public PlayerState zoneState;

        public TextStyle(PlayerState zoneState) {
            this.zoneState = zoneState;
        }

        @Override
        public final int getMaxFontSize() {
            return maxFontSize;
        }

        @Override
        public final int getFontStyle() {
            return fontStyle;
        }

        @Override
        public final int getGravity() {
            return gravity;
        }

        @Override
        public final Typeface getTypeface() {
            return typeface;
        }

        @Override
        public final float getFontSize() {
            return fontSize;
        }

        @Override
        public final int getMinFontSize() {
            return (int) minFontSize;
        }

        @Override
        public final int getTextColor() {
            return textColor;
        }

        @Override
        public final int getEllipsize() {
            return ellipsize;
        }

        @Override
        public final int getZone() {
            return zoneState.index;
        }

        /**
         * A new zone invalidates the state, so isPassive returns false until valid is set again.
         * It also sets FLAG_ZONE_SET, which refreshZone requires.
         */
        @Override
        public final void setZone(int index) {
            zoneState.index = index;
            zoneState.valid = false;
            zoneState.flags |= PlayerState.FLAG_ZONE_SET;
        }

        @Override
        public final YogaValue getLineHeight() {
            return lineHeight;
        }

        @Override
        public final boolean isPassive() {
            return zoneState.valid;
        }

        @Override
        public final FontStyle getFontRef() {
            return fontFamily;
        }

        @Override
        public final Styleable copyStyle() {
            // The clone would otherwise share zoneState with this style. PlayerState's clone is
            // shallow, so buffer is still shared, and span is shared too. Returns null if cloning
            // fails.
            try {
                TextStyle clone = (TextStyle) this.clone();

                if (zoneState != null)
                    clone.zoneState = (PlayerState) zoneState.clone();
                return clone;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public final void setSource(int newSlot) {
            // The flag is set before applySource. Its mask keeps bit 7, so the flag stays set and
            // refreshZone skips this state afterwards.
            zoneState.flags |= PlayerState.FLAG_SOURCE_SET;

            applySource(zoneState, newSlot);
        }
    }


  // 2048 steps forward, any other command steps back through the playlist
  public final void changeTrack(int command) {
    // Local stepping applies only while the item at currentIndex2 still has baseUrl as its source.
    // Otherwise the renderer is sent Next or Previous and keeps its own queue.
    if (this.currentIndex2 < this.playlist.size() && this.baseUrl.equals(this.playlist.get(this.currentIndex2).title)) {
      if (command == 2048) {
        playNextItem(null);
      } else {
        try {
          MediaItem target;
          MediaItem following;
          int index = this.currentIndex2;
          // Stepping back from the first item does not wrap. Index 0 stays, and the first item is
          // started again.
          if (index > 0) {
            target = this.playlist.get(this.currentIndex2 = index - 1);
            scheduleRefresh();
          } else {
            target = this.playlist.get(index);
          }
          // following is the item after the new position, or null at the end of the list. It
          // decides both the queued next task and nextUri.
          if (this.currentIndex2 + 1 < this.playlist.size()) {
            following = this.playlist.get(this.currentIndex2 + 1);
          } else {
            following = null;
          }
          if (target != null) {
            if (target.kind == 1) {
              // Radio items start directly, and only when playable. Other items are first looked
              // up with a metadata Browse, whose handler gets both the target and the following
              // item.
              if (((Song) target.payload).isFresh()) {
                playUri(target.title, buildDidl(target), false, following != null ? new JalrarenPlayerTask(this, following, 0) : null);
              }
            } else if (this.browseService != null) {
              ActionArgument[] arguments = new ActionArgument[]{new ActionArgument("ObjectID", target.objectId),
                  new ActionArgument("BrowseFlag", "BrowseMetadata"), new ActionArgument("Filter", "*"),
                  new ActionArgument("StartingIndex", "0"), new ActionArgument("RequestedCount", "500"),
                  new ActionArgument("SortCriteria", "")};
              try {
                this.browseService.invokeAction("Browse", arguments, null, null, new MediaResultCallback(this, target, following));
              } catch (Exception e) {}
            }
          }
          if (following != null) {
            this.nextUri = following.title;
          } else {
            this.nextUri = "";
          }
        } catch (Exception e) {}
      }
      // This is set even when the step above failed, because its exceptions are swallowed.
      this.itemChanged = true;
    } else if (this.avTransport != null) {
      ActionArgument[] arguments = {new ActionArgument("InstanceID", "0")};
      try {
        this.avTransport.invokeAction(command == 2048 ? "Next" : "Previous", arguments, null, null, null);
      } catch (Exception e) {}
    }
  }


  @Override
  public final boolean runCycle() {
    if (super.runCycle()) {
      this.dirty3 = false;
      synchronized (this) {
        AppletSocketThread appletThread = this.thread;
        appletThread.connected = true;
        if (!this.avTransportSubscribed || !this.dataLoaded) {
          // Sets the top bit, which makes stateFlags negative, until both the transport
          // subscription and the data load have happened.
          this.stateFlags |= 0x80000000;
          this.updateFlags |= 1;
        }
        // Compact mode always turns auto play off.
        if (this.compactMode) {
          this.autoPlay2 = false;
        }
        if (this.needsUpdate) {
          appletThread.postToWorker(new PlayerActionTask(this, 0));
        }
        WifiWakeLock wifiWakeLock = JalrarenHelper.wifiAndPower;
        // The wake lock held for this applet is released once a cycle has run.
        if (wifiWakeLock != null) {
          wifiWakeLock.release(this);
        }
      }
      // An active state is reset to mode -1 and flagged with bit 1, outside the lock.
      if (this.state.isActive()) {
        this.state.mode = -1;
        this.stateFlags |= 1;
      }
      return true;
    }
    return false;
  }


  public final void scrollDown(ActionButton button, WidgetElement element) {
    PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) element.view;
    int layer = element.layer;
    int current;
    int count;
    int offset;
    // Layers 0, 2 and 6 page through entries and apply their offset. Layer 3 uses the separate
    // scroll index and item count. Any other layer is ignored.
    if (layer != 0 && layer != 6 && layer != 2) {
      if (layer != 3) {
        return;
      }
      current = this.currentScrollIndex;
      count = this.itemCount;
      offset = 0;
    } else {
      // No paging while dragging or while auto play is on.
      if (this.dragEnabled || this.autoPlay2) {
        return;
      }
      current = getSecondary();
      count = getPrimary();
      offset = getPlayingState();
    }
    int height = page.trackContainer.getHeight();
    int target;
    // Already scrolled to or past the content height, so the target is the last item.
    if (page.scrollView.getScrollY() >= height) {
      target = count - 1 - offset;
    } else if (height == 0) {
      target = 0;
    } else {
      int scrollY = page.scrollView.getScrollY();
      // Maps the bottom edge of the viewport to an item index by proportion. For example, content
      // of 1000 px, a viewport of 200, scrollY 300, 20 items and offset 0 give round(500 / 1000 *
      // 20) = 10, capped at the last index, 19.
      target = Math.min(Math.round((float) (page.scrollView.getHeight() + scrollY) / height * (count - offset)), count - 1 - offset);
    }
    int visibleCount = count - offset;
    int scrollTarget;
    if (visibleCount > 0) {
      // Converts the index back to a pixel position. With the numbers above, 10 / 20 * 1000 = 500.
      scrollTarget = (int) ((float) target / visibleCount * height);
    } else {
      scrollTarget = 0;
    }
    // Scrolling down never highlights index 0. In that case, or when the target is unchanged, only
    // an item whose bottom leaves the viewport triggers updateItem.
    if (target > 0 && target != current) {
      AXTextView view = page.getTextViewAt(target);
      AXTextView previousView = page.getTextViewAt(current);
      if (view != null && previousView != null) {
        applySelectedStyle(view);
        applyUnselectedStyle(previousView);
      }
      applyTitle(button);
    } else {
      int bottom = page.trackParams.height - 4 + scrollTarget;
      int scrollY = page.scrollView.getScrollY();
      if (bottom > page.scrollView.getHeight() + scrollY) {
        applyTitle(button);
      }
    }
    page.scrollView.smoothScrollTo(0, scrollTarget);
    int currentLayer = element.layer;
    if (currentLayer != 0 && currentLayer != 6 && currentLayer != 2) {
      if (currentLayer == 3) {
        this.currentScrollIndex = target;
      }
    } else {
      setIndex(target);
    }
  }


  public final void scrollUp(ActionButton button, WidgetElement element) {
    PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) element.view;
    int layer = element.layer;
    int current;
    int count;
    int offset;
    if (layer != 0 && layer != 6 && layer != 2) {
      if (layer != 3) {
        return;
      }
      current = this.currentScrollIndex;
      count = this.itemCount;
      offset = 0;
    } else {
      if (this.dragEnabled || this.autoPlay2) {
        return;
      }
      current = getSecondary();
      count = getPrimary();
      offset = getPlayingState();
    }
    int height = page.trackContainer.getHeight();
    int target;
    // Within the first viewport the target is always the first item.
    if (page.scrollView.getScrollY() <= page.scrollView.getHeight() && height > 0) {
      target = 0;
    } else {
      // Same proportion as scrolling down, but using the top edge minus one viewport. For example,
      // scrollY 700, a viewport of 200, 1000 px of content and 20 items give round(500 / 1000 *
      // 20) = 10.
      target = Math.round((float) (page.scrollView.getScrollY() - page.scrollView.getHeight()) / height * (count - offset));
    }
    int visibleCount = count - offset;
    int scrollTarget;
    if (visibleCount > 0) {
      scrollTarget = (int) ((float) target / visibleCount * height);
    } else {
      scrollTarget = 0;
    }
    if (target >= 0 && target != current) {
      AXTextView view = page.getTextViewAt(target);
      AXTextView previousView = page.getTextViewAt(current);
      if (view != null && previousView != null) {
        applySelectedStyle(view);
        applyUnselectedStyle(previousView);
      }
      applyTitle(button);
    } else if (scrollTarget < page.scrollView.getScrollY()) {
      applyTitle(button);
    }
    page.scrollView.smoothScrollTo(0, scrollTarget);
    int currentLayer = element.layer;
    if (currentLayer != 0 && currentLayer != 6 && currentLayer != 2) {
      if (currentLayer == 3) {
        this.currentScrollIndex = target;
      }
    } else {
      setIndex(target);
    }
  }


  public final void connectWithCredentials(final String username, final String password, final boolean premium, final int resultCode) {
    PandoraClient client = this.session;
    if (client != null) {
      // Clears every token and the station list, so the login below starts with no state from an
      // earlier session.
      client.serverSyncTime = null;
      client.localSyncTime = null;
      client.partnerId = null;
      client.partnerAuthToken = null;
      client.userAuthToken = null;
      client.stations = null;
      try {
        client.login(username, password, premium);
        // A successful login fills the list only when lastUri and savedCredentials are both set.
        // Otherwise the form opens with status 1, and its callback retries with the same
        // credentials.
        if (this.lastUri != null && this.savedCredentials != null) {
          populateList(resultCode);
        } else {
          this.thread.skipOnce = true;
          Intent intent = new Intent(this.thread.context.getBaseContext(), AccountCredentialsForm.class);
          intent.putExtra("status", 1);
          AccountCredentialsForm.setPendingCallback(new LoginTask(this, username, password, premium, resultCode));
          this.thread.context.startActivityForResult(intent, 100);
          // Navigation stays blocked until the form's callback runs.
          this.canNavigate = false;
        }
      } catch (ApiException e) {
        this.thread.skipOnce = true;
        Intent intent = new Intent(this.thread.context.getBaseContext(), AccountCredentialsForm.class);
        intent.putExtra("status", 2);
        AccountCredentialsForm.setPendingCallback(new PlaybackRequest(this, resultCode));
        this.thread.context.startActivityForResult(intent, 100);
        this.canNavigate = false;
      }
    }
  }


  public final void populateList(int resultCode) {
    // Only the request whose number still matches generation fills the list. An older call returns
    // without touching any view, and the loop below checks again after each station in case a
    // newer request has started meanwhile.
    if (resultCode == this.generation) {
      int stateIndex = this.state.index;
      // An index of -1 is sent as 255.
      postResult(new NetworkEvent(this, 0, stateIndex == -1 ? 255 : stateIndex));
      Set<WidgetElement> elements = getVisibleApplets(69);
      postNow(new MediaPlayerRefresher(this, elements, 0));
      int count;
      try {
        List<Station> stations = this.session.getStations();
        if (stations != null) {
          count = 0;
          for (Station station : stations) {
            // a newer request has replaced this one
            if (resultCode != this.generation) {
              return;
            }
            for (WidgetElement element : elements) {
              PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) element.view;
              TextStyle style = TextStyle.fromElement(element);
              AXTextView view = new AXTextView(this.thread.context);
              view.setHorizontalFadingEdgeEnabled(true);
              TextViewHelper.applyEllipsize(view, style, TextUtils.TruncateAt.MARQUEE, 1);
              view.setMaxLines(1);
              view.setAllCaps(false);
              view.setIncludeFontPadding(false);
              view.setLineSpacing(0.0F, 1.0F);
              // Gravity.START | Gravity.CENTER_VERTICAL.
              view.setGravity(8388627);
              view.setPadding(3, 0, 0, 0);
              view.setCompoundDrawables(this.iconMap.get(IconCache.instance().defaultKey), null, null, null);
              view.setCompoundDrawablePadding(5);
              MediaItem mediaItem = new MediaItem(this.iconMap);
              int nextCount = count + 1;
              mediaItem.index = count;
              mediaItem.kind2 = 1;
              mediaItem.objectId = station.stationId;
              mediaItem.kind = 1;
              mediaItem.albumArtUri = station.artUrl;
              mediaItem.payload = station;
              view.setTag(mediaItem);
              view.setId(mediaItem.index);
              view.setClickable(true);
              view.setText(station.stationName);
              mediaItem.applyStyle(style, view, page.textView);
              if (this.selectedIndex == mediaItem.index) {
                applySelectedStyle(view);
              } else {
                applyUnselectedStyle(view);
              }
              view.setHapticFeedbackEnabled(true);
              MenuClickListener stationAction = new MenuClickListener(view, this, 1);
              view.setOnCreateContextMenuListener(new PlaylistContextMenuListener(this, view, page, mediaItem, stationAction));
              view.setOnTouchListener(new ItemPressListener(this));
              postNow(new app.applet.DispatchRunnable2(page, view, 6));
              count = nextCount;
            }
          }
        } else {
          count = 0;
        }
      } catch (RuntimeException e) {
        this.dragEnabled = true;
        postNow(new MediaPlayerRefreshTask(this, 3));
        this.connected = false;
        this.rootTag = "_axroot_";
        this.pageSize = 256;
        onIdle();
        return;
      }
      this.stationCount = count;
      // A pending container becomes the new root only after the list is built, and it is cleared
      // either way.
      String pendingContainer = this.containerId;
      if (pendingContainer != null) {
        this.rootTag = pendingContainer;
      }
      this.containerId = null;
      for (WidgetElement element : elements) {
        PagingScrollView2 scrollView = ((PageHostView.SlidingPageView) element.view).scrollView;
        // Scrolling to the current position with scrollChanged set makes each view rerun its
        // scroll handling without moving.
        scrollView.scrollChanged = true;
        scrollView.scrollTo(0, scrollView.getScrollY());
      }
    }
  }


  // 32 plays, 64 pauses, 128 stops
  public final void sendTransportAction(int command, boolean updateState) {
    try {
      if (this.avTransport != null) {
        String action;
        ActionArgument[] arguments;
        if (command == 32) {
          // The local transport state changes only when updateState is true, before the request is
          // sent.
          if (updateState) {
            dispatchMediaCommand(6);
          }
          action = "Play";
          arguments = new ActionArgument[]{new ActionArgument("InstanceID", "0"), new ActionArgument("Speed", "1")};
          // Starting playback resets elapsedMs to 10000 unless elapsedFrozen is set.
          if (!this.elapsedFrozen) {
            this.elapsedMs = 10000;
          }
        } else if (command == 64) {
          if (updateState) {
            dispatchMediaCommand(7);
          }
          action = "Pause";
          arguments = new ActionArgument[]{new ActionArgument("InstanceID", "0")};
        } else if (command == 128) {
          if (updateState) {
            dispatchMediaCommand(8);
          }
          action = "Stop";
          arguments = new ActionArgument[]{new ActionArgument("InstanceID", "0")};
        } else {
          action = null;
          arguments = null;
        }
        // Any exception from the call is ignored, so a failed command leaves no trace here.
        this.avTransport.invokeAction(action, arguments, null, null, null);
      }
    } catch (Exception e) {}
  }


	@Override
	public final boolean addApplet(WidgetElement _stackLayout) {
		// The text style's dirty flag is consumed here, so only the first call after it is set sees
		// true. That call also skips the item-count check in layer 3.
		boolean navImages = textStyle.dirty;
		if (navImages) {
			textStyle.dirty = false;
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
					textStyle.textColor = Integer.parseInt(navAll[1], 16) | (255 << 24);
					textStyle.backgroundColor = Integer.parseInt(navAll[2], 16) | (255 << 24);
					textStyle.transparent = navAll[3].equalsIgnoreCase("YES");
					textStyle.accentColor = Integer.parseInt(navAll[4], 16) | (255 << 24);
					textStyle.highlightTextColor = Integer.parseInt(navAll[5], 16) | (255 << 24);
					textStyle.highlightColor = Integer.parseInt(navAll[6], 16) | (255 << 24);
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

					textStyle.fontStyle = _fontStyle;
					textStyle.fontSize = Integer.parseInt(navAll[8]);
					String fileName = navAll[9];
					int fontStyle = textStyle.fontStyle;
					AppState appState = JalrarenHelper.session;
					Typeface typeface;
					if (!JalrarenHelper.systemFonts) {
						int bold = fontStyle & 1;
						// When bit 1 or 2 is set, a style suffix is appended to the file name
						// from field 9. Both bits set give "+B+I".
						if (bold != 0 && (fontStyle & 2) != 0) {
							fileName = fileName + "+B+I";
						} else if ((fontStyle & 2) != 0) {
							fileName = fileName + "+I";
						} else if (bold != 0) {
							fileName = fileName + "+B";
						}

						// Reuse an already loaded font, else load it from the font directory
						FontStyle font = null;
						boolean found = false;
						// Fonts are cached in appState.fontStyles by name, so each file is loaded at
						// most once. A missing file leaves the typeface null.
						for (int i = 0; i < appState.fontStyles.size(); i++) {
							font = appState.fontStyles.get(i);
							if (font.fontName.equals(fileName)) {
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

					textStyle.gravity = this.textStyle.gravity;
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
						textStyle.ellipsize = Integer.parseInt(navAll[14]);
						textStyle.minFontSize = Integer.parseInt(navAll[15]);
						textStyle.maxFontSize = Integer.parseInt(navAll[16]);

						float unitValue = Float.parseFloat(navAll[17]);
						int unitType = Integer.parseInt(navAll[18]);
						YogaUnit unit = YogaUnit.fromInt(unitType);
						// A size is taken only for a concrete unit with a non-zero value; AUTO,
						// UNDEFINED or 0 keep the copied value.
						if (unit != YogaUnit.AUTO && unit != YogaUnit.UNDEFINED && unitValue != 0.0) {
							textStyle.lineHeight = YogaValue.obtainFrom(unitValue, unit);
						}
					} else {
						textStyle.fontFamily = FontStyle.SCALED;
					}
					nav = textStyle;
				} else {
					nav = null;
				}
			}

			// With no style fields, the shared TextStyle in textStyle.optionalData is assigned and
			// overwritten. Every such element therefore shares one instance.
			if (nav == null) {
				if (textStyle.optionalData instanceof TextStyle) {
					TextStyle cfg = (TextStyle) textStyle.optionalData;
					_stackLayout.zoneHolder = cfg;
					cfg.textColor = textStyle.textColor;
					cfg.backgroundColor = textStyle.backgroundColor;
					cfg.transparent = textStyle.transparent;
					cfg.fontStyle = textStyle.fontStyle;
					cfg.fontSize = (int) textStyle.fontSize;
					cfg.typeface = textStyle.typeface;
					cfg.gravity = textStyle.gravity;
					cfg.fontFamily = textStyle.background;
					cfg.lineHeight = textStyle.lineHeight;
					cfg.ellipsize = textStyle.ellipsize;
					cfg.minFontSize = textStyle.minFontSize;
					cfg.maxFontSize = textStyle.maxFontSize;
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
					listener = new PlaybackCallback(this);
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
	public final boolean setCurrentPage(Page2 page) {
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
								addItem(currentItem, connection, level, listener);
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
				Source zo = (currentTouchTarget < 0 || currentTouchTarget >= ZoneManager.MAX_ZONES) ? null : ZoneManager.getInstance().zones[currentTouchTarget].getSource();
				if (zo == null) {
					if ((state.flags & 0x10) != 0) {
						state.flags |= 1;
						state.mode = -1;
					} else {
						hideOverlays();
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
					hideOverlays();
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
							selectController(currentTouchTarget);
						}

						state.index = currentTouchTarget;
						Source zo = ZoneManager.getInstance().zones[currentTouchTarget].getSource();
						if (zo != null) {
							state.currentId = (byte) zo.index;
						}

						stateFlags |= 1;
					}

					hideOverlays();
					return;
				}
			}

			// Check for a player
			CommandHolder player = ZoneManager.getInstance().zones[currentTouchTarget].boundInput;
			if (player == null) {
				hideOverlays();
				return;
			} else if (state.hasValidIndex()) {
				if (ZoneManager.getInstance().zones[state.index].boundInput != player) {
					if (ZoneManager.getInstance().zones[currentTouchTarget].getMediaSource() == null) {
						hideOverlays();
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
							if (destination != null && (destination.type == 20 || destination.isHost()))
								flags = 1;
						} else if (primarySrc != null && primarySrc.isMediaSource() && ZoneManager.getInstance().zones[currentTouchTarget].boundInput != null && ZoneManager.getInstance().zones[currentTouchTarget].boundInput.isHost()) {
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

				selectController(currentTouchTarget);
				// Bits 1 and 8 both clear.
				if ((state.flags & 9) == 0) {
					final DistributedSource primarySrc = ZoneManager.getInstance().zones[currentTouchTarget].getMediaSource();
					if (primarySrc != null && primarySrc.zoneLink != player) {
						if (primarySrc.linkedIndex - 18 == state.mode) {
							state.group = state.mode;
							state.currentId = (byte) primarySrc.index;
							state.mode = ByteSearch.modeOf(state.currentId);
						}
					}
				}
			}

			showAllViews();
			state.index = currentTouchTarget;

			if (textStyle.id > 589815 && state.isActive()) {
				stateFlags = stateFlags | 1;
			}

			syncSelection(true, false);
		}

		if (!state.isActive() && state.hasValidIndex() && (ZoneManager.getInstance().zones[state.index].boundInput != null)) {
			final CommandHolder player = ZoneManager.getInstance().zones[state.index].boundInput;
			// Versions up to 4.5 are accepted, comparing major first, so 3.9 passes.
			autoplay = player.type == 0 || (player.type == 1 && (player.major < 4 || (player.major == 4 && player.minor <= 5)));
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


    // Handles one packet from the player; its first byte gives the packet type.
    public final void handlePacket(byte[] rawData, int offset, int len) {
        AppletSocketThread host;
        // Only the validity check and the host read run under the lock. The packet itself is
        // handled outside it, with lists and queues locked separately.
        synchronized (this) {
            if (len == 0 || !isValidSource(state.index, true)) {
                return;
            }
            host = thread;
        }
        ZoneManager.Source source = findZoneState();
        // Packets are ignored while closing or when there is no connection.
        if (source != null && !this.closing && this.connection != null) {
            byte packetType = rawData[offset];
            // premiumStatus is the value sent as "status" when the premium bit of packet 22 is
            // set.
            int premiumStatus = 2;
            packet: switch (packetType) {
                case 0:
                    {
                        if (len < 2) {
                            break;
                        }
                        float scroll = 0.0F;
                        // These four states are read before the status byte is applied, so each
                        // change can be detected by comparing them afterward.
                        boolean wasUnsupported = isUnsupported();
                        boolean couldSeek = canSeek();
                        boolean wasPlaying = canReconcile();
                        boolean hadCachingEnabled = refreshControlState();
                        source.setShortValue(rawData[offset + 1], this.connection);
                        boolean seekReflectedNow = canSeek();
                        // The supported state did not change. Only seek capability and the first
                        // status need handling here, and resetPlayer runs once, on the first
                        // status packet.
                        if (wasUnsupported == isUnsupported()) {
                            if (!wasUnsupported) {
                                if (seekReflectedNow) {
                                    flagsAndPagerState |= 0x8000;
                                    dispatchMediaCommand(7);
                                } else {
                                    dispatchMediaCommand(6);
                                }
                            }
                            if (!playerExpanded && couldSeek != seekReflectedNow) {
                                elapsedMs = 10000;
                            }
                            if (firstStatus) {
                                queuePrevious();
                                flagsAndPagerState |= 0x4000;
                                firstStatus = false;
                            }
                        } else {
                            queuePrevious();
                            if (!wasUnsupported) {
                                resetBrowseState(true);
                                int itemCount = getPrimary();
                                int mediaOffset = getSecondary();
                                // This keeps the scroll position as a fraction of the rows after
                                // the playing-state offset. For example, 30 of 120 rows gives
                                // 0.25. When there are no such rows the fraction stays 0 instead
                                // of dividing by zero.
                                float customScrolling = itemCount - getPlayingState() > 0
                                        ? (float) mediaOffset / (itemCount - getPlayingState()) : scroll;
                                // The 20 ms delay lets resetPlayer and resetBrowseState take
                                // effect before the scroll is restored.
                                postDelayed(new ScrollTask(this, customScrolling, 0), 20);
                            } else {
                                flagsAndPagerState |= 0x4000;
                                elapsedMs = 10000;
                                postNow(new MediaPlayerTask3(this, 1));
                                if (seekReflectedNow) {
                                    flagsAndPagerState |= 0x8000;
                                }
                            }
                        }
                        // Within the first 30 s of uptime, a player that just became supported can
                        // enable its zone. This only happens when flag 0x10 is set and the index
                        // passes hasValidIndex, which guards the zones array.
                        if ((state.flags & 0x10) != 0 && wasUnsupported && !isUnsupported() && uptimeMs <= 30000) {
                            ZoneManager zoneManager = ZoneManager.getInstance();
                            if (state.hasValidIndex() && !zoneManager.zones[state.index].powered) {
                                ZoneManager.ZoneSet zoneSet = zoneManager.zoneSetAt(state.index);
                                if (zoneSet != null && zoneSet.shared) {
                                    for (ZoneManager.Zone zone : zoneSet.zones) {
                                        zone.muted = false;
                                        zone.powered = true;
                                    }
                                } else {
                                    zoneManager.zones[state.index].powered = true;
                                    zoneManager.zones[state.index].muted = false;
                                }
                                byte[] enabledMsg = new StringBuilder("01").append(ByteSearch.encodeZone(state.index))
                                        .append("01\r\n").toString().getBytes();
                                // The zone message goes through AppRuntime when it is connected,
                                // otherwise through ListenerRegistry.
                                if (AppRuntime.getInstance().isConnected()) {
                                    AppRuntime.getInstance().send(enabledMsg, enabledMsg.length);
                                } else {
                                    ListenerRegistry.getInstance().send(enabledMsg, enabledMsg.length);
                                }
                                zoneManager.notifyMatching(new NetworkEvent(this, 1, state.index));
                            }
                        }
                        if (hadCachingEnabled != refreshControlState() && !hadCachingEnabled && hidden) {
                            postUpdate();
                        }
                        if (!hidden && canReconcile() != wasPlaying) {
                            Set<WidgetElement> visibleApplets = getVisibleApplets(69);
                            if (!wasPlaying) {
                                postNow(new PlayerViewTask(this, visibleApplets, 1));
                            } else if (!visibleApplets.isEmpty()) {
                                postNow(new MediaPlayerTask2(this, visibleApplets, 1));
                            }
                        }
                        int zoneIndex;
                        // An unset zone index of -1 is reported as 255.
                        postResult(new NetworkEvent(this, 131072, (zoneIndex = state.index) == -1 ? 255 : zoneIndex));
                        break;
                    }
                case 1:
                    if (len >= 8) {
                        // Counts and indexes are 16-bit big-endian from two unsigned bytes. For
                        // example, 0x01 0x2C gives 300. Header layout: start, count, begin index,
                        // flags at offset 7, and optionally a sequence at 8 and a window end at 9
                        // and 10. totalItems is start plus count.
                        int start = listStart = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 2]);
                        int previousEnd = totalItems;
                        int end = start + (JalrarenHelper.toUnsigned(rawData[offset + 3]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 4]));
                        totalItems = end;
                        int beginIndex = JalrarenHelper.toUnsigned(rawData[offset + 5]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 6]);
                        int flagsOffset = offset + 7;
                        subList = (rawData[flagsOffset] & 1) != 0;
                        boolean partial;
                        if ((rawData[flagsOffset] & 2) != 0) {
                            partial = true;
                        } else {
                            partial = false;
                        }
                        partialList = partial;
                        short sequence;
                        if (len >= 9) {
                            // The & 0xff keeps the wire sequence in 0 to 255, so -1 can only mean
                            // that the byte is absent.
                            sequence = (short) (rawData[offset + 8] & 0xff);
                        } else {
                            sequence = -1;
                        }
                        sequenceCheck: {
                            if (sequence == -1) {
                                // No sequence byte came with this header, so listSequence is
                                // bumped within its private range above 255. A one-byte wire
                                // sequence (0 to 255) can then never match it, and tasks still
                                // holding an older value see the change. If the short wraps past
                                // 32767 it turns negative and is reset to 256 here.
                                int next = listSequence;
                                if (next > 255) {
                                    next++;
                                    listSequence = (short) next;
                                } else {
                                    listSequence = 256;
                                }
                                // Setting previousEnd to 0 forces a full rebuild. startLine
                                // becomes 0 below, so items are cleared and every row label is
                                // created again.
                                previousEnd = 0;
                            } else if (partial && len >= 11) {
                                if (listSequence != sequence) {
                                    listSequence = sequence;
                                    previousEnd = 0;
                                }
                                int high = JalrarenHelper.toUnsigned(rawData[offset + 9]) << 8;
                                partialEnd = JalrarenHelper.toUnsigned(rawData[offset + 10]) | high;
                            } else {
                                Device currentEntry = this.currentEntry;
                                if (currentEntry != null) {
                                    CommandHolder mediaVersion = currentEntry.cache;
                                    // Only peers newer than 1.2 get their wire sequence trusted
                                    // when the header is not partial. Older peers, or a missing
                                    // controlPoint, fall through to the local counter and a full
                                    // rebuild.
                                    if (mediaVersion.major > 1 || (mediaVersion.major == 1 && mediaVersion.minor > 2)) {
                                        if (listSequence != sequence) {
                                            listSequence = sequence;
                                            previousEnd = 0;
                                        }
                                        break sequenceCheck;
                                    }
                                }
                                int next = listSequence;
                                if (next > 255) {
                                    next++;
                                    listSequence = (short) next;
                                } else {
                                    listSequence = 256;
                                }
                                previousEnd = 0;
                            }
                        }
                        stateFlags2 &= ~0x2008;
                        pendingScroll = -5000;
                        if (!dragEnabled && !keepScroll) {
                            scrollPending = false;
                        }
                        // Updates queued for the old list are dropped so they cannot land on rows
                        // of the new list.
                        for (WidgetElement pageElement : getVisibleApplets(69)) {
                            PageHostView.SlidingPageView pageView = (PageHostView.SlidingPageView) pageElement.view;
                            synchronized (pageView.textViews) {
                                pageView.textViews.clear();
                            }
                        }
                        // A begin index outside the new list, or before the offset, selects row 0.
                        if (beginIndex >= getPlayingState() && beginIndex < end) {
                            seekInt = beginIndex - getPlayingState();
                        } else {
                            seekInt = 0;
                        }
                        int startLine;
                        // previousEnd is the list end from before this header, made relative by
                        // subtracting getPlayingState(). With an old end of 40, a new end of 60
                        // and an offset of 0, only rows 40 to 59 get new labels.
                        if (previousEnd > 0) {
                            startLine = previousEnd - getPlayingState();
                        } else {
                            startLine = 0;
                        }
                        if (startLine == 0) {
                            scrollTarget = seekInt;
                            fetching = false;
                            requestedCount = 0;
                            flagsAndPagerState |= 0x1000;
                            fetchPending = false;
                            pagerState = 1;
                            // Items are cleared only after labels were created, so an untouched
                            // list is left alone.
                            synchronized (pendingViews) {
                                if (autoPlay) {
                                    pendingViews.clear();
                                }
                            }
                        } else {
                            // The header adds no rows past the old end, so nothing is built. The
                            // break leaves the switch, but the refresh check after it still runs.
                            if (previousEnd >= end) {
                                break;
                            }
                            if (requestedCount >= previousEnd) {
                                flagsAndPagerState |= 0x1000;
                                fetchPending = false;
                            }
                            pagerState = 2;
                        }
                        synchronized (pendingViews) {
                            int lastMediaId = end - getPlayingState();
                            // One label per new row. MediaItem.index is the row number relative to
                            // the offset, and it also serves as the view id, so the lookup in
                            // packet 4 can match on it.
                            for (; startLine < lastMediaId; startLine++) {
                                autoPlay = true;
                                AXTextView mediaItemLabel = new AXTextView(thread.context);
                                mediaItemLabel.setHorizontalFadingEdgeEnabled(true);
                                mediaItemLabel.setMaxLines(1);
                                mediaItemLabel.setAllCaps(false);
                                mediaItemLabel.setIncludeFontPadding(false);
                                mediaItemLabel.setLineSpacing(0.0F, 1.0F);
                                mediaItemLabel.setGravity(8388627);
                                mediaItemLabel.setPadding(3, 0, 0, 0);
                                mediaItemLabel.setCompoundDrawablePadding(5);
                                MediaItem item = new MediaItem(iconMap);
                                item.index = startLine;
                                mediaItemLabel.setTag(item);
                                mediaItemLabel.setId(item.index);
                                mediaItemLabel.setClickable(true);
                                mediaItemLabel.setSelected(false);
                                mediaItemLabel.setHapticFeedbackEnabled(true);
                                PlaybackMenuClickListener ctxMenuInflater = new PlaybackMenuClickListener(this, mediaItemLabel, item, 1);
                                mediaItemLabel.setOnCreateContextMenuListener(new MediaContextMenuListener(this, ctxMenuInflater, 0));
                                mediaItemLabel.setOnTouchListener(new JalrarenMediaPlayerTouchListener(this, mediaItemLabel));
                                pendingViews.add(mediaItemLabel);
                            }
                        }
                        // Library entries are appended after totalItems only for a top-level list,
                        // never for a sublist. Pandora is added only while the player is not
                        // active.
                        if (!subList) {
                            CachedResponse catalog = currentContainer;
                            if (catalog != null) {
                                synchronized (catalog) {
                                    if (!isFirstDevice) {
                                        addPlayerItem(totalItems, thread.context.getString(com.jalraren.mobileapp.R.string.local_music_library), "0", 0,
                                                (Drawable) iconMap.get(IconCache.getInstance().localLibraryIcon), false);
                                    }
                                    if (!state.isActive() && hasPandora) {
                                        addPlayerItem(totalItems, thread.context.getString(com.jalraren.mobileapp.R.string.pandora_service), "1", 1,
                                                (Drawable) iconMap.get(IconCache.getInstance().pandoraIcon), false);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    if (len >= 3) {
                        int itemIndex = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 2]);
                        int end = totalItems;
                        if (itemIndex < end) {
                            if (itemIndex < getPlayingState()) {
                                seekInt = 0;
                            } else {
                                seekInt = itemIndex - getPlayingState();
                            }
                            short sequence = listSequence;
                            int flags = stateFlags2;
                            if ((flags & 8) != 0) {
                                elapsedMs = 10000;
                            }
                            scrollPending = false;
                            // Clears bits 0x2008 of stateFlags2, as the list header does.
                            stateFlags2 = flags & ~0x2008;
                            pendingScroll = -5000;
                            Set<WidgetElement> visibleApplets = getVisibleApplets(65);
                            if (!hidden && !visibleApplets.isEmpty()) {
                                postNow(new ListRefreshTask2(this, visibleApplets, sequence));
                            }
                            if (len >= 4) {
                                short previous = selectionSequence;
                                int sequenceOffset = offset + 3;
                                // A repeated selection sequence byte means this selection was
                                // already handled, so resetBrowseState is skipped. The byte is
                                // signed, so a wire value of 0xFF reads as -1 and matches the
                                // initial selectionSequence.
                                if (previous == rawData[sequenceOffset]) {
                                    break;
                                }
                                selectionSequence = (short) rawData[sequenceOffset];
                            } else {
                                // Without a sequence byte every selection counts as new.
                                selectionSequence++;
                            }
                            resetBrowseState(false);
                            break;
                        }
                        // A selection past totalItems is kept only when it falls inside the partial
                        // window. The flag is then set, and the row is matched once it arrives.
                        if (partialList) {
                            int windowEnd = partialEnd;
                            if (end < windowEnd && itemIndex < windowEnd) {
                                seekInt = itemIndex - getPlayingState();
                                flagsAndPagerState |= 0x10000000;
                            }
                        }
                    }
                    break;
                case 3:
                    {
                        // The whole payload after the type byte becomes the text, decoded with the
                        // platform default charset. A one-byte packet gives an empty string.
                        this.datastore.title = new String(rawData, offset + 1, len - 1);
                        String statusText = this.datastore.title;
                        if (!hidden) {
                            Set<WidgetElement> visibleApplets = getVisibleApplets(69);
                            if (!visibleApplets.isEmpty()) {
                                postNow(new MediaPlayerTask2(this, visibleApplets, 1));
                            }
                        }
                        break;
                    }
                case 4:
                    if (!hidden && len >= 3) {
                        int itemIndex = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 2]);
                        if (itemIndex < totalItems) {
                            String text = new String(rawData, offset + 3, len - 3);
                            // Empty item text is ignored. The label is updated in place when its
                            // row is already built, otherwise a task is posted for the views.
                            if (!text.isEmpty()) {
                                Set<WidgetElement> visibleApplets = getVisibleApplets(69);
                                PlayerItemUpdater task = new PlayerItemUpdater(this, visibleApplets, itemIndex, text);
                                if (!visibleApplets.isEmpty()) {
                                    synchronized (pendingViews) {
                                        if (autoPlay) {
                                            int position = itemIndex - getPlayingState();
                                            if (position >= 0) {
                                                Iterator iterator = pendingViews.iterator();
                                                while (true) {
                                                    int found;
                                                    if (iterator.hasNext()) {
                                                        AXTextView view = (AXTextView) iterator.next();
                                                        if (position != ((MediaItem) view.getTag()).index) {
                                                            continue;
                                                        }
                                                        setItemText(view, itemIndex, text);
                                                        found = 1;
                                                    } else {
                                                        found = 0;
                                                    }
                                                    if (found == 0) {
                                                        postNow(task);
                                                    }
                                                    break;
                                                }
                                            }
                                        } else {
                                            postNow(task);
                                        }
                                    }
                                    byte pendingPagerState = pagerState;
                                    if (pendingPagerState != 0) {
                                        short sequence = listSequence;
                                        pagerState = 0;
                                        // The refresh is held back until 300 ms have passed since
                                        // lastUpdateMillis. For example, 120 ms after the last
                                        // update the delay is 180 ms, and after 400 ms it is 0.
                                        // pagerState is cleared first, so only one updater is
                                        // posted per header.
                                        postDelayed(new PlayerViewUpdater(this, sequence, pendingPagerState, visibleApplets),
                                                Math.min(300,
                                                Math.max(0, 300 - (int) (System.currentTimeMillis() - lastUpdateMillis))));
                                    }
                                } else {
                                    synchronized (pendingViews) {
                                        if (autoPlay) {
                                            int position = itemIndex - getPlayingState();
                                            if (position >= 0) {
                                                Iterator iterator = pendingViews.iterator();
                                                while (true) {
                                                    int found;
                                                    if (iterator.hasNext()) {
                                                        AXTextView view = (AXTextView) iterator.next();
                                                        if (position != ((MediaItem) view.getTag()).index) {
                                                            continue;
                                                        }
                                                        setItemText(view, itemIndex, text);
                                                        found = 1;
                                                    } else {
                                                        found = 0;
                                                    }
                                                    if (found == 0) {
                                                        postNow(task);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Reaching the last requested row sets the flag again, so more rows
                            // can be asked for.
                            if (itemIndex >= requestedCount - 1) {
                                flagsAndPagerState |= 0x1000;
                            }
                            break;
                        }
                        new String(rawData, offset + 3, len - 3);
                    }
                    break;
                case 5:
                    {
                        this.datastore.artist = new String(rawData, offset + 1, len - 1);
                        Set<WidgetElement> visibleApplets = getVisibleApplets(227);
                        if (!visibleApplets.isEmpty()) {
                            postNow(new ViewBatchAction(visibleApplets, 0));
                            dispatchMediaCommand(2);
                        }
                        break;
                    }
                case 6:
                    {
                        this.datastore.album = new String(rawData, offset + 1, len - 1);
                        Set<WidgetElement> visibleApplets = getVisibleApplets(227);
                        if (!visibleApplets.isEmpty()) {
                            postNow(new SetNotifyTask(visibleApplets, 0));
                            dispatchMediaCommand(1);
                        }
                        break;
                    }
                case 7:
                    {
                        this.datastore.title = new String(rawData, offset + 1, len - 1);
                        Set<WidgetElement> visibleApplets = getVisibleApplets(227);
                        if (!visibleApplets.isEmpty()) {
                            postNow(new ViewSetTask(visibleApplets, 0));
                            dispatchMediaCommand(0);
                        }
                        break;
                    }
                case 8:
                    {
                        Set<WidgetElement> visibleApplets = getVisibleApplets(227);
                        Iterator<WidgetElement> iterator = visibleApplets.iterator();
                        do {
                            if (!iterator.hasNext()) {
                                // Labelled break: with no visible applet that shows artwork, the
                                // URL is not built. The switch is left and the refresh check still
                                // runs.
                                break packet;
                            }
                        } while (!TextStyle.fromElement(iterator.next()).isBold);
                        // The artwork host is controlPoint while the player is active, otherwise
                        // the host thread's endpoint.
                        String artworkUrl = buildArtworkUrl(rawData, offset + 1, len - 1, state.isActive() ? this.currentEntry : thread.endpoint);
                        thread.postToHandler(new PlayerItemUpdater(this, visibleApplets, 1, artworkUrl));
                        break;
                    }
                case 9:
                    if (len >= 3 && !isUnsupported()) {
                        MediaInfo datastore = this.datastore;
                        int high = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8;
                        // The wire value is in seconds. For example, 0x00 0x5A is 90 s, or 90000
                        // ms. The maximum, 65535 s, still fits an int in milliseconds.
                        datastore.position = (JalrarenHelper.toUnsigned(rawData[offset + 2]) | high) * 1000;
                        // A duration packet sets durationPending, so command 5 is dispatched once,
                        // on the first position after it.
                        if (durationPending) {
                            dispatchMediaCommand(5);
                            durationPending = false;
                        }
                        Set<WidgetElement> visibleApplets = getVisibleApplets(227);
                        Iterator<WidgetElement> iterator = visibleApplets.iterator();
                        while (true) {
                            int found;
                            if (iterator.hasNext()) {
                                TextStyle style = TextStyle.fromElement(iterator.next());
                                // The track task is posted only when some visible applet shows
                                // progress or time.
                                if (!style.isSelectable && !style.isItalic) {
                                    continue;
                                }
                                found = 1;
                            } else {
                                found = 0;
                            }
                            if (found != 0) {
                                postNow(new TrackUpdateTask(visibleApplets, 0));
                            }
                            break;
                        }
                    }
                    break;
                case 10:
                    if (len >= 3 && !isUnsupported()) {
                        MediaInfo datastore = this.datastore;
                        int high = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8;
                        datastore.duration = (JalrarenHelper.toUnsigned(rawData[offset + 2]) | high) * 1000;
                        dispatchMediaCommand(4);
                        durationPending = true;
                        Set<WidgetElement> visibleApplets = getVisibleApplets(227);
                        Iterator<WidgetElement> iterator = visibleApplets.iterator();
                        while (true) {
                            int found;
                            if (iterator.hasNext()) {
                                TextStyle style = TextStyle.fromElement(iterator.next());
                                if (!style.isSelectable && !style.isItalic) {
                                    continue;
                                }
                                found = 1;
                            } else {
                                found = 0;
                            }
                            if (found != 0) {
                                postNow(new PlayerSetRunnable(this, visibleApplets, 0));
                            }
                            break;
                        }
                    }
                    break;
                case 11:
                    {
                        if (len < 2) {
                            break;
                        }
                        byte changedOutputMethod = rawData[offset + 1];
                        // 0xFF, read as -1, carries no buffering change and is ignored.
                        if (changedOutputMethod != -1) {
                            for (WidgetElement element : getVisibleApplets(227)) {
                                TextStyle style = TextStyle.fromElement(element);
                                MediaInfo.PlayerOverlayView playingTrackLayout = ((PageHostView.PlayingTrackHolder) element.view).getPlayingTrackLayout();
                                if (style.isSelectable) {
                                    // Layout mode 0 takes the status task and mode 2 the message
                                    // task. Any other mode is skipped.
                                    int layoutMode = playingTrackLayout.textMode;
                                    if (layoutMode != 0) {
                                        if (layoutMode != 2) {
                                            continue;
                                        }
                                        postNow(new BufferingMessageTask(this, playingTrackLayout, changedOutputMethod));
                                        continue;
                                    }
                                    postNow(new BufferingStatusTask(this, playingTrackLayout, changedOutputMethod));
                                }
                            }
                        }
                        break;
                    }
                case 12:
                    {
                        if (len < 2) {
                            break;
                        }
                        int previousOptions = this.options;
                        // Options are one low byte, plus an optional high byte when len is at
                        // least 3.
                        short low = (short) (this.options = JalrarenHelper.toUnsigned(rawData[offset + 1]));
                        if (len >= 3) {
                            this.options = JalrarenHelper.toUnsigned(rawData[offset + 2]) << 8 | low;
                        }
                        int zoneIndex;
                        postResult(new NetworkEvent(this, 0, (zoneIndex = state.index) == -1 ? 255 : zoneIndex));
                        Set<WidgetElement> appletsByBit = getAppletsByBit(3);
                        // When bit 0x400 goes from set to clear, the queue is emptied and its
                        // views rebuilt. A bit that stays clear does nothing.
                        if (!appletsByBit.isEmpty() && (previousOptions & 0x400) != 0 && (this.options & 0x400) == 0) {
                            synchronized (this.queueItems) {
                                queueCount = 0;
                                this.queueScroll = 0;
                                this.queueItems.clear();
                                queueLoaded = 0;
                            }
                            postNow(new PlayerViewTask(this, appletsByBit, 0));
                        }
                        queueSeek((this.options & 0x200) != 0);
                        break;
                    }
                case 13:
                    if (len >= 2) {
                        // Stored unsigned, so the range is 0 to 255.
                        maxInputValue = JalrarenHelper.toUnsigned(rawData[offset + 1]);
                    }
                    break;
                case 16:
                    if (!hidden && len >= 4) {
                        int previousCount = queueCount;
                        int count = queueCount = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 2]);
                        boolean partial;
                        if ((rawData[offset + 3] & 1) != 0) {
                            partial = true;
                        } else {
                            partial = false;
                        }
                        partialQueue = partial;
                        if (partial && len >= 7) {
                            short sequence = queueSequence;
                            int sequenceOffset = offset + 4;
                            if (sequence != rawData[sequenceOffset]) {
                                queueSequence = (short) rawData[sequenceOffset];
                                // A new wire sequence invalidates every loaded queue row.
                                // previousCount of -1 takes the full-reset path below.
                                previousCount = -1;
                            }
                            int high = JalrarenHelper.toUnsigned(rawData[offset + 5]) << 8;
                            queuePartialEnd = JalrarenHelper.toUnsigned(rawData[offset + 6]) | high;
                        } else {
                            // A non-partial header always starts a new queue generation, and its
                            // window covers the whole count.
                            queueSequence++;
                            queuePartialEnd = count;
                            previousCount = -1;
                        }
                        // Clears bit 0x20000000 of stateFlags2.
                        stateFlags2 &= 0xdfffffff;
                        synchronized (this.queueItems) {
                            if (partialQueue) {
                                int selected = this.queueSelected;
                                if (selected < queuePartialEnd && selected >= queueCount) {
                                    flagsAndPagerState |= 0x20000000;
                                }
                            }
                        }
                        if (previousCount == -1) {
                            queueFetching = false;
                            int currentScroll = this.queueScroll;
                            int visibleEnd = currentScroll + 16;
                            int total = queueCount;
                            if (visibleEnd > total) {
                                // Near the end of the queue the window is pulled back so 16 rows
                                // still fit. With queueScroll 10 and queueCount 20, visibleEnd is
                                // 26, so the start becomes max(0, 20 - 26 + 10) = 4. A queue
                                // shorter than 16 starts at 0.
                                queueScrollStart = Math.max(0, total - visibleEnd + currentScroll);
                            } else {
                                queueScrollStart = currentScroll;
                            }
                            queueRequested = 0;
                            flagsAndPagerState |= 0x100000;
                            Set<WidgetElement> appletsByBit = getAppletsByBit(3);
                            if (!appletsByBit.isEmpty()) {
                                synchronized (this.queueItems) {
                                    this.queueItems.clear();
                                    queueLoaded = 0;
                                    this.queueScroll = 0;
                                }
                                postNow(new MediaPlayerTask2(this, appletsByBit, 0));
                            }
                            break;
                        }
                        // The queue size changed within the same sequence. If requests had already
                        // reached the old count, queueRequested is rewound to it and the fetch
                        // flag is set again.
                        if (previousCount != queueCount && queueRequested >= previousCount) {
                            queueRequested = previousCount;
                            flagsAndPagerState |= 0x100000;
                        }
                    }
                    break;
                case 17:
                    if (!hidden && len >= 3 && !getAppletsByBit(3).isEmpty()) {
                        int itemIndex = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 2]);
                        // Queue rows beyond queueCount are dropped. Accepted rows carry the
                        // current queueSequence.
                        if (itemIndex < queueCount) {
                            String label = new String(rawData, offset + 3, len - 3);
                            short sequence = queueSequence;
                            MediaItem mediaItem = new MediaItem(drawableCache);
                            mediaItem.kind2 = 1;
                            mediaItem.subtitle = label;
                            mediaItem.index = itemIndex;
                            insertItem(mediaItem, itemIndex, sequence);
                            if (itemIndex >= queueRequested - 1) {
                                flagsAndPagerState |= 0x100000;
                            }
                        }
                    }
                    break;
                case 18:
                    if (!hidden && len >= 5) {
                        int first = (JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 2])) - getPlayingState();
                        int last = (JalrarenHelper.toUnsigned(rawData[offset + 3]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 4])) - getPlayingState();
                        String url = buildArtworkUrl(rawData, offset + 5, len - 5, this.currentEntry);
                        if (first >= 0) {
                            short sequence = listSequence;
                            synchronized (pendingViews) {
                                // Rows below childCount already exist in the page view, so their
                                // artwork is posted to the view. Rows from childCount up to
                                // childCount plus the pending labels are still waiting in items,
                                // so only their MediaItem gets the URL. Rows beyond both are
                                // skipped.
                                int itemOffset = autoPlay ? pendingViews.size() : 0;
                                // last is clamped to the final list row. For totalItems 50 and offset
                                // 0, a range ending at 80 stops at row 49.
                                int min = Math.min(last, totalItems - getPlayingState() - 1);
                                Bitmap bitmap = (Bitmap) bitmapCache.get(url);
                                Set<WidgetElement> visibleApplets = getVisibleApplets(69);
                                Iterator iterator = visibleApplets.iterator();
                                int childCount;
                                if (iterator.hasNext()) {
                                    PageHostView.SlidingPageView pageView = (PageHostView.SlidingPageView) ((WidgetElement) iterator.next()).view;
                                    if (!dragEnabled) {
                                        childCount = pageView.trackContainer.getChildCount();
                                    } else {
                                        childCount = 0;
                                    }
                                } else {
                                    childCount = 0;
                                }
                                for (; first <= min; first++) {
                                    if (first < childCount) {
                                        postNow(new TrackArtUpdater(this, sequence, visibleApplets, first, url, bitmap));
                                    } else if (first < childCount + itemOffset) {
                                        ((MediaItem) ((AXTextView) pendingViews.get(first - childCount)).getTag()).albumArtUri = url;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    if (!hidden && len >= 5) {
                        Set<WidgetElement> appletsByBit = getAppletsByBit(3);
                        if (!appletsByBit.isEmpty()) {
                            int startIndex = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 2]);
                            int endIndex = JalrarenHelper.toUnsigned(rawData[offset + 3]) << 8 | JalrarenHelper.toUnsigned(rawData[offset + 4]);
                            if (startIndex >= 0 && startIndex < queueCount) {
                                short sequence = queueSequence;
                                String artworkUrl = buildArtworkUrl(rawData, offset + 5, len - 5, this.currentEntry);
                                synchronized (this.queueItems) {
                                    Bitmap currentBitmap = (Bitmap) bitmapCache.get(artworkUrl);
                                    // The range is clamped to the rows already loaded and present
                                    // in queueItems.
                                    int min = Math.min(Math.min(endIndex, queueLoaded - 1), this.queueItems.size() - 1);
                                    for (int index = startIndex; index <= min; index++) {
                                        MediaItem mediaItem = (MediaItem) this.queueItems.get(index);
                                        mediaItem.albumArtUri = artworkUrl;
                                        // Icons are applied only for a bitmap actually cached for
                                        // this URL. A missing bitmap or the placeholder leaves the
                                        // URL stored for later.
                                        if (currentBitmap != null && currentBitmap != JalrarenMediaPlayer.placeholderBitmap) {
                                            for (WidgetElement pageElement : appletsByBit) {
                                                AXTextView view = ((PageHostView.SlidingPageView) pageElement.view).getTextViewAt(index);
                                                if (view != null) {
                                                    postNow(new IconApplyTask(this, sequence, view, currentBitmap, mediaItem));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 20:
                    {
                        if (len < 2) {
                            break;
                        }
                        this.datastore.volume = rawData[offset + 1];
                        int zoneIndex;
                        postResult(new NetworkEvent(this, 0, (zoneIndex = state.index) == -1 ? 255 : zoneIndex));
                        break;
                    }
                case 21:
                    if (!hidden && len >= 3) {
                        Set<WidgetElement> appletsByBit = getAppletsByBit(3);
                        if (!appletsByBit.isEmpty()) {
                            int high = JalrarenHelper.toUnsigned(rawData[offset + 1]) << 8;
                            int selected = JalrarenHelper.toUnsigned(rawData[offset + 2]) | high;
                            int count = queueCount;
                            if (selected < count) {
                                synchronized (this.queueItems) {
                                    this.queueSelected = selected;
                                }
                                short sequence = queueSequence;
                                scheduleRefresh();
                                int total = queueCount;
                                // Selection is turned into a fraction of the queue. For example,
                                // row 5 of 20 is 0.25, and an empty queue gives 0.
                                float position = total > 0 ? (float) selected / total : 0.0F;
                                postDelayed(new MediaPlayerScroller(this, sequence, appletsByBit, position), 1);
                                break;
                            }
                            // A selection past queueCount is kept only inside the partial window,
                            // and it is flagged until that row arrives.
                            if (partialQueue) {
                                int windowEnd = queuePartialEnd;
                                if (count < windowEnd && selected < windowEnd) {
                                    synchronized (this.queueItems) {
                                        this.queueSelected = selected;
                                    }
                                    flagsAndPagerState |= 0x20000000;
                                }
                            }
                        }
                    }
                    break;
                case 22:
                    {
                        if (len < 3) {
                            break;
                        }
                        int flagsOffset = offset + 1;
                        int premium;
                        if ((rawData[flagsOffset] & 4) != 0) {
                            premium = 1;
                        } else {
                            premium = 0;
                        }
                        // The credentials form opens only while a row asked for is pending, or when a
                        // sign-in reply was sent and the premium bit is set.
                        if (!dragEnabled && (!inputSent || premium == 0)) {
                            break;
                        }
                        boolean passwordOnly;
                        if ((rawData[flagsOffset] & 1) != 0) {
                            passwordOnly = true;
                        } else {
                            passwordOnly = false;
                        }
                        boolean hasPremium = (rawData[flagsOffset] & 2) != 0;
                        byte requestId = rawData[offset + 2];
                        thread.skipOnce = true;
                        JalrarenHelper.wifiAndPower.acquire(this);
                        Intent intent = new Intent(thread.context.getBaseContext(), AccountCredentialsForm.class);
                        // Without the premium bit, status is 0.
                        intent.putExtra("status", premium == 0 ? 0 : premiumStatus);
                        intent.putExtra("type", 1);
                        intent.putExtra("password_only", passwordOnly);
                        intent.putExtra("has_premium", hasPremium);
                        // The request id from the packet goes to the callback, which encodes the
                        // reply.
                        AccountCredentialsForm.setPendingCallback(new StateEncoder(this, requestId, passwordOnly));
                        // Request code 100 identifies this form's result to the host activity.
                        thread.context.startActivityForResult(intent, 100);
                        canNavigate = false;
                        break;
                    }
                default:
                    break;
            }
            // refreshPosted makes sure only one refresh runs while it stays set. An unsupported
            // player refreshes its list only when expanded with no scroll pending. Otherwise the
            // player view refreshes once elapsedMs reaches 10000 while collapsed.
            if (!refreshPosted) {
                Set<WidgetElement> visibleApplets = getVisibleApplets(65);
                if (!visibleApplets.isEmpty()) {
                    if (isUnsupported()) {
                        if (!scrollPending && playerExpanded) {
                            refreshPosted = true;
                            postNow(new PlayerRefreshRunnable(this, visibleApplets, 0));
                        }
                    } else if (elapsedMs >= 10000 && !playerExpanded) {
                        refreshPosted = true;
                        postNow(new PlayerRefreshRunnable(this, visibleApplets, 0));
                    }
                }
            }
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
				MediaBrowserCompat browser = new MediaBrowserCompat(thread.context, new ComponentName(thread.context, MediaPlayerService.class), new ConnectionCallback(this), null);
				synchronized (MediaSessionHolder.class) {
					// A browser that is still connected is left in place. Only a missing or
					// disconnected one is replaced.
					if ((MediaSessionHolder.browser == null) || (!MediaSessionHolder.browser.isConnected())) {
						MediaSessionHolder.owner = new WeakReference(this);
						MediaSessionHolder.browser = browser;

						Log.d("MediaBrowserCompat", "Connecting to a MediaBrowserService.");

						browser.connect();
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
					return canReconcile();
				}
				case 10004: {
					return canSeek();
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
					return updateControlState(false);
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
			if (!canSeek() && (currentIndex2 < playlist.size())) {
				MediaItem data = (MediaItem)playlist.get(currentIndex2);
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
						if (item != null && objectId.equals(((MediaItem) item.getTag()).objectId)) {
							LogFormatter.format(item.getText());
							return;
						}
					}
				}
			} else {
				for (AXTextView textview2 : (ArrayList<AXTextView>) pendingViews) {
					if (objectId.equals(((MediaItem) textview2.getTag()).objectId)) {
						LogFormatter.format(textview2.getText());
						return;
					}
				}
			}
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
			return;
		}

		AXTextView item = new AXTextView(thread.context);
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

		MediaItem data = new MediaItem(iconMap);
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
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(thread.context);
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

		if (currentTask != null) {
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
		MediaItem data = (MediaItem)item.getTag();

		// This requires data.style to be set. A clone has a null style until applyStyle runs on
		// it.
		item.setTextColor(data.style.highlightTextColor);
		item.setBackgroundColor(data.style.highlightColor);
		item.setSelected(true);

		// Only the end drawable is swapped, and only when one exists. The start icon is kept.
		if (item.getCompoundDrawables()[2] != null)
			item.setCompoundDrawables(item.getCompoundDrawables()[0], null, data.drawables.get(IconCache.getInstance().selectedBitmap), null);
	}


	public final boolean testFlag(byte flag) {
		if (compactMode)
			return ((flagBits & flag) != 0);

		ZoneManager.Source source = findZoneState();

		// zone sources are checked against the requested flag
		return ((source != null) && ((source.getShortValue(connection) & flag) != 0));
	}


	@Override
	public final void reset() {
		synchronized (pendingUpdates) {
			pendingUpdates.clear();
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
						MediaItem data = (MediaItem)item.getTag();
						// the first page takes the pending view itself, the others get clones
						AXTextView cloned = item;

						// The first page takes the queued view itself, and every further page gets
						// a clone with its own MediaItem.
						for (WidgetElement element : views) {
							PageHostView.SlidingPageView page = (PageHostView.SlidingPageView)element.view;

							if (cloned == null) {
								cloned = cloneTextView(item);
								data = (MediaItem)data.clone();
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
		MediaItem data = (MediaItem)item.getTag();

		item.setTextColor(data.style.textColor);
		item.setBackgroundColor(0);
		item.setSelected(false);

		if (item.getCompoundDrawables()[2] != null)
			item.setCompoundDrawables(item.getCompoundDrawables()[0], null, data.drawables.get(IconCache.getInstance().normalBitmap), null);
	}


	public final void loadArt(final AXTextView item, final MediaItem data, final SlidingPageView page, final Map<Bitmap, Drawable> drawables) {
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


	// Builds the page that matches the element's layout type.
	@Override
	public final PageHostView createInstance(WidgetElement element) {
		// Type 4 and any unknown type get a bare page with no setup.
		int type = element.layer;
		int size = -1;
		PageHostView page;
		PageHostView.SlidingPageView listPage;
		switch (type) {
			case 0:
				{
					PageHostView.DualTrackPageView playerPage = new PageHostView.DualTrackPageView(thread.context, element, this);
					listPage = playerPage;
					page = listPage;
					TextStyle config = TextStyle.fromElement(element);
					// The media library is initialized once per applet, by whichever of page types
					// 0, 2 or 6 is built first.
					if (!active) {
						Registry.init(thread.context);
						active = true;
					}
					listPage.setupText(config, config.textColor, thread.context.getString(com.jalraren.mobileapp.R.string.media));
					int height = measureTextHeight(listPage.textView, page, config);
					// The -1 width is MATCH_PARENT for each item. The 0 width in the
					// ConstraintLayout params is MATCH_CONSTRAINT, so the body's width comes from
					// its constraints.
					listPage.trackParams = new LinearLayout.LayoutParams(-1, height);
					listPage.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, height));
					listPage.setupScrollLayout(true);
					listPage.scrollView.setOnScrollChangedListener(this);
					playerPage.createTrackLayout(this.datastore, config, false, config.isItalic, config.isSelectable, null);
					if (config.isItalic) {
						// Visibility 4 hides the title but keeps its space, so the rest of the
						// layout does not move.
						playerPage.trackLayout.titleView.setVisibility(4);
					}
					// Besides being hidden, the seek bar is made non-interactive, unclickable and
					// thumbless, so it cannot be used even if it becomes visible again.
					if (config.isSelectable) {
						playerPage.trackLayout.seekBar.setUserInteractionEnabled(false);
						playerPage.trackLayout.seekBar.setClickable(false);
						playerPage.trackLayout.seekBar.setThumb(null);
						playerPage.trackLayout.seekBar.setVisibility(4);
					}
					if (config.isBold) {
						playerPage.trackLayout.setupIcon(false, 0);
						enableHaptics(playerPage.trackLayout);
					}
					playerPage.trackLayout.attachToPrevious(0);
					listPage.scrollView.layout.addView(playerPage.trackLayout);
					// The assignment records the hidden flag, and the player is shown only when
					// one is available.
					playerPage.switchTrack(playerHidden = isUnsupported());
					if (!config.transparent) {
						page.setBackgroundColor(config.backgroundColor);
					}
					listPage.textViews = new ArrayList<>();
					if (iconMap == null) {
						iconMap = new HashMap<>();
					}
					loadIcons(listPage, iconMap);
					break;
				}
			case 1:
				{
					PageHostView.StackedPageView stackedPage = new PageHostView.StackedPageView(thread.context, element, this);
					page = stackedPage;
					TextStyle config = TextStyle.fromElement(element);
					stackedPage.setupText(config, config.textColor, thread.context.getString(com.jalraren.mobileapp.R.string.now_playing));
					stackedPage.setupTrackLayout(this.datastore, config, false, config.isItalic, config.isSelectable, null);
					stackedPage.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, stackedPage.trackLayout.textSize));
					if (config.isItalic) {
						stackedPage.trackLayout.titleView.setVisibility(4);
					}
					if (config.isSelectable) {
						stackedPage.trackLayout.seekBar.setUserInteractionEnabled(false);
						stackedPage.trackLayout.seekBar.setClickable(false);
						stackedPage.trackLayout.seekBar.setThumb(null);
						stackedPage.trackLayout.seekBar.setVisibility(4);
					}
					if (config.isBold) {
						stackedPage.trackLayout.setupIcon(false, 0);
						enableHaptics(stackedPage.trackLayout);
					}
					stackedPage.trackLayout.attachToPrevious(0);
					if (!config.transparent) {
						page.setBackgroundColor(config.backgroundColor);
					}
					// Within this method, only types 1 and 7 set this bit.
					stateFlags |= 4;
					break;
				}
			case 2:
				{
					listPage = new PageHostView.SlidingPageView(thread.context, element, this);
					page = listPage;
					TextStyle config = TextStyle.fromElement(element);
					if (!active) {
						Registry.init(thread.context);
						active = true;
					}
					listPage.setupText(config, config.textColor, thread.context.getString(com.jalraren.mobileapp.R.string.media));
					int height = measureTextHeight(listPage.textView, page, config);
					listPage.trackParams = new LinearLayout.LayoutParams(-1, height);
					listPage.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, height));
					listPage.setupScrollLayout(true);
					listPage.scrollView.setOnScrollChangedListener(this);
					if (!config.transparent) {
						page.setBackgroundColor(config.backgroundColor);
					}
					listPage.textViews = new ArrayList<>();
					if (iconMap == null) {
						iconMap = new HashMap<>();
					}
					loadIcons(listPage, iconMap);
					break;
				}
			case 3:
				{
					listPage = new PageHostView.SlidingPageView(thread.context, element, this);
					page = listPage;
					TextStyle config = TextStyle.fromElement(element);
					listPage.setupText(config, config.textColor, thread.context.getString(com.jalraren.mobileapp.R.string.queue));
					int height = measureTextHeight(listPage.textView, page, config);
					listPage.trackParams = new LinearLayout.LayoutParams(-1, height);
					listPage.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, height));
					listPage.setupScrollLayout(false);
					listPage.scrollView.setOnScrollChangedListener(this);
					if (!config.transparent) {
						page.setBackgroundColor(config.backgroundColor);
					}
					// The queue keeps a drawable map of its own, separate from the one used by the
					// media lists.
					if (drawableCache == null) {
						drawableCache = new HashMap<>();
					}
					loadIcons(listPage, drawableCache);
					break;
				}
			case 4:
				page = new PageHostView(thread.context, element, this);
				break;
			case 5:
				{
					ListItemView artworkPage = new ListItemView(thread.context, element, this);
					page = artworkPage;
					TextStyle config = TextStyle.fromElement(element);
					artworkPage.setupText(config, config.textColor, "");
					artworkPage.trackInfo.placeView(artworkPage.textView, 0, 0);
					if (config.isBold) {
						artworkPage.trackInfo.setupIcon(false, 3);
						artworkPage.trackInfo.iconView.setHapticFeedbackEnabled(false);
						// artwork takes at most a quarter of the page width
						int min = Math.min(page.getMeasuredWidth() / 4, artworkPage.trackInfo.textSize);
						// On a page not yet measured the width is 0, so min is 0 and size stays
						// -1. For example, a width of 800 and a preferred size of 150 give 150.
						if (min > 0) {
							size = min;
						}
						ListItemView.TrackInfoLayout view = artworkPage.trackInfo;
						view.setMargins(view.iconView, size, size);
						ListItemView.TrackInfoLayout infoView = artworkPage.trackInfo;
						View artwork = infoView.iconView;
						int height = infoView.textSize;
						infoView.constraints.constrainHeight(artwork.getId(), height);
					}
					artworkPage.trackInfo.attachToPrevious(0);
					if (!config.transparent) {
						page.setBackgroundColor(config.backgroundColor);
					}
					break;
				}
			case 6:
				{
					VerticalPlayerPage verticalPage = new VerticalPlayerPage(thread.context, element, this);
					page = verticalPage;
					TextStyle config = TextStyle.fromElement(element);
					if (!active) {
						Registry.init(thread.context);
						active = true;
					}
					verticalPage.setupText(config, config.textColor, thread.context.getString(com.jalraren.mobileapp.R.string.media));
					int height = measureTextHeight(verticalPage.textView, page, config);
					verticalPage.trackParams = new LinearLayout.LayoutParams(-1, height);
					verticalPage.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, height));
					verticalPage.setupScrollLayout(true);
					verticalPage.scrollView.setOnScrollChangedListener(this);
					MediaInfo datastore = this.datastore;
					JalrarenMediaPlayer instance = (JalrarenMediaPlayer) page.getInstance();
					// The player view is built only when the page has an instance attached.
					if (instance != null) {
						androidx.constraintlayout.widget.ConstraintSet constraintSet;
						MediaInfo.PlayerOverlayView view;
						(verticalPage.trackLayout = view = new MediaInfo.PlayerOverlayView(page.getContext(), datastore, page,
								(constraintSet = verticalPage.activeConstraints) != page.constraints ? (ConstraintLayout) verticalPage.scrollView.layout : page, constraintSet, 0)).setId(4097);
						verticalPage.trackLayout.setOrientation(1);
						verticalPage.trackLayout.setGravity(1);
						if (config.isBold) {
							verticalPage.trackLayout.setupIcon(true, 6);
							verticalPage.trackLayout.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							instance.enableHaptics(verticalPage.trackLayout);
						}
						verticalPage.trackLayout.setTextMode(1, config, 3);
						// In this layout the seek bar stays visible, drawn as a plain bar with no
						// thumb, background or padding.
						if (config.isSelectable) {
							verticalPage.trackLayout.setupSlider(null, 3, false);
							verticalPage.trackLayout.seekBar.setUserInteractionEnabled(false);
							verticalPage.trackLayout.seekBar.setClickable(false);
							verticalPage.trackLayout.seekBar.setThumb(null);
							verticalPage.trackLayout.seekBar.setBackground(null);
							verticalPage.trackLayout.seekBar.setPadding(0, 0, 0, 0);
						}
						if (config.isItalic) {
							verticalPage.trackLayout.setTimeMode(0, config, 3);
						}
						verticalPage.trackLayout.attachToPrevious(3);
					}
					verticalPage.scrollView.layout.addView(verticalPage.trackLayout);
					verticalPage.switchTrack(playerHidden = isUnsupported());
					if (!config.transparent) {
						page.setBackgroundColor(config.backgroundColor);
					}
					verticalPage.textViews = new ArrayList<>();
					if (iconMap == null) {
						iconMap = new HashMap<>();
					}
					loadIcons(verticalPage, iconMap);
					break;
				}
			case 7:
				{
					PlayerSetup setupPage = new PlayerSetup(thread.context, element, this);
					page = setupPage;
					TextStyle config = TextStyle.fromElement(element);
					setupPage.setupText(config, config.textColor, thread.context.getString(com.jalraren.mobileapp.R.string.media));
					setupPage.setupTrackLayout(this.datastore, config, false, config.isItalic, config.isSelectable, null);
					setupPage.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, setupPage.trackLayout.textSize));
					stateFlags |= 4;
					break;
				}
			default:
				page = new PageHostView(thread.context, element, this);
				break;
		}
		return page;
	}


	public final void browse(String objectId, int start, PlaybackTask task) {
		ContentDirectoryService service = browseService;
		// When no browse service is set, browsing is skipped without notice. The current playlist
		// length is passed along with the start index.
		if (service != null) {
			queueBrowse(service, objectId, start, playlist.size(), null, task);
		}
	}


	public final boolean syncPlayMode(int mode) {
		boolean linked = state.isActive();
		byte none = -1;
		if (linked) {
			byte code = ByteSearch.codeOf(currentStatus());
			if (mode == 1) {
				// Mode 1 sends the normalized source code when the state is an override, is not
				// valid, or has a source code set. Only a valid, non-override state whose source
				// is -1 sends -1.
				return writeCommand(mode, code, state.isLocked() || !state.hasValidIndex() || state.mode != -1 ? ByteSearch.normalize(state.mode) : none);
			}
			byte queued = state.currentId;
			// Other modes send only when a queue code is pending. With none, nothing is sent and
			// the call still reports success.
			if (queued != -1) {
				return writeCommand(mode, code, ByteSearch.normalize(queued));
			}
			return true;
		}
		byte normalized = ByteSearch.normalize(state.mode);
		// A standalone source is sent with -1 in place of the status code.
		if (ZoneManager.Source.isMediaIndex(normalized)) {
			return sendCommand2(mode, (byte) -1, normalized);
		}
		return sendCommand2(mode, ByteSearch.codeOf(currentStatus()), normalized);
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


    // Builds the hex-encoded frame for one request bit and writes it to the command channel;
    // returns false when a write fails.
    public final boolean writeCommand(int command, byte unit, byte zone) {
        // These values are boxed because String.format takes objects. %02X prints each as two hex
        // digits, so 82 becomes "52" and 84 becomes "54".
        Byte positionCode = (byte) 7;
        Byte queryPrefix = (byte) 84;
        Byte modeCode = (byte) 6;
        Byte commandPrefix = (byte) 82;
        int repeatAll = 2;
        boolean result = false;
        byte[] bytes;
        switch (command) {
            case 1:
                if (state.hasAudioOutput()) {
                    if (state.isActive()) {
                        short mode = extendedMode && (state.flags & 0x10) != 0 ? (short) 17 : (short) 1;
                        // A negative Byte or Short is formatted as unsigned by %X, so each field
                        // keeps a fixed width; for example, mode 17 prints as "11".
                        bytes = String.format("%02X%02X%02X%02X%02X%02X%02X%02X\r\n", Byte.valueOf((byte) 81),
                                Byte.valueOf(unit), Integer.valueOf((short) zone & 0xff), Short.valueOf(mode),
                                Byte.valueOf(state.buffer[0]), Byte.valueOf(state.buffer[1]), Byte.valueOf(state.buffer[2]),
                                Byte.valueOf(state.buffer[3])).getBytes();
                    } else {
                        // For a remote source, mode 2 is used with a connection and 10 without
                        // one. Otherwise bit 0x10 of featureFlags together with extendedMode
                        // selects 16 over 0.
                        short mode = state.isLocked() ? connection == null ? (short) 10 : (short) 2
                                : extendedMode && (state.flags & 0x10) != 0 ? (short) 16 : (short) 0;
                        bytes = String.format("%02X%02X%02X%02X\r\n", Byte.valueOf((byte) 81), Byte.valueOf(unit),
                                Byte.valueOf(zone), Short.valueOf(mode)).getBytes();
                    }
                    // The status bit is set before the write, so it stays set whether or not the
                    // write succeeds. While it is set, flushCommands sends nothing for ordinary
                    // and zone commands.
                    stateFlags2 |= 1;
                    if (retryCount > 10) {
                        retryCount = 0;
                    }
                    break;
                }
                // Without audio output no frame is built, and the call still reports success.
                bytes = null;
                break;
            case 2:
                bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 13)).getBytes();
                break;
            case 4:
                bytes = String.format("%02X%02X%02X1130%02X\r\n", queryPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Integer.valueOf(compactMode ? 13 : 15)).getBytes();
                break;
            case 8:
                {
                    int flags = stateFlags2;
                    // Commands 8 and 8192 share one guard: once either bit is in stateFlags2, both
                    // are suppressed until those bits are cleared.
                    if ((flags & 8) == 0 && (flags & 0x2000) == 0) {
                        // A position past the last track of this page hands off to the feature-65
                        // widgets and polls state again after 10 ms, instead of refreshing the
                        // list.
                        if (currentIndex >= totalItems - getPlayingState()) {
                            Set<WidgetElement> widgets = getVisibleApplets(65);
                            if (!widgets.isEmpty()) {
                                dragEnabled = true;
                                postNow(new PlayerSetRunnable(this, widgets, 2));
                            }
                            postDelayed(new PlayerStateTask(this, 5), 10);
                        } else {
                            dragEnabled = true;
                            postNow(new MediaPlayerRefreshTask(this, 2));
                        }
                        int index = currentIndex;
                        // The absolute position is the page offset plus the row, sent high byte
                        // then low byte; for example, 300 becomes "01" then "2C".
                        int position = getPlayingState() + index;
                        bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                                positionCode, Integer.valueOf(position >> 8), Integer.valueOf(position & 0xff)).getBytes();
                        inputSent = false;
                        stateFlags2 |= 8;
                        break;
                    }
                    bytes = null;
                    break;
                }
            case 16:
                {
                    // In compact mode a resumable player gets queued command 2 instead of a frame.
                    // The pending bit is cleared only when that succeeds, and a failure returns
                    // false with nothing written.
                    if (compactMode && isUnsupported()) {
                        if (handleAction(2)) {
                            updateFlags &= ~2;
                            bytes = null;
                            break;
                        }
                        return false;
                    }
                    int index = currentIndex;
                    int position = getPlayingState() + index;
                    bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 1), Integer.valueOf(position >> 8), Integer.valueOf(position & 0xff)).getBytes();
                    break;
                }
            case 32:
                bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 2)).getBytes();
                break;
            case 64:
                bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 3)).getBytes();
                break;
            case 128:
                bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 4)).getBytes();
                break;
            case 256:
                bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 5)).getBytes();
                break;
            case 512:
                bytes = String.format("%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone), modeCode,
                        Integer.valueOf(!testFlag((byte) 32) ? 1 : 0)).getBytes();
                break;
            case 1024:
                bytes = String.format("%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone), modeCode,
                        Integer.valueOf(testFlag((byte) 64) ? 0 : repeatAll)).getBytes();
                break;
            case 2048:
                bytes = String.format("%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 8), Byte.valueOf((byte) (!updateControlState(true) ? 1 : 0))).getBytes();
                break;
            case 4096:
                {
                    if (compactMode) {
                        bytes = null;
                        break;
                    }
                    // Requests the next window of up to 16 items, skipping the range already fetched around the anchor.
                    int start;
                    int end;
                    if (!fetchStarted) {
                        fetchStarted = true;
                        if (anchorIndex < Math.min(16, itemCount)) {
                            start = nextFetchIndex;
                            end = Math.min(16, itemCount) - 1;
                            anchorIndex = 0;
                            anchorEnd = 0;
                            nextFetchIndex = end + 1;
                        } else {
                            start = anchorIndex;
                            end = Math.min(start + 16, itemCount) - 1;
                            anchorEnd = end;
                        }
                    } else {
                        start = nextFetchIndex;
                        int anchor = anchorIndex;
                        // While below the anchor the window is cut off at anchorIndex, so the
                        // anchored range is not requested twice from this side.
                        if (start < anchor) {
                            end = Math.min(Math.min(start + 16, itemCount) - 1, anchorIndex);
                        } else {
                            int anchorLimit = anchor + anchorEnd;
                            if (start < anchorLimit) {
                                start = anchorLimit + 1;
                                end = Math.min(start + 16, itemCount) - 1;
                            } else {
                                end = Math.min(start + 16, itemCount) - 1;
                            }
                        }
                        nextFetchIndex = end + 1;
                    }
                    // The %04X fields are masked to 16 bits; once start reaches itemCount nothing
                    // more is sent and fetchComplete is set.
                    if (start < itemCount) {
                        bytes = String.format("%02X%02X%02X040010%04X%04X\r\n", queryPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                                Integer.valueOf(start & 0xffff), Integer.valueOf(end & 0xffff)).getBytes();
                        break;
                    }
                    fetchComplete = true;
                    bytes = null;
                    break;
                }
            case 8192:
                {
                    int flags = stateFlags2;
                    if ((flags & 8) == 0 && (flags & 0x2000) == 0) {
                        dragEnabled = true;
                        postNow(new MediaPlayerTask3(this, 2));
                        bytes = String.format("%02X%02X%02X%02X0000\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone), positionCode)
                                .getBytes();
                        inputSent = false;
                        stateFlags2 |= 0x2000;
                        break;
                    }
                    bytes = null;
                    break;
                }
            case 16384:
                bytes = String.format("%02X%02X%02X0005E0\r\n", queryPrefix, Byte.valueOf(unit), Byte.valueOf(zone)).getBytes();
                break;
            case 32768:
                bytes = String.format("%02X%02X%02X0200\r\n", queryPrefix, Byte.valueOf(unit), Byte.valueOf(zone)).getBytes();
                break;
            case 65536:
                bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 11)).getBytes();
                break;
            case 131072:
                bytes = String.format("%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 12), Short.valueOf(maxVolume)).getBytes();
                break;
            case 262144:
            case 524288:
                {
                    int mode;
                    if (command == 262144) {
                        // Each output-mode command turns its mode on, or back to 0 when it is
                        // already active; datastore must be non-null here.
                        if (datastore.volume != 2) {
                            mode = 2;
                        } else {
                            mode = 0;
                        }
                    } else if (datastore.volume != 1) {
                        mode = 1;
                    } else {
                        mode = 0;
                    }
                    byte modeByte = (byte) mode;
                    bytes = String.format("%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 22), Byte.valueOf(modeByte)).getBytes();
                    break;
                }
            case 1048576:
                {
                    // Same windowed fetch as above, over the entry list.
                    int start;
                    int end;
                    if (!entryFetchStarted) {
                        entryFetchStarted = true;
                        if (entryAnchor < Math.min(16, entryCount)) {
                            start = nextEntryIndex;
                            end = Math.min(16, entryCount) - 1;
                            entryAnchor = 0;
                            entryAnchorEnd = 0;
                            nextEntryIndex = end + 1;
                        } else {
                            start = entryAnchor;
                            end = Math.min(start + 16, entryCount) - 1;
                            entryAnchorEnd = end;
                        }
                    } else {
                        start = nextEntryIndex;
                        end = Math.min(start + 16, entryCount) - 1;
                        int anchor = entryAnchor;
                        if (start < anchor) {
                            end = Math.min(end, anchor);
                        } else {
                            int anchorLimit = anchor + entryAnchorEnd;
                            if (start < anchorLimit) {
                                start = anchorLimit + 1;
                                end = Math.min(start + 16, entryCount) - 1;
                            }
                        }
                        nextEntryIndex = end + 1;
                    }
                    // Code 42 (hex "2A") marks the window that reaches entryCount, and 10 ("0A")
                    // marks any earlier one.
                    byte rangeCode = nextEntryIndex >= entryCount ? (byte) 42 : (byte) 10;
                    bytes = String.format("%02X%02X%02X%02X0000%02X%02X%02X%02X\r\n", queryPrefix, Byte.valueOf(unit),
                            Byte.valueOf(zone), Byte.valueOf(rangeCode), Integer.valueOf(start >> 8), Integer.valueOf(start & 0xff),
                            Integer.valueOf(end >> 8), Integer.valueOf(end & 0xff)).getBytes();
                    break;
                }
            case 2097152:
                // An empty playlist or an index past its end sends nothing.
                if (currentIndex2 < playlist.size()) {
                    bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 16), Integer.valueOf(currentIndex2 >> 8), Integer.valueOf(currentIndex2 & 0xff)).getBytes();
                    break;
                }
                bytes = null;
                break;
            case 4194304:
                {
                    int index = currentIndex;
                    int position = getPlayingState() + index;
                    bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 17), Integer.valueOf(position >> 8), Integer.valueOf(position & 0xff)).getBytes();
                    break;
                }
            case 8388608:
                if (currentIndex2 < playlist.size()) {
                    bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 18), Integer.valueOf(currentIndex2 >> 8), Integer.valueOf(currentIndex2 & 0xff)).getBytes();
                    break;
                }
                bytes = null;
                break;
            case 16777216:
                bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                        Byte.valueOf((byte) 19)).getBytes();
                break;
            case 33554432:
                {
                    int index = currentIndex;
                    int position = getPlayingState() + index;
                    bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 20), Integer.valueOf(position >> 8), Integer.valueOf(position & 0xff)).getBytes();
                    break;
                }
            case 67108864:
                {
                    int index = currentIndex;
                    int position = getPlayingState() + index;
                    bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 21), Integer.valueOf(position >> 8), Integer.valueOf(position & 0xff)).getBytes();
                    break;
                }
            case 134217728:
                // The pending text is sent once, appended raw after the hex fields and encoded
                // with the platform default charset, then cleared.
                if (pendingText != null) {
                    bytes = String.format("%02X%02X%02X%02X%s\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 23), pendingText).getBytes();
                    pendingText = null;
                    inputSent = true;
                    break;
                }
                bytes = null;
                break;
            case 268435456:
                // Commands 268435456 and 536870912 are one-shot: each goes out only while its own
                // bit is absent from stateFlags2.
                if ((stateFlags2 & 0x10000000) == 0) {
                    bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 24)).getBytes();
                    stateFlags2 |= 0x10000000;
                    break;
                }
                bytes = null;
                break;
            case 536870912:
                if ((stateFlags2 & 0x20000000) == 0) {
                    bytes = String.format("%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 25)).getBytes();
                    stateFlags2 |= 0x20000000;
                    break;
                }
                bytes = null;
                break;
            // 1073741825 is 1073741824 | 1, the value flushCommands builds for zone bit 1. It is
            // distinct from the single-bit command 1 and sends a position frame with code 14.
            case 1073741825:
                {
                    int index = currentIndex;
                    int position = getPlayingState() + index;
                    bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", commandPrefix, Byte.valueOf(unit), Byte.valueOf(zone),
                            Byte.valueOf((byte) 14), Integer.valueOf(position >> 8), Integer.valueOf(position & 0xff)).getBytes();
                    dragEnabled = true;
                    break;
                }
            // 1073741824 | 2, the other zone bit built by flushCommands, produces no frame and so
            // counts as success.
            case 1073741826:
                bytes = null;
                break;
            // Unknown command values write nothing and count as success.
            default:
                return true;
        }
        // A step that built no frame returns true; otherwise the result is that of the write, and
        // false when it fails.
        return bytes == null || AppRuntime.getInstance().send(bytes, bytes.length) ? true : result;
    }


    /**
     * The size is read inside the same lock as the add, so it counts this item even when other
     * threads add concurrently.
     */
    public final void addItem(MediaItem item, ContentDirectoryService service, int index, PlaybackTask task) {
        int size;
        synchronized (playlist) {
            playlist.add(item);
            size = playlist.size();
        }
        // With the queue locked the item is not requested and the task completes at once; the task
        // must then be a PlaybackCallback or the cast fails.
        if (updateControlState(false)) {
            if (task != null) {
                ((PlaybackCallback) task).onResponse(service, index);
            }
        } else {
            browse(service, item, index, size, task);
        }
    }


    // Integer.MIN_VALUE flushes the queued command bits, 1073741824 the queued zone bits;
    // any other value is sent directly unless a status request is outstanding.
    public final boolean flushCommands(int command) {
        boolean done = false;
        // A direct send is attempted only while no status request is outstanding; otherwise this
        // returns false.
        if (command != Integer.MIN_VALUE) {
            if (command != 1073741824) {
                if ((stateFlags2 & 1) == 0) {
                    return syncPlayMode(command);
                }
            } else if ((stateFlags2 & 1) == 0) {
                // Only zone bits 1 and 2 are tried, and a bit is cleared only when its send
                // succeeds, so failed bits stay queued for the next flush.
                for (int bit = 1; bit <= 2; bit <<= 1) {
                    if ((pendingZoneFlags & bit) > 0 && syncPlayMode(command | bit)) {
                        pendingZoneFlags &= ~bit;
                    }
                }
                if (pendingZoneFlags == 0) {
                    done = true;
                }
            }
            return done;
        }
        // This path ignores the status bit and tries bits 1 through 4096 in ascending order,
        // returning true only when no queued bit is left.
        for (int bit = 1; bit <= 4096; bit <<= 1) {
            if ((updateFlags & bit) > 0 && handleAction(bit)) {
                updateFlags &= ~bit;
            }
        }
        return updateFlags == 0 ? true : done;
    }


    /**
     * The view's tag must be a MediaItem. The row is styled, highlighted and decorated before it
     * is added to the container.
     */
    public final void bindItemView(AXTextView view, PageHostView.SlidingPageView binding) {
        MediaItem item = (MediaItem) view.getTag();
        item.applyStyle(TextStyle.fromElement(binding.container), view, binding.textView);
        item.drawables = iconMap;
        TextViewHelper.applyEllipsize(view, item.style, TextUtils.TruncateAt.MARQUEE, 1);
        // Highlighting compares item.index with currentIndex directly, without the page offset.
        if (currentIndex == item.index) {
            applySelectedStyle(view);
        } else {
            applyUnselectedStyle(view);
        }
        if (item.kind2 != 0) {
            styleItemIcons(view, item);
        }
        binding.trackContainer.addView(view, binding.trackParams);
    }

    
    // Builds the hex-encoded command line for the given action bit and sends it; returns false only on a failed send or action.
    public final boolean sendCommand2(final int command, final byte p5, final byte p6)
    {
        byte[] bytes = null;
        switch (command)
        {
            case 2: // 0x00000002
            {
                bytes = String.format("%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), (byte) 13).getBytes();
                break;
            }
            case 4: // 0x00000004
            {
                bytes = String.format("%02X%02X%02X30%02X\r\n", (byte) 63, new Byte(p5), new Byte(p6), compactMode ? 13 : 15).getBytes();
                break;
            }
            case 8: // 0x00000008
            {
                // This is a one-shot guard. Bit 8 in stateFlags2 is set below once the command is
                // built, and while bit 8 or 0x2000 is set no second request of either kind is
                // built. In that case bytes stays null and the call reports success.
                if ((stateFlags2 & 8) != 0 || (stateFlags2 & 0x2000) != 0) break;
                if (currentIndex >= totalItems - getPlayingState())
                {
                    final Set<WidgetElement> widgets = getVisibleApplets(65);
                    if (!widgets.isEmpty())
                    {
                        dragEnabled = true;
                        postNow(new PlayerSetRunnable(this, widgets, 2));
                    }
                    postDelayed(new PlayerTask3(this, 4), 10);
                }
                else
                {
                    dragEnabled = true;
                    postNow(new MediaPlayerRefreshTask(this, 2));
                }
                int targetIndex = currentIndex + getPlayingState();
                // Indexes go out as two bytes, high then low, each as two hex digits; for example
                // 300 becomes "012C". Values up to 0xFFFF keep this fixed width.
                bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), (byte) 7, targetIndex >> 8, targetIndex & 0xff).getBytes();
                stateFlags2 |= 8;
                break;
            }
            case 16: // 0x00000010
            {
                if (compactMode && isUnsupported())
                {
                    if (handleAction(2))
                    {
                        // The compact path hands the work to handleAction(2). On success it clears
                        // bit 2 of updateFlags (-3 is ~2) and sends no bytes.
                        updateFlags &= -3;
                        break;
                    }
                    else
                    {
                        return false;
                    }
                }
                int nextIndex = currentIndex + getPlayingState();
                bytes = String.format("%02X%02X%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), (byte) 1, nextIndex >> 8, nextIndex & 0xff).getBytes();
                break;
            }
            case 32: // 0x00000020
            {
                bytes = String.format("%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), (byte) 2).getBytes();
                break;
            }
            case 64: // 0x00000040
            {
                bytes = String.format("%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), (byte) 3).getBytes();
                break;
            }
            case 128: // 0x00000080
            {
                bytes = String.format("%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), (byte) 4).getBytes();
                break;
            }
            case 256: // 0x00000100
            {
                bytes = String.format("%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), (byte) 5).getBytes();
                break;
            }
            case 512: // 0x00000200
            {
                // The last byte is 0 when toggleFlag returns true, and 1 otherwise. The 1024 case
                // uses 2 instead of 1.
                bytes = String.format("%02X%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), new Byte((byte) 6), testFlag((byte) 32) ? 0 : 1).getBytes();
                break;
            }
            case 1024: // 0x00000400
            {
                bytes = String.format("%02X%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), new Byte((byte) 6), testFlag((byte) 64) ? 0 : 2).getBytes();
                break;
            }
            case 2048: // 0x00000800
            {
                bytes = String.format("%02X%02X%02X%02X%02X\r\n", (byte) 61, new Byte(p5), new Byte(p6), new Byte((byte) 8), new Byte(updateControlState(true) ? (byte) 0 : 1)).getBytes();
                break;
            }
            case 4096: // 0x00001000
            {
                if (compactMode) break;
                int i;
                int j;
                if (!playing)
                {
                    playing = true;
                    // This pages the list in windows of up to 16 rows. With totalItems 40: the
                    // first call asks for rows 0..15 and sets maxRows 16. Later calls ask for
                    // 16..31, then 32..39. The next call finds i = 40, which is not below
                    // totalItems, so it sets paused2 and sends nothing.
                    if (bufferLevel < Math.min(16, totalItems))
                    {
                        i = maxRows;
                        j = Math.min(16, totalItems) - 1;
                        bufferLevel = 0;
                        rangeLength = 0;
                        maxRows = j + 1;
                    }
                    else
                    {
                        i = bufferLevel;
                        j = Math.min(i + 16, totalItems) - 1;
                        rangeLength = j;
                    }
                }
                else
                {
                    i = maxRows;
                    if (i < bufferLevel)
                    {
                        j = Math.min(Math.min(i + 16, totalItems) - 1, bufferLevel);
                    }
                    else if (i < bufferLevel + rangeLength)
                    {
                        // If the next row falls inside the range already held from bufferLevel,
                        // the window resumes just past that range.
                        i = bufferLevel + rangeLength + 1;
                        j = Math.min(i + 16, totalItems) - 1;
                    }
                    else
                    {
                        j = Math.min(i + 16, totalItems) - 1;
                    }
                    maxRows = j + 1;
                }
                if (i < totalItems)
                {
                    bytes = String.format("%02X%02X%02X10%02X%02X%02X%02X\r\n", (byte) 63, new Byte(p5), new Byte(p6), i >> 8, i & 0xff, j >> 8, j & 0xff).getBytes();
                }
                else
                {
                    paused2 = true;
                }
                break;
            }
            case 8192: // 0x00002000
            {
                // This uses the same one-shot pattern as case 8. It is also blocked while a case-8
                // request is outstanding.
                if ((stateFlags2 & 8) != 0 || (stateFlags2 & 8192) != 0) break;
                dragEnabled = true;
                postNow(new MediaPlayerTask3(this, 2));
                bytes = String.format("%02X%02X%02X%02X0000\r\n", (byte) 61, new Byte(p5), new Byte(p6), (byte) 7).getBytes();
                stateFlags2 |= 8192;
                break;
            }
            case 16384: // 0x00004000
            {
                bytes = String.format("%02X%02X%02X05E0\r\n", (byte)63, new Byte(p5), new Byte(p6)).getBytes();
                break;
            }
            case 32768: // 0x00008000
            {
                bytes = String.format("%02X%02X%02X0200\r\n", (byte)63, new Byte(p5), new Byte(p6)).getBytes();
                break;
            }
            case 65536: // 0x00010000
            {
                bytes = String.format("%02X%02X%02X%02X\r\n", (byte)61, new Byte(p5), new Byte(p6), (byte) 11).getBytes();
                break;
            }
            case 131072: // 0x00020000
            {
                // maxVolume is sent as one byte, so it is kept within 0..255.
                bytes = String.format("%02X%02X%02X%02X%02X\r\n", (byte)61, new Byte(p5), new Byte(p6), (byte) 12, maxVolume).getBytes();
                break;
            }
            default:
            {
                return true;
            }
        }
        // A null bytes means there was nothing to send, and it counts as success.
        return bytes == null || AppRuntime.getInstance().send(bytes, bytes.length);
    }

    
    public final void setArtBounds(final Map<Bitmap, Drawable> drawables, final Rect rect)
    {
        // Bounds are set only once the icon set is loaded. The bitmapCache lock serialises this
        // with the icon lookups in styleItemIcons.
        if (IconCache.getInstance().unselectedIcon != null && drawables != null)
        {
            synchronized (bitmapCache)
            {
                for (final Drawable item : drawables.values())
                {
                    item.setBounds(rect);
                }
            }
        }
    }


    public final boolean handleAction(int action)
    {
        switch (action)
        {
            case 1:
            {
                if (currentDevice != null && (stateFlags2 & 1) == 0)
                {
                    thread.postToWorker(new PlayerTask3(this, 3));
                    return true;
                }
                break;
            }
            case 2:
            case 16:
            case 256:
            {
                if (currentDevice != null && (stateFlags2 & 1) == 0)
                {
                    setControlledSource(new app.tasks.BrowseResultHandler(this, action));
                    return true;
                }
                break;
            }
            case 128:
            case 32:
            case 64:
            {
                sendTransportAction(action, true);
                return true;
            }
            case 4:
            {
                if ((stateFlags2 & 1) == 0)
                {
                    setControlledSource(new MultiCallback(this, 0));
                    return true;
                }
                break;
            }
            case 8:
            {
                if ((stateFlags2 & 1) == 0)
                {
                    setControlledSource(new ControlSourceTask(this));
                    return true;
                }
                break;
            }
            case 512: // 0x00000200
            case 1024: // 0x00000400
            {
                if (action == 512)
                {
                    synchronized (this.playlist)
                    {
                        int idx = -1;
                        MediaItem data = null;
                        // The scan runs from the end and removes only the last entry whose index
                        // matches currentScrollIndex.
                        for (int i = this.playlist.size() - 1; i >= 0; i--)
                        {
                            data = (MediaItem) this.playlist.get(i);
                            if (data.index == currentScrollIndex)
                            {
                                idx = i;
                                // Removing an entry before the current position shifts the list,
                                // so currentIndex2 is moved back to keep it on the same item.
                                if (i < currentIndex2)
                                {
                                    currentIndex2--;
                                }
                                this.playlist.remove(i);
                                break;
                            }
                        }
                        if (idx == -1)
                        {
                            // No matching entry is still reported as handled.
                            return true;
                        }
                        postNow(new ViewUpdateRunnable(this, idx, 0));
                        // The removed entry was the queued next item. The one after the current
                        // item is queued in its place, or the next slot is cleared if none is
                        // left.
                        if (nextUri.equals(data.title))
                        {
                            if (currentIndex2 < this.playlist.size() - 1)
                            {
                                this.browseMetadata((MediaItem)this.playlist.get(currentIndex2 + 1), true);
                            }
                            else
                            {
                                this.playUri("", "", true, null);
                                nextUri = "";
                            }
                        }
                        if (playlist.size() == 0)
                        {
                            currentItemData = null;
                        }
                        return true;
                    }
                }
                currentScrollIndex = 0;
                synchronized (playlist)
                {
                    for (final Object media : playlist)
                    {
                        // The entry matching baseUrl stops current playback and ends the scan. The
                        // entry matching nextUri clears the next slot, called with true, the same
                        // way nextUri is cleared elsewhere in this class.
                        if (((MediaItem)media).title.equals(baseUrl))
                        {
                            playUri("", "", false, null);
                            break;
                        }
                        if (((MediaItem)media).title.equals(nextUri))
                        {
                            playUri("", "", true, null);
                        }
                    }
                    playlist.clear();
                    currentIndex2 = 0;
                    itemCount = 0;
                }
                nextUri = "";
                currentItemData = null;
                scheduleSubtitleUpdate(0, currentSubId);
                return  true;
            }
            case 2048: // 0x00000800
            case 4096: // 0x00001000
            {
                // While a drag is in progress no visible entry is looked up, so the near-end task
                // is not queued.
                MediaItem viewData = (dragEnabled) ? null : findVisibleEntry();
                if (viewData != null && viewData.kind == 1)
                {
                    this.postRunnable(!isUnsupported() ? new MediaPlayerUiTask(this, 5) : null, playlist.size());
                }
                changeTrack(action);
                return true;
            }
            default:
            {
                return true;
            }
        }
        // Only cases 1, 2, 16, 256, 4 and 8 reach this line, when their guard fails: no device
        // where one is required, or bit 1 of stateFlags2 is set.
        return false;
    }


    public final void playNextItem(final Runnable runnable)
    {
        try
        {
            MediaItem queueItem = null;
            MediaItem preloadItem = null;
            if (currentIndex2 < playlist.size() - 1)
            {
                queueItem = (MediaItem)playlist.get(++currentIndex2);
                if (currentIndex2 < playlist.size() - 1)
                {
                    preloadItem = (MediaItem)playlist.get(currentIndex2 + 1);
                }
                scheduleRefresh();
            }
            else if (this.testFlag((byte)64))
            {
                currentIndex2 = 0;
                queueItem = (MediaItem)playlist.get(0);
                if (currentIndex2 < playlist.size() - 1)
                {
                    preloadItem = (MediaItem)playlist.get(currentIndex2 + 1);
                }
                scheduleRefresh();
            }
            if (queueItem != null)
            {
                // Items other than kind 1 are resolved by a ContentDirectory Browse with
                // BrowseMetadata before playing. Kind 1 items carry a Song payload and are played
                // directly.
                if (queueItem.kind != 1)
                {
                    if (browseService != null)
                    {
                        final NameValuePair[] params = new NameValuePair[6];
                        params[0] = new NameValuePair("ObjectID", queueItem.objectId);
                        params[1] = new NameValuePair("BrowseFlag", "BrowseMetadata");
                        params[2] = new NameValuePair("Filter", "*");
                        params[3] = new NameValuePair("StartingIndex", "0");
                        params[4] = new NameValuePair("RequestedCount", "500");
                        params[5] = new NameValuePair("SortCriteria", "");
                        try
                        {
                            browseService.invokeAction("Browse", params, null, null, new PlayerResultHandler(this, queueItem, preloadItem, runnable));
                        }
                        catch (Exception ignored) { }
                    }
                }
                else if (((Song) queueItem.payload).isFresh())
                {
                    // When a following item exists, the runnable is wrapped so the preload happens
                    // before the caller's runnable.
                    playUri(queueItem.title, buildDidl(queueItem), false, (preloadItem != null) ? new PlayerThenRunnable(this, preloadItem, runnable) : runnable);
                }
            }
            else
            {
                this.playUri("", null, false, runnable);
            }
            // nextUri always tracks the title of the preloaded item. It is emptied, and the next
            // slot cleared, when there is no preloaded item.
            if (preloadItem != null)
            {
                nextUri = preloadItem.title;
            }
            else
            {
                nextUri = "";
                playUri("", null, true, null);
            }
        }
        catch (Exception e) { }
    }

    
    public final void enableHaptics(final MediaInfo.PlayerOverlayView overlay)
    {
        overlay.iconView.setHapticFeedbackEnabled(true);
        overlay.iconView.setOnCreateContextMenuListener(new MediaPlayerContextMenuListener(this, new PlayerMenuListener(this), 1));
    }


    public final boolean canShowOption(Page2 page, int index) {
        // Index must be within 0..95 to address the zone array. Out of range, the option shows
        // only when the state is locked.
        if (index >= 0 && index < ZoneManager.MAX_ZONES) {
            ZoneManager.DistributedSource ds = null;
            if (!state.isActive()) {
                ds = ZoneManager.getInstance().zones[index].getMediaSource();
            }
            else if (state.hasAudioOutput() && state.currentId != -1 && findZoneState() != ZoneManager.getInstance().zones[index].getSource()) {
                return false;
            }
            if (ds == null) {
                if (page.selectedIndex == index || ZoneManager.getInstance().zones[index].boundInput == connection) {
                    return true;
                }
            }
            else if (ds.zoneLink == connection) {
                return true;
            }
        }
        else if (state.isLocked()) {
            return true;
        }
        return false;
    }


    public final void styleItemIcons(AXTextView view, MediaItem item) {
        Drawable[] drawables = view.getCompoundDrawables();
        // A view that already has a left drawable is treated as styled and left alone.
        if (drawables[0] != null)
            return;

        view.setPadding(3, 0, 0, 0);
        view.setCompoundDrawablePadding(5);
        if (item.albumArtUri != null) {
            if (item.kind2 == 2) {
                drawables[2] = (currentIndex == item.index) ?
                        (Drawable)this.iconMap.get(IconCache.getInstance().selectedIcon) : (Drawable)iconMap.get(IconCache.getInstance().unselectedIcon);
            }
            synchronized (this.bitmapCache) {
                Bitmap icon = (Bitmap) this.bitmapCache.get(item.albumArtUri);
                // placeholderBitmap marks art that is missing or not yet loaded, and is compared
                // by identity. In that case the folder or item icon is shown instead.
                if (icon != null && icon != JalrarenMediaPlayer.placeholderBitmap) {
                    drawables[0] = (Drawable)iconMap.get(icon);
                    // selected records that real album art was applied to this item.
                    if (drawables[0] != null)
                        item.selected = true;
                } else {
                    drawables[0] = (item.kind2 == 2) ?
                            (Drawable)iconMap.get(IconCache.getInstance().folderIcon) : (Drawable)iconMap.get(IconCache.getInstance().itemIcon);
                }
            }
            view.setCompoundDrawables(drawables[0], null, drawables[2], null);
        }
        else if (item.kind2 == 2) {
            // The favourites icon applies only to a folder whose text is exactly "Favourites",
            // with no filter and an inactive state.
            if (!filterActive && !state.isActive() && "Favourites".contentEquals(view.getText())) {
                drawables[0] = (Drawable)iconMap.get(IconCache.getInstance().favouritesIcon);
            }
            else {
                drawables[0] = (Drawable)iconMap.get(IconCache.getInstance().folderIcon);
            }
            view.setCompoundDrawables(drawables[0], null, (currentIndex == item.index) ?
                (Drawable)iconMap.get(IconCache.getInstance().selectedIcon) : (Drawable)iconMap.get(IconCache.getInstance().unselectedIcon), null);
        }
        else {
            view.setCompoundDrawables((Drawable)iconMap.get(IconCache.getInstance().itemIcon), null, null, null);
        }
    }


    @Override
    public final void onPageChanged(Page page, int dir) {
        buffering = true;
        ViewGroup parent = (ViewGroup) ((View) page).getParent();
        if ((parent instanceof PageHostView.SlidingPageView)) {
            PageHostView.SlidingPageView host = (PageHostView.SlidingPageView)parent;
            synchronized (page) {
                View lastView;
                int visibleHeight;
                switch (host.container.layer) {
                    case 0:
                    case 6:
                        if (!isUnsupported() && !isShuffled)
                            this.elapsedMs = 0;

                        lastView = host.trackContainer.getChildAt(host.trackContainer.getChildCount() - 1);
                        visibleHeight = host.scrollView.getHeight();
                        break;
                    case 2:
                        lastView = host.trackContainer.getChildAt(host.trackContainer.getChildCount() - 1);
                        visibleHeight = host.scrollView.getHeight();
                        break;
                    case 3:
                        lastView = host.trackContainer.getChildAt(host.trackContainer.getChildCount() - 1);
                        visibleHeight = host.scrollView.getHeight();
                        break;
                    // Other container modes never trigger paging.
                    default:
                        return;
                }
                int bottomPos = visibleHeight + dir;
                // Near the end of the list: request the next block of rows
                if ((lastView != null) && (lastView.getTop() >= dir) && (lastView.getTop() <= bottomPos)) {
                    switch (host.container.layer) {
                        case 0:
                        case 6:
                        case 2:
                            // For modes 0, 6 and 2 a further block is marked only while more items
                            // exist, that is totalItems below limitItems.
                            if ((this.dirty) && ((this.stateFlags2 & 0x10000000) == 0) && (this.totalItems < this.limitItems))
                            {
                                this.stateFlags |= 0x10000000;
                            }
                            break;
                        case 3:
                            // Mode 3 pages on firstVisible against duration instead.
                            if ((this.canScroll) && ((this.stateFlags2 & 0x20000000) == 0) && (this.firstVisible < this.duration))
                            {
                                this.stateFlags |= 0x20000000;
                            }
                            break;
                    }
                }
            }
        }
    }


    public final void addProgressRow(PageHostView.SlidingPageView slidingPage, boolean param2) {
        LinearLayout trk = slidingPage.collectVisibleViews(textBounds);
        // The collected row goes at the top of the host layout, before the tracks are swapped.
        slidingPage.scrollView.layout.addView(trk, 0);
        slidingPage.trackContainer.addView(slidingPage.getProgressIndicator());
        slidingPage.switchTrack(true);
        slidingPage.swapTracks(slidingPage.trackContainer, trk, param2);
    }


    public final void selectDevice(final CachedResponse device)
    {
        final CachedResponse previous = this.currentDevice;
        if (previous != device)
        {
            // The same device id arriving as a new object is ignored when a subscription or loaded
            // data already exists. This avoids dropping live subscriptions.
            if (previous != null && previous.udn.equals(device.udn) && (this.avTransportSubscribed || this.dataLoaded))
            {
                return;
            }
            this.currentDevice = device;
            // Old subscriptions are cancelled before the services are replaced. Otherwise events
            // from the previous device would keep arriving.
            if (avTransport != null)
            {
                this.avTransport.unsubscribe();
                avTransportSubscribed = false;
            }
            if (controlPoint != null)
            {
                this.controlPoint.unsubscribe();
                dataLoaded = false;
            }
            avTransport = null;
            controlPoint = null;
            for (final Object entry : this.currentDevice.services)
            {
                final ContentDirectoryService service = (ContentDirectoryService) entry;
                // Any AVTransport version matches the prefix. Only the first matching service is
                // used, and it sets the sign bit of stateFlags and bit 1 of updateFlags.
                if (service.serviceType != null && service.serviceType.startsWith("urn:schemas-upnp-org:service:AVTransport:"))
                {
                    avTransport = service;
                    stateFlags |= Integer.MIN_VALUE;
                    updateFlags |= 1;
                    break;
                }
            }
        }
        // The container is filled only when none is set, so switching devices keeps an existing
        // container.
        if (currentContainer == null)
        {
            currentContainer = this.currentDevice.parent;
        }
    }


    @Override
    public final int getDefaultHeight(final PageHostView pageHost)
    {
        // A text page keeps whatever height it already measured.
        if (pageHost instanceof PageHostView.TextPageView)
        {
            return pageHost.getMeasuredHeight();
        }
        // The default row height is 21.6 scaled units, rounded; for example rowScale 2 gives 43.2,
        // which rounds to 43.
        return Math.round(pageHost.container.getPage().host.scaleX * 21.6f);
    }

    
    public final void insertItem(final MediaItem item, final int n, final short n2)
    {
        synchronized (playlist)
        {
            // itemCount is resynced from the list first, so earlier drift cannot skew the position
            // checks.
            this.itemCount = this.playlist.size();
            // An index inside the list replaces that entry. An index past the end pads the gap
            // with kind2 = 1 fillers; for example size 3 and n = 5 add fillers at 3 and 4, then
            // the item at 5.
            if (n < this.itemCount)
            {
                this.playlist.remove(n);
                this.playlist.add(n, item);
            }
            else if (n > this.itemCount)
            {
                // Fill the gap up to the requested position with empty entries
                for (int missing = n - this.itemCount; missing > 0; missing--)
                {
                    final MediaItem item2 = new MediaItem(drawableCache);
                    item2.kind2 = 1;
                    this.playlist.add(item2);
                    this.itemCount++;
                }
                this.playlist.add(item);
                this.itemCount++;
            }
            else
            {
                this.playlist.add(item);
                this.itemCount++;
            }
        }
        this.scheduleSubtitleUpdate(this.currentIndex2, n2);
    }

    
    public final void resetBrowseState(final boolean b)
    {
        // Playback fields are cleared before the refresh is posted, so the refresh sees the empty
        // state.
        MediaInfo mediaInfo = this.datastore;
        mediaInfo.position = 0;
        mediaInfo.duration = 0;
        mediaInfo.title = null;
        mediaInfo.artist = null;
        mediaInfo.album = null;
        postNow(new RefreshTask(this, b, 0));
    }


    public final void setControlledSource(XmlElementHandler callback) {
        if (controlPoint == null) {
            if (callback != null) {
                callback.onElement(null, 0, null, null, null);
            }
        } else if (this.state.isActive()) {
            byte currentId = this.state.mode;
            if (currentId != -1) {
                try {
                    NameValuePair[] args = {new NameValuePair("ControlledSource", Integer.toString(currentId))};
                    controlPoint.invokeAction("X_SetControlledSource", args, null, null, callback);
                } catch (Exception e) {}
            } else {
                LogHandler.logWarning("set_controlled_source", "MediaPlayer not valid");
            }
        } else {
            if (isValidSource(this.state.index, true)) {
                ZoneManager.Zone[] zones = ZoneManager.getInstance().zones;
                PlayerState state = this.state;
                if (zones[state.index].boundInput == connection && !ZoneManager.Source.isMediaIndex(state.mode)) {
                    try {
                        NameValuePair[] args = {new NameValuePair("ControlledSource", Integer.toString(this.state.mode + 18))};
                        controlPoint.invokeAction("X_SetControlledSource", args, null, null, callback);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
            if (callback != null) {
                callback.onElement(null, 0, null, null, null);
            }
        }
    }


    public final void startPlayback(MediaItem item) {
        if (containerId == null) {
            compactMode = false;
            Iterator iterator = getVisibleApplets(69).iterator();
            PageHostView.SlidingPageView page;
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                page = (PageHostView.SlidingPageView) ((WidgetElement) iterator.next()).view;
            } while (totalItems == 0 || page instanceof PageHostView.DualTrackPageView && dualListMode);
            stateFlags |= 8;
            return;
        }
        if (!dragEnabled && item != null) {
            if (item.kind != 1) {
                byte kind2 = item.kind2;
                if (kind2 == 2) {
                    if (browseService != null) {
                        compactMode = true;
                        synchronized (pendingRequests) {
                            pendingRequests.add(Integer.valueOf(++generation));
                        }
                        try {
                            dragEnabled = true;
                            postNow(new MediaPlayerUiTask(this, 2));
                            NameValuePair[] args = {new NameValuePair("ObjectID", containerId),
                                    new NameValuePair("BrowseFlag", "BrowseDirectChildren"), new NameValuePair("Filter", "*"),
                                    new NameValuePair("StartingIndex", "0"), new NameValuePair("RequestedCount", "500"),
                                    new NameValuePair("SortCriteria", "+upnp:originalTrackNumber,+dc:title")};
                            browseService.invokeAction("Browse", args, 0, !"_axroot_".equals(rootTag), new BrowseResultHandler());
                        } catch (Exception e) {}
                    }
                } else if (kind2 == 1) {
                    stateFlags |= 0x80000000;
                    listFlags |= 2;
                    postDelayed(new PlayerTaskRunnable(this, item, 0), 10);
                }
            } else if (compactMode) {
                nextUri = "";
                synchronized (playlist) {
                    playlist.clear();
                    currentIndex2 = 0;
                    firstVisible2 = 0;
                    currentScrollIndex = 0;
                }
                currentItemData = (Station) item.payload;
                postDelayed(new TrackActionTask(this, item, 0), 0);
            } else {
                compactMode = true;
                int generation;
                synchronized (pendingRequests) {
                    generation = this.generation + 1;
                    this.generation = generation;
                    pendingRequests.add(Integer.valueOf(generation));
                }
                if (!"_axroot_".equals(rootTag)) {
                    pushHistory();
                }
                containerTitle = thread.context.getString(com.jalraren.mobileapp.R.string.pandora_service);
                alternatePrimary = 0;
                selectedIndex = 0;
                containerId = "_axpandora_";
                dragEnabled = true;
                postNow(new MediaPlayerUiTask(this, 4));
                if (!pandoraStarted) {
                    if (lastUri == null || savedCredentials == null) {
                        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(thread.context);
                        lastUri = defaultSharedPreferences.getString("axpandora", null);
                        savedCredentials = defaultSharedPreferences.getString("axpandora_cred", null);
                        pandoraPremium = defaultSharedPreferences.getBoolean("axpandora_premium", false);
                    }
                    if (lastUri != null && savedCredentials != null) {
                        // The key for the stored credentials is built from the device id and the user name
                        StringBuilder builder = new StringBuilder(android.support.v4.media.b_2.b(new StringBuilder()
                                .append(Settings.Secure.getString(thread.context.getContentResolver(), "android_id")), lastUri,
                                "KEY_SALT_PLACEHOLDER"));
                        int length = builder.length();
                        if (length > 256) {
                            builder.delete(256, length);
                        }
                        byte[] bytes = builder.toString().getBytes();
                        AesCipher.Rc4Cipher cipher = new AesCipher.Rc4Cipher(bytes);
                        String password = new String(cipher.crypt(Base91Codec.encode(savedCredentials.getBytes())), Charsets.DEFAULT);
                        thread.postToWorker(new PlayerTask2(this, password, generation));
                    } else {
                        thread.skipOnce = true;
                        Intent intent = new Intent(thread.context.getBaseContext(), AccountCredentialsForm.class);
                        intent.putExtra("status", 0);
                        AccountCredentialsForm.setPendingCallback(new PlaybackStartTask(this, generation));
                        thread.context.startActivityForResult(intent, 100);
                        canNavigate = false;
                    }
                }
            }
        }
    }


    public final void browseMetadata(MediaItem item, boolean updateNext) {
        if (item.kind != 1) {
            if (browseService != null) {
                NameValuePair[] args = {new NameValuePair("ObjectID", item.objectId), new NameValuePair("BrowseFlag", "BrowseMetadata"),
                        new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"),
                        new NameValuePair("RequestedCount", "500"), new NameValuePair("SortCriteria", "")};
                try {
                    browseService.invokeAction("Browse", args, null, null, new ResultParserHandler(this, item, updateNext));
                } catch (Exception e) {}
            }
        } else if (((Song) item.payload).isFresh()) {
            playUri(item.title, buildDidl(item), true, null);
            if (updateNext) {
                nextUri = item.title;
            }
        }
    }


    // Relative artwork paths are resolved against the owning device
    public final String buildArtworkUrl(byte[] data, int offset, int length, Device owner) {
        String url = new String(data, offset, length);
        if (!url.contains("://") && owner != null) {
            InetAddress address = owner.address;
            if (address != null && length > 1) {
                url = String.format("http://%s%s/artwork%s", AddressUtil.format(address), owner.cache.model == 20 ? ":8080" : "", url);
            }
        }
        return url;
    }


    public final void setIndex(int index) {
        if (compactMode) {
            selectedIndex = index;
        } else {
            currentIndex = index;
        }
    }


    @Override
    public final void onPageReady(Page list) {
        int i = 0;
        scrollPending = false;
        ViewGroup parent = (ViewGroup) ((View) list).getParent();
        if (parent instanceof PageHostView.SlidingPageView) {
            PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) parent;
            int type = page.container.layer;
            HashMap drawables;
            if (type != 0 && type != 6 && type != 2) {
                if (type != 3) {
                    return;
                }
                drawables = drawableCache;
            } else {
                drawables = iconMap;
            }
            int scrollY = page.scrollView.getScrollY();
            int bottom = page.scrollView.getHeight() + scrollY;
            synchronized (list) {
                int childCount = page.trackContainer.getChildCount();
                for (; i < childCount; i++) {
                    AXTextView view = page.getTextViewAt(i);
                    if (view != null && view.getTag() instanceof MediaItem) {
                        MediaItem tag = (MediaItem) view.getTag();
                        if (view.getTop() + view.getHeight() >= scrollY) {
                            if (view.getTop() > bottom) {
                                return;
                            }
                            if (i == childCount - 1) {
                                int layoutType = page.container.layer;
                                if (layoutType != 0 && layoutType != 6 && layoutType != 2) {
                                    if (layoutType != 3) {
                                        return;
                                    }
                                    if (hasMoreAlbums && (activeFlags & 0x20000000) == 0 && loadedAlbums < availableAlbums) {
                                        stateFlags |= 0x20000000;
                                    }
                                } else if (hasMoreItems && (activeFlags & 0x10000000) == 0 && totalItems < availableItems) {
                                    stateFlags |= 0x10000000;
                                }
                            }
                            if (!tag.selected && tag.albumArtUri != null) {
                                loadArt(view, tag, page, drawables);
                            }
                        }
                    }
                }
                return;
            }
        }
    }


    public final MediaItem getCurrentEntry() {
        synchronized (playlist) {
            if (currentIndex2 < playlist.size()) {
                MediaItem item = (MediaItem) playlist.get(currentIndex2);
                String currentLabel = this.currentLabel;
                if (currentLabel != null && currentLabel.equals(item.title)) {
                    return item;
                }
            }
            return null;
        }
    }


    public final void showAllViews() {
        for (WidgetElement element : getVisibleApplets(130)) {
            PageHostView.StackedPageView page = (PageHostView.StackedPageView) element.view;
            page.trackLayout.setVisibility(0);
            page.textView.setVisibility(0);
        }
        for (WidgetElement element : getVisibleApplets(77)) {
            PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) element.view;
            page.scrollView.setVisibility(0);
            page.textView.setVisibility(0);
        }
        for (WidgetElement element : getAppletsByBit(5)) {
            ListItemView page = (ListItemView) element.view;
            page.showTitle = false;
            ListItemView.TrackInfoLayout controls = page.trackInfo;
            int controlsState = ListItemView.TrackInfoLayout.DEFAULT_MODE;
            controls.updateText();
        }
    }


    public final MediaItem findVisibleEntry() {
        for (WidgetElement element : getVisibleApplets(69)) {
            View view = ((PageHostView.SlidingPageView) element.view).getTextViewAt(getSecondary());
            if (view != null) {
                return (MediaItem) view.getTag();
            }
        }
        return null;
    }


    @Override
    public final void onDeviceFound(CachedResponse found) {
        try {
            if (state.isActive() && found.deviceType.endsWith("MediaManager:1")) {
                if (state.mode != -1) {
                    Device currentEntry = this.currentEntry;
                    if (currentEntry != null) {
                        InetAddress address = currentEntry.address;
                        if (address != null && address.getHostAddress().equals(new URL(found.location).getHost())) {
                            for (CachedResponse child : (ArrayList<CachedResponse>) found.embeddedDevices) {
                                int indexOf = child.deviceId.indexOf(95);
                                if (indexOf == -1) {
                                    continue;
                                }
                                String deviceId = child.deviceId;
                                indexOf++;
                                if (Integer.parseInt(deviceId.substring(indexOf), 16) == ByteSearch.toSourceCode(state.mode)) {
                                    selectDevice(child);
                                    break;
                                }
                            }
                            if (isFirstDevice && currentContainer != null) {
                                LogHandler.logInfo("AX_MPlay Applet", "Device found: " + found.friendlyName);
                                if (!filterActive && !dragEnabled) {
                                    synchronized (currentContainer) {
                                        if (!closing) {
                                            addPlayerItem(totalItems, thread.context.getString(com.jalraren.mobileapp.R.string.local_music_library), "0",
                                                    0, (Drawable) iconMap.get(IconCache.getInstance().localLibraryIcon), !autoPlay);
                                        }
                                    }
                                }
                                isFirstDevice = false;
                            }
                            return;
                        }
                    }
                }
            } else if (!state.isActive() && found.deviceType.endsWith("MultiZoneAmp:1")) {
                Device hostDevice = thread.endpoint;
                if (hostDevice != null) {
                    InetAddress address = hostDevice.address;
                    if (address != null && address.getHostAddress().equals(new URL(found.location).getHost())) {
                        boolean bound = ZoneManager.getInstance().zones[state.index].boundInput == connection;
                        DistributedSource input = ZoneManager.getInstance().zones[state.index].getMediaSource();
                        for (CachedResponse child : (ArrayList<CachedResponse>) found.embeddedDevices) {
                            if (bound) {
                                int indexOf = child.deviceId.indexOf(122);
                                if (indexOf == -1) {
                                    continue;
                                }
                                String deviceId = child.deviceId;
                                indexOf++;
                                if (Integer.parseInt(deviceId.substring(indexOf)) != state.index) {
                                    continue;
                                }
                                selectDevice(child);
                            } else if (input != null) {
                                int indexOf = child.deviceId.indexOf(109);
                                if (indexOf == -1) {
                                    continue;
                                }
                                String deviceId = child.deviceId;
                                indexOf++;
                                if (Integer.parseInt(deviceId.substring(indexOf)) != input.linkedIndex - 18) {
                                    continue;
                                }
                                selectDevice(child);
                            }
                            break;
                        }
                        if (isFirstDevice && currentContainer != null) {
                            LogHandler.logInfo("AX_MPlay Applet", "Device found: " + found.friendlyName);
                            if (!filterActive && !dragEnabled) {
                                synchronized (currentContainer) {
                                    if (!closing) {
                                        addPlayerItem(totalItems, thread.context.getString(com.jalraren.mobileapp.R.string.local_music_library), "0", 0,
                                                (Drawable) iconMap.get(IconCache.getInstance().localLibraryIcon), !autoPlay);
                                        if (hasPandora) {
                                            addPlayerItem(totalItems, thread.context.getString(com.jalraren.mobileapp.R.string.pandora_service), "1", 1,
                                                    (Drawable) iconMap.get(IconCache.getInstance().pandoraIcon), !autoPlay);
                                        }
                                    }
                                }
                            }
                            isFirstDevice = false;
                        }
                        return;
                    }
                }
            } else {
                ContentDirectoryService service = found.getService();
                if (service != null) {
                    CachedResponse serviceDevice = service.device;
                    if (serviceDevice != null) {
                        Registry registry = Registry.instance;
                        if (registry != null) {
                            CachedResponse mediaServer = registry.device;
                            if (mediaServer != null && serviceDevice.udn.equals(mediaServer.udn)) {
                                browseService = service;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public final boolean startApplet() {
        initialized = true;
        enabled = true;
        try {
            AppletSocketThread host = this.thread;
            thread.autoReconnect = false;
            thread.legacyHandshake = true;
            thread.useThreadPool = true;
            datastore.title = thread.context.getString(com.jalraren.mobileapp.R.string.now_playing);
            AppState finder = JalrarenHelper.session;
            if (finder != null) {
                Iterator<Device> iterator = finder.devices.iterator();
                while (iterator.hasNext()) {
                    Device candidate = iterator.next();
                    PlayerState state = this.state;
                    if (state.valid && candidate.deviceType == 6 || candidate.isCached(state.index)) {
                        this.thread.endpoint = candidate;
                        connection = candidate.cache;
                        break;
                    }
                }
            }
            this.thread.start();
            LogHandler.logInfo("AX_MPlay Applet",
                    new StringBuilder().append("init - ")
                    .append(this.state.hasValidIndex() ? ZoneManager.getInstance().zones[this.state.index].getDisplayName(this.thread.context) : " PageZone").toString());
            if (textStyle.id > 589815 && this.state.hasValidIndex()) {
                TextStyle.refreshZone(this.state);
            }
        } catch (Exception e) {
            LogHandler.logError("AX_MPlay Applet", "init failed", e);
            close2();
            return false;
        }
        stateFlags |= 5;
        retryCount = 0;
        ZoneManager.getInstance().onStateChanged(this, true);
        if (enabled && thread.callbackHolder != null) {
            Handler handler = HandlerHolder.getInstance().getHandler();
            if (handler == null) {
                try {
                    Thread.sleep(10L);
                    Handler retryHandler = HandlerHolder.getInstance().getHandler();
                    if (retryHandler != null) {
                        retryHandler.post(thread.callbackHolder);
                    }
                } catch (InterruptedException e) {}
            } else {
                handler.post(thread.callbackHolder);
            }
        }
        int index = this.state.index;
        if (index == -100) {
            postRefresh(255);
        } else {
            postRefresh(index == -1 ? 255 : index);
        }
        return true;
    }


    public final PageHostView.SlidingPageView findContainer(AXTextView view) {
        View parent;
        for (parent = (ViewGroup) view.getParent(); parent != null && !(parent instanceof PageHostView.SlidingPageView); parent = (ViewGroup) parent.getParent()) {}
        return (PageHostView.SlidingPageView) parent;
    }


    @Override
    public final void onIdle() {
        if (!"_axroot_".equals(rootTag)) {
            compactMode = true;
        } else {
            compactMode = false;
            containerId = null;
        }
        stateFlags |= 4;
        if (state.isActive() && state.mode == -1) {
            stateFlags |= 1;
        }
        activeFlags = 0;
        retryCount = 0;
        if (JalrarenHelper.mode != 0) {
            activeFlags = 8192;
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    public final AXTextView cloneTextView(AXTextView view) {
        AXTextView copy = new AXTextView(view.getContext());
        copy.setHorizontalFadingEdgeEnabled(view.isHorizontalFadingEdgeEnabled());
        copy.setMarqueeRepeatLimit(view.getMarqueeRepeatLimit());
        copy.setScrollingMode(view.getScrollingMode());
        copy.setEllipsize(view.getEllipsize());
        copy.setMaxLines(view.getMaxLines());
        copy.setTransformationMethod(view.getTransformationMethod());
        copy.setGravity(view.getGravity());
        copy.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        Drawable[] compoundDrawables = view.getCompoundDrawables();
        copy.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2],
                compoundDrawables[3]);
        copy.setCompoundDrawablePadding(view.getCompoundDrawablePadding());
        copy.applyAutoSizeFromView(view);
        copy.setTypeface(view.getTypeface());
        copy.setPaintFlags(view.getPaintFlags());
        copy.setClickable(view.isClickable());
        copy.setTextColor(view.getTextColors());
        copy.setBackground(view.getBackground());
        copy.setSelected(view.isSelected());
        copy.setText(view.getText());
        copy.setTag(view.getTag());
        copy.setId(view.getId());
        copy.setHapticFeedbackEnabled(view.isHapticFeedbackEnabled());
        copy.setOnCreateContextMenuListener(view.getOnCreateContextMenuListener());
        copy.setOnTouchListener(view.getOnTouchListener());
        return copy;
    }


    public final boolean updateControlState(boolean toggle) {
        boolean compact = compactMode;
        boolean result = true;
        if (compact) {
            if (toggle) {
                flagBits ^= 0xffffff80;
                int index;
                postResult(new NetworkEvent(this, 0, (index = state.index) == -1 ? 255 : index));
                if ((flagBits & ~0x7f) != 0) {
                    thread.postToWorker(new PlayerActionTask(this, 2));
                    return true;
                }
                return false;
            }
            return (flagBits & ~0x7f) == 0 ? false : result;
        }
        ZoneManager.Source source = findZoneState();
        return source == null || (source.getShortValue(this.connection) & ~0x7f) == 0 ? false : result;
    }


    @Override
    public final boolean isSamePage(Page2 page, WidgetElement element) {
        PlayerState state = this.state;
        int zone;
        if (state.valid) {
            zone = page.selectedIndex;
        } else {
            zone = state.index;
        }
        app.layout.TextStyle elementApplet = element.applet;
        int elementId = elementApplet.id;
        if (elementId <= 589815 && textStyle.id <= 589815) {
            if (elementId == thread.lastStatus) {
                return canShowOption(page, zone);
            }
        } else {
            app.layout.TextStyle current = textStyle;
            if (current.id == elementId || current.uid == elementApplet.uid) {
                TextStyle textStyle = TextStyle.fromElement(element);
                if (textStyle != null) {
                    PlayerState styleState = textStyle.zoneState;
                    if (styleState.index == zone || styleState.valid && page.selectedIndex == zone) {
                        return canShowOption(page, zone);
                    }
                }
            }
        }
        return false;
    }


    public final void setPanelVisible(PageHostView.SlidingPageView panel, boolean visible) {
        // Visibility 8 is View.GONE and 0 is View.VISIBLE. Nothing happens for an empty panel or
        // when it already has the asked-for visibility.
        if (panel.trackContainer.getChildCount() > 0 && visible == (panel.getVisibility() == 8)) {
            TransitionManager.beginDelayedTransition((ViewGroup) panel.getParent(), new AutoTransition());
            if (visible) {
                panel.setVisibility(0);
            } else {
                panel.setVisibility(8);
            }
        }
    }


    public final void scheduleSubtitleUpdate(int index, short token) {
        // A request whose token differs from the current scrollToken is dropped, so outdated
        // scroll requests do nothing.
        if (token == currentSubId) {
            postNow(new PlayerRefreshTask(this, token, index));
        }
    }


    public final boolean toggleOption(byte option) {
        if (optionsEnabled) {
            int current = options;
            boolean set;
            // The bit is flipped, and the return value is its new state.
            if ((current & option) != 0) {
                options = current & ~option;
                set = false;
            } else {
                options = current | option;
                set = true;
            }
            int zone = state.index;
            // A zone of -1 is sent as 255.
            postResult(new NetworkEvent(this, 0, zone == -1 ? 255 : zone));
            if (playlist.size() > 0) {
                try {
                    // Clearing option 32 plays the item after currentIndex2, and setting it replays
                    // the current one. Clearing option 64 drops the queued URI and plays an empty
                    // one. An index past the end throws, and the catch below keeps the toggled bit
                    // anyway.
                    if (option == 32) {
                        if (!set) {
                            browseMetadata((MediaItem) playlist.get(currentIndex2 + 1), true);
                        } else {
                            browseMetadata((MediaItem) playlist.get(currentIndex2), true);
                        }
                    } else if (option == 64 && !set) {
                        nextUri = "";
                        playUri("", "", true, null);
                    }
                } catch (Exception e) {
                    // the toggle stands even when the playlist could not follow it
                }
            }
            return set;
        }
        ZoneManager.Source source = findZoneState();
        // With options disabled, nothing is changed; the result reports whether the current source
        // has any flag above 0x7f.
        return source != null && (source.getShortValue(this.connection) & ~0x7f) != 0;
    }


    @Override
    public final boolean isOnPage(LayoutItem view) {
        boolean accepted = super.isOnPage(view);
        if (!accepted) {
            if (thread.lastStatus <= 589815) {
                return false;
            }
            app.layout.TextStyle current = textStyle;
            app.layout.TextStyle other = view.getApplet();
            if (current.id != other.id && current.uid != other.uid) {
                return false;
            }
        }
        return thread.settings == view.getPage().getRootPage();
    }


    public final boolean selectController(int zone) {
        AppState config = JalrarenHelper.session;
        boolean changed = false;
        if (config != null) {
            // For an inactive state whose zone has an input, only the controller holding that
            // input's owner is used. If none matches, false is returned without falling back to
            // the zone loop. The zone must be 0..95 to index zones.
            if (!state.isActive()) {
                DistributedSource input = ZoneManager.getInstance().zones[zone].getMediaSource();
                if (input != null) {
                    for (Device controller : JalrarenHelper.session.devices) {
                        CommandHolder owner = input.zoneLink;
                        CommandHolder holder = controller.cache;
                        if (owner == holder) {
                            // The return value is true only when the connection actually changes.
                            boolean result = this.connection != holder;
                            thread.endpoint = controller;
                            this.connection = holder;
                            return result;
                        }
                    }
                    return changed;
                }
            }
            for (Device controller : JalrarenHelper.session.devices) {
                if (controller.isCached(zone)) {
                    CommandHolder holder = controller.cache;
                    if (this.connection != holder) {
                        changed = true;
                    }
                    thread.endpoint = controller;
                    this.connection = holder;
                    return changed;
                }
            }
        }
        return changed;
    }


    @Override
    public final void pause() {
        super.pause();
        currentUri = "";
        // The pending load is cancelled before the reset task is posted.
        HttpResourceLoader loader = currentTask;
        if (loader != null) {
            loader.shutdown(true);
            currentTask = null;
        }
        browsing = false;
        thread.postToWorker(new PlayerTask3(this, 2));
        if (state.isActive()) {
            state.mode = -1;
        }
        onIdle();
    }


    public final void browse(ContentDirectoryService service, MediaItem item, int index, int mode, PlaybackTask callback) {
        // The && terms bind first, so mode 1 sends the request without the null checks that mode 2
        // has.
        if (mode == 1 || mode == 2 && service != null && item != null) {
            service.invokeAction("Browse",
                    new NameValuePair[]{new NameValuePair("ObjectID", item.objectId), new NameValuePair("BrowseFlag", "BrowseMetadata"),
                    new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"), new NameValuePair("RequestedCount", "500"),
                    new NameValuePair("SortCriteria", "")}, null, null, new JalrarenMediaPlayerResultHandler(this, mode, item, index, callback, service));
        }
        // The callback must be a PlaybackCallback. It is called once invokeAction returns,
        // whatever the mode, even when no request was sent.
        if (callback != null) {
            ((PlaybackCallback) callback).onResponse(service, index);
        }
    }


    // Selects the container entry that matches the current source ("_" + hex code),
    // the zone ("z" + zone) or the input ("m" + input number - 18).
    public final void syncSelection(boolean byZone, boolean bySource) {
        if (!selectionLocked) {
            if (state.isActive()) {
                if (bySource) {
                    CachedResponse container = currentContainer;
                    if (container != null) {
                        for (CachedResponse child : (ArrayList<CachedResponse>) container.embeddedDevices) {
                            int separator = child.deviceId.indexOf('_');
                            if (separator != -1 && state.mode != -1) {
                                // The suffix after '_' is parsed as hex, and the one after 'z' or
                                // 'm' as decimal. A non-numeric suffix throws
                                // NumberFormatException, which is not caught here.
                                if (Integer.parseInt(child.deviceId.substring(separator + 1), 16) == ByteSearch.toSourceCode(state.mode)) {
                                    selectDevice(child);
                                    return;
                                }
                            }
                        }
                    }
                }
            } else if (byZone && currentContainer != null) {
                // The zone branch indexes zones with state.index, so the index must be 0..95 here.
                boolean ownsZone = ZoneManager.getInstance().zones[state.index].boundInput == this.connection;
                DistributedSource input = ZoneManager.getInstance().zones[state.index].getMediaSource();
                for (CachedResponse child : (ArrayList<CachedResponse>) currentContainer.embeddedDevices) {
                    if (ownsZone) {
                        int separator = child.deviceId.indexOf('z');
                        if (separator != -1) {
                            if (Integer.parseInt(child.deviceId.substring(separator + 1)) == state.index) {
                                selectDevice(child);
                                return;
                            }
                        }
                    } else {
                        // With no input, the loop ends before any child is checked.
                        if (input == null) {
                            return;
                        }
                        int separator = child.deviceId.indexOf('m');
                        if (separator != -1) {
                            if (Integer.parseInt(child.deviceId.substring(separator + 1)) == input.linkedIndex - 18) {
                                selectDevice(child);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public final void onConnectionChanged(boolean paused) {
        synchronized (this) {
            this.paused = paused;
            if (!paused) {
                AppletSocketThread appletHost = thread;
                // Resuming posts an action only while the host is active and nothing is loading;
                // pausing posts nothing.
                if (appletHost.connected && !loading) {
                    appletHost.postToWorker(new PlayerActionTask(this, 0));
                }
            }
        }
    }


    public final void onItemStateChanged(int zone) {
        PlayerState state = this.state;
        if (state.index == zone) {
            if (textStyle.id > 589815 && state.isActive()) {
                TextStyle.refreshZone(state);
                if (state.mode == -1 && state.currentId != -1) {
                    stateFlags |= 1;
                }
            }
            if ((state.flags & 8) != 0) {
                boolean wasActive = state.isActive();
                ZoneManager.Source source;
                // zones is indexed only for 0..95, the same range hasValidIndex accepts; any other
                // zone counts as having no source.
                if (zone >= 0 && zone < ZoneManager.MAX_ZONES) {
                    source = ZoneManager.getInstance().zones[zone].getSource();
                } else {
                    source = null;
                }
                if (source == null) {
                    postNow(new PlayerCommandTask(this, 1));
                    return;
                }
                // When the zone already reports this source, the method returns here, so the UI
                // tasks and queueNext below run only when the source changes.
                byte previous = state.currentId;
                byte sourceId = (byte) source.index;
                if (previous == sourceId) {
                    return;
                }
                state.currentId = sourceId;
                // A registrable source makes the state active and clears currentId. Otherwise
                // currentId comes from the zone code, or from sourceId - 18 (source 20 gives 2,
                // matching the "m" child ids that syncSelection looks for).
                if (canRegister(source, zone)) {
                    state.flags |= 1;
                    state.mode = -1;
                } else {
                    state.flags &= ~1;
                    if (ZoneManager.Source.isInputIndex(state.currentId)) {
                        state.mode = ByteSearch.toSourceCode(state.currentId);
                    } else {
                        state.mode = (byte) (state.currentId - 18);
                    }
                }
                selectController(zone);
                // Selection is resynced only on a change from active to inactive.
                if (wasActive && !state.isActive()) {
                    syncSelection(true, true);
                }
                onIdle();
            }
            DistributedSource input;
            if (isValidSource(zone, true) && (state.isActive() || (input = ZoneManager.getInstance().zones[zone].getMediaSource()) == null || input.zoneLink == this.connection)) {
                postNow(new MediaPlayerUiTask(this, 4));
            } else {
                postNow(new PlayerActionTask(this, 3));
            }
            queueNext();
        }
    }


    @Override
    public final void onAppletChanged(WidgetElement element, boolean styled) {
        int type = element.layer;
        float noRatio = 0.0F;
        if (type != 0 && type != 6) {
            if (type != 2) {
                if (type == 3) {
                    PageHostView.SlidingPageView view = (PageHostView.SlidingPageView) element.view;
                    if (styled) {
                        Rect bounds = this.textBounds;
                        // Art is drawn square at the icon height minus 4; a 48 px icon gives 44 x
                        // 44.
                        int size = view.trackParams.height - 4;
                        bounds.set(0, 0, size, size);
                        setArtBounds(drawableCache, this.textBounds);
                        AppletBase.ViewUpdater updater = this.updater;
                        updater.textSize = view.textView.getTextSize();
                        forEachChildOfClass(updater, view, AXTextView.class);
                    }
                    scheduleSubtitleUpdate(currentIndex, currentSubId);
                }
            } else {
                PageHostView.SlidingPageView view = (PageHostView.SlidingPageView) element.view;
                int primary = getPrimary();
                int secondary = getSecondary();
                // The scroll fraction is secondary / (primary - playing state), or 0 when the
                // divisor is not positive. For example, with 10, 5 and 0, the ratio is 0.5;
                // content 800 px tall in a 400 px view scrolls to 400. Content no taller than the
                // view stays at 0.
                float ratio = primary - getPlayingState() > 0 ? (float) secondary / (primary - getPlayingState()) : noRatio;
                int offset = view.trackContainer.getHeight() > view.scrollView.getHeight() ? (int) (view.trackContainer.getHeight() * ratio) : 0;
                PagingScrollView2 scrollView = view.scrollView;
                // Marked as programmatic before scrolling, so the view can tell this scroll from a
                // user scroll.
                scrollView.scrollChanged = true;
                scrollView.scrollTo(0, offset);
                if (styled) {
                    Rect bounds = this.textBounds;
                    int size = view.trackParams.height - 4;
                    bounds.set(0, 0, size, size);
                    setArtBounds(iconMap, this.textBounds);
                    // rowItems is locked while the styles are prepared from it.
                    synchronized (rowItems) {
                        AppletBase.ViewUpdater updater = this.updater;
                        updater.textSize = view.textView.getTextSize();
                        forEachView(updater, rowItems);
                    }
                    forEachChildOfClass(this.updater, view, AXTextView.class);
                }
            }
        } else {
            PageHostView.DualTrackPageView view = (PageHostView.DualTrackPageView) element.view;
            if (isUnsupported()) {
                int primary = getPrimary();
                int secondary = getSecondary();
                float ratio = primary - getPlayingState() > 0 ? (float) secondary / (primary - getPlayingState()) : noRatio;
                int offset = view.trackContainer.getHeight() > view.scrollView.getHeight() ? (int) (view.trackContainer.getHeight() * ratio) : 0;
                PagingScrollView2 scrollView = view.scrollView;
                scrollView.scrollChanged = true;
                scrollView.scrollTo(0, offset);
            } else {
                PagingScrollView2 scrollView = view.scrollView;
                scrollView.scrollChanged = true;
                scrollView.scrollTo(0, 0);
            }
            if (styled) {
                Rect bounds = this.textBounds;
                int size = view.trackParams.height - 4;
                bounds.set(0, 0, size, size);
                setArtBounds(iconMap, this.textBounds);
                synchronized (rowItems) {
                    AppletBase.ViewUpdater updater = this.updater;
                    updater.textSize = view.textView.getTextSize();
                    forEachView(updater, rowItems);
                }
                // Batch updates wrap the style pass so the track list sees one update instead of
                // one per row.
                view.trackLayout.setActive(true);
                forEachChildOfClass(this.updater, view, AXTextView.class);
                view.trackLayout.setActive(false);
            }
        }
    }


    public final void parseMetadata(String metadata) {
        if (metadata != null) {
            // If the factory fails, the parser stays null and is still passed to parseDidl.
            XmlPullParser parser = null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            } catch (XmlPullParserException e) {
                // parsing goes on without a parser
            }
            DidlParser.parseDidl(parser, this, new ByteArrayInputStream(Escapers.unescapeXml(metadata).getBytes(Charsets.DEFAULT)), 0);
            int zone = state.index;
            postResult(new NetworkEvent(this, 0, zone == -1 ? 255 : zone));
        }
    }


    // Builds escaped DIDL-Lite metadata describing a single music track.
    public final String buildDidl(MediaItem item) {
        StringBuilder builder = new StringBuilder().append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"0\" parentID=\"0\" restricted=\"true\">")
                .append("<res protocolInfo=\"http-get:*:");
        // objectId fills the third field of protocolInfo, giving "http-get:*:<objectId>:*".
        builder.append(item.objectId);
        builder.append(":*\" duration=\"");
        // Duration is in seconds and is written as h:mm:ss with hours taken modulo 24; for
        // example, 3725 gives "1:02:05" and 90000 (25 h) gives "1:00:00".
        int seconds = Math.round(item.flags % 60);
        int duration = item.flags;
        int minutes = duration / 60 % 60;
        builder.append(String.format("%01d:%02d:%02d\">", Integer.valueOf(duration / 3600 % 24), Integer.valueOf(minutes),
                Integer.valueOf(seconds)));
        builder.append("</res>");
        builder.append("<upnp:albumArtURI>");
        String artUri = item.albumArtUri;
        // A null album art URI becomes an empty element. Title, artist and album are escaped one
        // by one and then escaped again together with the markup around them.
        builder.append(artUri == null ? "" : Escapers.escapeXml(artUri)).append("</upnp:albumArtURI>").append("<dc:title>");
        return Escapers.escapeXml(builder.append(Escapers.escapeXml(item.album)).append("</dc:title>")
                .append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>").append("<dc:creator>")
                .append(Escapers.escapeXml(item.artist)).append("</dc:creator>").append("<upnp:album>").append(Escapers.escapeXml(item.subtitle))
                .append("</upnp:album>").append("</item></DIDL-Lite>").toString());
    }


    @Override
    public final void onTimeout() {
        // All three caches are cleared under the imageCache lock.
        synchronized (imageCache) {
            imageCache.clear();
            HashMap drawables = drawableCache;
            if (drawables != null) {
                drawables.clear();
            }
            HashMap icons = iconMap;
            if (icons != null) {
                icons.clear();
            }
        }
    }


    public final void hideOverlays() {
        for (WidgetElement element : getVisibleApplets(130)) {
            PageHostView.StackedPageView view = (PageHostView.StackedPageView) element.view;
            view.trackLayout.setVisibility(8);
            view.textView.setVisibility(8);
        }
        for (WidgetElement element : getAppletsByBit(5)) {
            ListItemView view = (ListItemView) element.view;
            view.showTitle = true;
            ListItemView.TrackInfoLayout trackInfo = view.trackInfo;
            int layoutId = ListItemView.TrackInfoLayout.DEFAULT_MODE;
            trackInfo.updateText();
        }
        for (WidgetElement element : getVisibleApplets(77)) {
            PageHostView.SlidingPageView view = (PageHostView.SlidingPageView) element.view;
            view.scrollView.setVisibility(8);
            view.textView.setVisibility(8);
        }
    }


    // Rewrites server-provided DIDL-Lite into a minimal, escaped form with a single item.
    public final String normalizeDidl(String metadata) {
        String didl = Escapers.unescapeXml(metadata);
        StringBuilder builder = new StringBuilder("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"");
        // The metadata must hold a <upnp:class> element; 12 is the length of "<upnp:class>", so
        // the class text starts right after the opening tag.
        int classStart = didl.indexOf("<upnp:class>") + 12;
        String upnpClass = didl.substring(classStart, didl.indexOf("</upnp:class>", classStart));
        int idStart;
        if ("object.container".equals(upnpClass)) {
            // 15 and 10 are the lengths of `<container id="` and `<item id="`, so idStart lands on
            // the first character of the id value; "object.container" picks the container form.
            idStart = didl.indexOf("<container id=\"") + 15;
        } else {
            idStart = didl.indexOf("<item id=\"") + 10;
        }
        builder.append(didl.substring(idStart, didl.indexOf("\"", idStart)));
        builder.append("\" parentID=\"");
        // The parentID search starts at the id, so it reads the parentID of the same element; 10
        // is the length of `parentID="`.
        int parentStart = didl.indexOf("parentID=\"", idStart) + 10;
        builder.append(didl.substring(parentStart, didl.indexOf("\"", parentStart)));
        builder.append("\" restricted=\"true\">");
        builder.append("<res ");
        int protocolStart = didl.indexOf("<res protocolInfo=\"") + 19;
        // indexOf gives -1 when the tag is absent, so -1 + 19 = 18 fails this test. The copied
        // text runs from after `protocolInfo="` up to `</res>`, so it carries the closing quote,
        // any other attributes, the `>` and the resource URL.
        if (protocolStart > 19) {
            String res = didl.substring(protocolStart, didl.indexOf("</res>", protocolStart));
            builder.append("protocolInfo=\"");
            builder.append(res);
        } else {
            // Without a protocolInfo-first res, all attributes and content are kept, except a
            // microsoft:codec attribute, which is cut from its leading space through its closing
            // quote (18 is the length of ` microsoft:codec="`).
            int resStart = didl.indexOf("<res ") + 5;
            if (resStart > 5) {
                int resEnd = didl.indexOf("</res>", resStart);
                StringBuilder res = new StringBuilder(didl.substring(resStart, resEnd));
                int codecStart = res.indexOf(" microsoft:codec=\"");
                if (codecStart != -1) {
                    res.delete(codecStart, res.indexOf("\"", codecStart + 18) + 1);
                }
                builder.append(res);
            }
        }
        builder.append("</res>");
        // The JPEG_SM album art is preferred over a plain albumArtURI; 43 is the length of the
        // full opening tag with the profile attribute. When neither is present, an empty
        // albumArtURI element is still written.
        int artStart = didl.indexOf("<upnp:albumArtURI dlna:profileID=\"JPEG_SM\">");
        if (artStart != -1) {
            artStart += 43;
            String art = didl.substring(artStart, didl.indexOf("</upnp:albumArtURI>", artStart));
            builder.append("<upnp:albumArtURI>");
            builder.append(art);
            builder.append("</upnp:albumArtURI>");
        } else {
            int plainArtStart = didl.indexOf("<upnp:albumArtURI>") + 18;
            if (plainArtStart > 18) {
                String art = didl.substring(plainArtStart, didl.indexOf("</upnp:albumArtURI>", plainArtStart));
                builder.append("<upnp:albumArtURI>");
                builder.append(art);
                builder.append("</upnp:albumArtURI>");
            } else {
                builder.append("<upnp:albumArtURI></upnp:albumArtURI>");
            }
        }
        int titleStart = didl.indexOf("<dc:title>") + 10;
        if (titleStart > 10) {
            int titleEnd = didl.indexOf("</dc:title>", titleStart);
            String title = titleEnd < 0 ? "" : didl.substring(titleStart, titleEnd);
            builder.append("<dc:title>");
            builder.append(title);
            builder.append("</dc:title>");
        }
        builder.append("<upnp:class>").append(upnpClass).append("</upnp:class>");
        int creatorStart = didl.indexOf("<dc:creator>") + 12;
        // indexOf's -1 plus 12 gives 11, so > 11 means the tag was found.
        if (creatorStart > 11) {
            String creator = didl.substring(creatorStart, didl.indexOf("</dc:creator>", creatorStart));
            builder.append("<dc:creator>");
            builder.append(creator);
            builder.append("</dc:creator>");
        }
        int albumStart = didl.indexOf("<upnp:album>") + 12;
        if (albumStart > 11) {
            String album = didl.substring(albumStart, didl.indexOf("</upnp:album>", albumStart));
            builder.append("<upnp:album>");
            builder.append(album);
            builder.append("</upnp:album>");
        }
        // The document is built as markup, then escaped as a whole, so the caller gets escaped
        // text rather than markup.
        return Escapers.escapeXml(builder.append("</item></DIDL-Lite>").toString());
    }


    @Override
    public final int parseResponse(byte[] incomingData, int messageOffset, int messageLength)
    {
        switch (incomingData[messageOffset])
        {
            // Both kinds carry their payload after a three-byte header, so handleData gets offset
            // + 3 and length - 3.
            case 62:
            case 83:
                handlePacket(incomingData, messageOffset + 3, messageLength - 3);
                break;
            case 85:
                // Only messages whose byte 3 is '@' or 0x02 are handled, and locked players ignore
                // them entirely.
                if (messageLength > 3 &&
                    (incomingData[messageOffset + 3] == '@' || incomingData[messageOffset + 3] == 0x02))
                {
                    if (!state.isLocked())
                    {
                        byte disposition = incomingData[messageOffset + 2];
                        boolean inverted = JalrarenHelper.pendingFlag;
                        short dispositionValue = (short)(disposition & 0xff);
                        int dispositionIndex = ByteSearch.toIndex(dispositionValue);

                        // The disposition at byte 2 is mapped through ByteSearch.toIndex before
                        // comparing, so it matches the mode as stored by the registration reply.
                        if (state.mode == dispositionIndex)
                        {
                            // Group messages carry a two-byte entry id before the zone list.
                            int offset = 4;
                            if (incomingData[messageOffset + 3] == 0x02)
                            {
                                // The group form needs bytes 4 and 5 for a big-endian entry id,
                                // e.g. 0x01 0x2C gives 300. A message naming an entry other than
                                // currentEntry is dropped.
                                if (messageLength < 6)
                                {
                                    break;
                                }

                                int entryId = (((short) (incomingData[messageOffset + 4] & 0xff)) << 8) | (short) (incomingData[messageOffset + 5] & 0xff);

                                if (currentEntry != null &&
                                    currentEntry.cache.id == entryId) offset = 6;
                                else
                                {
                                    break;
                                }
                            }

                            // Ignore the message if this player's zone is listed.
                            for (int n = offset; n < messageLength; n++)
                            {
                                if (incomingData[messageOffset + n] == state.index) return 0;
                            }

                            // Reaching here means this player's zone was not listed. The player
                            // loses its mode and raises stateFlags bit 0x01.
                            stateFlags |= 1;

                            firstVisible2 = 0;
                            state.mode = -1;

                            if (state.hasAudioOutput())
                            {
                                Source activeSource = state.hasValidIndex()
                                                      ? ZoneManager.getInstance().zones[state.index].getActiveSource()
                                                      : null;

                                if (activeSource != null)
                                {
                                    state.currentId = (byte)activeSource.index;
                                }
                                else
                                {
                                    state.currentId = -1;
                                }
                            }
                        }
                    }
                }

                break;
            case 81:
                // Both branches below read up to byte 4, so shorter messages are dropped.
                if (messageLength < 5)
                {
                    break;
                }

                // With bit 0x40 of byte 3 set, a player whose mode equals the mapped index of byte
                // 4 drops that mode. With audio output it re-reads currentId from its zone's
                // active source, or sets -1 when none is active.
                if ((incomingData[messageOffset + 3] & 0x40) != 0)
                {
                    if (!state.isLocked() &&
                        state.mode == (byte)ByteSearch.toIndex(incomingData[messageOffset + 4]))
                    {
                        stateFlags |= 1;

                        firstVisible2 = 0;

                        state.mode = -1;

                        if (state.hasAudioOutput())
                        {
                            Source activeSource = state.hasValidIndex()
                                                  ? ZoneManager.getInstance().zones[state.index].getActiveSource()
                                                  : null;

                            if (activeSource != null)
                            {
                                state.currentId = (byte)activeSource.index;
                            }
                            else
                            {
                                state.currentId = -1;
                            }
                        }
                    }
                }
                else if ((stateFlags2 & 1) != 0)
                {
                    if (state.isActive())
                    {
                        int zoneId = ByteSearch.toIndex(incomingData[messageOffset + 2]);
                        byte disposition = incomingData[messageOffset + 4];
                        boolean inverted = JalrarenHelper.pendingFlag;
                        short dispositionValue = (short)(disposition & 0xff);

                        // A disposition of 0xff, or an unknown zone on an unlocked player, is a
                        // failed registration. queueNext still runs, and the pending bit stays set
                        // until the retry limit below.
                        if (dispositionValue == 0xff ||
                            (zoneId == -1 && !state.isLocked())
                                )
                        {
                            LogHandler.logWarning("AX_MPlay Applet", "Failed to register media player");
                        }
                        else
                        {
                            // With bit 0x01 set, the group entry id starts at offset 9 instead of
                            // 5. For example, bytes 9 and 10 of 0x01 0x2C give entry id 300.
                            int entryOffset = (incomingData[messageOffset + 3] & 0x01) != 0
                                              ? 9   // a four-byte client tag follows
                                              : 5;

                            // A reply with bit 0x01 set carries this player's four-byte tag at
                            // offsets 5 to 8. Only when all four bytes match state.buffer does the
                            // reporting zone become currentId, so a reply tagged for another
                            // player never changes this one.
                            if (state.hasAudioOutput() &&
                                (incomingData[messageOffset + 3] & 0x01) != 0 &&
                                messageLength >= 9)
                            {
                                if (incomingData[messageOffset + 5] == state.buffer[0] &&
                                    incomingData[messageOffset + 6] == state.buffer[1] &&
                                    incomingData[messageOffset + 7] == state.buffer[2] &&
                                    incomingData[messageOffset + 8] == state.buffer[3])
                                {
                                    state.currentId = (byte)zoneId;
                                }
                            }

                            // Locate the group entry by its entry id.
                            if ((incomingData[messageOffset + 3] & 0x20) != 0)
                            {
                                if (messageLength >= entryOffset + 2)
                                {
                                    int entryId = (((short) (incomingData[messageOffset + entryOffset] & 0xff)) << 8) | (short) (incomingData[messageOffset + entryOffset + 1] & 0xff);

                                    for (Device device : JalrarenHelper.session.devices)
                                    {
                                        if (device.cache.id == entryId &&
                                            (device.cache.type == 5 ||
                                             device.cache.type == 20)
                                                )
                                        {
                                            currentEntry = device;
                                            break;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // Otherwise use the station slot, limited to 240-244.
                                int targetId = state.index;
                                if (targetId < 240 || targetId > 244)
                                {
                                    targetId = 240;
                                }
                                for (Device device : JalrarenHelper.session.devices)
                                {
                                    if (device.cache.slaveId == targetId)
                                    {
                                        currentEntry = device;
                                        break;
                                    }
                                }
                            }

                            // Whichever branch below adopts a mode takes the mapped index of the
                            // disposition, not the raw byte.
                            byte modeValue = (byte)ByteSearch.toIndex(dispositionValue);

                            // Bit 0x02 of byte 3 matters only for locked players. The comparison
                            // here is against the raw disposition byte, not its mapped index.
                            if (state.isLocked() && (incomingData[messageOffset + 3] & 0x02) != 0)
                            {
                                // A locked player only follows its own source.
                                if (state.currentId == (byte)dispositionValue)
                                {
                                    state.mode = modeValue;
                                    stateFlags |= 4;
                                    stateFlags2 &= ~1;
                                }
                            }
                            else if (zoneId == state.currentId)
                            {
                                isPaused = false;
                                // stateFlags bit 0x04 is raised only when the mode actually
                                // changes, so repeated identical replies do not mark the player as
                                // changed.
                                if (modeValue != state.mode)
                                {
                                    state.mode = modeValue;
                                    stateFlags |= 4;

                                    if ((state.flags & 0x08) != 0)
                                    {
                                        syncSelection(false, true);
                                    }
                                }

                                stateFlags2 &= ~1;

                                firstVisible2 = 0;

                                // The task is posted, and ZoneManager replays what it buffered for
                                // this player, only once the zone's source matches currentId and
                                // mode is set. Otherwise only the warning is logged.
                                if (isValidSource(state.index, true))
                                {
                                    postNow(new PlayerTask3(this, 1));
                                    ZoneManager.getInstance().replayBuffered(this);
                                }
                                else
                                {
                                    LogHandler.logWarning("AX_MPlay Applet",
                                                         "not a valid media source.. " +
                                                         "Z:" +
                                                         state.index +
                                                         " MS:" +
                                                         state.currentId +
                                                         " SSN:" +
                                                         ZoneManager.getInstance().zones[state.index].sourceIndex +
                                                         " SSNA:" +
                                                         ZoneManager.getInstance().zones[state.index].alternateIndex
                                    );
                                }
                            }
                        }

                        queueNext();
                    }

                    // Each such reply while bit 0x01 of stateFlags2 is pending counts once.
                    // Without a successful registration, the bit is cleared on the eleventh reply.
                    if (++firstVisible2 > 10)
                    {
                        stateFlags2 &= ~1;
                    }
                }

                break;
        }
        return 0;
    }


    /**
     * True only when the active source reports bit 0x02 for the current connection.
     */
    public final boolean canReconcile()
    {
        final Source activeSource = findZoneState();
        return activeSource != null && (activeSource.getShortValue(this.connection) & 2) != 0;
    }


    @Override
    public final void onEvent(NetworkEvent e)
    {
        // Only events whose top four bits of kind are zero count. Value 255 reaches every player;
        // any other value reaches only the player whose zone index equals it.
        if ((e.kind & 0xf0000000) == 0)
        {
            int id = e.value;
            if (state.index == id || id == 255)
            {
                postResult(e);

                // Bit 0x8000 also refreshes the track info of every applet with bit 5. Each
                // refresh is posted through the item view rather than run here.
                if ((e.kind & 0x8000) != 0)
                {
                    for (WidgetElement element : getAppletsByBit(5))
                    {
                        // Every element returned for bit 5 must have a ListItemView as its view,
                        // or the cast throws ClassCastException.
                        ListItemView implementer = (ListItemView)element.view;
                        ListItemView.TrackInfoLayout disk = implementer.trackInfo;
                        implementer.post(disk::updateText);
                    }
                }
            }
        }
    }


    /**
     * A distributed source qualifies when its zoneLink is of kind 5 or 20 or has a source. Any
     * other non-media source always qualifies. A media source needs zone shiftLevel, which must be
     * 0 to 95, to have a bound input with a source.
     */
    public final boolean canRegister(Source source, int shiftLevel)
    {
        if (source instanceof DistributedSource)
        {
            CommandHolder entry = ((DistributedSource)source).zoneLink;
            return entry != null &&
                   (entry.type == 5 ||
                    entry.type == 20 ||
                    entry.isHost());
        }
        else
        {
            return (!source.isMediaSource() ||
                    (ZoneManager.getInstance().zones[shiftLevel].boundInput != null &&
                     ZoneManager.getInstance().zones[shiftLevel].boundInput.isHost())
                   );
        }
    }


    /**
     * Parses a '|'-separated status of at most 16 fields: 0 zone index, 1 to 3 colours, 4 genre, 5
     * to 7 YES/NO switches, 8 mode, 9 to 11 title, artist and album with "&pipe;" standing for
     * '|', and 12 flags. Fields 0 to 7 must be present and numeric fields must parse, otherwise an
     * exception propagates.
     */
    @Override
    public final void setStatus(String status)
    {
        TextStyle textStyle = new TextStyle(state);

        TextStyle.TrackMetadata meta = textStyle.span;

        String[] parameters = JalrarenHelper.splitChar(status, '|', 16);

        state.index = Integer.parseInt(parameters[0]);

        textStyle.accentColor = JalrarenHelper.parseColor(parameters[1]);
        textStyle.highlightTextColor = JalrarenHelper.parseColor(parameters[2]);
        textStyle.highlightColor = JalrarenHelper.parseColor(parameters[3]);
        meta.genre = parameters[4];
        textStyle.isBold = parameters[5].equalsIgnoreCase("YES");
        textStyle.isItalic = parameters[6].equalsIgnoreCase("YES");
        textStyle.isSelectable = parameters[7].equalsIgnoreCase("YES");

        if (parameters.length > 9)
        {
            state.mode = (byte)Integer.parseInt(parameters[8]);
            meta.title = parameters[9].replace("&pipe;", "|");
            meta.artist = parameters[10].replace("&pipe;", "|");
            meta.album = parameters[11].replace("&pipe;", "|");
        }

        if (parameters.length > 12)
        {
            state.flags = (byte)Integer.parseInt(parameters[12]);

            if ((state.flags & 0x08) != 0)
            {
                // Bit 0x10 is forced on when adpVersion is below 6.30.
                if ((state.flags & 0x10) == 0x00000000 &&
                    JalrarenHelper.adpVersion < 6.30f)
                {
                    state.flags |= 0x10;
                }

                state.currentId = -1;
                state.mode = -1;

                state.buffer = new byte[4];

                // Random tag that identifies this player in replies.
                new Random().nextBytes(state.buffer);

                Source activeSource = state.hasValidIndex()
                                      ? ZoneManager.getInstance().zones[state.index].getActiveSource()
                                      : null;

                if (activeSource != null)
                {
                    state.currentId = (byte)activeSource.index;

                    // A source that cannot be registered leaves the player inactive, with mode
                    // derived from currentId. An input index goes through ByteSearch.toSourceCode,
                    // and anything else has 18 subtracted, e.g. currentId 20 gives mode 2.
                    if (canRegister(activeSource, state.index))
                    {
                        state.flags |= 1;
                    }
                    else
                    {
                        state.flags &= ~1;
                        if (Source.isInputIndex(state.currentId))
                        {
                            state.mode = ByteSearch.toSourceCode(state.currentId);
                        }
                        else
                        {
                            state.mode = (byte)(state.currentId - 18);
                        }
                    }
                }
            }
            else if (state.isActive())
            {
                if(state.isLocked())
                {
                    state.currentId = state.mode;

                    // Keep the station slot within 240-244.
                    if (state.index < 240 || state.index > 244)
                    {
                        state.index = 240;
                    }
                    // Only the first device with the matching slot is used. With none,
                    // currentEntry keeps its previous value, which still becomes the endpoint, and
                    // connection is left unchanged.
                    for (Device device : JalrarenHelper.session.devices)
                    {
                        if (device.cache.slaveId == state.index)
                        {
                            currentEntry = device;
                            break;
                        }
                    }

                    thread.endpoint = currentEntry;
                    if (currentEntry != null)
                    {
                        connection = currentEntry.cache;
                    }
                }
                else if (state.hasAudioOutput())
                {
                    if ((state.flags & 0x10) == 0x00000000 &&
                        JalrarenHelper.adpVersion < 6.30f)
                    {
                        state.flags |= 0x10;
                    }

                    // With a valid index but no active source, currentId keeps its previous value.
                    // Only an invalid index resets it to -1.
                    if (state.hasValidIndex())
                    {
                        Source activeSource = ZoneManager.getInstance().zones[state.index].getActiveSource();
                        if (activeSource != null)
                        {
                            state.currentId = (byte)activeSource.index;
                        }
                    }
                    else
                    {
                        state.currentId = -1;
                    }

                    state.buffer = new byte[4];

                    // Random tag that identifies this player in replies.
                    new Random().nextBytes(state.buffer);
                }
                else
                {
                    state.currentId = (byte)ByteSearch.toIndex(state.mode);
                }

                // Every active player leaves here with mode -1. The registration reply in
                // parseResponse sets it again.
                state.mode = -1;
            }
            else
            {
                // An inactive player derives currentId from mode: mapped for media indices, offset
                // by 18 otherwise, e.g. mode 3 gives 21. The same +18 offset applies below when no
                // flags field is present.
                if (Source.isMediaIndex(state.mode))
                {
                    state.currentId = (byte)ByteSearch.toIndex(state.mode);
                }
                else
                {
                    state.currentId = (byte)(state.mode + 18);
                }
            }
        }
        else
        {
            state.currentId = (byte)(state.mode + 18);
        }

        // -100 is the valid-state marker, which onLayoutChanged writes back after restoring.
        if (state.index == -100)
        {
            state.valid = true;
        }

        // No genre given.
        if (meta.genre.length() == 0)
        {
            meta.genre = null;
        }

        this.textStyle.optionalData = textStyle;
    }


    /**
     * Requires shiftLevel to be 0 to 95 and, when useGate is true, mode to be set. currentId must
     * then match the zone's source or alternate index. For a zone with no alternate whose source
     * is an input, it must match that DistributedSource's index2, and that source must be a
     * DistributedSource or the cast throws. Locked players skip only the matching test.
     */
    public final boolean isValidSource(int shiftLevel, boolean useGate)
    {
        return shiftLevel >= 0 && shiftLevel < ZoneManager.MAX_ZONES &&
               (!useGate || state.mode != -1) &&
               ((ZoneManager.getInstance().zones[shiftLevel].sourceIndex == state.currentId ||
                 ZoneManager.getInstance().zones[shiftLevel].alternateIndex == state.currentId ||
                 (ZoneManager.getInstance().zones[shiftLevel].alternateIndex == -1 &&
                  Source.isInputIndex(ZoneManager.getInstance().zones[shiftLevel].sourceIndex) &&
                  state.currentId == ((DistributedSource)ZoneManager.getInstance().sources[ZoneManager.getInstance().zones[shiftLevel].sourceIndex]).linkedIndex)) || state.isLocked());
    }


    @Override
    public final void onLayoutChanged(Styleable parameters)
    {
        // Copy the zone state stored with the style.
        state.valid = ((TextStyle)parameters).zoneState.valid;
        state.index = ((TextStyle)parameters).zoneState.index;
        state.mode = ((TextStyle)parameters).zoneState.mode;
        state.flags = ((TextStyle)parameters).zoneState.flags;
        state.currentId = ((TextStyle)parameters).zoneState.currentId;
        state.group = ((TextStyle)parameters).zoneState.group;

        // Nothing further is restored for a player with no currentId and no audio output, or for
        // one never assigned (not valid and index -1).
        if (state.currentId == -1 && !state.hasAudioOutput())
        {
            return;
        }

        if (!state.valid && state.index == -1)
        {
            return;
        }

        if ((state.flags & 0x08) != 0)
        {
            state.currentId = -1;
            state.mode = -1;

            state.buffer = new byte[4];
            new Random().nextBytes(state.buffer);

            // Only a state that is not valid looks up its zone's active source here. A valid one
            // keeps currentId and mode at -1.
            if (!state.valid)
            {
                Source activeSource = state.hasValidIndex()
                                      ? ZoneManager.getInstance().zones[state.index].getActiveSource()
                                      : null;

                if (activeSource != null)
                {
                    state.currentId = (byte)activeSource.index;

                    if (canRegister(activeSource, state.index))
                    {
                        state.flags |= 1;
                    }
                    else
                    {
                        state.flags &= ~1;
                        if (Source.isInputIndex(state.currentId))
                        {
                            state.mode = ByteSearch.toSourceCode(state.currentId);
                        }
                        else
                        {
                            state.mode = (byte)(state.currentId - 18);
                        }
                    }
                }
            }
        }

        if (state.isActive())
        {
            if (state.isLocked())
            {
                // Unlike setStatus, the slot is not clamped to 240-244 here, so index is matched
                // as stored.
                for (Device device : JalrarenHelper.session.devices)
                {
                    if (device.cache.slaveId == state.index)
                    {
                        currentEntry = device;
                        break;
                    }
                }

                thread.endpoint = currentEntry;
                if (currentEntry != null)
                {
                    connection = currentEntry.cache;
                }
            }
            else if (state.hasAudioOutput())
            {
                if (!state.valid)
                {
                    Source activeSource = ZoneManager.getInstance().zones[state.index].getActiveSource();
                    if (activeSource != null)
                    {
                        state.currentId = (byte)activeSource.index;
                    }
                }
                else
                {
                    state.currentId = -1;
                }

                // Random tag that identifies this player in replies.
                state.buffer = new byte[4];
                new Random().nextBytes(state.buffer);
            }

            state.mode = -1;
        }

        if (state.valid)
        {
            state.index = -100;
        }

        // Restore the stored group when neither bit 0x01 nor 0x08 is set.
        if (state.group != -1 &&
            (state.flags & 0x09) == 0
                )
        {
            // For example, group 4 gives mode 4 and currentId 22.
            state.mode = (byte)state.group;
            state.currentId = (byte)(state.mode + 18);
        }
    }


    /**
     * True only when the active source reports bit 0x08 for the current connection.
     */
    public final boolean canSeek()
    {
        final Source activeSource = findZoneState();
        return activeSource != null && (activeSource.getShortValue(this.connection) & 8) != 0;
    }


    /**
     * True when there is no active source, or it reports neither bit 0x04 nor bit 0x08 for the
     * connection.
     */
    public final boolean isUnsupported()
    {
        final Source activeSource = findZoneState();
        CommandHolder connection = this.connection;
        return activeSource == null || (activeSource.getShortValue(connection) & 0xc) == 0x00000000;
    }


    @Override
    public final boolean closeConnections()
    {
        if (super.closeConnections())
        {
            // Counters and auto flags are reset only when the base class reports success.
            elapsedMs = elapsed = 0;
            dirty3 = true;

            autoAdvance = autoPlay2 = true;

            // Choosing between PlayerStateTask and acquiring wifiAndPower, and posting the
            // refresh, happen under the player's own lock. No refresh is queued while loading is
            // true.
            synchronized (this)
            {
                if (!needsReconnect())
                {
                    thread.postToWorker(new PlayerStateTask(this, 1));
                }
                else if (JalrarenHelper.wifiAndPower != null)
                {
                    JalrarenHelper.wifiAndPower.acquire(this);
                }

                if (!loading)
                {
                    thread.postToWorker(new MediaPlayerRefreshTask(this, 1));
                }
            }

            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * For a supported source, returns true when the service's control URL and baseUrl have the
     * same host part, or when seekToItem(baseUrl) succeeds. Any exception, such as a URL with no
     * '/' after the host, yields false.
     */
    @Override
    public final boolean needsReconnect()
    {
        try
        {
            // ftpUrl0 starts empty and ftpUrl1 null, so the two compare equal only when both hosts
            // were extracted.
            String ftpUrl0 = "";
            String ftpUrl1 = null;

            if (browseService != null && browseService.controlUrl != null)
            {
                int addressStart = browseService.controlUrl.indexOf("://") + 3;
                if (addressStart > 2)
                {
                    // Host part of the service URL.
                    ftpUrl0 = browseService.controlUrl.substring(addressStart, browseService.controlUrl.indexOf('/', addressStart));

                    // Host part of the stored URL.
                    addressStart = baseUrl.indexOf("://") + 3;

                    if (addressStart > 2)
                    {
                        ftpUrl1 = baseUrl.substring(addressStart, baseUrl.indexOf('/', addressStart));
                    }
                }
            }

            if (!isUnsupported())
            {
                return ftpUrl0.equals(ftpUrl1) || seekToItem(baseUrl);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }


    public final void loadIcons(PageHostView.SlidingPageView parent, Map<Bitmap, Drawable> icons)
    {
        IconCache iconCache = IconCache.getInstance();
        iconCache.init(parent.getResources(), 255);

        // Icons are built only into a non-null, empty map, so a filled map is never rebuilt.
        if (icons != null &&
            icons.isEmpty())
        {
            // The square side is the track height less 2 on each side, e.g. height 48 gives 44 by
            // 44.
            int size = parent.trackParams.height - (2 * 2);

            textBounds.set(0, 0, size, size);

            synchronized (bitmapCache)
            {
                ScaledBitmapDrawable drawable = new ScaledBitmapDrawable(parent.getResources(), iconCache.playIcon, textBounds);
                icons.put(iconCache.playIcon, drawable);

                drawable = new ScaledBitmapDrawable(parent.getResources(), iconCache.pauseIcon, textBounds);
                icons.put(iconCache.pauseIcon, drawable);

                drawable = new ScaledBitmapDrawable(parent.getResources(), iconCache.nextIcon, textBounds);
                icons.put(iconCache.nextIcon, drawable);

                drawable = new ScaledBitmapDrawable(parent.getResources(), iconCache.prevIcon, textBounds);
                icons.put(iconCache.prevIcon, drawable);

                drawable = new ScaledBitmapDrawable(parent.getResources(), iconCache.shuffleIcon, textBounds);
                icons.put(iconCache.shuffleIcon, drawable);

                drawable = new ScaledBitmapDrawable(parent.getResources(), iconCache.repeatIcon, textBounds);
                icons.put(iconCache.repeatIcon, drawable);

                drawable = new ScaledBitmapDrawable(parent.getResources(), iconCache.stopIcon, textBounds);
                icons.put(iconCache.stopIcon, drawable);
            }
        }
    }


    /**
     * Returns state.index, unless connection is bound to another zone. In that case it returns the
     * primaryIndex of the first zone whose boundInput is connection. With no match, or an index
     * outside 0 to 95, state.index is returned unchanged.
     */
    public final int resolveTarget()
    {
        int entryId = state.index;

        // If the connection is not bound to this zone, use the zone it is bound to.
        if (connection != null && entryId >= 0 && entryId < ZoneManager.MAX_ZONES &&
            connection != ZoneManager.getInstance().zones[entryId].boundInput
                )
        {
            for (Zone store : ZoneManager.getInstance().zones)
            {
                if (connection == store.boundInput)
                {
                    entryId = store.index;
                    break;
                }
            }
        }
        return entryId;
    }


    /**
     * Does nothing unless this player owns the browser. Commands 0–4 broadcast the current
     * metadata, 5 sends datastore.position, 6–8 forward to the controller, and any other value is
     * ignored. A null datastore ends the command quietly through the NullPointerException catch.
     */
    public final void dispatchMediaCommand(int cmd) {
        if (MediaSessionHolder.getBrowser(this) != null) {
            switch (cmd) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    try {
                        LocalBroadcastManager.getInstance(thread.context)
                                .sendBroadcast(new Intent("meta_update.com.jalraren.mobile").putExtra("track", datastore.title)
                                        .putExtra("album", datastore.album).putExtra("artist", datastore.artist)
                                        .putExtra("duration", datastore.duration).putExtra("art", albumArt));
                        break;
                    } catch (NullPointerException e) {
                        break;
                    }
                case 5:
                    try {
                        // The position is read before the lock is taken, so the lock covers only
                        // the controller call.
                        long position = datastore.position;
                        synchronized (MediaSessionHolder.class) {
                            MediaControllerCompat.TransportControls controls = MediaSessionHolder.controller;
                            if (controls != null) {
                                controls.seekTo(position);
                            }
                        }
                        break;
                    } catch (NullPointerException e2) {
                        break;
                    }
                case 6:
                    try {
                        synchronized (MediaSessionHolder.class) {
                            MediaControllerCompat.TransportControls controls = MediaSessionHolder.controller;
                            if (controls != null) {
                                controls.play();
                            }
                        }
                        break;
                    } catch (NullPointerException e3) {
                        break;
                    }
                case 7:
                    try {
                        synchronized (MediaSessionHolder.class) {
                            MediaControllerCompat.TransportControls controls = MediaSessionHolder.controller;
                            if (controls != null) {
                                controls.pause();
                            }
                        }
                        break;
                    } catch (NullPointerException e4) {
                        break;
                    }
                case 8:
                    try {
                        synchronized (MediaSessionHolder.class) {
                            MediaControllerCompat.TransportControls controls = MediaSessionHolder.controller;
                            if (controls != null) {
                                controls.stop();
                            }
                        }
                        break;
                    } catch (NullPointerException e5) {
                        break;
                    }
                default:
                    break;
            }
        }
    }


    /**
     * A normal pass returns 20, the same step added to fadeCounter, elapsedMs and elapsed. In mode
     * 0 with no usable connection it returns 800 early and skips all flag and counter work.
     */
    @Override
    public final int getType() {
        // busy is set right after posting, so later passes don't post the start task again while
        // it stays set.
        if (!this.busy && this.active) {
            PlayerState playerState = this.state;
            // Mode -1 blocks the start, and so does a valid state whose index is -100.
            if (playerState.mode != -1 && (!playerState.valid || playerState.index != -100) && thread.isReady()) {
                thread.postToWorker(new PlayerTask3(this, 0));
                this.busy = true;
                if (JalrarenHelper.mode != 0) {
                    this.filterActive = false;
                    onIdle();
                }
            }
        }
        // The registry checked depends on the active bit: an inactive state needs AppRuntime
        // enabled, an active one needs ListenerRegistry enabled. A null connection always takes
        // the 800 path.
        if (JalrarenHelper.mode == 0 && (this.connection == null || ((!this.state.isActive() && !AppRuntime.getInstance().enabled) || (this.state.isActive() && !ListenerRegistry.getInstance().enabled)))) {
            return 800;
        }
        if (this.stateFlags != 0) {
            // Walk every flag bit, including bit 31, and clear those that have been flushed.
            if (this.state.isActive()) {
                // An active state also qualifies through audio output plus an index of 0–95, even
                // when isValidSource rejects it.
                if (isValidSource(this.state.index, false) || (this.state.hasAudioOutput() && this.state.hasValidIndex())) {
                    // The counter is a long so that shifting past bit 31 ends the loop after 32
                    // passes instead of wrapping an int to negative. The int flags are
                    // sign-extended, so bit 31 still tests positive against 2147483648L.
                    for (long bit = 1L; bit <= 2147483648L; bit <<= 1) {
                        if ((this.stateFlags & bit) > 0L && flushCommands((int) bit)) {
                            this.stateFlags = (int) (this.stateFlags & ~bit);
                        }
                    }
                }
            } else if (isValidSource(this.state.index, true)) {
                for (long bit = 1L; bit <= 2147483648L; bit <<= 1) {
                    if ((this.stateFlags & bit) > 0L && flushCommands((int) bit)) {
                        this.stateFlags = (int) (this.stateFlags & ~bit);
                    }
                }
            }
        }
        // Only the first matching branch runs per pass. Bits 3/13 take precedence over bit 0, then
        // bit 28, then bit 29.
        if (this.canNavigate) {
            int i3 = this.stateFlags2;
            if ((i3 & 8) != 0 || (i3 & 8192) != 0) {
                // From -5000 in steps of 20 this waits 250 passes, but outside mode 0 it fires on
                // the first pass. 0x2008 clears bits 3 and 13 together.
                this.fadeCounter += 20;
                if (this.fadeCounter >= 0 || JalrarenHelper.mode != 0) {
                    this.fadeCounter = -5000;
                    this.stateFlags2 = i3 & ~0x2008;
                    postNow(new JalrarenMediaPlayerRefresher(this, 0));
                }
            } else if ((i3 & 1) != 0) {
                this.fadeCounter += 20;
                if (this.fadeCounter >= 0) {
                    this.fadeCounter = -5000;
                    // Moves bit 0 from stateFlags2 into stateFlags, where the flush loop above
                    // handles it on a later pass.
                    this.stateFlags |= 1;
                    this.stateFlags2 = i3 & -2;
                }
            } else if ((i3 & 268435456) != 0) {
                this.fadeCounter += 20;
                if (this.fadeCounter >= 0) {
                    // fadeCounter is shared by all four branches, so this reset sets the start of
                    // whichever wait comes next: -3000 means 150 passes. -268435457 is ~(1 << 28)
                    // and clears only bit 28.
                    this.fadeCounter = -3000;
                    this.stateFlags2 = i3 & -268435457;
                }
            } else if ((i3 & 536870912) != 0) {
                this.fadeCounter += 20;
                if (this.fadeCounter >= 0) {
                    this.fadeCounter = -3000;
                    // -536870913 is ~(1 << 29) and clears only bit 29.
                    this.stateFlags2 = i3 & -536870913;
                }
            }
            this.elapsedMs += 20;
            this.elapsed += 20;
        }
        return 20;
    }


    public final void postUpdate() {
        thread.postToWorker(new PlayerActionTask(this, 2));
    }


    public final int getPrimary() {
        // Compact mode swaps both getters to alternatePrimary and selectedIndex.
        return this.compactMode ? this.alternatePrimary : this.totalItems;
    }


    public final int getSecondary() {
        return this.compactMode ? this.selectedIndex : this.currentIndex;
    }


    public final void scheduleRefresh() {
        postNow(new MediaPlayerUiTask(this, 3));
    }


    public final void postRunnable(Runnable runnable, int i) {
        thread.postToWorker(new PlaylistInsertTask(this, i, runnable));
    }


    public final void playUri(String str, String str2, boolean flag, Runnable runnable) {
        setControlledSource(new AvTransportUriCallback(this, str, flag, str2, runnable));
    }


    @Override
    public final void onDeviceLost(CachedResponse event) {}


    @Override
    public final boolean isActive() {
        return false;
    }


    @Override
    public final MediaInfo getPrimaryApplet() {
        return datastore;
    }


    @Override
    public final boolean onStatus(int mask) {
        // 0x20000 (131072) is always accepted, and it is the event type parseEvents posts. 0x8000
        // is accepted only with feature 32.
        return (0x20000 & mask) != 0 || (mask & 0x8000) != 0 && (options & 32) != 0;
    }


    public final boolean refreshControlState() {
        return updateControlState(false);
    }


    @Override
    public final boolean isSupportedType(int command) {
        // An inclusive range of 29 command ids.
        return command >= 10000 && command <= 10028;
    }


    @Override
    public final int dispatch(int code, boolean down, boolean longClick, ActionButton button) {
        // Codes 10000 to 10012 are the command bits that getType sends to the controller
        // (writeCommand), 10015 and 10016 the shuffle and repeat options that handleEvent
        // reports. A tap comes as one call that is not a repeat.
        if (!longClick) {
            if (code >= 10000 && code <= 10012) {
                stateFlags |= 1 << (code - 10000);
            } else if (code == 10015) {
                toggleOption((byte) 0x20);
            } else if (code == 10016) {
                toggleOption((byte) 0x40);
            }
        }
        return 0;
    }


    public final void queuePrevious() {
        MediaPlayerUiTask downloadTask = this.refreshTask;
        replaceCallback(downloadTask, downloadTask);
    }


    public final void queueNext() {
        MediaPlayerTask3 completionTask = this.completionListener;
        replaceCallback(completionTask, completionTask);
    }


    /**
     * The flag is stored on the shared LoadTask before it is queued, so the task carries the
     * latest call's value.
     */
    public final void queueSeek(boolean flag) {
        LoadTask loadTask = this.browseCallback;
        loadTask.withArgs(flag);
        replaceCallback(loadTask, this.browseCallback);
    }


    public final int getPlayingState() {
        return this.filterActive && !this.compactMode ? 1 : 0;
    }


    /**
     * The playlist index that follows the current one: the current one again while option 32 is
     * set, the first after the last while option 64 is set, otherwise -1 past the end.
     */
    public static int findNextIndex(JalrarenMediaPlayer player) {
        if (player.testFlag((byte) 32)) {
            return player.currentIndex2;
        }
        if (player.currentIndex2 < player.playlist.size() - 1) {
            return player.currentIndex2 + 1;
        }
        return player.testFlag((byte) 64) ? 0 : -1;
    }


    // Shuffles the entries from start to the end of the list in place.
    public static void shuffleFrom(ArrayList<MediaItem> list, int start, Random random) {
        if (start < list.size()) {
            java.util.Collections.shuffle(list.subList(start, list.size()), random);
        }
    }


    // A layout item follows this player's state when its visibility flags hold the flag and it
    // belongs to the player's zone.
    public static boolean matchesZoneAndFlags(JalrarenMediaPlayer player, LayoutItem item, int flag) {
        app.device.NodeStyle attributes = item.getAttributes();
        return attributes != null && (attributes.visibilityFlags & flag) != 0 && item.getZone() == player.state.index;
    }


    // The zone the command frames address; an unset zone is sent as 255.
    public final int currentStatus() {
        return state.index == -1 ? 255 : state.index;
    }


    // The rating buttons show only while a rating applies.
    public final void applyVisibility(ActionButton button, boolean visible) {
        button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }


    // A held row joins the page with the page's row look and selection (bindItemView).
    public final void addItemView(AXTextView view, PageHostView.SlidingPageView page) {
        bindItemView(view, page);
    }


    // Lists the children of a container entry; the listing replaces the page after a history push.
    public final void openContainer(MediaItem item) {
        if (browseService != null) {
            synchronized (pendingRequests) {
                pendingRequests.add(Integer.valueOf(++generation));
            }
            NameValuePair[] args = {new NameValuePair("ObjectID", item.objectId), new NameValuePair("BrowseFlag", "BrowseDirectChildren"),
                    new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"), new NameValuePair("RequestedCount", "500"),
                    new NameValuePair("SortCriteria", "")};
            browseService.invokeAction("Browse", args, 0, true, new BrowseResultHandler());
        }
    }


    /**
     * Releases the browser only if this player still owns it.
     */
    @Override
    public final void onDestroy() {
        MediaSessionHolder.release(this);
    }
}

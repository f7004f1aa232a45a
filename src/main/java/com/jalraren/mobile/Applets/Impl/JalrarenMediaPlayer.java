package com.jalraren.mobile.Applets.Impl;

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

import actions.ViewActionTask;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.applet.MediaInfo;
import applet.PageViewTask;
import app.applet.PageHostView;

import common.AppletConfig;
import app.logging.IconCache;
import app.logging.NetworkEvent;

import app.device.ChainableRunnable;
import app.device.TextViewHelper;

import app.layout.ActionButton;
import app.layout.Page;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

import app.device2.WifiWakeLock;

import radio.client.ApiException;
import radio.client.PandoraClient;
import radio.client.Song;
import radio.client.Station;

import net.jalvovia.header.ActionArgument;

import com.jalraren.mobile.Applets.Impl.BrowseResultHandler;
import tasks.CredentialLoginTask;
import tasks.LoginRetryTask;
import app.tasks.MediaEventListener;
import app.tasks.MediaPlayerRefreshTask;
import app.tasks.MediaPlayerRefresher;
import app.tasks.MediaPlayerTask3;
import tasks.PlayNextTask;
import app.tasks.PlayerActionTask;
import app.tasks.PlaylistContextMenuListener;
import tasks.StationAction;

import app.http.DeviceListener;
import app.http.ContentDirectoryService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class JalrarenMediaPlayer extends AppletBase implements NetworkEvent.NetworkListener, Page.PageListener, DeviceListener {

  /**
   * One-pixel, alpha-only bitmap.
   */
  public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

  public boolean dataLoaded;

  public int stateFlags;

  public boolean isStarted;

  public int updateFlags;

  public String currentTitle;

  public int generation;

  public boolean dragEnabled;

  public ContentDirectoryService avTransport;

  public ContentDirectoryService browseService;

  public int stationCount;

  public int selectedIndex;

  public boolean compactMode;

  public boolean itemChanged;

  public String containerId;

  public boolean elapsedFrozen;

  public int savedScrollIndex;

  public int currentScrollIndex;

  public int itemCount;

  public int playlistIndex;

  public MediaCallback mediaCallback;

  public String lastUri;

  public String savedCredentials;

  public boolean isShuffled;

  public HashMap<Bitmap, Drawable> iconMap;

  public AppletConfig config;

  public boolean avTransportSubscribed;

  public final HashMap bitmapCache = new HashMap<>();

  public int primaryIndex = -5000;

  public boolean canNavigate = true;

  public short pageSize = 256;

  public boolean autoPlay2 = true;

  public int elapsedMs = 10000;

  public int elapsed = 0;

  public final ArrayList<MediaItem> playlist = new ArrayList<>();

  public final ArrayList history = new ArrayList<>();

  public String rootTag = "_axroot_";

  public String baseUrl = "";

  public String nextUri = "";

  public String currentPath = "";

  public PandoraClient session = new PandoraClient();

  public boolean needsUpdate = false;

  public boolean dirty3 = false;

  public final MediaPlayerTask3 completionListener = new MediaPlayerTask3(this, 0);

  public boolean connected = false;

  public final PlayerState state = new PlayerState();

  public final MediaEventListener callback = new MediaEventListener(this);

  public static final class MediaItem implements Cloneable {
    public int index;
    public int flags;
    public int kind;
    public byte type;
    public boolean selected;
    public String objectId;
    public String sourceUrl;
    public String albumArtUri;
    public String title;
    public String artist;
    public String album;
    public Object payload;
    public TextStyle style;
    public Map<Bitmap, Drawable> drawables;

    public MediaItem(Map<Bitmap, Drawable> drawables) {
      this.drawables = drawables;
    }

    public final void init(TextStyle style, AXTextView view, AXTextView template) {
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
        int lineCount = this.style.lineCount;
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

  public static final class PlayerSetup extends PageHostView.SlidingPageView {
    @Override
    public final void setInstance(AppletBase applet) {
      super.setInstance(applet);
      MediaInfo.PlayerOverlayView overlay = this.trackLayout;
      if (overlay != null) {
        // The cast requires applet to be an JalrarenMediaPlayer. The datastore is passed on only when
        // an overlay exists.
        overlay.setDatastore(((JalrarenMediaPlayer) applet).datastore);
      }
    }

    public PlayerSetup(Context context, WidgetElement element, AppletBase applet) {
      super(context, element, applet);
    }
  }

  /**
   * Static state shared by all players. Every method is synchronized, and the browser is handed
   * out or released only for the player held in owner.
   */
  public static final class MediaSessionHolder {
    public static MediaBrowserCompat browser;

    public static MediaControllerCompat.f_2 controller;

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
      controller = compat.a.a();
    }

    public static synchronized void release(JalrarenMediaPlayer player) {
      if (player == owner.get()) {
        MediaBrowserCompat current = browser;
        if (current != null) {
          if (current.a.b()) {
            browser.a.d();
          }
          browser = null;
        }
        // After release, getBrowser returns null for every player.
        owner = new WeakReference<>(null);
      }
    }
  }

  public interface PlaybackTask extends Runnable {}

  // 2048 steps forward, any other command steps back through the playlist
  public final void changeTrack(int command) {
    // Local stepping applies only while the item at playlistIndex still has baseUrl as its source.
    // Otherwise the renderer is sent Next or Previous and keeps its own queue.
    if (this.playlistIndex < this.playlist.size() && this.baseUrl.equals(this.playlist.get(this.playlistIndex).sourceUrl)) {
      if (command == 2048) {
        playNext(null);
      } else {
        try {
          MediaItem target;
          MediaItem following;
          int index = this.playlistIndex;
          // Stepping back from the first item does not wrap. Index 0 stays, and the first item is
          // started again.
          if (index > 0) {
            target = this.playlist.get(this.playlistIndex = index - 1);
            navigateBack();
          } else {
            target = this.playlist.get(index);
          }
          // following is the item after the new position, or null at the end of the list. It
          // decides both the queued next task and nextUri.
          if (this.playlistIndex + 1 < this.playlist.size()) {
            following = this.playlist.get(this.playlistIndex + 1);
          } else {
            following = null;
          }
          if (target != null) {
            if (target.kind == 1) {
              // Radio items start directly, and only when playable. Other items are first looked
              // up with a metadata Browse, whose handler gets both the target and the following
              // item.
              if (((Song) target.payload).isFresh()) {
                startPlayback(target.sourceUrl, buildItemUri(target), false, following != null ? new PlayNextTask(this, following, 0) : null);
              }
            } else if (this.browseService != null) {
              ActionArgument[] arguments = new ActionArgument[]{new ActionArgument("ObjectID", target.objectId),
                  new ActionArgument("BrowseFlag", "BrowseMetadata"), new ActionArgument("Filter", "*"),
                  new ActionArgument("StartingIndex", "0"), new ActionArgument("RequestedCount", "500"),
                  new ActionArgument("SortCriteria", "")};
              try {
                this.browseService.invokeAction("Browse", arguments, null, null, new BrowseResultHandler(this, target, following));
              } catch (Exception e) {}
            }
          }
          if (following != null) {
            this.nextUri = following.sourceUrl;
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
    PageHostView page = (PageHostView) element.view;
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
      current = getEntryIndex();
      count = getEntryCount();
      offset = getEntryOffset();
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
        highlightView(view);
        unhighlightView(previousView);
      }
      updateItem(button);
    } else {
      int bottom = page.trackParams.height - 4 + scrollTarget;
      int scrollY = page.scrollView.getScrollY();
      if (bottom > page.scrollView.getHeight() + scrollY) {
        updateItem(button);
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
    PageHostView page = (PageHostView) element.view;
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
      current = getEntryIndex();
      count = getEntryCount();
      offset = getEntryOffset();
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
        highlightView(view);
        unhighlightView(previousView);
      }
      updateItem(button);
    } else if (scrollTarget < page.scrollView.getScrollY()) {
      updateItem(button);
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
          this.thread.loginRequested = true;
          Intent intent = new Intent(this.thread.activity.getBaseContext(), AccountCredentialsForm.class);
          intent.putExtra("status", 1);
          AccountCredentialsForm.setPendingCallback(new ChainableRunnable() {
            public boolean saved = false;

            @Override
            public final void run() {
              AppletSocketThread appletThread = JalrarenMediaPlayer.this.thread;
              appletThread.postToWorker(new LoginRetryTask(this, username, password, premium, resultCode));
              JalrarenMediaPlayer.this.canNavigate = true;
            }

            @Override
            public final ChainableRunnable withArgs(Object... args) {
              // args[0] must be a Boolean; any other type throws ClassCastException.
              this.saved = (Boolean) args[0];
              return this;
            }
          });
          this.thread.activity.startActivityForResult(intent, 100);
          // Navigation stays blocked until the form's callback runs.
          this.canNavigate = false;
        }
      } catch (ApiException e) {
        this.thread.loginRequested = true;
        Intent intent = new Intent(this.thread.activity.getBaseContext(), AccountCredentialsForm.class);
        intent.putExtra("status", 2);
        AccountCredentialsForm.setPendingCallback(new ChainableRunnable() {
          public String username = null;
          public String password = null;
          public boolean premium = false;

          @Override
          public final void run() {
            AppletSocketThread appletThread = JalrarenMediaPlayer.this.thread;
            appletThread.postToWorker(new CredentialLoginTask(this, resultCode, 0));
            JalrarenMediaPlayer.this.canNavigate = true;
          }

          @Override
          public final ChainableRunnable withArgs(Object... args) {
            this.username = (String) args[0];
            this.password = (String) args[1];
            this.premium = (Boolean) args[2];
            return this;
          }
        });
        this.thread.activity.startActivityForResult(intent, 100);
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
      sendEvent(new NetworkEvent(this, 0, stateIndex == -1 ? 255 : stateIndex));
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
              PageHostView page = (PageHostView) element.view;
              TextStyle style = TextStyle.fromElement(element);
              AXTextView view = new AXTextView(this.thread.activity);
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
              mediaItem.type = 1;
              mediaItem.objectId = station.id;
              mediaItem.kind = 1;
              mediaItem.albumArtUri = station.artUrl;
              mediaItem.payload = station;
              view.setTag(mediaItem);
              view.setId(mediaItem.index);
              view.setClickable(true);
              view.setText(station.name);
              mediaItem.init(style, view, page.templateView);
              if (this.selectedIndex == mediaItem.index) {
                highlightView(view);
              } else {
                unhighlightView(view);
              }
              view.setHapticFeedbackEnabled(true);
              StationAction stationAction = new StationAction(this, view, station, style);
              view.setOnCreateContextMenuListener(new PlaylistContextMenuListener(this, view, page, mediaItem, stationAction));
              view.setOnTouchListener(new AppletBase.ItemTouchListener() {
                @Override
                public final void onLongPress(AXTextView itemView) {
                  JalrarenMediaPlayer.this.elapsed = 0;
                  // Only station items (type 1) open the context menu on a long press.
                  if (((MediaItem) itemView.getTag()).type == 1) {
                    itemView.setPressed(true);
                    itemView.performLongClick();
                  }
                }

                @Override
                public final void onRelease(AXTextView itemView) {
                  int itemIndex = ((MediaItem) itemView.getTag()).index;
                  JalrarenMediaPlayer player = JalrarenMediaPlayer.this;
                  // The selected item keeps its highlight after release.
                  if (itemIndex != player.selectedIndex) {
                    player.unhighlightView(itemView);
                  }
                }

                @Override
                public final int getMode() {
                  return 0;
                }

                @Override
                public final boolean isLocked() {
                  return JalrarenMediaPlayer.this.dragEnabled;
                }

                @Override
                public final Runnable createClickAction(AXTextView itemView) {
                  return new ViewActionTask(this, itemView, 6);
                }

                @Override
                public final boolean onTouch(View touchedView, MotionEvent event) {
                  android.support.v4.media.c_2.b(this, touchedView, event);
                  return false;
                }
              });
              postNow(new PageViewTask(page, view, 6));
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
        PagingScrollView2 scrollView = ((PageHostView) element.view).scrollView;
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
            setTransportState(6);
          }
          action = "Play";
          arguments = new ActionArgument[]{new ActionArgument("InstanceID", "0"), new ActionArgument("Speed", "1")};
          // Starting playback resets elapsedMs to 10000 unless elapsedFrozen is set.
          if (!this.elapsedFrozen) {
            this.elapsedMs = 10000;
          }
        } else if (command == 64) {
          if (updateState) {
            setTransportState(7);
          }
          action = "Pause";
          arguments = new ActionArgument[]{new ActionArgument("InstanceID", "0")};
        } else if (command == 128) {
          if (updateState) {
            setTransportState(8);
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
}

/*
 * Dispatches one of many small UI and state jobs, picked by kind, and casts the untyped target and
 * argument to the types that kind expects. Most kinds iterate over the applets bound to a device
 * object and update their views. Kind 3 parses a binary listing response into clickable rows on
 * every bound page. Kind 13 navigates to a service root and drops requests superseded by newer
 * ones. Kind 15 tears down and reloads the main activity. If kind, target and argument are paired
 * wrongly, run fails with a ClassCastException.
 */
package app.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import app.applet.HandlerHolder;
import app.applet.PageHostView;
import app.device.Charsets;
import app.device.TextViewHelper;
import app.device2.AddressUtil;
import app.device2.Device;
import app.layout.ActionButton;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;
import app.logging.AppRuntime;
import app.logging.ByteSearch;
import app.logging.IconCache;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.AppleTVLongPressListener;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.Applets.Impl.IntegraReceiver;
import com.jalraren.mobile.Applets.Impl.Request;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;
import app.gallery.SingleChoiceListFragment;
import escape.Escapers;
import request.Request2;
import response.Payload;
import transition.TransitionUtils;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.Attributes;

public final class MultiStepTask implements Runnable {
  /**
   * Selects the case in run. Values 0 to 18 have their own case, and any other value takes the
   * default.
   */
  public final int kind;
  public final Object target;
  public final Object argument;

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        AppleTV tv = (AppleTV) target;
        ActionButton btn = (ActionButton) argument;
        // Every applet bound under bit 2 is scrolled toward its end using the same button.
        Iterator<WidgetElement> items = tv.getAppletsByBit(2).iterator();
        while (items.hasNext()) tv.scrollTowardEnd(btn, items.next());
        break;
      }
      case 1: {
        AppleTV tv = (AppleTV) target;
        AppleTV.PlaylistItem item = (AppleTV.PlaylistItem) argument;
        tv.loadItems(item);
        break;
      }
      case 2: {
        AppleTV tv = (AppleTV) target;
        View content = (PageHostView.SlidingPageView) argument;
        // The page is used only for its context while extraLabel is opened as a URI.
        JalrarenHelper.handleUri(content.getContext(), tv.extraLabel);
        break;
      }
      case 3: {
        AppleTV.ItemListRequest listRequest = (AppleTV.ItemListRequest) target;
        byte[] data = (byte[]) argument;
        AppleTV tv = listRequest.outer;
        // Nothing is parsed without an endpoint address, but busy is still cleared at the end of
        // this case.
        if (tv.thread.endpoint.address != null) {
          Set<WidgetElement> bound = tv.getAppletsByBit(2);
          int maxSize = 0;
          Iterator<WidgetElement> bIt = bound.iterator();
          // Old rows are removed from every bound page before parsing. The largest trackParams
          // height becomes maxSize, which is later used as both artwork dimensions.
          while (bIt.hasNext()) {
            PageHostView.SlidingPageView slide =
                (PageHostView.SlidingPageView) bIt.next().view;
            slide.trackContainer.removeAllViews();
            maxSize = Math.max(maxSize, slide.trackParams.height);
          }

          // The database block is searched from offset 8. It must have at least 12 readable bytes,
          // with byte 11 equal to -56, before the listing inside it is looked for.
          int dbMark = ByteSearch.indexOf(data, 8, AppleTV.databaseTag);
          if (dbMark != -1 && fits(data, dbMark, 12) && data[dbMark + 11] == -56) {
            int dbBody = dbMark + 12;
            int recMark = ByteSearch.indexOf(data, dbBody, AppleTV.listingTag);
            // Each tagged block has a 4-byte big-endian length at offset 4 and its body at offset
            // 8. So a listing at 100 with length 400 ends at 508. Without a listing, listEnd is -1
            // and the loop does not run.
            int listEnd = recMark != -1 && fits(data, recMark, 8)
                ? AppleTV.readBigEndian32(data, recMark + 4) + recMark + 8
                : -1;
            // itemCount restarts at 0, and each parsed record takes the next value as its index.
            tv.itemCount = 0;
            // Walk the records of the listing and add a row for each to every bound page
            while (recMark != -1 && recMark < listEnd) {
              // A truncated header or body stops the walk and keeps the rows already added.
              recMark = ByteSearch.indexOf(data, recMark, AppleTV.recordTag);
              if (recMark != -1) {
                if (!fits(data, recMark, 8)) break;
                int recLength = AppleTV.readBigEndian32(data, recMark + 4);
                if (!fits(data, recMark + 8, recLength)) break;
                // The next search resumes after this record's body. For example, a record at 200
                // with length 60 continues at 268.
                int nextRec = recLength + recMark + 8;
                AXTextView itemView = new AXTextView(tv.thread.context);
                itemView.setHorizontalFadingEdgeEnabled(true);
                TextViewHelper.applyEllipsize(itemView, null, TextUtils.TruncateAt.MARQUEE, 1);
                itemView.setMaxLines(1);
                itemView.setAllCaps(false);
                itemView.setGravity(3);
                AppleTV.PlaylistItem item = new AppleTV.PlaylistItem();
                itemView.setTag(item);
                itemView.setClickable(true);
                item.index = tv.itemCount++;
                itemView.setHapticFeedbackEnabled(true);
                itemView.setOnTouchListener(new AppleTVLongPressListener(tv));
                // Fields are searched in the order id, album, artist. Each search starts after the
                // previous field that was found, so a missing field leaves the position unchanged.
                int fieldPos = recMark;
                int idMark = ByteSearch.indexOf(data, fieldPos, AppleTV.itemIdTag);
                if (idMark != -1 && fits(data, idMark, 8)) {
                  int idLength = AppleTV.readBigEndian32(data, idMark + 4);
                  // A length of 4 is read as a 32-bit id. Any other length is read as 64 bits,
                  // which needs 8 readable bytes.
                  if (fits(data, idMark + 8, idLength) && fits(data, idMark + 8, idLength == 4 ? 4 : 8)) {
                    item.itemId = idLength == 4
                        ? AppleTV.readBigEndian32(data, idMark + 8)
                        : AppleTV.readBigEndian64(data, idMark + 8);
                    // The artwork key combines the endpoint host, databaseId, the item id and
                    // maxSize for both dimensions.
                    item.artworkKey = new StringBuilder("http://")
                        .append(AddressUtil.toHost(tv.thread.endpoint.address))
                        .append(":3689/databases/").append(tv.databaseId).append("/items/").append(item.itemId)
                        .append("/extra_data/artwork?mw=").append(maxSize).append("&mh=").append(maxSize)
                        .toString();
                    fieldPos = idLength + 8 + idMark;
                  }
                }
                int albumMark = ByteSearch.indexOf(data, fieldPos, AppleTV.albumTag);
                if (albumMark != -1 && fits(data, albumMark, 8)) {
                  int albumLength = AppleTV.readBigEndian32(data, albumMark + 4);
                  if (fits(data, albumMark + 8, albumLength)) {
                    // The album text becomes the row label.
                    itemView.setText(new String(data, albumMark + 8, albumLength, Charsets.TEXT));
                    fieldPos = albumLength + 8 + albumMark;
                  }
                }
                int artistMark = ByteSearch.indexOf(data, fieldPos, AppleTV.artistTag);
                String artist = null;
                if (artistMark != -1 && fits(data, artistMark, 8)) {
                  int artistLength = AppleTV.readBigEndian32(data, artistMark + 4);
                  if (fits(data, artistMark + 8, artistLength)) {
                    artist = new String(data, artistMark + 8, artistLength, Charsets.TEXT);
                  }
                }
                AXTextView firstView = itemView;
                Iterator<WidgetElement> pageIt = bound.iterator();
                while (pageIt.hasNext()) {
                  PageHostView.SlidingPageView page =
                      (PageHostView.SlidingPageView) pageIt.next().view;
                  // Each record overwrites every page's textView. After the loop it shows the last
                  // record's artist, or is cleared if that record had no artist.
                  page.textView.setText(artist);
                  AppleTV.PlaylistItem tag;
                  // The first page gets the original view and item. Each later page gets a
                  // cloneView copy and its tag, because a view can sit in only one container.
                  if (firstView == null) {
                    itemView = (AXTextView) tv.cloneView(itemView);
                    tag = (AppleTV.PlaylistItem) itemView.getTag();
                  } else {
                    tag = item;
                  }
                  // Listeners are built per page, so menu actions act on that page and its own
                  // tag.
                  AppleTVMenuClickListener2 action = new AppleTVMenuClickListener2(tv, tag, page);
                  itemView.setOnCreateContextMenuListener(
                      new AppleTvContextMenuBuilder2(tv, page, tag, action));
                  TextViewHelper.applyTextStyle(itemView, tv.textStyle);
                  // Highlighting compares against the original item's index, which also applies to
                  // clones.
                  if (tv.currentIndex == item.index) {
                    tv.highlightView(itemView, tv.artworkCache);
                  } else {
                    tv.unhighlightView(itemView, tv.artworkCache);
                  }
                  itemView.setTypeface(tv.textStyle.typeface);
                  itemView.setPadding(3, 0, 0, 0);
                  itemView.setCompoundDrawablesWithIntrinsicBounds(
                      (Drawable) tv.artworkCache.get(IconCache.getInstance().iconKey), null, null, null);
                  itemView.setCompoundDrawablePadding(5);
                  page.trackContainer.addView(itemView, page.trackParams);
                  // Clearing firstView sends every later page down the clone branch.
                  firstView = null;
                }
                recMark = nextRec;
              }
            }
            // Once the rows are replaced, each page's scroll view is flagged and returned to the
            // top.
            Iterator<WidgetElement> sIt = bound.iterator();
            while (sIt.hasNext()) {
              PagingScrollView2 scroll =
                  ((PageHostView.SlidingPageView) sIt.next().view).scrollView;
              scroll.scrollChanged = true;
              scroll.scrollTo(0, 0);
            }
          }
        }
        // busy is cleared on every path through this case, including when there is no address or
        // no database block.
        listRequest.outer.busy = false;
        break;
      }
      case 4: {
        JalrarenMediaPlayer player = (JalrarenMediaPlayer) target;
        ActionButton btn = (ActionButton) argument;
        // With shuffle on, only layer-2 applets are scrolled. With shuffle off, every applet
        // returned for 69 is scrolled.
        Iterator<WidgetElement> items = player.getVisibleApplets(69).iterator();
        while (items.hasNext()) {
          WidgetElement w = items.next();
          if (w.layer == 2 || !player.isShuffled) player.scrollUp(btn, w);
        }
        break;
      }
      case 5: {
        JalrarenMediaPlayer player = (JalrarenMediaPlayer) target;
        String link = (String) argument;
        JalrarenHelper.handleLink(link, player);
        break;
      }
      case 6: {
        GraceReciva receiver = (GraceReciva) target;
        ActionButton btn = (ActionButton) argument;
        // Every applet bound under bit 2 moves to its next item using the same button.
        Iterator<WidgetElement> items =
            receiver.getAppletsByBit(2).iterator();
        while (items.hasNext()) receiver.selectNextItem(btn, items.next());
        break;
      }
      case 7: {
        GraceReciva receiver = (GraceReciva) target;
        Attributes fields = (Attributes) argument;
        // The TracksXML value is XML-unescaped and re-encoded with the XML charset before the
        // parser reads it as ISO-8859-1.
        String trackData = fields.getValue("TracksXML");
        GraceReciva.ResponseParser.parseResponse(
            GraceReciva.ResponseParser.newPullParser(),
            receiver,
            new ByteArrayInputStream(Escapers.unescapeXml(trackData).getBytes(Charsets.XML_CHARSET)),
            "ISO-8859-1",
            4,
            null);
        // When the parser marks the end, or the offset reaches the length, paging stops and the
        // offset resets to 0. Otherwise the next batch of tracks is requested.
        if (receiver.playlistEnd || receiver.playlistOffset >= receiver.playlistLength) {
          receiver.playlistOffset = 0;
        } else {
          receiver.fetchPlaylistTracks();
        }
        break;
      }
      case 8: {
        IntegraReceiver receiver = (IntegraReceiver) target;
        byte[] iconBytes = (byte[]) argument;
        // A null decode hides every album line (8 is View.GONE). A decoded album refreshes each row,
        // shows the line (0 is View.VISIBLE) centred horizontally, and puts the row into mode 2.
        receiver.nowPlaying.album = receiver.parseDetails(iconBytes);
        if (receiver.nowPlaying.album == null) {
          Iterator<WidgetElement> it =
              receiver.getAppletsByBit(0).iterator();
          while (it.hasNext()) {
            ((IntegraReceiver.IntegraRow) it.next().view).trackLayout.albumView.setVisibility(8);
          }
        } else {
          Iterator<WidgetElement> it = receiver.getAppletsByBit(0).iterator();
          while (it.hasNext()) {
            IntegraReceiver.IntegraRow row = (IntegraReceiver.IntegraRow) it.next().view;
            row.trackLayout.setAlbumText();
            row.trackLayout.albumView.setVisibility(0);
            row.trackLayout.albumView.setGravity(1);
            receiver.setMode(row, 2);
          }
        }
        break;
      }
      case 9: {
        IntegraReceiver receiver = (IntegraReceiver) target;
        String tag = (String) argument;
        Iterator<WidgetElement> it = receiver.getAppletsByBit(0).iterator();
        while (it.hasNext()) {
          IntegraReceiver.IntegraRow row = (IntegraReceiver.IntegraRow) it.next().view;
          // Each row gets the tag as its status text before its content is chosen.
          row.statusView.setText(tag);
          // Rows that need a placeholder show the status line in mode 2. Other rows
          // show their content in the receiver's current mode.
          if (receiver.needsPlaceholder(row)) {
            receiver.setMode(row, 2);
            // The scroll view is emptied before the add, so it always holds exactly one child: the
            // status view or the track layout.
            row.scrollView.removeAllViews();
            PagingScrollView2 scroll = row.scrollView;
            scroll.addView(row.statusView);
          } else {
            receiver.setMode(row, receiver.mode);
            row.scrollView.removeAllViews();
            row.scrollView.addView(row.trackLayout);
          }
        }
        break;
      }
      case 10: {
        PageHostView.DualTrackPageView slide =
            (PageHostView.DualTrackPageView) target;
        Bitmap art = (Bitmap) argument;
        // Only this one page's icon changes.
        slide.trackLayout.iconView.setImageBitmap(art);
        break;
      }
      case 11: {
        Request req = (Request) target;
        String info = (String) argument;
        // Every applet returned for -1 gets the same info text.
        Iterator<WidgetElement> it = req.getVisibleApplets(-1).iterator();
        while (it.hasNext()) {
          PageHostView.DualTrackPageView trk =
              (PageHostView.DualTrackPageView) it.next().view;
          trk.textView.setText(info);
        }
        break;
      }
      case 12: {
        Sonos sonos = (Sonos) target;
        ActionButton btn = (ActionButton) argument;
        // Every applet bound under bit 1 advances using the same button.
        Iterator<WidgetElement> items = sonos.getAppletsByBit(1).iterator();
        while (items.hasNext()) sonos.scrollNext(btn, items.next());
        break;
      }
      case 13: {
        Sonos sonos = (Sonos) target;
        int ownRequest;
        // The increment and the add happen under one lock, so each call gets a distinct id. For
        // example, two racing calls get 4 and 5 and both are appended.
        synchronized (sonos.pendingRequests) {
          ownRequest = ++sonos.requestCounter;
          sonos.pendingRequests.add(Integer.valueOf(ownRequest));
        }
        int reqId;
        // Under a second lock the call checks whether its id is still the last entry. With the
        // list [4, 5], request 4 returns here without navigating.
        synchronized (sonos.pendingRequests) {
          int lastFound = sonos.pendingRequests.size() - 1;
          // Only the most recent request goes on
          if (lastFound == -1
              || sonos.pendingRequests.indexOf(Integer.valueOf(ownRequest))
                  != lastFound) {
            return;
          }
          // Because the id was found at the last index, reqId equals ownRequest.
          reqId = (Integer) sonos.pendingRequests.get(lastFound);
        }
        sonos.atRoot = false;
        sonos.pushNavEntry();
        // The localized play_service string becomes rootTitle and, further down, currentTitle.
        String playServiceTitle = sonos.rootTitle = sonos.thread.context.getString(R.string.play_service);
        sonos.sourceType = 4;
        // Without a device address, only the navigation entry, rootTitle and sourceType change.
        // The browse reset and the link-code request are skipped.
        if (sonos.device.address != null) {
          sonos.currentDeviceUdn = null;
          sonos.previousDeviceUdn = null;
          sonos.currentObjectId = "root";
          sonos.currentTitle = playServiceTitle;
          sonos.itemCount = 0;
          sonos.focusedIndex = 0;
          sonos.loading = true;
          // Browse state is reset to the root object with no items and focus at 0. Then a
          // follow-up task of kind 5 is posted, and the link code is requested with reqId.
          sonos.postNow(new SonosTask2(sonos, 5));
          sonos.requestDeviceLinkCode(reqId);
        }
        break;
      }
      case 14: {
        Sonos sonos = (Sonos) target;
        AXTextView view = (AXTextView) argument;
        sonos.addPendingViews(view);
        break;
      }
      case 15: {
        MainActivity mainActivity = (MainActivity) target;
        Activity root = (Activity) argument;
        // Teardown comes first. Pending handler work is dropped, page state and caches are
        // cleared, and web views and threads are stopped before anything is rebuilt.
        mainActivity.mainHandler.removeCallbacksAndMessages(null);
        mainActivity.selectedIndex = 0;
        mainActivity.currentPage = null;
        mainActivity.visibleViews.clear();
        mainActivity.contentViews.clear();
        mainActivity.cachedPages.clear();
        mainActivity.releaseWebViews();
        mainActivity.stopAllThreads();
        HandlerHolder.getInstance().clear();
        // The page stack is popped until empty, writing -1 into each freed slot.
        while (mainActivity.pageStackSize > 0) {
          int[] buf = mainActivity.pageStack;
          int next = mainActivity.pageStackSize - 1;
          buf[next] = -1;
          mainActivity.pageStackSize = (byte) next;
        }
        // The static animationCount is reset while holding the MainActivity class lock.
        synchronized (MainActivity.class) {
          MainActivity.animationCount = 0;
          mainActivity.activeAnimations = 0;
        }
        // perm becomes the loader's forceRestart. It stays true when storage is initialised in
        // this call and becomes false when storage was already ready.
        boolean perm = true;
        ViewGroup root2 = MainActivity.rootView;
        if (root2 != null) root2.removeAllViews();
        TransitionUtils.cancelAll(MainActivity.rootView);
        if (!mainActivity.storageReady) mainActivity.storageReady = JalrarenHelper.initStorage(root);
        else perm = false;
        // The loader starts only when storage is ready. If initStorage returns false, the activity
        // stays torn down and nothing is reloaded.
        if (mainActivity.storageReady) {
          JalrarenHelper.setMainActivity(root);
          mainActivity.showLoading();
          mainActivity.setupRootView();
          MainActivity.PageLoaderThread loader = mainActivity.new PageLoaderThread();
          loader.forceRestart = perm;
          // 10 is Thread.MAX_PRIORITY.
          loader.setPriority(10);
          loader.start();
        }
        break;
      }
      case 16: {
        AppRuntime rt = (AppRuntime) target;
        Device dev = (Device) argument;
        Set<Device> fleet = rt.devices;
        // A null device set is ignored. Otherwise the device is removed from it.
        if (fleet != null) fleet.remove(dev);
        break;
      }
      case 17: {
        SingleChoiceListFragment frag = (SingleChoiceListFragment) target;
        ListView list = (ListView) argument;
        // The value saved under "_" in the page bundle is the earlier choice. The first equal item
        // is checked and the method returns, and no match checks nothing.
        Serializable prev = frag.page.bundle.getSerializable("_");
        for (int i = 0; i < frag.items.size(); i++) {
          if (((Serializable) frag.items.get(i)).equals(prev)) {
            list.setItemChecked(i, true);
            return;
          }
        }
        return;
      }
      // Installs the argument as the button's click listener.
      case 18: {
        ((Button) target).setOnClickListener((View.OnClickListener) argument);
        return;
      }
      default: {
        Request2.RequestCallback cb = (Request2.RequestCallback) target;
        Payload payload = (Payload) argument;
        payload.consume();
        payload.consume();
        throw null;
      }
    }
  }

  /**
   * The parameter order is target, argument, then kind.
   */
  public MultiStepTask(Object obj, Object obj2, int i) {
    this.kind = i;
    this.target = obj;
    this.argument = obj2;
  }

  /**
   * True when length bytes starting at offset lie inside data. Comparing against data.length -
   * length avoids overflow in offset + length, so a huge length read from the stream is rejected
   * instead of wrapping around.
   */
  private static boolean fits(byte[] data, int offset, int length) {
    return offset >= 0 && length >= 0 && offset <= data.length - length;
  }
}

/*
 * Bundles two objects with an integer selector, and run() casts both objects to the types that
 * selector implies before doing one UI or service-tracking action. The actions reset or refresh
 * track pages, forward button presses to applets, and parse a tagged binary listing into playlist
 * rows on every sliding page. Others parse an XML menu attribute, remove a view, restore a list
 * selection, or record a resolved network service without reporting duplicates. The kind given to
 * the constructor must match the runtime types of first and second, or the casts throw
 * ClassCastException. The private hasRange check guards the byte reads of the binary listing in
 * case 4.
 */
package app.applet;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.AppleTVSlotHoverListener;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.Applets.Impl.SonosBrowseParser;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import app.applet.AppletBase.AppletListener;
import app.applet.PageHostView.DualTrackPageView;
import app.applet.PageHostView.SlidingPageView;
import app.applet.PageHostView.StackedPageView;
import app.device.Charsets;
import app.device.TextViewHelper;
import app.gallery.ItemListFragment;
import app.layout.ActionButton;
import app.layout.LayoutItem;
import app.layout.PagingScrollView;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;
import app.logging.ByteSearch;
import app.logging.IconCache;
import escape.Escapers;
import app.resolver.ListenerStatus;
import app.resolver.RequestLogger;
import app.tasks.AppleTVContextMenuListener2;
import app.tasks.PlaybackMenuClickListener;
import app.wizard.ListWizardPage;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.logging.Logger;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;

/**
 * Runnable that performs one of several two-argument actions, selected by {@code kind}.
 */
public final class DispatchRunnable implements Runnable {
  /**
   * First argument of the action; its required type depends on kind.
   */
  public final Object first;
  /**
   * Second argument of the action; its required type also depends on kind.
   */
  public final Object second;
  @Override
  public final void run() {
    // Kinds 0 to 15 have their own branch, and any other value, negative ones included, falls to
    // the service-resolved branch.
    switch (this.kind) {
      case 0: {
        AppletListener listener = (AppletListener) this.first;
        AXTextView textView = (AXTextView) this.second;
        // The highlight is applied only if the view is still pressed when this runs, so a view
        // already released keeps its look.
        if (textView.isPressed()) {
          textView.setBackgroundColor(listener.getHighlightColor());
          textView.setSelected(true);
        }
        break;
      }
      case 1: {
        AppleTV appleTV = (AppleTV) this.first;
        StackedPageView pageView = (StackedPageView) this.second;
        Bitmap blank = AppleTV.BLANK_BITMAP;
        // Resets a stacked page to the stopped state: the status text comes from a string resource
        // and the three track texts are cleared.
        pageView.textView.setText(appleTV.thread.context.getString(R.string.now_stopped));
        pageView.trackLayout.setTitleText();
        pageView.trackLayout.setArtistText();
        pageView.trackLayout.setAlbumText();
        // The time text, seek bar and icon are each cleared only when their own flag on the applet
        // is set: showCover for the time text, showControls for the seek bar and
        // scrollToNowPlaying for the icon.
        if (appleTV.showCover) {
          pageView.trackLayout.timeView.setText("");
        }
        if (appleTV.showControls) {
          pageView.trackLayout.seekBar.setMax(0);
          pageView.trackLayout.seekBar.setProgress(0);
        }
        if (appleTV.scrollToNowPlaying) {
          pageView.trackLayout.iconView.setImageBitmap(null);
        }
        break;
      }
      case 2: {
        Bitmap artwork = (Bitmap) this.second;
        AppletBase applet = (AppleTV) this.first;
        Bitmap blank = AppleTV.BLANK_BITMAP;
        // Each element returned for bit 0 must hold a StackedPageView, or the cast fails; every
        // such page gets the same artwork bitmap.
        Iterator iterator = applet.getAppletsByBit(0).iterator();
        while (iterator.hasNext()) {
          ((StackedPageView) ((WidgetElement) iterator.next()).view).trackLayout.iconView.setImageBitmap(artwork);
        }
        break;
      }
      case 3: {
        AppleTV appleTV = (AppleTV) this.first;
        SlidingPageView pageView = (SlidingPageView) this.second;
        Bitmap blank = AppleTV.BLANK_BITMAP;
        // Opens the applet's altLabel through the helper, using the page's own context.
        JalrarenHelper.handleUri(pageView.getContext(), appleTV.altLabel);
        break;
      }
      case 4: {
        // Rebuilds the track lists of all sliding pages from a tagged binary listing.
        AppleTV.ParseHandler handler = (AppleTV.ParseHandler) this.first;
        byte[] b = (byte[]) this.second;
        AppleTV appleTV = handler.outer;
        Bitmap blank = AppleTV.BLANK_BITMAP;
        // The element set is fetched once and reused for clearing, filling and scrolling. All
        // track containers are emptied first, so old rows disappear even when the listing cannot
        // be parsed.
        Set<WidgetElement> elements = appleTV.getAppletsByBit(2);
        for (WidgetElement element : elements) {
          ((SlidingPageView) element.view).trackContainer.removeAllViews();
        }
        // The header search starts at offset 8. The match needs 12 bytes in range and the byte at
        // offset 11 equal to -56; otherwise no rows are added and only busy is cleared.
        int find = ByteSearch.find(b, 8, AppleTV.databaseTag);
        if (find != -1 && hasRange(b, find, 12) && b[find + 11] == -56) {
          find += 12;
          // When listingTag is missing, fallbackTag is searched from the same spot and its records
          // are read as named records whose payload is the row text.
          int pos = ByteSearch.find(b, find, AppleTV.listingTag);
          boolean namedRecords;
          if (pos == -1) {
            pos = find;
            pos = ByteSearch.find(b, pos, AppleTV.fallbackTag);
            namedRecords = true;
          } else {
            namedRecords = false;
          }
          // A block is a 4-byte tag, a 4-byte big-endian length, then the payload, so for example
          // pos 100 with length 40 gives end 148. If pos is -1 or fewer than 8 bytes remain, end
          // equals pos and the loop does not run.
          int end = hasRange(b, pos, 8) ? AppleTV.readBigEndian32(b, pos + 4) + pos + 8 : pos;
          // itemCount restarts at zero so the row indexes assigned below begin at 0.
          appleTV.itemCount = 0;
          while (pos != -1 && pos < end) {
            pos = ByteSearch.find(b, pos, AppleTV.recordTag);
            // A record header with fewer than 8 bytes left ends parsing, but rows already added
            // are kept.
            if (pos != -1 && !hasRange(b, pos, 8)) {
              break;
            }
            if (pos != -1) {
              AXTextView playlistItem = new AXTextView(appleTV.thread.context);
              AppleTV.PlaylistItem playlistItem2 = new AppleTV.PlaylistItem();
              int next;
              // For named records the UTF-8 payload becomes the text, and pos and next both jump
              // past it. Otherwise next is the record start plus 8 plus its length, for example
              // 200 + 8 + 30 = 238, and pos stays at the record start so the id and title searches
              // begin inside it.
              if (namedRecords) {
                int itemLength = AppleTV.readBigEndian32(b, pos + 4);
                if (!hasRange(b, pos + 8, itemLength)) {
                  break;
                }
                String itemText = new String(b, pos + 8, itemLength, Charsets.UTF_8);
                playlistItem.setText(itemText);
                playlistItem2.tag = itemText;
                pos += itemLength + 8;
                next = pos;
              } else {
                int recordLength = AppleTV.readBigEndian32(b, pos + 4);
                if (!hasRange(b, pos + 8, recordLength)) {
                  break;
                }
                next = recordLength + pos + 8;
              }
              playlistItem.setHorizontalFadingEdgeEnabled(true);
              TextViewHelper.applyEllipsize(playlistItem, null, TextUtils.TruncateAt.MARQUEE, 1);
              playlistItem.setMaxLines(1);
              playlistItem.setAllCaps(false);
              playlistItem.setGravity(3);
              playlistItem.setTag(playlistItem2);
              playlistItem.setClickable(true);
              // Each row gets the next running index, which is later compared with currentIndex to
              // decide the highlight.
              int itemIndex = appleTV.itemCount;
              appleTV.itemCount = itemIndex + 1;
              playlistItem2.index = itemIndex;
              // sortMode 0 gives type 5, 1 gives 14 and 2 gives 18; any other mode leaves type
              // unchanged.
              int sortMode = appleTV.sortMode;
              if (sortMode != 0) {
                if (sortMode != 1) {
                  if (sortMode == 2) {
                    playlistItem2.type = 18;
                  }
                } else {
                  playlistItem2.type = 14;
                }
              } else {
                playlistItem2.type = 5;
              }
              playlistItem2.selected = true;
              playlistItem.setHapticFeedbackEnabled(true);
              int idPos = ByteSearch.find(b, pos, AppleTV.itemIdTag);
              // An id with length 4 is read as 32 bits and any other length as 64 bits from 8
              // bytes. Only after a successful read does pos move past the id, so the title search
              // starts after it.
              if (idPos != -1 && hasRange(b, idPos, 8)) {
                int idLength = AppleTV.readBigEndian32(b, idPos + 4);
                if (hasRange(b, idPos + 8, idLength) && hasRange(b, idPos + 8, idLength == 4 ? 4 : 8)) {
                  playlistItem2.itemId = idLength == 4 ? AppleTV.readBigEndian32(b, idPos + 8) : AppleTV.readBigEndian64(b, idPos + 8);
                  pos = (idLength + 8) + idPos;
                }
              }
              int titlePos = ByteSearch.find(b, pos, AppleTV.titleTag);
              // A title found here replaces any named-record text, both on the view and in its
              // tag.
              if (titlePos != -1 && hasRange(b, titlePos, 8)) {
                int titleLength = AppleTV.readBigEndian32(b, titlePos + 4);
                if (hasRange(b, titlePos + 8, titleLength)) {
                  String texts = new String(b, titlePos + 8, titleLength, Charsets.UTF_8);
                  playlistItem.setText(texts);
                  playlistItem2.tag = texts;
                }
              }
              // Only the first page uses the item directly; later pages take the tag of a clone.
              AXTextView firstView = playlistItem;
              // Each page gets its own view, and the context menu, touch listener and click
              // listener are bound to that page and to that view's tag.
              for (WidgetElement widgetElement : elements) {
                SlidingPageView view = (SlidingPageView) widgetElement.view;
                AppleTV.PlaylistItem itemTag;
                AXTextView itemView;
                if (firstView == null) {
                  itemView = (AXTextView) appleTV.cloneView(playlistItem);
                  itemTag = (AppleTV.PlaylistItem) itemView.getTag();
                } else {
                  itemView = playlistItem;
                  itemTag = playlistItem2;
                }
                PlaybackMenuClickListener playbackMenuClickListener = new PlaybackMenuClickListener(appleTV, itemTag, view, 0);
                itemView.setOnCreateContextMenuListener(new AppleTVContextMenuListener2(appleTV, view, itemTag, playbackMenuClickListener, 0));
                itemView.setOnTouchListener(new AppleTVSlotHoverListener(appleTV, view));
                TextViewHelper.applyTextStyle(itemView, appleTV.textStyle);
                // The highlight test uses the original item's index, so every page's copy of the
                // row gets the same highlight state.
                if (appleTV.currentIndex == playlistItem2.index) {
                  appleTV.highlightView(itemView, appleTV.artworkCache);
                } else {
                  appleTV.unhighlightView(itemView, appleTV.artworkCache);
                }
                itemView.setTypeface(appleTV.textStyle.typeface);
                itemView.setPadding(3, 0, 0, 0);
                // Both icons are looked up per page from the applet's artwork cache and set as the
                // left and right compound drawables.
                Drawable activeIcon = (Drawable) appleTV.artworkCache.get(IconCache.instance().activeIcon);
                Drawable idleIcon = (Drawable) appleTV.artworkCache.get(IconCache.instance().idleIcon);
                itemView.setCompoundDrawablesWithIntrinsicBounds(activeIcon, null, idleIcon, null);
                itemView.setCompoundDrawablePadding(5);
                view.trackContainer.addView(itemView, view.trackParams);
                firstView = null;
              }
              // Moving to next makes the following record search start after this record.
              pos = next;
            }
          }
          for (WidgetElement widgetElement2 : elements) {
            // Once parsing ends, each page's scroll view is flagged as changed and returned to the
            // top.
            PagingScrollView2 s = ((SlidingPageView) widgetElement2.view).scrollView;
            s.scrollChanged = true;
            s.scrollTo(0, 0);
          }
        }
        // busy is cleared on every path through this case, including when no listing header is
        // found.
        handler.outer.busy = false;
        break;
      }
      case 5: {
        JalrarenMediaPlayer player = (JalrarenMediaPlayer) this.first;
        ActionButton button = (ActionButton) this.second;
        Bitmap placeholder = JalrarenMediaPlayer.placeholderBitmap;
        Iterator it = player.getVisibleApplets(69).iterator();
        while (it.hasNext()) {
          WidgetElement widgetElement = (WidgetElement) it.next();
          // Without shuffle every visible element scrolls down; with shuffle only elements on
          // layer 2 do.
          if (widgetElement.layer == 2 || !player.isShuffled) {
            player.scrollDown(button, widgetElement);
          }
        }
        break;
      }
      case 6: {
        JalrarenMediaPlayer player = (JalrarenMediaPlayer) this.first;
        JalrarenMediaPlayer.TextStyle style = (JalrarenMediaPlayer.TextStyle) this.second;
        Bitmap placeholder = JalrarenMediaPlayer.placeholderBitmap;
        // The span's title is handed to the link handler together with the player.
        JalrarenHelper.handleLink(style.span.title, player);
        break;
      }
      case 7: {
        Set elements = (Set) this.first;
        JalrarenMediaPlayer jalrarenMediaPlayer = (JalrarenMediaPlayer) this.second;
        for (WidgetElement widgetElement : (Set<WidgetElement>) elements) {
          SlidingPageView slidingPageView = (SlidingPageView) widgetElement.view;
          // A dual-track page whose scroll view does not currently contain its layout is skipped;
          // every other page shows containerTitle.
          if (slidingPageView instanceof DualTrackPageView) {
            PagingScrollView2 scrollView = slidingPageView.scrollView;
            if (scrollView.indexOfChild(scrollView.layout) == -1) {
              continue;
            }
          }
          slidingPageView.textView.setText(jalrarenMediaPlayer.containerTitle);
        }
        break;
      }
      case 8: {
        GraceReciva reciva = (GraceReciva) this.first;
        ActionButton button = (ActionButton) this.second;
        Bitmap placeholder = GraceReciva.placeholderBitmap;
        Iterator it2 = reciva.getAppletsByBit(1).iterator();
        while (it2.hasNext()) {
          // Each element returned for bit 1 gets the previous-item action with the pressed button.
          reciva.selectPreviousItem(button, (WidgetElement) it2.next());
        }
        break;
      }
      case 9: {
        GraceReciva reciva = (GraceReciva) this.first;
        Attributes attributes = (Attributes) this.second;
        Bitmap placeholder = GraceReciva.placeholderBitmap;
        // The RetMenuXML value is XML-unescaped, turned into ISO-8859-1 bytes and parsed with that
        // same encoding declared, so every character below 256 comes back unchanged.
        String value = attributes.getValue("RetMenuXML");
        GraceReciva.ResponseParser.parseResponse(GraceReciva.ResponseParser.newPullParser(), reciva, new ByteArrayInputStream(Escapers.unescapeXml(value).getBytes(Charsets.ISO_8859_1)), "ISO-8859-1", 0, null);
        break;
      }
      case 10: {
        Set elements = (Set) this.first;
        GraceReciva reciva = (GraceReciva) this.second;
        Iterator it3 = elements.iterator();
        while (it3.hasNext()) {
          WidgetElement widgetElement = (WidgetElement) it3.next();
          StackedPageView stackedPageView = (StackedPageView) widgetElement.view;
          // Each stacked page is reset: the seek bar only when showProgress is set, the zero time
          // text only when showTransportControls is set, and the stopped text always.
          if (reciva.showProgress) {
            stackedPageView.trackLayout.seekBar.setMax(0);
            stackedPageView.trackLayout.seekBar.setProgress(0);
          }
          if (reciva.showTransportControls) {
            stackedPageView.trackLayout.timeView.setText("00:00 / 00:00");
          }
          stackedPageView.textView.setText(reciva.thread.context.getString(R.string.now_stopped));
        }
        break;
      }
      case 11: {
        Sonos sonos = (Sonos) this.first;
        ActionButton button = (ActionButton) this.second;
        byte[] marker = Sonos.axrMarker;
        // Each element returned for bit 2 gets the previous action with the pressed button.
        for (WidgetElement widgetElement : sonos.getAppletsByBit(2)) {
          sonos.scrollPrevious(button, widgetElement);
        }
        break;
      }
      case 12: {
        SonosBrowseParser parser = (SonosBrowseParser) this.first;
        AXTextView textView = (AXTextView) this.second;
        Sonos sonos = parser.sonos;
        byte[] marker = Sonos.axrMarker;
        // The text view is handed to the parser's applet as a pending view.
        sonos.addPendingViews(textView);
        break;
      }
      case 13: {
        ViewGroup parent = (ViewGroup) this.first;
        View child = (View) this.second;
        int flag = MainActivity.OverlayListener.ListenerHolder.flag;
        // Removes the child view from the given parent.
        parent.removeView(child);
        break;
      }
      case 14: {
        PagingScrollView pagingView = (PagingScrollView) this.first;
        LayoutItem layoutItem = (LayoutItem) this.second;
        int defaultPage = PagingScrollView.DEFAULT_PAGE;
        ((ActionButton) layoutItem).toggled = false;
        pagingView.refreshDrawableState();
        break;
      }
      case 15: {
        ItemListFragment itemListFragment = (ItemListFragment) this.first;
        ListView listView = (ListView) this.second;
        // The bundle entry under "_" is compared with each list item using equals. Only the first
        // match is checked, and if nothing matches, no row is checked.
        Serializable seq = itemListFragment.page.bundle.getSerializable("_");
        for (int i = 0; i < itemListFragment.items.size(); i++) {
          if (((ListWizardPage.ListItem) itemListFragment.items.get(i)).equals(seq)) {
            listView.setItemChecked(i, true);
            break;
          }
        }
        break;
      }
      default: {
        // Reports a resolved service once, unless an identical one was already reported.
        ListenerStatus.ServiceListenerStatus listener = (ListenerStatus.ServiceListenerStatus) this.first;
        ServiceEvent response = (ServiceEvent) this.second;
        Logger logger = RequestLogger.LOG;
        // Locking on the listener serializes this check-and-update for each listener.
        synchronized (listener) {
          ServiceInfo data = response.getInfo();
          if (data == null || !data.hasData()) {
            ListenerStatus.ServiceListenerStatus.LOG.warning("Service Resolved called for an unresolved event: " + response);
          } else {
            // Resolved services are keyed by type, a dot, then name.
            String str = response.getType() + "." + response.getName();
            ServiceInfo resolvedService = listener.resolved.get(str);
            boolean equal = false;
            // A service counts as already reported only if it equals the stored one and its text
            // bytes match byte for byte; for example, two 5-byte arrays that agree at every index
            // leave i2 at 5, so equal is true.
            if (resolvedService != null && data.equals(resolvedService)) {
              byte[] dataBytes = data.getTextBytes();
              byte[] resolvedServiceBytes = resolvedService.getTextBytes();
              if (dataBytes.length == resolvedServiceBytes.length) {
                int i2 = 0;
                while (i2 < dataBytes.length) {
                  if (dataBytes[i2] != resolvedServiceBytes[i2]) {
                    break;
                  }
                  i2++;
                }
                equal = i2 == dataBytes.length;
              }
            }
            if (equal) {
              ListenerStatus.ServiceListenerStatus.LOG.finer("Service Resolved called for a service already resolved: " + response);
            } else if (resolvedService == null) {
              // putIfAbsent and replace let the owner be notified only when this call actually
              // stored the new info; if the map entry changed in the meantime, replace fails and
              // nothing is reported.
              if (listener.resolved.putIfAbsent(str, data.clone()) == null) {
                listener.owner.serviceResolved(response);
              }
            } else if (listener.resolved.replace(str, resolvedService, data.clone())) {
              listener.owner.serviceResolved(response);
            }
          }
        }
        break;
      }
    }
  }
  /**
   * Selects the action run() performs; it is fixed at construction.
   */
  public final int kind;
  public DispatchRunnable(Object obj, Object obj2, int i) {
    super();
    this.kind = i;
    this.first = obj;
    this.second = obj2;
  }
  /**
   * True when length bytes starting at offset fit inside b. Writing the test as b.length - length
   * avoids overflowing offset + length, and a negative offset such as a -1 search result fails.
   * Example: with length 20 and offset 12, a length of 8 passes and 9 fails.
   */
  private static boolean hasRange(byte[] b, int offset, int length) {
    return offset >= 0 && length >= 0 && offset <= b.length - length;
  }
}

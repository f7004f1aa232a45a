/*
 * Reacts to a parsed XML element by choosing a media item, updating the player's shared playlist,
 * and then playing it, browsing into it or fetching its metadata; only element code 0 is handled.
 * Action 256 takes the item under currentScrollIndex from the first page that has a row there.
 * Every other action takes the visible entry and edits the playlist under its lock: 16 advances to
 * or inserts the next item, and 2 rebuilds and shuffles the list. The flag z is passed into the
 * metadata callback. scheduleSubtitleUpdate runs after each playlist edit that does not return
 * early.
 */
package app.tasks;

import android.view.View;

import app.applet.PageHostView;
import app.fragment.UiActionRunnable;
import app.http.XmlElementHandler;
import app.layout.WidgetElement;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import app.logging.LogHandler;
import net.jalvovia.header.NameValuePair;
import radio.client.Song;
import radio.client.Station;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.jar.Attributes;

public final class BrowseResultHandler implements XmlElementHandler {
    public final JalrarenMediaPlayer player;
    public final int action;

    public BrowseResultHandler(JalrarenMediaPlayer jalrarenMediaPlayer, int i) {
        this.player = jalrarenMediaPlayer;
        this.action = i;
    }

    @Override
    public final void onElement(String str, int i, Attributes attributes, Object obj, Object obj2) {
        JalrarenMediaPlayer.MediaItem mediaItem;
        boolean z;
        JalrarenMediaPlayer jalrarenMediaPlayer = this.player;
        int i2 = this.action;
        // Any element code other than 0 is ignored.
        if (i != 0) {
            return;
        }
        if (i2 == 256) {
            Iterator it = jalrarenMediaPlayer.getAppletsByBit(3).iterator();
            while (true) {
                if (!it.hasNext()) {
                    mediaItem = null;
                    break;
                }
                PageHostView.SlidingPageView slidingPageView = (PageHostView.SlidingPageView) ((WidgetElement) it.next()).view;
                // Pages are tried in order, and the first one with a row at currentScrollIndex
                // supplies the item from that row's tag. If no page has such a row, the method
                // returns without changing any state.
                View textViewAt = slidingPageView.getTextViewAt(jalrarenMediaPlayer.currentScrollIndex);
                if (textViewAt != null) {
                    mediaItem = (JalrarenMediaPlayer.MediaItem) textViewAt.getTag();
                    break;
                }
            }
            if (mediaItem == null) {
                return;
            }
            // This path never touches the playlist and skips the subtitle update, going straight
            // to dispatch with z true.
            jalrarenMediaPlayer.currentIndex2 = jalrarenMediaPlayer.currentScrollIndex;
            z = true;
        } else {
            // While dragEnabled is set no item is chosen, so the method returns.
            mediaItem = jalrarenMediaPlayer.dragEnabled ? null : jalrarenMediaPlayer.findVisibleEntry();
            if (mediaItem == null) {
                return;
            }
            synchronized (jalrarenMediaPlayer.playlist) {
                // For kind 1 the chosen item is replaced by a playlist entry. With action 16 it is
                // the entry after currentIndex2. With currentIndex2 2 and three entries, index 3
                // is out of range, so the method returns and also skips the subtitle update.
                if (mediaItem.kind == 1) {
                    if (i2 == 16) {
                        int i4 = jalrarenMediaPlayer.currentIndex2 + 1;
                        if (i4 >= jalrarenMediaPlayer.playlist.size()) {
                            return;
                        }
                        mediaItem = (JalrarenMediaPlayer.MediaItem) jalrarenMediaPlayer.playlist.get(i4);
                        jalrarenMediaPlayer.nextUri = mediaItem.title;
                    } else {
                        int size = jalrarenMediaPlayer.playlist.size();
                        // An empty playlist with a Station payload resets the position and
                        // counters and stores the station as currentItemData. It then posts a
                        // UiActionRunnable with the span title and code 5; the chosen item itself
                        // stays unchanged.
                        if (size == 0 && (mediaItem.payload instanceof Station)) {
                            jalrarenMediaPlayer.nextUri = "";
                            jalrarenMediaPlayer.currentIndex2 = 0;
                            jalrarenMediaPlayer.itemCount = 0;
                            Station station = (Station) mediaItem.payload;
                            jalrarenMediaPlayer.currentItemData = station;
                            String url = mediaItem.style.span.title;
                            jalrarenMediaPlayer.postRunnable(new UiActionRunnable(jalrarenMediaPlayer, url, 5), 0);
                        } else {
                            // Otherwise the entry at currentIndex2 is taken, returning if that
                            // index is past the end.
                            int i3 = jalrarenMediaPlayer.currentIndex2;
                            if (i3 >= size) {
                                return;
                            }
                            mediaItem = (JalrarenMediaPlayer.MediaItem) jalrarenMediaPlayer.playlist.get(i3);
                        }
                    }
                    z = true;
                } else if (mediaItem.kind2 == 2 && mediaItem.title == null) {
                    jalrarenMediaPlayer.playlist.clear();
                    jalrarenMediaPlayer.currentIndex2 = 0;
                    jalrarenMediaPlayer.currentScrollIndex = 0;
                    jalrarenMediaPlayer.itemCount = 0;
                    jalrarenMediaPlayer.nextUri = "";
                    jalrarenMediaPlayer.currentItemData = null;
                    z = true;
                } else {
                    try {
                        // Action 16 queues a copy of the item rather than the item itself: kind2
                        // 1, with the same id, title, album and art.
                        if (i2 == 16) {
                            JalrarenMediaPlayer.MediaItem mediaItem2 = new JalrarenMediaPlayer.MediaItem(jalrarenMediaPlayer.drawableCache);
                            mediaItem2.kind2 = 1;
                            mediaItem2.objectId = mediaItem.objectId;
                            mediaItem2.title = mediaItem.title;
                            mediaItem2.album = mediaItem.album;
                            mediaItem2.albumArtUri = mediaItem.albumArtUri;
                            int size2 = jalrarenMediaPlayer.playlist.size();
                            // An empty playlist takes the copy as entry 0 and current item, and z
                            // becomes false. This is the only path that passes false to the
                            // metadata callback.
                            if (size2 == 0) {
                                mediaItem2.index = 0;
                                jalrarenMediaPlayer.playlist.add(mediaItem2);
                                jalrarenMediaPlayer.currentIndex2 = 0;
                                jalrarenMediaPlayer.nextUri = "";
                                z = false;
                            } else {
                                // The copy goes right after the current entry and becomes nextUri,
                                // and indices are renumbered from the insert point to the new end.
                                // With four entries and currentIndex2 1, the copy lands at 2 and
                                // entries 2 to 4 get index 2 to 4.
                                jalrarenMediaPlayer.playlist.add(jalrarenMediaPlayer.currentIndex2 + 1, mediaItem2);
                                jalrarenMediaPlayer.nextUri = mediaItem2.title;
                                for (int i5 = jalrarenMediaPlayer.currentIndex2 + 1; i5 < size2 + 1; i5++) {
                                    ((JalrarenMediaPlayer.MediaItem) jalrarenMediaPlayer.playlist.get(i5)).index = i5;
                                }
                                z = true;
                            }
                        } else {
                            // Action 2 rebuilds the playlist from rows 0 to alternatePrimary-1 of
                            // the first visible page, skipping rows with no view. Each row's tag
                            // is cloned, deselected and given the player's drawable cache.
                            // currentIndex2 starts at selectedIndex.
                            if (i2 == 2) {
                                jalrarenMediaPlayer.playlist.clear();
                                jalrarenMediaPlayer.currentScrollIndex = 0;
                                jalrarenMediaPlayer.currentItemData = null;
                                jalrarenMediaPlayer.currentIndex2 = jalrarenMediaPlayer.selectedIndex;
                                Iterator it2 = jalrarenMediaPlayer.getVisibleApplets(69).iterator();
                                if (it2.hasNext()) {
                                    PageHostView.SlidingPageView slidingPageView2 = (PageHostView.SlidingPageView) ((WidgetElement) it2.next()).view;
                                    for (int i6 = 0; i6 < jalrarenMediaPlayer.alternatePrimary; i6++) {
                                        View textViewAt2 = slidingPageView2.getTextViewAt(i6);
                                        JalrarenMediaPlayer.MediaItem mediaItem3 = textViewAt2 != null ? (JalrarenMediaPlayer.MediaItem) ((JalrarenMediaPlayer.MediaItem) textViewAt2.getTag()).clone() : null;
                                        if (mediaItem3 != null) {
                                            mediaItem3.drawables = jalrarenMediaPlayer.drawableCache;
                                            mediaItem3.selected = false;
                                            jalrarenMediaPlayer.playlist.add(mediaItem3);
                                        }
                                    }
                                }
                                // Only when updateControlState(false) returns true is the list
                                // reordered and renumbered, so each entry's index matches its new
                                // position.
                                if (jalrarenMediaPlayer.updateControlState(false)) {
                                    int size3 = jalrarenMediaPlayer.playlist.size();
                                    int i7 = jalrarenMediaPlayer.currentIndex2;
                                    // Move the current item to the front and shuffle the rest
                                    if (i7 < size3) {
                                        ArrayList arrayList = jalrarenMediaPlayer.playlist;
                                        // The inner set stores the old first entry at i7 and
                                        // returns the entry that was at i7, which the outer set
                                        // places at position 0. For example, selectedIndex 3 with
                                        // five entries swaps entries 0 and 3, sets currentIndex2
                                        // to 0 and shuffles positions 1 to 4. If i7 is past the
                                        // end, the swap is skipped but shuffling still happens.
                                        arrayList.set(0, (JalrarenMediaPlayer.MediaItem) arrayList.set(i7, (JalrarenMediaPlayer.MediaItem) arrayList.get(0)));
                                        jalrarenMediaPlayer.currentIndex2 = 0;
                                    }
                                    JalrarenMediaPlayer.shuffleFrom(jalrarenMediaPlayer.playlist, 1, new Random());
                                    for (int i8 = 0; i8 < size3; i8++) {
                                        ((JalrarenMediaPlayer.MediaItem) jalrarenMediaPlayer.playlist.get(i8)).index = i8;
                                    }
                                }
                                jalrarenMediaPlayer.nextUri = "";
                            }
                            z = true;
                        }
                    } catch (Exception e2) {
                        // A failure while enqueuing is logged, and dispatch still follows with z
                        // true.
                        LogHandler.logDebugWithTrace("AX_MPlay Applet", "Exception enqueuing uri ", e2);
                        z = true;
                    }
                }
            }
            // Runs for every non-256 path that got this far, using the possibly updated
            // currentIndex2.
            jalrarenMediaPlayer.scheduleSubtitleUpdate(jalrarenMediaPlayer.currentIndex2, jalrarenMediaPlayer.currentSubId);
        }
        if (mediaItem != null) {
            if (mediaItem.kind == 1) {
                try {
                    // Only fresh songs play. Action 16 passes true and no callback; other actions
                    // pass false and a PopUpContainer. Exceptions are logged.
                    if (i2 == 16) {
                        if (((Song) mediaItem.payload).isFresh()) {
                            jalrarenMediaPlayer.playUri(mediaItem.title, jalrarenMediaPlayer.buildDidl(mediaItem), true, null);
                        }
                    } else if (((Song) mediaItem.payload).isFresh()) {
                        jalrarenMediaPlayer.playUri(mediaItem.title, jalrarenMediaPlayer.buildDidl(mediaItem), false, new MediaPlayerTask3(jalrarenMediaPlayer, 3));
                    }
                } catch (Exception unused) {
                    LogHandler.logDebugWithTrace("AX_MPlay Applet", "Exception playing uri ", unused);
                }
            } else if (mediaItem.kind2 == 2 && mediaItem.title == null) {
                // Containers are opened with the same action and the player's listener.
                jalrarenMediaPlayer.browse(mediaItem.objectId, i2, jalrarenMediaPlayer.listener);
            } else if (jalrarenMediaPlayer.browseService != null) {
                // Otherwise a UPnP ContentDirectory Browse with BrowseMetadata is sent for the
                // item's objectId. It asks for all properties with Filter *, starting at 0, with a
                // count of 500 and no sort. Nothing is sent when browseService is null.
                NameValuePair[] nameValuePairArr = {new NameValuePair("ObjectID", mediaItem.objectId), new NameValuePair("BrowseFlag", "BrowseMetadata"), new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"), new NameValuePair("RequestedCount", "500"), new NameValuePair("SortCriteria", "")};
                try {
                    String str2 = mediaItem.title;
                    // The callback receives the action, the item's title and z; errors while
                    // invoking are only logged.
                    jalrarenMediaPlayer.browseService.invokeAction("Browse", nameValuePairArr, null, null, new BrowseMetadataCallback(jalrarenMediaPlayer, i2, str2, z));
                } catch (Exception unused2) {
                    LogHandler.logDebugWithTrace("AX_MPlay Applet", "Exception browsing metadata ", unused2);
                }
            }
        }
    }
}

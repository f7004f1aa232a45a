/*
 * Packs a target, an argument and a case number into one Runnable, so that several small UI tasks
 * can be posted as one type. run() casts the target and the argument to the types its case
 * expects. The largest case parses a binary playlist response: it finds nested tagged sections,
 * reads big-endian lengths, stores the id of a container record, and builds one text row per item
 * on every page, cloning the first row for later pages. Other cases pass a button or item to
 * applet methods, set status text on pages, or give a pending item to a provider slot that accepts
 * only one.
 */
package app.tasks;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.applet.PageHostView;
import app.components.ProviderSlot;
import app.components.SlotState;
import app.device.Charsets;
import app.device.TextViewHelper;
import app.layout.ActionButton;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;
import app.logging.ByteSearch;
import app.logging.IconCache;
import app.providers.PendingItem;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.AppleTVItemListener;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.Applets.Impl.IntegraReceiver;
import com.jalraren.mobile.Applets.Impl.Request;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import java.util.Iterator;
import java.util.Set;

/** Runs one of several small tasks, selected by {@link #classId}, on the given target and argument. */
public final class DispatchRunnable implements Runnable {

    /**
     * Selects the case in run(); any value other than 0 to 10 falls through to the provider-slot
     * default.
     */
    public final int classId;
    /**
     * Second value, which the chosen case casts to its own type, such as a response byte array, a
     * button, a text or a pending item; a wrong type for the case fails with ClassCastException.
     */
    public final Object arg;
    /**
     * Object the case acts on, usually an applet, a set of page elements, a scroll view or a
     * provider slot.
     */
    public final Object target;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                // Case 0 takes the response bytes, and its target is a response callback whose
                // outer field is the applet that owns the pages.
                byte[] bArr = (byte[]) this.arg;
                AppleTV appleTV = ((AppleTV.ResponseCallback) this.target).outer;
                // Pages selected by bit 2 have their row containers emptied before parsing, so a
                // response without the expected tag leaves them empty.
                Set<WidgetElement> elements = appleTV.getAppletsByBit(2);
                Iterator<WidgetElement> it = elements.iterator();
                while (it.hasNext()) {
                    ((PageHostView.SlidingPageView) it.next().view).trackContainer.removeAllViews();
                }
                // Walk the playlist records of the response and add one row per item
                int find = ByteSearch.find(bArr, 8, AppleTV.databaseTag);
                // The 12-byte check allows reading the byte at find+11, which must equal -56 for
                // the listing to be parsed; otherwise only the clearing above and the busy reset
                // take effect.
                if (find != -1 && fits(bArr, find, 12) && bArr[find + 11] == -56) {
                    int offset = ByteSearch.find(bArr, find + 12, AppleTV.listingTag);
                    // A section is a 4-byte tag, a 4-byte big-endian length and its payload, so it
                    // ends at offset+8+length; a listing at 100 with length 500 stops the loop at
                    // 608. A missing or truncated listing gives -1, which skips the loop.
                    int listingEnd = (offset != -1 && fits(bArr, offset, 8)) ? AppleTV.readBigEndian32(bArr, offset + 4) + offset + 8 : -1;
                    // Row indexes restart at zero for each parsed response and count only records
                    // that are not containers.
                    appleTV.itemCount = 0;
                    while (offset != -1 && offset < listingEnd) {
                        // Searches onward from the current position, so each pass moves to the
                        // next record tag.
                        offset = ByteSearch.find(bArr, offset, AppleTV.recordTag);
                        if (offset != -1) {
                            if (!fits(bArr, offset, 8)) {
                                break;
                            }
                            int recordEnd = AppleTV.readBigEndian32(bArr, offset + 4) + offset + 8;
                            // A negative or overflowing length would not move past the current
                            // record, so the loop stops here instead of spinning.
                            if (recordEnd <= offset) {
                                break;
                            }
                            int idOffset = ByteSearch.find(bArr, offset, AppleTV.itemIdTag);
                            long j;
                            int fieldOffset;
                            if (idOffset != -1) {
                                if (!fits(bArr, idOffset, 8)) {
                                    break;
                                }
                                int readBigEndian32 = AppleTV.readBigEndian32(bArr, idOffset + 4);
                                // Both the declared length and the width actually read must fit: a
                                // length of 4 is read as 32 bits, and any other length is read as
                                // 64 bits, so it needs at least 8 bytes.
                                if (!fits(bArr, idOffset + 8, readBigEndian32) || !fits(bArr, idOffset + 8, readBigEndian32 == 4 ? 4 : 8)) {
                                    break;
                                }
                                if (readBigEndian32 == 4) {
                                    j = AppleTV.readBigEndian32(bArr, idOffset + 8);
                                } else {
                                    j = AppleTV.readBigEndian64(bArr, idOffset + 8);
                                }
                                // Later field searches start just after the id payload; an id tag
                                // at 300 with length 8 gives 316.
                                fieldOffset = readBigEndian32 + 8 + idOffset;
                            } else {
                                // Without an id the row gets id 0, and later searches start at the
                                // beginning of the array.
                                j = 0L;
                                fieldOffset = 0;
                            }
                            // A container-id tag found at or after fieldOffset marks the record as
                            // the container: its id is stored and no row is built.
                            if (ByteSearch.find(bArr, fieldOffset, AppleTV.containerIdTag) != -1) {
                                appleTV.containerId = j;
                            } else {
                                AXTextView aXTextView = new AXTextView(appleTV.thread.context);
                                aXTextView.setHorizontalFadingEdgeEnabled(true);
                                TextViewHelper.applyEllipsize(aXTextView, null, TextUtils.TruncateAt.MARQUEE, 1);
                                aXTextView.setMaxLines(1);
                                aXTextView.setAllCaps(false);
                                // 3 is Gravity.LEFT.
                                aXTextView.setGravity(3);
                                AppleTV.PlaylistItem playlistItem = new AppleTV.PlaylistItem();
                                aXTextView.setTag(playlistItem);
                                aXTextView.setClickable(true);
                                // Post-increment gives the first row index 0 and leaves itemCount
                                // equal to the number of rows built.
                                playlistItem.index = appleTV.itemCount++;
                                playlistItem.type = 7;
                                playlistItem.selected = true;
                                aXTextView.setHapticFeedbackEnabled(true);
                                playlistItem.itemId = j;
                                playlistItem.tag = j;
                                int textOffset = ByteSearch.find(bArr, fieldOffset, AppleTV.textTag);
                                // Text is a tag, a 4-byte length and UTF-8 bytes; if it is missing
                                // or would run past the array, the row has no text.
                                if (textOffset != -1 && fits(bArr, textOffset, 8)) {
                                    int textLength = AppleTV.readBigEndian32(bArr, textOffset + 4);
                                    if (fits(bArr, textOffset + 8, textLength)) {
                                        aXTextView.setText(new String(bArr, textOffset + 8, textLength, Charsets.UTF_8));
                                    }
                                }
                                AXTextView aXTextView2 = aXTextView;
                                // Only the first page uses aXTextView and playlistItem directly.
                                // aXTextView2 is cleared after the first pass, so later pages take
                                // their view and tag from cloneView().
                                for (WidgetElement widgetElement : elements) {
                                    PageHostView.SlidingPageView slidingPageView = (PageHostView.SlidingPageView) widgetElement.view;
                                    AppleTV.PlaylistItem itemTag;
                                    AXTextView itemView;
                                    if (aXTextView2 == null) {
                                        itemView = (AXTextView) appleTV.cloneView(aXTextView);
                                        itemTag = (AppleTV.PlaylistItem) itemView.getTag();
                                    } else {
                                        itemView = aXTextView;
                                        itemTag = playlistItem;
                                    }
                                    AppleTVContextListener appleTVContextListener = new AppleTVContextListener(appleTV, itemTag, slidingPageView);
                                    itemView.setOnCreateContextMenuListener(new AppleTVContextMenuListener(appleTV, slidingPageView, itemTag, appleTVContextListener));
                                    itemView.setOnTouchListener(new AppleTVItemListener(appleTV, slidingPageView));
                                    TextViewHelper.applyTextStyle(itemView, appleTV.textStyle);
                                    // On every page, the row whose index matches currentIndex is
                                    // highlighted and the others are unhighlighted.
                                    if (appleTV.currentIndex == playlistItem.index) {
                                        appleTV.highlightView(itemView, appleTV.artworkCache);
                                    } else {
                                        appleTV.unhighlightView(itemView, appleTV.artworkCache);
                                    }
                                    itemView.setTypeface(appleTV.textStyle.typeface);
                                    itemView.setPadding(3, 0, 0, 0);
                                    // The left drawable is the current normal icon and the right
                                    // drawable is the active icon, both looked up in artworkCache.
                                    itemView.setCompoundDrawablesWithIntrinsicBounds((Drawable) appleTV.artworkCache.get(IconCache.getCurrent().normalIcon), (Drawable) null, (Drawable) appleTV.artworkCache.get(IconCache.getCurrent().activeIcon), (Drawable) null);
                                    itemView.setCompoundDrawablePadding(5);
                                    slidingPageView.trackContainer.addView(itemView, slidingPageView.trackParams);
                                    aXTextView2 = null;
                                }
                            }
                            // Goes on from the end of this record, not from the id or text found
                            // inside it.
                            offset = recordEnd;
                        }
                    }
                    Iterator<WidgetElement> it2 = elements.iterator();
                    while (it2.hasNext()) {
                        PagingScrollView2 pagingScrollView2 = ((PageHostView.SlidingPageView) it2.next().view).scrollView;
                        // After its rows are rebuilt, each page scrolls back to the top, with
                        // scrollChanged set first.
                        pagingScrollView2.scrollChanged = true;
                        pagingScrollView2.scrollTo(0, 0);
                    }
                }
                // Cleared on every normal exit from case 0, whether or not a listing was found; an
                // exception escaping the parse skips it.
                appleTV.busy = false;
                return;
            case 1:
                JalrarenMediaPlayer jalrarenMediaPlayer = (JalrarenMediaPlayer) this.target;
                // Cases 1, 4 and 8 give the pressed button to the applet once for each page
                // selected by the given bit.
                ActionButton actionButton = (ActionButton) this.arg;
                Iterator<WidgetElement> it3 = jalrarenMediaPlayer.getAppletsByBit(3).iterator();
                while (it3.hasNext()) {
                    jalrarenMediaPlayer.scrollUp(actionButton, it3.next());
                }
                return;
            case 2:
                JalrarenMediaPlayer jalrarenMediaPlayer2 = (JalrarenMediaPlayer) this.target;
                JalrarenMediaPlayer.MediaItem mediaItem = (JalrarenMediaPlayer.MediaItem) this.arg;
                // Passes the title of the item's style span to the shared link handler, with the
                // player as context.
                JalrarenHelper.handleLink(mediaItem.style.span.title, jalrarenMediaPlayer2);
                return;
            case 3:
                JalrarenMediaPlayer jalrarenMediaPlayer3 = (JalrarenMediaPlayer) this.target;
                JalrarenMediaPlayer.TextStyle textStyle = (JalrarenMediaPlayer.TextStyle) this.arg;
                // Integer.MIN_VALUE sets only the top bit of stateFlags, and 4 sets bit 2 of
                // updateFlags; other bits are left as they are.
                jalrarenMediaPlayer3.stateFlags |= Integer.MIN_VALUE;
                jalrarenMediaPlayer3.updateFlags |= 4;
                // Posts case 6 of the class with the same name in app.applet, with the same style,
                // after a delay of 10.
                jalrarenMediaPlayer3.postDelayed(new app.applet.DispatchRunnable(jalrarenMediaPlayer3, textStyle, 6), 10);
                return;
            case 4:
                GraceReciva graceReciva = (GraceReciva) this.target;
                ActionButton actionButton2 = (ActionButton) this.arg;
                Iterator<WidgetElement> it4 = graceReciva.getAppletsByBit(1).iterator();
                while (it4.hasNext()) {
                    graceReciva.selectNextItem(actionButton2, it4.next());
                }
                return;
            case 5:
                // Here the target is the page set and the arg is the applet whose context supplies
                // the string; case 9 uses the same layout.
                for (WidgetElement widgetElement2 : (Set<WidgetElement>) this.target) {
                    ((PageHostView.StackedPageView) widgetElement2.view).textView.setText(((GraceReciva) this.arg).thread.context.getString(R.string.now_playing));
                }
                return;
            case 6:
                // Static dispatch of the message string to the target receiver.
                IntegraReceiver.dispatchMessage((IntegraReceiver) this.target, (String) this.arg);
                return;
            case 7:
                // Sets the extra text of every visible page; -1 is passed as the filter to
                // getVisibleApplets.
                for (WidgetElement widgetElement3 : ((Request) this.target).getVisibleApplets(-1)) {
                    ((PageHostView.DualTrackPageView) widgetElement3.view).trackLayout.extraView.setText((String) this.arg);
                }
                return;
            case 8:
                Sonos sonos = (Sonos) this.target;
                ActionButton actionButton3 = (ActionButton) this.arg;
                Iterator it5 = sonos.getAppletsByBit(2).iterator();
                while (it5.hasNext()) {
                    sonos.scrollNext(actionButton3, (WidgetElement) it5.next());
                }
                return;
            case 9:
                for (WidgetElement widgetElement4 : (Set<WidgetElement>) this.target) {
                    ((PageHostView.StackedPageView) widgetElement4.view).textView.setText(((Sonos) this.arg).thread.context.getString(R.string.loading));
                }
                return;
            case 10:
                PagingScrollView2 pagingScrollView2 = (PagingScrollView2) this.target;
                ActionButton actionButton4 = (ActionButton) this.arg;
                // The button is marked untoggled, and the scroll view re-reads its drawable state
                // so the change shows.
                actionButton4.toggled = false;
                pagingScrollView2.refreshDrawableState();
                return;
            default:
                ProviderSlot providerSlot = (ProviderSlot) this.target;
                PendingItem pendingItem = (PendingItem) this.arg;
                // A slot accepts a value only while it is EMPTY; a second call finds a different
                // state and throws.
                if (providerSlot.state == SlotState.EMPTY) {
                    ResponseHelper responseHelper = null;
                    // Taking the helper, clearing it and storing the item happen under the slot's
                    // lock as one step.
                    synchronized (providerSlot) {
                        responseHelper = providerSlot.helper;
                        providerSlot.helper = null;
                        providerSlot.state = pendingItem;
                    }
                    // getClass() throws NullPointerException when the slot held no helper.
                    responseHelper.getClass();
                    return;
                }
                throw new IllegalStateException("provide() can be called only once.");
        }
    }

    /**
     * Arguments come in the order target, arg, case number; swapping the first two makes the casts
     * in run() fail.
     */
    public DispatchRunnable(Object obj, Object obj2, int i) {
        this.classId = i;
        this.target = obj;
        this.arg = obj2;
    }

    private static boolean fits(byte[] bArr, int offset, int length) {
        // Compares against bArr.length - length instead of adding, so a large offset or length
        // cannot overflow; in a 20-byte array, offset 12 fits 8 bytes but not 9.
        return offset >= 0 && length >= 0 && offset <= bArr.length - length;
    }
}

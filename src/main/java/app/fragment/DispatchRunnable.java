/*
 * Runs one of many small UI and callback tasks picked by an integer case id, with two untyped
 * payload objects cast to whatever types that case expects. The constructor only stores the pair
 * and the id. run() switches on the id, casts first and second, and calls into the applet,
 * fragment, activity or listener they name. Many cases apply one action to every widget an applet
 * returns for a given bit group. The album listing case also parses a tagged binary response into
 * one text row per record and adds that row to every page.
 */
package app.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.GridView;

import androidx.activity.ComponentActivity;

import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.AppleTVSlotListener;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.Applets.Impl.IntegraReceiver;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import app.applet.AppletBase;
import app.applet.PageHostView;

import app.device.Charsets;
import app.device.TextViewHelper;

import app.device2.AddressUtil;
import app.device2.Device;

import app.logging.AppRuntime;
import app.logging.ByteSearch;
import app.logging.IconCache;
import app.logging.NetworkEvent;

import app.async.ResponseHandler;

import app.gallery.ImageGridFragment;
import app.gallery.SerializableGridFragment;
import app.wizard.ImageWizardPage;


import events.Callback;

import app.layout.ActionButton;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

import app.layout2.ScaledLayout;

import protocol.Response;

import app.tasks.AppleTVMenuListener;
import app.tasks.AppleTvContextMenuBuilder;

import transport.Connection;
import transport.Session;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * All three fields are final, so a task's payloads and branch cannot change between construction
 * and run().
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch of run(). The payload casts only hold for the id the caller paired them
     * with, so a mismatched id fails with ClassCastException.
     */
    public final int caseId;
    public final Object first;
    public final Object second;

    public DispatchRunnable(Object first, Object second, int caseId) {
        this.caseId = caseId;
        this.first = first;
        this.second = second;
    }

    /**
     * True when the range from offset of the given length lies inside bytes. Comparing length
     * against bytes.length - offset avoids the int overflow that offset + length could cause. For
     * example, with 20 bytes, offset 12 and length 8 fits, but length 9 does not.
     */
    private static boolean fits(byte[] bytes, int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= bytes.length && length <= bytes.length - offset;
    }

    /**
     * Checks a tagged field at tagOffset: an 8-byte header whose last four bytes hold a big-endian
     * payload length, followed by the payload. A negative tagOffset (tag not found), or a header
     * or payload past the end, gives false. With numeric set, the payload must also leave room for
     * 4 bytes when its length is 4 and 8 bytes otherwise, because callers then read a 32- or
     * 64-bit value.
     */
    private static boolean hasField(byte[] bytes, int tagOffset, boolean numeric) {
        if (tagOffset < 0 || !fits(bytes, tagOffset, 8)) {
            return false;
        }
        int length = AppleTV.readBigEndian32(bytes, tagOffset + 4);
        return fits(bytes, tagOffset + 8, length) && (!numeric || fits(bytes, tagOffset + 8, length == 4 ? 4 : 8));
    }

    @Override
    public final void run() {
        int id = caseId;
        int i = 0;
        switch (id) {
            case 0: {
                // Only the policy's handler is run.
                StateStore.Policy policy = (StateStore.Policy) this.first;
                FragmentException violation = (FragmentException) this.second;
                policy.handler.invoke();
                return;
            }
            case 1: {
                AppletBase target = (AppletBase) this.first;
                NetworkEvent event = (NetworkEvent) this.second;
                // Iterates under the set's own lock, so other code that synchronizes on the same
                // set cannot change it during the walk.
                synchronized (target.pendingUpdates) {
                    for (NetworkEvent.NetworkListener listener : (HashSet<NetworkEvent.NetworkListener>) target.pendingUpdates) {
                        if (listener instanceof ActionButton) {
                            ActionButton button = (ActionButton) listener;
                            // Buttons only react when the top four bits of kind are clear;
                            // otherwise they are skipped without receiving the event. Non-button
                            // listeners get every event.
                            if ((event.kind & 0xf0000000) == 0) {
                                int index = button.index;
                                int value = event.value;
                                // A button is refreshed when its index equals the event value, or
                                // the value is 0xFF (which matches any button), and only if the
                                // applet supports the button's source code. For example, value 3
                                // updates only the button with index 3.
                                if (index != value && value != 0xFF || !target.isSupportedType(button.sourceCode)) {
                                    continue;
                                }
                                button.toggled = target.handleEvent(button.sourceCode, button);
                                // A text override is fetched only for buttons with no click
                                // listener and a positive letter spacing. setText runs only when
                                // the new text differs from the stored normal text.
                                if (button.clickListener == null && button.letterSpacing > 0.0F) {
                                    String text = target.getTextOverride(button.sourceCode, button);
                                    if (text != null && !text.equals(button.normalText)) {
                                        button.normalText = text;
                                        button.setText(text);
                                    }
                                }
                                listener.onEvent(event);
                            }
                            continue;
                        }
                        listener.onEvent(event);
                    }
                    return;
                }
            }
            case 2: {
                AppleTV target = (AppleTV) this.first;
                ActionButton button = (ActionButton) this.second;
                Bitmap bitmap = AppleTV.BLANK_BITMAP;
                // Applies this button's step-back action to each widget the applet returns for bit
                // 1.
                for (WidgetElement widget : target.getAppletsByBit(1)) {
                    target.stepBackward(button, widget);
                }
                return;
            }
            case 3: {
                ResponseHandler target = (ResponseHandler) this.first;
                byte[] bytes = (byte[]) this.second;
                Bitmap bitmap = AppleTV.BLANK_BITMAP;
                // The raw bytes are handed to the handler with both other arguments null.
                target.onResponse(null, null, bytes);
                return;
            }
            case 4: {
                AppleTV.AlbumListHandler target = (AppleTV.AlbumListHandler) this.first;
                byte[] bytes = (byte[]) this.second;
                AppleTV tv = target.tv;
                Bitmap bitmap = AppleTV.BLANK_BITMAP;
                // Nothing is parsed without an endpoint address, because the artwork URL needs the
                // host. busy is still cleared at the end.
                if (tv.thread.endpoint.address != null) {
                    Set<WidgetElement> set = tv.getAppletsByBit(2);
                    int artworkSize = 0;
                    // Empties every page's track list and keeps the largest row height, which
                    // becomes the requested artwork width and height.
                    for (WidgetElement widget : set) {
                        PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) widget.view;
                        page.trackContainer.removeAllViews();
                        artworkSize = Math.max(artworkSize, page.trackParams.height);
                    }
                    // Walk the listing response record by record and add one row per album to every page
                    int databaseOffset = ByteSearch.indexOf(bytes, 8, AppleTV.databaseTag);
                    // The database tag must be found, have 12 bytes in range and hold -56 in its
                    // twelfth byte. Parsing then resumes just past those 12 bytes.
                    if (databaseOffset != -1 && fits(bytes, databaseOffset, 12) && bytes[databaseOffset + 11] == -56) {
                        databaseOffset += 12;
                        int offset = ByteSearch.indexOf(bytes, databaseOffset, AppleTV.listingTag);
                        // listingEnd is the listing tag offset plus its 8-byte header plus its
                        // declared length; for example, a tag at 40 with length 200 ends at 248. A
                        // missing or truncated listing gives -1, so the loop never runs.
                        int listingEnd = fits(bytes, offset, 8) ? AppleTV.readBigEndian32(bytes, offset + 4) + offset + 8 : -1;
                        // Row indices restart at zero for each listing.
                        tv.itemCount = 0;
                        while (offset != -1 && offset < listingEnd) {
                            offset = ByteSearch.indexOf(bytes, offset, AppleTV.recordTag);
                            // A record whose header or body runs past the buffer stops parsing;
                            // rows already added stay.
                            if (offset != -1 && !hasField(bytes, offset, false)) {
                                break;
                            }
                            if (offset != -1) {
                                // Computed before the field searches move offset, so the next
                                // record search resumes here whatever those searches advanced to.
                                int recordEnd = AppleTV.readBigEndian32(bytes, offset + 4) + offset + 8;
                                AXTextView view = new AXTextView(tv.thread.context);
                                view.setHorizontalFadingEdgeEnabled(true);
                                TextViewHelper.applyEllipsize(view, null, TextUtils.TruncateAt.MARQUEE, 1);
                                view.setMaxLines(1);
                                view.setAllCaps(false);
                                view.setGravity(3);
                                AppleTV.PlaylistItem item;
                                item = new AppleTV.PlaylistItem();
                                view.setTag(item);
                                view.setClickable(true);
                                // item.index is the record's position in this listing. It is
                                // compared with currentIndex below to choose the highlighted row.
                                item.index = tv.itemCount++;
                                byte sortMode = tv.sortMode;
                                // sortMode 0 gives type 8 and sortMode 3 gives type 21; any other
                                // value leaves the type unset.
                                if (sortMode != 0) {
                                    if (sortMode == 3) {
                                        item.type = 21;
                                    }
                                } else {
                                    item.type = 8;
                                }
                                item.selected = true;
                                view.setHapticFeedbackEnabled(true);
                                int idOffset = ByteSearch.indexOf(bytes, offset, AppleTV.itemIdTag);
                                if (hasField(bytes, idOffset, true)) {
                                    int length = AppleTV.readBigEndian32(bytes, idOffset + 4);
                                    long value;
                                    // A 4-byte payload is read as 32 bits and anything else as 64
                                    // bits. hasField has already checked that those bytes exist.
                                    if (length == 4) {
                                        value = AppleTV.readBigEndian32(bytes, idOffset + 8);
                                    } else {
                                        value = AppleTV.readBigEndian64(bytes, idOffset + 8);
                                    }
                                    item.itemId = value;
                                    // tag starts as the item id and is replaced by the secondary
                                    // id when one is found.
                                    item.tag = value;
                                    // Built from the host, the database id, this item id and
                                    // artworkSize for both dimensions. For example, a size of 120
                                    // requests mw=120&mh=120.
                                    item.artworkKey = new StringBuilder("http://").append(AddressUtil.toHostString(tv.thread.endpoint.address))
                                        .append(":3689/databases/").append(tv.databaseId).append("/groups/")
                                        .append(item.itemId).append("/extra_data/artwork?mw=").append(artworkSize)
                                        .append("&mh=").append(artworkSize).append("&group-type=albums").toString();
                                    length += 8;
                                    // The next field searches start just past this field's
                                    // payload.
                                    offset = length + idOffset;
                                }
                                int secondaryOffset = ByteSearch.indexOf(bytes, offset, AppleTV.secondaryIdTag);
                                if (hasField(bytes, secondaryOffset, true)) {
                                    int length = AppleTV.readBigEndian32(bytes, secondaryOffset + 4);
                                    long value;
                                    if (length == 4) {
                                        value = AppleTV.readBigEndian32(bytes, secondaryOffset + 8);
                                    } else {
                                        value = AppleTV.readBigEndian64(bytes, secondaryOffset + 8);
                                    }
                                    item.tag = value;
                                    length += 8;
                                    offset = length + secondaryOffset;
                                }
                                int nameOffset = ByteSearch.indexOf(bytes, offset, AppleTV.nameTag);
                                if (hasField(bytes, nameOffset, false)) {
                                    int length = AppleTV.readBigEndian32(bytes, nameOffset + 4);
                                    // The name is decoded with the project's default charset. The
                                    // nameOffset increment skips the 8-byte header.
                                    view.setText(new String(bytes, nameOffset += 8, length, Charsets.DEFAULT));
                                }
                                Iterator iterator = set.iterator();
                                // The first page gets the view built above, with item as its tag.
                                // Each later page gets a clone from the applet and uses the
                                // clone's tag, because an Android view can have only one parent.
                                AXTextView pendingView = view;
                                while (iterator.hasNext()) {
                                    PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) ((WidgetElement) iterator.next()).view;
                                    AppleTV.PlaylistItem tag;
                                    if (pendingView == null) {
                                        pendingView = (AXTextView) tv.cloneView(view);
                                        tag = (AppleTV.PlaylistItem) pendingView.getTag();
                                    } else {
                                        tag = item;
                                    }
                                    AppleTVMenuListener menuListener = new AppleTVMenuListener(tv, tag, page);
                                    pendingView.setOnCreateContextMenuListener(new AppleTvContextMenuBuilder(tv, page, tag, menuListener));
                                    pendingView.setOnTouchListener(new AppleTVSlotListener(tv, page));
                                    TextViewHelper.applyTextStyle(pendingView, tv.textStyle);
                                    // Highlights the row at the applet's current index and
                                    // unhighlights all other rows.
                                    if (tv.currentIndex == item.index) {
                                        tv.highlightView(pendingView, tv.artworkCache);
                                    } else {
                                        tv.unhighlightView(pendingView, tv.artworkCache);
                                    }
                                    pendingView.setTypeface(tv.textStyle.typeface);
                                    pendingView.setPadding(3, 0, 0, 0);
                                    pendingView.setCompoundDrawablesWithIntrinsicBounds((Drawable) tv.artworkCache.get(IconCache.getInstance().startIcon),
                                        null, (Drawable) tv.artworkCache.get(IconCache.getInstance().endIcon), null);
                                    pendingView.setCompoundDrawablePadding(5);
                                    page.trackContainer.addView(pendingView, page.trackParams);
                                    // Clearing pendingView forces a fresh clone for the next page.
                                    pendingView = null;
                                }
                                offset = recordEnd;
                            }
                        }
                        // Once every row is added, each page's scroll view is flagged as changed
                        // and moved back to the top.
                        for (WidgetElement widget : set) {
                            PagingScrollView2 scroll = ((PageHostView.SlidingPageView) widget.view).scrollView;
                            scroll.scrollChanged = true;
                            scroll.scrollTo(0, 0);
                        }
                    }
                }
                // Cleared on every normal exit, including a missing address or an unrecognized
                // response.
                target.tv.busy = false;
                return;
            }
            case 5: {
                JalrarenMediaPlayer target = (JalrarenMediaPlayer) this.first;
                ActionButton button = (ActionButton) this.second;
                Bitmap placeholder = JalrarenMediaPlayer.placeholderBitmap;
                for (WidgetElement widget : target.getVisibleApplets(69)) {
                    // While shuffle is on, only widgets on layer 2 are scrolled; otherwise every
                    // widget returned for 69 is scrolled.
                    if (widget.layer != 2 && target.isShuffled) {
                        continue;
                    }
                    target.scrollDown(button, widget);
                }
                return;
            }
            case 6: {
                JalrarenMediaPlayer.ItemPressListener target = (JalrarenMediaPlayer.ItemPressListener) this.first;
                AXTextView view = (AXTextView) this.second;
                // Acts only if the view is still pressed when this runs. The view then takes its
                // item's highlight colour and is selected, and the owner's elapsed time resets to
                // zero.
                if (view.isPressed()) {
                    view.setBackgroundColor(((JalrarenMediaPlayer.MediaItem) view.getTag()).style.highlightColor);
                    view.setSelected(true);
                    target.outer.elapsedMs = 0;
                }
                return;
            }
            case 7: {
                GraceReciva target = (GraceReciva) this.first;
                ActionButton button = (ActionButton) this.second;
                Bitmap bitmap = GraceReciva.placeholderBitmap;
                // Moves each bit-2 widget back a page for this button.
                for (WidgetElement widget : target.getAppletsByBit(2)) {
                    target.scrollToPreviousPage(button, widget);
                }
                return;
            }
            case 8: {
                GraceReciva target = (GraceReciva) this.first;
                AXTextView source = (AXTextView) this.second;
                Bitmap bitmap = GraceReciva.placeholderBitmap;
                Iterator iterator = target.getAppletsByBit(1).iterator();
                // Uses the same first-page-then-clone pattern as the album rows: the source view
                // goes to the first page and clones go to the rest.
                AXTextView view = source;
                while (iterator.hasNext()) {
                    PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) ((WidgetElement) iterator.next()).view;
                    if (view == null) {
                        view = target.cloneView(source);
                    }
                    // Rows go into the scroll view's inner layout rather than a track container.
                    page.scrollView.layout.addView(view, page.trackParams);
                    view = null;
                }
                return;
            }
            case 9: {
                Set widgets = (Set) this.first;
                Bitmap bitmap = (Bitmap) this.second;
                // The same bitmap object is set on every widget's stacked-page icon.
                for (WidgetElement widget : (Set<WidgetElement>) widgets) {
                    ((PageHostView.StackedPageView) widget.view).trackLayout.iconView.setImageBitmap(bitmap);
                }
                return;
            }
            case 10: {
                IntegraReceiver target = (IntegraReceiver) this.first;
                byte[] bytes = (byte[]) this.second;
                // The parse result alone decides which of the two branches below runs.
                target.nowPlaying.artist = target.parseDetails(bytes);
                // When no artist parses, the artist line is hidden (GONE). Otherwise each row is
                // refreshed and the line shown centred horizontally.
                if (target.nowPlaying.artist == null) {
                    for (WidgetElement widget : target.getAppletsByBit(0)) {
                        ((IntegraReceiver.IntegraRow) widget.view).trackLayout.artistView.setVisibility(8);
                    }
                } else {
                    for (WidgetElement widget : target.getAppletsByBit(0)) {
                        IntegraReceiver.IntegraRow row = (IntegraReceiver.IntegraRow) widget.view;
                        row.trackLayout.setArtistText();
                        row.trackLayout.artistView.setVisibility(0);
                        row.trackLayout.artistView.setGravity(1);
                        // Each row is also switched to mode 2.
                        target.setMode(row, 2);
                    }
                }
                return;
            }
            case 11: {
                AppletBase target = (IntegraReceiver) this.first;
                String text = (String) this.second;
                String[][] commandTable = IntegraReceiver.commandTable;
                // Writes the same title text into every bit-0 row.
                for (WidgetElement widget : target.getAppletsByBit(0)) {
                    ((IntegraReceiver.IntegraRow) widget.view).trackLayout.titleView.setText(text);
                }
                return;
            }
            case 12: {
                Sonos target = (Sonos) this.first;
                ActionButton button = (ActionButton) this.second;
                byte[] axrMarker = Sonos.axrMarker;
                for (WidgetElement widget : target.getAppletsByBit(1)) {
                    // Scrolls each bit-1 widget up a page for this button.
                    target.scrollUpPage(button, widget);
                }
                return;
            }
            case 13: {
                Set widgets = (Set) this.first;
                Sonos sonos = (Sonos) this.second;
                for (WidgetElement widget : (Set<WidgetElement>) widgets) {
                    PageHostView.StackedPageView page = (PageHostView.StackedPageView) widget.view;
                    // The status line gets the localized stopped string from the applet thread's
                    // context.
                    page.textView.setText(sonos.thread.context.getString(R.string.now_stopped));
                    // Progress, time text and artwork are reset only when the matching flag is
                    // set. The status text and the artist and album lines are reset on every page.
                    if (sonos.allowSearch) {
                        page.trackLayout.seekBar.setMax(0);
                        page.trackLayout.seekBar.setProgress(0);
                    }
                    if (sonos.allowRepeat) {
                        page.trackLayout.timeView.setText("00:00 / 00:00");
                    }
                    page.trackLayout.setArtistText();
                    page.trackLayout.setAlbumText();
                    if (sonos.allowShuffle) {
                        page.trackLayout.iconView.setImageBitmap(null);
                    }
                }
                return;
            }
            case 14: {
                ComponentActivity target = (MainActivity) this.first;
                Intent intent = (Intent) this.second;
                ScaledLayout rootView = MainActivity.rootView;
                // Request code 1 comes back to the activity's onActivityResult, which tells it
                // which launch the result belongs to.
                target.startActivityForResult(intent, 1);
                return;
            }
            case 15: {
                AppRuntime target = (AppRuntime) this.first;
                Device device = (Device) this.second;
                AppRuntime instance = AppRuntime.INSTANCE;
                // Devices without an address are ignored. The runtime is persisted only when
                // addDevice returns true, and an IOException from either call is swallowed, so a
                // failed save returns silently.
                if (device.address != null) {
                    try {
                        if (target.addDevice(device)) {
                            target.persist();
                        }
                        return;
                    } catch (IOException e) {
                        return;
                    }
                }
                return;
            }
            case 16: {
                ImageGridFragment fragment = (ImageGridFragment) this.first;
                AbsListView grid = (GridView) this.second;
                // Checks the first item equal to the parcelable saved under key "_" in the page
                // bundle, then stops. With no match, nothing is checked.
                Parcelable parcelable = fragment.page.bundle.getParcelable("_");
                // i starts at 0 from its declaration at the top of run().
                for (; i < fragment.items.size(); i++) {
                    if (((ImageWizardPage.ImageItem) fragment.items.get(i)).equals(parcelable)) {
                        grid.setItemChecked(i, true);
                        return;
                    }
                }
                return;
            }
            case 17: {
                SerializableGridFragment fragment = (SerializableGridFragment) this.first;
                AbsListView grid = (GridView) this.second;
                // Same search as the image grid, but the value under "_" is read as a
                // Serializable.
                Serializable serializable = fragment.page.bundle.getSerializable("_");
                for (; i < fragment.items.size(); i++) {
                    if (((Serializable) fragment.items.get(i)).equals(serializable)) {
                        grid.setItemChecked(i, true);
                        return;
                    }
                }
                return;
            }
            // Only the entry's key is used, invoked as a callback; second is not read.
            case 18:
                ((Callback) ((Map.Entry) this.first).getKey()).invoke();
                return;
            // Any id outside 0 to 18 lands here and hands the response to the connection listener.
            default: {
                Connection.Listener target = (Connection.Listener) this.first;
                Response response = (Response) this.second;
                Logger logger = Session.LOGGER;
                target.handle(response);
                return;
            }
        }
    }
}

/*
 * Turns one preset entry from a GraceReciva reply into a clickable row. Work happens only when
 * RetPresetName is non-empty and the stored position still equals the applet's requestCounter;
 * otherwise the entry is dropped. The row is a single-line scrolling text view with arrow and play
 * icons, highlighted when its zero-based index equals focusedIndex. Its ItemTag marks it as a
 * "_preset_" entry. Depending on itemCount, the row is handed to addPlaylistViews or inserted into
 * the track container of every page the applet selects by bit 2.
 */
package app.tasks;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.Applets.Impl.GraceReciva.ItemTag;
import com.jalraren.mobile.Applets.Impl.GraceRecivaSelectListener;
import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.PageHostView;
import app.device.TextViewHelper;
import app.layout.WidgetElement;
import app.logging.IconCache;

import java.util.Iterator;
import java.util.jar.Attributes;

public final class PresetViewRunnable implements Runnable
{
    public final Attributes attributes;
    public final int count;
    public final GraceReciva applet;
    public final int position;
    
    public PresetViewRunnable(GraceReciva paramGraceReciva, Attributes paramAttributes, int paramInt1, int paramInt2)
    {
        this.applet = paramGraceReciva;
        this.attributes = paramAttributes;
        this.position = paramInt1;
        this.count = paramInt2;
    }
    
    @Override
    public final void run()
    {
        GraceReciva localGraceReciva = this.applet;
        Attributes localAttributes = this.attributes;
        int preset = this.position;
        int i = this.count;
        String name = localAttributes.getValue("RetPresetName");
        // A null or empty name, or a position different from requestCounter, leaves every view and
        // itemCount unchanged.
        if ((name != null) && (name.length() > 0) && (preset == localGraceReciva.requestCounter)) {
            AXTextView textView = new AXTextView(localGraceReciva.thread.context);

            textView.setHorizontalFadingEdgeEnabled(true);
            TextViewHelper.applyEllipsize(textView, null, TextUtils.TruncateAt.MARQUEE, 1);
            textView.setMaxLines(1);
            textView.setAllCaps(false);
            // Gravity 3 is Gravity.LEFT.
            textView.setGravity(3);
            textView.setPadding(3, 0, 0, 0);

            textView.setCompoundDrawablesWithIntrinsicBounds((Drawable) localGraceReciva.artCache.get(IconCache.getInstance().leftArrow), null,
                    (Drawable) localGraceReciva.artCache.get(IconCache.getInstance().playButton), null);
            textView.setCompoundDrawablePadding(5);
            TextViewHelper.applyTextStyle(textView, localGraceReciva.textStyle);

            // count is one-based. For count 3, the tag index and insert position are 2 and
            // objectId is "3".
            int highlightIndex = i - 1;
            if ((highlightIndex == localGraceReciva.focusedIndex)) {
                localGraceReciva.highlightView(textView, localGraceReciva.artCache);
            } else {
                localGraceReciva.unhighlightView(textView, localGraceReciva.artCache);
            }
            textView.setTypeface(localGraceReciva.textStyle.typeface);

            ItemTag item = new ItemTag();
            item.index = highlightIndex;
            item.isContainer = false;
            item.resourceUrl = "_preset_";
            item.objectId = Integer.toString(i);
            textView.setText(name);
            textView.setTag(item);
            textView.setClickable(true);
            textView.setOnTouchListener(new GraceRecivaSelectListener(localGraceReciva));

            // itemCount is incremented on every path past the name check. With itemCount 4 and
            // count 6, itemCount becomes 5 and 6 > 5 sends the row to addPlaylistViews. With count
            // 5 it falls through and is inserted at index 4 on each page.
            if (i > ++localGraceReciva.itemCount) {
                localGraceReciva.addPlaylistViews(textView);
                return;
            }

            Iterator<?> iterator = localGraceReciva.getAppletsByBit(2).iterator();
            int matchIndex = highlightIndex;
            AXTextView firstView = textView;
            // The first page receives the view built above, and each later page gets a copy from
            // cloneView, because one Android view can have only one parent. With no pages, the row
            // is built but never attached.
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                PageHostView.SlidingPageView slidingPageView = (PageHostView.SlidingPageView)((WidgetElement)iterator.next()).view;
                if (firstView == null) {
                    firstView = localGraceReciva.cloneView(textView);
                }
                slidingPageView.trackContainer.addView(firstView, matchIndex, slidingPageView.trackParams);
                firstView = null;
            } while (true);
        }
    }

}

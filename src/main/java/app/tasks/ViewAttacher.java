/*
 * Adds one row per element of items to that element's page trackContainer, styling the row from
 * that element. The tag is read once from the template and cloned along with each cloned row, so
 * every page's row carries its own MediaItem copy. An empty set adds nothing.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.UIElements.AXTextView;

import java.util.Iterator;
import java.util.Set;

import app.applet.PageHostView;
import app.device.TextViewHelper;
import app.layout.WidgetElement;

/**
 * Attaches a media row to each page; the template row is used for the first
 * page and cloned for every further one.
 */
public final class ViewAttacher implements Runnable {

    public ViewAttacher(AXTextView view, Set items, JalrarenMediaPlayer player) {
        this.view = view;
        this.items = items;
        this.player = player;
    }

    public final AXTextView view;
    public final Set items;
    public final JalrarenMediaPlayer player;

    @Override
    public final void run() {
        AXTextView template = this.view;
        Set items = this.items;
        JalrarenMediaPlayer player = this.player;
        JalrarenMediaPlayer.MediaItem tag = (JalrarenMediaPlayer.MediaItem) template.getTag();
        Iterator it = items.iterator();
        AXTextView reusable = template;
        while (it.hasNext()) {
            WidgetElement element = (WidgetElement) it.next();
            PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) element.view;
            JalrarenMediaPlayer.TextStyle style = JalrarenMediaPlayer.TextStyle.fromElement(element);
            // reusable starts as the template and is nulled after each add, so only the first page
            // gets the template itself.
            if (reusable == null) {
                Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
                reusable = player.cloneTextView(template);
                tag = (JalrarenMediaPlayer.MediaItem) tag.clone();
                reusable.setTag(tag);
            }
            // Marquee ellipsizing is applied before the item style. The row then gets the selected
            // style only when its tag index equals selectedIndex.
            TextViewHelper.applyEllipsize(reusable, style, TextUtils.TruncateAt.MARQUEE, 1);
            tag.applyStyle(style, reusable, page.textView);
            if (player.selectedIndex == tag.index) {
                player.applySelectedStyle(reusable);
            } else {
                player.applyUnselectedStyle(reusable);
            }
            // Each row is added with the page's own trackParams.
            page.trackContainer.addView(reusable, page.trackParams);
            reusable = null;
        }
    }
}

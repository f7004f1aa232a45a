/*
 * Runnable whose kind picks one of two actions. Kind 0 puts one media row into every page view of
 * a widget set, styling each copy with its page's text style, and afterwards clears the player's
 * autoPlay2 and dragEnabled flags. Any other kind waits for a service discovery to settle, then
 * has a discovery listener process devices and runs a callback on the same thread.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.text.TextUtils;

import app.action.DeviceDiscoveryListener;
import app.applet.PageHostView;
import app.device.TextViewHelper;
import app.discovery.ServiceDiscovery;
import app.layout.WidgetElement;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.UIElements.AXTextView;

import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Set;

public final class ViewTask implements Runnable {
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final int kind;

    public ViewTask(Object arg1, Object arg2, Object arg3, int kind) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                JalrarenMediaPlayer player = (JalrarenMediaPlayer) this.arg1;
                AXTextView base = (AXTextView) this.arg2;
                Set wid = (Set) this.arg3;
                Bitmap placeholder = JalrarenMediaPlayer.placeholderBitmap;
                player.getClass();
                // The item is read from the given view's tag; it stays with that view for the
                // first page.
                JalrarenMediaPlayer.MediaItem item = (JalrarenMediaPlayer.MediaItem) base.getTag();
                Object iterator = wid.iterator();
                // the first widget reuses the given view, later ones get a copy
                AXTextView clone = base;
                Object next;
                while (true) {
                    boolean has = ((Iterator) iterator).hasNext();
                    if (!has) {
                        break;
                    }
                    next = ((Iterator) iterator).next();
                    WidgetElement el = (WidgetElement) next;
                    PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) el.view;
                    JalrarenMediaPlayer.TextStyle textStyle = JalrarenMediaPlayer.TextStyle.fromElement(el);
                    // After the first pass clone is null, so every later page builds its own view
                    // and a cloned item for its tag, and rows on different pages keep separate
                    // state.
                    if (clone == null) {
                        clone = player.cloneTextView(base);
                        item = (JalrarenMediaPlayer.MediaItem) item.clone();
                        clone.setTag(item);
                    }
                    TextViewHelper.applyEllipsize(clone, textStyle, TextUtils.TruncateAt.MARQUEE, 1);
                    item.applyStyle(textStyle, clone, page.textView);
                    player.applyUnselectedStyle(clone);
                    // With dragEnabled set, each page's container is emptied before the row is
                    // added, so the row replaces the list; otherwise it is appended.
                    if (player.dragEnabled) {
                        page.trackContainer.removeAllViews();
                    }
                    page.trackContainer.addView(clone, page.trackParams);
                    clone = null;
                }
                // Both flags are reset after one run, so the next run appends unless dragEnabled
                // is set again.
                player.autoPlay2 = false;
                player.dragEnabled = false;
                return;
            default:
                DeviceDiscoveryListener listener = (DeviceDiscoveryListener) this.arg1;
                ServiceDiscovery discovery = (ServiceDiscovery) this.arg2;
                Runnable cb = (Runnable) this.arg3;
                listener.getClass();
                int i = 0;
                // Sleeps 1333 ms at least once, then rechecks the pending count; i reaches 4 on
                // the fourth check, so there are at most four sleeps (about 5.3 s) before
                // processing goes ahead anyway. Interrupts are swallowed and the wait continues.
                do {
                    try {
                        Thread.sleep(1333);
                    } catch (InterruptedException ie) {
                    }
                } while (discovery.getPendingCount() != 0 && (i = i + 1) <= 3);
                try {
                    // An UnknownHostException is printed and ignored, so the callback still runs.
                    listener.processDevices();
                } catch (UnknownHostException ue) {
                    ue.printStackTrace();
                }
                // The callback runs on the current thread after processing, even if discovery
                // never finished.
                cb.run();
                return;
        }
    }
}

/*
 * Runnable that refreshes every Integra row the receiver returns for bit 0, in one of two modes.
 * Mode 0 shows and left-aligns each row's album line and switches the row to mode 1. Any other
 * mode clears the row's icon and contents and copies the receiver's current title into its
 * now-playing record. It then shows the title line only when a title exists.
 */
package app.tasks;

import android.widget.ImageView;

import com.jalraren.mobile.Applets.Impl.IntegraReceiver;

import app.layout.WidgetElement;

import java.util.Iterator;

public final class IntegraRefreshTask implements Runnable {

    public final IntegraReceiver receiver;

    public final int mode;

    public IntegraRefreshTask(IntegraReceiver receiver, int i) {
        this.mode = i;
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        if (this.mode == 0) {
            IntegraReceiver receiver = this.receiver;
            Iterator<WidgetElement> it = receiver.getAppletsByBit(0).iterator();
            while (it.hasNext()) {
                IntegraReceiver.IntegraRow holder = (IntegraReceiver.IntegraRow) it.next().view;
                // The raw values are Android constants: visibility 0 is VISIBLE and gravity 3 is
                // LEFT.
                holder.trackLayout.albumView.setVisibility(0);
                holder.trackLayout.setAlbumText();
                holder.trackLayout.albumView.setGravity(3);
                receiver.setMode(holder, 1);
            }
            return;
        }
        IntegraReceiver receiver2 = this.receiver;
        Iterator<WidgetElement> it2 = receiver2.getAppletsByBit(0).iterator();
        while (it2.hasNext()) {
            IntegraReceiver.IntegraRow holder2 = (IntegraReceiver.IntegraRow) it2.next().view;
            ImageView display = holder2.trackLayout.iconView;
            if (display != null) {
                display.setImageDrawable(null);
            }
            receiver2.clearRow(holder2);
            // The title is copied before setTitleText is called; the copied value is the same for
            // every row in the loop.
            receiver2.nowPlaying.title = receiver2.currentTitle;
            holder2.trackLayout.setTitleText();
            if (receiver2.currentTitle != null) {
                holder2.trackLayout.titleView.setVisibility(0);
                holder2.trackLayout.titleView.setGravity(3);
                receiver2.setMode(holder2,1);
            } else {
                // 8 is GONE, so a row with no title gives up the title line's space instead of
                // showing it empty.
                holder2.trackLayout.titleView.setVisibility(8);
            }
        }
    }
}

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
                IntegraReceiver.ReceiverHolder holder = (IntegraReceiver.ReceiverHolder) it.next().view;
                holder.infoView.albumView.setVisibility(0);
                holder.infoView.setAlbumText();
                holder.infoView.albumView.setGravity(3);
                receiver.layoutHolder(holder, 1);
            }
            return;
        }
        IntegraReceiver receiver2 = this.receiver;
        Iterator<WidgetElement> it2 = receiver2.getAppletsByBit(0).iterator();
        while (it2.hasNext()) {
            IntegraReceiver.ReceiverHolder holder2 = (IntegraReceiver.ReceiverHolder) it2.next().view;
            ImageView display = holder2.infoView.iconView;
            if (display != null) {
                display.setImageDrawable(null);
            }
            receiver2.prepareHolder(holder2);
            receiver2.titleInfo.current = receiver2.currentTitle;
            holder2.infoView.setTitleText();
            if (receiver2.currentTitle != null) {
                holder2.infoView.titleView.setVisibility(0);
                holder2.infoView.titleView.setGravity(3);
                receiver2.layoutHolder(holder2,1);
            } else {
                holder2.infoView.titleView.setVisibility(8);
            }
        }
    }
}

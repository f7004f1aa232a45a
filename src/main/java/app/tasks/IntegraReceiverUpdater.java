/*
 * Refreshes every bit-0 row of an IntegraReceiver in one of two ways, picked by the action code.
 * Action 0 resets each row's scroll area so that it holds only the row's status view. Any other
 * code rewrites each row's text label with a status line that is built once before the loop.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.IntegraReceiver;

import java.util.Iterator;

import app.layout.WidgetElement;

public final class IntegraReceiverUpdater implements java.lang.Runnable {
    public final int action;
    public final IntegraReceiver receiver;

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                IntegraReceiver receiver = this.receiver;
                String[][] unused = IntegraReceiver.commandTable;
                Iterator items = receiver.getAppletsByBit(0).iterator();
                while (((Iterator) items).hasNext()) {
                    WidgetElement item = (WidgetElement) items.next();
                    IntegraReceiver.IntegraRow holder = (IntegraReceiver.IntegraRow) item.view;
                    // Emptying the scroll view first matters: Android refuses to add a view that
                    // still has a parent, so re-adding statusView while it is already a child
                    // would throw.
                    holder.scrollView.removeAllViews();
                    holder.scrollView.addView(holder.statusView);
                }
                return;
            }
            default: {
                IntegraReceiver holder = this.receiver;
                StringBuilder builder = new StringBuilder("iPod ");
                // Only ipodStatus 1 appends the unavailable suffix; 0, 2 or any other value leave
                // just the prefix.
                if (holder.ipodStatus == 1) {
                    builder.append("- unavailable");
                }
                Iterator senders = holder.getAppletsByBit(0).iterator();
                while (((Iterator) senders).hasNext()) {
                    WidgetElement sender = (WidgetElement) senders.next();
                    IntegraReceiver.IntegraRow holder2 = (IntegraReceiver.IntegraRow) sender.view;
                    // The same builder is passed to every row, so all rows end up showing
                    // identical text.
                    holder2.textView.setText(builder);
                }
                return;
            }
        }
    }

    public IntegraReceiverUpdater(IntegraReceiver receiver, int action) {
        this.action = action;
        this.receiver = receiver;
    }
}

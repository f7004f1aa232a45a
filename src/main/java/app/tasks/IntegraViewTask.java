/*
 * Runs one of three passes over every row view that the receiver returns for bit 0, with type
 * choosing the pass. Type 0 puts each row's track layout back into its scroll view, shows the time
 * view, and shows the extra view only on expanded rows. Type 1 shows each title left-aligned and
 * sets mode 1 on every row, with no check on whether a title exists. Any other type empties each
 * row's paging layout, as in IntegraLayoutTask's default pass.
 */
package app.tasks;

import app.applet.AppletBase;
import app.layout.WidgetElement;

import com.jalraren.mobile.Applets.Impl.IntegraReceiver;

public final class IntegraViewTask implements Runnable {
    public final int type;
    public final IntegraReceiver receiver;

    public IntegraViewTask(IntegraReceiver integraReceiver, int i) {
        this.type = i;
        this.receiver = integraReceiver;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                AppletBase appletBase = this.receiver;
                String[][] strArr = IntegraReceiver.commandTable;
                for (WidgetElement widgetElement : appletBase.getAppletsByBit(0)) {
                    IntegraReceiver.IntegraRow integraRow = (IntegraReceiver.IntegraRow) widgetElement.view;
                    // Removing all children first lets the track layout be re-added even if it is
                    // already the scroll view's child.
                    integraRow.scrollView.removeAllViews();
                    integraRow.scrollView.addView(integraRow.trackLayout);
                    // 0 is View.VISIBLE and 8 is View.GONE, so only expanded rows keep their extra
                    // view on screen.
                    if (integraRow.expanded) {
                        integraRow.trackLayout.extraView.setVisibility(0);
                    } else {
                        integraRow.trackLayout.extraView.setVisibility(8);
                    }
                    integraRow.trackLayout.timeView.setVisibility(0);
                }
                return;
            case 1:
                IntegraReceiver integraReceiver = this.receiver;
                String[][] strArr2 = IntegraReceiver.commandTable;
                for (WidgetElement widgetElement2 : integraReceiver.getAppletsByBit(0)) {
                    IntegraReceiver.IntegraRow integraRow2 = (IntegraReceiver.IntegraRow) widgetElement2.view;
                    integraRow2.trackLayout.titleView.setVisibility(0);
                    integraRow2.trackLayout.setTitleText();
                    // Gravity 3 is Gravity.LEFT; the mode is set after the title text, on every
                    // row.
                    integraRow2.trackLayout.titleView.setGravity(3);
                    integraReceiver.setMode(integraRow2, 1);
                }
                return;
            default:
                AppletBase appletBase2 = this.receiver;
                String[][] strArr3 = IntegraReceiver.commandTable;
                // The cast to IntegraRow is needed to reach the scroll view's paging layout.
                for (WidgetElement widgetElement3 : appletBase2.getAppletsByBit(0)) {
                    ((IntegraReceiver.IntegraRow) widgetElement3.view).scrollView.layout.removeAllViews();
                }
                return;
        }
    }
}

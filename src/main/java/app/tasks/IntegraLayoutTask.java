/*
 * Runs one of three passes over every row view that the receiver returns for bit 0, with type
 * choosing the pass. Type 0 puts either the paging layout or the track layout into each row's
 * scroll view, depending on whether the row is visible. Type 1 resets each row and shows or hides
 * its title according to the receiver's currentTitle. Any other type empties each row's paging
 * layout. Each pass casts the element's view to IntegraRow, so every element returned for bit 0
 * must wrap one.
 */
package app.tasks;

import android.widget.ImageView;

import app.applet.AppletBase;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

import com.jalraren.mobile.Applets.Impl.IntegraReceiver;

public final class IntegraLayoutTask implements Runnable {
    public final int type;
    public final IntegraReceiver receiver;

    public IntegraLayoutTask(IntegraReceiver integraReceiver, int i) {
        this.type = i;
        this.receiver = integraReceiver;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                IntegraReceiver integraReceiver = this.receiver;
                String[][] strArr = IntegraReceiver.commandTable;
                for (WidgetElement widgetElement : integraReceiver.getAppletsByBit(0)) {
                    IntegraReceiver.IntegraRow integraRow = (IntegraReceiver.IntegraRow) widgetElement.view;
                    // Clearing the scroll view first also detaches the layout if it is already
                    // inside it, because Android's addView throws IllegalStateException for a
                    // child that still has a parent.
                    if (integraReceiver.isRowVisible(integraRow)) {
                        integraReceiver.setMode(integraRow, 2);
                        integraRow.scrollView.removeAllViews();
                        PagingScrollView2 pagingScrollView2 = integraRow.scrollView;
                        pagingScrollView2.addView(pagingScrollView2.layout);
                    } else {
                        // Rows that are not visible go back to the receiver's current mode instead
                        // of mode 2.
                        integraReceiver.setMode(integraRow, integraReceiver.mode);
                        integraRow.scrollView.removeAllViews();
                        integraRow.scrollView.addView(integraRow.trackLayout);
                    }
                }
                return;
            case 1:
                IntegraReceiver integraReceiver2 = this.receiver;
                String[][] strArr2 = IntegraReceiver.commandTable;
                for (WidgetElement widgetElement2 : integraReceiver2.getAppletsByBit(0)) {
                    IntegraReceiver.IntegraRow integraRow2 = (IntegraReceiver.IntegraRow) widgetElement2.view;
                    // The icon is blanked before clearRow runs; the null check covers a track
                    // layout without an icon view.
                    ImageView imageView = integraRow2.trackLayout.iconView;
                    if (imageView != null) {
                        imageView.setImageDrawable(null);
                    }
                    integraReceiver2.clearRow(integraRow2);
                    // The same currentTitle is copied into nowPlaying on every pass of the loop,
                    // so setTitleText on each row reads the updated value.
                    integraReceiver2.nowPlaying.title = integraReceiver2.currentTitle;
                    integraRow2.trackLayout.setTitleText();
                    // With a title, the view is set VISIBLE (0) and left-aligned (Gravity.LEFT is
                    // 3), and the row switches to mode 1. Without a title, the view is set GONE
                    // (8) and the row keeps its mode.
                    if (integraReceiver2.currentTitle != null) {
                        integraRow2.trackLayout.titleView.setVisibility(0);
                        integraRow2.trackLayout.titleView.setGravity(3);
                        integraReceiver2.setMode(integraRow2, 1);
                    } else {
                        integraRow2.trackLayout.titleView.setVisibility(8);
                    }
                }
                return;
            default:
                AppletBase appletBase = this.receiver;
                String[][] strArr3 = IntegraReceiver.commandTable;
                for (WidgetElement widgetElement3 : appletBase.getAppletsByBit(0)) {
                    ((IntegraReceiver.IntegraRow) widgetElement3.view).scrollView.layout.removeAllViews();
                }
                return;
        }
    }
}

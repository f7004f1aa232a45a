/*
 * Runnable whose constructor picks its kind. Kind 0 adds a styled source row to every applet view
 * that an Integra receiver returns for bit 0, and kind 1 forwards a command, its arguments, a
 * target and data to JalrarenHelper.dispatchAction on the main activity. The fields change meaning
 * with the kind: intArg is a zone id or a command, objArg the receiver or the argument array,
 * intArg2 a second id or a target, and extra a source name or data.
 */
package app.tasks;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;

import app.device.TextViewHelper;
import app.layout.WidgetElement;
import app.logging.IconCache;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.IntegraReceiver;
import com.jalraren.mobile.UIElements.AXTextView;

import java.util.Iterator;

public final class IntegraTask implements Runnable {
    public final int kind;
    public final int intArg;
    public final Object objArg;
    public final int intArg2;
    public final Object extra;

    /**
     * zoneId decides whether the row gets a status icon, and zoneId2 is compared with the
     * receiver's selectedId to choose the icon and the highlight.
     */
    public IntegraTask(IntegraReceiver receiver, int zoneId, int zoneId2, String sourceName) {
        this.kind = 0;
        this.objArg = receiver;
        this.intArg = zoneId;
        this.intArg2 = zoneId2;
        this.extra = sourceName;
    }

    /**
     * Always kind 1, which run passes straight to dispatchAction with null as the fifth argument.
     */
    public IntegraTask(int command, String[] args, int target, Object data) {
        this.kind = 1;
        this.intArg = command;
        this.objArg = args;
        this.intArg2 = target;
        this.extra = data;
    }

    @Override
    public final void run() {
        switch(kind) {
        case 0:
            IntegraReceiver receiver = (IntegraReceiver)objArg;
            int zoneId = intArg;
            int zoneId2 = intArg2;
            String sourceName = (String)extra;
            String[][] table = IntegraReceiver.commandTable;
            Object iterator = receiver.getAppletsByBit(0).iterator();
            while (((Iterator)iterator).hasNext()) {
                WidgetElement el = ((WidgetElement) ((Iterator)iterator).next());
                IntegraReceiver.IntegraRow holder = (IntegraReceiver.IntegraRow)el.view;
                // A new text view is built for each applet element, because an Android view can
                // have only one parent.
                com.jalraren.mobile.UIElements.AXTextView txView = new AXTextView(receiver.thread.context);
                txView.setHorizontalFadingEdgeEnabled(true);
                // A single-line marquee with a fading edge lets long source names scroll instead
                // of wrapping.
                TextViewHelper.applyEllipsize(txView, null, TextUtils.TruncateAt.MARQUEE, 1);
                txView.setMaxLines(1);
                txView.setAllCaps(false);
                txView.setGravity(Gravity.LEFT);

                TextViewHelper.applyTextStyle(txView, receiver.textStyle);
                Typeface tf = receiver.textStyle.typeface;
                txView.setTypeface(tf);
                
                // Only these zone ids get a right-hand icon; for any other id the row shows text
                // only.
                if (zoneId == 0x41 || zoneId == 0x42 || zoneId == 0x46 || zoneId == 0x50
                    || zoneId == 0x61 || zoneId == 0x62 || zoneId == 0x63 || zoneId == 0x64 || zoneId == 0x65) {
                    txView.setPadding(3, 0, 0, 0);
                    txView.setCompoundDrawablePadding(5);
                    android.graphics.drawable.Drawable drawable;
                    // The row whose id equals the receiver's selectedId gets the selected icon and
                    // every other row the normal icon, both taken from the receiver's drawable
                    // cache by keys held in IconCache.
                    if (zoneId2 == receiver.selectedId) {
                       drawable = (Drawable)receiver.drawableCache.get(IconCache.get().selectedIcon);
                    } else {
                        drawable = (Drawable)receiver.drawableCache.get(IconCache.get().normalIcon);
                    }
                    // The intrinsic-bounds variant sizes the drawable itself, so no bounds need to
                    // be set first; a null from the cache leaves the slot empty.
                    txView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                }
                
                txView.setTextColor(receiver.textStyle.getTextColor());
                // Sets a transparent background and clears the selected state, so only the
                // highlight below marks the selected row.
                txView.setBackgroundColor(0);
                txView.setSelected(false);
                txView.setClickable(true);
                txView.setText(sourceName);
                if (zoneId2 == receiver.selectedId) {
                       receiver.highlightView(txView);
                }
                // Rows are appended to the end of the container and existing rows are never
                // removed here, so rows appear in the order the tasks run.
                holder.trackContainer.addView(txView, holder.trackParams);
            }
            return;
        default:
            int command = intArg;
            String[] args = (String[])objArg;
            int target = intArg2;
            Object data = extra;
            // The fifth argument is always null for this kind.
            JalrarenHelper.dispatchAction(JalrarenHelper.mainActivity, command, args, target, null, data);
            return;
        }
    }
}

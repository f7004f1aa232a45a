/*
 * Acts on one Sonos text view in one of two ways, chosen by type. Type 0 and any type other than 1
 * pass the view to addPendingViews. Type 1 restyles it with padding, a cached arrow drawable on
 * the left and its existing right drawable. The two constructors take their arguments in opposite
 * order, and the (AXTextView, Sonos) form always sets type 1.
 */
package app.tasks;

import android.graphics.drawable.Drawable;

import app.logging.IconCache;

import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.UIElements.AXTextView;

public final class SonosTextViewTask implements Runnable {
    public final int type;
    public final Sonos sonos;
    public final AXTextView textView;

    public SonosTextViewTask(AXTextView aXTextView, Sonos sonos) {
        this.type = 1;
        this.textView = aXTextView;
        this.sonos = sonos;
    }

    public SonosTextViewTask(Sonos sonos, AXTextView aXTextView, int i) {
        this.type = i;
        this.sonos = sonos;
        this.textView = aXTextView;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                Sonos sonos = this.sonos;
                AXTextView aXTextView = this.textView;
                byte[] bArr = Sonos.axrMarker;
                sonos.addPendingViews(aXTextView);
                return;
            case 1:
                AXTextView aXTextView2 = this.textView;
                Sonos sonos2 = this.sonos;
                aXTextView2.setPadding(3, 0, 0, 0);
                // getCompoundDrawables returns left, top, right and bottom, so index 2 keeps the
                // current right drawable while top and bottom are cleared.
                aXTextView2.setCompoundDrawablesWithIntrinsicBounds((Drawable) sonos2.drawableCache.get(IconCache.getInstance().arrowKey), null,
                        aXTextView2.getCompoundDrawables()[2], null);
                aXTextView2.setCompoundDrawablePadding(5);
                return;
            default:
                Sonos sonos3 = this.sonos;
                AXTextView aXTextView3 = this.textView;
                byte[] bArr2 = Sonos.axrMarker;
                sonos3.addPendingViews(aXTextView3);
                return;
        }
    }
}

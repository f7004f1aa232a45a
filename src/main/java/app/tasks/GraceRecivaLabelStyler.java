/*
 * Defers label work for a GraceReciva. The constructor's argument order fixes the mode: (label,
 * reciva) builds the icon task and (reciva, label) the playlist task.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.UIElements.AXTextView;

import app.logging.IconCache;

/** Small GraceReciva label tasks.
 *
 *  mode 0 sets the icon displayed beside the label.
 *  mode 1 adds the playlist views for the label.
 */
public final class GraceRecivaLabelStyler implements Runnable {
    public final int mode;
    public final AXTextView label;
    public final GraceReciva reciva;

    public GraceRecivaLabelStyler(AXTextView label, GraceReciva reciva) {
        this.mode = 0;
        this.label = label;
        this.reciva = reciva;
    }

    public GraceRecivaLabelStyler(GraceReciva reciva, AXTextView label) {
        this.mode = 1;
        this.reciva = reciva;
        this.label = label;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                AXTextView label = this.label;
                GraceReciva reciva = this.reciva;
                // 3 px of left padding plus 5 px of drawable padding put space around the icon
                // beside the text.
                label.setPadding(3, 0, 0, 0);
                // Compound drawables are ordered left, top, right, bottom. The icon looked up in
                // artCache by the current labelIcon key goes on the left, the existing right
                // drawable (index 2) is kept, and top and bottom are cleared.
                label.setCompoundDrawablesWithIntrinsicBounds(
                        (Drawable) reciva.artCache.get(IconCache.current().labelIcon),
                        null,
                        label.getCompoundDrawables()[2],
                        null);
                label.setCompoundDrawablePadding(5);
                break;
            }
            // Every mode other than 0 hands the label to addPlaylistViews.
            default: {
                GraceReciva reciva = this.reciva;
                AXTextView label = this.label;
                Bitmap bitmap = GraceReciva.placeholderBitmap;
                reciva.addPlaylistViews(label);
                break;
            }
        }
    }
}

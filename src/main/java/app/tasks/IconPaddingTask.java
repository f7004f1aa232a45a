/*
 * Runnable that puts loaded artwork on a Sonos row: it marks the row's tag as having art, sets a
 * 3-pixel left padding and a 5-pixel drawable gap, and installs the drawable on the left.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.UIElements.AXTextView;

import app.layout2.ScaledBitmapDrawable;

public final class IconPaddingTask implements Runnable {

    public final Sonos.ItemTag imageTag;

    public final AXTextView view;

    public final ScaledBitmapDrawable drawable;

    public IconPaddingTask(Sonos.ItemTag imageTag, AXTextView view, ScaledBitmapDrawable drawable) {
        this.imageTag = imageTag;
        this.view = view;
        this.drawable = drawable;
    }

    @Override
    public final void run() {
        Sonos.ItemTag imageTag = this.imageTag;
        AXTextView view = this.view;
        ScaledBitmapDrawable drawable = this.drawable;
        imageTag.hasArt = true;
        view.setPadding(3, 0, 0, 0);
        view.setCompoundDrawablePadding(5);
        // Index 2 of getCompoundDrawables is the right-hand drawable, so passing it back keeps it,
        // while the top and bottom drawables are cleared.
        view.setCompoundDrawables(drawable, null, view.getCompoundDrawables()[2], null);
    }
}

/*
 * Waits until a dialog is shown, then gives the stored image view a DialogClickListener bound to
 * that dialog; ImageGridFragment uses it for its full-screen preview.
 */
package app.gallery;

import android.content.DialogInterface;
import android.widget.ImageView;

import app.action.DialogClickListener;

public final class FullScreenShowListener implements DialogInterface.OnShowListener {
    public final ImageView imageView;

    public FullScreenShowListener(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        imageView.setOnClickListener(new DialogClickListener(dialog, 2));
    }
}

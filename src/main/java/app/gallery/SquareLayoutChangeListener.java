/*
 * Keeps a grid cell icon's height at half the height of the view it listens to;
 * ImageGridFragment.ImageAdapter registers it on the grid for each newly inflated cell.
 */
package app.gallery;

import android.view.View;
import android.view.ViewGroup;

import com.jalraren.mobile.UIElements.CheckedImageView;

import app.applet.TaskRunnable;

public final class SquareLayoutChangeListener implements View.OnLayoutChangeListener {
    public final CheckedImageView icon;

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ViewGroup.LayoutParams params = icon.getLayoutParams();
        // Icon height follows half of the parent's height
        if (params.height != (bottom - top) / 2) {
            params.height = (bottom - top) / 2;
            // The follow-up is posted to the icon's message queue and does not run inside the
            // layout callback.
            icon.post(new TaskRunnable(icon, 8));
        }
    }

    public SquareLayoutChangeListener(CheckedImageView icon) {
        this.icon = icon;
    }
}

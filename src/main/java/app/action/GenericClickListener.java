package app.action;

import android.content.DialogInterface;

import app.layout.Container;

/**
 * Mode 1 is the "For any zone" button of the removal dialog: the container is removed without the
 * zone tag.
 */
public final class GenericClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int mode;

    public GenericClickListener(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            default:
                ((Container.SwipeDeleteView) this.target).container.detach();
                break;
        }
    }
}

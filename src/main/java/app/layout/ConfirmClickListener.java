/*
 * Dialog button handler that detaches the container held by the given swipe-delete view, whichever
 * button was pressed.
 */
package app.layout;

import android.content.DialogInterface;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final Container.SwipeDeleteView parent;

    public ConfirmClickListener(Container.SwipeDeleteView swipeDeleteView) {
        this.parent = swipeDeleteView;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        this.parent.container.detach();
    }
}

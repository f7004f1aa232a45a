/*
 * Dialog click handler that first tags the swipe-delete view's container with the Container class
 * object and then detaches it, whichever button was pressed.
 */
package app.layout;

import android.content.DialogInterface;

public final class ResetTagClickListener implements DialogInterface.OnClickListener {
    public final Container.SwipeDeleteView parent;

    public ResetTagClickListener(Container.SwipeDeleteView swipeDeleteView) {
        this.parent = swipeDeleteView;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        this.parent.container.setTag(Container.class);
        this.parent.container.detach();
    }
}

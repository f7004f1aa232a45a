/*
 * Dialog click listener that, whichever button or item is clicked, tags every Container in the
 * supplied list with Container.class; any element that is not a Container throws
 * ClassCastException.
 */
package app.layout;

import android.content.DialogInterface;

import java.util.List;

public final class ItemClickListener implements DialogInterface.OnClickListener {
    public final List items;

    public ItemClickListener(List list) {
        this.items = list;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        for (Container container : (List<Container>) this.items) {
            container.setTag(Container.class);
        }
    }
}

/*
 * Dialog click handler that sets the tag of every Container in the given list to the Container
 * class object, whichever button was pressed.
 */
package app.layout;

import android.content.DialogInterface;

import java.util.List;

public final class ResetAllClickListener implements DialogInterface.OnClickListener {
    public final List parents;

    public ResetAllClickListener(List list) {
        this.parents = list;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        for (Container container : (List<Container>) this.parents) {
            container.setTag(Container.class);
        }
    }
}

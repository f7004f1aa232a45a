/*
 * Handles a dialog button press by clearing the user's layout overrides, using the owning button's
 * context and the helper's layout subdirectory; the pressed button and its index are ignored.
 */
package app.layout;

import android.content.Context;
import android.content.DialogInterface;
import com.jalraren.mobile.JalrarenHelper;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final ActionButton owner;
    public ConfirmDialogListener(ActionButton owner) {
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Context context = owner.getContext();
        Container.ContainerVisitor pending = Container.clearSelectionAction;
        Container.clearUserOverrides(context, JalrarenHelper.layoutSubdir);
    }
}

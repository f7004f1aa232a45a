package app.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.jalraren.mobile.SourcePageWizard;

/**
 * Asked at the wizard's last page: confirming closes the wizard with RESULT_OK.
 */
public final class ConfirmSubmitDialogFragment extends DialogFragment {
    public SourcePageWizard wizard;

    /** The one the framework calls when it re-creates the dialog, after a rotation or a restore. */
    public ConfirmSubmitDialogFragment() {
    }

    public ConfirmSubmitDialogFragment(SourcePageWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A re-created dialog belongs to the re-created wizard, the activity it is attached to.
        wizard = (SourcePageWizard) requireActivity();
        return new AlertDialog.Builder(wizard)
                .setMessage("Save this source?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        wizard.setResult(Activity.RESULT_OK);
                        wizard.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}

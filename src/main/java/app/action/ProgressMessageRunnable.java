/*
 * Updates a progress dialog's text for a layout-install step: step 0 shows the download message
 * and any other step shows the unpacking one.
 */
package app.action;

import android.app.ProgressDialog;

public final class ProgressMessageRunnable implements Runnable {
    public final ProgressDialog dialog;
    public final int step;

    public ProgressMessageRunnable(ProgressDialog dialog, int step) {
        this.step = step;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        ProgressDialog progressDialog;
        String str;
        switch (this.step) {
            case 0:
                progressDialog = this.dialog;
                str = "Downloading layout..";
                break;
            // Every nonzero step, negatives included, lands here.
            default:
                progressDialog = this.dialog;
                str = "Unpacking layout";
                break;
        }
        progressDialog.setMessage(str);
    }
}

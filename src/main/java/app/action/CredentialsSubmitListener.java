package app.action;

import android.view.View;

import com.jalraren.mobile.AccountCredentialsForm;

/**
 * Submit button handler for {@link AccountCredentialsForm}. Runs the form's
 * UI action on the UI thread, then, holding the class-level monitor, passes
 * the entered user name, password and checkbox state to the form's
 * {@code pendingCallback}, runs the result and clears the callback.
 */
public final class CredentialsSubmitListener implements View.OnClickListener
{
    public final AccountCredentialsForm form;

    public CredentialsSubmitListener(AccountCredentialsForm form)
    {
        this.form = form;
    }

    @Override
    public void onClick(View v)
    {
        // Called from a click, so this already runs on the UI thread and the action runs
        // immediately, before the fields are read.
        this.form.runOnUiThread(this.form.actionHelper);
        // Class monitor guards the static pendingCallback, which is run once with the entered
        // values and then cleared.
        synchronized (AccountCredentialsForm.class)
        {
            String username = this.form.usernameView.getText().toString();
            String password = this.form.passwordView.getText().toString();
            boolean isPremium = this.form.isPremiumCheck.isChecked();
            if (AccountCredentialsForm.pendingCallback != null)
            {
                AccountCredentialsForm.pendingCallback.withArgs(
                        username, password, isPremium ).run();
                AccountCredentialsForm.pendingCallback = null;
            }
        }
    }
}

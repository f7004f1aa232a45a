package app.action;

import android.os.Bundle;
import android.view.View;

import com.jalraren.mobile.AccountCredentialsForm;

/**
 * Click handler bound to a form and its state {@link Bundle}: sets the
 * {@code "status"} entry back to 0 and refreshes the form's views for that
 * state.
 */
public final class StatusClickListener implements View.OnClickListener
{
    public final AccountCredentialsForm form;
    public final Bundle args;

    public StatusClickListener(AccountCredentialsForm form, Bundle args)
    {
        this.form = form;
        this.args = args;
    }

    @Override
    public void onClick(View v)
    {
        // Writes into the shared Bundle in place, so the form and later clicks see status 0.
        this.args.putInt( "status", 0 );
        this.form.updateViewsForState( this.args );
    }
}

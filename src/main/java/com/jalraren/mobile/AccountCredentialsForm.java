/*
 * Shows the Pandora account form and switches it between states taken from the launching intent's
 * extras. onCreate loads the credentials_sign_in layout, caches its views in fields, then passes
 * the extras to updateViewsForState. The "type" extra picks one of two flows. Type 0 has form,
 * success and failed panels. Any other type shows only the form, with some rows hidden. Each state
 * attaches button listeners that receive this activity. A static callback, set through
 * setPendingCallback, runs once on the next back press under the class lock. finish hides the
 * keyboard, and onStart can make the window fullscreen.
 */
package com.jalraren.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.d1_2;

import app.action.ActivityClickListener;
import app.action.ClickActionListener;
import app.action.CredentialsSubmitListener;
import app.action.DialogClickListener;
import app.action.NavigationClickListener;
import app.action.PermissionClickListener;
import app.action.StatusClickListener;
import app.action.WifiEnableClickListener;
import app.device.ChainableRunnable;

import com.jalraren.mobileapp.R;

/****************************************************************************************************
 * Activity for Pandora account name and password
 ***************************************************************************************************/
public class AccountCredentialsForm extends Activity {

    public final d1_2 actionHelper = new d1_2(this, 1);
	/**
	 * All view fields stay null until onCreate assigns them, so updateViewsForState must not run
	 * before onCreate.
	 */
	public TextView statusText = null;
	public TextView usernameView = null;
	public TextView passwordView = null;
	public LinearLayout signInLayout = null;
	public LinearLayout successLayout = null;
	public LinearLayout failedLayout = null;
	public CompoundButton isPremiumCheck = null;
	public CompoundButton storePermanentlyCheck = null;

	public static ChainableRunnable pendingCallback; // Run and cleared when the back key is pressed

    /**
     * Takes the same class lock as onBackPressed. Without it, a callback set between the run and
     * the clear there would be cleared without ever running.
     */
    public static void setPendingCallback(ChainableRunnable pc) {
        synchronized (AccountCredentialsForm.class) {
            AccountCredentialsForm.pendingCallback = pc;
        }
    }
		
	/**
	 * Bundle.getInt returns 0 for a missing key. An extras bundle with no "status" or "type"
	 * therefore shows the form in the type 0 flow.
	 */
	public final void updateViewsForState(Bundle extras) {
		final int status = extras.getInt("status");
		if (extras.getInt("type") == 0) {
			statusText.setText("Link your device to a Pandora account");
			findViewById(R.id.credentials_textView2).setVisibility(View.VISIBLE);
			usernameView.setVisibility(View.VISIBLE);
			isPremiumCheck.setVisibility(View.VISIBLE);
			storePermanentlyCheck.setVisibility(View.GONE);
			// A status other than 0, 1 or 2 leaves the panels and button listeners as the layout
			// or an earlier call left them.
			switch (status) {
			case 0: // Showing form
				signInLayout.setVisibility(View.VISIBLE);
				successLayout.setVisibility(View.GONE);
				failedLayout.setVisibility(View.GONE);
				findViewById(R.id.credentials_login_button).setOnClickListener(new CredentialsSubmitListener(this));
				findViewById(R.id.credentials_cancel_button).setOnClickListener(new PermissionClickListener(this, 0));
				break;
			case 1: // Succeeded
				signInLayout.setVisibility(View.GONE);
				successLayout.setVisibility(View.VISIBLE);
				failedLayout.setVisibility(View.GONE);
				findViewById(R.id.credentials_remember_button).setOnClickListener(new ClickActionListener(this, 0));
				findViewById(R.id.credentials_dont_remember_button).setOnClickListener(new NavigationClickListener(this, 0));
				break;
			case 2: // Failed
				signInLayout.setVisibility(View.GONE);
				successLayout.setVisibility(View.GONE);
				failedLayout.setVisibility(View.VISIBLE);
				// The retry listener gets the same extras bundle that produced this state.
				findViewById(R.id.credentials_retry_button).setOnClickListener(new StatusClickListener(this, extras));
				findViewById(R.id.credentials_cancel_button2).setOnClickListener(new ActivityClickListener(this, 0));
				break;
			}
		} else {
			// getBoolean returns false for a missing key, so both the username row and the premium
			// checkbox are shown unless asked otherwise.
			final boolean passwordOnly = extras.getBoolean("password_only");
			final boolean hasPremium = extras.getBoolean("has_premium");
			// In this flow the form panel is always the visible one, whatever the status.
			signInLayout.setVisibility(View.VISIBLE);
			successLayout.setVisibility(View.GONE);
			failedLayout.setVisibility(View.GONE);
			if (passwordOnly) {
				findViewById(R.id.credentials_textView2).setVisibility(View.GONE);
				usernameView.setVisibility(View.GONE);
			} else {
				findViewById(R.id.credentials_textView2).setVisibility(View.VISIBLE);
				usernameView.setVisibility(View.VISIBLE);
			}	
			if (hasPremium) {
				isPremiumCheck.setVisibility(View.VISIBLE);
			} else {
				isPremiumCheck.setVisibility(View.GONE);
			}
			storePermanentlyCheck.setVisibility(View.VISIBLE);
			// Status 1 has no case here, so the status text keeps its previous value while the
			// form stays visible.
			switch (status) {
			case 0: // Showing form
				statusText.setText(R.string.account_credentials);
				break;
			case 2: // Failed
				statusText.setText(R.string.account_credentials_invalid);
				break;
			}
			// Unlike the type 0 flow, these two listeners are attached for every status. The retry
			// and remember buttons are never wired in this flow.
			findViewById(R.id.credentials_login_button).setOnClickListener(new DialogClickListener(this, 0));
			findViewById(R.id.credentials_cancel_button).setOnClickListener(new WifiEnableClickListener(this, 0));
		}
	}

	/************************************************************************************************
	 * Hide the soft keyboard when finishing
 	 ***********************************************************************************************/
	@Override
	public final void finish() {
		// If the input method service is unavailable, finishing goes ahead without hiding the
		// keyboard.
		final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
		}	
		super.finish();
	}
	
	/************************************************************************************************
	 * Initialise the activity contents from the bundle supplied in the extras
	 ***************************************************************************************************/
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credentials_sign_in);
		final Bundle extras = getIntent().getExtras();
		usernameView = (TextView)findViewById(R.id.credentials_username);
		passwordView = (TextView)findViewById(R.id.credentials_password);
		isPremiumCheck = (CompoundButton)findViewById(R.id.credentials_isPremium);
		storePermanentlyCheck = (CompoundButton)findViewById(R.id.credentials_storePermanently);
		signInLayout = (LinearLayout)findViewById(R.id.credentials_sign_in);
		successLayout = (LinearLayout)findViewById(R.id.credentials_success);
		failedLayout = (LinearLayout)findViewById(R.id.credentials_failed);
		statusText = (TextView)findViewById(R.id.credentials_textView1);
		// With no extras, no panel visibility is changed and no button gets a listener.
		if (extras != null) {
			updateViewsForState(extras);
		}
	}
	
	/************************************************************************************************
	 * Back key runs and clears the pending callback
 	 ***********************************************************************************************/
	@Override
	public final void onBackPressed() {
	    synchronized (AccountCredentialsForm.class) {

            // A callback is cleared after running so it runs once; a null one (already run and
            // cleared) is skipped.
            if (pendingCallback != null) {
                // The callback runs while the lock is held. If it calls setPendingCallback on this
                // thread, the lock is reentrant, so the call succeeds, but the next line clears
                // the new callback.
                pendingCallback.run();
                pendingCallback = null;
            }
        }
        // The callback runs before the default back handling finishes the activity.
        super.onBackPressed();
	}
	
	/************************************************************************************************
	 * Put the Activity fullscreen when the preference is set
 	 ***********************************************************************************************/
	@Override
	public final void onStart()
	{
		super.onStart();
		// The flag is checked on every start, but it is only ever added here. Nothing in this
		// class clears it.
		if (JalrarenHelper.checkboxPref) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}

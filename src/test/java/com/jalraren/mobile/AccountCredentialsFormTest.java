/*
 * Drives AccountCredentialsForm under Robolectric with a recording callback installed as its
 * static pending callback. The tests check which layout each status and type extra shows, and what
 * each button hands the callback. A submit or cancel runs the callback once, clears the pending
 * slot and finishes the activity. The values handed over depend on which fields the extras leave
 * visible.
 */
package com.jalraren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalraren.mobileapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.device.ChainableRunnable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountCredentialsFormTest {

    /** Stands where the media-player applet's login callback stands: records what the form hands it. */
    static final class Recorder implements ChainableRunnable {
        /**
         * Holds one entry per run, with the arguments given by the last withArgs call.
         */
        final List<List<Object>> runs = new ArrayList<>();
        Object[] args = {};
        public ChainableRunnable withArgs(Object... a) { args = a; return this; }
        /**
         * args is reset after each run, so a run with no withArgs before it records an empty list,
         * as the cancel case expects.
         */
        public void run() { runs.add(Arrays.asList(args)); args = new Object[0]; }
    }

    /**
     * The callback is set before the activity is built, so it is in place when setup takes the
     * form through create, start and resume. The given extras become the launch intent's extras.
     */
    static AccountCredentialsForm open(Recorder callback, Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        AccountCredentialsForm.setPendingCallback(callback);
        return Robolectric.buildActivity(AccountCredentialsForm.class,
                new Intent(app, AccountCredentialsForm.class).putExtras(extras)).setup().get();
    }

    /** Account link: a failed link (2) retries into the form (0), whose submit hands name, password and premium back; a linked account (1) is remembered. */
    @Test
    public void linkFailedRetrySubmitThenRemember() {
        Recorder callback = new Recorder();
        AccountCredentialsForm form = open(callback, new Intent().putExtra("status", 2));
        assertEquals(View.VISIBLE, form.failedLayout.getVisibility());
        assertEquals(View.GONE, form.signInLayout.getVisibility());

        form.findViewById(R.id.credentials_retry_button).performClick();
        assertEquals(View.VISIBLE, form.signInLayout.getVisibility());
        assertEquals(View.GONE, form.failedLayout.getVisibility());
        // In the link flow the store-permanently box stays hidden, while the type-1 sign-in below
        // shows it.
        assertEquals(View.GONE, form.storePermanentlyCheck.getVisibility());
        form.usernameView.setText("me@127.0.0.1");
        form.passwordView.setText("secret");
        form.isPremiumCheck.setChecked(true);
        form.findViewById(R.id.credentials_login_button).performClick();
        // One run, holding the name, the password and the premium tick in that order.
        assertEquals(List.of(List.of("me@127.0.0.1", "secret", true)), callback.runs);
        assertNull(AccountCredentialsForm.pendingCallback);
        assertTrue(form.isFinishing());

        Recorder linked = new Recorder();
        AccountCredentialsForm success = open(linked, new Intent().putExtra("status", 1));
        assertEquals(View.VISIBLE, success.successLayout.getVisibility());
        success.findViewById(R.id.credentials_remember_button).performClick();
        // a double tap: the second click finds the callback spent
        success.findViewById(R.id.credentials_remember_button).performClick();
        // Only the first tap reaches the callback, and it hands over true alone.
        assertEquals(List.of(List.of(true)), linked.runs);
        assertTrue(success.isFinishing());
    }

    /** Sign-in (type 1) asking for the password only, after a wrong one: no name field, no premium box; submit hands four values, cancel runs the callback bare. */
    @Test
    public void signInPasswordOnly() {
        Recorder callback = new Recorder();
        AccountCredentialsForm form = open(callback, new Intent().putExtra("status", 2).putExtra("type", 1)
                .putExtra("password_only", true).putExtra("has_premium", false));
        // password_only hides the name field, and has_premium false hides the premium box.
        assertEquals(View.GONE, form.usernameView.getVisibility());
        assertEquals(View.GONE, form.isPremiumCheck.getVisibility());
        assertEquals(View.VISIBLE, form.storePermanentlyCheck.getVisibility());
        // Status 2 on a sign-in shows the invalid-credentials text.
        assertEquals(form.getString(R.string.account_credentials_invalid), ((TextView) form.statusText).getText().toString());
        form.passwordView.setText("secret");
        form.storePermanentlyCheck.setChecked(true);
        form.findViewById(R.id.credentials_login_button).performClick();
        // Four values: an empty name for the hidden field, the password, premium false and the
        // store-permanently tick.
        assertEquals(List.of(List.of("", "secret", false, true)), callback.runs);
        assertTrue(form.isFinishing());

        Recorder cancelled = new Recorder();
        // There is no status extra here, because only the cancel path is checked.
        AccountCredentialsForm again = open(cancelled, new Intent().putExtra("type", 1));
        again.findViewById(R.id.credentials_cancel_button).performClick();
        // Cancel runs the callback with no arguments, so its single recorded run is an empty list.
        assertEquals(List.of(List.of()), cancelled.runs);
        assertNull(AccountCredentialsForm.pendingCallback);
        assertTrue(again.isFinishing());
    }
}

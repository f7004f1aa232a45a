/*
 * Sends an install-update request when the button is tapped: it runs an UpdateTask with action
 * SEND_INSTALLUPDATE on the thread pool, then schedules a DispatchRunnable2 on the button after
 * one second.
 */
package com.jalraren.mobile;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import app.applet.DispatchRunnable2;

public final class SendInstallUpdateClickListener implements View.OnClickListener
{
	public final UpdateManager manager;
	public final Button button;
	public final UpdateTask.UpdateInfo update;
	
	@Override 
	public final void onClick(final View v)
	{
		try
		{
			// The listener is removed inside the try block, so taps are ignored while this one is
			// handled.
			button.setOnClickListener(null);
			UpdateTask tmpUpdateTask = new UpdateTask(manager);
			tmpUpdateTask.action = "SEND_INSTALLUPDATE";
			tmpUpdateTask.update = update;
			tmpUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
		catch (IllegalThreadStateException localIllegalThreadStateException)
		{
		}
		// Runs even when starting the task threw IllegalThreadStateException, because that
		// exception is swallowed above.
		button.postDelayed(new DispatchRunnable2(button, this, 15), 1000L);
	}	
	
	public SendInstallUpdateClickListener(final UpdateManager manager, final Button button, final UpdateTask.UpdateInfo update)
	{
		this.manager = manager;
		this.button = button;
		this.update = update;
	}
}

/*
 * Retries the install-update request: it runs the same SEND_INSTALLUPDATE task as the first
 * attempt but schedules a MultiStepTask on the button one second later.
 */
package com.jalraren.mobile;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import app.tasks.MultiStepTask;

public final class SendInstallUpdateRetryClickListener implements View.OnClickListener
{
	public final UpdateManager manager;
	public final Button button;
	public final UpdateTask.UpdateInfo update;
	
	@Override
	public final void onClick(View view)
	{
		// Removed before the try block, so the button stops taking taps even if creating the task
		// throws.
		button.setOnClickListener(null);

		try
		{
			UpdateTask localUpdateTask2 = new UpdateTask(manager);
			localUpdateTask2.action = "SEND_INSTALLUPDATE";
			localUpdateTask2.update = update;
			localUpdateTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
		catch (IllegalThreadStateException localIllegalThreadStateException)
		{
		}
		// The delayed step is posted whether or not the task started, since
		// IllegalThreadStateException is swallowed.
		button.postDelayed(new MultiStepTask(button, this, 18), 1000L);
	}
	
	public SendInstallUpdateRetryClickListener(final UpdateManager manager, final Button button, final UpdateTask.UpdateInfo update)
	{
		this.manager = manager;
		this.button = button;
		this.update = update;
	}
}

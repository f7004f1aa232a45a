/*
 * Handles the install button for an update. It reads and clears the password field, then fills an
 * UpdateTask with the device guid, a project hash and an uppercase hex MD5 of the password. It
 * then runs the task on the thread pool, stores it on the manager and schedules a follow-up on the
 * button one second later.
 */
package com.jalraren.mobile;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalraren.mobileapp.R;

import app.applet.TaskRunnable2;
import app.device.Charsets;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PasswordInstallClickListener implements View.OnClickListener
{
	public final UpdateManager manager;
	public final Button button;
	public final UpdateTask.UpdateInfo update;
	
	@Override
	public final void onClick(final View v)
	{
		// Detaching the listener first means repeated taps do nothing until something sets a
		// listener again.
		button.setOnClickListener(null);

		final EditText text = (EditText) manager.findViewById(R.id.passwordEntry);
		final String password = text.getText().toString();
		text.setText("");
		final UpdateTask task = new UpdateTask(manager);
		task.action = "INSTALL";
		task.deviceId = update.guid;
		task.passwordHash = "";
		task.update = update;
		
		// The project hash defaults to the one from the manager's previous task, if there was one.
		if( manager.updateTask != null )
			task.projectHash = manager.updateTask.projectHash;

		// The first non-null version row whose third column matches the guid overrides that
		// default with its fourth column.
		for( final String[] values : JalrarenHelper.loadVersionInfo() )
			if( values != null && update.guid.equals(values[2]) ) {
				task.projectHash = values[3];
				break;
			}

		// An empty password leaves passwordHash as the empty string. If MD5 is unavailable the
		// hash also stays empty.
		if (password.length() > 0)
		{
			try
			{
				MessageDigest digest = MessageDigest.getInstance("MD5");
				StringBuilder localStringBuilder = new StringBuilder(64);
				String hexString = "0123456789ABCDEF";
				byte[] digestBytes = digest.digest(password.getBytes(Charsets.DEFAULT));
				int numHashBytes = digestBytes.length;
				// Each digest byte becomes two hex digits, high nibble first, so the 16-byte MD5
				// digest yields 32 characters. For example, byte 0xA7 gives 'A' then '7'.
				for (int j = 0; j < numHashBytes; ++j)
				{
					byte b = digestBytes[j];
					localStringBuilder.append(hexString.charAt((0xF0 & b) >> 4));
					localStringBuilder.append(hexString.charAt(b & 0xF));
				}
				task.passwordHash = localStringBuilder.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		task.uri = Uri.parse(JalrarenHelper.serverBase(manager, "https://updates.example") + "/update.php");
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

		// Stored after the task starts, so the next click can reuse its projectHash.
		manager.updateTask = task;
		button.postDelayed(new TaskRunnable2(button, this, 14), 1000L);
	}

	public PasswordInstallClickListener(final UpdateManager manager, final Button button, final UpdateTask.UpdateInfo update)
	{
		this.manager = manager;
		this.button = button;
		this.update = update;
	}
}

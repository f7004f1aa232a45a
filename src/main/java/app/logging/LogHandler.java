/*
 * Collects a text log from the local app and from each session device, then offers it for sending
 * by email. Local messages go into one shared StringBuilder through the static log methods. Each
 * device gets its own LogThread, which connects to it over TCP and copies its stream into that
 * thread's byte buffer. startLogging must run on the singleton before anything is kept,
 * attachThreads adds threads for devices that appear later, and shutdown stops threads, closes
 * sockets and drops the singleton. sendLogByEmail joins the local text with every device buffer.
 */
package app.logging;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.FileUriExposedException;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobileapp.R;

import app.action.LogFormatter;
import app.device2.Device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class LogHandler
{
	private static final String TAG = "LoggingHandler";
	private static final int BUFFER_SIZE = 8192;
	/**
	 * Cap applied separately to the local builder and to each device buffer. A local message is
	 * dropped only once the builder already holds 65536 chars, so the last accepted message can
	 * push it past the cap.
	 */
	private static final int MAX_LOG_SIZE = 64 * 1024;
	private static final String NEWLINE = "\r\n";

	/**
	 * Set by getInstance and cleared by shutdown; the static log methods record nothing while it
	 * is null.
	 */
	public static LogHandler instance;

    /**
     * Code that adds to or clears the list locks on the list itself.
     */
    public final ArrayList<LogThread> threads = new ArrayList<>();
	/**
	 * Null until startLogging, so messages logged before then are dropped.
	 */
	public StringBuilder sb;
	public boolean started;
	/**
	 * Set by shutdown; runLoop checks it to leave its loops and its wait.
	 */
	public boolean stopped = false;

	/**
	 * Creates the handler on first call; it has no builder yet, so logging stays off until
	 * startLogging.
	 */
	public static LogHandler getInstance()
	{
		if (instance == null)
		{
			instance = new LogHandler();
		}
		return instance;
	}

	/**
	 * Appends the stack trace after a newline and records it through logWarning.
	 */
	public static void logError(String tag, String message, Throwable e)
	{
		LogHandler.logWarning(tag, message + "\n" + Log.getStackTraceString(e));
	}

	/**
	 * The three level methods have the same body: under the class lock they pass tag, ": ",
	 * message and CRLF to LogFormatter.append, with no level marker.
	 */
	public static synchronized void logWarning(String tag, String message)
	{
		if (instance != null && instance.sb != null && instance.sb.length() < MAX_LOG_SIZE)
		{
			LogFormatter.append(instance.sb, tag, ": ", message, NEWLINE);
		}
	}

	public static void logDebugWithTrace(String tag, String message, Throwable e)
	{
		LogHandler.logDebug(tag, message + "\n" + Log.getStackTraceString(e));
	}

	public static synchronized void logDebug(String tag, String message)
	{
		if (instance != null && instance.sb != null && instance.sb.length() < MAX_LOG_SIZE)
		{
			LogFormatter.append(instance.sb, tag, ": ", message, NEWLINE);
		}
	}

	public static synchronized void logInfo(String tag, String message)
	{
		if (instance != null && instance.sb != null && instance.sb.length() < MAX_LOG_SIZE)
		{
			LogFormatter.append(instance.sb, tag, ": ", message, NEWLINE);
		}
	}

	// Starts collecting the local log and creates a log thread for each session device.
	public final synchronized void startLogging()
	{
		// A repeat call does nothing until started is cleared.
		if (!started)
		{
			// Replaces any earlier local text, starting with capacity 1024 and a heading line.
			sb = new StringBuilder(1024);
			sb.append(NEWLINE).append("Local device log:").append(NEWLINE);

			if (JalrarenHelper.session != null && JalrarenHelper.session.devices != null)
			{
                synchronized (threads)
				{
                    for (Device device : JalrarenHelper.session.devices)
                    {
                        // LogThread starts itself in its constructor, so each device begins
                        // connecting here; runLoop gets this handler to read its stop flag and
                        // wait on it.
                        LogThread logger = new LogThread(() -> runLoop(this), device);
                        threads.add(logger);
                    }
				}
			}

			started = true;
		}
	}

	// Stops all log threads and clears the shared instance
	public final void shutdown() {
		if (instance != null) {
            // stopped is set before interrupting, so a thread woken by the interrupt or the socket
            // close sees it and leaves.
            instance.stopped = true;
            for (LogThread thread : instance.threads)
            {
                // The interrupt ends the copy loop's check and the final wait; closing the socket
                // makes a blocked read throw, which an interrupt alone would not.
                thread.interrupt();
                Socket socket = thread.socket;
                if (socket != null)
                {
                    try
                    {
                        socket.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
            started = false;

            synchronized (threads)
            {
                threads.clear();
            }
		}
		// Clearing the singleton turns off the static log methods, and the next getInstance builds
		// a fresh handler.
		instance = null;
	}

	public static final class LogThread extends Thread
	{
		public Device source;
		public ByteArrayOutputStream output;
		/**
		 * Volatile because shutdown reads it from another thread to close the connection in use.
		 */
		public volatile Socket socket;

		public LogThread(Runnable runnable, Device source)
		{
			// Because the thread starts here, runLoop may run before the caller adds it to the
			// list.
			super(runnable);
			this.source = source;
			this.output = new ByteArrayOutputStream();
			this.start();
		}

	}

	// Copies the device's log stream into the calling thread's buffer, reconnecting on failure
	public static void runLoop(LogHandler self)
	{
		// The cast holds because runLoop is only passed as a LogThread's runnable in this class.
		LogThread logger = (LogThread) Thread.currentThread();
		// The header is written before the guid check, so a device without a guid still shows its
		// toString line in the sent log.
		String logInfo = NEWLINE + logger.source.toString();
		byte[] header = logInfo.getBytes();
		logger.output.write(header, 0, header.length);

		byte[] buffer;
		Socket socket = null;

		// A device without a guid ends only this thread.
		if (logger.source.guid == null)
		{
			return;
		}

		while (!self.stopped)
		{
			try
			{
				LogHandler.logInfo(LogHandler.TAG, "Thread started");
				boolean retry = true;

				try
				{
					// If the first connect fails, retry stays false, so copying is skipped and the
					// thread goes straight to closing and waiting.
					socket = self.connect(logger.source.address);
					Thread.sleep(1);
				}
				catch (IOException e)
				{
					retry = false;
					LogHandler.logError(LogHandler.TAG, "SocketSetup", e);
				}
				catch (InterruptedException e)
				{
					retry = false;
				}

				// Counts failures to open the input stream. A failed reconnect stops at once;
				// otherwise the fourth failure stops the thread.
				int reconnects = 0;
				DataInputStream input = null;

				while (retry && !self.stopped)
				{
					retry = false;

					try
					{
						input = new DataInputStream(socket.getInputStream());
						logger.socket = socket;
					}
					catch (IOException e)
					{
						if (reconnects < 3)
						{
							reconnects++;

							try
							{
								LogHandler.logDebug(LogHandler.TAG, "Retrying connection..");
								socket = self.connect(logger.source.address);
							}
							catch (IOException e1)
							{
								LogHandler.logError(LogHandler.TAG, "Reconnect attempts failed", e1);
								throw new LogStopException();
							}

							retry = true;
							continue;
						}
						else
						{
							LogHandler.logError(LogHandler.TAG, "Thread finished", e);
							throw new LogStopException();
						}
					}

					while (!logger.isInterrupted())
					{
						try
						{
							// Each pass copies into a fresh 8192-byte buffer until end of stream
							// or the cap.
							buffer = new byte[BUFFER_SIZE];
                            OutputStream out = logger.output;
                            int count = 0;
                            int total = logger.output.size();

                            // Copying stops at end of stream or once this device's buffer holds
                            // at least 64 KiB. It can overshoot by less than one 8192-byte read.
                            while (total < MAX_LOG_SIZE && (count = input.read(buffer)) > -1)
                            {
                                out.write(buffer, 0, count);
                                total += count;
                            }
                            // Example: 61440 bytes held plus one full 8192-byte read gives 69632,
                            // which is at least 65536, so copying ends. retry stays false, and the
                            // connection is closed.
                            if (count < 0 || total >= MAX_LOG_SIZE)
                            {
                                break;
                            }
						}
						catch (IOException e)
						{
							// During shutdown the read fails because the socket was closed.
							// Nothing is logged, and the loop re-checks the interrupt flag and
							// exits.
							if (!self.stopped)
							{
								LogHandler.logError(LogHandler.TAG, "copyStream", e);

								boolean connected = false;
								try
								{
									socket.close();
								}
								catch (IOException e3)
								{
								}

								// Up to six tries two seconds apart, about 12 seconds in all, then
								// one immediate last try. An interrupt during sleep is set again
								// so the copy loop ends.
								for (int i = 0; i < 6; i++)
								{
									try
									{
										Thread.sleep(2000);
										socket = self.connect(logger.source.address);
										connected = true;
										break;
									}
									catch (IOException e2)
									{ //Still unavailable
									}
									catch (InterruptedException e2)
									{
										logger.interrupt();
										break;
									}
								}

								if (!connected)
								{
									try
									{
										socket = self.connect(logger.source.address);
									}
									catch (IOException e1)
									{
										LogHandler.logError(LogHandler.TAG, "Reconnection attempts failed", e1);
										break;
									}
								}

								// Sends control back to the outer retry loop to open the input
								// stream on the new socket; reconnects is not reset.
								retry = true;
								break;
							}
						}
					}
				}

				try
				{
					if (input != null)
					{
						input.close();
					}
					// Closing a socket that is already closed has no effect, so this is fine after
					// the copy-loop close.
					if (socket != null)
					{
						socket.close();
					}
				}
				catch (IOException e)
				{
					LogHandler.logError(LogHandler.TAG, "Thread finished", e);
					throw new LogStopException();
				}

				LogHandler.logInfo(LogHandler.TAG, "Thread finished");
			}
			catch (LogStopException e)
			{
			}
			catch (Exception e)
			{
				// Any other failure is printed and falls through to the waiting step like a normal
				// finish.
				e.printStackTrace();
			}
			finally
			{
				// After each pass the thread blocks on the handler's monitor. A wake-up breaks out
				// and starts another connect pass. Interrupts are swallowed unless stopped is set,
				// which ends the wait for good.
				while (!self.stopped)
				{
					try
					{
						synchronized (self)
						{
							self.wait();
							break;
						}
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		}
	}

	/**
	 * Opens a blocking socket to a fixed port with no read timeout and Nagle's algorithm off. On
	 * failure it closes the socket before rethrowing. A ClassCastException on Android 8.0 only is
	 * rethrown as IOException, so callers treat it as a failed connect.
	 */
	public final Socket connect(InetAddress address) throws IOException
	{
		Socket socket = new Socket();
		socket.setSoTimeout(0);
		socket.setTcpNoDelay(true);

		try
		{
			socket.connect(new InetSocketAddress(address, 17038));
			return socket;
		}
		catch (IOException e)
		{
			socket.close();
			throw e;
		}
		catch (ClassCastException c)
		{
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
			{
				throw new IOException("Exception in connect", c);
			}
			else
			{
				throw c;
			}
		}
	}

	@SuppressLint("SetWorldReadable")
	public final void sendLogByEmail(Activity activity)
	{
		// Local text comes first, then each device buffer in list order; getBytes uses the
		// platform default charset.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		if (sb != null)
		{
			try
			{
				out.write(sb.toString().getBytes());
			}
			catch (IOException e)
			{
			}
		}

		try
		{
            for (LogThread logger : threads) {
                ByteArrayOutputStream buffer = logger.output;
                if (buffer != null) {
                    buffer.writeTo(out);
                }
            }
		}
		catch (IOException ignored)
		{
		}

		// Nothing is sent when all buffers are empty.
		if (out.size() > 0)
		{
			Uri uri = Uri.fromParts("mailto", "support@northwind.example", null);
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

			// Without an activity, the whole log goes as message text to
			// JalrarenHelper.sendMessage with code 14.
			if (activity == null)
			{
				intent.putExtra(Intent.EXTRA_TEXT, out.toString());
				JalrarenHelper.sendMessage(14, intent);
				return;
			}

			ArrayList<Uri> uris = new ArrayList<>();

			try
			{
				// Writes the log to a temp file in the external cache and shares it through the
				// FileProvider named in a string resource.
				final File file = File.createTempFile("northwind", ".log", activity.getExternalCacheDir());
				file.setReadable(true, false);
				FileOutputStream fos = new FileOutputStream(file);
				try
				{
					out.writeTo(fos);
					fos.flush();
				}
				finally
				{
					fos.close();
				}

				uris.add(FileProvider.getUriForFile(activity, activity.getString(R.string.fileprovider), file));

				// For each app that handles the mailto intent, builds an explicit SEND_MULTIPLE
				// intent with the attachment, recipient, subject and read grant.
				List<ResolveInfo> resInfos = activity.getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
				List<LabeledIntent> extraIntents = new ArrayList<>();

				for (ResolveInfo info : resInfos)
				{
					Intent intent1 = new Intent(Intent.ACTION_SEND_MULTIPLE);
					intent1.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
					intent1.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@northwind.example"});
					intent1.setType("message/rfc822");
					intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent1.putExtra(Intent.EXTRA_SUBJECT, "Northwind system logs");
					intent1.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					extraIntents.add(new LabeledIntent(intent1, info.activityInfo.packageName, info.loadLabel(activity.getPackageManager()), info.icon));
				}

				// The last labeled intent becomes the chooser's main target and the rest are extra
				// choices. If none resolve, or writing the file failed, the plain mailto intent is
				// used with no attachment.
				if (extraIntents.size() > 0)
				{
					intent = Intent.createChooser(extraIntents.remove(extraIntents.size() - 1), "Send email");
					intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new LabeledIntent[0]));
				}

			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			try
			{
				activity.startActivityForResult(intent, 0);
			}
			catch (ActivityNotFoundException ex)
			{
				ex.printStackTrace();
			}
			catch (Exception ex)
			{
				// On API 24 and above a FileUriExposedException is only printed; any other
				// exception is rethrown.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ex instanceof FileUriExposedException)
				{
					ex.printStackTrace();
				}
				else
				{
					throw ex;
				}
			}
		}
	}

	/**
	 * After startLogging, adds a thread for each session device not yet in the list. Matching is
	 * by object identity, so an equal but distinct Device gets a second thread.
	 */
	public final void attachThreads()
	{
		if (started && JalrarenHelper.session != null && JalrarenHelper.session.devices != null)
		{
			synchronized (threads)
			{
				for (Device device : JalrarenHelper.session.devices)
				{
					boolean active = false;

                    for (LogThread thread1 : threads)
                    {
                        LogThread thread = thread1;
                        if (thread.source == device)
                        {
                            active = true;
                            break;
                        }
                    }

					if (!active)
					{
						LogThread logger = new LogThread(() -> runLoop(this), device);
						threads.add(logger);
					}
				}
			}
		}
	}
}

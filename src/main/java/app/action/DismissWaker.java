package app.action;

import android.content.DialogInterface;

import com.jalraren.mobile.JalrarenHelper;

/**
 * Dialog-dismiss handler that enters the monitor of the given
 * {@link JalrarenHelper.CommsManager.CommsThread} and calls {@code notify()},
 * waking a thread waiting on it.
 */
public final class DismissWaker implements DialogInterface.OnDismissListener
{
    public final JalrarenHelper.CommsManager.CommsThread waiter;

    public DismissWaker(JalrarenHelper.CommsManager.CommsThread waiter)
    {
        this.waiter = waiter;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        synchronized ( this.waiter )
        {
            // notify() needs the monitor held, or it throws IllegalMonitorStateException. It wakes
            // only one waiting thread.
            this.waiter.notify();
        }
    }
}

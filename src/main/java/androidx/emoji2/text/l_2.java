package androidx.emoji2.text;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import app.tasks.NestEventHandler;
import app.tasks.SwitchRunnable2;

import com.jalraren.mobile.Applets.Impl.Nest;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.Applets.Impl.SonosBrowseParser;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UpdateTask;

/**
 * Runnable the build synthesised from the app's lambdas over one captured value, picked by kind.
 */
public final class l_2 implements Runnable {
    public final Object target;
    public final int kind;

    public l_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 2: {
            // Opens the event stream; its reader is queued on the applet's thread.
            Nest nest = (Nest) this.target;
            new SwitchRunnable2(nest, new NestEventHandler(nest), 7).run();
            return;
        }
        case 3: {
            Sonos sonos = ((SonosBrowseParser) this.target).sonos;
            JalrarenHelper.handleLink(sonos.extraField3, sonos);
            return;
        }
        case 8: {
            // Answers to the broadcast arrive on the same socket and are read by a second task.
            UpdateTask sender = (UpdateTask) this.target;
            UpdateTask receiver = new UpdateTask(sender.getManager());
            receiver.action = "RECV_GETUPDATE";
            receiver.broadcastSocket = sender.broadcastSocket;
            receiver.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        case 9:
            ((ProgressDialog) this.target).setMessage("Loading interface..");
            return;
        }
    }
}

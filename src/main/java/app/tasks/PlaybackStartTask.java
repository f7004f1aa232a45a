/*
 * ChainableRunnable that posts a DispatchTask4 for its index to the player thread's worker, then
 * marks the player as able to navigate. withArgs sets key, value and enabled and returns the same
 * instance, so it can be configured inline before it runs.
 */
package app.tasks;

import app.applet.AppletSocketThread;
import app.device.ChainableRunnable;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

public final class PlaybackStartTask implements ChainableRunnable {
    public final int index;
    public final JalrarenMediaPlayer player;
    public boolean enabled;
    public String key;
    public String value;

    public PlaybackStartTask(JalrarenMediaPlayer player, int index) {
        this.player = player;
        this.index = index;
        this.key = null;
        this.value = null;
        this.enabled = false;
    }

    @Override
    public final void run() {
        AppletSocketThread appletSocketThread = player.thread;
        int i = this.index;
        // The task is posted before canNavigate is set, and it holds a reference to this instance.
        appletSocketThread.postToWorker(new DispatchTask4(this, i, 0));
        player.canNavigate = true;
    }

    @Override
    public final ChainableRunnable withArgs(Object... args) {
        // args must hold a String, a String and a Boolean in that order. Fewer elements throw
        // ArrayIndexOutOfBoundsException, and a null third element throws NullPointerException.
        this.key = (String) args[0];
        this.value = (String) args[1];
        this.enabled = ((Boolean) args[2]).booleanValue();
        return this;
    }
}

package app.applet;

import android.os.Handler;
import android.os.SystemClock;

/**
 * An applet's poll driver, run on the HandlerHolder handler: each run lets the applet's getType
 * send its next step and comes back after the delay in ms that getType returns. The posts carry
 * the thread as token, so close2 removes them; the driver also stops once the thread quits or is
 * closing (runCycle posts it again) or the thread has dropped it.
 */
public final class CallbackHolder implements Runnable {
    public final Object target;
    public final int kind;

    public CallbackHolder(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AppletBase applet = (AppletBase) target;
                AppletSocketThread thread = applet.thread;
                if (thread.quitRequested || thread.closing || thread.callbackHolder != this) {
                    return;
                }
                int delay = applet.getType();
                Handler handler = HandlerHolder.getInstance().getHandler();
                if (handler != null) {
                    handler.postAtTime(this, thread, SystemClock.uptimeMillis() + delay);
                }
                return;
            }
            default:
                return;
        }
    }
}

package app.applet;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.layout.ActionButton;

/**
 * The applets' shared worker thread. Its handler runs the applets' poll drivers (CallbackHolder)
 * and message 11, a button handed to the applet that supports its code: dispatch gets whether the
 * button is held and, while it stays held, is called again (message 12) after the delay in ms it
 * returns. getHandler is null until the thread's Looper is ready.
 */
public final class HandlerHolder extends HandlerThread {
    public static HandlerHolder instance;
    public volatile Handler handler;

    public HandlerHolder() {
        super("AppletHandler");
    }

    public static synchronized HandlerHolder getInstance() {
        if (instance == null) {
            instance = new HandlerHolder();
            instance.start();
        }
        return instance;
    }

    @Override
    protected void onLooperPrepared() {
        handler = new DispatchHandler(getLooper());
    }

    public Handler getHandler() {
        return handler;
    }

    // Drops every pending poll and button message, as before a layout is reloaded.
    public void clear() {
        Handler current = handler;
        if (current != null) {
            current.removeCallbacksAndMessages(null);
        }
    }

    public static final class Request {
        public final AppletBase applet;
        public final ActionButton button;
        // whether the finger is still on the button as the message is sent
        public final boolean held;

        public Request(AppletBase applet, ActionButton button) {
            this.applet = applet;
            this.button = button;
            this.held = button.checked;
        }
    }

    public static final class DispatchHandler extends Handler {
        // the button whose press the applet has had and whose release it has not
        ActionButton down;

        public DispatchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 11 && msg.what != 12) {
                return;
            }
            Request request = (Request) msg.obj;
            ActionButton button = request.button;
            int delay = 0;
            if (msg.what == 12) {
                // A repeat stops once the button is let go.
                if (down != button) {
                    return;
                }
                delay = request.applet.dispatch(button.sourceCode, true, true, button);
            } else {
                // A tap reaches the applet as a press and a release. A held button's press comes
                // once, its auto-repeat clicks go by, and the click sent once it is let go is its
                // release.
                if (down != button) {
                    down = button;
                    delay = request.applet.dispatch(button.sourceCode, true, false, button);
                } else if (request.held) {
                    return;
                }
                if (!request.held) {
                    down = null;
                    request.applet.dispatch(button.sourceCode, false, false, button);
                    return;
                }
            }
            if (delay > 0) {
                sendMessageDelayed(obtainMessage(12, request), delay);
            }
        }
    }
}

package app.layout;

import app.callbacks.CallbackSource;
import app.callbacks.CompletionCallback;

public final class DeferredCallback extends CompletionCallback {
    public final Container.SelectState state;
    public final int index;

    public DeferredCallback(Container.SelectState state, int i) {
        super();
        this.state = state;
        this.index = i;
    }

    @Override
    public void onComplete(CallbackSource event) {
        // The callback unregisters itself and clears the z-order task before anything else. The
        // index is applied only while busyCount is zero.
        Container.deferredQueue.removeCallback(this);
        state.zOrderTask = null;
        if (Container.busyCount == 0)
            state.apply(this.index);
    }

}

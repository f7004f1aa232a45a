package app.applet;

import app.layout.Container;

/**
 * Kind 6: a reordering was confirmed. The order of the source-based children, which leaving the
 * select mode did not record, is recorded now and the container's overrides are saved.
 */
public final class DispatchRunnableCustom implements Runnable {
    public final Object target;
    public final int kind;

    public DispatchRunnableCustom(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6: {
                Container container = (Container) target;
                container.captureOverrides(4);
                container.applySelectMode(11, null);
                return;
            }
            default:
                return;
        }
    }
}

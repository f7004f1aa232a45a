/*
 * Runs one deferred action picked by kind, with target and value as its inputs. Only kind 2 acts;
 * every other kind returns without doing anything.
 */
package app.applet;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.iPortDock;

/**
 * Kind 2: a dock key was let go, so the key's release link is run.
 */
public final class KeyRunnable implements Runnable {
    public final Object target;
    public final int value;
    public final int kind;

    public KeyRunnable(Object target, int value, int kind) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                // For kind 2, target must be an iPortDock and value a valid keyStates index, or
                // the cast or array access throws.
                iPortDock dock = (iPortDock) target;
                JalrarenHelper.handleLink(dock.keyStates[value].value, dock);
                return;
            }
            default:
                return;
        }
    }
}

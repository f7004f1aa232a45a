/*
 * A shared, stateless Runnable that saves the ZoneManager instance's zone groups each time it
 * runs.
 */
package app.layout;

import app.logging.ZoneManager;

public final class PostRunnable implements Runnable {
    public static final PostRunnable INSTANCE = new PostRunnable();

    @Override // java.lang.Runnable
    public final void run() {
        ZoneManager.ZoneGroup.saveGroups(ZoneManager.getInstance());
    }
}

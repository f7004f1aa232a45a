/*
 * Stateless shared Runnable that, when run, calls ZoneManager.ZoneGroup.saveGroups on the
 * ZoneManager singleton.
 */
package app.layout;

import app.logging.ZoneManager;

public final class RefreshTask2 implements Runnable {
    public static final RefreshTask2 INSTANCE = new RefreshTask2();

    @Override
    public final void run() {
        Container.ContainerVisitor containerVisitor = Container.clearSelectionAction;
        ZoneManager.ZoneGroup.saveGroups(ZoneManager.getInstance());
    }
}

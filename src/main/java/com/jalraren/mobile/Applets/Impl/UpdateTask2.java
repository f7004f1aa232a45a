/*
 * Visitor used by LoadTask. For each visited item that matches the player's zone with flag 2, it
 * sets visibility flag 2 from the task's loaded value.
 */
package com.jalraren.mobile.Applets.Impl;

import app.layout.Container;

public final class UpdateTask2 extends Container.ContainerVisitor {
    public final LoadTask loadTask;

    public UpdateTask2(LoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override public final void run() {
        // loaded is read at visit time, so it reflects the last withArgs call.
        if (JalrarenMediaPlayer.matchesZoneAndFlags(this.loadTask.player, item, 2)) {
            Container.updateVisibility(item, 2, loadTask.loaded, true);
        }
    }
}

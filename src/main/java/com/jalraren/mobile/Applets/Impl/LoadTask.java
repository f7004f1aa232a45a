/*
 * Runnable that walks every item in the settings detach container with an UpdateTask2, which reads
 * this task's loaded flag for each item. withArgs must set loaded before run is called, because
 * UpdateTask2 reads it during the visit.
 */
package com.jalraren.mobile.Applets.Impl;

import app.device.ChainableRunnable;

public final class LoadTask implements ChainableRunnable {

    public boolean loaded;
    public final JalrarenMediaPlayer player;

    public LoadTask(JalrarenMediaPlayer player){
        this.player = player;
    }

    // Update settings container
    @Override
    public final void run() {
        this.player.thread.settings.detach.visitAllItems(new UpdateTask2(this));
    }

    // Assign runtime args
    @Override
    public final ChainableRunnable withArgs(Object... args) {
        // args[0] must be a non-null Boolean. A null throws NullPointerException on unboxing,
        // another type throws ClassCastException and an empty array throws
        // ArrayIndexOutOfBoundsException.
        this.loaded = (boolean) (Boolean) args[0];
        // Returns this so the call can be chained into run.
        return this;
    }
}

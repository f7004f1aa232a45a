/*
 * Runs one of three deferred actions on an ActionButton, chosen by the mode given when the task is
 * constructed.
 */
package app.tasks;

import android.graphics.Bitmap;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import app.layout.ActionButton;

/**
 * Small deferred tasks on an action button.
 */
public final class ControlViewTask implements Runnable {

    public final int mode;

    public ControlViewTask(ActionButton view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    public final ActionButton view;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ActionButton view = this.view;
                Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
                // Marks the button blocked before clearing its pressed state and running the
                // release handling.
                view.blocked = true;
                view.setPressed(false);
                view.handleRelease();
                return;
            case 1:
                this.view.onPressCancel();
                return;
            default:
                // Any mode other than 0 or 1 lands here. The action is dispatched first, then
                // actionFlags is set to 64 before runActions runs on actionTarget, and the click
                // is tracked last.
                ActionButton view2 = this.view;
                int[] STATE_UNPRESSED_ACTIVE = ActionButton.STATE_UNPRESSED_ACTIVE;
                view2.dispatchAction();
                view2.actionFlags = 64;
                view2.runActions(view2.actionTarget, false);
                view2.trackClick();
        }
    }
}

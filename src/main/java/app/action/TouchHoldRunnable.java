package app.action;

import app.layout.ActionButton;

/**
 * Posted when an action button is pressed and removed on release: counts how long the button is
 * held, so that the release can tell a long press (500 ms or more) from a click.
 */
public final class TouchHoldRunnable implements Runnable {
    public final ActionButton button;
    public final int mode;

    public TouchHoldRunnable(ActionButton button, int mode) {
        this.button = button;
        this.mode = mode;
    }

    @Override
    public final void run() {
        ActionButton button = this.button;
        if (button.heldDown) {
            button.animationDuration += 100;
            button.postDelayed(this, 100L);
        }
    }
}

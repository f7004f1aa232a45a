/*
 * Runs one of two deferred button steps chosen by action: 0 attaches the page's detach action to
 * the button, and any other value cancels the press unless the button was already released.
 */
package app.layout;

public final class DeferredActionRunnable implements Runnable {
    public final int action;
    public final ActionButton owner;

    public DeferredActionRunnable(ActionButton owner, int i) {
        this.action = i;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                owner.attachAction(owner.page.detach);
                break;
            default:
                if (!owner.released)
                    owner.onPressCancel();
                break;
        }
    }

}

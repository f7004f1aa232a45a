/*
 * Runs one of two deferred actions on an AppleTV applet, picked by the action code set at
 * construction. Action 0 sends the applet's status message through the shared status helper. Every
 * other code scrolls each of the applet's bit-1 widgets toward its start, relative to the stored
 * button.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.view.View;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.AppleTV;

import java.util.Iterator;

import app.layout.ActionButton;
import app.layout.WidgetElement;

public final class AppleTVRefreshRunnable implements java.lang.Runnable {
    public final int action;
    public final AppleTV tv;
    public final ActionButton item;

    @Override
    public final void run() {
        // Any code other than 0, negative ones included, falls to the scroll branch.
        switch (action) {
            case 0: {
                AppleTV tv = this.tv;
                View button = item;
                Bitmap bitmap = AppleTV.BLANK_BITMAP;
                JalrarenHelper.sendStatus(tv.statusMessage);
                return;
            }
            default: {
                AppleTV tv = this.tv;
                ActionButton button = item;
                Bitmap bitmap = AppleTV.BLANK_BITMAP;
                // Only widgets matched by bit 1 are visited; with none, the loop does nothing and
                // the task ends without visible change.
                Iterator widgets = tv.getAppletsByBit(1).iterator();
                while (((Iterator) widgets).hasNext()) {
                    WidgetElement widget = (WidgetElement) widgets.next();
                    tv.scrollTowardStart(button, widget);
                }
                return;
            }
        }
    }

    public AppleTVRefreshRunnable(AppleTV tv, ActionButton item, int action) {
        this.action = action;
        this.tv = tv;
        this.item = item;
    }
}

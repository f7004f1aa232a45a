/*
 * XML element handler for GraceReciva replies, with kind choosing the action and only element code
 * 0 acting. Kind 0 stores the RetNavigatorId attribute on the applet and then invokes
 * GetNumberOfPresets on the main service, whose reply goes to a CallbackDispatcher built with
 * selector 1. Any other kind wraps the reply attributes in a DispatchRunnable with selector 9 and
 * posts it through the applet's postNow, so the attributes are handled there rather than in this
 * callback.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.applet.DispatchRunnable;
import app.http.XmlElementHandler;
import com.jalraren.mobile.Applets.Impl.GraceReciva;

import java.util.jar.Attributes;

public final class GraceReceiverCallback
        implements XmlElementHandler {

    /** Dispatch selector. */
    public final int kind;

    public final GraceReciva reciva;

    /**
     * @param target the enclosing GraceReciva instance
     * @param selector dispatch selector
     */
    public GraceReceiverCallback(
            final GraceReciva target,
            final int selector) {
        this.kind = selector;
        this.reciva = target;
    }

    @Override
    public final void onElement(final String targetService,
            final int object,
            final Attributes context,
            final Object alt,
            final Object altered) {
        switch (kind) {
            case 0:
                handleNavigatorId(targetService, object, context, alt, altered);
                return;
            default:
                postAttributes(targetService, object, context, alt, altered);
                return;
        }
    }

    private void handleNavigatorId(final String targetService,
            final int object,
            final Attributes context,
            final Object alt,
            final Object altered) {
        final GraceReciva r = reciva;
        final Bitmap placeholderBitmap = GraceReciva.placeholderBitmap;

        if (object == 0) {
            // Keep the navigator id, then ask for the number of presets
            r.navigatorId = context.getValue("RetNavigatorId");

            final CallbackDispatcher task0 = new CallbackDispatcher(r, 1);

            r.mainService.invokeAction("GetNumberOfPresets", null, null, null, task0);
        }
    }

    private void postAttributes(final String targetService,
            final int object,
            final Attributes context,
            final Object alt,
            final Object altered) {
        final GraceReciva r = reciva;
        final Bitmap placeholderBitmap = GraceReciva.placeholderBitmap;

        if (object == 0) {
            final DispatchRunnable task0 = new DispatchRunnable(r, context, 9);

            // The attributes object travels with the runnable unchanged; nothing is read from it
            // here.
            r.postNow(task0);
        }
    }
}

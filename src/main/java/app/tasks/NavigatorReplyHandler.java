/*
 * Reacts to a navigator reply. On the start event it reads the returned navigator id and asks the
 * main service to run EnterReplyMenu with it, handing the id and mode to a new handler for that
 * reply. If anything throws, the navigator is released so the id is not left held.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.GraceReciva;

import app.http.XmlElementHandler;
import net.jalvovia.header.ActionArgument;

import java.util.jar.Attributes;

public final class NavigatorReplyHandler
implements XmlElementHandler {

    public final GraceReciva reciva;

    public final int mode;

    @Override
    public final void onElement(final String element, final int event, final Attributes attributes, final Object tag, final Object context) {
        final GraceReciva reciva = this.reciva;
        final int mode = this.mode;
        // Only event 0 is acted on; every other event is ignored.
        if (event == 0) {
            final String navigatorId = attributes.getValue("RetNavigatorId");
            try {
                final ActionArgument[] array = {new ActionArgument("NavigatorId", navigatorId)};
                reciva.mainService.invokeAction("EnterReplyMenu", array, null, null, new GraceReciva_XmlElementHandler(reciva, navigatorId, mode));
            }
            catch (Exception ex) {
                // Any exception from building or sending the action frees the navigator id that
                // was just obtained.
                reciva.releaseNavigator(navigatorId);
            }
        }
    }

    public NavigatorReplyHandler(final GraceReciva reciva, final int mode) {
        this.reciva = reciva;
        this.mode = mode;
    }
}

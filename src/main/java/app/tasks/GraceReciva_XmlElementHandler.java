/*
 * XML element callback that starts a GetMenu request for one navigator after the first response
 * element arrives. The request's answer goes through a ResponseHandler to a GiveFeedbackAction
 * built from the same navigator id and menu position. If the request cannot be issued, the
 * navigator is released.
 */
package app.tasks;

import app.http.XmlElementHandler;
import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.Applets.Impl.GiveFeedbackAction;
import net.jalvovia.header.NameValuePair;

import java.util.jar.Attributes;

public final class GraceReciva_XmlElementHandler implements XmlElementHandler {
    public final GraceReciva reciva;
    public final String navigatorId;
    public final int menuPosition;

    public GraceReciva_XmlElementHandler(final GraceReciva reciva, final String navigatorId, final int menuPosition) {
        this.reciva = reciva;
        this.navigatorId = navigatorId;
        this.menuPosition = menuPosition;
    }

    @Override
    public final void onElement(final String name, final int index, final Attributes attributes, final Object list, final Object chars) {
        final GraceReciva reciva = this.reciva;
        // Only the element with index 0 triggers the request; later elements are ignored.
        if (index == 0) {
            try {
                final NameValuePair[] params = {new NameValuePair("NavigatorId", this.navigatorId)};
                // Sleeps 400 ms on the calling thread; an InterruptedException here is caught
                // below and releases the navigator like any other failure.
                Thread.sleep(400L);
                reciva.mainService.invokeAction("GetMenu", params, "RetMenuXML", 5,
                        reciva.new ResponseHandler(new GiveFeedbackAction(reciva, this.navigatorId, this.menuPosition)));
            } catch (Exception e) {
                // The catch covers every Exception from building, sleeping or invoking.
                reciva.releaseNavigator(this.navigatorId);
            }
        }
    }
}

/*
 * Tests whether the zone that applies to the sender has an active source, resolving the sender and
 * its zone the same way as the other zone checks. Type code 18 asks whether the zone is occupied,
 * and any other code asks whether it is free.
 */
package expression;

import java.util.Iterator;

import app.applet.AppletBase;
import app.device.UpnpException;
import app.layout.LayoutItem;
import app.layout.Page2;
import app.layout.WidgetElement;
import app.logging.ZoneManager;

public final class ZoneOccupiedExpression implements TypedExpression {
    public final byte type;

    public ZoneOccupiedExpression(byte type) {
        this.type = type;
    }

    @Override
    public Object evaluate(Object senderObject) {
        LayoutItem detach;

        if (senderObject instanceof Page2)
            detach = ((Page2) senderObject).detach;
        else if (senderObject instanceof LayoutItem)
            detach = (LayoutItem) senderObject;
        else if (senderObject instanceof AppletBase) {
            Iterator<WidgetElement> it = ((AppletBase) senderObject).applets.iterator();
            detach = it.hasNext() ? it.next() : null;
        } else
            detach = null;

        // A missing item, or one in auto-zone mode, falls back to the current zone.
        int zone = detach != null && !detach.isAutoZone() ? detach.getZone() : -1;
        ZoneManager.Zone z;

        if (zone == -1)
            zone = ZoneManager.getInstance().currentZone;
        z = zone == -1 ? null : ZoneManager.getInstance().zones[zone];

        // With type 18, a zone with an active source gives true; with any other type, a zone
        // without one, or no zone at all, gives true.
        return (z != null && z.getActiveSource() != null) == (type == 18);
    }

    @Override
    public void subscribe(final UpnpException event) {

    }

    @Override
    public void unsubscribe(UpnpException event) {

    }

    @Override
    public byte getType() {
        return type;
    }
}

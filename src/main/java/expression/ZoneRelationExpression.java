/*
 * Decides whether the zone that applies to the sender is linked to a target source, given as zone
 * and converted by ByteSearch.toSourceIndex. The sender's zone comes from its layout item or from
 * the current zone. The zone's source is then compared with the target either directly or through
 * a distributed source's linked index and zone link. Type 15 asks whether they are linked and any
 * other type asks the opposite, so each answer is compared with isLinked.
 */
package expression;

import java.util.Iterator;

import app.applet.AppletBase;
import app.device.UpnpException;
import app.layout.LayoutItem;
import app.layout.Page2;
import app.layout.WidgetElement;
import app.logging.ByteSearch;
import app.logging.ZoneManager;

public final class ZoneRelationExpression implements TypedExpression {
    /**
     * Target source index after conversion; evaluate's local zone shadows it, so this.zone always
     * means the target.
     */
    public final int zone;
    public final byte type;

    public ZoneRelationExpression(int zone, byte type) {
        this.zone = ByteSearch.toSourceIndex(zone);
        this.type = type;
    }

    @Override
    public Object evaluate(Object senderObject) {
        boolean isLinked = type == 15;
        ZoneManager z = ZoneManager.getInstance();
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

        int zone = detach != null && !detach.isAutoZone() ? detach.getZone() : -1;
        ZoneManager.Zone zn;

        if (zone == -1)
            zone = ZoneManager.getInstance().currentZone;
        zn = zone == -1 ? null : ZoneManager.getInstance().zones[zone];

        if (zn != null) {
            ZoneManager.Source src = zn.getSource();

            if (src != null) {
                if (this.zone == src.index) // Current zone matches the source, no need to compare further
                    return isLinked;
                // The zone's own source is distributed here. When its linked index is the target,
                // they count as linked if the zone's bound input is that source's zone link, or if
                // neither the bound input nor the zone link is linked to the target source.
                if (src instanceof ZoneManager.DistributedSource) {
                    ZoneManager.DistributedSource _src = (ZoneManager.DistributedSource) src;

                    if (this.zone == _src.linkedIndex) // Input link matches
                        return (zn.boundInput == _src.zoneLink || !z.sources[this.zone].isLinked(zn.boundInput) &&
                                !z.sources[this.zone].isLinked(_src.zoneLink)) == isLinked;
                } else if (ZoneManager.Source.isInputIndex(this.zone)) // Assuming distributed source
                {
                    // Requires the source stored at an input index to be a DistributedSource, or
                    // this cast throws ClassCastException.
                    ZoneManager.DistributedSource _src = (ZoneManager.DistributedSource) z.sources[this.zone];

                    // The same check with the roles swapped: the zone's source must be the
                    // target's linked index, and the links are tested against the zone's own
                    // source.
                    if (src.index == _src.linkedIndex)
                        return (zn.boundInput == _src.zoneLink || !src.isLinked(zn.boundInput) &&
                                !src.isLinked(_src.zoneLink)) == isLinked;
                }
            }
        }
        // With no relation found, or no zone or source, the linked question gets false and its
        // opposite gets true.
        return !isLinked;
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

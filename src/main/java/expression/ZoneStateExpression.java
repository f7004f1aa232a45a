/*
 * Reads one flag from ZoneManager's flag array at a fixed index, independent of the sender.
 */
package expression;

import app.device.UpnpException;
import app.logging.ZoneManager;

public final class ZoneStateExpression implements TypedExpression {
    public final int index;
    public final byte type;

    public ZoneStateExpression(int index, byte type) {
        this.index = index;
        this.type = type;
    }

    @Override
    public void subscribe(UpnpException event) {

    }

    @Override
    public void unsubscribe(UpnpException event) {

    }

    @Override
    public Object evaluate(Object senderObject) {
        // Type 6 returns the flag as it is, and any other type returns its negation; an index
        // outside the array throws.
        return ZoneManager.getInstance().flags[index] == (type == 6);
    }

    @Override
    public byte getType() {
        return type;
    }
}

/*
 * Answers a yes-or-no question about the devices of the current session, independent of the sender
 * and of the type code.
 */
package expression;

import app.action.AppState;
import app.device.UpnpException;
import app.device2.Device;
import com.jalraren.mobile.JalrarenHelper;

/**
 * Expression used to check if the current session has a device of type 7
 */
public final class StatusCheck implements TypedExpression {
    /**
     * Only reported through getType; evaluate does not read it.
     */
    public final byte type;

    public StatusCheck(byte type) {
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
        // Returns Boolean.TRUE at the first matching device, and Boolean.FALSE when there is no
        // session or no match.
        AppState session = JalrarenHelper.session;

        if (session != null)
            for (Device device : session.devices)
                if (device.deviceType == 7)
                    return Boolean.TRUE;
        return Boolean.FALSE;
    }

    @Override
    public byte getType() {
        return type;
    }
}

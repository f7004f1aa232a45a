/*
 * Binds a remote attribute, found by name bytes and device index, to an operand whose result is
 * written back to that attribute. Report and subscription handling keep the held value and the
 * listening events up to date, and subscriptions are also passed on to the operand. evaluate waits
 * for a valid value and evaluates the operand. It then checks that the result's class fits the
 * attribute's value type and that the type code suits it, sends the value through setValue, and
 * returns the operand's result.
 */
package expression;

import java.util.HashSet;

import app.action.AppState;
import app.device.UpnpException;
import app.device2.Device;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import com.jalraren.mobile.JalrarenHelper;

public final class VariableNode extends ExpressionWrapper implements NetworkEvent.SessionListener {
    public final int typeId;
    public final byte[] nameBytes;
    public ZoneManager.Attribute state;
    public final HashSet subscribers;

    public VariableNode(byte type, String nodeId, int typeId) {
        // The assignment code; setValue sends it less 7 as the operation code.
        this.type = type;
        this.nameBytes = JalrarenHelper.uuidFromString(nodeId);
        this.typeId = typeId;
        this.subscribers = new HashSet(4);
    }

    @Override
    public void onEnabled(boolean enabled) {
        state = null;
        if(enabled) register();
    }

    @Override
    public void onReport(ZoneManager.Attribute data) {
        state = data;
        synchronized (subscribers) {
            for(Object o : subscribers)
                synchronized (((UpnpException) o).pendingSteps) {
                    ((UpnpException) o).pendingSteps.add(data);
                }
        }
    }

    @Override
    public void subscribe(UpnpException event) {
        // The operand is subscribed first, so the event also hears changes to any variable the
        // assigned expression reads.
        operand.subscribe(event);
        synchronized (subscribers) {
            subscribers.add(event);
            if(state != null)
                synchronized (event.pendingSteps) {
                    event.pendingSteps.add(state);
                }
            ZoneManager.Attribute current = state;
            // A first subscriber registers again, as the last one to leave detached this listener.
            if(current == null || !current.valid || subscribers.size() == 1)
                register();
        }
    }

    @Override
    public void unsubscribe(UpnpException event) {
        operand.unsubscribe(event);
        synchronized (subscribers) {
            synchronized (event.pendingSteps) {
                event.pendingSteps.remove(state);
            }
            subscribers.remove(event);
            // With no subscribers left, this listener is detached from the first device whose
            // index equals typeId.
            if(subscribers.size() == 0) {
                AppState session = JalrarenHelper.session;
                if(session != null)
                    for(Device device : session.devices)
                        if(device.index == typeId) {
                            device.ensurePinger().unsubscribe(this);
                            return;
                        }
            }
        }
    }

    // Waits up to about five seconds for the variable to become valid, then assigns the operand's result
    @Override
    public Object evaluate(Object senderObject) {
        ZoneManager.Attribute current = state;
        if(current == null || !current.valid) {
            // Polls every 10 ms up to 500 times, about 5 seconds, and gives null if no valid value
            // came; interrupts do not end the wait.
            for (int i = 0; i < 500; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                }
                current = state;
                if (current != null && current.valid) break;
            }
            current = state;
            if(current == null || !current.valid) return null;
        }

        // The operand is evaluated only after the attribute is valid, so getValueType below reads
        // the held type rather than the fallback 5.
        Object o = operand.evaluate(senderObject);
        if(o instanceof Boolean) {
            // A Boolean result needs value type 0 and one of codes 7, 14, 15 or 16; any other
            // pairing logs a warning and returns null without sending.
            if (getValueType() == 0) {
                boolean res = Boolean.TRUE.equals(o);

                switch (type) {
                    case 7:
                    case 14:
                    case 15:
                    case 16:
                        setValue(res);
                        break;
                    default:
                        LogHandler.logWarning("ME-VariableAssignment", "Operator incompatible with type of expression");
                        return null;
                }
            }
            else {
                LogHandler.logWarning("ME-VariableAssignment", "Expression result type does not match type of variable");
                return null;
            }
        }
        else if(o instanceof Integer) {
            // An Integer result needs value type 1 and accepts every code from 7 to 18; a String
            // result needs type 2 and accepts only 7 and 8.
            if (getValueType() == 1) {
                int res = (Integer) o;

                switch (type) {
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        setValue(res);
                        break;
                    default:
                        LogHandler.logWarning("ME-VariableAssignment", "Operator incompatible with type of expression");
                        return null;
                }
            }
            else {
                LogHandler.logWarning("ME-VariableAssignment", "Expression result type does not match type of variable");
                return null;
            }
        }
        else if(o instanceof String) {
            if (getValueType() == 2) {
                String res = (String) o;

                switch (type) {
                    case 7:
                    case 8:
                        setValue(res);
                        break;
                    default:
                        LogHandler.logWarning("ME-VariableAssignment", "Operator incompatible with type of expression");
                        return null;
                }
            }
            else {
                LogHandler.logWarning("ME-VariableAssignment", "Expression result type does not match type of variable");
                return null;
            }
        }


        // A null result, or one of another class, sends nothing. The result is returned only while
        // the attribute is still valid, and null otherwise.
        current = state;
        return current != null && current.valid ? o : null;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void onEvent(NetworkEvent e) {

    }

    @Override
    public boolean onStatus(int revision) {
        return false;
    }

    @Override
    public byte[] getData() {
        return nameBytes;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Only the first device whose index equals typeId is subscribed to; with no session or no
     * match, nothing happens.
     */
    public void register() {
        AppState session = JalrarenHelper.session;

        if(session != null)
            for(Device device : session.devices)
                if(device.index == typeId) {
                    device.ensurePinger().subscribe(nameBytes, this);
                    return;
                }
    }

    /**
     * Falls back to 5 when no attribute is held, which matches none of 0, 1 or 2, so evaluate then
     * refuses the result as a type mismatch.
     */
    public byte getValueType() {
        ZoneManager.Attribute current = state;
        return current != null ? current.getType() : 5;
    }

    public void setValue(Object value) {
        ZoneManager.Attribute current = state;
        // Nothing is sent when no attribute is held or while it is flagged.
        if(current != null && !current.isFlagged()) {
            AppState session = JalrarenHelper.session;
            if(session != null)
                for(Device device : session.devices)
                    if(device.index == typeId) {
                        // The operation code is type - 7, so code 7 sends 0 and code 9 sends 2,
                        // along with the attribute's bytes and the new value.
                        device.ensurePinger().sendCommand(current.bytes, type - 7, value);
                        return;
                    }
        }
    }
}

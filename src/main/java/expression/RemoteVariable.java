/*
 * Tracks one remote attribute, named by the bytes parsed from nodeId, on the session device whose
 * index equals typeId. register attaches this listener to that device's pinger. The device then
 * calls onReport, which stores the attribute and queues it on every subscribed event. subscribe
 * and unsubscribe keep the set of events, attaching to or detaching from the pinger as the set
 * fills and empties, and evaluate blocks briefly until a valid value has arrived.
 */
package expression;

import java.util.HashSet;

import app.action.AppState;
import app.device.UpnpException;
import app.device2.Device;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import com.jalraren.mobile.JalrarenHelper;

public final class RemoteVariable implements Expression, NetworkEvent.SessionListener {
    public final int typeId;
    public final byte[] nameBytes;
    /**
     * Latest reported attribute, or null before the first report and after onEnabled; methods copy
     * it to a local first, since another thread may replace it.
     */
    public ZoneManager.Attribute state;
    /**
     * Events that receive reports. It is also the lock for this set and is always taken before an
     * event's pendingSteps, which keeps one lock order across onReport, subscribe and unsubscribe.
     */
    public final HashSet subscribers;

    public RemoteVariable(String nodeId, int typeId) {
        this.nameBytes = JalrarenHelper.uuidFromString(nodeId);
        this.typeId = typeId;
        subscribers = new HashSet(4);
    }

    @Override
    public void onEnabled(boolean enabled) {
        // Clears the old value so evaluate waits for a fresh report, and registers again only when
        // enabled.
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
        synchronized (subscribers) {
            subscribers.add(event);
            // A new subscriber gets the value already held, so it need not wait for the next
            // report.
            if(state != null)
                synchronized (event.pendingSteps) {
                    event.pendingSteps.add(state);
                }
            ZoneManager.Attribute current = state;
            // Registers again while no valid value is held, and for a first subscriber, as the last
            // one to leave detached this listener.
            if(current == null || !current.valid || subscribers.size() == 1)
                register();
        }
    }

    @Override
    public void unsubscribe(UpnpException event) {
        synchronized (subscribers) {
            synchronized (event.pendingSteps) {
                // Removes only the attribute held now from the event's queue; reports queued
                // before it stay there.
                event.pendingSteps.remove(state);
            }
            subscribers.remove(event);
            // The last event to leave detaches this listener from the first matching device's
            // pinger; with no session, nothing is detached.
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

    // Waits up to about five seconds for the value to become valid
    @Override
    public Object evaluate(Object senderObject) {
        ZoneManager.Attribute current = state;
        if(current == null || !current.valid) {
            // Polls every 10 ms for at most 500 rounds, about 5 seconds, and an interrupt does not
            // end the wait.
            for (int i = 0; i < 500; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                }
                current = state;
                if (current != null && current.valid) break;
            }
        }

        current = state;
        // A value that is still missing or invalid after the wait gives null.
        return current != null && current.valid ? current.getValue() : null;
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
     * Only the first device whose index equals typeId is used; with no session or no match,
     * nothing is registered.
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
}

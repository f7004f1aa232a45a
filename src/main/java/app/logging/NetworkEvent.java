/*
 * An event carrying an int kind and value from a source object, with an optional payload, plus
 * listener interfaces for network status, events, stream response parsing, state changes and
 * session data. The payload is transient, so serialization leaves it out.
 */
package app.logging;

import java.util.EventListener;
import java.util.EventObject;

public final class NetworkEvent extends EventObject {
    public transient Object payload;
    public final int kind;
    public final int value;

    /**
     * Constructs a prototypical Event.
     *
     * @param source the object on which the Event initially occurred.
     * @throws IllegalArgumentException if source is null.
     */
    public NetworkEvent(Object source, int kind, int value) {
        super(source);
        this.kind = kind;
        this.value = value;
    }

    /**
     * Same as the three-argument constructor, but also sets payload.
     */
    public NetworkEvent(Object source, int kind, int value, Object payload) {
        super(source);
        this.kind = kind;
        this.value = value;
        this.payload = payload;
    }

    public interface NetworkListener extends EventListener {
        boolean onStatus(int code);
        boolean isActive();
        void onEvent(NetworkEvent e);
    }

    public interface StreamListener extends NetworkListener {
        int parseResponse(byte[] b, int start, int max);
        void pause();
    }

    public interface ChangeListener {
        void onStateChanged(NetworkListener nl, boolean enabledOnly);
    }

    public interface SessionListener extends NetworkListener {
        byte[] getData();
        boolean isReady();
        void onEnabled(boolean ready);
        void onReport(ZoneManager.Attribute a);
    }
}

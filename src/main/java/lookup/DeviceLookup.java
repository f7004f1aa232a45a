package lookup;

import java.util.UUID;

import model.DeviceNode;

/**
 * Implemented by the wizard's activity: its page fragments find their page by key, and the model
 * asks for the page shown.
 */
public interface DeviceLookup {
    DeviceNode findNode(UUID guid);

    DeviceNode getCurrentStep();
}

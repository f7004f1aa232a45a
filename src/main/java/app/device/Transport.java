package app.device;

/**
 * A device connection thread of the session: ObjectHandler or VariableHandler.
 */
public interface Transport {
}

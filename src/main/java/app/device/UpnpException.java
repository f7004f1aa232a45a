package app.device;

import java.util.ArrayList;

/**
 * What a running macro waits on: the expressions it subscribed to put each value they are told of
 * into pendingSteps.
 */
public final class UpnpException {
    public final ArrayList<Object> pendingSteps = new ArrayList<Object>();
}

package app.resolver;

import java.util.logging.Logger;

/** The log of the mDNS resolver. */
public final class RequestLogger {
    public static final Logger LOG = Logger.getLogger(RequestLogger.class.getName());
}

package app.net;

import java.util.logging.Logger;

/** The log of the request queue. */
public final class RequestLogger {
    public static final Logger logger = Logger.getLogger(RequestLogger.class.getName());
}

package transport;

import java.util.logging.Logger;

/** A transport session; its log. */
public final class Session {
    public static final Logger LOGGER = Logger.getLogger(Session.class.getName());
}

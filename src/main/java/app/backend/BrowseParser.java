package app.backend;

import jobs.backends.TransportBackend;

/** The backends by name (datatransport BackendRegistry). */
public interface BrowseParser {
    TransportBackend get(String backendName);
}

package app.version;

/** Gives the user agent built from the library versions (Firebase UserAgentPublisher). */
public interface UserAgentSource {
    String getUserAgent();
}

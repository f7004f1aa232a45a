package app.version;

/** A library's name and version, as it appears in the user agent (Firebase LibraryVersion). */
public abstract class VersionRecord {
    public abstract String getLibraryName();

    public abstract String getVersion();
}

/*
 * Immutable pair of a library name and a version string, both required non-null. Equality is
 * checked against the VersionRecord type rather than this class, so it matches any VersionRecord
 * whose getters return the same two strings.
 */
package app.version;

public final class LibraryVersion extends VersionRecord {
    public final String libraryName;
    public final String version;

    public LibraryVersion(String libraryName, String version) {
        // The checks test libraryName first, so when both arguments are null the message names
        // libraryName.
        if (libraryName != null) {
            this.libraryName = libraryName;
            if (version != null) {
                this.version = version;
                return;
            }
            throw new NullPointerException("Null version");
        }
        throw new NullPointerException("Null libraryName");
    }

    @Override
    public final String getLibraryName() {
        return this.libraryName;
    }

    @Override
    public final String getVersion() {
        return this.version;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof VersionRecord)) {
            return false;
        }
        VersionRecord other = (VersionRecord) obj;
        return this.libraryName.equals(other.getLibraryName()) && this.version.equals(other.getVersion());
    }

    @Override
    public final int hashCode() {
        // Mixes both strings in int arithmetic, where overflow simply wraps; the result depends
        // only on the two values that equals compares, so equal pairs hash alike.
        return ((this.libraryName.hashCode() ^ 1000003) * 1000003) ^ this.version.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("LibraryVersion{libraryName=");
        builder.append(this.libraryName);
        builder.append(", version=");
        return builder.append(this.version).append("}").toString();
    }
}

/*
 * Produces a user-agent string of space-separated name/version tokens. Versions given to the
 * constructor are joined once and cached; the registry's shared set, read under a lock on that
 * set, contributes more entries at each getUserAgent call.
 */
package app.version;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public final class LibraryVersionInfo implements UserAgentSource {
    public final String libraryVersions;
    public final MessagingListener registry;

    public LibraryVersionInfo(Set<VersionRecord> set, MessagingListener messagingListener) {
        this.libraryVersions = joinVersions(set);
        this.registry = messagingListener;
    }

    /**
     * Appends name/version per record in set iteration order, with one space only between entries:
     * records a 1 and b 2 give "a/1 b/2", and an empty set gives an empty string.
     */
    public static String joinVersions(Set<VersionRecord> set) {
        StringBuilder builder = new StringBuilder();
        Iterator<VersionRecord> it = set.iterator();
        while (it.hasNext()) {
            VersionRecord libraryVersion = it.next();
            builder.append(libraryVersion.getLibraryName());
            builder.append('/');
            builder.append(libraryVersion.getVersion());
            if (it.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    @Override
    public final String getUserAgent() {
        Set versions;
        MessagingListener registry = this.registry;
        synchronized (registry.target) {
            versions = Collections.unmodifiableSet((Set) registry.target);
        }
        // With nothing registered the cached string is returned as is, with no trailing space; a
        // cached "a/1" plus registered b 2 gives "a/1 b/2".
        if (versions.isEmpty()) {
            return this.libraryVersions;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(this.libraryVersions);
        builder.append(' ');
        MessagingListener sameRegistry = this.registry;
        synchronized (sameRegistry.target) {
            versions = Collections.unmodifiableSet((Set) sameRegistry.target);
        }
        builder.append(joinVersions(versions));
        return builder.toString();
    }
}

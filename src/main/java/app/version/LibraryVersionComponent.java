/*
 * Component factory that builds a LibraryVersion at creation time: it takes the Context from the
 * container, passes it to the stored provider to get the version string, and pairs that with the
 * fixed library name.
 */
package app.version;

import android.content.Context;

import components.ComponentContainer;
import components.ComponentFactory;

public final class LibraryVersionComponent implements ComponentFactory {
    public final String libraryName;
    public final LibraryVersionComponents.VersionProvider<Context> versionProvider;

    @Override
    public final Object create(ComponentContainer container) {
        String name = this.libraryName;
        return new LibraryVersion(name, this.versionProvider.getVersion((Context) container.get(Context.class)));
    }

    public LibraryVersionComponent(String libraryName, LibraryVersionComponents.VersionProvider<Context> versionProvider) {
        this.libraryName = libraryName;
        this.versionProvider = versionProvider;
    }
}

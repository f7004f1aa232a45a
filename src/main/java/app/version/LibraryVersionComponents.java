/*
 * Builds component specs that publish a library name and version under the VersionRecord type,
 * either from a version known now or from one computed from a Context when the component is
 * created.
 */
package app.version;

import android.content.Context;

import app.tasks.CallbackAdapter;

import components.ComponentSpec;
import components.DependencySpec;

public final class LibraryVersionComponents {

    public interface VersionProvider<T> {
        String getVersion(T value);
    }

    public static ComponentSpec<?> libraryVersionComponent(String libraryName, String version) {
        LibraryVersion libraryVersion = new LibraryVersion(libraryName, version);
        ComponentSpec.Builder builder = ComponentSpec.builder(VersionRecord.class);
        builder.type = 1;
        builder.factory = new CallbackAdapter(libraryVersion);
        return builder.build();
    }

    /**
     * Context is declared as a dependency so the container can hand it to
     * LibraryVersionComponent.create, which reads the version only then.
     */
    public static ComponentSpec<?> contextLibraryVersionComponent(String libraryName, VersionProvider<Context> versionProvider) {
        ComponentSpec.Builder builder = ComponentSpec.builder(VersionRecord.class);
        builder.type = 1;
        builder.add(new DependencySpec(Context.class, 1, 0));
        builder.factory = new LibraryVersionComponent(libraryName, versionProvider);
        return builder.build();
    }
}

/*
 * Describes how a component of one class is created. A Builder gathers dependencies one add call
 * at a time and a factory, and build turns them into a spec whose fields are fixed. The builder's
 * type field becomes the spec's kind. build throws when no factory was set.
 */
package components;

import java.util.ArrayList;
import java.util.List;

/** How to create a component of a given class, and what it depends on (Firebase Component). */
public final class ComponentSpec<T> {
    public final Class<T> type;
    public final List<DependencySpec> dependencies;
    public final int kind;
    public final ComponentFactory factory;

    public ComponentSpec(Class<T> type, List<DependencySpec> dependencies, int kind, ComponentFactory factory) {
        this.type = type;
        this.dependencies = dependencies;
        this.kind = kind;
        this.factory = factory;
    }

    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>(type);
    }

    public static final class Builder<T> {
        public final Class<T> providedType;
        public final List<DependencySpec> dependencies = new ArrayList<>();
        /** 0 a plain component, 1 one of a set. */
        public int type;
        public ComponentFactory factory;

        public Builder(Class<T> providedType) {
            this.providedType = providedType;
        }

        public Builder<T> add(DependencySpec dependency) {
            dependencies.add(dependency);
            return this;
        }

        public ComponentSpec<T> build() {
            if (factory == null) {
                throw new IllegalStateException("Missing required property: factory.");
            }
            // The builder's own dependency list is passed, not a copy, so later add calls on the
            // builder also change this spec.
            return new ComponentSpec<>(providedType, dependencies, type, factory);
        }
    }
}

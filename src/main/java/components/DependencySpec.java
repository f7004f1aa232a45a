package components;

/** A dependency of a component: its class, 1 required or 0 optional, and how it is injected (Firebase Dependency). */
public final class DependencySpec {
    public final Class<?> type;
    public final int kind;
    public final int injection;

    public DependencySpec(Class<?> type, int kind, int injection) {
        this.type = type;
        this.kind = kind;
        this.injection = injection;
    }
}

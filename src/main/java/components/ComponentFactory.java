package components;

/** Creates a component from its dependencies (Firebase ComponentFactory). */
public interface ComponentFactory {
    Object create(ComponentContainer container);
}

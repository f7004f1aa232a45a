package components;

/** Gives the components another component depends on (Firebase ComponentContainer). */
public interface ComponentContainer {
    Object get(Class<?> type);
}

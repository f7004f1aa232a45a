package app.inject;

/** Provides a value on demand (javax.inject.Provider). */
public interface Provider<T> {
    T get();
}

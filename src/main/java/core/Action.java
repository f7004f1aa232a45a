package core;

/**
 * A value of type T that a Source delivers. Nothing in the tree reads one yet, so it has no
 * members.
 */
public interface Action<T> {
}

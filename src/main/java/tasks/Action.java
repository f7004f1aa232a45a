package tasks;

/** The outcome of an asynchronous call (a Play services Task). */
public interface Action {
    boolean isSuccessful();

    Object getResult();

    Exception getException();
}

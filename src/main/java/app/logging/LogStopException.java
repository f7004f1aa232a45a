package app.logging;

/**
 * Ends one pass of a log thread's connection loop.
 */
public final class LogStopException extends RuntimeException {
}

package rpc;

/** Messaging Rpc state: the number of requests sent. */
public final class Rpc {
    public static int requestCounter;
}

/*
 * A Runnable whose withArgs binds arguments and returns a runnable to chain or execute.
 */
package app.device;

public interface ChainableRunnable extends Runnable {
    public ChainableRunnable withArgs(Object... commandargs);
}

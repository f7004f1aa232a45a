/*
 * A Runnable that carries one value: run passes the value field to the subclass's process method,
 * so value must be set before the task runs. ForwardingTask hands its own value field to a
 * target's process method. FutureResult pairs a Future with a result object.
 */
package app.async;

import java.util.concurrent.Future;

public abstract class ValueRunnable implements Runnable {
    public Object value;

    public abstract void process(Object value);

    @Override
    public final void run() {
        this.process(this.value);
    }

    public static final class ForwardingTask extends ValueRunnable {
        public ValueRunnable target;

        public ForwardingTask(final ValueRunnable target) {
            this.target = target;
        }

        @Override
        public final void process(final Object result) {
            this.target.process(this.value);
        }
    }

    public static final class FutureResult {
        public Future<?> future;
        public Object result;

        public FutureResult(final Future<?> future, final Object result) {
            this.future = future;
            this.result = result;
        }
    }
}

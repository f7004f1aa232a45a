package app.compat.insets;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Returns the insets unchanged. It keeps no state, so one shared instance is enough.
 */
public final class NoOpInsetsTransform implements StateVariable {
    public static final NoOpInsetsTransform INSTANCE = new NoOpInsetsTransform();

    @Override
    public final LogStopException transform(LogStopException insets) {
        AtomicInteger atomicInteger = ViewUtils.nextViewId;
        return insets;
    }
}

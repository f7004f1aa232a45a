/*
 * Shared receive-content behaviour that hands the incoming ContentInfoCompat straight back, so all
 * of the content is returned as unconsumed.
 */
package app.compat.insets;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentViewBehavior;

import java.util.concurrent.atomic.AtomicInteger;

public final class NoOpInsetsTransform implements OnReceiveContentViewBehavior {
    public static final NoOpInsetsTransform INSTANCE = new NoOpInsetsTransform();

    @Override
    public final ContentInfoCompat onReceiveContent(ContentInfoCompat insets) {
        AtomicInteger atomicInteger = ViewUtils.nextViewId;
        return insets;
    }
}

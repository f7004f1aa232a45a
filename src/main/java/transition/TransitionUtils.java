package transition;

import android.view.ViewGroup;

import androidx.transition.TransitionManager;

public final class TransitionUtils {
    // Ends the transitions running in the scene root, so nothing animates views that are gone.
    public static void cancelAll(ViewGroup sceneRoot) {
        TransitionManager.endTransitions(sceneRoot);
    }
}

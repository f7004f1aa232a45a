package app.layout;

import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;

public final class DeferredCallback extends TransitionListenerAdapter {
    public final Container.SelectState state;
    public final int index;

    public DeferredCallback(Container.SelectState state, int i) {
        super();
        this.state = state;
        this.index = i;
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        // The callback unregisters itself and clears the z-order task before anything else. The
        // index is applied only while transitionDepth is zero.
        Container.transitionSet.removeListener(this);
        state.zOrderTask = null;
        if (Container.transitionDepth == 0)
            state.raiseZOrder(this.index);
    }

}

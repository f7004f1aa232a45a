package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import app.animation.e_2;

/**
 * Forwards animator start to callback.a() and end to callback.b(); repeat and cancel keep the
 * adapter's empty defaults.
 */
public final class RevealAnimatorListener extends AnimatorListenerAdapter {
    public final e_2 callback;

    public RevealAnimatorListener(e_2 callback) {
        this.callback = callback;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        callback.a();
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        callback.b();
    }
}

package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * Forwards animator start to callback.a() and end to callback.destroyCircularRevealCache(); repeat and cancel keep the
 * adapter's empty defaults.
 */
public final class RevealAnimatorListener extends AnimatorListenerAdapter {
    public final CircularRevealWidget callback;

    public RevealAnimatorListener(CircularRevealWidget callback) {
        this.callback = callback;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        callback.buildCircularRevealCache();
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        callback.destroyCircularRevealCache();
    }
}

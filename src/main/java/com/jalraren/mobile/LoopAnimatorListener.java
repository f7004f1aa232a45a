/*
 * Restarts the given ObjectAnimator whenever the animation this listener is attached to ends.
 * Attached to the same animator, it keeps that animation looping.
 */
package com.jalraren.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;

public final class LoopAnimatorListener extends AnimatorListenerAdapter {

    public final ObjectAnimator objectAnimator;

    public LoopAnimatorListener(final ObjectAnimator objectAnimator) {
        this.objectAnimator = objectAnimator;
    }

    @Override
    public final void onAnimationEnd(final Animator animation) {
        objectAnimator.start();
    }
}

/*
 * Starts the given ObjectAnimator again each time the animation this listener is attached to ends.
 * Attached to another animator, it chains the two.
 */
package com.jalraren.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;

public final class RestartAnimatorListener extends AnimatorListenerAdapter {

    public final ObjectAnimator objectAnimator;

    public RestartAnimatorListener(final ObjectAnimator objectAnimator) {
        this.objectAnimator = objectAnimator;
    }

    @Override
    public final void onAnimationEnd(final Animator animation) {
        objectAnimator.start();
    }
}

/*
 * When the animation this listener is attached to ends, fades the view's alpha to 0 over 500 ms.
 * When that fade ends, posts a SwitchRunnable2 with the given group, the view and 13 to the view's
 * message queue.
 */
package com.jalraren.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import app.tasks.SwitchRunnable2;

public final class FadeOutRemoveListener extends AnimatorListenerAdapter {

    public FadeOutRemoveListener(View view, ViewGroup ln) {
        this.view = view;
        group = ln;
    }

    /**
     * Fixed at construction; it is not checked to be the view's current parent.
     */
    public final ViewGroup group;
    public final View view;

    @Override
    public final void onAnimationEnd(final Animator animation) {
        final ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", 0f).setDuration(500);
        fade.addListener(new AnimatorListenerAdapter() {
            public static final int CLASS_ID = 0;

            @Override
            public final void onAnimationEnd(final Animator animation) {
                // Defer to the view's message queue
                view.post(new SwitchRunnable2(group, view, 13));
            }
        });
        fade.start();
    }
}

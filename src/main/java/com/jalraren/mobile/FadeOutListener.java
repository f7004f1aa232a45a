/*
 * When the animation this listener is attached to ends, fades the view's alpha to 0 over 500 ms.
 * When that fade ends, posts a DispatchRunnable with the view's parent, the view and 13 to the
 * view's message queue.
 */
package com.jalraren.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import app.applet.DispatchRunnable;

public final class FadeOutListener extends AnimatorListenerAdapter {

    public final View view;

    public FadeOutListener(View view) {
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(final Animator animation) {
        final ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", 0f).setDuration(500);
        fade.addListener(new AnimatorListenerAdapter() {
            public static final int CLASS_ID = 0;

            @Override
            public final void onAnimationEnd(final Animator animation) {
                // The parent is read when the fade ends, not at construction, so it reflects any
                // move of the view during the animations.
                final ViewGroup track = ((ViewGroup) view.getParent());
                // Defer to the view's message queue
                view.post(new DispatchRunnable(track, view, 13));
            }
        });
        fade.start();
    }
}

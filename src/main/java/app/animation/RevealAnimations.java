/*
 * Builds an animator that drives a CircularRevealWidget's reveal from its current state to a
 * circle centred at (x, y) with endRadius. The reveal-info property animation always runs. On
 * Lollipop and later it is paired with a platform circular clip reveal that starts from the
 * widget's current radius, and both play together in one AnimatorSet.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.google.android.material.circularreveal.CircularRevealWidget;

public final class RevealAnimations {
    public static Animator createRevealAnimator(CircularRevealWidget callback,
                                                float x, float y, float endRadius) {
        // Given a single value, ObjectAnimator reads the start value from the property and
        // animates toward this target.
        Animator fadeOutAnimation = ObjectAnimator.ofObject(callback,
                CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL,
                CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL, new CircularRevealWidget.RevealInfo(x, y, endRadius));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The platform reveal starts from this radius, so reveal info must be set on the
            // widget before this call.
            CircularRevealWidget.RevealInfo info = callback.getRevealInfo();
            if(info == null) {
                throw new IllegalStateException("Caller must set a non-null RevealInfo before calling "
                        + "this.");
            }

            float buttonRadius = info.radius;
            // Coordinates are truncated, so x = 10.7 becomes 10. The cast requires the widget to
            // be a View.
            Animator revealAnimation = ViewAnimationUtils.createCircularReveal((View) callback,
                    (int) x, (int) y, buttonRadius, endRadius);

            AnimatorSet revealAnimationSet = new AnimatorSet();
            revealAnimationSet.playTogether(fadeOutAnimation, revealAnimation);
            return revealAnimationSet;
        } else {
            return fadeOutAnimation;
        }
    }
}

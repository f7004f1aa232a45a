package android.support.v4.media;

import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.layout.Page;

/**
 * Helpers the build synthesised: page lookup and animation.
 */
public final class e_2 {
    /**
     * The page that holds the view, as its parent or its grandparent, or null.
     */
    public static Page c(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof Page) {
            return (Page) parent;
        }
        if (parent != null) {
            ViewParent grandParent = parent.getParent();
            if (grandParent instanceof Page) {
                return (Page) grandParent;
            }
        }
        return null;
    }

    /**
     * Gives the animation its duration and returns the fade that runs beside it.
     */
    public static Animation e(Animation animation, long duration, float fromAlpha, float toAlpha) {
        animation.setDuration(duration);
        return new AlphaAnimation(fromAlpha, toAlpha);
    }
}

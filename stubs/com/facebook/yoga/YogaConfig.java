// Stand-in for Facebook's Yoga (whose native part runs only on Android): the shared configuration; a scale factor of 0 leaves layout values unrounded.
package com.facebook.yoga;

public class YogaConfig {
    private static final YogaConfig DEFAULT = new YogaConfig();

    float pointScaleFactor = 1f;

    public static YogaConfig getDefaultConfig() {
        return DEFAULT;
    }

    public void setPointScaleFactor(float pointScaleFactor) {
        this.pointScaleFactor = pointScaleFactor;
    }
}

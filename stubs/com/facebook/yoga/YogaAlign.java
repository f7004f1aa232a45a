// Stand-in for Facebook's Yoga (whose native part runs only on Android): the YogaAlign values the code uses.
package com.facebook.yoga;

public enum YogaAlign {
    AUTO, FLEX_START, CENTER, FLEX_END, STRETCH, BASELINE, SPACE_BETWEEN, SPACE_AROUND;

    public static YogaAlign fromInt(int value) {
        return values()[value];
    }
}

// Stand-in for Facebook's Yoga (whose native part runs only on Android): the YogaOverflow values the code uses.
package com.facebook.yoga;

public enum YogaOverflow {
    VISIBLE, HIDDEN, SCROLL;

    public static YogaOverflow fromInt(int value) {
        return values()[value];
    }
}

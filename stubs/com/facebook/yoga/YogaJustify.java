// Stand-in for Facebook's Yoga (whose native part runs only on Android): the YogaJustify values the code uses.
package com.facebook.yoga;

public enum YogaJustify {
    FLEX_START, CENTER, FLEX_END, SPACE_BETWEEN, SPACE_AROUND, SPACE_EVENLY;

    public static YogaJustify fromInt(int value) {
        return values()[value];
    }
}

// Stand-in for Facebook's Yoga (whose native part runs only on Android): the YogaUnit values the code uses.
package com.facebook.yoga;

public enum YogaUnit {
    UNDEFINED, POINT, PERCENT, AUTO;

    public int intValue() {
        return ordinal();
    }

    public static YogaUnit fromInt(int value) {
        return values()[value];
    }
}

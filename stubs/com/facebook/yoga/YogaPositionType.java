// Stand-in for Facebook's Yoga (whose native part runs only on Android): the YogaPositionType values the code uses.
package com.facebook.yoga;

public enum YogaPositionType {
    RELATIVE, ABSOLUTE;

    public static YogaPositionType fromInt(int value) {
        return values()[value];
    }
}

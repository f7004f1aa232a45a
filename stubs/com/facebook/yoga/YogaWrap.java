// Stand-in for Facebook's Yoga (whose native part runs only on Android): the YogaWrap values the code uses.
package com.facebook.yoga;

public enum YogaWrap {
    NO_WRAP, WRAP, WRAP_REVERSE;

    public static YogaWrap fromInt(int value) {
        return values()[value];
    }
}

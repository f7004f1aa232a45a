// Stand-in for Facebook's Yoga (whose native part runs only on Android): the YogaFlexDirection values the code uses.
package com.facebook.yoga;

public enum YogaFlexDirection {
    COLUMN, COLUMN_REVERSE, ROW, ROW_REVERSE;

    public static YogaFlexDirection fromInt(int value) {
        return values()[value];
    }
}

// Stand-in for Facebook's Yoga (whose native part runs only on Android): the YogaMeasureMode values the code uses.
package com.facebook.yoga;

public enum YogaMeasureMode {
    UNDEFINED, EXACTLY, AT_MOST;
}

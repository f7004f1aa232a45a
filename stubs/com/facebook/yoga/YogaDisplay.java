// Stand-in for Facebook's Yoga (whose native part runs only on Android): the YogaDisplay values the code uses.
package com.facebook.yoga;

public enum YogaDisplay {
    FLEX, NONE, CUSTOM;
}

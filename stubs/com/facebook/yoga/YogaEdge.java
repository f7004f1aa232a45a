// Stand-in for Facebook's Yoga (whose native part runs only on Android): the YogaEdge values the code uses.
package com.facebook.yoga;

public enum YogaEdge {
    LEFT, TOP, RIGHT, BOTTOM
}

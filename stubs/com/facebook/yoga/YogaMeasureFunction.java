// Stand-in for Facebook's Yoga (whose native part runs only on Android): measures a leaf node; width in the high and height in the low 32 bits, as float bits.
package com.facebook.yoga;

public interface YogaMeasureFunction {
    long measure(YogaNode node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode);
}

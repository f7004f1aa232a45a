// Stand-in for Facebook's Yoga (whose native part runs only on Android): a style value, a number with its unit.
package com.facebook.yoga;

public class YogaValue {
    public static final YogaValue UNDEFINED = new YogaValue(Float.NaN, YogaUnit.UNDEFINED);

    public final float value;
    public final YogaUnit unit;

    public YogaValue(float value, YogaUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public static YogaValue obtainFrom(float value, YogaUnit unit) {
        return unit == YogaUnit.UNDEFINED ? UNDEFINED : new YogaValue(value, unit);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof YogaValue)) return false;
        YogaValue o = (YogaValue) other;
        return unit == o.unit && (unit == YogaUnit.UNDEFINED || unit == YogaUnit.AUTO || Float.compare(value, o.value) == 0);
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(value) + unit.ordinal();
    }
}

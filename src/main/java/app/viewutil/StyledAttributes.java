/*
 * Passes the attribute set, attribute ids, default style attribute and default style resource
 * straight to Context.obtainStyledAttributes.
 */
package app.viewutil;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public final class StyledAttributes {
    public static TypedArray obtain(Context context, AttributeSet set, int[] attrs, int defStyleAttr, int defStyleRes) {
        return context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes);
    }
}

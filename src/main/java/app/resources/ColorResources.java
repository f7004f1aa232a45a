/*
 * Reads a colour attribute as a ColorStateList, preferring a referenced resource.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

import androidx.appcompat.content.res.AppCompatResources;

public final class ColorResources {
    // The attribute's colour state list resource, else its plain colour, else null.
    public static ColorStateList getColorStateList(Context context, TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, 0);
            if (resourceId != 0) {
                // AppCompatResources resolves colour state list resources that the plain
                // TypedArray lookup below may not handle. If it yields null, the attribute is read
                // directly.
                ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
                if (value != null) {
                    return value;
                }
            }
        }
        return attributes.getColorStateList(index);
    }
}

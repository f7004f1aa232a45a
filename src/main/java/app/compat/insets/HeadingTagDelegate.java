/*
 * View property for the accessibility-heading flag, stored under its own tag id with Boolean
 * values. Reads and writes go through the API 28 helper, and a change is reported when
 * booleansEqual finds the old and new values different.
 */
package app.compat.insets;

import android.view.View;

import com.jalraren.mobileapp.R;

public final class HeadingTagDelegate extends ViewUtils.TagProperty {
    @Override
    public final Object getFromView(View view) {
        return ViewUtils.Api28Impl.isAccessibilityHeading(view);
    }

    @Override
    public final void setOnView(View view, Object obj) {
        ViewUtils.Api28Impl.setAccessibilityHeading(view, (Boolean) obj);
    }

    @Override
    public final boolean valueChanged(Object obj, Object obj2) {
        return !booleansEqual((Boolean) obj, (Boolean) obj2);
    }

    public HeadingTagDelegate() {
        super(R.id.tag_accessibility_heading, Boolean.class, 0, 28);
    }
}

/*
 * View property for the screen-reader-focusable flag, stored under its own tag id with Boolean
 * values. Reads and writes go through the API 28 helper, and a change is reported when
 * booleansEqual finds the old and new values different.
 */
package app.compat.insets;

import android.view.View;

import com.jalraren.mobileapp.R;

public final class FocusableTagDelegate extends ViewUtils.TagProperty {
    @Override
    public final Object getFromView(View view) {
        return ViewUtils.Api28Impl.isScreenReaderFocusable(view);
    }

    @Override
    public final void setOnView(View view, Object obj) {
        ViewUtils.Api28Impl.setScreenReaderFocusable(view, (Boolean) obj);
    }

    @Override
    public final boolean valueChanged(Object obj, Object obj2) {
        return !booleansEqual((Boolean) obj, (Boolean) obj2);
    }

    public FocusableTagDelegate() {
        super(R.id.tag_screen_reader_focusable, Boolean.class, 0, 28);
    }
}

/*
 * View property for the accessibility pane title, stored under its own tag id with the value class
 * the caller passes. Reads and writes go through the API 28 helper. TextUtils.equals decides
 * whether the value changed, treating two nulls as equal and comparing text by content.
 */
package app.compat.insets;

import android.text.TextUtils;
import android.view.View;

import com.jalraren.mobileapp.R;

public final class PaneTitleTagDelegate extends ViewUtils.TagProperty {
    @Override
    public final Object getFromView(View view) {
        return ViewUtils.Api28Impl.getAccessibilityPaneTitle(view);
    }

    @Override
    public final void setOnView(View view, Object obj) {
        ViewUtils.Api28Impl.setAccessibilityPaneTitle(view, (CharSequence) obj);
    }

    @Override
    public final boolean valueChanged(Object obj, Object obj2) {
        return !TextUtils.equals((CharSequence) obj, (CharSequence) obj2);
    }

    public PaneTitleTagDelegate(Class cls) {
        super(R.id.tag_accessibility_pane_title, cls, 8, 28);
    }
}
